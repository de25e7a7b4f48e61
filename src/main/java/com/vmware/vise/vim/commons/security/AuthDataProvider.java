package com.vmware.vise.vim.commons.security;

/**
 * Provider interface for retrieving {@link AuthData} instances.
 */
public interface AuthDataProvider {

   /**
    * Obtain the {@link AuthData} that corresponds to the specified
    * <code>serviceEndpointUrl</code>.
    *
    * @param serviceEndpointUrl The URL of a service.
    *
    * @return The authentication data.
    */
   public abstract AuthData getAuthData(String serviceEndpointUrl);
}
