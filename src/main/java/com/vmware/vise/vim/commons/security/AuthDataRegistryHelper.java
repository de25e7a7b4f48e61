package com.vmware.vise.vim.commons.security;

import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternalHelper;

import javax.servlet.http.HttpSession;

public final class AuthDataRegistryHelper {

   /**
    * Hidden constructor.
    */
   private AuthDataRegistryHelper() {
   }

   /**
    * Gets the current {@link AuthDataRegistry}.
    *
    * @param session - HTTP session; if <code>null</code>, the session bound
    *                  to the current thread is used.
    *
    * @return The current {@link AuthDataRegistry} instance; never
    *         <code>null</code>.
    *
    * @throws IllegalStateException If an authentication-data registry
    *                               cannot be obtained.
    */
   public static AuthDataRegistry getAuthDataRegistry(HttpSession session) {
      // Delegates unchanged: a null session means the thread-bound one, and if neither exists an
      // IllegalStateException is thrown.
      return AuthDataRegistryInternalHelper.getAuthDataRegistry(session);
   }
}
