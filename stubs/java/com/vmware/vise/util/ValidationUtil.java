/*
 * Stand-in for the vise platform's ValidationUtil (the maker's code, not available).
 */
package com.vmware.vise.util;

public class ValidationUtil {

   /**
    * @throws IllegalArgumentException if a parameter is {@code null}
    */
   public static void paramsNotNull(Object[] params) {
      for (int i = 0; i < params.length; i++) {
         if (params[i] == null) {
            throw new IllegalArgumentException("Parameter " + i + " is null");
         }
      }
   }
}
