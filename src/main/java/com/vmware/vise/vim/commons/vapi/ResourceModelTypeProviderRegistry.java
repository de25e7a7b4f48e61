package com.vmware.vise.vim.commons.vapi;

/**
 * The primary purpose of this service is to enhance / complete the main representative classes for the VSLi model.
 * The pattern here is:
 * 1. implement the respective {@link ResourceModelTypeProvider}
 * 2. register it here, usually on-start itself
 * 3. unregister, usually on-shutdown
 *
 * Before to be available or to de-register an implementation, the packageName it refers to must be known; hence it
 * has to be split (usually) by a registry service, guaranteeing this spec .
 */
public interface ResourceModelTypeProviderRegistry {

   /**
    * Register a resource-model-provider for the specified package name
    *
    * @param packageName       a not-empty package name, known by this registry.
    * @param typeProvider      the type provider
    *
    * @return true if the type provider was registered successfully, false if already exists
    * @throws IllegalArgumentException if the packageName is <code>null</code> or the type provider is invalid
    * @throws NoSuchElementException if the package wasn't found
    */
   boolean registerResourceModelTypeProvider(String packageName, ResourceModelTypeProvider typeProvider);

   /**
    * Unregister the currently specified resource-model-provider for the specified package name.
    *
    * By calling this method we tell the registry that we won't need to provide any more types for the specified
    * package name.
    *
    * @param packageName       a not-empty package name, known by this registry.
    * @param typeProvider       a currently registered type provider
    *
    * @return true if the type provider was unregistered successfully, false if wasn't registered
    * @throws IllegalArgumentException if the packageName is <code>null</code> or the type provider is invalid
    * @throws NoSuchElementException if the package wasn't found
    */
   boolean unregisterResourceModelTypeProvider(String packageName, ResourceModelTypeProvider typeProvider);
}
