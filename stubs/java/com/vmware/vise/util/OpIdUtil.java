/*
 * Stand-in for the vise platform's OpIdUtil (the maker's code, not
 * available): operation ids and how calls are logged.
 */
package com.vmware.vise.util;

import com.vmware.vise.util.logging.LogUtil.LogLevel;

import java.lang.reflect.Method;
import java.util.UUID;

import org.apache.commons.logging.Log;

public class OpIdUtil {

   /**
    * @return a new unique operation id
    */
   public static String generateOpId() {
      return UUID.randomUUID().toString().substring(0, 8) + "-"
            + Long.toHexString(System.nanoTime());
   }

   /**
    * Long polls ("waitFor...") are slow by design and are not reported.
    */
   public static boolean shouldSlowInvocationBeLogged(Method method) {
      return !method.getName().startsWith("waitFor");
   }

   /**
    * Reads ("get...", "retrieve...") are logged at TRACE, other calls at
    * DEBUG; OFF when the logger would not log at that level.
    */
   public static LogLevel determineLogLevelFor(Log log, Method method) {
      String name = method.getName();
      if (name.startsWith("get") || name.startsWith("retrieve")) {
         return log.isTraceEnabled() ? LogLevel.TRACE : LogLevel.OFF;
      }
      return log.isDebugEnabled() ? LogLevel.DEBUG : LogLevel.OFF;
   }
}
