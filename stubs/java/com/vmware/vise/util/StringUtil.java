/*
 * Stand-in for the vise platform's StringUtil (the maker's code, not available).
 */
package com.vmware.vise.util;

import java.text.DecimalFormat;

public class StringUtil {

   public static boolean isNullOrEmpty(String s) {
      return s == null || s.isEmpty();
   }

   /**
    * @return a new format that groups the digits by three, e.g. "1,234,567"
    */
   public static DecimalFormat getGroupByThreeDecimalFormat() {
      return new DecimalFormat("#,##0");
   }
}
