/*
 * Stand-in for VMware's VMOMI interface VmodlTypeMap (the maker's code, not
 * available): finds the VMODL type of a (wsdl) type name.
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlTypeMap {

   /**
    * @return the type of that name, or {@code null} for an unknown name
    */
   VmodlType getVmodlType(String wsdlName);

   class Factory {
      /**
       * @return the type map of the global context
       */
      public static VmodlTypeMap getTypeMap() {
         return VmodlContext.getContext().getVmodlTypeMap();
      }
   }
}
