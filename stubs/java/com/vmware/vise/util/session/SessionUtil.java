/*
 * Stand-in for the vise platform's SessionUtil (the maker's code, not
 * available). The host binds the HTTP session of a request to its thread
 * (bindHttpSession, a request filter's part in the real platform); data is
 * kept per client, whose id is the session's id.
 */
package com.vmware.vise.util.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class SessionUtil {

   private static final ThreadLocal<HttpSession> _currentSession = new ThreadLocal<>();
   private static final Map<String, Map<String, Object>> _dataByClientId =
         new ConcurrentHashMap<>();
   private static final Map<String, Object> _syncObjects = new ConcurrentHashMap<>();

   /**
    * Binds a session to the current thread; {@code null} unbinds it.
    */
   public static void bindHttpSession(HttpSession session) {
      _currentSession.set(session);
   }

   /** @return the session bound to the current thread, or {@code null} */
   public static HttpSession getHttpSession() {
      return _currentSession.get();
   }

   public static String getClientId(HttpSession session) {
      return session.getId();
   }

   public static <T> T getData(String key) {
      return getData(key, currentClientId());
   }

   @SuppressWarnings("unchecked")
   public static <T> T getData(String key, String clientId) {
      return (T) data(clientId).get(key);
   }

   /** A {@code null} value removes the key, as a session attribute would. */
   public static void setData(String key, Object value) {
      if (value == null) {
         data(currentClientId()).remove(key);
      } else {
         data(currentClientId()).put(key, value);
      }
   }

   /**
    * @return the value now stored under the key: the existing one, else {@code value}
    */
   public static Object setDataIfAbsent(String key, Object value, String clientId) {
      Object existing = data(clientId).putIfAbsent(key, value);
      return existing != null ? existing : value;
   }

   public static <T> T removeData(String key) {
      return removeData(key, requireSession());
   }

   @SuppressWarnings("unchecked")
   public static <T> T removeData(String key, HttpSession session) {
      return (T) data(getClientId(session)).remove(key);
   }

   /** @return the same lock object for the same key and session */
   public static Object getSyncObject(String key, HttpSession session) {
      return _syncObjects.computeIfAbsent(getClientId(session) + "#" + key, k -> new Object());
   }

   private static Map<String, Object> data(String clientId) {
      return _dataByClientId.computeIfAbsent(clientId, id -> new ConcurrentHashMap<>());
   }

   private static String currentClientId() {
      return getClientId(requireSession());
   }

   private static HttpSession requireSession() {
      HttpSession session = getHttpSession();
      if (session == null) {
         throw new IllegalStateException("No HTTP session is bound to the current thread");
      }
      return session;
   }
}
