package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;

/**
 * Gives the key store that holds the trusted certificates of the host; handed
 * in to {@link com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool} in place
 * of the global keystore.
 */
public interface KeystoreService {

   /**
    * @return the trust store, or {@code null} if none is available
    */
   KeyStore getKeyStore();
}
