/*
 * Stand-in for the vise platform's ResourceUtil (the maker's code, not
 * available): the current user's locale, plainly the JVM's default.
 */
package com.vmware.vise.util.i18n;

import java.util.Locale;

public class ResourceUtil {

   public static Locale getLocale() {
      return Locale.getDefault();
   }
}
