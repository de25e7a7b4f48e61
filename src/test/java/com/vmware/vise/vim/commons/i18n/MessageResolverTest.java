/*
 * Tests MessageResolver directly on the en.vmsg test catalog with the US locale. It covers named
 * and positional placeholders, dotted paths into nested arguments, label lookups, number, date and
 * hex formats, and printf-style messages. The resolver is built once for the class because no test
 * changes it.
 */
package com.vmware.vise.vim.commons.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageResolverTest {

   private static MessageResolver _resolver;

   @BeforeAll
   static void loadCatalog() throws Exception {
      _resolver = new MessageResolver(
            CatalogFileUtil.loadCatalog(CatalogFileUtilTest.catalogPath("en.vmsg")), Locale.US);
   }

   /**
    * Pairs the alternating keys and values into KeyAnyValue entries; a value may itself be such an
    * array, which is what the dotted-path tests rely on.
    */
   static KeyAnyValue[] args(Object... keysAndValues) {
      KeyAnyValue[] args = new KeyAnyValue[keysAndValues.length / 2];
      for (int i = 0; i < args.length; i++) {
         args[i] = new KeyAnyValueImpl();
         args[i].setKey((String) keysAndValues[2 * i]);
         args[i].setValue(keysAndValues[2 * i + 1]);
      }
      return args;
   }

   private static String resolve(String key, Object... keysAndValues) {
      return _resolver.getLocalizedMessage(key, args(keysAndValues));
   }

   @Test
   void resolvesNamedAndPositionalArguments() {
      assertEquals("Hello Ann, you have 2 messages", resolve("named", "name", "Ann", "count", 2));
      assertEquals("Hello Ann", resolve("square", "name", "Ann"));
      assertEquals("3 of 5", resolve("positional", "0", "3", "1", "5"));
      // With null arguments the placeholders are left exactly as the catalog writes them.
      assertEquals("Hello {name}, you have {count} messages",
            _resolver.getLocalizedMessage("named", null));
      // An unknown key gives null here, unlike LocalizationUtil, which returns the key.
      assertNull(resolve("no.such.key", "name", "Ann"));
   }

   @Test
   void resolvesDottedPathsMsgSuffixAndEnumLabels() {
      // The "vm" argument is itself an argument array, and the catalog text reaches its name and
      // host through dotted placeholders.
      assertEquals("VM vm-1 on esx-1",
            resolve("nested", "vm", args("name", "vm-1", "host", "esx-1")));
      // Only the prefix is checked, so the rest of the text may vary.
      assertTrue(resolve("deep", "vm", args("host", args("name", "esx-1"))).startsWith("esx-1 ("));
      KeyValue color = new KeyValue();
      color.key = "color";
      color.value = "red";
      // An array of KeyValue entries is searched by key just like KeyAnyValue arguments.
      assertEquals("Color: red", resolve("keyValues", "props", new KeyValue[] { color }));
      assertEquals("State on", resolve("msgSuffix", "state", "on"));
      assertEquals("Power: Powered On", resolve("power", "state", "poweredOn"));
   }

   @Test
   void formatsNumbersDatesAndHex() {
      assertEquals("1,234,567|1234567|12345%|0x12D687|1.5|0.015%|0xFF|c",
            resolve("formats", "a", 1234567L, "b", 1.5, "c", -1, "d", "c"));
      // The expected string is the same as for the double, so a float 1.5 and a double 1.5 format
      // alike.
      assertEquals("1,234,567|1234567|12345%|0x12D687|1.5|0.015%|0xFF|c",
            resolve("formats", "a", 1234567L, "b", 1.5f, "c", -1, "d", "c"));
      Date date = new Date(0);
      // The expected text is built with the same JDK formats, so the check does not depend on the
      // time zone or the JDK's wording.
      assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(date) + " "
            + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).format(date),
            resolve("dates", "when", date));
      // Format specifiers that do not fit their values render as bracketed markers instead of
      // throwing.
      assertEquals("[0,Z] [9,I,s] [3,I,s] [0,D,m]",
            resolve("badFormats", "a", 1234567L, "b", 1.5, "c", -1, "d", "c"));
   }

   @Test
   void formatsPrintfStyleMessagesAndKeepsThemOnAMismatch() {
      assertEquals("Copied a of 3", resolve("printf", "0", "a", "1", 3));
      // When an argument does not fit its specifier, here text for %d, the template comes back
      // unformatted.
      assertEquals("Copied %s of %d", resolve("printf", "0", "a", "1", "three"));
   }
}
