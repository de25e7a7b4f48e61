package com.vmware.vise.vim.commons.xmlrpc;

import com.vmware.vise.util.ValidationUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;

/**
 * An Insight Vim Client for executing a simple XML RPC Request. It relies on a thumbprint to verify
 * the identity of the host with which the communication session is established through HTTPS.
 *
 */
public class XmlRpcUtil {

   private static final Log _logger = LogFactory.getLog(XmlRpcUtil.class);

   /**
    * Executes a generic XML RPC Request with parameters that returns a result
    * 
    * @param serverUrl - the VI SDK endpoint
    * @param methodName - e.g. vim.ServiceInstance.retrieveServiceContent
    * @param thumbprint - VI SDK's thumbprint
    * @param params the raw parameters for this XML_RPC call
    * @param customHeaders a set of custom http headers assigned to this XML_RPC call
    * @return an object with the result of the call
    */
   public static Object executeXmlRpcRequest(String serverUrl, String methodName, String thumbprint,
         Object[] params, Map<String, String> customHeaders)
         throws XmlRpcException, MalformedURLException {

      // The thumbprint is part of this check even for plain http URLs.
      Object[] parameters = new Object[] { serverUrl, methodName, thumbprint };
      ValidationUtil.paramsNotNull(parameters);
      // Create url
      URL url = new URL(serverUrl);
      // The scheme is compared case-insensitively. Any other scheme, for example ftp, sends
      // nothing and returns null.
      String protocol = url.getProtocol();
      Object result = null;

      if ("http".equalsIgnoreCase(protocol)) {
         result = executeHttpRequest(url, methodName, params, customHeaders);
      } else if ("https".equalsIgnoreCase(protocol)) {
         result = executeHttpsRequest(url, methodName, thumbprint, params, customHeaders);
      }

      return result;
   }

   public static XmlRpcClient getXmlRpcClient() {
      return null;
   }

   /**
    * Executes a generic XML RPC Request with parameters that returns a result, using a client
    * with an HTTPS-enabled Transport to communicate with the VI SDK Server.
    * 
    * @param url - the VI SDK endpoint
    * @param methodName - e.g. vim.ServiceInstance.retrieveServiceContent
    * @param thumbprint - VI SDK's thumbprint
    * @param params the raw parameters for this XML_RPC call
    * @param customHeaders a set of custom http headers assigned to this XML_RPC call
    * @return an object with the result of the call
    */
   private static Object executeHttpsRequest(URL url, String methodName, String thumbprint,
         Object[] params, Map<String, String> customHeaders) throws XmlRpcException,
         MalformedURLException {

      // A new client is built per call, so no transport, headers or response headers are shared
      // between calls.
      XmlRpcClient client = new XmlRpcClient(thumbprint, customHeaders);

      // The server URL travels in the request's own config; the client itself has no server URL
      // configured.
      XmlRpcRequest request = getRequest(url, methodName, params);

      // Do the call to grab back data
      Object result = client.execute(request);
      _logger.info("Data came back " + result.toString());
      return result;
   }

   /**
    * Executes a generic XML RPC Request with parameters that returns a result
    * 
    * @param url - the VI SDK endpoint
    * @param methodName - e.g. vim.ServiceInstance.retrieveServiceContent
    * @param params the raw parameters for this XML_RPC call
    * @param customHeaders a set of custom http headers assigned to this XML_RPC call
    * @return an object with the result of the call
    */
   private static Object executeHttpRequest(URL url, String methodName, Object[] params,
         Map<String, String> customHeaders) throws XmlRpcException {
      // This constructor always installs the plain HTTP transport.
      XmlRpcClient client = new XmlRpcClient(customHeaders);

      XmlRpcRequest request = getRequest(url, methodName, params);

      // Do the call to grab back data
      Object result = client.execute(request);
      _logger.info("Data came back " + result.toString());
      return result;
   }

   /**
    * Get a xml rpc request object
    * 
    * @param url - the VI SDK endpoint
    * @param methodName - e.g. vim.ServiceInstance.retrieveServiceContent
    * @param params the raw parameters for this XML_RPC call
    * @return an XmlRpcRequest
    */
   public static XmlRpcRequest getRequest(URL url, String methodName, Object[] params) {
      // Apart from the URL, the config keeps its defaults, so extensions stay disabled for these
      // requests.
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(url);
      return new XmlRpcClientRequestImpl(config, methodName, params);
   }

   /**
    * 
    * Extracts the first result value from a multi-value result.<br>
    * VLSI API methods can return a Map with a single result value where the single result key is
    * represented the class_name of a return object. <br>
    * e.g. {class_name=value}.
    * 
    * @param result - the object containing the multiple values of the result
    * @return - the object which represents the first result value of the result map
    */
   public static Object extractSingleResult(Object result) {
      // A null result passes through as null.
      if (result == null) {
         return null;
      }

      // The assert is only checked when assertions are enabled. Otherwise a non-Map fails at the
      // cast with ClassCastException.
      assert result instanceof Map;

      Map<?, ?> data = (Map<?, ?>) result;

      // An empty map returns null, the same as a null result.
      if (data.isEmpty()) {
         return null;
      }

      // This is the first value in the map's iteration order. For a single-entry map such as
      // {Foo=42}, the result is 42.
      result = data.values().iterator().next();
      return result;
   }

   /**
    * Extract the required value of the result map, mapped to the keyName which is supposed mapped
    * to an int value.
    * 
    * @param map - the result map containing all the returned values
    * @param keyName - the name of the key in the map for the returned value
    * @return an int value for the returned value for the keyName
    */
   @SuppressWarnings("boxing")
   public static int getInt(Map<?, ?> map, String keyName) {
      Number num = null;
      Object obj = map.get(keyName);
      // A missing key, a null value or a non-number such as the String "5" all yield 0, so an
      // absent value and a real zero look the same.
      if (obj instanceof Number) {
         num = (Number) map.get(keyName);
      }
      // intValue narrows and truncates: Long 3000000000 gives -1294967296, and Double 2.9 gives 2.
      return num == null ? 0 : num.intValue();
   }

   /**
    * Extract the required value of the result map, mapped to the keyName which is supposed mapped
    * to a long value.
    * 
    * @param map - the result map containing all the returned values
    * @param keyName - the name of the key in the map for the returned value
    * @return an long value for the returned value for the keyName
    */
   @SuppressWarnings("boxing")
   public static long getLong(Map<?, ?> map, String keyName) {
      Number num = null;
      Object obj = map.get(keyName);
      if (obj instanceof Number) {
         num = (Number) map.get(keyName);
      }
      // longValue truncates fractions: Double 2.9 gives 2.
      return num == null ? 0 : num.longValue();
   }

   /**
    * Extract the required value of the result map, mapped to the keyName which is supposed mapped
    * to a double value.
    * 
    * @param map - the result map containing all the returned values
    * @param keyName - the name of the key in the map for the returned value
    * @return a double value for the returned value for the keyName
    */
   @SuppressWarnings("boxing")
   public static double getDouble(Map<?, ?> map, String keyName) {
      Number num = null;
      Object obj = map.get(keyName);
      if (obj instanceof Number) {
         num = (Number) map.get(keyName);
      }
      // Any Number is widened: Integer 7 gives 7.0, and a missing value gives 0.0.
      return num == null ? 0 : num.doubleValue();
   }
}
