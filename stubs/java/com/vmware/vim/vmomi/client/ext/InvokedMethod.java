/*
 * Stand-in for the method descriptor of VMware's VMOMI InvocationContext (the
 * maker's code, not available): the Java method being called.
 */
package com.vmware.vim.vmomi.client.ext;

import java.lang.reflect.Method;

public class InvokedMethod {

   private final Method _method;

   public InvokedMethod(Method method) {
      _method = method;
   }

   public Method getMethod() {
      return _method;
   }
}
