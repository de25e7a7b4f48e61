/*
 * Loads VMOMI type packages with the thread's context class loader briefly switched to a
 * caller-given loader, either into the global context (constructor) or into a new standalone
 * context (createContext). Both paths restore the previous loader in finally, and log any failure
 * before rethrowing it as IllegalStateException.
 */
package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Initializes the global VMOMI context with bundle classes translated in Java.
 *
 */
public class VmodlInitializerImpl implements VmodlInitializer {
   /**
    * Named after the interface, so messages appear under that logger category.
    */
   private static final Log _logger = LogFactory.getLog(VmodlInitializer.class);

   public VmodlInitializerImpl(
         String[] vmodlPackages,
         ClassLoader classLoader) {
      Validate.notNull(classLoader);

      // Saved so that finally can put it back even when loading throws.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(classLoader);

         VmodlContext.initContext(vmodlPackages);
      } catch (Exception ex) {
         _logger.error("Error when loading vmodl types.",
               ex);
         // Rethrown unchecked, so construction fails and no instance exists after a load error.
         throw new IllegalStateException("Error when loading vmodl types.", ex);
      } finally {
         Thread.currentThread().setContextClassLoader(cl);
      }
   }

   /**
    * Creates a VmodlContext with bundle classes translated in Java.
    */
   public static VmodlContext createContext(String[] vmodlPackages,
         ClassLoader classLoader) {
      Validate.notNull(classLoader);

      VmodlContext result = null;

      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(classLoader);

         result = VmodlContext.createContext(vmodlPackages);
      } catch (Exception ex) {
         _logger.error("Error when loading vmodl types.",
               ex);
         throw new IllegalStateException("Error when loading vmodl types.", ex);
      } finally {
         Thread.currentThread().setContextClassLoader(cl);
      }

      // Never null on return, since every failure throws before reaching here.
      return result;
   }
}
