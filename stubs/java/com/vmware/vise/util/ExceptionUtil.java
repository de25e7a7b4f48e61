/*
 * Stand-in for the vise platform's ExceptionUtil (the maker's code, not available).
 */
package com.vmware.vise.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

public class ExceptionUtil {

   /**
    * @return the current thread's stack trace, a frame a line
    */
   public static String getCurrentStackTrace() {
      StringBuilder sb = new StringBuilder();
      for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
         sb.append("\tat ").append(frame).append('\n');
      }
      return sb.toString();
   }

   /**
    * @return the cause inside wrapper exceptions (reflection, execution)
    */
   public static Throwable unwrap(Throwable t) {
      while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
            || t instanceof ExecutionException) && t.getCause() != null) {
         t = t.getCause();
      }
      return t;
   }
}
