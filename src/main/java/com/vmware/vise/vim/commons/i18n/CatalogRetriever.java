package com.vmware.vise.vim.commons.i18n;

import com.vmware.vise.util.Version;

import java.net.URI;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * <code>addResourceBundle()</code> is responsible to inform
 * CatalogManager of new catalog projection URLs to be added along with their
 * corresponding locales and versions.
 */
public interface CatalogRetriever {

   /**
    * Describes one bundle to register. All fields are public and are not checked here.
    */
   class ResourceBundle {
      // third party product id. e.g. com.thirdparty
      public String productId;
      // service id. e.g. mobile, smsvc.
      public String serviceId;
      // the service version string (e.g. 1.0.0.0, 2.5.2.3)
      public String serviceVersion;

      // Resource bundle location
      public URI resBundleUrl;

      // Resource bundle base name.
      public String resBundleBaseName;

      // Resource bundle version
      public String bundleVersion;

      /**
       * Returns version for CM from plain version in format:
       * [major].[minor].[revision].[buildnumber]. build number is 3 digits
       *
       * @param sVersion the plain version string
       * @return the CM formatted version, or null if the version is blank
       */
      public static String toCmResourceBundleVersionFormat(String sVersion) {
         if (StringUtils.isBlank(sVersion)) {
            return null;
         }

         Version version = new Version(sVersion);

         String cmFormattedVersion = String.format("%d%02d%02d%03d",
               version.major,
               version.minor,
               version.revision,
               version.buildNumber);

         return cmFormattedVersion;
      }
   }

   /**
    * Method addResourceBundle checks and loads resource bundle to provide
    * localized messages for CatalogManager class.
    *
    * @param locale  the locale of resource bundles.
    * @param resBundles the resource bundles to add
    * @return true, if successful;
    * false, if the resource bundles fail to be loaded
    */
   public boolean addResourceBundle(Locale locale,
         ResourceBundle[] resBundles);
}
