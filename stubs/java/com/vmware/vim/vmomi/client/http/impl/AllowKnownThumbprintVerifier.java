/*
 * Stand-in for VMware's VMOMI class AllowKnownThumbprintVerifier (the maker's
 * code, not available): accepts a certificate whose thumbprint under its own
 * digest algorithm is one of the known thumbprints (case and ':' aside).
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

public class AllowKnownThumbprintVerifier implements ThumbprintVerifier {

   /** Read by reflection in SharedHttpConfigPool. */
   private final String[] _knownThumbprints;
   private final String _digestAlgorithm;

   public AllowKnownThumbprintVerifier(String[] thumbprints, String digestAlgorithm) {
      _knownThumbprints = thumbprints.clone();
      _digestAlgorithm = digestAlgorithm;
   }

   @Override
   public boolean verify(X509Certificate certificate, String thumbprint) {
      String actual = ThumbprintTrustManager.normalize(
            ThumbprintTrustManager.thumbprint(certificate, _digestAlgorithm));
      for (String known : _knownThumbprints) {
         if (actual.equals(ThumbprintTrustManager.normalize(known))) {
            return true;
         }
      }
      return false;
   }
}
