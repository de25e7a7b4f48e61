package com.vmware.vise.vim.commons.security;

import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable value object used for storing authentication data for accessing a particular service endpoint.
 */
public final class AuthData {

   private final SamlToken   _token;
   private final PrivateKey  _privateKey;
   private final String      _userName;
   private final String      _password;
   /**
    * Zero means not yet computed. Racing threads may each compute it, but the fields are final, so
    * they all store the same value.
    */
   private volatile int _cachedHashCode;

   /**
    * Creates an instance of {@link AuthData} populated with the specified
    * arguments.
    *
    * @param token       Valid SAML token.
    *                    <p>The value must not be <code>null</code>.</p>
    * @param privateKey  Valid private key.
    *                    <p>A non-<code>null</code> value is required if the token is holder-of-key.</p>
    *                    <p>A <code>null</code> value is allowed if the token is bearer token.</p>
    * @see #AuthData(String, String)
    */
   public AuthData(SamlToken token, PrivateKey privateKey) {
      this(token, privateKey, null, null);
   }

   /**
    * Creates an instance of {@link AuthData} populated with the specified
    * arguments.
    *
    * @param userName  User name that followed by password for authentication.
    *                  <p>The value can not be empty.</p>
    * @param password  User password for authentication.
    *                  <p>The value might be empty. </p>
    *
    * @see #AuthData(SamlToken, PrivateKey)
    */
   public AuthData(String userName, String password) {
      this(null, null, userName, password);
   }

   /**
    * Creates an instance of {@link AuthData} populated with the specified
    * arguments.
    *
    * @param token       Valid SAML token.
    *                    <p>The value can be <code>null</code> if user name/password is specified.</p>
    * @param privateKey  Valid private key.
    *                    <p>A non-<code>null</code> value is required if the token is holder-of-key.</p>
    *                    <p>A <code>null</code> value is allowed if the token is bearer token.</p>
    *                    <p>A <code>null</code> value is used if user name/password is specified.</p>
    * @param userName    User name that followed by password for authentication.
    *                    <p>The value can be <code>null</code> if token and private key are specified.</p>
    *                    <p>The value can not be empty if token is <code>null</code>.</p>
    * @param password    User password for authentication. <p>The value is only meaningful if user name
    *                    is specified.</p>
    *                    <p>The value might be <code>null</code> or empty.</p>
    *
    */
   public AuthData(SamlToken token,
         PrivateKey privateKey,
         String userName,
         String password) {

      // An empty user name counts as absent, but a whitespace-only one counts as given.
      final boolean userNameSpecified = StringUtils.isNotEmpty(userName);
      // At least one credential form is required. Both may be set, and then the token and the user
      // name are both kept.
      if (token == null && !userNameSpecified) {
         throw new IllegalArgumentException(
            "The token and the username shouldn't both be null");
      }

      // Only holder-of-key tokens need a key; a bearer token may come with a null key.
      if ((token != null) && (token.getConfirmationType() == ConfirmationType.HOLDER_OF_KEY)
            && (privateKey == null)) {
         throw new IllegalArgumentException(
            "For HoK tokens, a non-null privateKey must be specified");
      }

      // Fields are final and set once, so an instance never changes after construction.
      _token = token;
      _privateKey = privateKey;
      _userName = userName;
      _password = password;
   }

   /**
    * SAML token.
    *
    * @return <code>null</code> value is permitted.
    */
   public SamlToken getToken() {
      return _token;
   }

   /**
    * Private Key.
    *
    * @return <code>null</code> value is permitted.
    */
   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   /**
    * User Name.
    *
    * @return <code>null</code> value is permitted.
    */
   public String getUserName() {
      return _userName;
   }

   /**
    * Password.
    *
    * @return <code>null</code> value is permitted.
    */
   public String getPassword() {
      return _password;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      // Uses an exact class match rather than instanceof. All four fields must be equal, and nulls
      // compare equal to nulls.
      if (obj != null && AuthData.class.equals(obj.getClass())) {
         final AuthData other = (AuthData)obj;
         final boolean eq =
            Objects.equals(_token, other._token) &&
            Objects.equals(_privateKey, other._privateKey) &&
            Objects.equals(_userName, other._userName) &&
            Objects.equals(_password, other._password);
         return eq;
      }
      return false;
   }

   @Override
   public int hashCode() {
      int hash = _cachedHashCode;
      // If the combined hash happens to be 0, it is recomputed on every call; the result is still
      // the same.
      if (hash == 0) {
         // Standard 17/31 combination with null fields counting as 0, over the same fields
         // compared in equals.
         hash = 17;
         hash = 31 * hash + (_token != null ? _token.hashCode() : 0);
         hash = 31 * hash + (_privateKey != null ? _privateKey.hashCode() : 0);
         hash = 31 * hash + (_userName != null ? _userName.hashCode() : 0);
         hash = 31 * hash + (_password != null ? _password.hashCode() : 0);
         _cachedHashCode = hash;
      }
      return hash;
   }
}
