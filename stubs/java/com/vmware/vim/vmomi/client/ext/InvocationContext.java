/*
 * Stand-in for VMware's VMOMI client interface InvocationContext (the maker's
 * code, not available): what one call through a stub knows of itself.
 */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.core.RequestContext;

import java.net.InetSocketAddress;

public interface InvocationContext {

   ProtocolBinding getBinding();

   /** @return the request context set on the stub, or {@code null} */
   RequestContext getStubRequestContext();

   void putInvocationContextObject(String key, Object value);

   Object getInvocationContextObject(String key);

   InvokedMethod getMethod();

   InetSocketAddress getLocalAddress();

   InetSocketAddress getRemoteAddress();
}
