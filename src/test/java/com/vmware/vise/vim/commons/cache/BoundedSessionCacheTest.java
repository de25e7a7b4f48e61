/*
 * Exercises BoundedSessionCache, which keys its data by the HTTP session bound to the current
 * thread through SessionUtil rather than by a parameter. The helpers bind the session before each
 * call, and the after hook unbinds it so later tests start with no session. The tests cover
 * eviction of the least recently used session, removal of ended sessions and per-session lock
 * objects.
 */
package com.vmware.vise.vim.commons.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class BoundedSessionCacheTest {

   private final HttpSession _a = new MockHttpSession();
   private final HttpSession _b = new MockHttpSession();
   private final HttpSession _c = new MockHttpSession();

   @AfterEach
   void unbind() {
      SessionUtil.bindHttpSession(null);
   }

   /**
    * The session is bound before every call because the cache reads it from the thread, not from
    * an argument.
    */
   private static void set(BoundedSessionCache cache, HttpSession session, Object data) {
      SessionUtil.bindHttpSession(session);
      cache.setData("data", data);
   }

   private static Object get(BoundedSessionCache cache, HttpSession session) {
      SessionUtil.bindHttpSession(session);
      return cache.getData("data");
   }

   @Test
   void keepsDataPerSessionAndEvictsTheLeastRecentlyUsed() {
      // Room for two sessions.
      BoundedSessionCache cache = new BoundedSessionCache(2);
      set(cache, _a, "a");
      set(cache, _b, "b");
      // Reading a makes it the most recently used, which leaves b as the least recently used.
      assertEquals("a", get(cache, _a));
      set(cache, _c, "c");
      // Adding c to the full cache evicts b, the least recently used, not a, which was stored
      // first.
      assertNull(get(cache, _b));
      assertEquals("a", get(cache, _a));
      assertEquals("c", get(cache, _c));

      SessionUtil.bindHttpSession(_c);
      // removeData hands back the removed value, and a later read finds nothing.
      assertEquals("c", cache.removeData("data"));
      assertNull(cache.getData("data"));
   }

   @Test
   void endedSessionsLeaveTheQueue() throws Exception {
      BoundedSessionCache cache = new BoundedSessionCache(2);
      set(cache, _a, "a");
      set(cache, _b, "b");
      get(cache, _a);
      // Ending a's session takes it out of the queue, so c fits without evicting b.
      cache.sessionEnded(new HttpSessionEvent(_a));
      set(cache, _c, "c");
      assertEquals("b", get(cache, _b));
      assertEquals("c", get(cache, _c));
   }

   @Test
   void syncObjectsAreKeptPerSessionAndKey() {
      BoundedSessionCache cache = new BoundedSessionCache(1);
      SessionUtil.bindHttpSession(_a);
      Object lock = cache.getSyncObject("k");
      // The same session and key give the same lock object each time; another key or another
      // session gives a different one.
      assertSame(lock, cache.getSyncObject("k"));
      assertNotSame(lock, cache.getSyncObject("other"));
      SessionUtil.bindHttpSession(_b);
      assertNotSame(lock, cache.getSyncObject("k"));

      // A capacity of zero is rejected, so at least one session must fit.
      assertThrows(IllegalArgumentException.class, () -> new BoundedSessionCache(0));
   }
}
