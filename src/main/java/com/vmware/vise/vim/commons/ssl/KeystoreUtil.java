package com.vmware.vise.vim.commons.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Access to the system-wide ("global") trust store, used when no
 * {@link KeystoreService} is given.
 */
public class KeystoreUtil {

   private static final Log _logger = LogFactory.getLog(KeystoreUtil.class);

   /**
    * @return the JVM's trust store: the one {@code javax.net.ssl.trustStore}
    *    names (with its type and password when set), else the JDK's
    *    {@code cacerts}; {@code null} if it cannot be loaded
    */
   public static KeyStore getKeyStore() {
      // A trust store named by the property always wins; only when it is unset is the JDK's
      // cacerts under java.home used.
      String path = System.getProperty("javax.net.ssl.trustStore");
      if (path == null) {
         path = System.getProperty("java.home") + File.separator + "lib"
               + File.separator + "security" + File.separator + "cacerts";
      }
      // Without a type property the platform default type is used, so a store of another type must
      // name its type.
      String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
      String password = System.getProperty("javax.net.ssl.trustStorePassword");
      try (InputStream in = new FileInputStream(path)) {
         KeyStore keyStore = KeyStore.getInstance(type);
         // With no password property, null is passed, which loads the certificates without
         // checking the store's integrity.
         keyStore.load(in, password == null ? null : password.toCharArray());
         return keyStore;
      } catch (Exception e) {
         _logger.error("Failed to load the trust store " + path, e);
         return null;
      }
   }

   /**
    * @return a readable description of the key store for the debug logs: its
    *    type, provider and each alias with its certificate's subject and SHA-1
    *    thumbprint; {@code null} for a {@code null} store
    */
   public static String getInfoAboutKeyStore(KeyStore keyStore) {
      if (keyStore == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("KeyStore(type=").append(keyStore.getType())
         .append(", provider=").append(keyStore.getProvider().getName()).append(')');
      // A store whose aliases cannot be listed still yields a description, with the error appended
      // rather than thrown.
      try {
         for (String alias : Collections.list(keyStore.aliases())) {
            sb.append("\n  ").append(alias);
            Certificate cert = keyStore.getCertificate(alias);
            // Entries without an X.509 certificate show just the alias.
            if (cert instanceof X509Certificate) {
               sb.append(": ").append(((X509Certificate) cert).getSubjectX500Principal())
                  .append(", SHA-1 thumbprint ").append(sha1Thumbprint(cert));
            }
         }
      } catch (Exception e) {
         sb.append("\n  (aliases not readable: ").append(e).append(')');
      }
      return sb.toString();
   }

   /**
    * Upper-case hex bytes joined by ':'. For example, bytes 0x0A and 0xFF give "0A:FF", and a
    * 20-byte SHA-1 digest gives 59 characters.
    */
   private static String sha1Thumbprint(Certificate cert) throws Exception {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", b));
      }
      return sb.toString();
   }
}
