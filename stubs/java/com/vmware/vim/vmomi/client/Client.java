/*
 * Stand-in for VMware's VMOMI client interface Client (the maker's code, not
 * available). A client made by the Factory is bound to its endpoint URI; its
 * stubs deliver their calls to the objects registered for that endpoint with
 * InProcessServer, the stand-in for the VMODL server (vCenter).
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;

public interface Client {

   <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef);

   <T extends ManagedObject> T createStub(Class<T> clazz, String negotiatedMoId);

   ProtocolBinding getBinding();

   /**
    * Ends the client; calls made through its stubs after it fail.
    */
   void shutdown();

   class Factory {

      public static Client createClient(URI uri, Class<?> version) {
         return createClient(uri, version, HttpClientConfiguration.Factory.newInstance());
      }

      public static Client createClient(URI uri, Class<?> version, ClientConfiguration config) {
         return new InProcessClient(uri, config);
      }

      public static Client createClient(URI uri, Class<?> version, VmodlContext vmodlContext,
            ClientConfiguration config) {
         return new InProcessClient(uri, config);
      }
   }
}
