/*
 * Checks that vAPI localizable messages are localized through the catalog manager that
 * LocalizationUtil holds statically. Each test installs a manager over the test i18n folder first
 * and removes it afterwards, so the static registration does not leak into other test classes.
 */
package com.vmware.vise.vim.common.vapi.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vise.i18n.VmsgCatalogManager;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VapiLocalizationUtilTest {

   @BeforeEach
   void registerCatalogManager() throws Exception {
      // The folder is found through the test classpath, so the catalogs load wherever the build
      // puts the resources.
      File folder = new File(getClass().getResource("/i18n").toURI());
      LocalizationUtil.setCatalogManager(new VmsgCatalogManager(folder));
   }

   @AfterEach
   void unregister() {
      LocalizationUtil.setCatalogManager(null);
   }

   @Test
   void localizesWithPositionalArgsOrFallsBackToTheDefaultText() {
      LocalizableMessage copy = new LocalizableMessage("vapi.copy", "Copy {0} to {1}",
            Arrays.asList("vm-1", "host-2"));
      // The catalog knows "vapi.copy", so its own text is used with the positional arguments
      // filled in, not the message's default text.
      assertEquals("Copying vm-1 to host-2", VapiLocalizationUtil.getLocalizedMessage(copy));
      LocalizableMessage unknown = new LocalizableMessage("vapi.unknown", "Default text",
            Collections.<String>emptyList());
      // An id that no catalog holds falls back to the message's default text.
      assertEquals("Default text", VapiLocalizationUtil.getLocalizedMessage(unknown));

      LocalizableMessage copy2 = new LocalizableMessage("vapi.copy", "Copy",
            Arrays.asList("a", "b"));
      // Four inputs give three strings because the null entry is dropped; copy2 also uses the
      // catalog text and ignores its own default "Copy", with a and b filled in.
      assertEquals(Arrays.asList("Copying vm-1 to host-2", "Copying a to b", "Default text"),
            VapiLocalizationUtil.getLocalizedMessages(Arrays.asList(copy, null, copy2, unknown)));
   }
}
