/*
 * Keeps one provider and a non-empty set of package names, and returns both unchanged from the
 * service getters; the varargs constructor turns its array into a set and then runs the set
 * constructor's checks.
 */
package com.vmware.vise.vim.commons.vapi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Default implementation for this service, so whenever is possible (usually, for root packages) it can be just plugged
 * in as is.
 */
public class SimpleResourceModelTypeProviderService implements ResourceModelTypeProviderService {
   final private Set<String> _packageNames;
   final private ResourceModelTypeProvider _provider;

   public SimpleResourceModelTypeProviderService(ResourceModelTypeProvider typesProvider, String... packageNames) {
      this(typesProvider, toPackageNamesSet(packageNames));
   }

   public SimpleResourceModelTypeProviderService(ResourceModelTypeProvider provider, Set<String> packageNames) {
      Validate.notNull(packageNames);
      Validate.notNull(provider);
      // please, note: no support for the root package here
      if(packageNames.isEmpty()) {
         throw new IllegalArgumentException("The set of packageNames shouldn't be empty");
      }
      // The set is stored as passed, so later changes by the caller show through getPackageNames.
      _packageNames = packageNames;
      _provider = provider;
   }

   private static Set<String> toPackageNamesSet(String... packageNames) {
      if(packageNames == null || packageNames.length == 0) {
         return Collections.singleton(null);
      }
      // A single name becomes an immutable singleton set.
      if(packageNames.length == 1) {
         return Collections.singleton(packageNames[0]);
      }
      // Duplicate names collapse here, so ("a", "a", "b") yields a set of two names.
      Set<String> packageNamesSet = new HashSet<>(packageNames.length);
      for(String packageName : packageNames) {
         packageNamesSet.add(packageName);
      }
      return packageNamesSet;
   }

   @Override
   public Set<String> getPackageNames() {
      return _packageNames;
   }

   @Override
   public ResourceModelTypeProvider getResourceModelTypeProvider() {
      return _provider;
   }
}
