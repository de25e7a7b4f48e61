/*
 * Checks that VmomiFutureWrapper, once its wrapped future completes by value, by exception or by
 * cancel, passes an invocation context to its callback a single time. After that it answers from
 * the future named in the context the callback returns. Wrappers come from wrap, whose callback
 * records every context it receives in _calls, so the tests count callback runs by that list's
 * size. SettableFuture plays the future the VMOMI runtime would complete, and _greeter with _hello
 * supply the managed object and method each context carries.
 */
package com.vmware.vise.vim.commons.vmomi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vise.vim.commons.util.VimOpIdUtil;
import com.vmware.vise.vim.commons.vmomi.VmomiFutureInvocationCallback.VmomiFutureInvocationContext;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class VmomiFutureWrapperTest {

   /** A future completed by whoever calls set, as the VMOMI runtime would. */
   static class SettableFuture<T> extends CompletableFuture<T> implements Future<T> {
      @Override
      public void set(T result) {
         complete(result);
      }

      @Override
      public void set() {
         complete(null);
      }

      @Override
      public void setException(Exception e) {
         completeExceptionally(e);
      }
   }

   private final Greeter _greeter = Client.Factory.createClient(URI.create("https://vc.test/sdk"),
         Greeter.Version1.class).createStub(Greeter.class, "greeter-1");
   private final Method _hello = Greeter.class.getMethod("hello", String.class);
   private final List<VmomiFutureInvocationContext<String>> _calls = new ArrayList<>();

   /**
    * Exists only to declare the NoSuchMethodException that the _hello field initializer can throw;
    * without it the class would not compile.
    */
   VmomiFutureWrapperTest() throws NoSuchMethodException {
   }

   /**
    * The callback records the context and returns a new one for next, with the same managed
    * object, method and arguments, so after the first completion the wrapper is expected to follow
    * next; passing one future as both arguments keeps it on that future.
    */
   private VmomiFutureWrapper<String> wrap(Future<String> future, Future<String> next) {
      return new VmomiFutureWrapper<>(future, _greeter, _hello, new Object[] { "Ann" }, ctx -> {
         _calls.add(ctx);
         return new VmomiFutureInvocationContext<>(next, ctx.getManagedObject(), ctx.getMethod(),
               ctx.getArgs());
      });
   }

   @Test
   void setRunsTheCallbackOnceAndMovesToTheNextFuture() throws Exception {
      SettableFuture<String> first = new SettableFuture<>();
      SettableFuture<String> next = new SettableFuture<>();
      VmomiFutureWrapper<String> wrapper = wrap(first, next);
      assertFalse(wrapper.isDone());
      wrapper.set("hello");
      assertEquals("hello", first.get());
      assertEquals(1, _calls.size());
      assertSame(first, _calls.get(0).getFuture());
      assertEquals("Ann", _calls.get(0).getArgs()[0]);

      // first is done but next is still pending, so false here shows the wrapper has switched
      // futures.
      assertFalse(wrapper.isDone()); // now the next future's state
      wrapper.set("again");
      assertEquals("again", wrapper.get());
      // Completing next runs no second callback, so the count stays at 1.
      assertEquals(1, _calls.size());
   }

   @Test
   void exceptionsAndCancelRunTheCallbackToo() throws Exception {
      SettableFuture<String> failing = new SettableFuture<>();
      VmomiFutureWrapper<String> wrapper = wrap(failing, failing);
      wrapper.setException(new IllegalStateException("boom"));
      assertThrows(ExecutionException.class, wrapper::get);
      assertEquals(1, _calls.size());

      SettableFuture<Void> none = new SettableFuture<>();
      // With null arguments and a null callback, set() is still expected to complete the wrapped
      // future.
      new VmomiFutureWrapper<>(none, _greeter, _hello, null, null).set();
      assertTrue(none.isDone());

      VimOpIdUtil.assignOpId(_greeter, "op-cancel");
      SettableFuture<String> pending = new SettableFuture<>();
      VmomiFutureWrapper<String> cancelled = wrap(pending, pending);
      assertTrue(cancelled.cancel(true));
      assertTrue(cancelled.isCancelled());
      // One run comes from setException and one from cancel; the wrapper with no callback adds
      // none.
      assertEquals(2, _calls.size());
   }
}
