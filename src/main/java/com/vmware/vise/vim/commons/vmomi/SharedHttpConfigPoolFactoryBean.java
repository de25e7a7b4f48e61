package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.FactoryBean;

/**
 * Factory bean for using in Spring configuration files to configure a {@link SharedHttpConfigPool} instance.
 */
public class SharedHttpConfigPoolFactoryBean implements FactoryBean<SharedHttpConfigPool>  {

   /**
    * A null field means "not configured". getObject() then leaves the builder's own default in
    * place; the keystore service is the one exception.
    */
   @Nullable
   protected KeystoreService _keystoreService;

   @Nullable
   protected Integer _maxConnections;

   @Nullable
   protected Integer _maxConnectionsPerRoute;

   @Nullable
   protected Integer _connectionTimeoutInMillis;

   @Nullable
   protected Integer _timeoutInMillis;

   @Nullable
   protected Integer _keepAlivePeriodMillis;

   @Nullable
   protected String  _commaSeparatedEnabledProtocols;

   @Nullable
   protected String  _userAgent;

   @Nullable
   protected String[] _enabledProtocols;

   @Nullable
   protected SSLConfigurationProvider _sslConfigurationProvider;

   @Nullable
   protected SharedHttpConfigPool.IoMode  _ioMode;

   /**
    * Each call builds a new pool. Because isSingleton() returns true, Spring caches the first
    * result.
    */
   @Override
   public SharedHttpConfigPool getObject() throws Exception {
      SharedHttpConfigPool.Builder builder =
            new SharedHttpConfigPool.Builder();

      populateBuilderFields(builder);

      return builder.build();
   }

   /**
    * Populates the fields of <b>builder</b> based on the already configured data of this instance.
    * This method does exactly what {@link #getObject()} does before creating a {@link SharedHttpConfigPool}.
    */
   protected void populateBuilderFields(SharedHttpConfigPool.Builder builder) {
      // Passed through even when null, unlike the other settings, which are applied only when set.
      builder.keyStoreService(_keystoreService);

      if (_maxConnections != null) {
         builder.maxConnections(_maxConnections);
      }

      if (_maxConnectionsPerRoute != null) {
         builder.maxConnectionsPerRoute(_maxConnectionsPerRoute);
      }

      if (_connectionTimeoutInMillis != null) {
         builder.connectionTimeoutInMillis(_connectionTimeoutInMillis);
      }

      if (_timeoutInMillis != null) {
         builder.timeoutInMillis(_timeoutInMillis);
      }

      if (_keepAlivePeriodMillis != null) {
         builder.keepAlivePeriodMillis(_keepAlivePeriodMillis);
      }

      // Both protocol forms may be set. The array form is applied after the comma-separated one.
      if (_commaSeparatedEnabledProtocols != null) {
         builder.enabledProtocols(_commaSeparatedEnabledProtocols);
      }

      if (_userAgent != null) {
         builder.userAgent(_userAgent);
      }

      if (_enabledProtocols != null) {
         builder.enabledProtocols(_enabledProtocols);
      }

      if (_sslConfigurationProvider != null) {
         builder.sslConfigurationProvider(_sslConfigurationProvider);
      }

      if (_ioMode != null) {
         builder.ioMode(_ioMode);
      }
   }

   @Override
   public Class<?> getObjectType() {
      return SharedHttpConfigPool.class;
   }

   @Override
   public boolean isSingleton() {
      return true;
   }

   public void setKeyStoreService(@Nullable KeystoreService keystoreService) {
      _keystoreService = keystoreService;
   }

   /**
    * Specifies the maximum number of concurrent HTTP connections.
    */
   public void setMaxConnections(Integer maxConnections) {
      // A null argument is ignored and keeps any earlier value. A value below 1, including 0,
      // makes Validate throw IllegalArgumentException. The per-route, connection-timeout and
      // timeout setters below follow the same rule.
      if (maxConnections == null) {
         return;
      }

      Validate.isTrue(maxConnections >= 1, "The connection pool must have at least 1 connection: ", maxConnections);
      _maxConnections = maxConnections;
   }

   /**
    * Specifies the maximum number of concurrent HTTP connections per route.
    */
   public void setMaxConnectionsPerRoute(Integer maxConnectionsPerRoute) {
      if (maxConnectionsPerRoute == null) {
         return;
      }

      Validate.isTrue(maxConnectionsPerRoute >= 1, "The connection pool must have at least 1 connection per route: ",
            maxConnectionsPerRoute);
      _maxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   /**
    * Specifies the connection timeout in milliseconds - the time that the client is willing to wait
    * for a TCP connection to be created.
    */
   public void setConnectionTimeoutInMillis(Integer connectionTimeoutInMillis) {
      if (connectionTimeoutInMillis == null) {
         return;
      }

      Validate.isTrue(connectionTimeoutInMillis >= 1, "The connection timeout must be at least 1 millisecond: ",
            connectionTimeoutInMillis);
      _connectionTimeoutInMillis = connectionTimeoutInMillis;
   }

   /**
    * Specifies the operation timeout in milliseconds - the time that the client is willing to wait
    * for a blocking read/write operation to be performed on an already established TCP
    * connection.
    */
   public void setTimeoutInMillis(Integer timeoutInMillis) {
      if (timeoutInMillis == null) {
         return;
      }

      Validate.isTrue(timeoutInMillis >= 1, "The timeout must be at least 1 millisecond: ", timeoutInMillis);
      _timeoutInMillis = timeoutInMillis;
   }

   /**
    * Specifies the keep alive period in milliseconds. The connections which are idle for more than
    * this period may be closed.
    */
   public void setKeepAlivePeriodMillis(Integer keepAlivePeriodMillis) {
      // There is no validation here, and null clears any earlier value, so the builder default
      // applies. The same holds for the setters below.
      _keepAlivePeriodMillis = keepAlivePeriodMillis;
   }

   /**
    * Specifies the user agent to be send as header when performing HTTP requests.
    */
   public void setUserAgent(String userAgent) {
      _userAgent = userAgent;
   }

   /**
    * Sets the enabled protocols for communication over https
    */
   public void setEnabledProtocols(String commaSeparatedProtocols) {
      _commaSeparatedEnabledProtocols = commaSeparatedProtocols;
   }

   /**
    * Sets the enabled protocols for communication over https
    */
   public void setEnabledProtocols(String[] protocols) {
      _enabledProtocols = protocols;
   }

   /**
    * Sets the SSL configuration provider to be used.
    */
   public void setSslConfigurationProvider(SSLConfigurationProvider sslConfigurationProvider) {
      _sslConfigurationProvider = sslConfigurationProvider;
   }

   /**
    * Sets the IO Mode for the shared pool
    */
   public void setIoMode(SharedHttpConfigPool.IoMode ioMode) {
      _ioMode = ioMode;
   }
}
