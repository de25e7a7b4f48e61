/*
 * Stand-in for VMware's VMOMI client interface ThumbprintVerifier (the maker's
 * code, not available): decides whether a server certificate that did not
 * validate against a trust store is accepted by its thumbprint.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

public interface ThumbprintVerifier {

   /**
    * @param certificate the server's certificate
    * @param thumbprint its thumbprint, hex bytes joined by ':', under the
    *    trust manager's algorithm
    * @return whether the certificate is accepted
    */
   boolean verify(X509Certificate certificate, String thumbprint);

   class Factory {
      public static ThumbprintVerifier createAllowAllThumbprintVerifier() {
         return (certificate, thumbprint) -> true;
      }
   }
}
