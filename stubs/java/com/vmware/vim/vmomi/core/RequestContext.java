/*
 * Stand-in for VMware's VMOMI core interface RequestContext (the maker's code,
 * not available): the name/value pairs sent with a call, such as "operationID".
 */
package com.vmware.vim.vmomi.core;

import java.util.Map;

public interface RequestContext extends Map<String, Object> {

   RequestContext clone();
}
