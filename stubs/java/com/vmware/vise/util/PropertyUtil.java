/*
 * Stand-in for the vise platform's PropertyUtil (the maker's code, not
 * available): reads a properties file from the class path; a setting comes
 * from the file, else from the system properties, else the default.
 */
package com.vmware.vise.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {

   /**
    * @return the properties of the named class path resource, or {@code null}
    *    when there is none
    */
   public static Properties loadProperties(ClassLoader classLoader, String name) {
      try (InputStream in = classLoader.getResourceAsStream(name)) {
         if (in == null) {
            return null;
         }
         Properties properties = new Properties();
         properties.load(in);
         return properties;
      } catch (IOException e) {
         return null;
      }
   }

   public static long getLongProperty(Properties properties, String key, long defaultValue) {
      String value = getProperty(properties, key);
      try {
         return value == null ? defaultValue : Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }

   public static boolean getBooleanProperty(Properties properties, String key,
         boolean defaultValue) {
      String value = getProperty(properties, key);
      if (value == null) {
         return defaultValue;
      }
      value = value.trim();
      if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
         return Boolean.parseBoolean(value);
      }
      return defaultValue;
   }

   private static String getProperty(Properties properties, String key) {
      String value = properties == null ? null : properties.getProperty(key);
      return value != null ? value : System.getProperty(key);
   }
}
