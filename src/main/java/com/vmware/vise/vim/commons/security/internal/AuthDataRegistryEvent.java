/*
 * Immutable record of one registry change: the registry, the endpoint URL and the provider that
 * was added or removed. AuthDataRegistryImpl builds one per change and hands the same instance to
 * every listener.
 */
package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthDataProvider;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;

public class AuthDataRegistryEvent {

   private final AuthDataRegistry   _authDataRegistry;
   private final String             _serviceEndpointUrl;
   private final AuthDataProvider        _authDataProvider;

   /**
    * Each argument is checked for null, so getters never return null. An empty or whitespace URL
    * passes here; the registry rejects blank URLs before any event is built.
    */
   public AuthDataRegistryEvent(AuthDataRegistry authDataRegistry,
         String serviceEndpointUrl,
         AuthDataProvider authDataProvider) {

      if (authDataRegistry == null) {
         throw new IllegalArgumentException("authDataRegistry shouldn't be null");
      }

      if (serviceEndpointUrl == null) {
         throw new IllegalArgumentException("serviceEndpointUrl shouldn't be null");
      }

      if (authDataProvider == null) {
         throw new IllegalArgumentException("authDataProvider shouldn't be null");
      }

      _authDataRegistry = authDataRegistry;
      _serviceEndpointUrl = serviceEndpointUrl;
      _authDataProvider = authDataProvider;
   }

   public AuthDataRegistry getAuthDataRegistry() {
      return _authDataRegistry;
   }

   public String getServiceEndpointUrl() {
      return _serviceEndpointUrl;
   }

   public AuthDataProvider getAuthDataProvider() {
      return _authDataProvider;
   }
}
