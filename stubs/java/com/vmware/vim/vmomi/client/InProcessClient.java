/*
 * Stand-in for VMware's VMOMI client implementation (the maker's code, not
 * available). Each call on a stub builds an InvocationContext, asks the
 * configuration's RequestContextProvider for the request context to send (or
 * takes the stub's own), runs the InvocationInterceptor, sends the call with
 * that request context to the InProcessServer object, and passes the result
 * or the failure through the ResultInterceptor.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.InvokedMethod;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

class InProcessClient implements Client {

   private final ProtocolBinding _binding;
   private final ClientConfiguration _config;
   private volatile boolean _shutdown;

   InProcessClient(URI endpoint, ClientConfiguration config) {
      _binding = () -> endpoint;
      _config = config;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return createStub(clazz, moRef.getValue());
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
      return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(),
            new Class<?>[] { clazz, Stub.class }, new StubHandler(moId)));
   }

   @Override
   public ProtocolBinding getBinding() {
      return _binding;
   }

   @Override
   public void shutdown() {
      _shutdown = true;
   }

   private class StubHandler implements InvocationHandler {
      private final String _moId;
      private volatile RequestContext _requestContext;

      StubHandler(String moId) {
         _moId = moId;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
            case "_getRequestContext":
               return _requestContext;
            case "_setRequestContext":
               _requestContext = (RequestContext) args[0];
               return null;
            case "toString":
               return "stub " + _moId + " at " + _binding.getEndpointUri();
            case "hashCode":
               return System.identityHashCode(proxy);
            case "equals":
               return proxy == args[0];
            default:
               return call(method, args);
         }
      }

      private Object call(Method method, Object[] args) throws Exception {
         if (_shutdown) {
            throw new IllegalStateException("The client is shut down");
         }
         Context invCtx = new Context(method, _requestContext);
         InvocationInterceptor interceptor = _config.getInvocationInterceptor();
         RequestContextProvider provider = _config.getRequestContextProvider();
         ResultInterceptor resultInterceptor = _config.getResulInterceptor();
         // the request context first, so that the interceptor sees the call's operation id
         RequestContext reqCtx =
               provider != null ? provider.getRequestContext(invCtx) : _requestContext;
         if (interceptor != null) {
            interceptor.beginInvocation(invCtx);
         }
         Object result;
         try {
            InProcessServer.ServerObject target =
                  InProcessServer.lookup(_binding.getEndpointUri(), _moId);
            if (target == null) {
               throw new ConnectException("No managed object " + _moId + " at "
                     + _binding.getEndpointUri());
            }
            result = target.invoke(method, args, reqCtx);
         } catch (RuntimeFault fault) {
            complete(interceptor, invCtx, false);
            throw resultInterceptor == null ? fault
                  : resultInterceptor.handleSoapFault(fault, invCtx);
         } catch (Exception e) {
            complete(interceptor, invCtx, false);
            throw resultInterceptor == null ? e
                  : resultInterceptor.handleException(e, invCtx);
         }
         complete(interceptor, invCtx, true);
         return resultInterceptor == null ? result
               : resultInterceptor.handleReturnVal(result, invCtx);
      }

      private void complete(InvocationInterceptor interceptor, Context invCtx, boolean status) {
         if (interceptor != null) {
            interceptor.completeInvocation(invCtx, status);
         }
      }
   }

   private class Context implements InvocationContext {
      private final InvokedMethod _method;
      private final RequestContext _stubRequestContext;
      private final Map<String, Object> _objects = new HashMap<>();

      Context(Method method, RequestContext stubRequestContext) {
         _method = new InvokedMethod(method);
         _stubRequestContext = stubRequestContext;
      }

      @Override
      public ProtocolBinding getBinding() {
         return _binding;
      }

      @Override
      public RequestContext getStubRequestContext() {
         return _stubRequestContext;
      }

      @Override
      public void putInvocationContextObject(String key, Object value) {
         _objects.put(key, value);
      }

      @Override
      public Object getInvocationContextObject(String key) {
         return _objects.get(key);
      }

      @Override
      public InvokedMethod getMethod() {
         return _method;
      }

      @Override
      public InetSocketAddress getLocalAddress() {
         return null; // in-process: no socket
      }

      @Override
      public InetSocketAddress getRemoteAddress() {
         URI uri = _binding.getEndpointUri();
         int port = uri.getPort() >= 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
         return InetSocketAddress.createUnresolved(uri.getHost(), port);
      }
   }
}
