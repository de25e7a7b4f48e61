package com.vmware.vise.vim.commons.xmlrpc;

import java.net.Proxy;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 *  A factory used to create statefull transport for https requests.
 *  The transport is configured with SSL socket and it holds custom headers.
 *  Http requests are cast using the given http transport, so they contain
 *  the same SSL socket, proxy and custom headers.
 *
 */
public class SslXmlRpcHttpTransportFactory extends XmlRpcSun15HttpTransportFactory
      implements HeaderAwareXmlRpcHttpTransportFactory {

   private Proxy _proxy;
   private Map<String, String> _customHeaders;
   private SslXmlRpcHttpTransport _transport;
   private HostnameVerifier _hostnameVerifier;

   public SslXmlRpcHttpTransportFactory (org.apache.xmlrpc.client.XmlRpcClient rpcClient,
         Map<String, String> customHeaders) {
      super(rpcClient);
      _customHeaders = customHeaders;
   }

   @Override
   public XmlRpcTransport getTransport() {
      // The transport is created once. The socket factory, hostname verifier and proxy are copied
      // into it at that moment.
      if (_transport == null) {
         _transport = new SslXmlRpcHttpTransport(getClient(), _customHeaders);
         // This is read only at creation. Calling setSSLSocketFactory on this factory later does
         // not reach an existing transport.
         _transport.setSSLSocketFactory(getSSLSocketFactory());
         _transport.setHostnameVerifier(_hostnameVerifier);
         _transport.setProxy(_proxy);
      }
      return _transport;
   }

   public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      _hostnameVerifier = hostnameVerifier;

      // Before the transport exists, the verifier is only stored and is copied in by
      // getTransport().
      if (_transport == null) {
         return;
      }
      _transport.setHostnameVerifier(_hostnameVerifier);
   }

   @Override
   public void setProxy(Proxy proxy) {
      super.setProxy(proxy);

      _proxy = proxy;

      if (_transport == null) {
         // Unlike the other setters, this creates the transport, which then captures the current
         // socket factory, verifier and headers. Those must be set before the proxy.
         getTransport();
      }
      _transport.setProxy(_proxy);
   }

   @Override
   public void setCustomRequestHeaders(Map<String, String> customHeaders) {
      _customHeaders = customHeaders;

      if (_transport == null) {
         return;
      }
      _transport.setCustomRequestHeader(_customHeaders);
   }

   @Override
   public Map<String, List<String>> getLastTransactionResponseHeaders() {
      return _transport.getLastTransactionResponseHeaders();
   }
}
