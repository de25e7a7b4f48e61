/*
 * Stand-in for VMware's VMOMI client interface ResultInterceptor (the maker's
 * code, not available): sees each call's result, server fault or failure and
 * gives back what the caller gets.
 */
package com.vmware.vim.vmomi.client.ext;

public interface ResultInterceptor {

   Object handleReturnVal(Object returnVal, InvocationContext invCtx);

   Exception handleSoapFault(Exception fault, InvocationContext invCtx);

   Exception handleException(Exception clientEx, InvocationContext invCtx);
}
