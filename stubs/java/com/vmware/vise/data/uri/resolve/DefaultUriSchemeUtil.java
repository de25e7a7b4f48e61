/*
 * Stand-in for the vise platform's DefaultUriSchemeUtil (the maker's code,
 * not available): object URIs of the form urn:vri:<type>:<id>.
 */
package com.vmware.vise.data.uri.resolve;

import java.net.URI;

public class DefaultUriSchemeUtil {

   public static URI createUri(String type, String id) {
      return URI.create("urn:vri:" + type + ":" + id);
   }
}
