/*
 * Stand-in for the vise platform's CertificateUtil (the maker's code, not available).
 */
package com.vmware.vise.util.security;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

public class CertificateUtil {

   /**
    * The thumbprint that accepts any server; its callers compare it by
    * identity, so it is a String instance of its own.
    */
   public static final String SENTINEL_ALLOW_ALL_THUMBPRINTS = new String("*");

   /**
    * @param certificate an X.509 certificate, PEM or plain base64 (DER)
    */
   public static Certificate generateCertificate(String certificate)
         throws CertificateException, UnsupportedEncodingException {
      String text = certificate.trim();
      byte[] encoded;
      if (text.startsWith("-----BEGIN")) {
         encoded = text.getBytes("US-ASCII");
      } else {
         try {
            encoded = Base64.getMimeDecoder().decode(text);
         } catch (IllegalArgumentException e) {
            throw new CertificateException("Not a base64 certificate", e);
         }
      }
      return CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
   }
}
