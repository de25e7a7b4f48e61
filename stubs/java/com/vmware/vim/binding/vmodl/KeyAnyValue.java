/*
 * Stand-in for VMware's VMODL binding type vmodl.KeyAnyValue (the maker's code,
 * not available): a key with a value of any type, as used for message arguments.
 */
package com.vmware.vim.binding.vmodl;

public interface KeyAnyValue {

   String getKey();

   void setKey(String key);

   Object getValue();

   void setValue(Object value);
}
