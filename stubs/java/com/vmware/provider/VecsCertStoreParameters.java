/*
 * Stand-in for VECS (the appliance's certificate store, a host service): the
 * parameters of a VECS store, by name. Its first use makes the "VCS" cert
 * store type available (VecsProvider).
 */
package com.vmware.provider;

import java.security.Security;
import java.security.cert.CertStoreParameters;

public class VecsCertStoreParameters implements CertStoreParameters {

   static {
      if (Security.getProvider(VecsProvider.NAME) == null) {
         Security.addProvider(new VecsProvider());
      }
   }

   private final String _storeName;

   public VecsCertStoreParameters(String storeName) {
      _storeName = storeName;
   }

   public String getStoreName() {
      return _storeName;
   }

   @Override
   public Object clone() {
      return this; // immutable
   }
}
