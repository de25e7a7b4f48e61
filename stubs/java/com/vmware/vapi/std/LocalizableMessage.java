/*
 * Stand-in for VMware's vAPI type std.LocalizableMessage (the maker's code,
 * not available): a message id with positional arguments and a default text.
 */
package com.vmware.vapi.std;

import java.util.List;

public class LocalizableMessage {

   private final String _id;
   private final String _defaultMessage;
   private final List<String> _args;

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      _id = id;
      _defaultMessage = defaultMessage;
      _args = args;
   }

   public String getId() {
      return _id;
   }

   public String getDefaultMessage() {
      return _defaultMessage;
   }

   public List<String> getArgs() {
      return _args;
   }
}
