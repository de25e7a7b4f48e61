/*
 * Stand-in for VMware's vAPI type std.DynamicID (the maker's code, not
 * available): an object id with its type, equal by value.
 */
package com.vmware.vapi.std;

import java.util.Objects;

public class DynamicID {

   private String _type;
   private String _id;

   public void setType(String type) {
      _type = type;
   }

   public void setId(String id) {
      _id = id;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof DynamicID)) {
         return false;
      }
      DynamicID other = (DynamicID) obj;
      return Objects.equals(_type, other._type) && Objects.equals(_id, other._id);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_type, _id);
   }
}
