/*
 * Stand-in for VMware's VMOMI core interface Stub (the maker's code, not
 * available): every stub made by a Client implements it, to carry the
 * request context that its calls send.
 */
package com.vmware.vim.vmomi.core;

public interface Stub {

   RequestContext _getRequestContext();

   void _setRequestContext(RequestContext requestContext);
}
