/*
 * Stand-in for VMware's VMOMI client interface ClientConfiguration (the
 * maker's code, not available): the extension points a client runs on each
 * call. The getter keeps the name the callers spell, getResulInterceptor.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

public interface ClientConfiguration {

   RequestContextProvider getRequestContextProvider();

   void setRequestContextProvider(RequestContextProvider provider);

   InvocationInterceptor getInvocationInterceptor();

   void setInvocationInterceptor(InvocationInterceptor interceptor);

   ResultInterceptor getResulInterceptor();

   void setResultInterceptor(ResultInterceptor interceptor);
}
