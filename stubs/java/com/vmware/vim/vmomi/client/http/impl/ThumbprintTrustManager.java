/*
 * Stand-in for VMware's VMOMI class ThumbprintTrustManager (the maker's code,
 * not available). A server chain that validates (PKIX) against the trust
 * store is trusted; otherwise the leaf certificate's thumbprint must be
 * accepted by the verifier. A certificate revoked by a CRL of the CRL store
 * is refused either way.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class ThumbprintTrustManager implements X509TrustManager {

   private final X509TrustManager _pkixTrustManager;
   private final CertStore _crlStore;
   private final ThumbprintVerifier _verifier;
   private final String _thumbprintAlgorithm;
   private final Set<X509Certificate> _acceptedByThumbprint =
         Collections.newSetFromMap(new ConcurrentHashMap<>());

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier) {
      this(trustStore, null, verifier, null);
   }

   public ThumbprintTrustManager(KeyStore trustStore, CertStore crlStore,
         ThumbprintVerifier verifier, String thumbprintAlgorithm) {
      _pkixTrustManager = trustStore == null ? null : pkixTrustManager(trustStore);
      _crlStore = crlStore;
      _verifier = verifier;
      _thumbprintAlgorithm = thumbprintAlgorithm == null ? "SHA-1" : thumbprintAlgorithm;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      if (_pkixTrustManager == null) {
         throw new CertificateException("No trust store to check a client with");
      }
      _pkixTrustManager.checkClientTrusted(chain, authType);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      checkNotRevoked(chain);
      CertificateException pkixFailure;
      if (_pkixTrustManager != null) {
         try {
            _pkixTrustManager.checkServerTrusted(chain, authType);
            return;
         } catch (CertificateException e) {
            pkixFailure = e;
         }
      } else {
         pkixFailure = new CertificateException("No trust store");
      }
      if (_verifier == null) {
         throw pkixFailure;
      }
      String thumbprint = thumbprint(chain[0], _thumbprintAlgorithm);
      if (!_verifier.verify(chain[0], thumbprint)) {
         throw new CertificateException("Server certificate with thumbprint "
               + thumbprint + " (" + _thumbprintAlgorithm + ") is not trusted", pkixFailure);
      }
      _acceptedByThumbprint.add(chain[0]);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return _pkixTrustManager == null ? new X509Certificate[0]
            : _pkixTrustManager.getAcceptedIssuers();
   }

   private void checkNotRevoked(X509Certificate[] chain) throws CertificateException {
      if (_crlStore == null) {
         return;
      }
      try {
         for (X509Certificate cert : chain) {
            X509CRLSelector selector = new X509CRLSelector();
            selector.setCertificateChecking(cert);
            for (CRL crl : _crlStore.getCRLs(selector)) {
               if (crl.isRevoked(cert)) {
                  throw new CertificateException("The certificate is revoked: "
                        + cert.getSubjectX500Principal());
               }
            }
         }
      } catch (GeneralSecurityException e) {
         if (e instanceof CertificateException) {
            throw (CertificateException) e;
         }
         throw new CertificateException("Failed to check the CRLs", e);
      }
   }

   private static X509TrustManager pkixTrustManager(KeyStore trustStore) {
      try {
         TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
         factory.init(trustStore);
         for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
               return (X509TrustManager) tm;
            }
         }
         throw new IllegalStateException("No X509TrustManager for the trust store");
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Invalid trust store", e);
      }
   }

   /** @return the certificate's digest as hex bytes joined by ':' */
   static String thumbprint(X509Certificate cert, String algorithm) {
      try {
         byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            if (sb.length() > 0) {
               sb.append(':');
            }
            sb.append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Cannot digest the certificate with " + algorithm, e);
      }
   }

   static String normalize(String thumbprint) {
      return thumbprint.replace(":", "").toUpperCase(Locale.ENGLISH);
   }

   /**
    * Accepts a host whose certificate the trust manager accepted by its
    * thumbprint; otherwise checks the host name against the certificate.
    */
   public static class HostnameVerifier implements javax.net.ssl.HostnameVerifier {

      private final ThumbprintTrustManager _trustManager;
      private final DefaultHostnameVerifier _defaultVerifier = new DefaultHostnameVerifier();

      public HostnameVerifier(ThumbprintTrustManager trustManager) {
         _trustManager = trustManager;
      }

      @Override
      public boolean verify(String host, SSLSession session) {
         try {
            Object leaf = session.getPeerCertificates()[0];
            if (_trustManager._acceptedByThumbprint.contains(leaf)) {
               return true;
            }
         } catch (SSLPeerUnverifiedException e) {
            return false;
         }
         return _defaultVerifier.verify(host, session);
      }
   }
}
