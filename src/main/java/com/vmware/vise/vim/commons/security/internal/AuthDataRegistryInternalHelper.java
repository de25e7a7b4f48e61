package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;

/**
 * Helpers for obtaining the session-level {@link AuthDataRegistry}.
 */
public final class AuthDataRegistryInternalHelper {

   /**
    * Changing this key orphans registries already stored under it.
    */
   private static final String SESSION_ATTR_NAME__LOGIN_SPEC_REGISTRY = "LOGIN_SPEC_REGISTRY";

   /**
    * Gets the current {@link AuthDataRegistry}.
    *
    * @return The current {@link AuthDataRegistry} instance; never
    *         <code>null</code>.
    *
    * @throws IllegalStateException If an authentication-data registry
    *                               cannot be obtained, e.g. when no HTTP
    *                               session is bound to the current thread.
    *
    */
   public static AuthDataRegistry getAuthDataRegistry() {
      return getAuthDataRegistry(null);
   }

   /**
    * Gets the current {@link AuthDataRegistry}.
    *
    * @param session - HTTP Session; if <code>null</code>, the session bound
    *                  to the current thread is used.
    *
    *
    * @return The current {@link AuthDataRegistry} instance; never
    *         <code>null</code>.
    *
    * @throws IllegalStateException If an authentication-data registry
    *                               cannot be obtained, e.g. when no HTTP
    *                               session is available.
    *
    */
   public static AuthDataRegistry getAuthDataRegistry(HttpSession session) {
      if (session == null) {
         session = SessionUtil.getHttpSession();
      }

      if (session == null) {
         throw new IllegalStateException("Missing HTTP session");
      }
      // The registry is stored per client ID derived from the session, not directly on the session
      // object.
      final String clientId = SessionUtil.getClientId(session);
      return getAuthDataRegistryByClientId(clientId);
   }

   /**
    * Gets the current {@link AuthDataRegistry}.
    *
    * @param clientId - client ID.
    *
    *
    * @return The current {@link AuthDataRegistry} instance; never
    *         <code>null</code>.
    *
    * @throws IllegalStateException If an authentication-data registry
    *                               cannot be obtained.
    */
   public static AuthDataRegistry getAuthDataRegistryByClientId(String clientId) {
      // A null or empty client ID throws IllegalArgumentException, not IllegalStateException.
      Validate.notEmpty(clientId, "clientId is required");
      Object sessionObj = SessionUtil.getData(SESSION_ATTR_NAME__LOGIN_SPEC_REGISTRY, clientId);
      AuthDataRegistry registry = null;
      // Created lazily on first access for this client ID.
      if (sessionObj == null) {
         registry = new AuthDataRegistryImpl();
         // When setDataIfAbsent returns a non-null object, that object is used instead of the
         // instance just created; when it returns null, the new instance is returned.
         sessionObj = SessionUtil.setDataIfAbsent(SESSION_ATTR_NAME__LOGIN_SPEC_REGISTRY,
                                                                 registry, clientId);
      }

      if (sessionObj != null) {
         try {
            // Any other type stored under the key surfaces as IllegalStateException.
            registry = (AuthDataRegistry) sessionObj;
         } catch (ClassCastException e) {
            throw new IllegalStateException(
               "Invalid " + AuthDataRegistry.class.getSimpleName()
                  + " in session",
               e);
         }
      }

      return registry;
   }
}
