/*
 * Stand-in for the vise platform's HttpClient (the maker's code, not
 * available): opens HTTPS connections with the socket factory, host name
 * verifier and timeouts set on it.
 */
package com.vmware.vise.util.http;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

   private SSLSocketFactory _sslSocketFactory;
   private HostnameVerifier _hostnameVerifier;
   private int _socketReadTimeout;
   private int _socketConnectionTimeout;

   public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
      _sslSocketFactory = sslSocketFactory;
   }

   public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      _hostnameVerifier = hostnameVerifier;
   }

   public void setSocketReadTimeout(int timeout) {
      _socketReadTimeout = timeout;
   }

   public void setSocketConnectionTimeout(int timeout) {
      _socketConnectionTimeout = timeout;
   }

   /**
    * @param url an https URL
    */
   public HttpsURLConnection openConnection(URL url) throws IOException {
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      if (_sslSocketFactory != null) {
         conn.setSSLSocketFactory(_sslSocketFactory);
      }
      if (_hostnameVerifier != null) {
         conn.setHostnameVerifier(_hostnameVerifier);
      }
      conn.setReadTimeout(_socketReadTimeout);
      conn.setConnectTimeout(_socketConnectionTimeout);
      return conn;
   }
}
