package com.vmware.vise.vim.security;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

/**
 * API for checking if menu items are disabled for a given {@link ManagedObjectReference}.
 *
 */
public interface DisabledOperationsManager {

   /**
    * For the list of {@link ManagedObjectReference}s returns a list of PropertyValues that
    * match the operation IDs which are disabled.
    *
    * @param mors the morefs for which to check for disabled menu operations
    *             (any duplicates in the array will be ignored)
    * @return {@link PropertyValue}[] a list of Property value objects where
    *            name is the operationId and val is the {@link ManagedObjectReference}
    *            of the objects on which the operation is disabled
    * @throws Exception
    */
   PropertyValue[] getDisabledOperations(ManagedObjectReference[] mors)
         throws Exception;

   /**
    * For the given {@link ManagedObjectReference}s checks if all of the passed operationIds
    * are not declared disabled on them on the server, returns
    * true if all are allowed and false otherwise.
    *
    * @param mors the morefs for which to check for disabled menu operations
    * @param operationIds the operationIds that will be checked
    *        (any duplicates in the array will be ignored)
    * @return true if the operationId is not declared disabled on the server for the morefs,
    *         false otherwise.
    * @throws Exception
    */
   boolean checkDisabledOperations(ManagedObjectReference[] mors, String[] operationIds)
         throws Exception;
}
