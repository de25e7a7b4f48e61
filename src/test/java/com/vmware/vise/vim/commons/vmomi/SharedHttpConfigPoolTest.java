/*
 * Checks how SharedHttpConfigPool shares one HttpConfiguration per endpoint under a user count,
 * the trust each getHttpConfig overload installs, and the settings passed through its builder and
 * Spring factory bean. Endpoints are normalised, so a URL with and without the default HTTPS port
 * share one entry. An entry stays until all its users release it, after which a fresh
 * configuration is built.
 */
package com.vmware.vise.vim.commons.vmomi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.LogCapture;
import com.vmware.vise.vim.commons.TestServer;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

class SharedHttpConfigPoolTest {

   private static final String VC = "https://vc.test/sdk";

   @Test
   void oneConfigurationPerEndpointUntilReleased() {
      // Users so far: two gets for the same endpoint. One release therefore leaves the entry
      // shared, and the get that follows raises the count back to two.
      SharedHttpConfigPool pool = new SharedHttpConfigPool(10, 1000);
      HttpConfiguration config = pool.getHttpConfig(VC);
      assertSame(config, pool.getHttpConfig("https://vc.test:443/sdk"));
      assertNotSame(config, pool.getHttpConfig("https://other.test/sdk"));
      assertNotNull(config.getTrustStore()); // the JVM's trust store
      // Both the total limit and the per-route limit take the single connection count given.
      assertEquals(10, config.getMaxConnections());
      assertEquals(10, config.getDefaultMaxConnectionsPerRoute());
      assertEquals(1000, config.getTimeoutMs());
      assertEquals(SharedHttpConfigPool.DEFAULT_CONNECTION_TIMEOUT_MILLIS, config.getConnectTimeoutMs());
      assertEquals(SharedHttpConfigPool.DEFAULT_KEEP_ALIVE_PERIOD, config.getKeepAlivePeriod());
      assertEquals("h5-client/6.5.0", config.getUserAgent());

      pool.releaseHttpConfig(VC);
      assertSame(config, pool.getHttpConfig(VC)); // one user left
      // These two releases bring the count to zero, which drops the entry.
      pool.releaseHttpConfig(VC);
      pool.releaseHttpConfig(VC);
      HttpConfiguration fresh = pool.getHttpConfig(VC);
      assertNotSame(config, fresh);
      pool.getHttpConfig(VC);
      // With true the entry is dropped even though one of its two gets has not been released.
      pool.releaseHttpConfig(VC, true);
      assertNotSame(fresh, pool.getHttpConfig(VC));
      // Blank and empty endpoints and a zero connection limit are rejected.
      assertThrows(IllegalArgumentException.class, () -> pool.releaseHttpConfig(" "));
      assertThrows(IllegalArgumentException.class, () -> pool.getHttpConfig(""));
      assertThrows(IllegalArgumentException.class, () -> new SharedHttpConfigPool(0, 1000));
   }

   @Test
   void trustComesFromTheServiceTheKeystoreTheCertificateOrTheThumbprint() throws Exception {
      // Trust sources in the order tested. A KeystoreService given to the builder becomes the
      // default trust store, and an explicit store is used as given.
      KeyStore serviceStore = TestServer.caTrustStore();
      KeystoreService service = () -> serviceStore;
      SharedHttpConfigPool pool = SharedHttpConfigPool.builder().keyStoreService(service).build();
      assertSame(serviceStore, pool.getHttpConfig(VC).getTrustStore());
      KeyStore given = TestServer.caTrustStore();
      assertSame(given, pool.getHttpConfig("https://a.test/sdk", given).getTrustStore());

      // Plain Base64 of the DER bytes with no PEM lines. The pool stores the certificate under the
      // alias "SslTrustAnchor".
      String pem = Base64.getEncoder().encodeToString(TestServer.caCertificate().getEncoded());
      assertEquals(TestServer.caCertificate(), pool.getHttpConfig("https://b.test/sdk", pem, null)
            .getTrustStore().getCertificate("SslTrustAnchor"));

      X509Certificate server = (X509Certificate) TestServer.serverKeyStore().getCertificate("server");
      X509Certificate ca = TestServer.caCertificate();
      // A thumbprint with an algorithm leaves the trust store null and installs a verifier that
      // accepts only the certificate with that digest. Without an algorithm, a SHA-1 thumbprint
      // matches.
      HttpConfiguration pinned = pool.getHttpConfig("https://c.test/sdk", (KeyStore) null,
            TestServer.serverThumbprint("SHA-256"), "SHA-256");
      assertNull(pinned.getTrustStore());
      assertTrue(pinned.getThumbprintVerifier().verify(server, "?"));
      assertFalse(pinned.getThumbprintVerifier().verify(ca, "?"));
      ThumbprintVerifier sha1 = pool.getHttpConfig("https://d.test/sdk", (String) null,
            TestServer.serverThumbprint("SHA-1")).getThumbprintVerifier();
      assertTrue(sha1.verify(server, "?"));

      // The allow-all sentinel gives a verifier that accepts even the CA certificate.
      ThumbprintVerifier allowAll = pool.getHttpConfig("https://e.test/sdk", (KeyStore) null,
            CertificateUtil.SENTINEL_ALLOW_ALL_THUMBPRINTS).getThumbprintVerifier();
      assertTrue(allowAll.verify(ca, "?"));

      // At FINE the pool logs the thumbprint verifier it installs and, for a trust store, each
      // CA's subject with its SHA-1 thumbprint.
      try (LogCapture log = new LogCapture(SharedHttpConfigPool.class.getName(), Level.FINE)) {
         pool.getHttpConfig("https://f.test/sdk", (KeyStore) null, "AA:BB");
         pool.getHttpConfig("https://f.test/sdk");
         assertTrue(log.has(Level.FINE, "AllowKnownThumbprintVerifier([AA:BB])"));
         pool.getHttpConfig("https://g.test/sdk", TestServer.caTrustStore());
         assertTrue(log.has(Level.FINE, "ca: CN=Test CA, SHA-1 thumbprint "));
      }
   }

   @Test
   void builderAndSpringFactoryBeanSettings() {
      // Builder values reach the configuration. The comma-separated protocol string is split into
      // an array, and the non-blocking I/O mode is set. A zero connection count is rejected as
      // soon as it is set, before build.
      HttpConfiguration built = SharedHttpConfigPool.builder().maxConnections(20)
            .maxConnectionsPerRoute(5).timeoutInMillis(3000).connectionTimeoutInMillis(400)
            .keepAlivePeriodMillis(9).userAgent("plugin/1.0").enabledProtocols("TLSv1.2,TLSv1.3")
            .ioMode(SharedHttpConfigPool.IoMode.NON_BLOCKING_IO).build().getHttpConfig(VC);
      assertEquals(5, built.getDefaultMaxConnectionsPerRoute());
      assertEquals(400, built.getConnectTimeoutMs());
      assertEquals(9, built.getKeepAlivePeriod());
      assertArrayEquals(new String[] { "TLSv1.2", "TLSv1.3" }, built.getEnabledProtocols());
      assertTrue(built.isNonBlockingIo());
      assertThrows(IllegalArgumentException.class, () -> SharedHttpConfigPool.builder().maxConnections(0));

      DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
      // The factory bean takes the same settings as bean properties, and Spring converts the
      // string "NON_BLOCKING_IO" to the enum value.
      beans.registerBeanDefinition("pool", BeanDefinitionBuilder
            .genericBeanDefinition(SharedHttpConfigPoolFactoryBean.class)
            .addPropertyValue("maxConnections", 7).addPropertyValue("userAgent", "spring/1.0")
            .addPropertyValue("ioMode", "NON_BLOCKING_IO").getBeanDefinition());
      SharedHttpConfigPool pool = beans.getBean("pool", SharedHttpConfigPool.class);
      // Getting the same instance back by name shows the factory bean's product is a singleton.
      assertSame(pool, beans.getBean("pool"));
      HttpConfiguration config = pool.getHttpConfig(VC);
      assertEquals(7, config.getMaxConnections());
      assertEquals("spring/1.0", config.getUserAgent());
      assertTrue(config.isNonBlockingIo());
   }
}
