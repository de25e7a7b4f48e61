/*
 * Stand-in for VMware's VMOMI client interface RequestContextProvider (the
 * maker's code, not available): gives the request context a call sends.
 */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.core.RequestContext;

public interface RequestContextProvider {

   RequestContext getRequestContext(InvocationContext invCtx);
}
