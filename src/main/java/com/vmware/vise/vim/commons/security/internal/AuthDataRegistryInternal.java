package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;

/**
 * Internal interface of the {@link AuthDataRegistry}.
 */
public interface AuthDataRegistryInternal extends AuthDataRegistry {

   /**
    * Retrieve the {@link AuthData} that corresponds to the
    * <code>serviceEndpointUrl</code>.
    *
    * @param serviceEndpointUrl The URL of a service.
    *
    * @return A {@link AuthData} instance if available; otherwise
    *         <code>null</code>.
    *
    * @throws IllegalArgumentException If the
    *                                  <code>serviceEndpointUrl</code> is blank.
    */
   public AuthData get(String serviceEndpointUrl);

   /**
    * Add an {@link AuthDataRegistryListener} listener.
    *
    * @param listener The listener to add.
    *
    * @throws IllegalArgumentException If <code>listener</code> is
    *                                  <code>null</code>.
    */
   public void addListener(AuthDataRegistryListener listener);

   /**
    * Remove an {@link AuthDataRegistryListener} listener.
    *
    * @param listener The listener to remove.
    *
    * @throws IllegalArgumentException If <code>listener</code> is
    *                                  <code>null</code>.
    */
   public void removeListener(AuthDataRegistryListener listener);
}
