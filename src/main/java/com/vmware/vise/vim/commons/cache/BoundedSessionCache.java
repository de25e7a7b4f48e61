package com.vmware.vise.vim.commons.cache;

import com.vmware.vise.security.session.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * A special type of cache that allows storing objects related to particular
 * application data and/or UI component within a (per-user) HTTP session, so
 * that an old data will be evicted when the session count reaches the specified
 * limit.
 *
 * The cache provides a thread-safe access to the session-scoped data. However,
 * you may use {@link #getSyncObject(String)} to synchronize a group of related
 * actions that need to execute atomically.
 */
public class BoundedSessionCache implements UserSessionListener {
   // Maximum number of sessions per data id.
   private final int _maxSessions;
   /**
    * For each data id, the sessions holding that data, least recently used first, so the head is
    * evicted first. Guarded by this object's lock, as every method touching it is synchronized.
    */
   private final Map<String /* dataId */, Queue<HttpSession>> _sessionQueueByDataId =
         new HashMap<String, Queue<HttpSession>>();

   /**
    * Creates a new cache with the <code>maxSessions</code> limit.
    */
   public BoundedSessionCache(int maxSessions) {
      if (maxSessions <= 0) {
         throw new IllegalArgumentException(
               "The value of 'maxSessions' argument should be positive.");
      }
      _maxSessions = maxSessions;
   }

   /**
    * Stores an object in the current HTTP session. If an object with the same
    * ID already exists, an old object will be replaced with the new one.
    *
    * @param id ID of an object (e.g. application ID plus data ID or UI
    * component ID)
    * @param data object to store
    */
   public synchronized void setData(String id, Object data) {
      SessionUtil.setData(id, data);

      HttpSession session = SessionUtil.getHttpSession();
      Queue<HttpSession> sessionQueue = _sessionQueueByDataId.get(id);
      if (sessionQueue == null) {
         sessionQueue = new LinkedList<HttpSession>();
         _sessionQueueByDataId.put(id, sessionQueue);
      }

      // Moving the session to the tail marks it most recently used and keeps it in the queue at
      // most once.
      removeSessionFromQueue(sessionQueue, session);
      sessionQueue.add(session);

      // Evicts at most one session per call. That holds the bound because each call adds at most
      // one session.
      evictOldSessionData(id, sessionQueue);
   }

   /**
    * Retrieves an object from the current HTTP session or null if the specified
    * ID couldn't be found in the session map.
    *
    * @param id ID of an object (e.g. application ID plus data ID or UI
    * component ID)
    * @return a stored object
    */
   public synchronized <T> T getData(String id) {
      HttpSession session = SessionUtil.getHttpSession();
      Queue<HttpSession> sessionQueue = _sessionQueueByDataId.get(id);

      // A read also refreshes recency, but only for a session already queued; getData never adds a
      // session to the queue.
      if (sessionQueue != null && removeSessionFromQueue(sessionQueue, session)) {
         sessionQueue.add(session);
      }
      return (T) SessionUtil.getData(id);
   }

   /**
    * Removes an object from the current HTTP session and returns it.
    */
   public synchronized Object removeData(String id) {
      Object data = SessionUtil.<Object>removeData(id);
      HttpSession session = SessionUtil.getHttpSession();
      Queue<HttpSession> sessionQueue = _sessionQueueByDataId.get(id);

      if (sessionQueue != null) {
         removeSessionFromQueue(sessionQueue, session);
         // Empty queues are dropped so the map keeps no ids without sessions.
         if (sessionQueue.isEmpty()) {
            _sessionQueueByDataId.remove(id);
         }
      }

      return data;
   }

   /**
    * Returns the synchronization object for the given key in the current
    * HTTP session.
    *
    * @see SessionUtil#getSyncObject
    */
   public synchronized Object getSyncObject(String syncKey) {
      return SessionUtil.getSyncObject(syncKey, SessionUtil.getHttpSession());
   }
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      // do nothing
   }

   @Override
   public synchronized void sessionEnded(HttpSessionEvent event)
         throws Exception {
      HttpSession session = event.getSession();
      // Note: each session may have multiple data objects, so we iterate over
      // all queues to remove the specified session
      Iterator<Map.Entry<String, Queue<HttpSession>>> queueIterator =
            _sessionQueueByDataId.entrySet().iterator();
      // An ended session is removed from every queue so it no longer counts toward any limit.
      // Emptied queues are removed through the iterator, which is the only way to delete while
      // iterating the entry set.
      while (queueIterator.hasNext()) {
         Map.Entry<String, Queue<HttpSession>> sessionQueueEntry =
               queueIterator.next();
         Queue<HttpSession> sessionQueue = sessionQueueEntry.getValue();
         removeSessionFromQueue(sessionQueue, session);
         if (sessionQueue.isEmpty()) {
            queueIterator.remove();
         }
      }
   }

   private void evictOldSessionData(String dataId,
         Queue<HttpSession> sessionQueue) {

      // For example, with maxSessions 2, a third session storing the id pushes out the least
      // recently used one. The data is removed from that older session, not from the caller's.
      if (sessionQueue.size() > _maxSessions) {
         HttpSession session = sessionQueue.remove();
         if (sessionQueue.isEmpty()) {
            _sessionQueueByDataId.remove(dataId);
         }
         SessionUtil.<Object>removeData(dataId, session);
      }
   }

   private boolean removeSessionFromQueue(
         Queue<HttpSession> sessionQueue,
         HttpSession session) {

      boolean removed = false;
      // Sessions are matched by id, not by reference, and only the first match is removed.
      String sessionId = session.getId();
      Iterator<HttpSession> sessionIterator = sessionQueue.iterator();

      // Session ID should never be null, but check for it to be sure
      if (sessionId != null) {
         while (sessionIterator.hasNext()) {
            HttpSession currentSession = sessionIterator.next();
            if (sessionId.equals(currentSession.getId())) {
               sessionIterator.remove();
               removed = true;
               break;
            }
         }
      } else {
         while (sessionIterator.hasNext()) {
            HttpSession currentSession = sessionIterator.next();
            if (currentSession.getId() == null) {
               sessionIterator.remove();
               removed = true;
               break;
            }
         }
      }
      return removed;
   }
}
