package com.vmware.vise.vim.commons.xmlrpc;

import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 *  A factory used to create statefull transport for http requests.
 *  The transport holds custom headers sets by the custommer and it
 *  propagates those headers into individual http requests.
 *
 */
public class CommonXmlRpcHttpTransportFactory extends XmlRpcSunHttpTransportFactory
      implements HeaderAwareXmlRpcHttpTransportFactory {

   private Map<String, String> _customHeaders;
   private CommonXmlRpcHttpTransport _transport;

   public CommonXmlRpcHttpTransportFactory(org.apache.xmlrpc.client.XmlRpcClient rpcClient,
         Map<String, String> customHeaders) {
      super(rpcClient);
      _customHeaders = customHeaders;
   }

   @Override
   public XmlRpcTransport getTransport() {
      // One transport is created on first use and reused for every request. Header changes and the
      // last response headers therefore live on this single instance.
      if (_transport == null) {
         _transport = new CommonXmlRpcHttpTransport(getClient(), _customHeaders);
      }
      return _transport;
   }

   @Override
   public void setCustomRequestHeaders(Map<String, String> customHeaders) {
      _customHeaders = customHeaders;

      // Before the first getTransport() only the stored map changes. It is handed to the transport
      // when the transport is created.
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
