package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;

/**
 * Definitions of methods for getting an thread safe {@link HttpConfiguration}
 * instance for a specified id.
 *
 * Implementations of this interface shall also maintain:
 * <ul>
 *    <li>
 *       a usage counter for every http configuration. Here,
 *       "using the configuration"  means holding a valid reference of it.
 *    </li>
 *    <li>
 *       a pool of {@link HttpConfiguration} instances with some retention
 *       policy, if so configured. The usage counter for those instances would
 *       be equal to 0. Before releasing such instances they all would be
 *       disconnected.
 *    </li>
 * </ul>
 */
public interface HttpConfigurationProvider {

   /**
    * @param httpConfigId the connection id
    * @return the existing {@link HttpConfiguration} instance for the specified
    * id or creates a new one if none exists.
    */
   HttpConfiguration getHttpConfig(String httpConfigId);
   /**
    * Gets an existing {@link HttpConfiguration} instance for the specified
    * id or creates a new one with a specified TrustStore, if none such exists.
    * @param httpConfigId the connection id
    * @param trustStore the trust store to use
    * @return a thread-safe {@link HttpConfiguration} instance for the specified
    * endpoint
    */
   HttpConfiguration getHttpConfig(String httpConfigId, KeyStore trustStore);
   /**
    * Gets an existing {@link HttpConfiguration} instance for the specified
    * id or creates a new one with a specified TrustStore and target thumbprint,
    * if none such exists.
    * @param httpConfigId the connection id
    * @param trustStore the trust store to use
    * @param targetThumbprint the known thumbprint of the server's certificate
    * @return a thread-safe {@link HttpConfiguration} instance for the specified
    * endpoint
    */
   HttpConfiguration getHttpConfig(String httpConfigId, KeyStore trustStore,
      String targetThumbprint);
   /**
    * Gets an existing {@link HttpConfiguration} instance for the specified
    * id or creates a new one with a specified TrustStore and target thumbprint,
    * if none such exists.
    * @param httpConfigId the connection id
    * @param trustStore the trust store to use
    * @param targetThumbprint the known thumbprint of the server's certificate
    * @param targetThumbprintDigestAlgorithm the digest algorithm of the thumbprint
    * @return a thread-safe {@link HttpConfiguration} instance for the specified
    * endpoint
    */
   HttpConfiguration getHttpConfig(String httpConfigId, KeyStore trustStore,
      String targetThumbprint, String targetThumbprintDigestAlgorithm);
   /**
    * Gets an existing {@link HttpConfiguration} instance for the specified
    * id or creates a new one, if none such exists.
    * @param httpConfigId the connection id
    * @param certificate the encoded certificate to trust
    * @param targetThumbprint the known thumbprint of the server's certificate
    * @return a thread-safe {@link HttpConfiguration} instance for the specified
    * endpoint
    */
   HttpConfiguration getHttpConfig(String httpConfigId, String certificate, String targetThumbprint);
   /**
    * Gets an existing {@link HttpConfiguration} instance for the specified
    * id or creates a new one, if none such exists.
    * @param httpConfigId the connection id
    * @param certificate the encoded certificate to trust
    * @param targetThumbprint the known thumbprint of the server's certificate
    * @param targetThumbprintDigestAlgorithm the digest algorithm of the thumbprint
    */
   HttpConfiguration getHttpConfig(String httpConfigId, String certificate, String targetThumbprint,
      String targetThumbprintDigestAlgorithm);

   /**
    * Same as {@link #releaseHttpConfig(String, boolean)} with {@code force} set to {@code false}.
    *
    * @see #releaseHttpConfig(String, boolean)
    *
    * @param httpConfigId http configuration id
    */
   void releaseHttpConfig(String httpConfigId);

   /**
    * Release the {@link HttpConfiguration} instance with the specified
    * {@code httpConfigId}. If {@code #force} is {@code false}, then the {@code HttpConfiguration}
    * shall remain for a specific amount of time in a retention pool (if any)
    * and after that - it shall be disconnected.
    * Otherwise, the {@code HttpConfiguration} shall be disconnected (by
    * invoking {@code HttpConfiguration.disconnect()}) and deleted without any retention.
    *
    * @param httpConfigId http Configuration id
    * @param force whether to retain the configuration for possible reuse
    */
   void releaseHttpConfig(String httpConfigId, boolean force);
}
