/*
 * Stand-in for the vise platform's ReflectionUtil (the maker's code, not available).
 */
package com.vmware.vise.util.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.StringJoiner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReflectionUtil {

   private static final Log _logger = LogFactory.getLog(ReflectionUtil.class);

   /**
    * @return e.g. "java.util.List.add(int, java.lang.Object)"
    */
   public static String getBasicSignatureInfo(Method method) {
      StringJoiner params = new StringJoiner(", ", "(", ")");
      for (Class<?> type : method.getParameterTypes()) {
         params.add(type.getTypeName());
      }
      return method.getDeclaringClass().getName() + "." + method.getName() + params;
   }

   /**
    * @return a proxy of {@code anInterface} that calls the delegate and logs
    *    each call's time at warn, info or debug past those thresholds
    */
   public static Object buildProfilingProxyFor(Object delegate, Class<?> anInterface,
         long warnNanos, long infoNanos, long debugNanos) {
      return Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[] { anInterface },
            (proxy, method, args) -> {
               long start = System.nanoTime();
               try {
                  return method.invoke(delegate, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               } finally {
                  long elapsed = System.nanoTime() - start;
                  String msg = getBasicSignatureInfo(method) + " took " + elapsed + " nanos";
                  if (elapsed > warnNanos) {
                     _logger.warn(msg);
                  } else if (elapsed > infoNanos) {
                     _logger.info(msg);
                  } else if (elapsed > debugNanos) {
                     _logger.debug(msg);
                  }
               }
            });
   }
}
