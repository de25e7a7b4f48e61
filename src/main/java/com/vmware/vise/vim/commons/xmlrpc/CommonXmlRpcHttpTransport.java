/*
 * Sends XML-RPC requests over HTTP using the platform URL connection. It adds caller-supplied
 * request headers after the base headers and keeps the response headers of the latest exchange.
 * Those response headers are captured in close, before the base class releases the connection, so
 * callers can read them after the call.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

/**
 * Implements customization when interacting via the XML-RPC API over HTTP
 */
public class CommonXmlRpcHttpTransport extends XmlRpcSunHttpTransport {

   private Map<String, String> _customHeaders;

   private Map<String, List<String>> _lastTransactionResponseHeaders;

   public CommonXmlRpcHttpTransport(org.apache.xmlrpc.client.XmlRpcClient rpcClient,
         Map<String, String> customHeaders) {
      super(rpcClient);
      _customHeaders = customHeaders;
   }

   @Override
   protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
      super.initHttpHeaders(request);

      // A null map adds no extra headers, and so does an empty map.
      if (_customHeaders == null) {
         return;
      }

      for (String header : _customHeaders.keySet()) {
         setRequestHeader(header, _customHeaders.get(header));
      }
   }

   @Override
   protected void close() throws XmlRpcClientException {
      HttpURLConnection conn = (HttpURLConnection) getURLConnection();
      // Read before super.close() so the headers come from the exchange that just finished.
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
