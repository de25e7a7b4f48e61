/*
 * Localizes vAPI LocalizableMessage values through the shared LocalizationUtil catalog lookup.
 * Each message falls back to its own default text when the lookup yields null or just echoes the
 * id. Positional string arguments are first turned into KeyAnyValue pairs keyed "0", "1" and so
 * on. The batch method sends all ids in one call, then walks the input list in order and flattens
 * the per-id result lists into one list.
 */
package com.vmware.vise.vim.common.vapi.localization;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class VapiLocalizationUtil {

   public static String getLocalizedMessage(LocalizableMessage localizableMessage) {
      String localizedMessageFromCM =
            LocalizationUtil.getLocalizedMessage(localizableMessage.getId(),
                  positionalArgsToKeyAnyValues(localizableMessage.getArgs()));

      if (!isLocalizedSuccessfully(localizedMessageFromCM, localizableMessage)) {
         localizedMessageFromCM = localizableMessage.getDefaultMessage();
      }

      return localizedMessageFromCM;
   }

   public static List<String> getLocalizedMessages(List<LocalizableMessage> localizableMessages) {
      int numOfMessages = localizableMessages.size();
      String[] keys = new String[numOfMessages];
      // Null entries in the input leave their key and argument slots null, so array positions stay
      // aligned with the input list.
      KeyAnyValue[][] args = new KeyAnyValue[numOfMessages][];
      LocalizableMessage currentMessage = null;
      for (int i = 0; i < numOfMessages; i++) {
         currentMessage = localizableMessages.get(i);
         if (currentMessage != null) {
            keys[i] = currentMessage.getId();
            args[i] = positionalArgsToKeyAnyValues(currentMessage.getArgs());
         }
      }
      Map<String, List<String>> localizedMessagesById =
            LocalizationUtil.getLocalizedMessage(keys, args);
      List<String> resultMessages = new ArrayList<String>();
      for (LocalizableMessage localizableMessage : localizableMessages) {
         if (localizableMessage == null) {
            continue;
         }
         List<String> localizedMessages =
               localizedMessagesById.get(localizableMessage.getId());
         // Ids with no entry in the result map add nothing, so the output can be shorter than the
         // input.
         if (localizedMessages == null) {
            continue;
         }
         for (String localizedMessage : localizedMessages) {
            if (!isLocalizedSuccessfully(
                  localizedMessage, localizableMessage)) {
               localizedMessage = localizableMessage.getDefaultMessage();
            }
            resultMessages.add(localizedMessage);
         }
         // Removing the id after use makes a later duplicate of the same id find nothing and be
         // skipped, so each id's results are added only once.
         localizedMessagesById.remove(localizableMessage.getId());
      }
      return resultMessages;
   }

   // In case of some error occurs, CM may return the message id instead of
   // the localized message.
   private static boolean isLocalizedSuccessfully(String localizedMessageFromCM,
      LocalizableMessage localizableMessage) {
      return localizedMessageFromCM != null
            && !localizedMessageFromCM.equals(localizableMessage.getId());
   }

   private static KeyAnyValue[] positionalArgsToKeyAnyValues(List<String> args) {
      if (CollectionUtils.isEmpty(args)) {
         return new KeyAnyValue[0];
      }
      // Argument i gets key String.valueOf(i); for example ["x", "y"] yields the pairs 0=x and
      // 1=y, while a null or empty list yields an empty array.
      KeyAnyValue[] keyAnyValues = new KeyAnyValueImpl[args.size()];
      for (int i = 0; i < args.size(); i++) {
         keyAnyValues[i] = new KeyAnyValueImpl();
         keyAnyValues[i].setKey(String.valueOf(i));
         keyAnyValues[i].setValue(args.get(i));
      }
      return keyAnyValues;
   }
}
