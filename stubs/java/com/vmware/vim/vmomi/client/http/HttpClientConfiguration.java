/*
 * Stand-in for VMware's VMOMI client interface HttpClientConfiguration (the
 * maker's code, not available): the configuration of a client over HTTP.
 */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

public interface HttpClientConfiguration extends ClientConfiguration {

   class Factory {
      public static HttpClientConfiguration newInstance() {
         return new Impl();
      }
   }

   class Impl implements HttpClientConfiguration {
      private RequestContextProvider _requestContextProvider;
      private InvocationInterceptor _invocationInterceptor;
      private ResultInterceptor _resultInterceptor;

      @Override
      public RequestContextProvider getRequestContextProvider() {
         return _requestContextProvider;
      }

      @Override
      public void setRequestContextProvider(RequestContextProvider provider) {
         _requestContextProvider = provider;
      }

      @Override
      public InvocationInterceptor getInvocationInterceptor() {
         return _invocationInterceptor;
      }

      @Override
      public void setInvocationInterceptor(InvocationInterceptor interceptor) {
         _invocationInterceptor = interceptor;
      }

      @Override
      public ResultInterceptor getResulInterceptor() {
         return _resultInterceptor;
      }

      @Override
      public void setResultInterceptor(ResultInterceptor interceptor) {
         _resultInterceptor = interceptor;
      }
   }
}
