package com.vmware.vise.vim.commons.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration class for reading vim-commons properties from the
 * vim-commons.properties file, or from the System properties, or using
 * the default values.
 *
 */
public class Config {
   private static final Log _logger = LogFactory.getLog(Config.class);

   private static final String CONFIG_FILE_NAME = "vim-commons.properties";

   /**
    * Threshold for logging execution time of vmomi method.
    */
   public final static long VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS;

   /**
    * Feature flag for enabling trusted root CRLs from VECS.
    */
   public final static boolean VECS_TRUSTED_ROOT_CRLS_ENABLED;

   static {
      // Static initializers run in textual order, so _logger above is already set when this block
      // logs.
      ClassLoader cl = Config.class.getClassLoader();
      Properties config = PropertyUtil.loadProperties(cl, CONFIG_FILE_NAME);
      // A missing file only logs a warning; the null config is still passed to the lookups below,
      // which then fall back as the message says.
      if (config == null) {
         _logger.warn("Properties file not found. "
               + "Will use System properties or, if they are not specified or not valid, "
               + "will use defaults.");
      }

      VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS =
         PropertyUtil.getLongProperty(
            config, "vim.commons.vmomi.vc.invocation.time.threshold", 10000L);

      VECS_TRUSTED_ROOT_CRLS_ENABLED =
         PropertyUtil.getBooleanProperty(
            config, "vim.commons.vecs.TRUSTED_ROOT_CRLS.enabled", true);
   }

}
