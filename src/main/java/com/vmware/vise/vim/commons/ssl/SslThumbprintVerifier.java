package com.vmware.vise.vim.commons.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * Accepts a server certificate whose thumbprint is one of the thumbprints set,
 * compared without regard to case or ':' separators. When SSL errors are
 * ignored (the allow-all sentinel thumbprint), any certificate is accepted.
 */
public class SslThumbprintVerifier implements ThumbprintVerifier {

   private final boolean _ignoreSslErrors;
   /**
    * The array is replaced whole on each set and read through a volatile field, so verify sees the
    * old list or the new one, never a mix.
    */
   private volatile String[] _thumbprints = new String[0];

   public SslThumbprintVerifier() {
      this(false);
   }

   public SslThumbprintVerifier(boolean ignoreSslErrors) {
      _ignoreSslErrors = ignoreSslErrors;
   }

   public void setThumbprint(String thumbprint) {
      setThumbprints(thumbprint == null ? null : new String[] { thumbprint });
   }

   public void setThumbprints(String[] thumbprints) {
      // The copy keeps later changes to the caller's array from reaching the verifier; null clears
      // the list.
      _thumbprints = thumbprints == null ? new String[0] : thumbprints.clone();
   }

   @Override
   public boolean verify(X509Certificate certificate, String thumbprint) {
      // This is checked before the thumbprint is read, so even a null thumbprint passes.
      if (_ignoreSslErrors) {
         return true;
      }
      String actual = normalize(thumbprint);
      for (String expected : _thumbprints) {
         // Null entries are skipped; "aa:bb" and "AABB" both normalize to "AABB" and match.
         if (expected != null && normalize(expected).equals(actual)) {
            return true;
         }
      }
      return false;
   }

   private static String normalize(String thumbprint) {
      // A fixed locale keeps upper-casing independent of the default locale.
      return thumbprint.replace(":", "").toUpperCase(Locale.ENGLISH);
   }
}
