/*
 * Stand-in for VECS (the appliance's certificate store, a host service): a JCA
 * provider of the "VCS" cert store type.
 */
package com.vmware.provider;

import java.security.Provider;

@SuppressWarnings("deprecation")
class VecsProvider extends Provider {

   static final String NAME = "VECS";

   private static final long serialVersionUID = 1L;

   VecsProvider() {
      super(NAME, 1.0, "VECS cert stores (stand-in)");
      put("CertStore.VCS", VecsCertStoreSpi.class.getName());
   }
}
