/*
 * Checks VMODL type lookup through VmodlUtil once the global context is set up, the creation of
 * separate contexts through a given class loader, and reading IDs from @versionId annotations. The
 * first test registers java.lang and the test package, so Greeter resolves by plain name, by
 * "vim."-qualified name, by WSDL name and by managed-object reference. Unknown, empty or null
 * input gives null.
 */
package com.vmware.vise.vim.commons.vmomi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.vim.commons.util.VmodlUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VmodlTest {

   private static final String[] PACKAGES = { "java.lang", "com.vmware.vise.vim.commons.vmomi" };

   /**
    * A version annotation with a blank ID, which getVersionIdOfVmodlVersion rejects.
    */
   @versionId(" ")
   interface BlankVersion {
   }

   @Test
   void typesAreFoundInTheGlobalContextsPackages() {
      new VmodlInitializerImpl(PACKAGES, getClass().getClassLoader());
      assertSame(Greeter.class, VmodlUtil.getType("Greeter"));
      assertSame(Greeter.class, VmodlUtil.getClassFromTypeName("vim.Greeter"));
      assertSame(Greeter.class, VmodlUtil.wsdlNameToJavaType("Greeter"));
      assertSame(Greeter.class,
            VmodlUtil.getType(new ManagedObjectReference("Greeter", "greeter-1", "vc")));
      assertNull(VmodlUtil.getType("NoSuchType"));
      assertNull(VmodlUtil.wsdlNameToJavaType(""));
      assertNull(VmodlUtil.getClassFromTypeName(null));
      assertNull(VmodlUtil.getType((ManagedObjectReference) null));
      // A reference string has the form urn:vmomi:type:value:server GUID.
      assertEquals("urn:vmomi:VirtualMachine:vm-1:vc-guid",
            VmodlUtil.morefToString("VirtualMachine", "vm-1", "vc-guid"));
   }

   @Test
   void newContextsLoadThroughTheGivenClassLoader() {
      List<String> loaded = new ArrayList<>();
      // Records every class name requested through this loader, which proves that Greeter was
      // loaded through it.
      ClassLoader pluginLoader = new ClassLoader(getClass().getClassLoader()) {
         @Override
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            loaded.add(name);
            return super.loadClass(name, resolve);
         }
      };
      ClassLoader before = Thread.currentThread().getContextClassLoader();
      VmodlContext context = VmodlInitializerImpl.createContext(
            new String[] { "com.vmware.vise.vim.commons.vmomi" }, pluginLoader);
      // createContext leaves the thread's context class loader as it found it.
      assertSame(before, Thread.currentThread().getContextClassLoader());
      assertSame(Greeter.class, VmodlUtil.getType("Greeter", context));
      assertTrue(loaded.contains("com.vmware.vise.vim.commons.vmomi.Greeter"));
      // The separate context knows only the test package, so String from java.lang is not found
      // there.
      assertNull(VmodlUtil.getType("String", context));
      // A null class loader gives IllegalArgumentException. A null package list gives
      // IllegalStateException, both for createContext and for the initialiser constructor.
      assertThrows(IllegalArgumentException.class,
            () -> VmodlInitializerImpl.createContext(PACKAGES, null));
      assertThrows(IllegalStateException.class,
            () -> VmodlInitializerImpl.createContext(null, pluginLoader));
      assertThrows(IllegalStateException.class, () -> new VmodlInitializerImpl(null, pluginLoader));
   }

   @Test
   void versionsAndTheirIds() {
      assertEquals("test.version.1",
            VmomiClientHelper.getVmodlVersion(Greeter.Version1.class).getVersionId());
      assertEquals("test.version.1", VmomiClientHelper.getVersionIdOfVmodlVersion(Greeter.Version1.class));
      // Greeter itself carries no @versionId, so both lookups reject it.
      assertThrows(IllegalArgumentException.class, () -> VmomiClientHelper.getVmodlVersion(Greeter.class));
      assertThrows(IllegalArgumentException.class,
            () -> VmomiClientHelper.getVersionIdOfVmodlVersion(Greeter.class));
      assertThrows(IllegalArgumentException.class,
            () -> VmomiClientHelper.getVersionIdOfVmodlVersion(BlankVersion.class));
   }
}
