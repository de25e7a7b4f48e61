package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;

/**
 * An implementation of {@link ClientFactory} that delegates to the
 * static {@link Client.Factory} methods (obviously using VLSI).
 *
 * This class is thread-safe and uses the init-on-demand option.
 *
 */
public class DefaultVlsiClientFactory implements ClientFactory {
   /**
    * Pattern for lazy initialization of {@link #INSTANCE}
    */
   private static class InstanceHolder {
      /**
       * The holder is initialized on the first getInstance call. JVM class initialization creates
       * exactly one instance without explicit locking.
       */
      static final DefaultVlsiClientFactory INSTANCE =
            new DefaultVlsiClientFactory();
   }

   /**
    * The constructor is private, so getInstance is the only way to obtain an instance.
    */
   private DefaultVlsiClientFactory() {
   }

   /**
    * @return singleton instance of this class
    */
   public static DefaultVlsiClientFactory getInstance() {
      return InstanceHolder.INSTANCE;
   }

   @Override
   public Client createClient(URI uri, Class<?> version,
         ClientConfiguration config)
   {
      // This is a stateless pass-through, so the singleton keeps no per-call state to share
      // between threads.
      return Client.Factory.createClient(uri, version, config);
   }

   @Override
   public Client createClient(URI uri, Class<?> version,
         @SuppressWarnings("deprecation") VmodlContext vmodlContext,
         ClientConfiguration config)
   {
      // vmodlContext is passed through unchanged.
      return Client.Factory.createClient(uri, version, vmodlContext, config);
   }

   @Override
   public Client createClient(URI uri, Class<?> version) {
      // The two-argument form leaves configuration to Client.Factory's own defaults.
      return Client.Factory.createClient(uri, version);
   }
}
