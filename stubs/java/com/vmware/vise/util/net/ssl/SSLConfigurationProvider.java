/*
 * Stand-in for the vise platform's SSLConfigurationProvider (the maker's
 * code, not available): the TLS settings that the host hands in.
 */
package com.vmware.vise.util.net.ssl;

public interface SSLConfigurationProvider {

   String getProtocol();

   String[] getEnabledProtocols();

   String[] getEnabledCipherSuites();

   String getCertificateThumbprintDigestAlgorithm();
}
