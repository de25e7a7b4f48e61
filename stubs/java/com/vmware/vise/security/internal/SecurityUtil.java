/*
 * Stand-in for the vise platform's SecurityUtil (the maker's code, not
 * available): the platform's own messages, from the bundle
 * com/vmware/vise/security/internal/messages in the user's locale.
 */
package com.vmware.vise.security.internal;

import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SecurityUtil {

   private static final String BUNDLE = "com.vmware.vise.security.internal.messages";

   /**
    * @return the message of that key, or the key when there is none
    */
   public static String getLocalizedString(String key) {
      try {
         return ResourceBundle.getBundle(BUNDLE, ResourceUtil.getLocale()).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
   }
}
