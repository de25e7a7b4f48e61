/*
 * Stand-in for VMware's VMOMI core class RequestContextImpl (the maker's code,
 * not available).
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.RequestContext;

import java.util.HashMap;

public class RequestContextImpl extends HashMap<String, Object> implements RequestContext {

   private static final long serialVersionUID = 1L;

   @Override
   public RequestContextImpl clone() {
      return (RequestContextImpl) super.clone();
   }
}
