/*
 * Stand-in for VMware's VMODL binding type vmodl.ManagedObject (the maker's
 * code, not available): the base of every managed-object interface; the
 * stubs made by com.vmware.vim.vmomi.client.Client implement it.
 */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
}
