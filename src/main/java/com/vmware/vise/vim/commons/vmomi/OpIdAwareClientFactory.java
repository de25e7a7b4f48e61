package com.vmware.vise.vim.commons.vmomi;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.vim.commons.internal.Config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for creating vmomi clients that handle opId (operation id)
 * logic.
 */
public class OpIdAwareClientFactory {

   /**
    * Logger for failures inside the logging code itself, kept apart from the opId logger that
    * receives the invocation messages.
    */
   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   /**
    * For storing invocation end/start time in nanoseconds into the invocation context object
    */
   static final String ATTR_NAME_INVOCATION_START_NANOS = "#VLSI_INVOCATION_START#";
   /**
    * The start and end values are stored as boxed Long from System.nanoTime(); the completion
    * logging casts them back to Long, so any other writer of these keys must store a Long too.
    */
   static final String ATTR_NAME_INVOCATION_END_NANOS = "#VLSI_INVOCATION_END#";
   /**
    * Holds the signature computed when the start was logged, so the completion logging can reuse
    * it instead of recomputing it through reflection.
    */
   static final String ATTR_NAME_METHOD_SIGNATURE = "#METHOD_SIGNATURE#";

   /**
    * Static factory method mirroring {@link Client#createClient(URI, Class)}
    */
   public static Client createClient(URI endpoint, Class<?> version) {
      return createClient(endpoint, version, HttpClientConfiguration.Factory.newInstance());
   }

   /**
    * Static factory method mirroring {@link Client#createClient(URI, Class, ClientConfiguration)}
    */
   public static Client createClient(URI endpoint, Class<?> version, ClientConfiguration config) {
      return createClient(endpoint, version, VmodlContext.getContext(), config);
   }

   /**
    * Creates a Client instance with opId handling custom logic.
    *
    * @param endpointUri  see {@link Client.Factory#createClient(URI, Class, VmodlContext, ClientConfiguration)}
    * @param version      see {@link Client.Factory#createClient(URI, Class, VmodlContext, ClientConfiguration)}
    * @param context      see {@link Client.Factory#createClient(URI, Class, VmodlContext, ClientConfiguration)}
    * @param config       see {@link Client.Factory#createClient(URI, Class, VmodlContext, ClientConfiguration)}
    *
    * @return an instance of a {@link Client} which has opId aware code wrapped
    *         around the <b>config</b> object provided. Note that this method may
    *         update/modify the provided <b>config</b> object.
    */
   public static Client createClient(URI endpointUri, Class<?> version, VmodlContext context, ClientConfiguration config) {
      // The provided config is changed in place: each of its three hooks is replaced by an
      // opId-aware one. An existing hook is wrapped rather than dropped, so its behaviour is kept.
      RequestContextProvider reqCtxProvider = config.getRequestContextProvider();
      if (reqCtxProvider == null) {
         reqCtxProvider = new OpIdRequestContextProvider();
      } else {
         reqCtxProvider = new ChainingOpIdRequestContextProvider(reqCtxProvider);
      }
      config.setRequestContextProvider(reqCtxProvider);

      InvocationInterceptor invInterceptor = config.getInvocationInterceptor();
      if (invInterceptor == null) {
         invInterceptor = new OpIdInvocationInterceptor(endpointUri);
      } else {
         invInterceptor = new ChainingOpIdInvocationInterceptor(invInterceptor);
      }
      config.setInvocationInterceptor(invInterceptor);

      // When the config already has a result interceptor, the wrapper still receives the endpoint
      // URI so that its completion log lines can name the target.
      ResultInterceptor resultInterceptor = config.getResulInterceptor();
      if (resultInterceptor == null) {
         resultInterceptor = new OpIdResultInterceptor(endpointUri);
      } else {
         resultInterceptor = new ChainingOpIdResultInterceptor(resultInterceptor, endpointUri);
      }
      config.setResultInterceptor(resultInterceptor);

      // Runs only after all three hooks are set on the config, so the client is created with the
      // opId-aware versions.
      return Client.Factory.createClient(endpointUri, version, context, config);
   }

   /**
    * Determines the Uri (directly from the <b>endpointUri</b> or
    * from the {@link ProtocolBinding} if non-null) to be used for debug logging.
    */
   @Nullable
   private static String getRequestUriForLogging(@Nullable URI endpointUri, @Nullable InvocationContext invCtx) {
      String sRequestUri = (endpointUri != null) ? endpointUri.toASCIIString() : null;
      if (sRequestUri == null && invCtx != null) {
         ProtocolBinding binding = invCtx.getBinding();
         if (binding != null) {
            sRequestUri = binding.getEndpointUri().toASCIIString() + " (binding)";
         }
      }
      return sRequestUri;
   }

   /**
    * Basic implementation of {@link RequestContextProvider} that works with
    * opIds.
    */
   @VisibleForTesting
   static class OpIdRequestContextProvider implements RequestContextProvider {

      @Override
      public RequestContext getRequestContext(InvocationContext invCtx) {
         return createOpIdRequestContext(invCtx);
      }

      /**
       * @param invCtx the invocation context
       * @return a new populated {@link RequestContext} instance by basing it on data fetched
       * from <b>invCtx</b>.
       */
      public static RequestContext createOpIdRequestContext(InvocationContext invCtx) {
         // The stub's own request context is never written to here. The opId is added to a clone()
         // of it, or to a new empty context when the stub has none.
         RequestContext reqCtx;
         RequestContext stubReqCtx = invCtx.getStubRequestContext();
         if (stubReqCtx == null) {
            reqCtx = new RequestContextImpl();
         } else {
            reqCtx = stubReqCtx.clone();
         }

         addOpIdToContexts(reqCtx, invCtx);

         return reqCtx;
      }

      /**
       * Adds/updates the opId in both the <b>reqCtx</b> and the invocation's
       * <b>invCtx</b> context.
       *
       *  @param reqCtx the non-null request context, to which an "operationID"
       *     entry must be added if it doesn't exist
       *  @param invCtx the invocation context, to which an "operationID"
       *     entry must be added if it doesn't exist
       */
      public static void addOpIdToContexts(@Nonnull RequestContext reqCtx, @Nullable InvocationContext invCtx) {
         assert reqCtx != null;

         // An opId that is already present is kept, and a new one is generated only when the entry
         // is missing. Calling this twice on the same context therefore leaves the opId unchanged.
         Object opId = reqCtx.get("operationID");
         if (opId == null) {
            opId = OpIdUtil.generateOpId();
            reqCtx.put("operationID", opId);
         }

         if (invCtx != null) {
            // The same opId object is mirrored into the invocation context, because the
            // interceptors read it from there to correlate their log lines.
            invCtx.putInvocationContextObject("operationID", opId);
         }
      }

      /**
       * @param invCtx the invocation context
       * @return the "operationID" entry in the <b>invCtx</b> context. If <b>invCtx</b>
       *    is null or if no such entry exists, then returns null.
       */
      public static Object getOpId(@Nullable InvocationContext invCtx) {
         if (invCtx == null) {
            return null;
         }

         return invCtx.getInvocationContextObject("operationID");
      }
   }

   /**
    * A request context provider that delegates the processing to another {@link RequestContextProvider},
    * but it adds around it custom opId handling logic.
    */
   @VisibleForTesting
   static class ChainingOpIdRequestContextProvider implements RequestContextProvider {

      private final RequestContextProvider _delegate;

      /**
       * Constructor
       * @param delegate the non-null delegate that will be called by this request context provider
       */
      public ChainingOpIdRequestContextProvider(@Nonnull RequestContextProvider delegate) {
         assert delegate != null;
         _delegate = delegate;
      }

      @Override
      public RequestContext getRequestContext(InvocationContext invCtx) {
         // The delegate runs first. If it returns null, a new opId-bearing context is built from
         // the stub context; otherwise the opId is added to whatever the delegate returned.
         RequestContext reqCtx = _delegate.getRequestContext(invCtx);
         if (reqCtx == null) {
            return OpIdRequestContextProvider.createOpIdRequestContext(invCtx);
         }

         OpIdRequestContextProvider.addOpIdToContexts(reqCtx, invCtx);

         return reqCtx;
      }
   }

   /**
    * Basic {@link InvocationInterceptor} that works with opIds.
    * On {@link #beginInvocation(InvocationContext)} it may log the request.
    */
   @VisibleForTesting
   static class OpIdInvocationInterceptor implements InvocationInterceptor {

      /**
       * Static, so the count is shared by all instances of this class. It has its own counter,
       * separate from the one in OpIdResultInterceptor.
       */
      private static final AtomicLong COUNTER_OF_LOGGING_ERRORS = new AtomicLong(0);

      @Nullable
      private final URI _endpointUri;

      public OpIdInvocationInterceptor(@Nullable URI endpointUri) {
         _endpointUri = endpointUri;
      }

      @Override
      public void beginInvocation(InvocationContext invCtx) {
         logInvocationStart(invCtx);
         // the start time is recorded after the logging above, so that the time spent in
         // logging (e.g. in ReflectionUtil.getBasicSignatureInfo) is not part of the measured
         // invocation time.
         putSystemNanoTimeIntoInvocationContext(invCtx, ATTR_NAME_INVOCATION_START_NANOS);
      }

      @Override
      public void completeInvocation(InvocationContext invCtx, boolean completionStatus) {
         // make (and store in the invocation context) this call as soon as possible before doing any processing
         // relying on this "end invocation" time...
         // See the note for beginInvocation() above.
         putSystemNanoTimeIntoInvocationContext(invCtx, ATTR_NAME_INVOCATION_END_NANOS);
      }

      /**
       * Puts into <b>invocationContext</b> the time in nanoseconds returned by {@link System#nanoTime()}
       * as an entry using the specified <b>key</b>.
       */
      public static void putSystemNanoTimeIntoInvocationContext(
            @Nonnull InvocationContext invocationContext,
            @Nonnull String key) {
         assert invocationContext != null;
         assert key != null;

         // System.nanoTime() values only mean something as differences between two readings in the
         // same JVM.
         long nanoTime = System.nanoTime();
         invocationContext.putInvocationContextObject(key, nanoTime);
      }

      private void logInvocationStart(@Nonnull InvocationContext invCtx) {
         try {
            // do not log the call if the logger is not in debug level.
            if (!_opIdLogger.isDebugEnabled()) {
               return;
            }

            Object opId = OpIdRequestContextProvider.getOpId(invCtx);
            if (opId == null) {
               // if no opId is set...then don't log anything (since there won't be any
               // correlation...)
               return;
            }

            String methodSignature = null;
            Method method = invCtx.getMethod().getMethod();

            // Cached only on this debug path. With debug off at start, completion logging has to
            // compute the signature itself.
            methodSignature = ReflectionUtil.getBasicSignatureInfo(method);
            // keep the methodSignature in the invocation context for faster future use
            invCtx.putInvocationContextObject(ATTR_NAME_METHOD_SIGNATURE, methodSignature);

            StringBuilder msg = new StringBuilder(200);
            msg.append("Invoking method '")
            .append(methodSignature).append('\'');
            String requestUri = getRequestUriForLogging(_endpointUri, invCtx);
            if (requestUri != null) {
               msg.append(" to URI ")
               .append(requestUri);
            }
            msg.append(" for opId '")
            .append(opId)
            .append("'  (").append(this.getClass().getName()).append(')');

            _opIdLogger.debug(msg);
         } catch (Exception e) {
            // Logs the first failure and then every 500th one (counts 0, 500, 1000, …), so a
            // recurring failure cannot flood the log. Exceptions never reach the invocation.
            if (COUNTER_OF_LOGGING_ERRORS.getAndIncrement() % 500 == 0) {
               _logger.error("Failed to log opId invocation completion", e);
            }
         }
      }
   }

   /**
    * An {@link InvocationInterceptor} that delegates the processing to another
    * {@link InvocationInterceptor}. It also records in the invocation context the time in
    * nanoseconds when the {@link #beginInvocation(InvocationContext)} and the {@link #completeInvocation(InvocationContext, boolean)}
    * are called, so that this time data can later be used for providing info about the execution of the call.
    */
   @VisibleForTesting
   static class ChainingOpIdInvocationInterceptor implements InvocationInterceptor {

      private InvocationInterceptor _delegate;

      /**
       * Constructor
       * @param delegate the non-null delegate
       */
      public ChainingOpIdInvocationInterceptor(@Nonnull InvocationInterceptor delegate) {
         assert delegate != null;
         _delegate = delegate;
      }

      @Override
      public void beginInvocation(InvocationContext invCtx) {
         // The start time is taken after the delegate returns, so the delegate's own work is not
         // counted in the measured time. Unlike the basic interceptor, this one does not log the
         // start.
         _delegate.beginInvocation(invCtx);
         OpIdInvocationInterceptor.putSystemNanoTimeIntoInvocationContext(invCtx, ATTR_NAME_INVOCATION_START_NANOS);
      }

      @Override
      public void completeInvocation(InvocationContext invCtx, boolean completionStatus) {
         // note that the code in OpIdInvocationInterceptor is more precise than this one here
         // since this one is called after the delegate.
         _delegate.completeInvocation(invCtx, completionStatus);

         // store the end time only if it hasn't been stored already
         Object endTimeNanos = invCtx.getInvocationContextObject(ATTR_NAME_INVOCATION_END_NANOS);
         // An end time that is already present is kept, so the earliest recorded end wins over
         // this later reading.
         if (endTimeNanos == null) {
            OpIdInvocationInterceptor.putSystemNanoTimeIntoInvocationContext(invCtx, ATTR_NAME_INVOCATION_END_NANOS);
         }
      }
   }

   /**
    * Implementation of {@link ResultInterceptor} that works with opIds.
    * When called back it may log either an error or the time taken to execute the invocation.
    */
   @VisibleForTesting
   static class OpIdResultInterceptor implements ResultInterceptor {

      private static final AtomicLong COUNTER_OF_LOGGING_ERRORS = new AtomicLong(0);

      @Nullable
      private volatile URI _endpointUri;

      public OpIdResultInterceptor(@Nullable URI endpointUri) {
         _endpointUri = endpointUri;
      }

      @Override
      public Object handleReturnVal(Object returnVal,
            InvocationContext invCtx) {
         // The return value and exceptions are passed through unchanged; this interceptor only
         // logs.
         logInvocationCompletion(invCtx, null, _endpointUri);
         return returnVal;
      }

      @Override
      public Exception handleSoapFault(Exception fault, InvocationContext invCtx) {
         logInvocationCompletion(invCtx, fault, _endpointUri);
         return fault;
      }

      @Override
      public Exception handleException(Exception clientEx,
            InvocationContext invCtx) {
         logInvocationCompletion(invCtx, clientEx, _endpointUri);
         return clientEx;
      }

      private static void logInvocationCompletion(@Nullable InvocationContext invCtx, @Nullable Throwable throwable, @Nullable URI endpointUri) {
         // With a null context there is no opId to correlate, so nothing is logged.
         if (invCtx == null) {
            return;
         }

         try {
            Object opId = OpIdRequestContextProvider.getOpId(invCtx);
            if (opId == null) {
               // if no opId is set...then don't log anything (since there won't be any
               // correlation...)
               return;
            }

            // Stays -1 when no start time was recorded. Example: start 1_000_000_000 ns and end
            // 1_250_000_000 ns give 250 ms. toMillis truncates, so 1_999_999 ns gives 1 ms.
            long elapsedTimeMillis = -1;
            Long startTimeLong = (Long) invCtx.getInvocationContextObject(ATTR_NAME_INVOCATION_START_NANOS);
            if (startTimeLong != null) {
               long endTimeNanos;
               Long endTimeLong = (Long) invCtx.getInvocationContextObject(ATTR_NAME_INVOCATION_END_NANOS);
               if (endTimeLong != null) {
                  endTimeNanos = endTimeLong.longValue();
               } else {
                  // The end time is stored so that a second completion log for the same context
                  // reports the same elapsed time.
                  endTimeNanos = System.nanoTime();
                  // store in the context in case someone else calls this method with the same context object...
                  invCtx.putInvocationContextObject(ATTR_NAME_INVOCATION_END_NANOS, endTimeNanos);
               }
               elapsedTimeMillis = TimeUnit.NANOSECONDS.toMillis(endTimeNanos - startTimeLong.longValue());
            }
            Method method = invCtx.getMethod().getMethod();

            // When to log:
            // (a) for failures log them anyway
            // (b) if the execution took too long - then log it anyway.
            // (c) otherwise, log only if debug is enabled, at the level determined for the method.
            boolean isSlowInvocationThatMustBeLogged = false;
            boolean mustLog = (throwable != null);
            if (!mustLog) {
               // A negative threshold turns slow-call logging off. Requiring elapsed > 0 excludes
               // the unknown (-1) and 0 ms cases. The comparison is strict: with a 1000 ms
               // threshold, 1000 ms is not logged and 1001 ms is. The method must also pass
               // OpIdUtil.shouldSlowInvocationBeLogged.
               isSlowInvocationThatMustBeLogged =
                     (Config.VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS >= 0) &&
                     (elapsedTimeMillis > 0) &&
                     (elapsedTimeMillis > Config.VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS) &&
                     OpIdUtil.shouldSlowInvocationBeLogged(method);
               mustLog = (isSlowInvocationThatMustBeLogged ||
                     _opIdLogger.isDebugEnabled());
            }
            if (!mustLog) {
               return;
            }

            // here we have an error to log, a method invocation taking longer than
            // Config.VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS, or debug logging enabled...

            String methodSignature = (String) invCtx.getInvocationContextObject(ATTR_NAME_METHOD_SIGNATURE);
            // Falls back to reflection when the begin step did not cache a signature, for example
            // because debug was off at that time.
            if (methodSignature == null) {
               methodSignature = ReflectionUtil.getBasicSignatureInfo(method);
            }
            StringBuilder msg = new StringBuilder();
            msg.append("Invocation of '").append(methodSignature);

            String requestUri = getRequestUriForLogging(endpointUri, invCtx);
            if (requestUri != null) {
               msg.append(" to URI ")
               .append(requestUri);
            }
            msg.append(" for opId '")
            .append(opId);

            if (throwable != null) {
               // error
               msg.append("' failed in ")
               .append(elapsedTimeMillis)
               .append(" ms");

               appendHostAndPortData(msg, invCtx);

               // always use the error log for throwables...
               if (_opIdLogger.isDebugEnabled()) {
                  _opIdLogger.error(msg.toString(), throwable);
               } else {
                  // don't log full stack traces unless debugging is enabled
                  throwable = ExceptionUtil.unwrap(throwable);
                  if (throwable != null) {
                     msg.append(", error: ").append(throwable);
                  }
                  _opIdLogger.error(msg.toString());
               }
            } else {
               // A slow call is logged as a warning even when debug is off. The debug and trace
               // branch below is reached only when debug is enabled.
               if (isSlowInvocationThatMustBeLogged) {
                  msg.append("' took too long: ")
                  .append(elapsedTimeMillis)
                  .append(" ms");

                  appendHostAndPortData(msg, invCtx);

                  _opIdLogger.warn(msg);
               }
               else {
                  LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
                  // OFF suppresses the message. TRACE goes to trace, and every other level goes to
                  // debug.
                  if (logLevel != LogUtil.LogLevel.OFF) {
                     msg.append("' completed in ")
                     .append(elapsedTimeMillis)
                     .append(" ms");

                     appendHostAndPortData(msg, invCtx);

                     // log based on the provided log level
                     if (logLevel == LogUtil.LogLevel.TRACE) {
                        _opIdLogger.trace(msg);
                     } else {
                        _opIdLogger.debug(msg);
                     }
                  }
               }
            }
         } catch (Exception e) {
            // Same throttling as in the invocation interceptor: the first failure and then every
            // 500th are logged. Logging errors never change the result that is returned.
            if (COUNTER_OF_LOGGING_ERRORS.getAndIncrement() % 500 == 0) {
               _logger.error("Failed to log opId invocation completion", e);
            }
         }
      }
   }

   /**
    * Appends to <b>sb</b>, host and port data from <b>invCtx</b>.
    */
   public static void appendHostAndPortData(@Nonnull StringBuilder sb, @Nonnull InvocationContext invCtx) {
      // Each address is appended only when the context has it, in the form ", local
      // host:port=<host>:<port>". getHostString() does not trigger a reverse DNS lookup.
      InetSocketAddress localInetAddr = invCtx.getLocalAddress();
      if (localInetAddr != null) {
         String localHostAndPort = localInetAddr.getHostString() + ":" + localInetAddr.getPort();
         sb.append(", local host:port=").append(localHostAndPort);
      }

      InetSocketAddress remoteInetAddr = invCtx.getRemoteAddress();
      if (remoteInetAddr != null) {
         String remoteHostAndPort = remoteInetAddr.getHostString() + ":" + remoteInetAddr.getPort();
         sb.append(", remote host:port=").append(remoteHostAndPort);
      }
   }

   /**
    * Implementation of {@link ResultInterceptor} that delegates the processing
    * to another {@link ResultInterceptor}. It also logs information about the
    * user call operation executed.
    */
   @VisibleForTesting
   static class ChainingOpIdResultInterceptor implements ResultInterceptor {

      private final ResultInterceptor _delegate;

      private final URI _endpointUri;

      /**
       * Constructor
       *
       * @param delegate the non-null delegate
       * @param endpointUri the URI of the endpoint used for logging. May be null.
       */
      public ChainingOpIdResultInterceptor(@Nonnull ResultInterceptor delegate, @Nullable URI endpointUri) {
         assert delegate != null;
         _delegate = delegate;
         _endpointUri = endpointUri;
      }

      @Override
      public Object handleReturnVal(Object returnVal, InvocationContext invCtx) {
         // The delegate runs before the logging. The log reports the original fault or exception,
         // not the one the delegate returns, while the caller receives the delegate's result.
         Object newReturnVal = _delegate.handleReturnVal(returnVal, invCtx);
         OpIdResultInterceptor.logInvocationCompletion(invCtx, null, _endpointUri);
         return newReturnVal;
      }

      @Override
      public Exception handleSoapFault(Exception fault, InvocationContext invCtx) {
         Exception newFault = _delegate.handleSoapFault(fault, invCtx);
         OpIdResultInterceptor.logInvocationCompletion(invCtx, fault, _endpointUri);
         return newFault;
      }

      @Override
      public Exception handleException(Exception clientEx, InvocationContext invCtx) {
         Exception newClientEx = _delegate.handleException(clientEx, invCtx);
         OpIdResultInterceptor.logInvocationCompletion(invCtx, clientEx, _endpointUri);
         return newClientEx;
      }
   }
}
