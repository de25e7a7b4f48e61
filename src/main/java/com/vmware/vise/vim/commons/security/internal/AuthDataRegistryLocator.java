package com.vmware.vise.vim.commons.security.internal;

/**
 * Interface for retrieving instances of an {@link AuthDataRegistryInternal} used by the current application.
 *
 * In a default web-application, the registry is kept in the HTTP session; the implementation
 * of this interface for that case is {@link HttpSessionAuthDataRegistryLocator}.
 *
 */
public interface AuthDataRegistryLocator {

   /**
    * Returns the registry for the current context; the session-based implementation throws
    * IllegalStateException when none is available.
    */
   public AuthDataRegistryInternal lookupAuthDataRegistry();

}
