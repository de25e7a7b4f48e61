/*
 * Stand-in for the vise platform's UserSessionListener (the maker's code, not
 * available): told by the host when a user's session starts and ends.
 */
package com.vmware.vise.security.session;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

public interface UserSessionListener {

   void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception;

   void sessionEnded(HttpSessionEvent event) throws Exception;
}
