/*
 * Stand-in for VMware's VMOMI class VmodlVersion (the maker's code, not
 * available): a VMODL version, known by its version id.
 */
package com.vmware.vim.vmomi.core.types;

public class VmodlVersion {

   private final String _versionId;

   VmodlVersion(String versionId) {
      _versionId = versionId;
   }

   public String getVersionId() {
      return _versionId;
   }
}
