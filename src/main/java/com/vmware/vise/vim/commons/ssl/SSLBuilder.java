package com.vmware.vise.vim.commons.ssl;

import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.http.HttpClientFactory;
import com.vmware.vise.util.http.NoOpTrustManager;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.util.VecsUtil;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.PrivateKeyDetails;
import org.apache.http.conn.ssl.PrivateKeyStrategy;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;

/**
 * A fluent builder: setters return this and each build call creates new contexts and factories.
 * Sockets from proxied factories keep reading the builder's fields, so the builder should not be
 * changed while they are in use.
 */
@NotThreadSafe
public class SSLBuilder {

   private static final Log _logger = LogFactory.getLog(
         MethodHandles.lookup().lookupClass());

   /** Above this time a TrustManagerFactory initialization is logged as too long */
   private static final long TRUST_MANAGER_FACTORY_INIT_THRESHOLD_NANOS =
         TimeUnit.MILLISECONDS.toNanos(100);

   /** The warning threshold for the trust manager method invocation. Above this
    * threshold we log at warning and below at info. Set it to 0 to disable the
    * profiling proxies. */
   private static final long TRUST_MANAGER_WARN_INVOCATION_THRESHOLD_NANOS =
         TimeUnit.MILLISECONDS.toNanos(2000);

   /**
    * The info threshold for the trust manager method invocation. Above this
    * threshold we log at info and below at debug.
    */
   private static final long TRUST_MANAGER_INFO_INVOCATION_THRESHOLD_NANOS =
         TimeUnit.MILLISECONDS.toNanos(1000);

   /**
    * The debug threshold for the trust manager method invocation. Above this
    * threshold we log at debug.
    */
   private static final long TRUST_MANAGER_DEBUG_INVOCATION_THRESHOLD_NANOS =
         TimeUnit.MILLISECONDS.toNanos(500);

   /** Above this time a KeyManagerFactory initialization is logged as too long */
   private static final long KEY_MANAGER_FACTORY_INIT_THRESHOLD_NANOS =
         TimeUnit.MILLISECONDS.toNanos(100);

   private static final TrustManager[] EMPTY_TRUST_MANAGER_ARRAY = {};

   /**
    * The default is used unless a non-blank protocol is set. SSLContext.getInstance must accept
    * it, or every build throws SSLException.
    */
   @Nonnull
   private String _protocol = "TLSv1.2";
   private SecureRandom _secureRandom;
   private String[] _enabledProtocols;
   private String[] _enabledCipherSuites;
   private String[] _thumbprints;
   private String _thumbprintAlgorithm = "SHA-1";
   private Map<KeyStore, TrustStrategy> _trustStores;
   private KeyStore _keyStore;
   private char[] _keyStorePassword;
   private CertStore _crlCertStore;
   private boolean _performCrlValidation = true;
   private PrivateKeyStrategy _privateKeyAliasStrategy;

   /* Some of the settings below are needed to configure the HttpClient. They
    * are not used directly by the SSLContext.
    */
   private Integer _socketReadTimeout = null;
   private Integer _socketConnectionTimeout = null;
   private SSLContext _sslContext;
   private SSLSocketFactory _sslSocketFactory;
   private HostnameVerifier _hostnameVerifier;

   /**
    * Initializes SSLBuilder with values from a provider.
    */
   public SSLBuilder sslConfigurationProvider(
         @Nonnull SSLConfigurationProvider sslConfigProvider) {
      String protocol = sslConfigProvider.getProtocol();
      if (StringUtils.isNotBlank(protocol)) {
         _protocol = protocol;
      }

      // These are overwritten even when the provider returns null, which clears values set
      // earlier. A blank protocol keeps the current one. Later setter calls win.
      _enabledProtocols = sslConfigProvider.getEnabledProtocols();
      _enabledCipherSuites = sslConfigProvider.getEnabledCipherSuites();
      return this;
   }

   public SSLBuilder useTLS() {
      _protocol = "TLS";
      return this;
   }

   public SSLBuilder useSSL() {
      _protocol = "SSL";
      return this;
   }

   /**
    * <pre>
    * Specify the SSL/TLS protocol. When specifying a protocol name, the same
    * protocol must be suitable for {@link SSLContext#getInstance(String)}.
    * Otherwise, construction of the {@link SSLContext} will fail.
    *
    * A blank protocol is rejected. Without calling this method at all, the
    * default will be used.
    * </pre>
    *
    * @param protocol example: {@code SSLv3 / TLSv1.3}
    */
   public SSLBuilder protocol(@Nonnull String protocol) {
      Validate.isTrue(StringUtils.isNotBlank(protocol),
         "Invalid protocol: '" + protocol + "'");
      _protocol = protocol;
      return this;
   }

   public SSLBuilder secureRandom(@Nonnull SecureRandom secureRandom) {
      Validate.notNull(secureRandom);
      _secureRandom = secureRandom;
      return this;
   }

   /**
    * <pre>
    * Set the enabled protocols. The array will be passed to
    * {@link SSLSocket#setEnabledProtocols(String[])} for the created sockets.
    * Specifying <b>null</b> enabled protocols or avoiding calling this method
    * at all, the default will be used.
    * </pre>
    *
    * @param protocols
    */
   public SSLBuilder enabledProtocols(@Nonnull String[] protocols) {
      Validate.isTrue(StringUtils.isNoneEmpty(protocols));
      _enabledProtocols = protocols;
      return this;
   }

   /**
    * <pre>
    * Set the enabled cipher suites. The array will be passed to
    * {@link SSLSocket#setEnabledCipherSuites(String[])} for the created sockets.
    * Specifying <b>null</b> enabled cipher suites or avoiding calling this
    * method at all, the default will be used.
    * </pre>
    *
    * @param ciphers
    */
   public SSLBuilder enabledCipherSuites(@Nonnull String[] ciphers) {
      Validate.isTrue(StringUtils.isNoneEmpty(ciphers));
      _enabledCipherSuites = ciphers;
      return this;
   }

   /**
    * The thumbprint of the only trusted certificate.
    * <p>
    * This and the thumbprint algorithm will be used to create a singleton trust manager
    * instance.
    *
    * @param thumbprint
    * @see #thumbprintAlgorithm(String)
    * @see #thumbprints(String[])
    */
   public SSLBuilder thumbprint(@Nonnull String thumbprint) {
      Validate.isTrue(StringUtils.isNotBlank(thumbprint),
         "the thumbprint is null or whitespace");
      // This replaces any array set by thumbprints(), and vice versa.
      _thumbprints = new String[] { thumbprint };
      return this;
   }

   /**
    * The thumbprints of the trusted certificates.
    * <p>
    * These and the thumbprint algorithm will be used to create a singleton trust manager
    * instance.
    *
    * @param thumbprints
    * @see #thumbprintAlgorithm(String)
    * @see #thumbprint(String)
    */
   public SSLBuilder thumbprints(@Nonnull String[] thumbprints) {
      Validate.isTrue(StringUtils.isNoneEmpty(thumbprints));
      _thumbprints = thumbprints;
      return this;
   }

   /**
    * The thumbprint algorithm.
    * <p>
    * The default value is {@code SHA-1}.
    * @param algorithm
    * @see #thumbprint(String)
    * @see #thumbprints(String[])
    */
   public SSLBuilder thumbprintAlgorithm(@Nonnull String algorithm) {
      Validate.isTrue(StringUtils.isNotBlank(algorithm),
         "the algorithm is null or whitespace");
      _thumbprintAlgorithm = algorithm;
      return this;
   }

   public SSLBuilder addTrustStore(@Nonnull KeyStore trustStore) {
      return addTrustStore(trustStore, null);
   }

   public SSLBuilder addTrustStore(@Nonnull KeyStore trustStore,
         @Nullable TrustStrategy trustStrategy) {
      Validate.notNull(trustStore);

      if (_trustStores == null) {
         _trustStores = new HashMap<>();
      }
      // Putting the same KeyStore again replaces its strategy. A null strategy is stored as a
      // value.
      _trustStores.put(trustStore, trustStrategy);
      return this;
   }

   /**
    * Add a trusted certificate to the builder, in a string form. The string is
    * parsed with {@link CertificateUtil#generateCertificate}.
    *
    * @param sCertificate a string encoded certificate
    * @throws UnsupportedEncodingException
    * @throws CertificateException
    */
   public SSLBuilder addTrustedCertificate(@Nonnull String sCertificate)
         throws UnsupportedEncodingException, CertificateException {
      Validate.notEmpty(sCertificate);
      final Certificate certificate = CertificateUtil.generateCertificate(sCertificate);
      return addTrustedCertificate(certificate);
   }

   /**
    * Add a trusted certificate to the builder. The certificate is put into a
    * temporary key store which is added as a trust store.
    *
    * @param certificate a trusted certificate
    * @throws CertificateException
    */
   public SSLBuilder addTrustedCertificate(Certificate certificate)
         throws CertificateException {
      Validate.notNull(certificate);
      try {
         // Each call creates a separate one-entry store, so n certificates become n trust stores.
         final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(null, null);
         keyStore.setEntry("defaultAlias",
            new KeyStore.TrustedCertificateEntry(certificate), null);
         return addTrustStore(keyStore);
      } catch (Exception e) {
         throw new CertificateException("Error when creating a temporary keystore", e);
      }
   }

   /**
    * Sets a key store to be used for authentication.
    *
    * @param keyStore key store, not {@code null}
    * @param keyStorePassword key store password - optional, may be {@code null}
    */
   public SSLBuilder keyStore(@Nonnull KeyStore keyStore,
         @Nullable char[] keyStorePassword) {
      Validate.notNull(keyStore);

      _keyStore = keyStore;
      _keyStorePassword = keyStorePassword;
      return this;
   }

   public SSLBuilder privateKeyAliasStrategy(
         @Nonnull PrivateKeyStrategy privateKeyAliasStrategy) {
      Validate.notNull(privateKeyAliasStrategy);
      _privateKeyAliasStrategy = privateKeyAliasStrategy;
      return this;
   }

   /**
    * By default CRL validation is performed against the VECS CRL certificate
    * store. A custom CRL certificate store can be specified with this method.
    * To disable CRL validation completely, call {@link #skipCrlValidation()}.
    */
   public SSLBuilder crlCertStore(@Nonnull CertStore crlCertStore) {
      Validate.notNull(crlCertStore);
      _crlCertStore = crlCertStore;
      return this;
   }

   /**
    * Skip CRL validation. By default CRL validation is performed against the
    * VECS CRL certificate store.
    */
   public SSLBuilder skipCrlValidation() {
      _performCrlValidation = false;
      return this;
   }

   /**
    * Socket read timeout - this is the SO_TIMEOUT for the java.net.Socket.
    *
    * A zero value means 'no timeout', which is NOT recommended in the case of no
    * network. Choose a large enough value if you are sure about it.
    */
   public SSLBuilder socketReadTimeout(int timeout) {
      _socketReadTimeout = timeout;
      return this;
   }

   /**
    * An alias of {@code socketReadTimeout}
    */
   public SSLBuilder socketTimeout(int timeout) {
      return socketReadTimeout(timeout);
   }

   /**
    * Socket connection to server timeout
    */
   public SSLBuilder socketConnectionTimeout(int timeout) {
      // Applied only to the HttpClient. Sockets from the built factories get no connection timeout
      // from this builder.
      _socketConnectionTimeout = timeout;
      return this;
   }

   /**
    * An instance of SSLSocketFactory to be used as is in the HttpClient. It's
    * exclusively used by the HttpClient.
    *
    * Other related parameters such as thumbprints, trusted stores etc need to be loaded
    * into this instance.
    *
    * When set, it takes precedence over 'sslContext' for the HttpClient.
    *
    * The protocol, enabled protocols and cipher suites of this builder are not applied
    * to this instance.
    *
    * This instance is not intended to be shared with other clients (even non-HttpClient
    * callers). This is because clients have different requirements for timeouts, protocols,
    * cipher suites etc.
    *
    * @param sslSocketFactory It will be used as is with the HttpClient.
    * @return this instance of {@link SSLBuilder}
    */
   public SSLBuilder sslSocketFactory(@Nullable SSLSocketFactory sslSocketFactory) {
      _sslSocketFactory = sslSocketFactory;
      return this;
   }

   /**
    * An instance of SSLContext whose socket factory is used in the HttpClient. It's
    * also used by {@link #buildSSLSocketFactory()}.
    *
    * The thumbprints and trusted stores need to be loaded into this instance.
    *
    * It's ignored for the HttpClient when 'sslSocketFactory' is set.
    *
    * The enabled protocols, cipher suites and socket read timeout of this builder are
    * applied to the sockets created from this instance.
    *
    * This instance is not intended to be shared with other clients (even non-HttpClient
    * callers). This is because clients have different requirements for timeouts, protocols,
    * cipher suites etc.
    *
    * @param sslContext It will be tied to the HttpClient's SSLSocketFactory.
    * @return this instance of {@link SSLBuilder}
    */
   public SSLBuilder sslContext(@Nullable SSLContext sslContext) {
      _sslContext = sslContext;
      return this;
   }

   /**
    * An instance of HostnameVerifier to be used as is in the HttpClient. It's
    * exclusively used by the HttpClient.
    *
    * All other parameters need to be loaded into the sslContext/sslSocketFactory instance.
    *
    * @param hostnameVerifier It will exclusively be tied to the HttpClient's SSLSocketFactory.
    * @return this instance of {@link SSLBuilder}
    */
   public SSLBuilder sslHostnameVerifier(@Nullable HostnameVerifier hostnameVerifier) {
      _hostnameVerifier = hostnameVerifier;
      return this;
   }

   /**
    * Do not call this multiple times as each call will create a new SSL context instance.
    */
   @Nonnull
   public SSLContextAndHostnameVerifier buildSSLContext() throws SSLException {
      return doBuildSSLContext();
   }

   /**
    * Creates SSL Context that accepts all certificates.
    *
    * @return an {@code SSLContext} initialized with a NoOpTrustManager.
    * @throws SSLException if initialization failed
    */
   @Nonnull
   public SSLContext buildAllowAllSSLContext() throws SSLException {
      try {
         SSLContext ctx = SSLContext.getInstance(_protocol);
         // No key managers are passed and trust stores, thumbprints and CRLs are ignored. Only the
         // protocol and SecureRandom of this builder apply.
         ctx.init(null, new TrustManager[] { new NoOpTrustManager() }, _secureRandom);
         return ctx;
      } catch (Exception e) {
         throw new SSLException("Failed to create an SSLContext", e);
      }
   }

   @Nonnull
   public SSLSocketFactoryAndHostnameVerifier buildSSLSocketFactory() throws SSLException {
      /* the sslContext we buildSSLContext is the one which generates the trustManager that we
       * actually need..
       */
      SSLContext sslContext = _sslContext;
      HostnameVerifier hostnameVerifier = null;

      // When a context was given, the result's hostname verifier is null. The _hostnameVerifier
      // field is not used here.
      if (sslContext == null) {
         SSLContextAndHostnameVerifier sslCombo = buildSSLContext();
         sslContext = sslCombo.getSslContext();
         hostnameVerifier = sslCombo.getHostnameVerifier();
      }

      SSLSocketFactory sslSocketFactory = doBuildSSLSocketFactory(sslContext);
      return new SSLSocketFactoryAndHostnameVerifier(sslSocketFactory, hostnameVerifier);
   }

   /**
    * Creates SSL socket factory that accepts all certificates.
    *
    * @return an {@code SSLSocketFactory} initialized with a NoOpTrustManager.
    * @throws SSLException if initialization failed
    */
   @Nonnull
   public SSLSocketFactory buildAllowAllSSLSocketFactory() throws SSLException {
      SSLContext sslContext = buildAllowAllSSLContext();

      return doBuildSSLSocketFactory(sslContext);
   }

   /**
    * Builds a new {@link HttpClient}. If an exception thrown, no client will be returned.
    *
    * @return the newly created {@code HttpClient}
    * @throws SSLException
    */
   @Nonnull
   public HttpClient buildHttpClient() throws SSLException {
      try {
         // An SSLException is rethrown as it is, so it is not wrapped twice. Any other exception
         // is wrapped in one.
         return doBuildHttpClient(_sslContext, _sslSocketFactory, _hostnameVerifier, false);
      } catch (SSLException e) {
         throw e;
      } catch (Exception e) {
         throw new SSLException("Failed to build an HttpClient", e);
      }
   }

   @Nonnull
   public HttpClient buildAllowAllHttpClient() throws SSLException {
      SSLSocketFactory sslSocketFactory = buildAllowAllSSLSocketFactory();
      // Timeouts and the configured context, factory and verifier are not applied to this client.
      // Enabled protocols, ciphers and read timeout still reach the sockets through the proxy
      // factory.
      HttpClient httpClient = HttpClientFactory.getInstance();
      httpClient.setSSLSocketFactory(sslSocketFactory);
      httpClient.setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      return httpClient;
   }

   /**
    * Builds a new {@link HttpClient}. SSL initialization errors are logged and
    * otherwise ignored; the client is returned anyway. Returns {@code null} only if
    * the client itself could not be obtained.
    *
    * @return the newly created {@code HttpClient}
    */
   @Nonnull
   public HttpClient buildHttpClientIgnoreErrors() {
      try {
         return doBuildHttpClient(_sslContext, _sslSocketFactory, _hostnameVerifier, true);
      } catch (Exception e) {
         return null;
      }
   }

   @Nonnull
   private HttpClient doBuildHttpClient(@Nullable SSLContext sslContext,
         @Nullable SSLSocketFactory sslSocketFactory,
         @Nullable HostnameVerifier hostnameVerifier,
         boolean ignoreErrors) throws SSLException {
      HostnameVerifier verifier = hostnameVerifier;
      // The client is obtained before the try block. With ignoreErrors set, a failure returns it
      // holding only the settings applied before the exception, possibly none.
      HttpClient httpClient = HttpClientFactory.getInstance();

      try {
         // A given socket factory is used as it is and the SSL context is then ignored. A given
         // context is used without building one, so its verifier is not the thumbprint one.
         if (sslSocketFactory == null) {
            if (sslContext == null) {
               SSLContextAndHostnameVerifier ctxCombo = doBuildSSLContext();
               sslContext = ctxCombo.getSslContext();
               if (verifier == null) {
                  verifier = ctxCombo.getHostnameVerifier();
               }
            }
            sslSocketFactory = doBuildSSLSocketFactory(sslContext);
         }
         // Verifier precedence: the explicit one, then the thumbprint verifier when the context
         // was built here, then browser-compatible matching.
         if (verifier == null) {
            verifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
         }
         httpClient.setSSLSocketFactory(sslSocketFactory);
         httpClient.setHostnameVerifier(verifier);
         // Unset timeouts leave the client's own defaults. The read timeout is also applied to
         // each socket through the proxy factory.
         if (_socketReadTimeout != null) {
            httpClient.setSocketReadTimeout(_socketReadTimeout);
         }
         if (_socketConnectionTimeout != null) {
            httpClient.setSocketConnectionTimeout(_socketConnectionTimeout);
         }
      } catch (Exception e) {
         String errorMsg = "Failed to initialize the HttpClient";
         _logger.error(errorMsg, e);
         if (!ignoreErrors) {
            throw new SSLException(errorMsg, e);
         }
      }

      return httpClient;
   }

   @Nonnull
   private SSLSocketFactory doBuildSSLSocketFactory(@Nonnull SSLContext sslContext) {
      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

      // The fields are read once here to decide whether to wrap at all. If all three are null at
      // build time, the plain factory is returned, and setting them on the builder later has no
      // effect on it.
      if (_enabledProtocols == null && _enabledCipherSuites == null &&
            _socketReadTimeout == null) {
         return sslSocketFactory;
      }

      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(SSLSocketFactory.class);
      enhancer.setCallback(new MethodInterceptor() {
         @Override
         public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
               throws Throwable {
            // The interceptor forwards every call to the real factory and reads _enabledProtocols,
            // _enabledCipherSuites and _socketReadTimeout from the builder on each call, not from
            // a copy. Changing the builder after building therefore changes sockets created later
            // by this factory.
            Object result = proxy.invoke(sslSocketFactory, args);
            // Only createSocket results that are SSLSocket instances are adjusted. Other methods
            // and other return types pass through untouched.
            if ("createSocket".equals(method.getName()) && result instanceof SSLSocket) {
               SSLSocket sslSocket = (SSLSocket) result;
               if (_enabledProtocols != null) {
                  sslSocket.setEnabledProtocols(_enabledProtocols);
               }
               if (_enabledCipherSuites != null) {
                  sslSocket.setEnabledCipherSuites(_enabledCipherSuites);
               }
               if (_socketReadTimeout != null) {
                  // setSoTimeout takes milliseconds, so socketReadTimeout(30000) gives each
                  // created socket a 30 second read timeout. Zero means wait forever.
                  sslSocket.setSoTimeout(_socketReadTimeout);
               }
            }

            return result;
         }
      });
      // The generated SSLSocketFactory subclass is defined in the loader that loaded SSLBuilder,
      // so it can see both this class and the cglib callback types.
      enhancer.setClassLoader(SSLBuilder.class.getClassLoader());

      return (SSLSocketFactory) enhancer.create();
   }

   private SSLContextAndHostnameVerifier doBuildSSLContext() throws SSLException {
      try {
         SSLContext ctx = SSLContext.getInstance(_protocol);

         ThumbprintTrustManager thumbprintTrustManager = null;
         ThumbprintTrustManager.HostnameVerifier verifier = null;
         final TrustManager[] trustManagers;

         // A null or zero-length thumbprint array takes the trust store path, and the returned
         // hostname verifier then stays null.
         if (_thumbprints == null || _thumbprints.length == 0) {
            trustManagers = createTrustManagers();
         } else {
            final KeyStore trustStore;
            final TrustStrategy trustStrategy;

            // A thumbprint trust manager takes at most one key store. Each addTrustedCertificate
            // call adds its own store, so two trusted certificates plus a thumbprint end in the
            // IllegalStateException below.
            if (_trustStores != null) {
               /* A thumbprint manager works with a single truststore only. */
               if (_trustStores.size() > 1) {
                  throw new IllegalStateException("When using thumbprints, no " +
                        "more than one trust store is allowed, but " +
                        _trustStores.size() + " are specified");
               }
               Map.Entry<KeyStore, TrustStrategy> entry =
                     _trustStores.entrySet().iterator().next();
               trustStore = entry.getKey();
               trustStrategy = entry.getValue();
            } else {
               trustStore = null;
               trustStrategy = null;
            }

            /* The single sentinel thumbprint turns off the thumbprint checking
             * and makes SslThumbprintVerifier ignore the SSL errors.
             */
            boolean ignoreSslErrors =
                  _thumbprints.length == 1 &&
                  _thumbprints[0] == CertificateUtil.SENTINEL_ALLOW_ALL_THUMBPRINTS;

            // The sentinel test above compares references with ==, not equals(). It only matches
            // when the array holds that exact CertificateUtil instance, as
            // thumbprint(CertificateUtil.SENTINEL_ALLOW_ALL_THUMBPRINTS) stores it. An equal
            // string built elsewhere, or a second thumbprint next to it, keeps normal thumbprint
            // checking.
            SslThumbprintVerifier thumbprintVerifier =
                  new SslThumbprintVerifier(ignoreSslErrors);
            thumbprintVerifier.setThumbprints(_thumbprints);

            CertStore crlCertStore = getCrlCertStore();

            thumbprintTrustManager = new ThumbprintTrustManager(trustStore,
                  crlCertStore, thumbprintVerifier, _thumbprintAlgorithm);
            verifier = new ThumbprintTrustManager.HostnameVerifier(thumbprintTrustManager);
            X509TrustManager trustManager =
                  buildProfilingProxyFor(thumbprintTrustManager, X509TrustManager.class);
            // The strategy wraps the profiled thumbprint manager. The CRL retriever is null here
            // because the CRL store was already handed to ThumbprintTrustManager.
            if (trustStrategy != null) {
               trustManager = new TrustManagerDelegate(trustManager, trustStrategy, null);
            }
            trustManagers = new TrustManager[] { trustManager };
         }

         final KeyManager[] keyManagers = createKeyManagers();
         ctx.init(keyManagers, trustManagers, _secureRandom);

         return new SSLContextAndHostnameVerifier(ctx, verifier);
      } catch (Exception e) {
         throw new SSLException("Failed to create an SSLContext", e);
      }
   }

   private TrustManager[] createTrustManagers() throws NoSuchAlgorithmException,
         KeyStoreException {
      // No trust stores means null, so SSLContext.init uses its provider's default trust managers.
      if (_trustStores == null) {
         return null;
      }

      // A single store is returned without the AnyOfTrustManager wrapper, so its own trust
      // managers go straight to SSLContext.init.
      if (_trustStores.size() == 1) {
         Map.Entry<KeyStore, TrustStrategy> entry =
            _trustStores.entrySet().iterator().next();
         KeyStore trustStore = entry.getKey();
         TrustStrategy trustStrategy = entry.getValue();
         CertStore crlCertStore = getCrlCertStore();
         return createTrustManagers(trustStore, trustStrategy, crlCertStore);
      }

      // A HashSet gives no order, so with several stores AnyOfTrustManager tries them in an
      // unspecified order. getCrlCertStore runs once per store, so the VECS lookup repeats for
      // each one.
      final Set<TrustManager> trustManagers = new HashSet<TrustManager>();
      for (Map.Entry<KeyStore, TrustStrategy> entry : _trustStores.entrySet()) {
         KeyStore trustStore = entry.getKey();
         TrustStrategy trustStrategy = entry.getValue();
         CertStore crlCertStore = getCrlCertStore();
         TrustManager[] tms =
               createTrustManagers(trustStore, trustStrategy, crlCertStore);
         if (tms == null) {
            continue;
         }
         Collections.addAll(trustManagers, tms);
      }

      // Returning null rather than an empty array lets SSLContext.init fall back to its provider's
      // default trust managers.
      if (trustManagers.size() == 0) {
         return null;
      }

      TrustManager[] tms = trustManagers.toArray(EMPTY_TRUST_MANAGER_ARRAY);
      return new TrustManager[] { new AnyOfTrustManager(tms) };
   }

   private static TrustManager[] createTrustManagers(KeyStore trustStore,
         TrustStrategy trustStrategy, CertStore crlCertStore)
               throws NoSuchAlgorithmException, KeyStoreException {
      TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("PKIX");

      // The elapsed time is logged in finally, so a slow init is reported even when it throws.
      // With a 100 ms limit, an init taking 150 ms, that is 150,000,000 nanos, is warned about.
      long startTime = System.nanoTime();
      try {
         tmFactory.init(trustStore);
      } finally {
         long elapsedTime = System.nanoTime() - startTime;
         if (elapsedTime > TRUST_MANAGER_FACTORY_INIT_THRESHOLD_NANOS) {
            _logger.warn("TrustManagerFactory initialization took too long: "
                  + StringUtil.getGroupByThreeDecimalFormat().format(elapsedTime) + " nanos");
         }
      }

      TrustManager[] tms = tmFactory.getTrustManagers();
      // Without a strategy or a CRL store, the factory's managers are returned unprofiled and
      // unwrapped.
      if (tms == null || (trustStrategy == null && crlCertStore == null)) {
         return tms;
      }

      for (int i = 0; i < tms.length; i++) {
         TrustManager tm = tms[i];
         if (tm instanceof X509TrustManager) {
            X509TrustManager profilingTrustManager =
                  buildProfilingProxyFor((X509TrustManager)tm, X509TrustManager.class);
            CRLRetriever crlRetriever = null;
            if (crlCertStore != null) {
               crlRetriever = buildProfilingProxyFor(new CertStoreWrapper(crlCertStore),
                     CRLRetriever.class);
            }
            // Entries are replaced in place in the array the factory returned. Non-X509 managers
            // stay as they are.
            tms[i] = new TrustManagerDelegate(profilingTrustManager, trustStrategy, crlRetriever);
         }
      }
      return tms;
   }

   private KeyManager[] createKeyManagers() throws NoSuchAlgorithmException,
      KeyStoreException, UnrecoverableKeyException {
      // Null lets SSLContext.init fall back to its provider's default key managers.
      if (_keyStore == null) {
         return null;
      }

      KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("PKIX");

      long startTime = System.nanoTime();
      try {
         kmFactory.init(_keyStore, _keyStorePassword);
      } finally {
         long elapsedTime = System.nanoTime() - startTime;
         if (elapsedTime > KEY_MANAGER_FACTORY_INIT_THRESHOLD_NANOS) {
            _logger.warn("KeyManagerFactory initialization took too long: "
                  + StringUtil.getGroupByThreeDecimalFormat().format(elapsedTime) + " nanos");
         }
      }

      KeyManager[] kms = kmFactory.getKeyManagers();
      // Without an alias strategy the factory's key managers are returned as they are, without
      // profiling.
      if (kms == null || _privateKeyAliasStrategy == null) {
         return kms;
      }

      for (int i = 0; i < kms.length; i++) {
         KeyManager km = kms[i];
         if (km instanceof X509KeyManager) {
            X509KeyManager profilingKeyManager =
                  buildProfilingProxyFor((X509KeyManager)km, X509KeyManager.class);
            kms[i] = new KeyManagerDelegate(profilingKeyManager, _privateKeyAliasStrategy);
         }
      }
      return kms;
   }

   @Nullable
   private CertStore getCrlCertStore() {
      // Precedence: skipCrlValidation() beats a custom store, which beats VECS. The VECS result
      // may be null, in which case trust managers get no CRL retriever and the CRL check is
      // skipped.
      if (!_performCrlValidation) {
         return null;
      }

      if (_crlCertStore != null) {
         return _crlCertStore;
      }

      /* Try to initialize a CertStore from the VECS CRLs */
      return VecsUtil.getVecsCrlCertStore();
   }

   @SuppressWarnings("unchecked")
   private static <T> T buildProfilingProxyFor(T delegate, Class<? super T> anInterface) {
      // This single check also governs the key manager and CRL retriever proxies, despite its
      // name. With the current limits a call over 2000 ms, that is 2,000,000,000 nanos, logs at
      // warn, over 1000 ms at info and over 500 ms at debug.
      if (TRUST_MANAGER_WARN_INVOCATION_THRESHOLD_NANOS <= 0) {
         return delegate; // profiling is disabled
      }

      T proxy = (T)ReflectionUtil.buildProfilingProxyFor(delegate, anInterface,
            TRUST_MANAGER_WARN_INVOCATION_THRESHOLD_NANOS,
            TRUST_MANAGER_INFO_INVOCATION_THRESHOLD_NANOS,
            TRUST_MANAGER_DEBUG_INVOCATION_THRESHOLD_NANOS);
      return proxy;
   }

   static class TrustManagerDelegate implements X509TrustManager {
      @Nonnull
      private final X509TrustManager _trustManager;
      @Nullable
      private final TrustStrategy _trustStrategy;
      @Nullable
      private final CRLRetriever _crlRetriever;

      TrustManagerDelegate(@Nonnull final X509TrustManager trustManager,
            @Nullable final TrustStrategy trustStrategy,
            @Nullable final CRLRetriever crlRetriever) {
         _trustManager = trustManager;
         _trustStrategy = trustStrategy;
         _crlRetriever = crlRetriever;
      }

      @Override
      public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
         // Client checks never consult the trust strategy or the CRLs.
         _trustManager.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
         // A strategy that returns true skips both the CRL check and the delegate check. Otherwise
         // revocation is checked first, so a revoked certificate is reported as revoked even when
         // the chain would also fail path validation.
         if (_trustStrategy == null ||
               !_trustStrategy.isTrusted(chain, authType)) {
            validateCertChainWithCrl(chain);
            _trustManager.checkServerTrusted(chain, authType);
         }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return _trustManager.getAcceptedIssuers();
      }

      private void validateCertChainWithCrl(X509Certificate[] chain) throws CertificateException {
         if (_crlRetriever == null) {
            /* Either CRL validation is disabled or no CRL certstore was initialized */
            return;
         }

         /* Validate each certificate in the chain against any CRL that might
          * have been issued. Ensure the certificate is not revoked by checking
          * each CRL.
          */
         try {
            // Every certificate in the chain is checked, root included, and one revoked
            // certificate fails the whole chain. A CertStoreException also fails the handshake
            // instead of skipping the check.
            for (X509Certificate cert : chain) {
               X509CRLSelector selector = new X509CRLSelector();
               selector.setCertificateChecking(cert);
               Collection<? extends CRL> crls = _crlRetriever.getCRLs(selector);
               for (CRL crl : crls) {
                  if (crl.isRevoked(cert)) {
                     StringBuilder sb = new StringBuilder(200);
                     sb.append("The certificate is revoked")
                        .append("\nCert Issuer DN=").append(cert.getIssuerDN())
                        .append("\nCert Subject DN=").append(cert.getSubjectDN());
                     if (crl instanceof X509CRL) {
                        X509CRL x509Crl = (X509CRL)crl;
                        sb.append("\nCRL Issuer DN=").append(x509Crl.getIssuerDN())
                           .append("\nCRL date=").append(x509Crl.getThisUpdate());
                     }
                     throw new CertificateException(sb.toString());
                  }
               }
            }
         } catch (CertStoreException e) {
            throw new CertificateException("Failed to validate a certificate against CRL", e);
         }
      }
   }

   /**
    * Trusts a certificate chain that any of the X509 trust managers of several trust
    * stores trusts: SSLContext itself uses only the first.
    */
   static class AnyOfTrustManager implements X509TrustManager {
      @Nonnull
      private final List<X509TrustManager> _trustManagers = new ArrayList<>();

      AnyOfTrustManager(@Nonnull final TrustManager[] trustManagers) {
         for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
               _trustManagers.add((X509TrustManager) tm);
            }
         }
      }

      @Override
      public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
         check(chain, authType, false);
      }

      @Override
      public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
         check(chain, authType, true);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         List<X509Certificate> issuers = new ArrayList<>();
         for (X509TrustManager tm : _trustManagers) {
            Collections.addAll(issuers, tm.getAcceptedIssuers());
         }
         // Issuers of all stores are concatenated. Duplicates are kept.
         return issuers.toArray(new X509Certificate[0]);
      }

      private void check(X509Certificate[] chain, String authType, boolean server)
            throws CertificateException {
         // This default exception is thrown only when no X509 trust manager was collected.
         // Otherwise the last manager's own exception is thrown, and the first one that accepts
         // the chain ends the loop.
         CertificateException failure =
               new CertificateException("No trust manager trusts the certificate chain");
         for (X509TrustManager tm : _trustManagers) {
            try {
               if (server) {
                  tm.checkServerTrusted(chain, authType);
               } else {
                  tm.checkClientTrusted(chain, authType);
               }
               return;
            } catch (CertificateException e) {
               failure = e;
            }
         }
         throw failure;
      }
   }

   static class KeyManagerDelegate implements X509KeyManager {

      private final X509KeyManager _keyManager;
      private final PrivateKeyStrategy _aliasStrategy;

      KeyManagerDelegate(final X509KeyManager keyManager, final PrivateKeyStrategy aliasStrategy) {
         _keyManager = keyManager;
         _aliasStrategy = aliasStrategy;
      }

      @Override
      public String[] getClientAliases(final String keyType, final Principal[] issuers) {
         return _keyManager.getClientAliases(keyType, issuers);
      }

      @Override
      public String chooseClientAlias(
            final String[] keyTypes,
            final Principal[] issuers,
            final Socket socket) {
         // Aliases for all key types go into one map, so an alias found under several key types
         // keeps the last type seen. The strategy receives an empty map when no alias matches.
         final Map<String, PrivateKeyDetails> validAliases = new HashMap<String, PrivateKeyDetails>();
         for (String keyType : keyTypes) {
            final String[] aliases = _keyManager.getClientAliases(keyType, issuers);
            if (aliases != null) {
               for (String alias : aliases) {
                  X509Certificate[] certChain= _keyManager.getCertificateChain(alias);
                  validAliases.put(alias, new PrivateKeyDetails(keyType, certChain));
               }
            }
         }
         return _aliasStrategy.chooseAlias(validAliases, socket);
      }

      @Override
      public String[] getServerAliases(final String keyType, final Principal[] issuers) {
         return _keyManager.getServerAliases(keyType, issuers);
      }

      @Override
      public String chooseServerAlias(
            final String keyType, final Principal[] issuers, final Socket socket) {
         final Map<String, PrivateKeyDetails> validAliases = new HashMap<>();
         final String[] aliases = _keyManager.getServerAliases(keyType, issuers);
         if (aliases != null) {
            for (String alias : aliases) {
               X509Certificate[] certChain = _keyManager.getCertificateChain(alias);
               PrivateKeyDetails pkDetails = new PrivateKeyDetails(keyType, certChain);
               validAliases.put(alias, pkDetails);
            }
         }
         return _aliasStrategy.chooseAlias(validAliases, socket);
      }

      @Override
      public X509Certificate[] getCertificateChain(final String alias) {
         return _keyManager.getCertificateChain(alias);
      }

      @Override
      public PrivateKey getPrivateKey(final String alias) {
         return _keyManager.getPrivateKey(alias);
      }

   }

   public static class SSLContextAndHostnameVerifier {
      @Nonnull
      private final SSLContext _sslContext;
      @Nullable
      private final HostnameVerifier _hostnameVerifier;

      public SSLContextAndHostnameVerifier(
            @Nonnull SSLContext sslContext,
            @Nullable HostnameVerifier hostnameVerifier) {
         Validate.notNull(sslContext);
         _sslContext = sslContext;
         _hostnameVerifier = hostnameVerifier;
      }

      @Nonnull
      public SSLContext getSslContext() {
         return _sslContext;
      }

      @Nullable
      public HostnameVerifier getHostnameVerifier() {
         return _hostnameVerifier;
      }
   }

   public static class SSLSocketFactoryAndHostnameVerifier {
      @Nonnull
      private final SSLSocketFactory _sslSocketFactory;
      @Nullable
      private final HostnameVerifier _hostnameVerifier;

      public SSLSocketFactoryAndHostnameVerifier(
            @Nonnull SSLSocketFactory sslSocketFactory,
            @Nullable HostnameVerifier hostnameVerifier) {
         Validate.notNull(sslSocketFactory);
         _sslSocketFactory = sslSocketFactory;
         _hostnameVerifier = hostnameVerifier;
      }

      @Nonnull
      public SSLSocketFactory getSslSocketFactory() {
         return _sslSocketFactory;
      }

      @Nullable
      public HostnameVerifier getHostnameVerifier() {
         return _hostnameVerifier;
      }
   }

   private static class CertStoreWrapper implements CRLRetriever {

      private final CertStore _certStore;

      public CertStoreWrapper(CertStore certStore) {
         // The check runs only when assertions are enabled.
         assert (certStore != null);
         _certStore = certStore;
      }

      @Override
      public Collection<? extends CRL> getCRLs(CRLSelector selector)
            throws CertStoreException {
         return _certStore.getCRLs(selector);
      }
   }

   public interface CRLRetriever {
      Collection<? extends CRL> getCRLs(CRLSelector selector)
            throws CertStoreException;
   }

}
