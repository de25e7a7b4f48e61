/*
 * Stand-in for VMware's VMOMI core interface Future (the maker's code, not
 * available): the result of an asynchronous call, completed by the runtime.
 */
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {

   void set(T result);

   void set();

   void setException(Exception e);
}
