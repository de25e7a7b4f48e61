/*
 * Stand-in for VMware's VMODL binding fault vmodl.RuntimeFault (the maker's
 * code, not available): an unchecked fault whose message is set after it is made.
 */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private String _message;

   public void setMessage(String message) {
      _message = message;
   }

   @Override
   public String getMessage() {
      return _message;
   }
}
