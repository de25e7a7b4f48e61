/*
 * Stand-in for VMware's VMOMI class HttpConfigurationImpl (the maker's code,
 * not available): holds the HTTP settings.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

public class HttpConfigurationImpl implements HttpConfiguration {

   private int _maxConnections;
   private int _defaultMaxConnectionsPerRoute;
   private int _timeoutMs;
   private int _connectTimeoutMs;
   private int _keepAlivePeriod;
   private String _userAgent;
   private String[] _enabledProtocols;
   private boolean _nonBlockingIo;
   private KeyStore _trustStore;
   private ThumbprintVerifier _thumbprintVerifier;

   @Override
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   @Override
   public int getMaxConnections() {
      return _maxConnections;
   }

   @Override
   public void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      _defaultMaxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   @Override
   public int getDefaultMaxConnectionsPerRoute() {
      return _defaultMaxConnectionsPerRoute;
   }

   @Override
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   @Override
   public int getTimeoutMs() {
      return _timeoutMs;
   }

   @Override
   public void setConnectTimeoutMs(int connectTimeoutMs) {
      _connectTimeoutMs = connectTimeoutMs;
   }

   @Override
   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   @Override
   public void setKeepAlivePeriod(int keepAlivePeriodMs) {
      _keepAlivePeriod = keepAlivePeriodMs;
   }

   @Override
   public int getKeepAlivePeriod() {
      return _keepAlivePeriod;
   }

   @Override
   public void setUserAgent(String userAgent) {
      _userAgent = userAgent;
   }

   @Override
   public String getUserAgent() {
      return _userAgent;
   }

   @Override
   public void setEnabledProtocols(String[] protocols) {
      _enabledProtocols = protocols;
   }

   @Override
   public String[] getEnabledProtocols() {
      return _enabledProtocols;
   }

   @Override
   public void setNonBlockingIo(boolean nonBlockingIo) {
      _nonBlockingIo = nonBlockingIo;
   }

   @Override
   public boolean isNonBlockingIo() {
      return _nonBlockingIo;
   }

   @Override
   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   @Override
   public KeyStore getTrustStore() {
      return _trustStore;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }

   @Override
   public ThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }
}
