/*
 * Locale-taking variants of the CatalogManager lookups; LocalizationUtil uses them only when a
 * caller passes a non-null locale and the manager implements this interface.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Catalog manager methods that accept a {@link Locale}.
 */
public interface CatalogManagerAcceptingLocales {
   public String getLocalizedMessage(String keyId,
         KeyAnyValue[] messageArgs, int timeoutIfKeyIsMissing, Locale locale);
   
   public Map<String, List<String>> getLocalizedMessage(String[] keyIds,
         KeyAnyValue[][] messageArgs, int timeoutIfKeyIsMissing, Locale locale);
}
