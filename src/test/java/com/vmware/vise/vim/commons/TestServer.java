package com.vmware.vise.vim.commons;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A local XML-RPC server on the loopback address, over HTTP or over HTTPS
 * with the test certificate (CN=localhost, issued by the test CA). It answers
 * "Calc.add" (a GET with an empty 200) and sends an "X-Server" response header.
 */
public final class TestServer implements AutoCloseable {

   /**
    * The same password opens the PKCS12 file and its private key, so it is passed both to load and
    * to the key manager.
    */
   public static final char[] PASSWORD = "changeit".toCharArray();

   /** Request headers of the last call */
   public final Map<String, String> lastRequestHeaders = new ConcurrentHashMap<>();

   /**
    * When the server is an HttpsServer, url() reports the https scheme by checking its type.
    */
   private final HttpServer _server;

   /** XML-RPC handler, public for the reflective handler mapping. */
   public static class Calc {
      /**
       * Found by reflection through the handler mapping, so it must stay public; XML-RPC calls it
       * as "Calc.add".
       */
      public int add(int a, int b) {
         return a + b;
      }
   }

   private TestServer(boolean https) throws Exception {
      // Port 0 lets the system pick a free port, and port() and url() read the bound port
      // afterwards.
      InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
      if (https) {
         HttpsServer server = HttpsServer.create(address, 0);
         // Only server key material is set, so clients are not asked for certificates.
         server.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
         _server = server;
      } else {
         _server = HttpServer.create(address, 0);
      }
      XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() { };
      PropertyHandlerMapping mapping = new PropertyHandlerMapping();
      // The handler name joined with the method name gives the callable name "Calc.add".
      mapping.addHandler("Calc", Calc.class);
      xmlRpc.setHandlerMapping(mapping);
      // A context at "/" matches every path, including the /RPC2 path that url() reports.
      _server.createContext("/", exchange -> handle(exchange, xmlRpc));
      _server.start();
   }

   public static TestServer http() throws Exception {
      return new TestServer(false);
   }

   public static TestServer https() throws Exception {
      return new TestServer(true);
   }

   public String url() {
      String scheme = _server instanceof HttpsServer ? "https" : "http";
      return scheme + "://localhost:" + _server.getAddress().getPort() + "/RPC2";
   }

   public int port() {
      return _server.getAddress().getPort();
   }

   private void handle(HttpExchange exchange, XmlRpcStreamServer xmlRpc) {
      try {
         // The map is cleared first so it shows only the latest request, and only the first value
         // of each header is kept.
         lastRequestHeaders.clear();
         exchange.getRequestHeaders().forEach((k, v) -> lastRequestHeaders.put(k, v.get(0)));
         exchange.getResponseHeaders().add("X-Server", "test");
         if ("GET".equals(exchange.getRequestMethod())) {
            // A length of -1 tells HttpExchange that the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
         }
         exchange.getResponseHeaders().add("Content-Type", "text/xml");
         // The reply is buffered because sendResponseHeaders needs the exact length before any
         // body byte is written.
         java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
         xmlRpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
            @Override
            public InputStream newInputStream() {
               return exchange.getRequestBody();
            }

            @Override
            public OutputStream newOutputStream() {
               return body;
            }

            @Override
            public void close() {
            }
         });
         // The buffered size is sent as a fixed Content-Length.
         exchange.sendResponseHeaders(200, body.size());
         try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
         }
      } catch (Exception e) {
         // On any failure the exchange is closed without a reply, so the client sees a dropped
         // connection rather than an error response.
         exchange.close();
      }
   }

   @Override
   public void close() {
      // A delay of zero stops at once without waiting for open exchanges.
      _server.stop(0);
   }

   public static KeyStore serverKeyStore() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = resource("server.p12")) {
         keyStore.load(in, PASSWORD);
      }
      return keyStore;
   }

   public static SSLContext serverSslContext() throws Exception {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
      kmf.init(serverKeyStore(), PASSWORD);
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Null trust managers and a null random source leave the JSSE defaults in place.
      ctx.init(kmf.getKeyManagers(), null, null);
      return ctx;
   }

   /** @return a trust store holding the test CA */
   public static KeyStore caTrustStore() throws Exception {
      KeyStore trustStore = KeyStore.getInstance("PKCS12");
      // Loading from null creates an empty store before the CA entry is added.
      trustStore.load(null, null);
      trustStore.setCertificateEntry("ca", caCertificate());
      return trustStore;
   }

   public static X509Certificate caCertificate() throws Exception {
      try (InputStream in = resource("ca.pem")) {
         return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
   }

   /** @return the server certificate's SHA-1 (or other) thumbprint, "AA:BB:..." */
   public static String serverThumbprint(String algorithm) throws Exception {
      byte[] digest = MessageDigest.getInstance(algorithm)
            .digest(serverKeyStore().getCertificate("server").getEncoded());
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         // Each digest byte becomes two uppercase hex digits joined by colons, so bytes 0x0A and
         // 0xFF give "0A:FF".
         sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
      }
      return sb.toString();
   }

   public static InputStream resource(String name) {
      // Returns null when the resource is absent, which shows up as a failure in the caller's
      // load.
      return TestServer.class.getResourceAsStream("/tls/" + name);
   }
}
