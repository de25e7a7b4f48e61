/*
 * Wraps another client and forwards each call to it unchanged, so a subclass overrides only the
 * calls it must change while the rest keep the wrapped client's behaviour.
 */
package com.vmware.vise.vim.commons.vmomi;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;

import javax.annotation.Nonnull;

/**
 * Base for adapting {@link Client} implementations.
 */
@SuppressWarnings("deprecation")
public class ClientAdapter implements Client {

   /** The adapted client */
   protected final Client _client;

   /**
    * @param client not-null
    */
   public ClientAdapter(@Nonnull Client client) {
      // A null client fails here with IllegalArgumentException, so every forwarding method can
      // rely on _client being non-null.
      Preconditions.checkArgument(client != null, "client is null");
      _client = client;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      // The cast is unchecked; the stub's real type is whatever the wrapped client returns.
      return (T) _client.createStub(clazz, moRef);
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T createStub(Class<T> clazz, String negotiatedMoId) {
      return (T) _client.createStub(clazz, negotiatedMoId);
   }

   @Override
   public ProtocolBinding getBinding() {
      return _client.getBinding();
   }

   @Override
   public void shutdown() {
      // Overriding subclasses reach the wrapped client's shutdown through _client.
      _client.shutdown();
   }
}
