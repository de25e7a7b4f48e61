/*
 * Runs XmlRpcUtil and XmlRpcClient against local TestServer instances over HTTP and HTTPS, calling
 * "Calc.add" with ONE_AND_TWO and expecting the sum 3. The tests cover custom request headers
 * reaching the server, response headers read back, HTTPS trust by certificate thumbprint or by
 * keystore, and the helpers that read typed values out of a result map. Each server is opened in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package com.vmware.vise.vim.commons.xmlrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vise.vim.commons.TestServer;

import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.jupiter.api.Test;

class XmlRpcTest {

   private static final Object[] ONE_AND_TWO = { 1, 2 };

   @Test
   void executeXmlRpcRequestOverHttpAndHttpsWithHeaders() throws Exception {
      Map<String, String> headers = Collections.singletonMap("X-Op-Id", "op-1");
      try (TestServer http = TestServer.http(); TestServer https = TestServer.https()) {
         // Over plain HTTP an empty thumbprint is accepted, and the headers map still goes out
         // with the request.
         assertEquals(3, XmlRpcUtil.executeXmlRpcRequest(http.url(), "Calc.add", "",
               ONE_AND_TWO, headers));
         // The lookup name differs in case from the "X-Op-Id" that was sent; the assertion expects
         // TestServer to record it as "X-op-id".
         assertEquals("op-1", http.lastRequestHeaders.get("X-op-id"));

         // The thumbprint of the HTTPS server's certificate in colon-separated form, which the
         // later replace(":", "") in the client test relies on.
         String thumbprint = TestServer.serverThumbprint("SHA-1");
         assertEquals(3, XmlRpcUtil.executeXmlRpcRequest(https.url(), "Calc.add", thumbprint,
               ONE_AND_TWO, headers));
         assertEquals("op-1", https.lastRequestHeaders.get("X-op-id"));
         // A thumbprint that matches no certificate makes the HTTPS call fail with
         // XmlRpcException.
         assertThrows(XmlRpcException.class, () -> XmlRpcUtil.executeXmlRpcRequest(https.url(),
               "Calc.add", "00:11", ONE_AND_TWO, headers));
         // A null thumbprint is rejected with IllegalArgumentException even though this URL is
         // plain HTTP.
         assertThrows(IllegalArgumentException.class, () -> XmlRpcUtil.executeXmlRpcRequest(
               http.url(), "Calc.add", null, ONE_AND_TWO, headers));
      }
   }

   @Test
   void clientKeepsHeadersAndSwitchesBetweenThumbprintsAndHttp() throws Exception {
      try (TestServer http = TestServer.http(); TestServer https = TestServer.https()) {
         String thumbprint = TestServer.serverThumbprint("SHA-1");
         XmlRpcClient client = new XmlRpcClient(thumbprint, new URL(https.url()), false);
         client.setCustomHeaders(Collections.singletonMap("X-Client", "a"));
         ((SslXmlRpcHttpTransportFactory) client.getTransportFactory()).setProxy(Proxy.NO_PROXY);
         assertEquals(3, client.execute("Calc.add", ONE_AND_TWO));
         assertEquals("a", https.lastRequestHeaders.get("X-client"));
         // The response headers of the last call are kept as a list of values per name.
         assertEquals("test", client.getLastTransactionResponseHeaders().get("X-server").get(0));

         // The thumbprint can be changed on a live client; a wrong one fails the next call.
         client.setThumbprint("AA:BB");
         assertThrows(XmlRpcException.class, () -> client.execute("Calc.add", ONE_AND_TWO));
         // The same thumbprint without colons and in lower case is accepted, so the comparison is
         // expected to ignore separators and case.
         client.setThumbprint(thumbprint.replace(":", "").toLowerCase());
         assertEquals(3, client.execute("Calc.add", ONE_AND_TWO));

         // With the thumbprint cleared, a request built by XmlRpcUtil.getRequest for the HTTP URL
         // goes there instead of the HTTPS URL the client was made with, and its response headers
         // are captured too.
         client.setThumbprint(null);
         assertEquals(3, client.execute(XmlRpcUtil.getRequest(new URL(http.url()), "Calc.add",
               ONE_AND_TWO)));
         assertEquals("test", client.getLastTransactionResponseHeaders().get("X-server").get(0));
      }
   }

   @Test
   void httpsClientTrustsByKeystore() throws Exception {
      try (TestServer https = TestServer.https()) {
         // A trust store holding the test CA lets the client verify the server certificate without
         // any thumbprint.
         XmlRpcClient trusting = new XmlRpcClient(TestServer.caTrustStore(), new URL(https.url()), false);
         assertEquals(3, trusting.execute("Calc.add", ONE_AND_TWO));

         java.security.KeyStore empty = java.security.KeyStore.getInstance("PKCS12");
         // Loading with a null stream creates an empty keystore, so no certificate is trusted and
         // the call must fail.
         empty.load(null, null);
         XmlRpcClient refusing = new XmlRpcClient(empty, new URL(https.url()), false);
         assertThrows(XmlRpcException.class, () -> refusing.execute("Calc.add", ONE_AND_TWO));
      }
   }

   @Test
   void resultHelpers() {
      Map<String, Object> result = new HashMap<>();
      result.put("count", 7);
      result.put("size", 12345678901L);
      result.put("ratio", 0.5);
      result.put("name", "x");
      assertEquals(7, XmlRpcUtil.getInt(result, "count"));
      assertEquals(12345678901L, XmlRpcUtil.getLong(result, "size"));
      assertEquals(0.5, XmlRpcUtil.getDouble(result, "ratio"));
      // A string value gives 0 from getInt, and a missing key gives 0L from getLong, rather than
      // an exception.
      assertEquals(0, XmlRpcUtil.getInt(result, "name"));
      assertEquals(0L, XmlRpcUtil.getLong(result, "missing"));

      // A map with one entry gives that entry's value; an empty map or null gives null.
      assertEquals("vm-1", XmlRpcUtil.extractSingleResult(
            Collections.singletonMap("VirtualMachine", "vm-1")));
      assertNull(XmlRpcUtil.extractSingleResult(Collections.emptyMap()));
      assertNull(XmlRpcUtil.extractSingleResult(null));
   }
}
