package com.vmware.vise.vim.commons.security.internal;

/**
 * Listener interface to {@link AuthDataRegistry} events.
 */
public interface AuthDataRegistryListener {

   /**
    * Invoked when an {@link AuthDataProvider} has been added to an
    * {@link AuthDataRegistry}.
    *
    * <p>
    * If an entry with the specified <code>serviceEndpointUrl</code> already
    * exists, it will be replaced. In such case, the old value will be
    * <i>automatically</i> overwritten.
    * </p>
    *
    * @param event An event that provides information about the
    *              {@link AuthDataRegistry}, the added
    *              {@link AuthDataProvider} and the corresponding service
    *              endpoint URL.
    */
   public void authDataAdded(AuthDataRegistryEvent event);

   /**
    * Invoked when an {@link AuthDataProvider} has been removed from an
    * {@link AuthDataRegistry}.
    *
    * @param event An event that provides information about the
    *              {@link AuthDataRegistry}, the removed
    *              {@link AuthDataProvider} and the corresponding service
    *              endpoint URL.
    */
   public void authDataRemoved(AuthDataRegistryEvent event);
}
