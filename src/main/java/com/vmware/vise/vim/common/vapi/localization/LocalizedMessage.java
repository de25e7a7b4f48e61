/*
 * Mutable holder carrying one message string through a public field.
 */
package com.vmware.vise.vim.common.vapi.localization;

public class LocalizedMessage {

   public String msg;
   
   public LocalizedMessage() {
   }

   public LocalizedMessage(String msg) {
      this.msg = msg;
   }
}
