/*
 * Exercises the vmomi client factories and helpers against one object registered in an in-process
 * server for the whole class. The handler appends every request context it receives to a static
 * list, and lastOpId reads the operation ID from the newest entry. The handler throws
 * NotAuthenticatedError for the name "nobody" and sleeps for "slow", which drives the fault,
 * interceptor and logging checks. The list is shared and never cleared, so each assertion reads
 * only the last entry, right after the call that added it.
 */
package com.vmware.vise.vim.commons.vmomi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.InProcessServer;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.vim.commons.LogCapture;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.util.VimOpIdUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientTest {

   private static final URI VC = URI.create("https://vc.test/sdk");
   /**
    * The reference names the registered object by type, value and server GUID. Some tests build
    * stubs from it, others from the bare value "greeter-1".
    */
   private static final ManagedObjectReference GREETER =
         new ManagedObjectReference("Greeter", "greeter-1", "vc-guid");
   /** Request contexts that the server object received */
   private static final List<RequestContext> _received = new ArrayList<>();

   @BeforeAll
   static void registerServerObject() {
      // Sets up VMODL lookup for the test package before any stub is created.
      new VmodlInitializerImpl(new String[] { "com.vmware.vise.vim.commons.vmomi" },
            ClientTest.class.getClassLoader());
      // The handler is registered under the same URI and object value that the stubs use. args[0]
      // is the name passed to hello.
      InProcessServer.register(VC, "greeter-1", (method, args, reqCtx) -> {
         _received.add(reqCtx);
         if ("nobody".equals(args[0])) {
            throw new NotAuthenticatedError();
         }
         if ("slow".equals(args[0])) {
            Thread.sleep(120); // past the 50 ms of vim-commons.properties
         }
         return "Hello " + args[0];
      });
   }

   /**
    * Throws IndexOutOfBoundsException if no call has reached the server yet.
    */
   private static Object lastOpId() {
      return _received.get(_received.size() - 1).get("operationID");
   }

   @Test
   void everyCallCarriesAnOperationId() {
      Client client = OpIdAwareClientFactory.createClient(VC, Greeter.Version1.class);
      Greeter greeter = client.createStub(Greeter.class, GREETER);
      // Two calls without an assigned ID carry different IDs. An assigned ID is sent unchanged
      // until it is replaced.
      assertEquals("Hello Ann", greeter.hello("Ann"));
      Object first = lastOpId();
      assertNotNull(first);
      greeter.hello("Bob");
      assertNotEquals(first, lastOpId());

      VimOpIdUtil.assignOpId(greeter, "my-op");
      assertEquals("my-op", VimOpIdUtil.getAssignedOpId(greeter));
      greeter.hello("Ann");
      assertEquals("my-op", lastOpId());
      // Calling assignOpId without a value replaces "my-op" with another ID.
      VimOpIdUtil.assignOpId(greeter);
      assertNotEquals("my-op", VimOpIdUtil.getAssignedOpId(greeter));

      // The server's error reaches the caller as the same type. After shutdown, a call on the
      // existing stub throws IllegalStateException.
      assertThrows(NotAuthenticatedError.class, () -> greeter.hello("nobody"));
      client.shutdown();
      assertThrows(IllegalStateException.class, () -> greeter.hello("Ann"));
   }

   @Test
   void chainsTheConfiguredProviderAndInterceptors() {
      // The factory keeps a user configuration working. The custom provider's entry reaches the
      // server alongside the opId, the invocation interceptor runs once per call, and the result
      // interceptor sees the start and end nanosecond stamps and transforms results and faults.
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      config.setRequestContextProvider(invCtx -> {
         RequestContext ctx = new RequestContextImpl();
         ctx.put("custom", "yes");
         return ctx;
      });
      AtomicInteger begun = new AtomicInteger();
      config.setInvocationInterceptor(new InvocationInterceptor() {
         @Override
         public void beginInvocation(InvocationContext invCtx) {
            begun.incrementAndGet();
         }

         @Override
         public void completeInvocation(InvocationContext invCtx, boolean completionStatus) {
         }
      });
      List<Long> times = new ArrayList<>();
      config.setResultInterceptor(new ResultInterceptor() {
         @Override
         public Object handleReturnVal(Object returnVal, InvocationContext invCtx) {
            // Both stamps are read from the invocation context under the factory's attribute
            // names. The end stamp must not be earlier than the start stamp.
            times.add((Long) invCtx.getInvocationContextObject(
                  OpIdAwareClientFactory.ATTR_NAME_INVOCATION_START_NANOS));
            times.add((Long) invCtx.getInvocationContextObject(
                  OpIdAwareClientFactory.ATTR_NAME_INVOCATION_END_NANOS));
            // Appending "!" shows that return values pass through this interceptor.
            return returnVal + "!";
         }

         @Override
         public Exception handleSoapFault(Exception fault, InvocationContext invCtx) {
            // The "nobody" fault is wrapped, so the caller sees IllegalArgumentException with
            // NotAuthenticatedError as its cause.
            return new IllegalArgumentException("mapped", fault);
         }

         @Override
         public Exception handleException(Exception clientEx, InvocationContext invCtx) {
            return clientEx;
         }
      });
      Greeter greeter = OpIdAwareClientFactory.createClient(VC, Greeter.Version1.class, config)
            .createStub(Greeter.class, "greeter-1");
      assertEquals("Hello Ann!", greeter.hello("Ann"));
      assertEquals("yes", _received.get(_received.size() - 1).get("custom"));
      assertNotNull(lastOpId());
      // The count is one because only the "Ann" call has run so far on this configuration.
      assertEquals(1, begun.get());
      assertTrue(times.get(1) >= times.get(0));
      IllegalArgumentException mapped =
            assertThrows(IllegalArgumentException.class, () -> greeter.hello("nobody"));
      assertTrue(mapped.getCause() instanceof NotAuthenticatedError);
   }

   @Test
   void logsFailuresSlowCallsAndDebugLines() {
      Greeter greeter = OpIdAwareClientFactory.createClient(VC, Greeter.Version1.class)
            .createStub(Greeter.class, GREETER);
      // At INFO a normal call logs nothing, a failing call logs SEVERE "failed in" and the slow
      // call logs WARNING "took too long".
      try (LogCapture log = new LogCapture("com.vmware.vise.opId", Level.INFO)) {
         greeter.hello("Ann");
         assertTrue(log.records.isEmpty());
         assertThrows(NotAuthenticatedError.class, () -> greeter.hello("nobody"));
         assertTrue(log.has(Level.SEVERE, "failed in"));
         greeter.hello("slow");
         assertTrue(log.has(Level.WARNING, "took too long"));
      }
      // At FINE each call logs its method signature, URI and opId before the call and the elapsed
      // time after it.
      try (LogCapture log = new LogCapture("com.vmware.vise.opId", Level.FINE)) {
         greeter.hello("Ann");
         assertTrue(log.has(Level.FINE, "Invoking method 'com.vmware.vise.vim.commons.vmomi."
               + "Greeter.hello(java.lang.String)' to URI " + VC + " for opId '" + lastOpId()));
         assertTrue(log.has(Level.FINE, "completed in"));
      }
   }

   @Test
   void sharedConfigIsReleasedOnShutdownEvenWhenItFails() {
      // Pool of 10 connections with a 1000 ms timeout. The one getHttpConfig counts one user, so
      // the release during shutdown drops the entry and the next get builds a new configuration.
      SharedHttpConfigPool pool = new SharedHttpConfigPool(10, 1000);
      HttpConfiguration config = pool.getHttpConfig(VC.toString());
      new ClientWithSharedHttpConfig(DefaultVlsiClientFactory.getInstance()
            .createClient(VC, Greeter.Version1.class), pool).shutdown();
      assertNotSame(config, pool.getHttpConfig(VC.toString()));

      config = pool.getHttpConfig("by-id");
      // The wrapped client's shutdown throws, yet the entry under the explicit key "by-id" is
      // still released, and the exception still reaches the caller.
      Client failing = new ClientAdapter(Client.Factory.createClient(VC, Greeter.Version1.class)) {
         @Override
         public void shutdown() {
            throw new IllegalStateException("shutdown failed");
         }
      };
      assertThrows(IllegalStateException.class,
            () -> new ClientWithSharedHttpConfig(failing, pool, "by-id").shutdown());
      assertNotSame(config, pool.getHttpConfig("by-id"));
   }

   @Test
   void factoriesAndHelperMakeWorkingStubs() {
      // A factory-made client with a fresh configuration builds working stubs from a bare object
      // value.
      Client client = DefaultVlsiClientFactory.getInstance().createClient(VC, Greeter.Version1.class,
            HttpClientConfiguration.Factory.newInstance());
      assertEquals("Hello Ann", client.createStub(Greeter.class, "greeter-1").hello("Ann"));

      // An empty subclass gives a distinct loader instance to compare by identity.
      ClassLoader pluginLoader = new ClassLoader(getClass().getClassLoader()) { };
      ClassLoader[] seen = new ClassLoader[1];
      // Records the thread's context class loader during createStub.
      Client recording = new ClientAdapter(client) {
         @Override
         public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
            seen[0] = Thread.currentThread().getContextClassLoader();
            return super.createStub(clazz, moRef);
         }
      };
      ClassLoader before = Thread.currentThread().getContextClassLoader();
      // The helper runs createStub with the given loader as the context loader and restores the
      // previous loader afterwards. A null loader with a bare object value also works.
      Greeter greeter = VmomiClientHelper.createStub(recording, Greeter.class, GREETER, pluginLoader);
      assertSame(pluginLoader, seen[0]);
      assertSame(before, Thread.currentThread().getContextClassLoader());
      assertEquals("Hello Bob", greeter.hello("Bob"));
      assertEquals("Hello Cid", VmomiClientHelper.createStub(client, Greeter.class, "greeter-1", null)
            .hello("Cid"));
   }
}
