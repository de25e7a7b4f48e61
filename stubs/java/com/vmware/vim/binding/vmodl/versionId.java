/*
 * Stand-in for VMware's VMODL binding annotation vmodl.versionId (the maker's
 * code, not available): marks a class as a VMODL version and names its id.
 */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface versionId {

   String value();
}
