/*
 * Parses a UTF-8 .vmsg catalog file into a map of CatalogEntry objects keyed by message key.
 * loadCatalog reads line by line, first joining backslash-continued lines through
 * processLineWrapping, then splitting each logical line into key and value through
 * convertLineToPair. A signature entry with the expected value must be present, or the whole load
 * returns null. A bad extension or any read error also returns null rather than throwing.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vise.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for reading catalog files.
 */
public class CatalogFileUtil {

   private static final String FILE_EXTENSION = ".vmsg";
   private static final String VALIDATION_KEY = "signature";
   private static final String VALIDATION_VALUE = "sIgNaTuRe";

   private static final Log _logger = LogFactory
         .getLog(CatalogFileUtil.class);

   public static Map<String, CatalogEntry> loadCatalog(String filename) {
      Map<String, CatalogEntry> catalogEntryByKey =
            new HashMap<String, CatalogEntry>();

      // The extension is checked before any file access, so a wrong name returns null without
      // opening anything.
      if (!filename.endsWith(FILE_EXTENSION)) {
         _logger.error("The message file " + filename
               + " doesn't have a valid extension, vmsg");
         return null;
      }

      FileInputStream fis = null;
      InputStreamReader isr = null;
      BufferedReader input = null;
      try {
         File file = new File(filename);
         fis = new FileInputStream(file);
         isr = new InputStreamReader(fis, "UTF-8");
         input = new BufferedReader(isr);

         String lineBuf = null;
         boolean isValid = false;

         while ((lineBuf = input.readLine()) != null) {
            // Process the line and the wrapped line
            lineBuf = processLineWrapping(lineBuf, input);

            Pair<String, String> resource = convertLineToPair(lineBuf);

            if (resource == null) {
               continue;
            }

            // signature is a required entry in the file; a wrong value
            // invalidates the whole file.
            if (VALIDATION_KEY.equals(resource.first)) {
               // The signature line itself is never stored, and a mismatch stops parsing at once,
               // dropping every entry read so far.
               if (VALIDATION_VALUE.equals(resource.second)) {
                  isValid = true;
                  continue;
               } else {
                  isValid = false;
                  break;
               }
            }

            // Duplicates are allowed, first one wins
            if (!catalogEntryByKey.containsKey(resource.first)) {
               CatalogEntry entry = new CatalogEntry(resource.first,
                     resource.second);
               catalogEntryByKey.put(resource.first, entry);
            }
         }

         // A file with no signature line leaves isValid false and is rejected the same way as one
         // with a wrong signature.
         if (!isValid) {
            _logger.error("Failed to load message file " + filename
                  + " due to missing signature.");
            return null;
         }

         return catalogEntryByKey;
      } catch (Exception e) {
         _logger.error("Error when parsing vmsg file: " + filename, e);
         return null;
      } finally {
         // Closing in reverse order of opening; closeQuietly ignores nulls, which covers a failure
         // partway through stream setup.
         IOUtils.closeQuietly(input);
         IOUtils.closeQuietly(isr);
         IOUtils.closeQuietly(fis);
      }
   }

   private static Pair<String, String> convertLineToPair(String lineBuf) {
      lineBuf = lineBuf.trim();
      // Blank lines, lines starting with # and lines without '=' yield null, and the caller skips
      // them.
      if (lineBuf.length() == 0 || lineBuf.startsWith("#")) {
         return null;
      }

      // Only the first '=' splits, so values may contain '='; for example a = "x=y" gives key a
      // and value x=y.
      int idx = lineBuf.indexOf('=');
      if (idx == -1) {
         return null;
      }

      String key = lineBuf.substring(0, idx);
      String value = lineBuf.substring(idx + 1);

      key = key.trim();
      value = value.trim();

      // Strip surrounding double quotes
      if (value.startsWith("\"") && value.endsWith("\"")) {
         value = value.substring(1, value.length() - 1);
      }

      // Only the two-character sequence backslash-n is turned into a real newline; no other
      // escapes are handled.
      value = value.replace("\\n", "\n");
      return new Pair<String, String>(key, value);
   }

   private static String processLineWrapping(String lineBuf,
         BufferedReader input) throws IOException {
      if (!lineBuf.endsWith("\\")) {
         return lineBuf;
      }

      StringBuilder sb = new StringBuilder();
      // The first line is not trimmed before the backslash is cut, so its trailing spaces stay;
      // "k=one \" followed by "two" gives "k=one two".
      sb.append(lineBuf.substring(0, lineBuf.length() - 1)); // remove the \

      String wrapLineBuf = null;
      while ((wrapLineBuf = input.readLine()) != null) {
         wrapLineBuf = wrapLineBuf.trim();
         // Blank and comment lines between continuation lines are skipped rather than ending the
         // value.
         if (wrapLineBuf.length() == 0 || wrapLineBuf.startsWith("#")) {
            continue;
         }

         int endIndex = wrapLineBuf.length();
         boolean wrapLine = wrapLineBuf.endsWith("\\");
         if (wrapLine) {
            endIndex--;
         }
         sb.append(wrapLineBuf.substring(0, endIndex));

         // Since the wrapped line contains no \, it means this is the
         // last line
         if (!wrapLine) {
            break;
         }
      }

      // If the file ends while still wrapping, the text gathered so far is returned as the logical
      // line.
      return sb.toString();
   }
}
