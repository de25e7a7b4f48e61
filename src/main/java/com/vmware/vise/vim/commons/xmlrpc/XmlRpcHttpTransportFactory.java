/*
 * Transport factory that also lets callers replace the custom request headers for later requests.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcTransportFactory;

public interface XmlRpcHttpTransportFactory extends XmlRpcTransportFactory {

   void setCustomRequestHeaders(Map<String, String> customHeaders);
}
