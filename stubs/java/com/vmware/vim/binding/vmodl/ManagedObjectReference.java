/*
 * Stand-in for VMware's VMODL binding type vmodl.ManagedObjectReference (the
 * maker's code, not available): names a server-side managed object by its
 * type, its value (id) and the guid of the server that holds it.
 */
package com.vmware.vim.binding.vmodl;

public class ManagedObjectReference {

   private final String _type;
   private final String _value;
   @SuppressWarnings("unused") // named when a reference is made, not read here
   private final String _serverGuid;

   public ManagedObjectReference(String type, String value, String serverGuid) {
      _type = type;
      _value = value;
      _serverGuid = serverGuid;
   }

   public String getType() {
      return _type;
   }

   public String getValue() {
      return _value;
   }
}
