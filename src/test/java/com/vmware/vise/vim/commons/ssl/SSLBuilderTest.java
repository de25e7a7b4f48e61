/*
 * Tests SSLBuilder by building socket factories, contexts and HTTP clients from it, then checking
 * whether a TLS handshake with a shared local test server succeeds. One server is created before
 * all tests and closed after them, so every test connects to the same port and certificate. The
 * handshake helpers turn an SSLException into false, so each assertion reads as trusted or
 * refused, while other I/O failures still fail the test. Many cases call skipCrlValidation so that
 * only the trust settings under test decide the outcome. The revocation tests instead supply a
 * certificate store of CRLs, or leave it out to reach the default one.
 */
package com.vmware.vise.vim.commons.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.http.NoOpTrustManager;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.TestServer;
import com.vmware.vise.vim.commons.util.VecsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRLSelector;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.PrivateKeyDetails;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLBuilderTest {

   private static TestServer _server;

   @BeforeAll
   static void startServer() throws Exception {
      _server = TestServer.https();
   }

   @AfterAll
   static void stopServer() {
      _server.close();
   }

   private static boolean handshake(SSLSocketFactory factory) throws IOException {
      try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", _server.port())) {
         socket.startHandshake();
         return true;
      } catch (SSLException e) {
         return false;
      }
   }

   /**
    * Builds a new socket factory from whatever the builder holds at the time of the call, so
    * settings chained before the call decide the result.
    */
   private static boolean handshake(SSLBuilder builder) throws IOException {
      return handshake(builder.buildSSLSocketFactory().getSslSocketFactory());
   }

   /**
    * Parses the test CRL resource as an X.509 CRL. Once this CRL reaches a builder, the tests
    * expect the handshake to be refused.
    */
   private static CRL revokingCrl() throws Exception {
      try (InputStream in = TestServer.resource("revoked.crl")) {
         return CertificateFactory.getInstance("X.509").generateCRL(in);
      }
   }

   @Test
   void pinnedThumbprintIsTheOnlyTrustedCertificate() throws Exception {
      // The SHA-1 thumbprint is accepted both colon-separated and with the colons stripped and
      // lowercased, so matching ignores separators and case. A thumbprint that does not match the
      // server's fails the handshake.
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .thumbprint(TestServer.serverThumbprint("SHA-1"))));
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .thumbprint(TestServer.serverThumbprint("SHA-1").replace(":", "").toLowerCase())));
      assertFalse(handshake(new SSLBuilder().skipCrlValidation()
            .thumbprint("00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33")));
   }

   @Test
   void thumbprintsUnderAnotherAlgorithmAndTheAllowAllSentinel() throws Exception {
      String sha256 = TestServer.serverThumbprint("SHA-256");
      // With thumbprintAlgorithm set to SHA-256, one matching entry in the array is enough even
      // though "AA:BB" does not match. The server's SHA-1 thumbprint no longer matches, because
      // digests are compared under the chosen algorithm.
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .thumbprints(new String[] { "AA:BB", sha256 }).thumbprintAlgorithm("SHA-256")));
      assertFalse(handshake(new SSLBuilder().skipCrlValidation()
            .thumbprint(TestServer.serverThumbprint("SHA-1")).thumbprintAlgorithm("SHA-256")));
      // The allow-all sentinel instance admits the server with no trust store at all.
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .thumbprint(CertificateUtil.SENTINEL_ALLOW_ALL_THUMBPRINTS)));
      // an equal string that is not the sentinel instance is a plain thumbprint
      assertFalse(handshake(new SSLBuilder().skipCrlValidation().thumbprint(new String("*"))));
   }

   @Test
   void trustStoresTrustedCertificatesAndTrustStrategies() throws Exception {
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .addTrustStore(TestServer.caTrustStore())));
      // Builds a PEM string by wrapping the CA certificate's DER bytes in MIME Base64 between the
      // standard header and footer lines.
      String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder()
            .encodeToString(TestServer.caCertificate().getEncoded()) + "\n-----END CERTIFICATE-----";
      assertTrue(handshake(new SSLBuilder().skipCrlValidation().addTrustedCertificate(pem)));

      // Loading with a null stream and null password initialises an empty PKCS12 store. This store
      // trusts nothing, so on its own it refuses the server.
      KeyStore empty = KeyStore.getInstance("PKCS12");
      empty.load(null, null);
      assertFalse(handshake(new SSLBuilder().skipCrlValidation().addTrustStore(empty)));
      // A trust strategy decides when the store cannot. Returning true accepts the chain, and
      // returning false leaves it refused.
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .addTrustStore(empty, (chain, authType) -> true)));
      assertFalse(handshake(new SSLBuilder().skipCrlValidation()
            .addTrustStore(empty, (chain, authType) -> false)));
      // Adding the same store twice is accepted and still trusts the server.
      assertTrue(handshake(new SSLBuilder().skipCrlValidation()
            .addTrustStore(TestServer.caTrustStore()).addTrustStore(TestServer.caTrustStore())));
      // each of several stores is trusted, whichever order they take
      try (InputStream in = TestServer.resource("other-ca.pem")) {
         Certificate otherCa = CertificateFactory.getInstance("X.509").generateCertificate(in);
         // The build is repeated 20 times so that an outcome depending on how the two trust
         // sources are combined would likely show. The other CA is added first and the server's CA
         // second.
         for (int i = 0; i < 20; i++) {
            assertTrue(handshake(new SSLBuilder().skipCrlValidation()
                  .addTrustedCertificate(otherCa).addTrustStore(TestServer.caTrustStore())));
         }
         CertStore crls = CertStore.getInstance("Collection",
               new CollectionCertStoreParameters(Collections.singleton(revokingCrl())));
         // Without skipCrlValidation, the revoking CRL still refuses the server when trust spans
         // several sources, so revocation checks apply to combined trust too.
         assertFalse(handshake(new SSLBuilder().crlCertStore(crls)
               .addTrustedCertificate(otherCa).addTrustStore(TestServer.caTrustStore())));
      }
      // a thumbprint works with one trust store at most
      SSLBuilder twoStoresAndThumbprint = new SSLBuilder().skipCrlValidation().thumbprint("AA")
            .addTrustStore(empty).addTrustStore(TestServer.caTrustStore());
      // The conflict is reported when the context is built, not when the settings are chained.
      assertThrows(SSLException.class, twoStoresAndThumbprint::buildSSLContext);
   }

   @Test
   void revokedCertificateIsRefusedUnlessCrlChecksAreSkipped() throws Exception {
      CertStore crls = CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Collections.singleton(revokingCrl())));
      // The CRL refuses the server both for store-based trust and for a pinned thumbprint. In the
      // last case skipCrlValidation overrides the CRL store given just before it.
      assertFalse(handshake(new SSLBuilder().crlCertStore(crls)
            .addTrustStore(TestServer.caTrustStore())));
      assertFalse(handshake(new SSLBuilder().crlCertStore(crls)
            .thumbprint(TestServer.serverThumbprint("SHA-1"))));
      assertTrue(handshake(new SSLBuilder().crlCertStore(crls).skipCrlValidation()
            .addTrustStore(TestServer.caTrustStore())));
   }

   @Test
   void vecsCrlStoreRevokesByDefault(@TempDir Path vecs) throws Exception {
      // Lays out a TRUSTED_ROOT_CRLS folder holding the revoking CRL under a JUnit temporary
      // directory. The vecs.store.dir property is then pointed at that directory.
      Path store = Files.createDirectories(vecs.resolve("TRUSTED_ROOT_CRLS"));
      try (InputStream in = TestServer.resource("revoked.crl")) {
         Files.copy(in, store.resolve("root.crl"));
      }
      // The system property is global JVM state, so it is cleared in finally to keep later tests
      // from seeing the revoking CRL.
      System.setProperty("vecs.store.dir", vecs.toString());
      try {
         CertStore vecsStore = VecsUtil.getVecsCrlCertStore();
         assertNotNull(vecsStore);
         // X509CRL equality compares encoded forms, so the store must hold exactly the one copied
         // CRL.
         assertEquals(Collections.singletonList(revokingCrl()),
               vecsStore.getCRLs(new X509CRLSelector()));
         // No CRL setting is given here, so the refusal shows that the builder falls back to the
         // CRL store found through the property.
         assertFalse(handshake(new SSLBuilder().addTrustStore(TestServer.caTrustStore())));
      } finally {
         System.clearProperty("vecs.store.dir");
      }
      // After the property is cleared, the same settings connect, so the default lookup no longer
      // finds the CRL.
      assertTrue(handshake(new SSLBuilder().addTrustStore(TestServer.caTrustStore())));
   }

   @Test
   void keyStoreAuthenticatesTheClientWithTheStrategysAlias() throws Exception {
      // Starts a second, local TLS server that requires client certificates and uses the server
      // key store for both sides. The test then checks that the certificate the server receives is
      // the one behind the alias the strategy picked.
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
      kmf.init(TestServer.serverKeyStore(), TestServer.PASSWORD);
      SSLContext serverCtx = SSLContext.getInstance("TLS");
      // The server trusts any client certificate through NoOpTrustManager, so only the client's
      // key choice is under test.
      serverCtx.init(kmf.getKeyManagers(), new TrustManager[] { new NoOpTrustManager() }, null);
      // Port 0 lets the system pick a free port on the loopback address. A backlog of 1 is enough
      // for the single connection.
      try (SSLServerSocket serverSocket = (SSLServerSocket) serverCtx.getServerSocketFactory()
            .createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         serverSocket.setNeedClientAuth(true);
         // Accepts and handshakes on another thread, because the client's handshake in this thread
         // needs a peer running at the same time. The first peer certificate is the client's leaf.
         CompletableFuture<Certificate> clientCert = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket s = (SSLSocket) serverSocket.accept()) {
               s.startHandshake();
               return s.getSession().getPeerCertificates()[0];
            } catch (IOException e) {
               throw new IllegalStateException(e);
            }
         });
         // A one-element array lets the lambda record the alias map it is offered. The generic
         // array creation is unchecked.
         Map<String, PrivateKeyDetails>[] offered = new Map[1];
         SSLSocketFactory factory = new SSLBuilder().skipCrlValidation()
               .thumbprint(CertificateUtil.SENTINEL_ALLOW_ALL_THUMBPRINTS)
               .keyStore(TestServer.serverKeyStore(), TestServer.PASSWORD)
               .privateKeyAliasStrategy((aliases, socket) -> {
                  offered[0] = aliases;
                  // Returns the first offered alias. The assertion after the handshake expects
                  // exactly one alias to have been offered.
                  return aliases.keySet().iterator().next();
               })
               .buildSSLSocketFactory().getSslSocketFactory();
         try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1",
               serverSocket.getLocalPort())) {
            socket.startHandshake();
            // get waits at most 10 seconds for the server thread, so a stuck handshake fails with
            // TimeoutException instead of hanging the test.
            assertEquals(TestServer.serverKeyStore().getCertificate("server"),
                  clientCert.get(10, TimeUnit.SECONDS));
         }
         assertEquals(1, offered[0].size());
      }
   }

   @Test
   void createdSocketsGetProtocolsCiphersAndReadTimeout() throws Exception {
      String cipher = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
      // Builder settings reach each socket the factory creates. Protocols and SO_TIMEOUT are
      // checked before the handshake, and the suite after it, because the suite is only chosen
      // during the handshake.
      SSLSocketFactory factory = new SSLBuilder().skipCrlValidation()
            .addTrustStore(TestServer.caTrustStore())
            .enabledProtocols(new String[] { "TLSv1.2" })
            .enabledCipherSuites(new String[] { cipher })
            .socketReadTimeout(4321)
            .buildSSLSocketFactory().getSslSocketFactory();
      try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", _server.port())) {
         assertArrayEquals(new String[] { "TLSv1.2" }, socket.getEnabledProtocols());
         assertEquals(4321, socket.getSoTimeout());
         socket.startHandshake();
         assertEquals(cipher, socket.getSession().getCipherSuite());
      }
      // A builder given an existing SSLContext yields a factory of the same class as that
      // context's own socket factory. The check compares classes, not instances.
      SSLBuilder plain = new SSLBuilder().skipCrlValidation();
      SSLContext ctx = plain.buildSSLContext().getSslContext();
      assertSame(ctx.getSocketFactory().getClass(),
            plain.sslContext(ctx).buildSSLSocketFactory().getSslSocketFactory().getClass());
   }

   @Test
   void httpClientsConnectAsTheirSettingsSay() throws Exception {
      URL url = new URL("https://localhost:" + _server.port() + "/");
      // Clients built with a trust store, with a pinned SHA-1 thumbprint, or in allow-all mode
      // each get HTTP 200 from the server over HTTPS.
      HttpClient trusting = new SSLBuilder().skipCrlValidation()
            .addTrustStore(TestServer.caTrustStore()).buildHttpClient();
      assertEquals(200, trusting.openConnection(url).getResponseCode());
      HttpClient pinned = new SSLBuilder().skipCrlValidation()
            .thumbprint(TestServer.serverThumbprint("SHA-1")).buildHttpClient();
      assertEquals(200, pinned.openConnection(url).getResponseCode());
      // The allow-all client connects even without skipCrlValidation.
      HttpClient allowAll = new SSLBuilder().buildAllowAllHttpClient();
      assertEquals(200, allowAll.openConnection(url).getResponseCode());
      HttpClient wrongPin = new SSLBuilder().skipCrlValidation().thumbprint("AA:BB").buildHttpClient();
      // A wrong pin does not fail at build time. The SSLException surfaces only when the
      // connection is used.
      assertThrows(SSLException.class, () -> wrongPin.openConnection(url).getResponseCode());

      // An unknown protocol name makes buildHttpClient throw SSLException, while
      // buildHttpClientIgnoreErrors still returns a client.
      SSLBuilder badProtocol = new SSLBuilder().protocol("NO-SUCH-PROTOCOL");
      assertThrows(SSLException.class, badProtocol::buildHttpClient);
      assertNotNull(badProtocol.buildHttpClientIgnoreErrors());
      // The allow-all socket factory also completes a handshake without CRL checks being skipped.
      assertTrue(handshake(new SSLBuilder().buildAllowAllSSLSocketFactory()));
   }
}
