/*
 * Stand-in for the vise platform's LogUtil (the maker's code, not available).
 */
package com.vmware.vise.util.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {

   public enum LogLevel {
      OFF,
      DEBUG,
      TRACE
   }

   /**
    * @return the logger of operation ids ("com.vmware.vise.opId")
    */
   public static Log getOpIdLogger() {
      return LogFactory.getLog("com.vmware.vise.opId");
   }
}
