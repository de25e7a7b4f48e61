/*
 * Stand-in for the VMODL server (vCenter), which is not rebuilt: the host
 * registers an in-process object for an endpoint and managed object id; it
 * receives each call made through a stub of that object, with the request
 * context that the call sent.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.vmomi.core.RequestContext;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InProcessServer {

   /** The server side of a managed object. */
   public interface ServerObject {
      Object invoke(Method method, Object[] args, RequestContext requestContext)
            throws Exception;
   }

   private static final Map<String, ServerObject> _objects = new ConcurrentHashMap<>();

   private InProcessServer() {
   }

   public static void register(URI endpoint, String moId, ServerObject object) {
      _objects.put(endpoint + "#" + moId, object);
   }

   static ServerObject lookup(URI endpoint, String moId) {
      return _objects.get(endpoint + "#" + moId);
   }
}
