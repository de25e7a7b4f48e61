package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.Validate;

/**
 * A {@link Client} whose "http configuration" (e.g. managed SSL trust store)
 * is retrieved from a shared pool. The purpose of this class is to allow
 * multiple {@link Client}s that communicate over HTTP with the same endpoint
 * to reuse the same configuration (re-connecting, re-authenticating, etc.).
 * The same shared http configuration instance will be retrieved from
 * {@link HttpConfigurationProvider} for all clients interacting with the same
 * endpoint and using this same {@link HttpConfigurationProvider} instance.
 *
 * <p>
 * Acts as a wrapper around (delegates to) the passed in client, but upon
 * shutdown clients additionally releases their shared HTTP configuration in
 * the supplied pool: {@link HttpConfigurationProvider#releaseHttpConfig(String)}.
 * If this was the sole reference to that shared configuration, the caller to
 * {@link #shutdown()} would no longer hold a valid reference to the HTTP
 * configuration to use for future http operations over the endpoint.
 * </p>
 *
 * @see HttpConfigurationProvider#getHttpConfig(java.lang.String)
 * @see HttpConfigurationProvider#releaseHttpConfig(java.lang.String)
 */
@ThreadSafe
public class ClientWithSharedHttpConfig extends ClientAdapter {

   /** pool of shared http configurations */
   private final HttpConfigurationProvider _httpConfigProvider;

   /**
    * The identifier passed in {@link
    * HttpConfigurationProvider#releaseHttpConfig(String)}
    */
   private final String _httpConfigId;

   /**
    * Constructor, registers this client to share its {@link HttpConfiguration}
    * with the passed in {@code httpConfigProvider}; the id of the shared config
    * will be the URI of the endpoint accessed through the passed in client.
    *
    * @param client not-null client to delegate to
    * @param httpConfigProvider not-null
    */
   public ClientWithSharedHttpConfig(
         @Nonnull Client client,
         @Nonnull HttpConfigurationProvider httpConfigProvider)
   {
      // A null id means the endpoint URI is resolved later, at shutdown.
      this(client, httpConfigProvider, null);
   }

   /**
    * Constructor, registers this client to share its {@link HttpConfiguration}
    * with the passed in {@code httpConfigProvider}; the id of the shared config
    * will be the URI of the endpoint accessed through the passed in client.
    *
    * @param client not-null client to delegate to
    * @param httpConfigProvider use {@link #ClientWithSharedHttpConfig(
    *    com.vmware.vim.vmomi.client.Client, HttpConfigurationProvider)} instead
    */
   @SuppressWarnings("deprecation")
   public ClientWithSharedHttpConfig(
         @Nonnull Client client,
         @Nonnull SharedHttpConfigPool httpConfigProvider)
   {
      // SharedHttpConfigPool is accepted here as a HttpConfigurationProvider by the three-argument
      // constructor.
      this(client, httpConfigProvider, null);
   }

   /**
    * Constructor, registers this client to share its {@link HttpConfiguration}
    * with the passed in {@code httpConfigProvider}.
    *
    * @param client not-null client to delegate to
    * @param httpConfigProvider not-null
    * @param httpConfigId if specified, the id of the shared configuration to
    *    use; if {@code null}, the URI of the endpoint accessed via {@code
    *    client} will be used. The two ids are equivalent so it is always
    *    possible (and safe) to use the URI; use this parameter only if
    *    optimization is required (e.g. reuse the client's framework's endpoint
    *    URI string representation or managing the connection pool in other
    *    ways).
    */
   public ClientWithSharedHttpConfig(
         @Nonnull Client client,
         @Nonnull HttpConfigurationProvider httpConfigProvider,
         @Nullable String httpConfigId)
   {
      // The client is checked first, so a null client fails before the provider is checked.
      super(client);
      Validate.notNull(httpConfigProvider, "httpConfigProvider is null");

      _httpConfigProvider = httpConfigProvider;
      // The id is not resolved here. A null id is replaced by the endpoint URI at each shutdown.
      _httpConfigId = httpConfigId;
   }

   @Override
   public void shutdown() {
      // The shutdown failure is kept so that a later release failure can be attached to it rather
      // than replace it.
      RuntimeException exceptionDuringShutdown = null;
      try {
         _client.shutdown();
      } catch (RuntimeException e) {
         exceptionDuringShutdown = e;
         // The finally block still runs before this propagates, so the config is released even on
         // failure.
         throw e;
      } finally {
         // always release the http configuration, no matter whether
         // shutdown failed or succeeded above

         String httpConfigId = _httpConfigId;
         if (httpConfigId == null) {
            httpConfigId = _client.getBinding().getEndpointUri().toString();
         }
         try {
            // Each shutdown call releases once. Calling shutdown twice would decrement the
            // provider's usage count twice.
            _httpConfigProvider.releaseHttpConfig(httpConfigId);
         } catch (RuntimeException e2) {
            // If shutdown succeeded, the release failure propagates on its own. Otherwise it is
            // added as suppressed to the original exception.
            if (exceptionDuringShutdown == null) {
               throw e2;
            } else {
               exceptionDuringShutdown.addSuppressed(e2);
            }
         }
      }
   }
}
