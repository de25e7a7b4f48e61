package com.vmware.vise.vim.security;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;
import java.net.URISyntaxException;

/**
 *
 *Utility class for various methods used by the implementation
 *to manipulate URIs and object naming.
 *
 */

public class AuthorizationObjectUtil {

   /** An id of an authorization object - used in both local and global service */
   private static final String GLOBAL_PERMISSION_ID = "global-permission";
   private static final String GLOBAL_PERMISSION_TYPE = "PermissionFolder";
   private static final String ROOT_NODE_ID = "root";

   /**
    * Returns the delimiter active between the segments of
    * authorization URIs.
    */
   public static final char DELIMITER = ':';
   /**
    * The prefix to look for authorization URIs with.
    */
   private static final String VRI_URI_PREFIX = "urn:vri";
   private static final String NAMESPACE = "acl";
   /**
    * Evaluates to "urn:vri:acl".
    */
   private static final String AUTHZ_URI_PREFIX = VRI_URI_PREFIX + DELIMITER + NAMESPACE;

   /** The root authorization object identification */
   public static final DynamicID AUTH_SERVICE_ROOT = new DynamicID();
   static {
      AUTH_SERVICE_ROOT.setId(GLOBAL_PERMISSION_ID);
      AUTH_SERVICE_ROOT.setType(GLOBAL_PERMISSION_TYPE);
   }

   /**
    * Evaluates to "acl:RootPermissionNode".
    */
   public static final String ROOT_PERMISSON_NODE_TYPE = NAMESPACE + DELIMITER + "RootPermissionNode";
   public static final URI ROOT_NODE_URI = DefaultUriSchemeUtil.createUri(ROOT_PERMISSON_NODE_TYPE, ROOT_NODE_ID);

   /**
    * Checks if a given URI comes from the authorization namespace.
    * @param object the object to check.
    * @return true if the provided {@code object} comes from authorization namespace.
    */
   public static final boolean isAuthzUri(final Object object) {
      // Null is rejected, so toLocalObject also throws for null instead of passing it through.
      if (object == null) {
         throw new IllegalArgumentException("Object must not be null");
      }
      // Works on any object through toString, so a URI and a String with the same text both match.
      return object.toString().startsWith(AUTHZ_URI_PREFIX);
   }

   /**
    * Returns a local object URI that corresponds to the given global URI.
    * @param object the global URI of the object
    * @return a local URI that corresponds to the given global URI, or {@code null}
    *         if it cannot be built.
    */
   public static Object toLocalObject(final Object object) {
      if (!isAuthzUri(object)) {
         return object;
      }

      // URI.equals: a String with the same text is not equal here and goes on to be rewritten.
      if (ROOT_NODE_URI.equals(object)) {
         return object;
      }

      String globalUriString = object.toString();
      // Replace the last segment of the URI with the root node id
      String localUriString =
            globalUriString.substring(0, globalUriString.lastIndexOf(DELIMITER)) + DELIMITER + ROOT_NODE_ID;
      URI localAuthzUri = null;
      try {
         // On a syntax error null is returned, as the javadoc states.
         localAuthzUri = new URI(localUriString);
      } catch (URISyntaxException e) {
         // noop, no local object would be created
      }
      return localAuthzUri;
   }

}
