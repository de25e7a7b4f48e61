package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines utility methods for CatalogManager class
 */
public class LocalizationUtil {
   /**
    * Process-wide catalog manager. The atomic reference lets it be set or replaced at any time and
    * read without locking. It is null until setCatalogManager is called, and lookups then return
    * the key id or null instead of throwing.
    */
   private static final AtomicReference<CatalogManager> _catalogManagerRef =
         new AtomicReference<CatalogManager>();

   private static final Log _logger = LogFactory.getLog(LocalizationUtil.class);

   public static void setCatalogManager(CatalogManager catalogManager) {
      _catalogManagerRef.set(catalogManager);
   }

   public static CatalogManager getCatalogManager() {
      return _catalogManagerRef.get();
   }

   /**
    * Return a localized message given a message key <message-key>
    *
    * @param keyId a key id
    * @return localized string
    */
   public static String getLocalizedMessage(String keyId) {
      // Passes null args and a zero timeout, so a missing key is not waited for.
      return getLocalizedMessage(keyId, null, 0);
   }

   /**
    * Return a localized message given a message key <message-key> with a
    * specified locale
    *
    * @param keyId a key id
    * @return localized string
    */
   public static String getLocalizedMessageGivenLocale(String keyId,
         Locale locale) {
      return getLocalizedMessageGivenLocale(keyId, null, 0, locale);
   }

   /**
    * Return a localized message given a message key <message-key>
    *
    * <arg{n}> may be a string
    *
    * @param keyId a key id
    * @param messageArgs a list of message arguments
    * @return localized string
    */
   public static String getLocalizedMessage(String keyId,
         KeyAnyValue[] messageArgs) {
      return getLocalizedMessage(keyId, messageArgs, 0);
   }

   /**
    * Return a localized message given a message key <message-key> for the
    * specified locale
    *
    * <arg{n}> may be a string
    *
    *
    * @param keyId a key id
    * @param messageArgs a list of message arguments
    * @return localized string
    */
   public static String getLocalizedMessageGivenLocale(String keyId,
         KeyAnyValue[] messageArgs, Locale locale) {
      return getLocalizedMessageGivenLocale(keyId, messageArgs, 0, locale);
   }

   /**
    * Method getLocalizedMessage retrieves a catalog's localized message.
    *
    * Tag <arg{n}> may be a string
    *
    * @param keyId key id
    * @param messageArgs message arguments
    * @param timeoutIfKeyIsMissing a timeout that will force this method to block
    * for up to that time, waiting for the key to become available. The value
    * of <code>0</code> means to return immediately.
    * @return localized message
    */
   public static String getLocalizedMessage(String keyId,
         KeyAnyValue[] messageArgs, int timeoutIfKeyIsMissing) {
      // All single-key overloads end here. A null locale always takes the plain CatalogManager
      // path.
      return getLocalizedMessageGivenLocale(keyId, messageArgs, timeoutIfKeyIsMissing, null);
   }

   /**
    * Method getLocalizedMessage retrieves a catalog's localized message.
    *
    * Tag <arg{n}> may be a string
    *
    * @param keyId key id
    * @param messageArgs message arguments
    * @param timeoutIfKeyIsMissing a timeout that will force this method to block
    * for up to that time, waiting for the key to become available. The value
    * of <code>0</code> means to return immediately.
    * @param locale forcing a locale that the message must be translated to. A null
    * value keeps the catalog manager's default behavior.
    * @return localized message, or the key id if no catalog manager is set
    */
   public static String getLocalizedMessageGivenLocale(String keyId,
         KeyAnyValue[] messageArgs, int timeoutIfKeyIsMissing, Locale locale) {
      String localizedMessage;
      CatalogManager catalogManager = getCatalogManager();

      // With no manager the key id itself is returned. VapiLocalizationUtil treats that echo as a
      // failure and uses the default message.
      if (catalogManager == null) {
         _logger.error("CatalogManager is null." +
            " Cannot localize " + keyId);
         return keyId;
      }

      // The locale is used only when the manager implements CatalogManagerAcceptingLocales.
      // Otherwise it is ignored without any log entry, and the manager's own behavior applies.
      if (locale == null || !(catalogManager instanceof CatalogManagerAcceptingLocales)) {
         localizedMessage = catalogManager.getLocalizedMessage(keyId, messageArgs, timeoutIfKeyIsMissing);
      } else {
         localizedMessage = ((CatalogManagerAcceptingLocales)catalogManager).getLocalizedMessage(keyId, messageArgs,
            timeoutIfKeyIsMissing, locale);
      }

      return localizedMessage;
   }

   /**
    * Return a list of localized messages given a list of message keys
    * <message-key>
    *
    * <arg{n}> may be a string
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of lists of message arguments
    * @return list of localized strings
    */
   public static Map<String, List<String>> getLocalizedMessage(String[] keyIds,
         KeyAnyValue[][] messageArgs) {
      return getLocalizedMessage(keyIds, messageArgs, 0);
   }

   /**
    * Return a map of localized messages given a list of message keys
    * <message-key>
    *
    * <arg{n}> may be a string
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of lists of message arguments
    * @return map of localized strings, keyed by key ids, in case of duplicate keys,
    *  the values of the last occurrence is kept; null if no catalog manager is set
    */
   public static Map<String, String> getLocalizedMessagesAsMap(String[] keyIds,
         KeyAnyValue[][] messageArgs) {
      // Keeps only the last value for each key. For example, if key k comes back as ["x", "y"],
      // the map holds k=y.
      Map<String, List<String>> properties =
            getLocalizedMessage(keyIds, messageArgs, 0);
      if (properties == null) {
         return null;
      }
      Map<String, String> propertiesMap = new HashMap<String, String>();

      for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
         List<String> valuesForKey = entry.getValue();
         propertiesMap.put(entry.getKey(), valuesForKey.get(valuesForKey.size() - 1));
      }
      return propertiesMap;
   }

   /**
    * Return a list of localized messages given a list of message keys
    * <message-key>
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of list of message arguments
    * @param locale forcing a locale that the message must be translated to. A null
    *  value keeps the catalog manager's default behavior.
    * @return list of localized messages
    */
   public static Map<String, List<String>> getLocalizedMessageGivenLocale(String[] keyIds,
         KeyAnyValue[][] messageArgs, Locale locale) {
      return getLocalizedMessageGivenLocale(keyIds, messageArgs, 0, locale);
   }

   /**
    * Method getLocalizedMessage retrieves catalog's localized messages.
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of list of message arguments
    * @param timeoutIfKeyIsMissing a timeout that will force this method to block
    * for up to that time, waiting for the key to become available. The value
    * of <code>0</code> means to return immediately.
    * @return list of localized messages
    */
   public static Map<String, List<String>> getLocalizedMessage(String[] keyIds,
         KeyAnyValue[][] messageArgs, int timeoutIfKeyIsMissing) {
      return getLocalizedMessageGivenLocale(keyIds, messageArgs, timeoutIfKeyIsMissing, null);
   }

   /**
    * Method getLocalizedMessage retrieves catalog's localized messages.
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of list of message arguments
    * @param timeoutIfKeyIsMissing a timeout that will force this method to block
    * for up to that time, waiting for the key to become available. The value
    * of <code>0</code> means to return immediately.
    * @param locale locale forcing a locale that the message must be translated to
    * @return list of localized messages, or null if no catalog manager is set
    */
   public static Map<String, List<String>> getLocalizedMessageGivenLocale(String[] keyIds,
         KeyAnyValue[][] messageArgs, int timeoutIfKeyIsMissing, Locale locale) {
      CatalogManager catalogManager = getCatalogManager();
      Map<String, List<String>> localizedMessageMap;

      // Unlike the single-key variant, this returns null rather than the key ids, so callers must
      // handle a null map.
      if (catalogManager == null) {
         _logger.error("CatalogManager is null.");
         return null;
      }

      // Same locale rule as the single-key variant: it applies only when the manager accepts
      // locales.
      if (locale == null || !(catalogManager instanceof CatalogManagerAcceptingLocales)) {
         localizedMessageMap = catalogManager.getLocalizedMessage(keyIds, messageArgs, timeoutIfKeyIsMissing);
      } else {
         localizedMessageMap = ((CatalogManagerAcceptingLocales)catalogManager).getLocalizedMessage(keyIds, messageArgs,
            timeoutIfKeyIsMissing, locale);
      }

      return localizedMessageMap;

   }

   /**
    * Returns a string representation of a float value, using the number format
    * of the locale returned by {@link ResourceUtil#getLocale()}.
    *
    * @param number the number
    * @return formatted number string
    */
   public static String formatLocalizedFloat(float number) {
      // The locale comes from ResourceUtil at call time, not from any locale passed to the lookup
      // methods.
      return NumberFormat.getInstance(ResourceUtil.getLocale()).format(number);
   }

   /**
    * Returns a string representation of a Date value, using the medium date
    * format of the locale returned by {@link ResourceUtil#getLocale()}.
    *
    * @param date the date
    * @return formatted date string
    */
   public static String formatLocalizedDate(Date date) {
      // Uses the MEDIUM date-only style, so the time of day in the Date is not shown.
      return DateFormat.getDateInstance(DateFormat.MEDIUM, ResourceUtil.getLocale()).format(date);
   }
}
