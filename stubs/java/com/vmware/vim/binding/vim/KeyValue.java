/*
 * Stand-in for VMware's vim binding type vim.KeyValue (the maker's code, not
 * available): a string key with a string value, in public fields that
 * MessageResolver reads by reflection.
 */
package com.vmware.vim.binding.vim;

public class KeyValue {

   public String key;

   public String value;
}
