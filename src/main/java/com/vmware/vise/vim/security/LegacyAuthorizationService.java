package com.vmware.vise.vim.security;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

/**
 * The legacy interface to allow checking for privileges, implemented by a data source
 * that is able to retrieve privilege information from the server side.
 * <p>
 * <b>Note</b>: this interface is deprecated as it's coloring data source objects with
 * authorization concepts/data. Instead, the implementation that is accessing a
 * server side object should return the data unmodified.
 * Permission information should be added at a higher level in the namespace
 * (to which the data should not yet be returned).
 * Any one adding new parts to a namespace, or querying for data, should include this
 * new data into the namespace.
 * </p>
 *
 */
@Deprecated
public interface LegacyAuthorizationService {

   /**
    * For the given {@link ManagedObjectReference}s returns a list of PropertyValues that
    * match the privilege IDs which are granted.
    *
    * @param mors the morefs for which to check for privileges
    *             (any duplicates in the array will be ignored)
    * @return {@link PropertyValue}[] a list of Property value objects where
    *            name is the privilegeId and val is the {@link ManagedObjectReference}
    *            of the objects on which it is granted
    * @throws Exception
    */
   @Deprecated
   PropertyValue[] getPrivileges(ManagedObjectReference[] mors)
            throws Exception;

   /**
    * For the given {@link ManagedObjectReference}s checks if all of the passed privilegeIds
    * are granted on them on the server, returns
    * true if all are granted and false otherwise.
    *
    * @param mors the morefs for which to check for privileges
    * @param privilegeIds the privilegesIds that will be checked
    *        (any duplicates in the array will be ignored)
    * @return true if the privilege is granted on the server for the morefs,
    *         false otherwise.
    * @throws Exception
    */
   @Deprecated
   boolean checkPrivileges(ManagedObjectReference[] mors, String[] privilegeIds)
            throws Exception;
}
