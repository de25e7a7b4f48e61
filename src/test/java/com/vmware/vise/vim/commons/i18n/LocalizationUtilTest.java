/*
 * Tests LocalizationUtil's static entry points, which delegate to the catalog manager registered
 * with it. A test without a registered manager checks the fallbacks, the others register one over
 * the test i18n folder, and the after hook clears it again. The class also covers the batch and
 * map forms, locale-aware number and date formatting, and the conversion of bundle versions.
 */
package com.vmware.vise.vim.commons.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vise.i18n.VmsgCatalogManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalizationUtilTest {

   /**
    * Static and called explicitly, so the first test can check the behavior before any manager is
    * registered.
    */
   static void registerCatalogManager() throws Exception {
      File folder = new File(LocalizationUtilTest.class.getResource("/i18n").toURI());
      LocalizationUtil.setCatalogManager(new VmsgCatalogManager(folder));
   }

   @AfterEach
   void unregister() {
      // Clearing the static manager keeps one test's registration from affecting the next.
      LocalizationUtil.setCatalogManager(null);
   }

   @Test
   void localizesThroughTheRegisteredCatalogManager() throws Exception {
      // With no manager, a single key comes back as the key itself, while the batch form with null
      // arguments gives null.
      assertEquals("no.manager", LocalizationUtil.getLocalizedMessage("no.manager"));
      assertNull(LocalizationUtil.getLocalizedMessage(new String[] { "plain" }, null));

      registerCatalogManager();
      assertEquals("Plain text", LocalizationUtil.getLocalizedMessageGivenLocale("plain", Locale.US));
      // The locale picks the catalog: US gives the English text and GERMANY the German one.
      assertEquals("Klartext", LocalizationUtil.getLocalizedMessageGivenLocale("plain", Locale.GERMANY));
      assertEquals("Hello Ann", LocalizationUtil.getLocalizedMessage("square",
            MessageResolverTest.args("name", "Ann")));
      // Once a manager is registered, an unknown key still comes back unchanged.
      assertEquals("no.such.key", LocalizationUtil.getLocalizedMessage("no.such.key"));
   }

   @Test
   void batchFormsKeepEveryOccurrenceOrTheLast() throws Exception {
      registerCatalogManager();
      // The argument arrays line up with the keys by index; the null key is skipped and the
      // repeated "square" keeps both results in order under one map key.
      String[] keys = { "square", null, "plain", "square" };
      Map<String, List<String>> expected = new LinkedHashMap<>();
      expected.put("square", Arrays.asList("Hello Ann", "Hello Bob"));
      expected.put("plain", Arrays.asList("Plain text"));
      assertEquals(expected, LocalizationUtil.getLocalizedMessageGivenLocale(keys,
            new com.vmware.vim.binding.vmodl.KeyAnyValue[][] {
                  MessageResolverTest.args("name", "Ann"), null, null,
                  MessageResolverTest.args("name", "Bob") }, Locale.US));

      Map<String, String> asMap = new HashMap<>();
      // With no arguments the map form leaves the placeholder unresolved as "Hello [name]".
      asMap.put("square", "Hello [name]");
      asMap.put("plain", "Plain text");
      assertEquals(asMap, LocalizationUtil.getLocalizedMessagesAsMap(
            new String[] { "square", "plain" }, null));
   }

   @Test
   void formatsFloatsAndDatesInTheUsersLocale() {
      Locale previous = Locale.getDefault();
      // The default locale is switched and restored in finally so that a failure cannot leave
      // GERMANY set for other tests.
      Locale.setDefault(Locale.GERMANY);
      try {
         // German formatting uses a dot for grouping and a comma for the decimal point.
         assertEquals("1.234,5", LocalizationUtil.formatLocalizedFloat(1234.5f));
         // 43200000 ms is noon UTC on the epoch day, so the date stays 01.01.1970 in zones from
         // UTC-12 to UTC+11.
         assertEquals("01.01.1970", LocalizationUtil.formatLocalizedDate(new Date(43200000L)));
      } finally {
         Locale.setDefault(previous);
      }
   }

   @Test
   void bundleVersionInCatalogManagerFormat() {
      assertEquals("10203004", CatalogRetriever.ResourceBundle.toCmResourceBundleVersionFormat("1.2.3.4"));
      assertEquals("60500000", CatalogRetriever.ResourceBundle.toCmResourceBundleVersionFormat("6.5"));
      assertNull(CatalogRetriever.ResourceBundle.toCmResourceBundleVersionFormat(" "));
   }
}
