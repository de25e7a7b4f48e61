/*
 * Tests AuthorizationUtil's privilege and operation checks, its localization keys and role labels,
 * and AuthorizationObjectUtil's handling of authorization URIs. Role labels are read through a
 * catalog manager installed on LocalizationUtil, a static setting the test resets in finally so
 * later tests do not inherit it.
 */
package com.vmware.vise.vim.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vise.i18n.VmsgCatalogManager;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AuthorizationTest {

   @Test
   void privilegesAndOperations() {
      String[] granted = { "System.View", "VirtualMachine.Config.Rename" };
      // Every required privilege is in granted, listed in another order, so order is expected not
      // to matter.
      assertTrue(AuthorizationUtil.isPrivilegeGranted(
            new String[] { "VirtualMachine.Config.Rename", "System.View" }, granted));
      // One missing privilege, Host.Config, is enough to deny.
      assertFalse(AuthorizationUtil.isPrivilegeGranted(
            new String[] { "System.View", "Host.Config" }, granted));
      // Nothing required passes even with nothing granted, but a required privilege against null
      // granted fails.
      assertTrue(AuthorizationUtil.isPrivilegeGranted(null, null));
      assertFalse(AuthorizationUtil.isPrivilegeGranted(new String[] { "System.View" }, null));

      String[] disabled = { "vm.powerOff" };
      // A list is allowed when none of its operations is disabled; one disabled entry blocks the
      // whole list, and null operations are allowed.
      assertTrue(AuthorizationUtil.isOperationAllowed(new String[] { "vm.powerOn" }, disabled));
      assertFalse(AuthorizationUtil.isOperationAllowed(
            new String[] { "vm.powerOn", "vm.powerOff" }, disabled));
      assertTrue(AuthorizationUtil.isOperationAllowed(null, disabled));
   }

   @Test
   void localizationKeysAndRoleLabels() throws Exception {
      ArrayList<String> keys = new ArrayList<>();
      // Keys are added for each dotted prefix of the group, outer first, a label and a summary for
      // each, appended after what the list already holds: the two calls give six keys here.
      AuthorizationUtil.addGroupLocalizationKeys("VirtualMachine.Config", keys);
      AuthorizationUtil.addGroupLocalizationKeys("System", keys);
      assertEquals(Arrays.asList("privilege.VirtualMachine.label", "privilege.VirtualMachine.summary",
            "privilege.VirtualMachine.Config.label", "privilege.VirtualMachine.Config.summary",
            "privilege.System.label", "privilege.System.summary"), keys);

      // The catalog is read from the /i18n folder on the test classpath.
      LocalizationUtil.setCatalogManager(
            new VmsgCatalogManager(new File(getClass().getResource("/i18n").toURI())));
      try {
         // The padded name with doubled inner spaces is expected to resolve to the same role as
         // "Read Only".
         assertEquals("Read-only", AuthorizationUtil.getRoleLocalizedName(" Read  Only "));
         assertEquals("Sees the inventory",
               AuthorizationUtil.getRoleLocalizedDescription("Read Only", "given"));
         // A role with no catalog entry keeps its own name, and its description falls back to the
         // given text.
         assertEquals("Custom Role", AuthorizationUtil.getRoleLocalizedName("Custom Role"));
         assertEquals("given", AuthorizationUtil.getRoleLocalizedDescription("Custom Role", "given"));
      } finally {
         LocalizationUtil.setCatalogManager(null);
      }
   }

   @Test
   void authorizationUris() throws Exception {
      URI root = AuthorizationObjectUtil.ROOT_NODE_URI;
      assertTrue(AuthorizationObjectUtil.isAuthzUri(root));
      assertFalse(AuthorizationObjectUtil.isAuthzUri(new URI("urn:vri:vm:vm-1")));
      // Null is rejected with IllegalArgumentException rather than answered with false.
      assertThrows(IllegalArgumentException.class, () -> AuthorizationObjectUtil.isAuthzUri(null));

      // An authorization URI and a non-authorization object both come back as the same instance.
      assertSame(root, AuthorizationObjectUtil.toLocalObject(root));
      Object notAuthz = new URI("urn:vmomi:VirtualMachine:vm-1:guid");
      assertSame(notAuthz, AuthorizationObjectUtil.toLocalObject(notAuthz));
      // The folder id group-d1 is expected to map to the local id root, keeping the type Folder.
      assertEquals(new URI("urn:vri:acl:Folder:root"),
            AuthorizationObjectUtil.toLocalObject(new URI("urn:vri:acl:Folder:group-d1")));

      DynamicID globalRoot = new DynamicID();
      globalRoot.setType("PermissionFolder");
      globalRoot.setId("global-permission");
      // DynamicID compares by type and id, so a fresh object with these values equals the
      // constant.
      assertEquals(globalRoot, AuthorizationObjectUtil.AUTH_SERVICE_ROOT);
   }
}
