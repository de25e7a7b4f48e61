/*
 * Adds read access to the response headers of the latest transaction.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import java.util.List;
import java.util.Map;

public interface HeaderAwareXmlRpcHttpTransportFactory extends XmlRpcHttpTransportFactory {

   Map<String, List<String>> getLastTransactionResponseHeaders();
}
