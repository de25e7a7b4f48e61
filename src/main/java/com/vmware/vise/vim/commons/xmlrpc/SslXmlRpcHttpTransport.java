/*
 * Sends XML-RPC requests over HTTPS. It adds caller-supplied request headers after the base
 * headers and records each exchange's response headers in close, before the base class releases
 * the connection. An optional hostname verifier is applied to each new HTTPS connection. The
 * verifier is read only when a connection is created, so setting it affects later connections
 * only.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;

/**
 * Implements customization when interacting via the XML-RPC API over HTTPS.
 */
public class SslXmlRpcHttpTransport extends XmlRpcSun15HttpTransport {

   private Map<String, String> _customHeaders;

   private Map<String, List<String>> _lastTransactionResponseHeaders;

   private HostnameVerifier _hostnameVerifier;

   public SslXmlRpcHttpTransport(org.apache.xmlrpc.client.XmlRpcClient rpcClient,
         Map<String, String> customHeaders) {
      super(rpcClient);
      _customHeaders = customHeaders;
   }

   @Override
   protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
      super.initHttpHeaders(request);

      if (_customHeaders == null) {
         return;
      }

      // Applied after the base headers from super.initHttpHeaders, in the map's iteration order.
      for (String header : _customHeaders.keySet()) {
         setRequestHeader(header, _customHeaders.get(header));
      }
   }

   @Override
   protected URLConnection newURLConnection(URL url) throws IOException {
      URLConnection conn = super.newURLConnection(url);
      // Without a verifier, or for a non-HTTPS connection, the connection keeps the verifier the
      // platform gave it.
      if (_hostnameVerifier != null && conn instanceof HttpsURLConnection) {
         ((HttpsURLConnection) conn).setHostnameVerifier(_hostnameVerifier);
      }
      return conn;
   }

   public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      _hostnameVerifier = hostnameVerifier;
   }

   @Override
   protected void close() throws XmlRpcClientException {
      HttpURLConnection conn = (HttpURLConnection) getURLConnection();
      _lastTransactionResponseHeaders = conn.getHeaderFields();
      super.close();
   }

   public void setCustomRequestHeader(Map<String, String> customHeaders) {
      _customHeaders = customHeaders;
   }

   public Map<String, List<String>> getLastTransactionResponseHeaders() {
      return _lastTransactionResponseHeaders;
   }
}
