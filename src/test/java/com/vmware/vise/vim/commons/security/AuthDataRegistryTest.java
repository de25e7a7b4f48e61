/*
 * Tests the per-client authentication registries and the values they hold. A registry is found
 * either from the HTTP session bound to the thread through SessionUtil or from a client id, and
 * the session's id maps back to the same registry. Providers are stored per endpoint URL, added
 * and removed with listeners notified, and AuthData and NotAuthenticatedError are checked for
 * their argument rules, equality and message. The after hook unbinds the session so tests do not
 * share it.
 */
package com.vmware.vise.vim.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryEvent;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternal;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternalHelper;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryListener;
import com.vmware.vise.vim.commons.security.internal.HttpSessionAuthDataRegistryLocator;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class AuthDataRegistryTest {

   /**
    * One endpoint URL serves as the registry key throughout.
    */
   private static final String URL = "https://vc.example.com/sdk";

   @AfterEach
   void unbind() {
      SessionUtil.bindHttpSession(null);
   }

   @Test
   void oneRegistryPerClientSession() {
      MockHttpSession a = new MockHttpSession();
      MockHttpSession b = new MockHttpSession();
      // With no session bound and a null argument there is no client to look up, so the call
      // throws.
      assertThrows(IllegalStateException.class, () -> AuthDataRegistryHelper.getAuthDataRegistry(null));

      SessionUtil.bindHttpSession(a);
      // A null argument falls back to the session bound to the thread.
      AuthDataRegistry registryA = AuthDataRegistryHelper.getAuthDataRegistry(null);
      assertSame(registryA, AuthDataRegistryHelper.getAuthDataRegistry(a));
      // Passing the session explicitly or using the internal helper finds the same registry.
      assertSame(registryA, AuthDataRegistryInternalHelper.getAuthDataRegistry());

      SessionUtil.bindHttpSession(b);
      // The locator uses the session bound now, b, so it finds a different registry.
      AuthDataRegistryInternal registryB = new HttpSessionAuthDataRegistryLocator().lookupAuthDataRegistry();
      assertNotSame(registryA, registryB);
      // Lookup by a's session id still finds a's registry while b is bound.
      assertSame(registryA, AuthDataRegistryInternalHelper.getAuthDataRegistryByClientId(a.getId()));

      AuthData authData = new AuthData("admin", "secret");
      registryB.add(URL, url -> authData);
      assertSame(authData, registryB.get(URL));
      // A provider added for session b is not visible in a's registry.
      assertNull(((AuthDataRegistryInternal) registryA).get(URL));
   }

   @Test
   void providersAreAddedLookedUpRemovedAndListenersTold() {
      // A registry can be obtained from a client id alone, without any HTTP session.
      AuthDataRegistryInternal registry = (AuthDataRegistryInternal)
            AuthDataRegistryInternalHelper.getAuthDataRegistryByClientId("client-1");
      List<String> events = new ArrayList<>();
      registry.addListener(new AuthDataRegistryListener() {
         @Override
         public void authDataAdded(AuthDataRegistryEvent event) {
            // This listener fails on purpose, so the recorded events prove that the next listener
            // is still notified.
            throw new IllegalStateException("a failing listener does not stop the others");
         }

         @Override
         public void authDataRemoved(AuthDataRegistryEvent event) {
         }
      });
      registry.addListener(new AuthDataRegistryListener() {
         @Override
         public void authDataAdded(AuthDataRegistryEvent event) {
            events.add("added " + event.getServiceEndpointUrl());
         }

         @Override
         public void authDataRemoved(AuthDataRegistryEvent event) {
            events.add("removed " + event.getServiceEndpointUrl());
         }
      });
      AuthDataProvider provider = url -> new AuthData("user@" + url, null);
      registry.add(URL, provider);
      assertEquals("user@" + URL, registry.get(URL).getUserName());
      // Removing with a different provider returns false and leaves the entry in place.
      assertFalse(registry.remove(URL, url -> null));
      assertTrue(registry.remove(URL, provider));
      assertNull(registry.get(URL));
      // Once the entry is gone, removing by URL returns false.
      assertFalse(registry.remove(URL));
      registry.add(URL, provider);
      assertTrue(registry.remove(URL));
      // Each add and each remove is reported once, in order, and failed removals report nothing.
      assertEquals(Arrays.asList("added " + URL, "removed " + URL, "added " + URL,
            "removed " + URL), events);

      // A blank URL and a null provider are rejected when adding, and a null provider is also
      // rejected when removing.
      assertThrows(IllegalArgumentException.class, () -> registry.add(" ", provider));
      assertThrows(IllegalArgumentException.class, () -> registry.add(URL, null));
      assertThrows(IllegalArgumentException.class, () -> registry.remove(URL, null));
   }

   @Test
   void authDataRules() throws Exception {
      SamlToken holderOfKey = () -> ConfirmationType.HOLDER_OF_KEY;
      SamlToken bearer = () -> ConfirmationType.BEARER;
      PrivateKey key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();

      // With no token, a blank user name is rejected.
      assertThrows(IllegalArgumentException.class, () -> new AuthData(null, null, "", "pw"));
      // A holder-of-key token needs a private key, while a bearer token can go without one.
      assertThrows(IllegalArgumentException.class, () -> new AuthData(holderOfKey, null));
      assertSame(key, new AuthData(holderOfKey, key).getPrivateKey());
      assertSame(bearer, new AuthData(bearer, null).getToken());

      // Credentials compare by value, and equal instances give equal hash codes.
      assertEquals(new AuthData("admin", "pw"), new AuthData("admin", "pw"));
      assertEquals(new AuthData("admin", "pw").hashCode(), new AuthData("admin", "pw").hashCode());
      assertNotEquals(new AuthData("admin", "pw"), new AuthData("admin", "other"));
      // The same bearer token with an added user name counts as different data.
      assertNotEquals(new AuthData(bearer, null), new AuthData(bearer, null, "admin", null));
   }

   @Test
   void notAuthenticatedErrorCarriesTheLocalizedMessage() {
      IllegalStateException cause = new IllegalStateException("expired");
      // Both constructors give the same fixed message, and the one taking a cause keeps it as the
      // cause.
      assertEquals("The session is not authenticated.", new NotAuthenticatedError().getMessage());
      NotAuthenticatedError withCause = new NotAuthenticatedError(cause);
      assertEquals("The session is not authenticated.", withCause.getMessage());
      assertSame(cause, withCause.getCause());
   }
}
