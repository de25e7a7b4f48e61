package com.vmware.vise.vim.commons.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.util.OpIdUtil;

/**
 * Provides utility methods for setting specific operationID to Mobs for
 * processing server operations.
 *
 */
public abstract class VimOpIdUtil {

   /**
    * Assigns an operationID to a managed object
    *
    * @param mo
    *           The managed object
    */
   public static void assignOpId(ManagedObject mo) {
      // A fresh id is generated on every call.
      String opId = OpIdUtil.generateOpId();
      assignOpId(mo, opId);
   }

   /**
    *
    * Assigns an operationID to a managed object
    *
    * @param mo
    *           The managed object
    * @param opId
    *           The operationID
    */
   public static void assignOpId(ManagedObject mo, String opId) {
      // mo must be a Stub, or this throws ClassCastException.
      RequestContext requestContext = ((Stub) mo)._getRequestContext();
      if (requestContext == null) {
         // Attaching a new context to the stub makes the id travel with later calls made through
         // this stub.
         requestContext = new RequestContextImpl();
         ((Stub) mo)._setRequestContext(requestContext);
      }
      // Any earlier operationID is overwritten. The key must match the one read by
      // getAssignedOpId.
      requestContext.put("operationID", opId);
   }

   /**
    * @param mo
    *           a ManagedObject for which an operationID is retrieved from his
    *           RequestContext
    * @return an operationID if it is set to the RequestContext for the mo;
    *         null, otherwise
    */
   public static String getAssignedOpId(ManagedObject mo) {
      // mo must be a Stub here as well.
      RequestContext requestContext = ((Stub) mo)._getRequestContext();
      if (requestContext == null) {
         return null;
      } else {
         return (String) requestContext.get("operationID");
      }
   }
}
