package com.vmware.vise.vim.commons.xmlrpc;

import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier;

import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * An XmlRpcClient which communicates over HTTP or secure sockets. Over HTTPS it
 * relies on a thumbprint or a keystore to verify the host identity.
 */
public class XmlRpcClient extends org.apache.xmlrpc.client.XmlRpcClient {

   private static final Log _logger = LogFactory.getLog(XmlRpcClient.class);
   private String _thumbprint;
   /**
    * Final and assigned in every constructor; null whenever the client was built from a
    * thumbprint, headers or URL.
    */
   private final KeyStore _keystore;
   private Map<String, String> _customHeaders;

   public XmlRpcClient() {
      super();
      _keystore = null;
      setupXmlRpcClientForHttp();
   }

   /**
    * Constructor
    */
   public XmlRpcClient(String thumbprint) {
      super();
      _thumbprint = thumbprint;
      _keystore = null;
      // Always installs the HTTPS transport, whatever the thumbprint value.
      setupXmlRpcClientForHttps();
   }

   /**
    * Constructor
    * 
    * @param keystore
    */
   public XmlRpcClient(KeyStore keystore) {
      super();
      _keystore = keystore;
      setupXmlRpcClientForHttps();
   }

   public XmlRpcClient(Map<String, String> customHeaders) {
      super();
      _keystore = null;
      _customHeaders = customHeaders;
      setupXmlRpcClientForHttp();
   }

   /**
    * Constructor
    */
   public XmlRpcClient(String thumbprint, Map<String, String> customHeaders) {
      super();
      _thumbprint = thumbprint;
      _keystore = null;
      // Headers are assigned before setup because setup hands the current map to the new factory.
      _customHeaders = customHeaders;
      setupXmlRpcClientForHttps();
   }

   /**
    * Constructor
    * 
    * @param keystore
    */
   public XmlRpcClient(KeyStore keystore, Map<String, String> customHeaders) {
      super();
      _keystore = keystore;
      _customHeaders = customHeaders;
      setupXmlRpcClientForHttps();
   }

   /**
    * Constructor
    * 
    * @param url the URL of the server endpoint
    */
   public XmlRpcClient(URL url) {
      this((String) null, url, false);
   }

   /**
    * Constructor
    * 
    * @param url the URL of the server endpoint
    * @param enableExtensions whether the ASI Extension features shall be enabled. If set to true,
    * the client will not be compatible with Non-ASI Extension servers.
    */
   public XmlRpcClient(URL url, boolean enableExtensions) {
      this((String) null, url, enableExtensions);
   }

   /**
    * Constructor
    * 
    * @param url the URL of the server endpoint
    * @param thumbprint - VI SDK's thumbprint. The default value could be null
    * @param enableExtensions whether the ASI Extension features shall be enabled. If set to true,
    * the client will not be compatible with non-ASI Extension servers.
    */
   public XmlRpcClient(String thumbprint, URL url, boolean enableExtensions) {
      super();
      _thumbprint = thumbprint;
      _keystore = null;
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(url);
      config.setEnabledForExtensions(enableExtensions);
      setConfig(config);
      // Here a null thumbprint selects plain HTTP, unlike XmlRpcClient(String), which always uses
      // HTTPS. No custom headers are set by the URL constructors.
      if (_thumbprint == null) {
         setupXmlRpcClientForHttp();
      } else {
         setupXmlRpcClientForHttps();
      }
   }

   /**
    * Constructor
    * 
    * @param keystore - VI SDK's keystore. The default value could be null
    * @param url - the URL of the server endpoint
    * @param enableExtensions - whether the ASI Extension features shall be enabled. If set to true,
    * the client will not be compatible with non-ASI Extension servers.
    */
   public XmlRpcClient(KeyStore keystore, URL url, boolean enableExtensions) {
      super();
      _keystore = keystore;
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(url);
      config.setEnabledForExtensions(enableExtensions);
      setConfig(config);
      // A null keystore selects plain HTTP, and the thumbprint stays null.
      if (_keystore == null) {
         setupXmlRpcClientForHttp();
      } else {
         setupXmlRpcClientForHttps();
      }
   }

   public String getThumbprint() {
      return _thumbprint;
   }

   public void setThumbprint(String thumbprint) {
      // An unchanged value, including null to null, keeps the existing factory, its transport and
      // the last response headers.
      if ((thumbprint != null && thumbprint.equals(_thumbprint))
            || (thumbprint == null && _thumbprint == null)) {
         return;
      }

      _thumbprint = thumbprint;

      // An empty thumbprint switches to HTTP here. Each switch builds a new factory, so response
      // headers held by the old transport are no longer reachable. A keystore given at
      // construction still wins over a new thumbprint in the HTTPS setup.
      if (StringUtil.isNullOrEmpty(_thumbprint)) {
         setupXmlRpcClientForHttp();
      } else {
         setupXmlRpcClientForHttps();
      }
   }

   public Map<String, String> getCustomHeaders() {
      return _customHeaders;
   }

   public void setCustomHeaders(Map<String, String> customHeaders) {
      _customHeaders = customHeaders;
      // Forwarded to the factory so an existing transport sends the new headers on its next
      // request.
      _httpTransportFactory.setCustomRequestHeaders(_customHeaders);
   }

   public Map<String, List<String>> getLastTransactionResponseHeaders() {
      return _httpTransportFactory.getLastTransactionResponseHeaders();
   }

   /**
    * Replaced by each successful setup, and kept in step with setTransportFactory.
    */
   public HeaderAwareXmlRpcHttpTransportFactory _httpTransportFactory;

   /**
    * Sets up a custom http transport factory for the XML-RPC Client that uses
    * an HTTPS-enabled-Transport to communicate with the VI SDK Server.
    * 
    */
   private void setupXmlRpcClientForHttps() {
      try {
         SSLContext context = SSLContext.getInstance("SSL");

         // Implementation uses Trust Manager
         // Check if using a keystore or a thumbprint
         ThumbprintTrustManager trustManager = null;
         // A keystore takes precedence over a thumbprint when both are present.
         if (_keystore != null) {
            trustManager = new ThumbprintTrustManager(_keystore,
                  null);
         } else {
            SslThumbprintVerifier verifier = new SslThumbprintVerifier();
            verifier.setThumbprint(_thumbprint);
            trustManager = new ThumbprintTrustManager(null, verifier);
         }

         // Null key managers mean no client certificate is offered; null randomness means the
         // default source is used.
         context.init(null, new TrustManager[] { trustManager }, null);

         // The hostname check is built on the same trust manager as the certificate check.
         HostnameVerifier hostnameVerifier = new ThumbprintTrustManager.HostnameVerifier(trustManager);
         SSLSocketFactory socketFactory = context.getSocketFactory();

         SslXmlRpcHttpTransportFactory httpTransportFactory =
               new SslXmlRpcHttpTransportFactory(this, _customHeaders);
         // Both are set on the factory before it is installed, because the transport copies them
         // when it is first created.
         httpTransportFactory.setSSLSocketFactory(socketFactory);
         httpTransportFactory.setHostnameVerifier(hostnameVerifier);
         setTransportFactory(httpTransportFactory);
         _httpTransportFactory = httpTransportFactory;
      } catch (Exception exception) {
         // Failures are only logged. The client keeps whatever transport factory it had before.
         _logger.error("Error when initializing XML RPC Client", exception);
      }
   }

   private void setupXmlRpcClientForHttp() {
      CommonXmlRpcHttpTransportFactory httpTransportFactory =
            new CommonXmlRpcHttpTransportFactory(this, _customHeaders);
      setTransportFactory(httpTransportFactory);
      _httpTransportFactory = httpTransportFactory;
   }

}
