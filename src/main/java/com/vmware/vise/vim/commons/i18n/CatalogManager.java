package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.util.List;
import java.util.Map;

/**
 * Source of localized messages looked up by key. In the batch methods, keyIds and messageArgs are
 * parallel arrays: messageArgs[i] holds the arguments for keyIds[i]. Results come back as a map
 * from key id to a list of messages, so one id can map to several messages. LocalizationUtil holds
 * a single shared instance and routes all lookups to it. Callers treat a returned key id as a
 * failed lookup.
 */
public interface CatalogManager {

   /**
    * Return a localized message given a message key <message-key>
    *
    * The <arg> tags can be replaced by a list of strings <arg> tags, and
    * primitives using the print() fmt.
    *
    * @param keyId a key id
    * @param messageArgs a list of message arguments
    * @return localized string
    */
   public abstract String getLocalizedMessage(String keyId,
         KeyAnyValue[] messageArgs);

   /**
    * Return a list of localized messages given a list of message keys
    * <message-key>
    *
    * The <arg> tags can be replaced by a list of strings <arg> tags, and
    * primitives using the print() fmt.
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of list of message arguments
    * @return list of localized strings
    */
   public abstract Map<String, List<String>> getLocalizedMessage(
         String[] keyIds, KeyAnyValue[][] messageArgs);

   /**
    * Retrieves a localized message for a given message key.
    *
    * If the message doesn't exist, this method waits for up to
    * <code>timeoutIfKeyIsMissing</code> milliseconds until {@link
    * #synchronizeCatalogs()} method is called.
    *
    * @param keyId key id
    * @param messageArgs message arguments
    * @param timeoutIfKeyIsMissing a timeout that will force this method to block
    * for up to that time, waiting for the key to become available. The value
    * of <code>0</code> means to return immediately.
    * @return localized message
    */
   public abstract String getLocalizedMessage(String keyId,
         KeyAnyValue[] messageArgs, int timeoutIfKeyIsMissing);

   /**
    * Retrieves localized messages for given message keys.
    *
    * If a message doesn't exist, this method waits for up to
    * <code>timeoutIfKeyIsMissing</code> milliseconds until {@link
    * #synchronizeCatalogs()} method is called.
    *
    * @param keyIds list of key ids
    * @param messageArgs a list of list of message arguments
    * @param timeoutIfKeyIsMissing a timeout that will force this method to block
    * for up to that time, waiting for the key to become available. The value
    * of <code>0</code> means to return immediately.
    * @return list of localized messages
    */
   public abstract Map<String, List<String>> getLocalizedMessage(
         String[] keyIds, KeyAnyValue[][] messageArgs,
         int timeoutIfKeyIsMissing);

   /**
    * Forces the CM instance to clear and reload all available catalogs.
    *
    * Any resources missing during processing of CM requests are to be
    * re-loaded in this method.
    */
   public void synchronizeCatalogs();
}
