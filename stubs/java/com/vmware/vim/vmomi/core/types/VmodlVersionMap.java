/*
 * Stand-in for VMware's VMOMI interface VmodlVersionMap (the maker's code, not
 * available): a class is a VMODL version when it carries @versionId.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.versionId;

public interface VmodlVersionMap {

   /**
    * @return the version of that class, or {@code null} if it is not a version
    */
   VmodlVersion getVersion(Class<?> versionClass);

   class Factory {
      public static VmodlVersionMap getVmodlVersionMap() {
         return versionClass -> {
            versionId id = versionClass.getAnnotation(versionId.class);
            return id == null ? null : new VmodlVersion(id.value());
         };
      }
   }
}
