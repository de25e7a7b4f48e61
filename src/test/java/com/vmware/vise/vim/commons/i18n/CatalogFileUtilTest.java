/*
 * Checks CatalogFileUtil.loadCatalog on a signed .vmsg test catalog and on files it must refuse. A
 * good catalog yields a map of entries, while a wrong extension, a missing file, or a missing or
 * non-matching signature all yield null instead of an exception. catalogPath is shared with
 * MessageResolverTest.
 */
package com.vmware.vise.vim.commons.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogFileUtilTest {

   static String catalogPath(String name) throws Exception {
      // Resolves the catalog through the test classpath and turns it into a plain file path, which
      // loadCatalog expects.
      return new File(CatalogFileUtilTest.class.getResource("/i18n/" + name).toURI()).getPath();
   }

   @Test
   void loadsEntriesOfASignedCatalog() throws Exception {
      Map<String, CatalogEntry> catalog = CatalogFileUtil.loadCatalog(catalogPath("en.vmsg"));
      assertEquals("Plain text", catalog.get("plain").getValue());
      // A value wrapped over several source lines is joined with a single space, while an escaped
      // line break stays a newline.
      assertEquals("first part second part", catalog.get("wrapped").getValue());
      assertEquals("line1\nline2", catalog.get("multi").getValue());
      // When a key appears twice, the first value is kept.
      assertEquals("first", catalog.get("dup").getValue());
      // The signature line is checked but not returned as an entry.
      assertNull(catalog.get("signature"));
   }

   @Test
   void refusesWrongExtensionMissingFileAndMissingOrWrongSignature(@TempDir Path dir)
         throws Exception {
      // A name not ending in .vmsg and an absent file both give null.
      assertNull(CatalogFileUtil.loadCatalog(dir.resolve("messages.properties").toString()));
      assertNull(CatalogFileUtil.loadCatalog(dir.resolve("absent.vmsg").toString()));

      Path unsigned = Files.write(dir.resolve("unsigned.vmsg"),
            "plain = \"text\"\n".getBytes(StandardCharsets.UTF_8));
      // A catalog with no signature line is refused as a whole, not loaded without it.
      assertNull(CatalogFileUtil.loadCatalog(unsigned.toString()));

      Path wrong = Files.write(dir.resolve("wrong.vmsg"),
            "signature = \"sIgNaTuRe\"\nplain = \"text\"\nsignature = \"forged\"\n"
                  .getBytes(StandardCharsets.UTF_8));
      // Signature lines that do not verify make the whole file refused.
      assertNull(CatalogFileUtil.loadCatalog(wrong.toString()));
   }
}
