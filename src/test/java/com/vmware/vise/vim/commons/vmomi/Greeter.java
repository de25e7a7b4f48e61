package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.versionId;

/**
 * A managed-object type of the tests, resolved by VMODL contexts as "Greeter".
 */
public interface Greeter extends ManagedObject {

   /**
    * The in-process server in ClientTest answers "Hello " plus the name.
    */
   String hello(String name);

   /** A VMODL version of the tests. */
   @versionId("test.version.1")
   interface Version1 {
   }
}
