package com.vmware.vise.vim.commons.security;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.security.internal.SecurityUtil;

/**
 * VMODL exception type for communicating to the UI that credentials are wrong or are not provided.
 */
public class NotAuthenticatedError extends RuntimeFault {

   private static final long serialVersionUID = 1L;
   /**
    * Resolved once when the class is initialized, so every instance carries the same message text.
    */
   private static final String NOT_AUTHENTICATED = SecurityUtil.getLocalizedString("error.NotAuthenticated");

   public NotAuthenticatedError() {
      setMessage(NOT_AUTHENTICATED);
   }

   public NotAuthenticatedError(Throwable cause) {
      setMessage(NOT_AUTHENTICATED);
      initCause(cause);
   }
}
