package com.vmware.vise.vim.commons.vmomi;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * Anything that is needed by vmomi clients (that are not needed by the bindings).
 *
 */
public class VmomiClientHelper {

   /**
    * Create a stub from the passed {@code client} of class {@code clazz}, tied
    * to the managed object referenced by {@code mor}.
    *
    * @param client the vmomi client in which context to create the stub
    * @param clazz the generated stub {@link Class} object, not
    *              necessarily {@code clazz}
    * @param mor the managed object reference describing the server side object
    *            the stub will be tied to. Cannot be {@code null}.
    * @param classLoader the classloader that should be used as the context class loader
    *                    while creating the stub. If {@code null} the current thread's context
    *                    classloader will not be changed.
    * @return a new stub instance of type {@code T}
    */
   public static <T extends ManagedObject> T createStub(
            @Nonnull final Client client,
            @Nonnull final Class<T> clazz,
            @Nonnull final ManagedObjectReference mor,
            @Nullable final ClassLoader classLoader) {
      // Preconditions throws IllegalArgumentException here, since the @Nonnull annotations are not
      // enforced at runtime.
      Preconditions.checkArgument(client != null, "client is null");
      Preconditions.checkArgument(clazz != null, "clazz is null");
      Preconditions.checkArgument(mor != null, "mor is null");

      // Captured before any change so the finally block can put it back. When classLoader is null
      // this just writes the same loader back.
      ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
      try {
         if (classLoader != null) {
            Thread.currentThread().setContextClassLoader(classLoader);
         }

         // The stub is created while the chosen loader is the thread's context loader, so lookups
         // made through the context loader during creation resolve against it.
         return client.createStub(clazz, mor);
      } finally {
         // Runs even if createStub throws, so the calling thread never keeps the temporary loader.
         // This matters for pooled threads that are reused.
         Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
   }

   /**
    * Create a stub from the passed {@code client} of class {@code clazz}, tied
    * to the managed object referenced by {@code moId}.
    *
    * @param client {@link Client} the vmomi client in which context to create the stub
    * @param clazz {@link Class} the generated stub class object, not
    *              necessarily {@code clazz}
    * @param moId the id describing the server side object the stub will be tied to.
    *             Cannot be {@code null}.
    * @param classLoader the classloader that should be used as the context class loader
    *                    while creating the stub. If {@code null} the current thread's context
    *                    classloader will not be changed.
    * @return a new stub instance of type {@code T}
    */
   public static <T extends ManagedObject> T createStub(
            @Nonnull final Client client,
            @Nonnull final Class<T> clazz,
            @Nonnull final String moId,
            @Nullable final ClassLoader classLoader) {

      Preconditions.checkArgument(client != null, "client is null");
      Preconditions.checkArgument(clazz != null, "clazz is null");
      Preconditions.checkArgument(moId != null, "moId is null");

      // Same loader handling as the reference overload; keep the two in step.
      ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
      try {
         if (classLoader != null) {
            Thread.currentThread().setContextClassLoader(classLoader);
         }

         return client.createStub(clazz, moId);
      } finally {
         Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
   }

   /**
    * Retrieves the vmodl version for the provided vmodl version class.
    *
    * @param vmodlVersionClass a class in a generated bindings package that qualifies as
    * a vmodl version
    * @return the vmodl version for the provided vmodl version class
    */
   public static VmodlVersion getVmodlVersion(Class<?> vmodlVersionClass) {
      Validate.notNull(vmodlVersionClass, "vmodlVersionClass is null");
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion vmodlVersion = versionMap.getVersion(vmodlVersionClass);
      // A class not registered as a version yields null from the map; it is reported as an
      // argument error naming the class.
      if (vmodlVersion == null) {
         throw new IllegalArgumentException("The class " + vmodlVersionClass.getCanonicalName()
               + " is not a VMODL version");
      }
      return vmodlVersion;
   }

   /**
    * Returns the version id for the provided vmomi VMODL version annotated vmomi class
    *
    * @param vmodlVersion a vmomi VMODL version annotated vmomi class
    * @return the version id of the provided vmomi VMODL version annotated vmomi class.
    */
   public static String getVersionIdOfVmodlVersion(Class<?> vmodlVersion) {
      Validate.notNull(vmodlVersion, "vmodlVersion is null");
      // getAnnotation returns null when the class carries no @versionId.
      versionId vId = vmodlVersion.getAnnotation(versionId.class);
      if (vId == null) {
         throw new IllegalArgumentException("The provided VIM version doesn't contain a @"
               + versionId.class.getSimpleName() + " annotation: " + vmodlVersion);
      }
      String versionId = vId.value();
      // isBlank rejects null, empty and whitespace-only values such as "  ". In the class literal
      // below, versionId still names the annotation type, not this local string.
      if (StringUtils.isBlank(versionId)) {
         throw new IllegalArgumentException("The provided VIM version's @" + versionId.class.getSimpleName()
               + " annotation doesn't specify a version number: " + vmodlVersion);
      }
      return versionId;
   }

}
