/*
 * Checks that SimpleResourceModelTypeProviderService exposes its package names as a set, returns
 * its provider for lookups and validates its constructor arguments. The provider here is a lambda
 * that returns one shared StructType for any name, so assertSame proves that lookups reach it.
 */
package com.vmware.vise.vim.commons.vapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vapi.bindings.type.StructType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class SimpleResourceModelTypeProviderServiceTest {

   private final StructType _type = new StructType();
   private final ResourceModelTypeProvider _provider = name -> _type;

   @Test
   void servesItsPackageNamesAndProvider() {
      ResourceModelTypeProviderService service =
            new SimpleResourceModelTypeProviderService(_provider, "com.acme.vm");
      assertEquals(Collections.singleton("com.acme.vm"), service.getPackageNames());
      assertSame(_type, service.getResourceModelTypeProvider().getResourceModelType("com.acme.vm.Disk"));
      // Duplicate names collapse, so "a", "b", "a" gives a two-element set.
      assertEquals(new HashSet<>(Arrays.asList("a", "b")),
            new SimpleResourceModelTypeProviderService(_provider, "a", "b", "a").getPackageNames());
      // With no names given, the result is a set holding a single null, not an empty set.
      assertEquals(Collections.singleton(null),
            new SimpleResourceModelTypeProviderService(_provider).getPackageNames());
   }

   @Test
   void checksItsArguments() {
      // An empty set is rejected with IllegalArgumentException, while a null provider or a null
      // set gives NullPointerException. The cast selects the Set constructor over the varargs one.
      assertThrows(IllegalArgumentException.class, () -> new SimpleResourceModelTypeProviderService(
            _provider, Collections.<String>emptySet()));
      assertThrows(NullPointerException.class, () -> new SimpleResourceModelTypeProviderService(
            null, "a"));
      assertThrows(NullPointerException.class, () -> new SimpleResourceModelTypeProviderService(
            _provider, (java.util.Set<String>) null));
   }
}
