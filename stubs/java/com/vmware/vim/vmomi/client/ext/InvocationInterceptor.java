/*
 * Stand-in for VMware's VMOMI client interface InvocationInterceptor (the
 * maker's code, not available): called before and after each call.
 */
package com.vmware.vim.vmomi.client.ext;

public interface InvocationInterceptor {

   void beginInvocation(InvocationContext invCtx);

   void completeInvocation(InvocationContext invCtx, boolean completionStatus);
}
