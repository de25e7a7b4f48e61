/*
 * Stand-in for VMware's SSO client interface SamlToken (the maker's code, a
 * sign-in service, not rebuilt): a token issued by the SSO server.
 */
package com.vmware.vim.sso.client;

public interface SamlToken {

   ConfirmationType getConfirmationType();
}
