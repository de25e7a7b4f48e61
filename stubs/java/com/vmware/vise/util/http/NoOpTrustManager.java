/*
 * Stand-in for the vise platform's NoOpTrustManager (the maker's code, not
 * available): trusts every chain.
 */
package com.vmware.vise.util.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class NoOpTrustManager implements X509TrustManager {

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) {
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) {
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }
}
