package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.vim.commons.vmomi.VmomiFutureInvocationCallback.VmomiFutureInvocationContext;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;

/**
 * Wrapper for {@link Future} instances that acquired by a call to a vmodl
 * method.
 * <p>
 * The wrapper executes a callback that does some cleanup after the value of the future
 * has been set.
 * </p>
 *
 */
public class VmomiFutureWrapper<T> implements Future<T> {
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   /**
    * volatile because the callback swaps the context on whichever thread completes the future,
    * while other threads read it through the getters.
    */
   private volatile VmomiFutureInvocationContext<T> _context;
   private final VmomiFutureInvocationCallback<T> _callback;
   /**
    * Makes invocationDone run at most once, even if set, setException and cancel race or are all
    * called.
    */
   private final AtomicBoolean _alreadyInvokedCallback = new AtomicBoolean(false);

   /**
    * Create a new wrapper from the passed {@code originalFuture}.
    *
    * @param originalFuture the originally acquired Future from Vmomi, any calls
    * to {@code this} will be delegated to this future instance.
    * @param managedObject the managedObject on which the vmodl method is to be invoked.
    * @param method the vmomi method to be invoked.
    * @param args arguments used for the invoked {@code method}, if any.
    * @param callback the callback whose {@code invocationDone} method is to be executed
    * after the vmodl method has completed.
    */
   public VmomiFutureWrapper(
            @Nonnull Future<T> originalFuture, @Nonnull ManagedObject managedObject,
            @Nonnull Method method, @Nullable Object[] args,
            @Nullable VmomiFutureInvocationCallback<T> callback) {

      _context = new VmomiFutureInvocationContext<T>(
                  originalFuture, managedObject, method, args);
      _callback = callback;
   }


   private void invokeCallback() {
      if (_callback == null) {
         return;
      }

      boolean success = _alreadyInvokedCallback.compareAndSet(false, true);
      if (success) {
         // The returned context becomes the one all later delegation uses, so the callback must
         // not return null. Otherwise every later getFuture call on this wrapper throws
         // NullPointerException.
         VmomiFutureInvocationContext<T> newContext = _callback.invocationDone(_context);
         _context = newContext;
      }
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // Read before cancelling, so the opId and method are logged from the context as it was
      // before the callback replaces it.
      String opId = getOpIdFromRequestContext();

      _opIdLogger.warn("Canceling invocation of method "
            + _context.getMethod() + " for opId " + opId);

      // The underlying future is cancelled first, so the callback sees it in its cancelled state.
      boolean cancelled = _context.getFuture().cancel(mayInterruptIfRunning);
      invokeCallback();

      return cancelled;
   }

   @Override
   public boolean isCancelled() {
      return _context.getFuture().isCancelled();
   }

   @Override
   public boolean isDone() {
      return _context.getFuture().isDone();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return _context.getFuture().get();
   }

   @Override
   public T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      return _context.getFuture().get(timeout, unit);
   }

   @Override
   public void set(T result) {
      // finally makes the callback run even when setting the value throws.
      try {
         _context.getFuture().set(result);
      } finally {
         invokeCallback();
      }
   }

   @Override
   public void set() {
      try {
         _context.getFuture().set();
      } finally {
         invokeCallback();
      }
   }

   @Override
   public void setException(Exception e) {
      try {
         _context.getFuture().setException(e);
      } finally {
         invokeCallback();
      }
   }

   /**
    * @return the operationId associated with the method
    * invoked on the underlying vmomi method.
    */
   @Nullable
   private String getOpIdFromRequestContext() {
      // Assumes the managed object is also a Stub; any other object fails with ClassCastException.
      Stub stub = (Stub) _context.getManagedObject();
      RequestContext reqContext = stub._getRequestContext();
      return (String) reqContext.get("operationID");
   }
}
