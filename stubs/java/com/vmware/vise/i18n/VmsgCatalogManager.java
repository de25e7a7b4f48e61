/*
 * Stand-in for the host's catalog manager (the vise platform's, not
 * available), which the host registers with LocalizationUtil.setCatalogManager.
 * It reads one .vmsg catalog a locale from a folder, "<locale>.vmsg" (e.g.
 * "de_DE.vmsg", else "de.vmsg", else "en.vmsg"), with this project's
 * CatalogFileUtil, and resolves messages with its MessageResolver. A missing
 * key is answered with the key itself.
 */
package com.vmware.vise.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.i18n.CatalogEntry;
import com.vmware.vise.vim.commons.i18n.CatalogFileUtil;
import com.vmware.vise.vim.commons.i18n.CatalogManager;
import com.vmware.vise.vim.commons.i18n.CatalogManagerAcceptingLocales;
import com.vmware.vise.vim.commons.i18n.MessageResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VmsgCatalogManager implements CatalogManager, CatalogManagerAcceptingLocales {

   private final File _folder;
   private final Map<String, Map<String, CatalogEntry>> _catalogByFile = new HashMap<>();

   public VmsgCatalogManager(File folder) {
      _folder = folder;
   }

   @Override
   public String getLocalizedMessage(String keyId, KeyAnyValue[] messageArgs) {
      return getLocalizedMessage(keyId, messageArgs, 0);
   }

   @Override
   public Map<String, List<String>> getLocalizedMessage(String[] keyIds,
         KeyAnyValue[][] messageArgs) {
      return getLocalizedMessage(keyIds, messageArgs, 0);
   }

   @Override
   public String getLocalizedMessage(String keyId, KeyAnyValue[] messageArgs,
         int timeoutIfKeyIsMissing) {
      return getLocalizedMessage(keyId, messageArgs, timeoutIfKeyIsMissing,
            ResourceUtil.getLocale());
   }

   @Override
   public Map<String, List<String>> getLocalizedMessage(String[] keyIds,
         KeyAnyValue[][] messageArgs, int timeoutIfKeyIsMissing) {
      return getLocalizedMessage(keyIds, messageArgs, timeoutIfKeyIsMissing,
            ResourceUtil.getLocale());
   }

   @Override
   public synchronized String getLocalizedMessage(String keyId, KeyAnyValue[] messageArgs,
         int timeoutIfKeyIsMissing, Locale locale) {
      long deadline = System.currentTimeMillis() + timeoutIfKeyIsMissing;
      String message = resolve(keyId, messageArgs, locale);
      long remaining;
      while (message == null && (remaining = deadline - System.currentTimeMillis()) > 0) {
         try {
            wait(remaining); // woken by synchronizeCatalogs()
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
         message = resolve(keyId, messageArgs, locale);
      }
      return message != null ? message : keyId;
   }

   @Override
   public Map<String, List<String>> getLocalizedMessage(String[] keyIds,
         KeyAnyValue[][] messageArgs, int timeoutIfKeyIsMissing, Locale locale) {
      Map<String, List<String>> messages = new LinkedHashMap<>();
      for (int i = 0; i < keyIds.length; i++) {
         if (keyIds[i] == null) {
            continue;
         }
         KeyAnyValue[] args = messageArgs != null && i < messageArgs.length ? messageArgs[i] : null;
         messages.computeIfAbsent(keyIds[i], k -> new ArrayList<>())
               .add(getLocalizedMessage(keyIds[i], args, timeoutIfKeyIsMissing, locale));
      }
      return messages;
   }

   @Override
   public synchronized void synchronizeCatalogs() {
      _catalogByFile.clear();
      notifyAll();
   }

   private String resolve(String keyId, KeyAnyValue[] messageArgs, Locale locale) {
      return new MessageResolver(catalogFor(locale), locale).getLocalizedMessage(keyId, messageArgs);
   }

   private Map<String, CatalogEntry> catalogFor(Locale locale) {
      for (String name : new String[] { locale.toString(), locale.getLanguage(), "en" }) {
         File file = new File(_folder, name + ".vmsg");
         if (file.isFile()) {
            return _catalogByFile.computeIfAbsent(file.getPath(), CatalogFileUtil::loadCatalog);
         }
      }
      return null;
   }
}
