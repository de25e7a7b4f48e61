/*
 * Stand-in for the vise platform's HttpClientFactory (the maker's code, not available).
 */
package com.vmware.vise.util.http;

public class HttpClientFactory {

   /**
    * @return a new client each call
    */
   public static HttpClient getInstance() {
      return new HttpClient();
   }
}
