/*
 * Stand-in for VMware's VMOMI class VmodlContext (the maker's code, not
 * available). A context knows the Java packages of its VMODL types and
 * resolves a simple type name to the class of that name in one of them,
 * loaded through the context class loader of the thread that made it.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Arrays;

public class VmodlContext {

   private static volatile VmodlContext _globalContext;

   private final String[] _packages;
   private final ClassLoader _classLoader;
   private final VmodlTypeMap _typeMap = this::findType;

   private VmodlContext(String[] packages) {
      _packages = Arrays.copyOf(packages, packages.length);
      _classLoader = Thread.currentThread().getContextClassLoader();
   }

   /**
    * Makes the global context of the given packages.
    */
   public static void initContext(String[] packages) {
      _globalContext = new VmodlContext(packages);
   }

   /**
    * Makes a separate context of the given packages.
    */
   public static VmodlContext createContext(String[] packages) {
      return new VmodlContext(packages);
   }

   /**
    * @return the global context
    * @throws IllegalStateException when none has been made
    */
   public static VmodlContext getContext() {
      VmodlContext context = _globalContext;
      if (context == null) {
         throw new IllegalStateException("The global VMODL context is not initialized");
      }
      return context;
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return _typeMap;
   }

   private VmodlType findType(String name) {
      for (String pkg : _packages) {
         try {
            return new VmodlType(Class.forName(pkg + "." + name, false, _classLoader));
         } catch (ClassNotFoundException e) {
            // not in this package
         }
      }
      return null;
   }
}
