package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.lang.reflect.Method;

import org.apache.commons.lang.Validate;

/**
 * Interface for callback handling on Vmomi future result.
 *
 */
public interface VmomiFutureInvocationCallback<T> {

   /**
    * The context for the future callback invocation.
    */
   class VmomiFutureInvocationContext<T> {
      /**
       * Describes one vmodl invocation. The callback may hand back a new context that replaces
       * this one.
       */
      private final Future<T> _future;
      private final ManagedObject _managedObject;
      private final Method _method;
      private final Object[] _args;

      public VmomiFutureInvocationContext(Future<T> future, ManagedObject managedObject,
                                          Method method, Object[] args) {
         // args is not checked and may be null, for example for methods without arguments.
         Validate.notNull(future);
         Validate.notNull(managedObject);
         Validate.notNull(method);
         _future = future;
         _managedObject = managedObject;
         _method = method;
         // The array is stored as given, not copied, so later changes by the caller show through
         // getArgs.
         _args = args;
      }

      /**
       * @return the {@link com.vmware.vim.vmomi.core.Future} being invoked
       */
      public Future<T> getFuture() {
         return _future;
      }

      /**
       * @return the managedObject on which the vmodl method is invoked
       */
      public ManagedObject getManagedObject() {
         return _managedObject;
      }

      /**
       * @return the Method getting invoked on the managed object
       */
      public Method getMethod() {
         return _method;
      }

      /**
       * @return the arguments of the vmodl method invocation
       */
      public Object[] getArgs() {
         // Returns the stored array itself, which may be null.
         return _args;
      }
   }

   /**
    * Callback method that is called when the vmodl method has been invoked,
    * and {@code set} method of the encapsulated future has been called.
    * <p>
    * Implementations of this method might want to wait for the future to complete,
    * dispose resources associated with the vmomi method invocation, and to move
    * to the next future of a sequence of futures (e.g. when downloading a file).
    * </p>
    *
    * @param context the invocation context associated with the vmodl method invocation.
    * Contains the future, the managed object on which the method was invoked, the method itself,
    * and the method arguments.
    * @return the next future to wait for.
    */
   VmomiFutureInvocationContext<T> invocationDone(VmomiFutureInvocationContext<T> context);
}
