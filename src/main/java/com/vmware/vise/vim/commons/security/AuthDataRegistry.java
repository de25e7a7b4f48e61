package com.vmware.vise.vim.commons.security;

/**
 * Registry for {@link AuthDataProvider}s.
 *
 * <p>
 * Static helper methods for obtaining the session-level {@link AuthDataRegistry}
 * can be found in {@link AuthDataRegistryHelper}.
 * </p>
 *
 * @see AuthDataProvider
 * @see AuthDataRegistryHelper#getAuthDataRegistry(javax.servlet.http.HttpSession)
 */
public interface AuthDataRegistry {

   /**
    * Associates the specified {@link AuthDataProvider} with the specified
    * <code>serviceEndpointUrl</code>.
    *
    * <p>
    * If the an {@link AuthDataProvider} already exists for the
    * <code>serviceEndpointUrl</code>, it is replaced with the specified value.
    * </p>
    *
    * @param serviceEndpointUrl The URL of a service.
    * @param authDataProvider The authentication-data provider.
    *
    * @throws IllegalArgumentException If any of the arguments is
    *                                  <code>null</code> or if the
    *                                  <code>serviceEndpointUrl</code> is blank.
    */
   public void add(String serviceEndpointUrl, AuthDataProvider authDataProvider);

   /**
    * Removes the provider associated with the specified
    * <code>serviceEndpointUrl</code>, if such exists.
    *
    * @param serviceEndpointUrl The URL of a service.
    *
    * @return <code>true</code> if a provider was removed,
    *         <code>false</code> otherwise.
    *
    * @throws IllegalArgumentException If the
    *                                  <code>serviceEndpointUrl</code> is
    *                                  <code>null</code> or blank.
    */
   public boolean remove(String serviceEndpointUrl);

   /**
    * Removes the specified <code>authDataProvider</code> if it is currently
    * associated with the specified <code>serviceEndpointUrl</code>. In other
    * words, the removal happens iff the current mapping is
    * <code>serviceEndpointUrl --&gt; authDataProvider</code>.
    *
    * <p>
    * The <code>authDataProvider</code> should be matched using the
    * <code>equals</code> method of the underlying provider object.
    * </p>
    *
    * @param serviceEndpointUrl The URL of a service.
    * @param authDataProvider An {@link AuthDataProvider} which is expected to
    *                         currently be associated with the specified
    *                         <code>serviceEndpointUrl</code>.
    *
    * @return <code>true</code> if the specified
    *         <code>authDataProvider</code> has been removed,
    *         <code>false</code> otherwise.
    *
    * @throws IllegalArgumentException If any of the arguments is
    *                                  <code>null</code> or if the
    *                                  <code>serviceEndpointUrl</code> is blank.
    */
   public boolean remove(String serviceEndpointUrl,
                         AuthDataProvider authDataProvider);
}
