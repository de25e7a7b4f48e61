/*
 * Stand-in for VMware's VMOMI client interface HttpConfiguration (the maker's
 * code, not available): the HTTP settings of a client, shared by endpoint.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public interface HttpConfiguration {

   void setMaxConnections(int maxConnections);

   int getMaxConnections();

   void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute);

   int getDefaultMaxConnectionsPerRoute();

   void setTimeoutMs(int timeoutMs);

   int getTimeoutMs();

   void setConnectTimeoutMs(int connectTimeoutMs);

   int getConnectTimeoutMs();

   void setKeepAlivePeriod(int keepAlivePeriodMs);

   int getKeepAlivePeriod();

   void setUserAgent(String userAgent);

   String getUserAgent();

   void setEnabledProtocols(String[] protocols);

   String[] getEnabledProtocols();

   void setNonBlockingIo(boolean nonBlockingIo);

   boolean isNonBlockingIo();

   void setTrustStore(KeyStore trustStore);

   KeyStore getTrustStore();

   void setThumbprintVerifier(ThumbprintVerifier verifier);

   ThumbprintVerifier getThumbprintVerifier();
}
