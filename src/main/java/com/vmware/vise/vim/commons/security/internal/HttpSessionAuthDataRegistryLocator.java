package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthDataRegistry;

/**
 * Implementation of an {@link AuthDataRegistry} retriever than can be used in a default web-application
 * scenario, where the registry is kept in the HTTP session.
 */
public class HttpSessionAuthDataRegistryLocator implements AuthDataRegistryLocator {

   @Override
   public AuthDataRegistryInternal lookupAuthDataRegistry() {
      AuthDataRegistryInternal registry = null;
      try {
         // Uses the thread-bound session. The cast holds for registries created by
         // AuthDataRegistryInternalHelper, which are AuthDataRegistryImpl; any other stored type
         // yields IllegalStateException.
         registry = (AuthDataRegistryInternal)AuthDataRegistryInternalHelper.getAuthDataRegistry();
      } catch(ClassCastException e) {
         throw new IllegalStateException("The session contains an invalid "
            + AuthDataRegistry.class.getSimpleName()
            + ". Its type is: "
            + (registry != null ? registry.getClass().getName() : null), e);
      }
      return registry;
   }
}
