package com.vmware.vise.vim.security;

import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Convenience static methods for authorization code.
 *
 */
public class AuthorizationUtil {

   private static final String ROLE_LABEL_KEY =  "role.%s.label";
   private static final String ROLE_SUMMARY_KEY =  "role.%s.summary";

   private static final String PRIVILEGE_LABEL_KEY =  "privilege.%s.label";
   private static final String PRIVILEGE_SUMMARY_KEY =  "privilege.%s.summary";

   public static final String GRANTED_PRIVILEGES = "grantedPrivileges";

   /**
    * Checks whether all the requested privileges are granted.
    *
    * @param privilegeIds the ID of the privileges to grant (e.g. "System.Anonymous").
    * @param grantedPrivileges the privileges that are granted.
    * @return {@code true} if the user is granted the specified privileges.
    */
   public static boolean isPrivilegeGranted(String[] privilegeIds, String[] grantedPrivileges) {
      // A null request means nothing is requested. A null granted list denies any non-null
      // request, even an empty one.
      if (privilegeIds == null) {
         return true;
      }

      if (grantedPrivileges == null) {
         return false;
      }

      // Every requested id must appear in the granted list; the nested scan costs requested times
      // granted comparisons.
      for (String privilegeId : privilegeIds) {
         boolean granted = false;
         for (String grantedPrivilege : grantedPrivileges) {
            // Exact, case-sensitive match. A null element in privilegeIds throws
            // NullPointerException.
            if (privilegeId.equals(grantedPrivilege)) {
               granted = true;
               break;
            }
         }
         if (!granted) {
            return false;
         }
      }

      return true;
   }

   /**
    * Checks whether all requested operations are allowed.
    *
    * @param operationIds the ID of the operations to check for.
    * @param disabledOperations the operations that are disabled.
    * @return {@code true} if the user is granted permission to the specified operations.
    */
   public static boolean isOperationAllowed(String[] operationIds, String[] disabledOperations) {
      if (operationIds == null) {
         return true;
      }

      // A null disabled list returns false for any non-null request, including an empty one.
      if (disabledOperations == null) {
         return false;
      }

      for (String operationId : operationIds) {
         boolean allowed = true;
         for (String disabledOperation : disabledOperations) {
            // A single requested id found in the disabled list denies the whole request.
            if (operationId.equals(disabledOperation)) {
               allowed = false;
               break;
            }
         }
         if (!allowed) {
            return false;
         }
      }

      return true;
   }

   /**
    * Adds all the possible privilege localization keys for the privilege specified by
    * {@code id} - label and summary.
    *
    * @param id privilege id string
    * @param keys localization keys list to add to
    */
   public static void addPrivilegeLocalizationKeys(String id, List<String> keys) {
      // For example, "VirtualMachine.Config" gives "privilege.VirtualMachine.Config.label" and
      // then "privilege.VirtualMachine.Config.summary".
      String labelKey = String.format(PRIVILEGE_LABEL_KEY, id);
      String summKey = String.format(PRIVILEGE_SUMMARY_KEY, id);
      keys.add(labelKey);
      keys.add(summKey);
   }

   /**
    * Adds all the possible localization keys for the group and it's privileges
    * in the specified {@code groupKey}.
    *
    * @param groupKey Group key string for privileges
    * @param keys list with strings for adding the keys to
    */
   public static void addGroupLocalizationKeys(String groupKey, ArrayList<String> keys) {
      if (groupKey.contains(".")) {
         // then there are subfolders in VC package
         String[] groupArray = groupKey.split("\\.");
         String idVal = "";
         for (String id : groupArray) {
            // An empty idVal marks the first segment, so the dot goes only between segments.
            if (!"".equals(idVal)) {
               idVal += ".";
            }
            idVal += id;
            // add folder and subfolders label as localization key
            addPrivilegeLocalizationKeys(idVal, keys);
         }
      } else {
         addPrivilegeLocalizationKeys(groupKey, keys);
      }

   }
   /**
    * Returns localized name of a predefined role defined in our locale-specific properties file.
    *
    * @param roleName name of the role to localize
    * @return localized role name
    */
   public static String getRoleLocalizedName(String roleName) {
      // Null or empty names are returned unchanged, without a bundle lookup.
      if (StringUtils.isEmpty(roleName)) {
         return roleName;
      }
      String key = String.format(ROLE_LABEL_KEY, getRoleNameKeyForLocalization(roleName));
      String label = LocalizationUtil.getLocalizedMessage(key, null);
      // The returned 'label' is different from key if there was a matching bundle message
      return key.equals(label) ? roleName : label;
   }

   /**
    * Returns localized description of a predefined role defined in our locale-specific properties file.
    *
    * @param roleName name of the role to localize
    * @param roleDescription description of the role to localize
    * @return localized role description
    */
   public static String getRoleLocalizedDescription(String roleName, String roleDescription) {
      if (StringUtils.isEmpty(roleName)) {
         return roleDescription;
      }
      String key = String.format(ROLE_SUMMARY_KEY, getRoleNameKeyForLocalization(roleName));
      String label = LocalizationUtil.getLocalizedMessage(key, null);
      // The returned 'label' is different from key if there was a matching bundle message
      return key.equals(label) ? roleDescription : label;
   }

   /**
    * @param roleName
    *           The name of the role for localization
    * @return The name of the role without any empty spaces in it.
    */
   private static String getRoleNameKeyForLocalization(final String roleName) {
      // For example, " Read Only " becomes "ReadOnly", giving the key "role.ReadOnly.label".
      return  roleName.trim().replaceAll("[\\s]+", "");
   }

}
