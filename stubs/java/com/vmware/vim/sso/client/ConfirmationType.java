/*
 * Stand-in for VMware's SSO client enum ConfirmationType (the maker's code,
 * a sign-in service, not rebuilt): how a SAML token's holder is confirmed.
 */
package com.vmware.vim.sso.client;

public enum ConfirmationType {
   HOLDER_OF_KEY,
   BEARER
}
