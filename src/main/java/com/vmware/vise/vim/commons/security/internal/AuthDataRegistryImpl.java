/*
 * Keeps one AuthDataProvider per endpoint URL and asks that provider for AuthData on each lookup,
 * so nothing is cached here. Each add, and each remove that actually deletes a mapping, updates
 * the map first and then tells listeners. Listeners sit in a separately locked list that is copied
 * before notifying, so callbacks run outside the lock. A listener that throws an Exception is
 * logged and does not stop later listeners or fail the caller.
 */
package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.AuthDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthDataRegistryImpl implements AuthDataRegistryInternal {

   private static final Log _logger = LogFactory.getLog(AuthDataRegistryImpl.class);

   private static enum EventType {
      ADD,
      REMOVE
   }


   /**
    * ConcurrentMap makes put, remove and the conditional remove(key, value) atomic without extra
    * locking.
    */
   private final ConcurrentMap<String, AuthDataProvider> _authDataProviderMap = new ConcurrentHashMap<String, AuthDataProvider>();

   /**
    * Every access is synchronized on this list. Duplicates are allowed, so a listener added twice
    * is notified twice.
    */
   private final List<AuthDataRegistryListener> _listeners = new ArrayList<AuthDataRegistryListener>();

   /**
    * Blank covers null, empty and whitespace-only values, so " " is rejected just like null.
    */
   private void validateServiceEndpointUrl(String serviceEndpointUrl) {
      if (StringUtils.isBlank(serviceEndpointUrl)) {
         throw new IllegalArgumentException(
            "The serviceEndpointUrl shouldn't be null or whitespace");
      }
   }

   @Override
   public void add(String serviceEndpointUrl,
         AuthDataProvider authDataProvider) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (authDataProvider == null) {
         throw new IllegalArgumentException(
            "The authDataProvider shouldn't be null");
      }

      _authDataProviderMap.put(serviceEndpointUrl, authDataProvider);
      // ADD fires even when an existing provider was replaced; the old provider gets no REMOVE
      // event.
      notifyListeners(serviceEndpointUrl, authDataProvider, EventType.ADD);
   }

   @Override
   public AuthData get(String serviceEndpointUrl) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      final AuthDataProvider authDataProvider =
            _authDataProviderMap.get(serviceEndpointUrl);
      // An unknown URL returns null without calling any provider.
      if (authDataProvider == null) {
         return null;
      }

      return authDataProvider.getAuthData(serviceEndpointUrl);
   }

   @Override
   public boolean remove(String serviceEndpointUrl) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      final AuthDataProvider authDataProvider =
            _authDataProviderMap.remove(serviceEndpointUrl);
      // Listeners hear only about real removals; an unmapped URL returns false silently.
      if (authDataProvider != null) {
         notifyListeners(serviceEndpointUrl, authDataProvider, EventType.REMOVE);
         return true;
      }
      return false;
   }

   @Override
   public boolean remove(String serviceEndpointUrl,
         AuthDataProvider expectedValue) {
      validateServiceEndpointUrl(serviceEndpointUrl);
      if (expectedValue == null) {
         throw new IllegalArgumentException(
            "The expectedValue shouldn't be null");
      }

      // Matches by equals. If the URL was meanwhile remapped to a different provider, nothing is
      // removed and no event fires.
      final boolean removed =
         _authDataProviderMap.remove(serviceEndpointUrl, expectedValue);
      if (removed) {
         notifyListeners(serviceEndpointUrl, expectedValue, EventType.REMOVE);
      }
      return removed;
   }

   @Override
   public void addListener(AuthDataRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("The listener shouldn't be null");
      }

      synchronized (_listeners) {
         _listeners.add(listener);
      }
   }

   @Override
   public void removeListener(AuthDataRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("The listener shouldn't be null");
      }

      synchronized (_listeners) {
         // Removes only the first equal entry; an unregistered listener is ignored.
         _listeners.remove(listener);
      }
   }

   private List<AuthDataRegistryListener> copyListeners() {
      final List<AuthDataRegistryListener> copy;
      synchronized (_listeners) {
         // The shared empty list avoids an allocation when nobody listens.
         if (_listeners.isEmpty()) {
            copy = Collections.emptyList();
         } else {
            copy = new ArrayList<AuthDataRegistryListener>(_listeners);
         }
      }

      return copy;
   }

   private void notifyListeners(String serviceEndpointUrl,
         AuthDataProvider authProvider, EventType eventType) {
      final List<AuthDataRegistryListener> listeners = copyListeners();
      // One event is built per change and shared by all listeners.
      final AuthDataRegistryEvent event =  new AuthDataRegistryEvent(this, serviceEndpointUrl, authProvider);

      for (AuthDataRegistryListener listener : listeners) {
         try {
            switch (eventType) {
            case ADD:
               listener.authDataAdded(event);
               break;
            case REMOVE:
               listener.authDataRemoved(event);
               break;
             default:
               throw new UnsupportedOperationException("Unsupported event type: " + eventType);
            }
         } catch (Exception e) {
            _logger.error(
               AuthDataRegistryListener.class.getSimpleName()
                  + " invocation failed",
               e);
         }
      }
   }
}
