/*
 * Stand-in for VMware's VMOMI type VmodlType (the maker's code, not
 * available): a VMODL type name bound to its Java class.
 */
package com.vmware.vim.vmomi.core.types;

public class VmodlType {

   private final Class<?> _typeClass;

   VmodlType(Class<?> typeClass) {
      _typeClass = typeClass;
   }

   @SuppressWarnings("unchecked")
   public <T> Class<T> getTypeClass() {
      return (Class<T>) _typeClass;
   }
}
