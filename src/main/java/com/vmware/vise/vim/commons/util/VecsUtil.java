package com.vmware.vise.vim.commons.util;

import com.vmware.vise.vim.commons.internal.Config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VecsUtil {

   private static final Log _logger =
      LogFactory.getLog(MethodHandles.lookup().lookupClass());

   /**
    * @return Certificate Revocation List Store for the Trusted Root certificates;
    *    {@code null} if either not available or it has been disabled.
    */
   @Nullable
   public static CertStore getVecsCrlCertStore() {
      // The first call loads the holder class, which builds the store exactly once. The JVM's
      // class initialization makes this thread-safe. The result, including null, is then fixed for
      // the life of the class loader.
      return VecsCrlCertStoreHolder.VECS_CRL_CERT_STORE;
   }

   /**
    * Holder class for lazy initialization of the VECS CRL store.
    * According to the Java Language Specification, each class will be
    * loaded/initialized only when it's needed, and only on the first use of the
    * class (creating, calling a static member, etc.). The JVM guarantees that
    * the static initialization will happen only once.
    */
   private static class VecsCrlCertStoreHolder {

      // VECS class required for fetching Trusted Roots CRL
      private static final String VECS_CERT_STORE_PARAMS_CLASS_NAME =
         "com.vmware.provider.VecsCertStoreParameters";

      // VECS Certificate Revocation List Store name
      // for the Trusted Root certificates
      private static final String VECS_CRL_CERT_STORE_NAME =
         "TRUSTED_ROOT_CRLS";

      /**
       * This is evaluated only when the holder is first touched, so a store that is disabled or
       * missing is detected on the first lookup, not at startup.
       */
      private static final CertStore VECS_CRL_CERT_STORE = loadVecsCrlCertStore();

      private static CertStore loadVecsCrlCertStore() {

         // The setting is read once, during holder initialization. Later changes to it are not
         // seen.
         if (!Config.VECS_TRUSTED_ROOT_CRLS_ENABLED) {
            _logger.warn(
               "VECS TRUSTED_ROOT_CRLS is disabled through config settings.");
            return null;
         }

         final String LOG_UNAVAILABLE = "VECS is unavailable: ";
         // Exceptions not listed below, such as a ClassCastException from the cast, escape the
         // static initializer and make every call to getVecsCrlCertStore fail.
         try {
            // The parameters class is looked up by name, so this class links even when that
            // provider is absent from the classpath.
            Class<?> clazz = Class.forName(VECS_CERT_STORE_PARAMS_CLASS_NAME);
            Constructor<?> ctor = clazz.getConstructor(String.class);
            CertStoreParameters vecsCertStoreParams =
               (CertStoreParameters) ctor.newInstance(VECS_CRL_CERT_STORE_NAME);
            // This throws NoSuchAlgorithmException when no registered provider offers the "VCS"
            // store type.
            return CertStore.getInstance("VCS", vecsCertStoreParams);
         } catch (ClassNotFoundException e) {
            // A missing class counts as plain unavailability. It is logged at warn and falls
            // through to return null.
            _logger.warn(
               LOG_UNAVAILABLE + "can't find class "
               + VECS_CERT_STORE_PARAMS_CLASS_NAME
               + ". Will not use certificate revocation lists when checking the validity of certificates");
         } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                  InvocationTargetException | IllegalArgumentException | InvalidAlgorithmParameterException |
                  NoSuchAlgorithmException e) {
            _logger.error("Failed to load the VECS CRL store '" + VECS_CRL_CERT_STORE_NAME + "'", e);
            return null;
         }
         return null;
      }
   }
}
