/*
 * Checks that Config takes its values from the test vim-commons.properties where a key is set and
 * falls back to its defaults otherwise.
 */
package com.vmware.vise.vim.commons.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigTest {

   @Test
   void readsThePropertiesFileElseTheDefaults() {
      // src/test/resources/vim-commons.properties sets the threshold only
      assertEquals(50L, Config.VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS);
      // The test properties do not set this flag, so its default of true is expected.
      assertTrue(Config.VECS_TRUSTED_ROOT_CRLS_ENABLED);
   }
}
