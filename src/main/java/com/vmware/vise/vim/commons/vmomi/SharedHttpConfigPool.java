package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.KeystoreUtil;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Concrete implementation of {@link HttpConfigurationProvider} for VMOMI that
 * allows sharing of {@link HttpConfiguration} objects between callers using the
 * same identifier.
 *
 */
public class SharedHttpConfigPool implements
      HttpConfigurationProvider {

   /** Default value for maximum number of allowed client connections. */
   public static final int DEFAULT_MAX_CONNECTIONS = 500;

   /** Default value for maximum number of allowed connections per route (same as the total # by default). */
   public static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = DEFAULT_MAX_CONNECTIONS;

   /** The keep-alive timeout period (keep the connection alive for 45 seconds after each request). */
   public static final int DEFAULT_KEEP_ALIVE_PERIOD = 45 * 1000;

   /** Default value for request timeout in milliseconds. */
   public static final int DEFAULT_TIMEOUT_MILLIS = 1200000;

   /** Default value for connection timeout in milliseconds. */
   public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 120000;

   /** Different modes of network I/O that the http client can use. */
   public static enum IoMode {
      /** Use plain blocking / synchronous I/O. */
      BLOCKING_IO,
      /** Use non-blocking / asynchronous I/O. */
      NON_BLOCKING_IO
   }

   public static final IoMode DEFAULT_IO_MODE = IoMode.BLOCKING_IO;

   private static final Log _logger = LogFactory.getLog(SharedHttpConfigPool.class);

   /**
    * {@link KeyStore} alias for the trusted certificate supplied by the caller.
    */
   private static final String DEFAULT_ALIAS = "SslTrustAnchor";

   /** A ThumbprintVerifier instance that accepts any thumbprint. */
   protected static final ThumbprintVerifier ALLOW_ALL_THUMBPRINT_VERIFIER =
         ThumbprintVerifier.Factory.createAllowAllThumbprintVerifier();

   protected final int _maxConnections;
   protected final int _maxConnectionsPerRoute;
   protected final int _timeoutInMillis;
   protected final int _connectionTimeoutInMillis;
   protected final int _keepAlivePeriodMillis;
   protected final String _userAgent;
   protected final String[] _enabledProtocols;
   protected final String _defaultCertificateThumbprintDigestAlgorithm;
   /**
    * True only for IoMode.NON_BLOCKING_IO; BLOCKING_IO, the default, gives false.
    */
   protected final boolean _nonBlockingIo;

   @Nullable
   protected final KeystoreService _keystoreService;

   /**
    * Guards the map and the choice of entry to count. Counting on a found entry is done under the
    * read lock only.
    */
   protected final ReadWriteLock _lock = new ReentrantReadWriteLock();

   /**
    * Keys are identifiers with ":443/" already reduced to "/".
    */
   @GuardedBy("_lock")
   private final Map<String, SharedHttpConfig> _httpConfigDataByUrl = new HashMap<String, SharedHttpConfig>();


   /**
    * Used by the shorter constructors and as the Builder default; the constructor rejects an empty
    * agent.
    */
   private static final String DEFAULT_H5_CLIENT_USER_AGENT = "h5-client/6.5.0";

   /**
    * Passing no KeystoreService means configurations fall back to KeystoreUtil's global keystore.
    */
   public SharedHttpConfigPool(@Nonnegative final int maxConnections, @Nonnegative final int timeoutInMillis) {
      this(null, maxConnections, timeoutInMillis);
   }

   public SharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis)
   {
      this(keystoreService, maxConnections, timeoutInMillis, DEFAULT_KEEP_ALIVE_PERIOD);
   }

   public SharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis, final int keepAlivePeriodMillis)
   {
      this(keystoreService, maxConnections, timeoutInMillis, DEFAULT_CONNECTION_TIMEOUT_MILLIS, keepAlivePeriodMillis);
   }

   public SharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis,
         @Nonnegative final int connectionTimeoutInMillis, final int keepAlivePeriodMillis)
   {
      this(keystoreService, maxConnections, timeoutInMillis, connectionTimeoutInMillis,
            keepAlivePeriodMillis, DEFAULT_H5_CLIENT_USER_AGENT, null);
   }

   public SharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis,
         @Nonnegative final int connectionTimeoutInMillis, final int keepAlivePeriodMillis,
         @Nonnull final String userAgent,
         @Nullable final String[] enabledProtocols)
   {
      // These constructors set the per-route limit equal to the total limit, e.g. 500 and 500.
      this(keystoreService, maxConnections, maxConnections, timeoutInMillis, connectionTimeoutInMillis,
            keepAlivePeriodMillis, userAgent, enabledProtocols);
   }

   /**
    * Constructor
    *
    * @param keystoreService
    *           Optional KeyStoreService to use for SSL. Can be null.
    *           When null, the global keystore will be used.
    * @param maxConnections
    *           The maximum number of client connections. Must be greater than 0.
    * @param maxConnectionsPerRoute
    *           The maximum number of connections per route. Must be greater than 0.
    * @param timeoutInMillis
    *           The request timeout in milliseconds. Must be greater than 0.
    * @param userAgent
    *           The user agent
    * @param enabledProtocols
    *           Optional array of protocols. Can be null.
    */
   protected SharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int maxConnectionsPerRoute,
         @Nonnegative final int timeoutInMillis,
         @Nonnegative final int connectionTimeoutInMillis, final int keepAlivePeriodMillis,
         @Nonnull final String userAgent,
         @Nullable String[] enabledProtocols)
   {
      this(keystoreService, maxConnections, maxConnectionsPerRoute, timeoutInMillis, connectionTimeoutInMillis,
            keepAlivePeriodMillis, userAgent, enabledProtocols, null, DEFAULT_IO_MODE);
   }

   /**
    * Constructor
    *
    * @param keystoreService
    *           Optional KeyStoreService to use for SSL. Can be null.
    *           When null, the global keystore will be used.
    * @param maxConnections
    *           The maximum number of client connections. Must be greater than 0.
    * @param maxConnectionsPerRoute
    *           The maximum number of connections per route. Must be greater than 0.
    * @param timeoutInMillis
    *           The request timeout in milliseconds. Must be greater than 0.
    * @param connectionTimeoutInMillis
    *           The connection timeout in milliseconds. Must be greater than 0.
    * @param keepAlivePeriodMillis
    *           The keep-alive period in millis during which the client will keep each TCP/IP
    *           connection open after the request is complete.
    * @param userAgent
    *           The user agent
    * @param enabledProtocols
    *           Optional array of protocols. Can be null.
    * @param defaultCertificateThumbprintDigestAlgorithm
    *           Optional algorithm for digesting the raw certificate in order
    *           to compute the server's thumbprint.
    * @param ioMode
    *           The network I/O mode to use. Must not be null.
    */
   protected SharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int maxConnectionsPerRoute,
         @Nonnegative final int timeoutInMillis,
         @Nonnegative final int connectionTimeoutInMillis, final int keepAlivePeriodMillis,
         @Nonnull final String userAgent,
         @Nullable String[] enabledProtocols,
         @Nullable final String defaultCertificateThumbprintDigestAlgorithm,
         @Nonnull final IoMode ioMode)
   {
      // Every public constructor and Builder.build end here, so these checks apply to all paths.
      Validate.isTrue(maxConnections >= 1,
            "Connection Pool must have at least 1 connection: ", maxConnections);
      Validate.isTrue(maxConnectionsPerRoute >= 1,
            "Connection Pool must have at least 1 connection per route: ", maxConnectionsPerRoute);
      Validate.isTrue(timeoutInMillis >= 1,
            "Timeout must be at least 1 millisecond: ", timeoutInMillis);
      Validate.isTrue(connectionTimeoutInMillis >= 1,
            "Connection Timeout must be at least 1 millisecond: ", connectionTimeoutInMillis);
      Validate.notEmpty(userAgent, "User agent cannot be null or empty.");
      Validate.notNull(ioMode, "IoMode cannot be null.");

      // An empty array is treated like null, so setEnabledProtocols is never called with zero
      // protocols and the library's own setting stays in place.
      if (enabledProtocols != null && enabledProtocols.length == 0) {
         enabledProtocols = null;
      }

      // Try to set sane defaults
      String digestAlgorithm = defaultCertificateThumbprintDigestAlgorithm;
      // Also covers a null algorithm coming from a Builder that took its values from an
      // SSLConfigurationProvider.
      if (StringUtils.isBlank(digestAlgorithm)) {
         digestAlgorithm = "SHA-1";
      }

      _keystoreService = keystoreService;
      _maxConnections = maxConnections;
      _maxConnectionsPerRoute = maxConnectionsPerRoute;
      _timeoutInMillis = timeoutInMillis ;
      _connectionTimeoutInMillis = connectionTimeoutInMillis;
      _keepAlivePeriodMillis = keepAlivePeriodMillis;
      _userAgent = userAgent;
      if (enabledProtocols == null) {
         _enabledProtocols = null;
      } else {
         // The pool keeps its own copy; later changes to the caller's array do not reach
         // configurations built afterwards.
         _enabledProtocols = Arrays.copyOf(enabledProtocols, enabledProtocols.length);
      }
      _defaultCertificateThumbprintDigestAlgorithm = digestAlgorithm;
      _nonBlockingIo = (ioMode == IoMode.NON_BLOCKING_IO);
   }

   // Implementation of HttpConfigurationProvider

   /**
    * Retrieves the HTTP configuration object for the provided identifier. This
    * method may return a shared instance that may not be modified. The SSL
    * keystore will be obtained from the {@link KeystoreService}.
    *
    * @param identifier
    *           a string for uniquely naming the a server address for HTTP
    *           configuration retrieval. Must not be blank.
    * @return a shared {@link HttpConfiguration} object. May contain newly
    *         created objects for entries regarding previously requested
    *         identifiers and the specified SSL certificate, if applicable.
    *         Objects may be a shared instance between multiple callers and
    *         should not be used for modifying the settings.
    */
   @Override
   public HttpConfiguration getHttpConfig(@Nonnull final String identifier) {
      // A blank identifier is rejected before any lock is taken or any configuration is built.
      Validate.isTrue(StringUtils.isNotBlank(identifier),"identifier is empty");
      // No keystore, certificate or thumbprint, so a newly built configuration uses the system
      // keystore.
      return doGetHttpConfig(identifier, null, null, null, null);
   }

   /**
    * Retrieves the HTTP configuration object for the provided identifer.
    * This method may return a shared instance that may not be modified.
    *
    * @param identifier
    *           a string for uniquely naming the a server address for HTTP
    *           configuration retrieval. Must not be blank.
    * @param keyStore
    *           an optional KeyStore for creating HTTP configurations to
    *           contact backend servers. Passing null results is equivalent to
    *           a {@link #getHttpConfig(String)} request in this implementation.
    * @return a shared {@link HttpConfiguration} object. May contain newly
    *         created objects for entries regarding previously requested
    *         identifiers and the specified SSL certificate, if applicable.
    *         Objects may be a shared instance between multiple callers and
    *         should not be used for modifying the settings.
    */
   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final KeyStore keyStore)
   {
      Validate.isTrue(StringUtils.isNotBlank(identifier),"identifier is empty");
      return doGetHttpConfig(identifier, keyStore, null, null, null);
   }

   /**
    * @param identifier
    *           a string for uniquely naming the a server address for HTTP
    *           configuration retrieval. Must not be null.
    * @param keyStore
    *           an optional KeyStore for creating or caching HTTP configuration
    *           to contact the backend server.
    * @param targetThumbprint
    *           an optional thumbprint value that represents the target
    *           backend server's known SSL certificate thumbprint.
    * @return a shared {@link HttpConfiguration} object. May contain newly
    *         created objects for entries regarding previously requested
    *         identifiers and the known SSL certificate, if applicable. Objects
    *         may be a shared instance between multiple callers and should not
    *         be used for modifying the settings.
    */
   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final KeyStore keyStore,
         @Nullable final String targetThumbprint)
   {
      // A null digest algorithm means the pool default is used when a thumbprint verifier is
      // built.
      return getHttpConfig(identifier, keyStore, targetThumbprint, null);
   }

   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final KeyStore keyStore,
         @Nullable final String targetThumbprint,
         @Nullable final String targetThumbprintDigestAlgorithm)
   {
      Validate.isTrue(StringUtils.isNotBlank(identifier),"identifier is empty");
      return doGetHttpConfig(identifier, keyStore, null, targetThumbprint, targetThumbprintDigestAlgorithm);
   }

   /**
    * @param identifier
    *           a string for uniquely naming the a server address for HTTP
    *           configuration retrieval. Must not be null.
    * @param certificate
    *           an optional encoded certificate to be used for creating
    *           or caching HTTP configuration to contact the backend server.
    * @param targetThumbprint
    *           an optional thumbprint value that represents the target
    *           backend server's known SSL certificate thumbprint.
    * @return a shared {@link HttpConfiguration} object. May contain newly
    *         created objects for entries regarding previously requested
    *         identifiers and the known SSL certificate, if applicable. Objects
    *         may be a shared instance between multiple callers and should not
    *         be used for modifying the settings.
    */
   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final String certificate,
         @Nullable final String targetThumbprint)
   {
      // A null digest algorithm means the pool default is used when a thumbprint verifier is
      // built.
      return getHttpConfig(identifier, certificate, targetThumbprint, null);
   }

   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final String certificate,
         @Nullable final String targetThumbprint,
         @Nullable final String targetThumbprintDigestAlgorithm)
   {
      Validate.isTrue(StringUtils.isNotBlank(identifier),"identifier is empty");
      return doGetHttpConfig(identifier, null, certificate, targetThumbprint, targetThumbprintDigestAlgorithm);
   }

   /**
    * Retrieves a {@link HttpConfiguration} if it exists from the cache, or
    * otherwise creates a new instance. The identifier is required for backend
    * caching. Optionally, a known certificate can be provided to reconstruct
    * a HTTP configuration.
    *
    * @param identifier
    *           a unique string for uniquely identifying HTTP configurations.
    *           Must not be blank.
    * @param keyStore
    *           an optional KeyStore to specify the trust store to use for the
    *           HTTP configuration.
    * @param certificate
    *           an optional certificate string upon which to construct the HTTP
    *           configuration object.
    * @param targetThumbprint
    *           an optional thumbprint to use.
    * @param targetThumbprintDigestAlgorithm
    *           the digest algorithm to use for digesting the raw certificate
    *           in order to compute the server's sha-thumbprint.
    *           E.g. SHA-1, SHA-256 etc...
    * @return a shared {@link HttpConfiguration} object. May contain newly
    *         created objects for all entry combinations regarding previously
    *         requested identifiers and the known SSL certificate, if
    *         applicable. Objects may be a shared instance between multiple
    *         callers and should not be used for modifying the settings.
    */
   private HttpConfiguration doGetHttpConfig(
         @Nonnull final String identifier,
         @Nullable final KeyStore keyStore,
         @Nullable final String certificate,
         @Nullable final String targetThumbprint,
         @Nullable final String targetThumbprintDigestAlgorithm)
   {
      HttpConfiguration httpConfig;
      // The cache key is the identifier alone. While an entry exists, later calls get that
      // configuration whatever keystore, certificate, thumbprint or digest algorithm they pass,
      // and those arguments are never looked at.
      httpConfig = getPreexistingConfiguration(identifier);
      if (httpConfig != null) {
         return httpConfig;
      }

      final HttpConfiguration config =
            createHttpConfigInternal(keyStore, certificate, targetThumbprint, targetThumbprintDigestAlgorithm);

      if (_logger.isDebugEnabled()) {
         _logger.debug("Created a new HttpConfiguration for " + identifier + ": " +
               Integer.toHexString(System.identityHashCode(config)));
      }
      // A new wrapper starts at count 0; insertOrUpdateSharedHttpConfig raises it for this caller.
      SharedHttpConfig sharedHttpConfig = new SharedHttpConfig(config);
      httpConfig = insertOrUpdateSharedHttpConfig(identifier, sharedHttpConfig);
      return httpConfig;
   }

   /**
    * Returns null when no entry exists. Otherwise it counts the caller as a holder before
    * returning, so a non-null result must later be released.
    */
   protected HttpConfiguration getPreexistingConfiguration(String identifier)
   {
      // A read lock is enough because the map is not changed here. The count increment is guarded
      // by SharedHttpConfig's own synchronization.
      _lock.readLock().lock();
      try {
         final SharedHttpConfig httpConfigData = getSharedHttpConfig(identifier);

         if (null == httpConfigData) {
            return null;
         }

         // regardless of source, the active session count for a returnable object should be incremented
         httpConfigData.incrementAndGetActiveSessionCount();
         HttpConfiguration httpConfig = httpConfigData.getHttpConfiguration();

         final KeyStore trustStore = httpConfig.getTrustStore();
         final ThumbprintVerifier tv = httpConfig.getThumbprintVerifier();
         if (_logger.isDebugEnabled()) {
            _logger.debug("Found a pre-existing HTTP configuration for " + identifier + ": instance=" +
                  Integer.toHexString(System.identityHashCode(httpConfig)) +
                  ", trustStore=" + KeystoreUtil.getInfoAboutKeyStore(trustStore) + "\n\n" +
                  "thumbprintVerifier=" + getInfoAboutThumbprintVerifier(tv));
         }
         return httpConfig;
      } finally {
         _lock.readLock().unlock();
      }
   }

   /**
    * Returns null for a null verifier and "?" if the inspection fails; it is meant only for debug
    * text.
    */
   protected static String getInfoAboutThumbprintVerifier(final ThumbprintVerifier tv) {
      if (null == tv) {
         return null;
      }
      try {
         final StringBuilder sb = new StringBuilder();
         if (tv instanceof AllowKnownThumbprintVerifier) {
            // Reflection on a private library field, used only to build log text. If the field is
            // renamed or access is refused, the catch below returns "?" rather than failing the
            // lookup.
            final Field fieldKnownThumbprints =
                  AllowKnownThumbprintVerifier.class
                  .getDeclaredField("_knownThumbprints");
            fieldKnownThumbprints.setAccessible(true);
            final String[] knownThumbprints = (String[])fieldKnownThumbprints.get(tv);
            sb.append(tv.getClass().getName()).append("(").append(Arrays.toString(knownThumbprints)).append(")");

         } else {
            // We don't understand this verifier - just do a toString() on it
            sb.append(tv);
         }
         return sb.toString();
      } catch (Exception e) {
         final String errMsg = "Failed to extract info about the thumbprint verifier";
         if (_logger.isDebugEnabled()) {
            _logger.error(errMsg, e);
         } else {
            _logger.error(errMsg + ": " + e.getMessage());
         }
         // Failures here only affect the log message, never the configuration that is returned.
         return "?";
      }
   }

   /**
    * Must be called with the lock not held. It takes the write lock so that the check and the
    * insert happen as one step.
    */
   protected HttpConfiguration insertOrUpdateSharedHttpConfig(
         @Nonnull final String identifier,
         @Nonnull SharedHttpConfig sharedHttpConfig)
   {
      _lock.writeLock().lock();
      try {
         // We atomically insert the newly created HTTP configuration data into
         // the map (if we haven't just been beaten by another thread to it).
         final SharedHttpConfig existingConfigData = getSharedHttpConfig(identifier);
         if (null != existingConfigData) {
            sharedHttpConfig = existingConfigData;
         } else {
            putSharedHttpConfig(identifier, sharedHttpConfig);
         }
         // The count is raised on whichever entry ends up in the map, so each successful get needs
         // exactly one matching release.
         sharedHttpConfig.incrementAndGetActiveSessionCount();
         return sharedHttpConfig.getHttpConfiguration();
      } finally {
         _lock.writeLock().unlock();
      }
   }

   /**
    * May return null; the debug line records which source was asked and whether a keystore came
    * back.
    */
   protected KeyStore getSystemKeyStore() {
      KeyStore keyStore;
      if (null != _keystoreService) {
         keyStore = _keystoreService.getKeyStore();
      } else {
         keyStore = KeystoreUtil.getKeyStore();
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Fetched the system-wide keystore from " +
               (null != _keystoreService ? "KeystoreService" : "KeystoreUtil") + ". The keystore is " +
               (null != keyStore ? "not " : "") + "null");
      }
      return keyStore;
   }

   /**
    * The digest algorithm plays no part in choosing the system keystore; only the keystore,
    * certificate and thumbprint do.
    */
   private HttpConfiguration createHttpConfigInternal(
         @Nullable KeyStore keyStore,
         @Nullable final String certificate,
         @Nullable final String targetThumbprint,
         @Nullable final String targetThumbprintDigestAlgorithm)
   {
      // If the caller supplied a non-null keystore, then we'll use that one.
      // Otherwise, we will try to use the system-wide keystore only when
      // the caller didn't specify any SSL target-specific information at all
      // ie. no keyStore, no thumbprint, no certificate.
      if (null == keyStore &&
         null == certificate && null == targetThumbprint)
      {
         // May still be null; createHttpConfig then sets no trust store.
         keyStore = getSystemKeyStore();
      } else {
         if (_logger.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder(200);
            boolean needAnd = false;
            sb.append("Will not use the system-wide keystore because " +
                  "the caller has provided ");
            if (null != keyStore) {
               sb.append("a non-null keyStore");
               needAnd = true;
            }
            if (null != certificate) {
               if (needAnd) {
                  sb.append(" and ");
               }
               sb.append("a non-null certificate");
               needAnd = true;
            }
            if (null != targetThumbprint) {
               if (needAnd) {
                  sb.append(" and ");
               }
               sb.append("a non-null thumbprint");
               needAnd = true;
            }
            _logger.debug(sb.toString());
         }
      }
      // A non-null but blank certificate or thumbprint still counts as supplied, so the system
      // keystore is skipped. createHttpConfig then ignores the blank value, and the result has no
      // trust store.
      final HttpConfiguration httpConfig =
            createHttpConfig(keyStore, certificate, targetThumbprint, targetThumbprintDigestAlgorithm);
      return httpConfig;
   }

   /**
    * Always builds a fresh instance. The connection, timeout, agent, protocol and I/O settings are
    * the same for every identifier, and only trust store and verifier differ.
    */
   protected HttpConfiguration createHttpConfig(
         @Nullable KeyStore keyStore,
         @Nullable final String certificate,
         @Nullable final String targetThumbprint,
         @Nullable final String targetThumbprintDigestAlgorithm)
   {
      // Verbose logging enabled only when needed
      if (_logger.isDebugEnabled()) {
         _logger.debug("Creating a new shared HttpConfiguration:\n" +
               ExceptionUtil.getCurrentStackTrace());
      }
      final HttpConfiguration config = new HttpConfigurationImpl();
      config.setMaxConnections(_maxConnections);
      config.setDefaultMaxConnectionsPerRoute(_maxConnectionsPerRoute);
      config.setTimeoutMs(_timeoutInMillis);
      config.setConnectTimeoutMs(_connectionTimeoutInMillis);
      config.setKeepAlivePeriod(_keepAlivePeriodMillis);
      config.setUserAgent(_userAgent);
      // A null field leaves the protocol setting as HttpConfigurationImpl has it.
      if (_enabledProtocols != null) {
         config.setEnabledProtocols(_enabledProtocols);
      }
      config.setNonBlockingIo(_nonBlockingIo);

      // The certificate is used only when no keystore was given; a supplied keystore always takes
      // precedence.
      if (null == keyStore && StringUtils.isNotBlank(certificate)) {
         try {
            final X509Certificate cert = (X509Certificate) CertificateUtil.generateCertificate(certificate);
            _logger.debug("No keystore available. Creating a custom keystore");
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty keystore. setEntry would throw on a
            // keystore that was never loaded.
            keyStore.load(null, null);
            keyStore.setEntry(DEFAULT_ALIAS, new KeyStore.TrustedCertificateEntry(cert), null);
         } catch (final Exception e) {
            // On a parse or keystore failure the warning is logged and the configuration is still
            // returned, without a trust store.
            _logger.warn("Error when creating IS certificate keystore.", e);
         }
      }

      // With no keystore at this point the trust store is left unset.
      if (null != keyStore) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Setting KeyStore: " + KeystoreUtil.getInfoAboutKeyStore(keyStore));
         }
         config.setTrustStore(keyStore);
      }

      // The sentinel instance means that any server thumbprint is accepted
      if (targetThumbprint == CertificateUtil.SENTINEL_ALLOW_ALL_THUMBPRINTS) {
         config.setThumbprintVerifier(ALLOW_ALL_THUMBPRINT_VERIFIER);
      } else if (StringUtils.isNotBlank(targetThumbprint)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Setting a thumbprint verifier for thumbprint: " + targetThumbprint);
         }
         // A per-call algorithm overrides the pool default. Blank falls back to the default, which
         // the constructor guarantees is never blank.
         String digestAlgorithm = targetThumbprintDigestAlgorithm;
         if (StringUtils.isBlank(digestAlgorithm)) {
            digestAlgorithm = _defaultCertificateThumbprintDigestAlgorithm;
         }
         final ThumbprintVerifier verifier =
               new AllowKnownThumbprintVerifier(new String [] { targetThumbprint }, digestAlgorithm);
         config.setThumbprintVerifier(verifier);
      }

      return config;
   }

   /**
    * Releases the provided HttpConfiguration instance associated with the
    * provided identifier.
    *
    * @param identifier
    *           The identifier associated with the configuration. Must not be
    *           blank.
    */
   @Override
   public void releaseHttpConfig(final String identifier) {
      // Normal release: the entry is removed only when its count reaches 0.
      releaseHttpConfig(identifier, false);
   }

   /**
    * Releases the provided HttpConfiguration instance associated with the provided identifier.
    * If the forceClean is true, the released configuration is removed from the pool
    * regardless of its remaining active count.
    */
   @Override
   public void releaseHttpConfig(final String identifier, final boolean forceClean) {
      // StringUtils.isBlank is true for null too, so a null identifier also gets
      // IllegalArgumentException.
      if (StringUtils.isBlank(identifier)) {
         throw new IllegalArgumentException("identifier is null or whitespace");
      }

      _lock.writeLock().lock();
      try {
         final SharedHttpConfig httpConfigData = getSharedHttpConfig(identifier);

         if (null == httpConfigData) {
            return;
         }

         // Counts start at 0 and every get raises them, so a release paired with a get never goes
         // below 0. The entry is removed at 0, so extra releases find nothing and return early.
         final int count = httpConfigData.decrementAndGetActiveSessionCount();
         // Verbose logging enabled only when needed
         if (_logger.isDebugEnabled()) {
            _logger.debug("Releasing a shared HTTP configuration for " +
                  identifier + ", current active count: " + count);
         }
         // forceClean drops the entry even while other holders still use it. They keep their
         // instance, and the next get for this identifier builds a new one.
         if (forceClean || count == 0) {
            // Verbose logging enabled only when needed
            if (_logger.isDebugEnabled()) {
               _logger.debug("Removing a shared HTTP configuration for " +
                     identifier + "\n" + ExceptionUtil.getCurrentStackTrace());
            }
            removeSharedHttpConfig(identifier);
         }
      } finally {
         _lock.writeLock().unlock();
      }
   }

   @GuardedBy("_lock")
   protected SharedHttpConfig getSharedHttpConfig(@Nonnull final String identifier) {
      // get, put and remove all normalize the key the same way; any new accessor must do the same
      // or it will miss entries.
      return _httpConfigDataByUrl.get(removePort443FromIdentifier(identifier));
   }

   @GuardedBy("_lock")
   protected void putSharedHttpConfig(@Nonnull final String identifier, final SharedHttpConfig httpConfig) {
      _httpConfigDataByUrl.put(removePort443FromIdentifier(identifier), httpConfig);
   }

   @GuardedBy("_lock")
   protected void removeSharedHttpConfig(@Nonnull final String identifier) {
      _httpConfigDataByUrl.remove(removePort443FromIdentifier(identifier));
   }

   /**
    * Replaces ":443/" with "/"
    */
   private String removePort443FromIdentifier(final String identifier) {
      return identifier.replace(":443/", "/");
   }

   // -------- public API -------------
   public static Builder builder() {
      // Builder defaults match the DEFAULT_ constants, with "SHA-1" as the digest algorithm and
      // blocking I/O.
      return new Builder();
   }

   /**
    * Wraps one cached configuration with the number of callers that got it and have not released
    * it yet. The count decides when release removes the entry.
    */
   protected static class SharedHttpConfig {
      private final HttpConfiguration _httpConfig;
      private int _activeSessionCount;

      public SharedHttpConfig(@Nonnull final HttpConfiguration httpConfig) {
         Validate.notNull(httpConfig, "httpConfig is null");
         _httpConfig = httpConfig;
         _activeSessionCount = 0;
      }

      public HttpConfiguration getHttpConfiguration() {
         return _httpConfig;
      }

      // Synchronized because callers holding only the pool's read lock may increment concurrently
      public synchronized int incrementAndGetActiveSessionCount() {
         // Callers hold at least the pool's read lock; the monitor keeps concurrent readers from
         // losing increments.
         _activeSessionCount++;
         return _activeSessionCount;
      }

      public synchronized int decrementAndGetActiveSessionCount() {
         _activeSessionCount--;
         return _activeSessionCount;
      }

      public void setTheSameActiveSessionCountAs(@Nonnull final SharedHttpConfig httpConfig) {
         _activeSessionCount = httpConfig._activeSessionCount;
      }
   }

   // ------ builder ------------
   public static class Builder {

      @Nullable
      protected KeystoreService _keystoreService;

      @Nonnegative
      protected int _maxConnections = DEFAULT_MAX_CONNECTIONS;

      @Nonnegative
      protected int _maxConnectionsPerRoute = DEFAULT_MAX_CONNECTIONS_PER_ROUTE;

      @Nonnegative
      protected int _connectionTimeoutInMillis = DEFAULT_CONNECTION_TIMEOUT_MILLIS;

      @Nonnegative
      protected int _timeoutInMillis = DEFAULT_TIMEOUT_MILLIS;

      protected int _keepAlivePeriodMillis = DEFAULT_KEEP_ALIVE_PERIOD;

      @Nonnull
      protected String _userAgent = DEFAULT_H5_CLIENT_USER_AGENT;

      @Nullable
      protected String[] _enabledProtocols;

      @Nullable
      protected String _defaultCertificateThumbprintDigestAlgorithm =
      "SHA-1";

      @Nonnull
      protected IoMode _ioMode = DEFAULT_IO_MODE;

      // -------- building -------------------
      public SharedHttpConfigPool build() {
         // Values set on the Builder are checked again by the constructor, including defaults that
         // were never changed.
         return new SharedHttpConfigPool(_keystoreService, _maxConnections, _maxConnectionsPerRoute,
               _timeoutInMillis, _connectionTimeoutInMillis, _keepAlivePeriodMillis,
               _userAgent, _enabledProtocols, _defaultCertificateThumbprintDigestAlgorithm, _ioMode);
      }

      // -------------------------------
      public Builder keyStoreService(@Nullable final KeystoreService keystoreService) {
         _keystoreService = keystoreService;
         return this;
      }

      public Builder maxConnections(@Nonnegative final int maxConnections) {
         Validate.isTrue(maxConnections >= 1,
               "The connection Pool must have at least 1 connection: ",maxConnections);
         _maxConnections = maxConnections;
         return this;
      }

      public Builder maxConnectionsPerRoute(@Nonnegative final int maxConnectionsPerRoute) {
         Validate.isTrue(maxConnectionsPerRoute >= 1,
               "The connection Pool must have at least 1 connection per route: ",maxConnectionsPerRoute);
         _maxConnectionsPerRoute = maxConnectionsPerRoute;
         return this;
      }

      public Builder connectionTimeoutInMillis(@Nonnegative final int connectionTimeoutInMillis) {
         Validate.isTrue(connectionTimeoutInMillis >= 1,
               "The connection Timeout must be at least 1 millisecond: ",connectionTimeoutInMillis);
         _connectionTimeoutInMillis = connectionTimeoutInMillis;
         return this;
      }

      public Builder timeoutInMillis(@Nonnegative final int timeoutInMillis) {
         Validate.isTrue(timeoutInMillis >= 1,
               "The timeout must be at least 1 millisecond: ",timeoutInMillis);
         _timeoutInMillis = timeoutInMillis;
         return this;
      }

      public Builder keepAlivePeriodMillis(@Nonnegative final int keepAlivePeriodMillis) {
         // Unlike the other numeric settings, this value is not checked anywhere; any int is
         // passed on to the configuration.
         _keepAlivePeriodMillis = keepAlivePeriodMillis;
         return this;
      }

      public Builder userAgent(@Nonnull final String userAgent) {
         Validate.notEmpty(userAgent, "User agent cannot be null or empty.");
         _userAgent = userAgent;
         return this;
      }

      public Builder enabledProtocols(@Nonnull final String commaSeparatedProtocols) {
         Validate.notNull(commaSeparatedProtocols, "commaSeparatedProtocols is null");
         // Elements are not trimmed: "TLSv1.2, TLSv1.3" yields " TLSv1.3" with a leading space.
         // split drops trailing empties, so "TLSv1.2," yields one element.
         final String [] protocols = commaSeparatedProtocols.split(",");
         enabledProtocols(protocols);
         return this;
      }

      public Builder enabledProtocols(@Nonnull final String [] protocols) {
         // Rejects a null array or any null or empty element, e.g. "a,,b" or "" given to the
         // string overload. A zero-length array passes here and becomes null in the constructor.
         Validate.isTrue(StringUtils.isNoneEmpty(protocols));
         // The array is stored as given; it is copied only when build runs the constructor.
         _enabledProtocols = protocols;
         return this;
      }

      public Builder defaultCertificateThumbprintDigestAlgorithm(@Nonnull final String thumbprintDigestAlgorithm) {
         // Blank is refused here, though the constructor would also replace a blank value with
         // "SHA-1".
         Validate.isTrue(StringUtils.isNotBlank(thumbprintDigestAlgorithm));
         _defaultCertificateThumbprintDigestAlgorithm = thumbprintDigestAlgorithm;
         return this;
      }

      public Builder sslConfigurationProvider(@Nonnull final SSLConfigurationProvider sslConfigurationProvider) {
         Validate.notNull(sslConfigurationProvider, "sslConfigurationProvider is null");
         _enabledProtocols = sslConfigurationProvider.getEnabledProtocols();
         // The provider may return a null or empty array or a blank algorithm. The constructor
         // turns these into null protocols and "SHA-1" without checking them here.
         _defaultCertificateThumbprintDigestAlgorithm = sslConfigurationProvider.getCertificateThumbprintDigestAlgorithm();
         return this;
      }

      public Builder ioMode(@Nonnull final IoMode ioMode) {
         Validate.notNull(ioMode, "ioMode cannot be null.");
         _ioMode = ioMode;
         return this;
      }

   }
}
