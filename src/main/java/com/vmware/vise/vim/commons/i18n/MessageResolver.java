/*
 * Fills placeholders in catalog message templates with values taken from key/value arguments,
 * returning null when the key or its catalog entry is absent. getLocalizedMessage looks a key up
 * in the catalog map and passes its template to resolve, which substitutes each {..} or [..]
 * placeholder through valueForVariable and valueFromArgsAsString. When no placeholder was
 * substituted, resolve instead runs String.format over the argument values. A placeholder can name
 * an argument key, a dotted path into nested argument arrays, an index or key with type and
 * sub-type codes handled by FormatSpec, or an "@" form that resolves to another catalog message.
 * ValueResult separates a missing argument from one whose value is null, and ParseException
 * carries format failures, which are logged while the raw placeholder text is kept.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves the message with an unresolved messageCatalog (catalog)
 * and arguments
 */
public class MessageResolver {

   /**
    * Matched against the runtime class's canonical name rather than with instanceof, so these vim
    * pairs are recognized without this class referring to that type.
    */
   private static final String KEY_VALUE_ARRAY_TYPE = 
         "com.vmware.vim.binding.vim.KeyValue[]";

   private static final Log _logger = LogFactory.getLog(MessageResolver.class);

   /**
    * May be null; getLocalizedMessage then yields null for every key, including the nested lookups
    * made for "@" placeholders.
    */
   private Map<String, CatalogEntry> _catalogDictionary = null;
   /**
    * Used only by the typed FormatSpec formatters; the String.format fallback in resolve does not
    * pass it and so follows the JVM's default format locale.
    */
   private final Locale _locale;

   /**
    * Separates type codes inside a placeholder and joins list or array values in valueToString.
    */
   private static final String DEFAULT_SEPARATOR = ",";
   /**
    * Suffix stripped from a placeholder name when no argument matches it, so {name.msg} resolves
    * like {name}.
    */
   private static final String MSG_FORMAT = ".msg";

   /**
    * Creates a resolver for the given catalog; a null locale means the default locale.
    */
   public MessageResolver(Map<String, CatalogEntry> catalogDictionary, Locale locale) {
      _catalogDictionary = catalogDictionary;
      if (locale == null) {
         locale = Locale.getDefault();
      }
      _locale = locale;
   }

   /**
    * gets the localized message
    */
   public String getLocalizedMessage(String key, KeyAnyValue[] arg) {
      if (key == null) { return null; }

      // A missing catalog map and a missing entry both yield null rather than the key itself.
      CatalogEntry catalogEntry = _catalogDictionary == null ? null : _catalogDictionary.get(key);
      return catalogEntry == null ? null : resolve(key, catalogEntry.getValue(), arg);
   }


   /**
    * Resolves the message with arguments
    */
   private String resolve(String key, String value, KeyAnyValue[] arg) {
      // case of invalid catalog
      if (value == null) { return null; }

      // case of null arguments
      // return the string as without replacing it
      if (arg == null) { return value; }

      // retValue accumulates the replacements while value is consumed from the left, so each pass
      // of the loop scans only the text after the last closing brace.
      String retValue = value;
      boolean usingSquareBraces = false;

      // The bracket style is fixed once: square brackets are used only when the template has no
      // '{' at all, and the other style is then left as plain text.
      int lBrace = value.indexOf('{');
      if (lBrace == -1) {
         lBrace = value.indexOf('[');
         usingSquareBraces = lBrace != -1;
      }
      int rBrace;
      if (usingSquareBraces) {
         rBrace = value.indexOf(']');
      } else {
         rBrace = value.indexOf('}');
      }

      boolean usingBraces = false;
      // Scanning stops at the first unmatched or out-of-order pair, e.g. "a}b{c}" finds '}' before
      // '{' and substitutes nothing; an empty argument array also leaves every placeholder
      // untouched.
      while (lBrace != -1 && rBrace != -1 && lBrace < rBrace && arg.length > 0) {
         usingBraces = true;

         // The variable is everything between the braces, including any ",type,subtype" suffix,
         // e.g. "size,F,l" for {size,F,l}.
         String variable = value.substring(lBrace + 1, rBrace);
         String newValue = valueForVariable(variable, arg);
         // Null comes, for example, from an argument present with a null value or an "@" lookup
         // whose message is missing; unmatched names instead come back as their own text, so
         // {unknown} becomes "unknown".
         if (newValue == null) {
            _logger.warn("Null value for variable " + variable + " in key " + key);
            newValue = "";
         }
         String oldValue;
         if (usingSquareBraces) {
            oldValue = "[" + variable + "]";
         } else {
            oldValue = "{" + variable + "}";
         }
         // replace swaps every occurrence, so a placeholder repeated later is already filled when
         // the scan reaches it and the second replacement changes nothing.
         retValue = retValue.replace(oldValue, newValue);

         value = value.substring(rBrace + 1);
         if (usingSquareBraces) {
            lBrace = value.indexOf('[');
            rBrace = value.indexOf(']');
         } else {
            lBrace = value.indexOf('{');
            rBrace = value.indexOf('}');
         }
      }

      // String.format runs only when no placeholder was found, so a template mixing {x} with %s
      // keeps its % specifiers literally.
      if (!usingBraces) {
         if (arg.length > 0 && retValue.indexOf('%') > -1) {
            // Try converting using runtime format specs.
            Object[] strFormatArgs = new Object[arg.length];
            try {
               for (int i = 0; i < arg.length; i++) {
                  // Argument order, not keys, decides which value feeds each % specifier, e.g. "%s
                  // of %d" with args a = "x", b = 3 gives "x of 3".
                  strFormatArgs[i] = arg[i].getValue();
               }

               // A malformed or mismatched specifier raises IllegalFormatException; the catch logs
               // it and the template is returned unformatted.
               retValue = String.format(retValue, strFormatArgs);
            } catch (IllegalFormatException ex) {
               _logger.error(String.format("Error formatting localizable message `%s` with args `%s`", retValue, Arrays.toString(strFormatArgs)), ex);
            }
         }
      }

      return retValue;
   }

   /**
    * Resolves a variable; "attr@subKey" looks up a localized label keyed by the attribute's value.
    */
   private String valueForVariable(String variable, KeyAnyValue[] arg) {
      // Without '@' the variable is an ordinary argument reference, plain or typed.
      int hasAt = variable.indexOf('@');
      if (hasAt == -1) {
         return valueFromArgsAsString(variable, arg);
      }

      // The attribute name stops one character before '@', so "mode_@kind" reads the argument
      // "mode".
      String attr = variable.substring(0, hasAt - 1);
      String val = valueFromArgsAsString(attr, arg);
      if (val == null) { return null; }

      String subKey = variable.substring(hasAt + 1);
      // The key is built as subKey.value.label and then cut after its first dot, so with mode =
      // "on" the text "kind.on.label" becomes the catalog key "on.label"; a dot inside subKey
      // moves the cut.
      String str = String.format("%1$s.%2$s.label", subKey, val);
      int pos = str.indexOf(".");
      String newKey = str.substring(pos+1);
      // Recurses through the same catalog with the same arguments; a missing entry returns null,
      // which resolve turns into an empty string.
      return getLocalizedMessage(newKey, arg);
   }

   /**
    * Returns the text for one placeholder name: a matched argument's value, a retry with ".msg"
    * removed, a typed format of an indexed or named argument, or otherwise the name unchanged.
    */
   private String valueFromArgsAsString(String property, KeyAnyValue[] arg) {
      if (arg == null) {
         return null;
      }
      ValueResult valueResult = valueFromArgs(property, arg);
      // A plain integer name such as "0" is matched here as an argument key, not as an array
      // index; index access exists only in the comma form below.
      if (valueResult.isFound()) {
         String key = valueToString(valueResult.getValue());
         try {
            // we have a valid number
            Integer.parseInt(property);
            // For such numeric names the value's text is treated as a key for LocalizationUtil,
            // falling back to the text itself when that lookup yields null.
            String localizedMessage = LocalizationUtil.getLocalizedMessage(key, null);
            if (localizedMessage == null) {
               return key;
            }
            return localizedMessage;
         } catch (NumberFormatException e) {

         }
         return key;
      } else if (property.endsWith(MSG_FORMAT)) {
         // we have a  .msg
         property = property.substring(0, property.indexOf(MSG_FORMAT));
         // indexOf finds the first ".msg", so everything from it on is dropped before retrying,
         // e.g. "a.msg.b.msg" retries as "a".
         return valueFromArgsAsString(property, arg);
      }

      // input can also have following format
      // {argInput,type,subtype}
      // {...} is removed from input argument while calling this func
      // argInput can be a number or a key in arg[]
      // type, subtype are optional, type ={I,F,D,T,C,x} subtype ={s,l,m,x}
      // sub type depends on type and are optional
      // eg. argInput,F,s

      if (property.indexOf(DEFAULT_SEPARATOR) > 0) {
         // A leading comma does not qualify, and split drops trailing empty tokens, so "count,"
         // yields one token, no type code, and the raw name through the ParseException below.
         String[] tokens = property.split(DEFAULT_SEPARATOR);
         // More than three parts means the text is not a format placeholder, and it is returned as
         // is.
         if (tokens.length <= 3) {
            Object value = null;
            try {
               // we have a valid number
               int argIndex = Integer.parseInt(tokens[0]);
               // An out-of-range index is logged and leaves value null so the placeholder text is
               // returned; e.g. index 3 with two arguments reports a maximum of 1.
               if (argIndex >= 0 && argIndex < arg.length) {
                  KeyAnyValue kav = arg[argIndex];
                  value = kav != null ? kav.getValue() : null;
               } else {
                  _logger.error("Invalid argument index (" + argIndex + ") in "
                     + "property '" + property + "'. Maximum allowed: " + (arg.length -1)
                     + " (0-based).");
               }
            } catch (NumberFormatException e) {
               // A non-numeric first token is resolved as a key or dotted path, e.g. {size,F,l}
               // formats the argument named size.
               valueResult = valueFromArgs(tokens[0], arg);
               if (valueResult != null && valueResult.isFound()) {
                  value = valueResult.getValue();
               }
            }
            // A null or unresolved value skips formatting and the raw property text is returned.
            if (value != null) {
               try {
                  String formatSpec = tokens.length >= 2 ? tokens[1] : null;
                  String subFormatSpec
                     = tokens.length >= 3 ? tokens[2] : null;
                  // Type codes match case-insensitively; an unknown or absent code takes the same
                  // ParseException path as a formatter failure.
                  FormatSpec fs = FormatSpec.fromFormatSpecString(formatSpec);
                  if (fs == null) {
                     throw new ParseException("Invalid format spec: " + formatSpec);
                  }

                  // Example: value 1234567 with type "I" and sub-type "l" under Locale.US gives
                  // "1,234,567".
                  return fs.formatValue(value, subFormatSpec, _locale);
               } catch (ParseException e) {
                  _logger.error("Invalid message argument: " + property + ".", e);
                  // On any format error the whole placeholder text, type codes included, replaces
                  // the braces.
                  return property;
               }
            }
         }
      }

      return property;
   }

   /**
    * Finds the first argument whose key equals the property or, for a dotted path, its first
    * segment; a found result may carry a null value.
    */
   private ValueResult valueFromArgs(String property, KeyAnyValue[] arg) {
      if (arg == null) {
         return ValueResult.NOT_FOUND;
      }
      // split drops trailing empty strings, so "a." has a single segment and must match a key
      // exactly.
      String propertyPath[] = property.split("\\.");
      for (KeyAnyValue kav : arg) {
         // Null entries are skipped; the first matching entry in array order wins, and its result
         // is returned even if the deeper lookup fails.
         if (kav != null) {
            String key = kav.getKey();
            // Matches the whole property, or the first segment of a dotted property path.
            if ((key.equals(property) || propertyPath.length > 1) &&
                  (key.equals(propertyPath[0]) || key.equals(property))) {
               Object value = kav.getValue();
               // Vim KeyValue arrays are converted so they can be walked like nested arguments; a
               // failed conversion leaves value null.
               if (kav.getValue() != null && KEY_VALUE_ARRAY_TYPE.equals(kav.getValue().getClass().getCanonicalName())) {
                  value = vimKeyValuesToKeyAnyValues(kav.getValue());
               }
               // Recursion needs both a nested array and a remaining path; with "vm.name" and vm =
               // [name = "web01"], the lookup continues on "name" and returns "web01".
               if (value instanceof KeyAnyValue[] && propertyPath.length > 1) {
                  // Nested arguments: look up the rest of the path in them.
                  return valueFromArgs(property.substring(propertyPath[0].length() + 1),
                        (KeyAnyValue[])value);
               }
               // A dotted path whose first segment names a non-array value returns that whole
               // value, ignoring the rest of the path.
               return new ValueResult(true, value);
            }
         }
      }
      return ValueResult.NOT_FOUND;
   }

   /**
    * Converts a vim KeyValue[] into a KeyAnyValue[].
    */
   private KeyAnyValue[] vimKeyValuesToKeyAnyValues(final Object rawValue) {
      // The type is one of those: com.vmware.vim.binding.vim.KeyValue[]
      // A simple cast would fail.
      // The reflection api will be used to retrieve the values.
      try {
         // The cast accepts any object array; a non-array value or missing public key and value
         // fields land in the catch.
         Object[] kvs = (Object[])rawValue;
         // All elements of the array have the same type.
         Class<?> pairType = kvs.getClass().getComponentType();
         // Let's extract the two fields of the KeyValue object.
         Field keyField = pairType.getField("key");
         Field valueField = pairType.getField("value");

         KeyAnyValue[] kavs = new KeyAnyValue[kvs.length];
         for (int i = 0; i < kvs.length; i++) {
            KeyAnyValue kav = new KeyAnyValueImpl();
            // The key field must hold a String, or the cast fails into the catch.
            kav.setKey((String)keyField.get(kvs[i]));
            kav.setValue(valueField.get(kvs[i]));
            kavs[i] = kav;
         }
         return kavs;
      } catch (Exception ex) {
         _logger.error("Could not transform object to KeyAnyValue[]. Data: " + rawValue, ex);
         // valueFromArgs reports this null as a found argument with a null value.
         return null;
      }
   }

   /**
    * Lists and String arrays become comma-joined text; any other value uses toString, and null
    * stays null.
    */
   private static String valueToString(Object value) {
      if (value == null) {
         return null;
      } else if (value instanceof String) {
         return (String) value;
      } else if (value instanceof List) {
         return joinList((List<?>) value, DEFAULT_SEPARATOR);
      } else if (value instanceof String[]) {
         return joinList(Arrays.asList((String[])value), DEFAULT_SEPARATOR);
      } else {
         return value.toString();
      }
   }

   /**
    * Null elements add nothing but keep their separator, so ["a", null, "b"] becomes "a,,b".
    */
   private static String joinList(List<?> list, String separator) {
      if (list == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < list.size(); i++) {
         if (i != 0) {
            sb.append(separator);
         }
         if (list.get(i) != null) {
            sb.append(list.get(i).toString());
         }
      }
      return sb.toString();
   }

   /**
    * Maps the type code of a {arg,type,subtype} placeholder to a formatter; INTEGER, FLOATING,
    * DATE and TIME reject an absent or unknown sub-type with ParseException.
    */
   enum FormatSpec {
      /**
       * Ignores the sub-type and formats a null value as null.
       */
      CHARACTER("C") {
         public String formatValue(Object value, String formatDetail,
            Locale locale) {
            return valueToString(value);
         }
      },

      INTEGER("I") {
         public String formatValue(Object value, String subFormatSpec,
            Locale locale) throws ParseException {
            if (value == null) {
               return null;
            }

            long num = toLong(value);

            // A missing sub-type falls through every branch to the exception, so {n,I} is rejected
            // while {n,I,s} is accepted.
            if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
               return String.valueOf(num);
            } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
               NumberFormat nf
                  = NumberFormat.getIntegerInstance(locale);
               DecimalFormat df = (DecimalFormat) nf;
               df.setGroupingUsed(true);
               return df.format(num);
            } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
               // Medium divides by 100 with integer division before appending %, e.g. 4567 becomes
               // "45%".
               return String.valueOf(num / 100) + "%";
            } else if (SUBFORMAT_SPEC_HEX.equalsIgnoreCase(subFormatSpec)) {
               // Example: -200 gives "0xFF38".
               return "0x" + toHexString(num);
            }
            throw new ParseException("Invalid sub-format spec: " + subFormatSpec);
         }
      },

      FLOATING("F") {
         public String formatValue(Object value, String subFormatSpec,
            Locale locale) throws ParseException {
            if (value == null) {
               return null;
            }

            BigDecimal num;

            if (value instanceof BigDecimal) {
               num = (BigDecimal) value;
            } else if (value instanceof BigInteger) {
               num = new BigDecimal((BigInteger) value);
            } else if (value instanceof Double || value instanceof Float) {
               // Doubles and floats go through toString so the decimal keeps its short form, e.g.
               // 0.1 stays 0.1 rather than the binary expansion new BigDecimal(double) would give.
               num = new BigDecimal(value.toString());
            } else if (value instanceof Number) {
               // Other Number types are taken as longs, dropping any fraction.
               num = new BigDecimal(((Number) value).longValue());
            } else if (value instanceof String) {
               try {
                  num = new BigDecimal((String) value);
               } catch (NumberFormatException e) {
                  throw new ParseException("The string is not a number: " + value);
               }
            } else {
               throw new ParseException("The value is not a number: " + value);
            }

            if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
               // toPlainString avoids exponent notation, e.g. 1E+3 prints as 1000.
               return num.toPlainString();
            } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
               // The locale's default number format rounds to at most three fraction digits, e.g.
               // 1234.5678 under Locale.US gives "1,234.568".
               NumberFormat nf
                  = NumberFormat.getNumberInstance(locale);
               DecimalFormat df = (DecimalFormat) nf;
               df.setGroupingUsed(true);
               return df.format(num);
            } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
               // Dividing by 100 always terminates and only shifts the scale, e.g. 1234.5 gives
               // "12.345%".
               return String.valueOf(num.divide(HUNDRED)) + "%";
            }
            throw new ParseException("Invalid sub-format spec: " + subFormatSpec);
         }
      },

      /**
       * Date and time share formatCalendar; the flag picks a date-only or time-only formatter.
       */
      DATE("D") {
         public String formatValue(Object value, String subFormatSpec,
            Locale locale) throws ParseException {
            return formatCalendar(value, subFormatSpec, locale, true);
         }
      },

      TIME("T") {
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            return formatCalendar(value, subFormatSpec, locale, false);
         }
      },

      /**
       * Ignores the sub-type, unlike INTEGER, which needs "x" for hex output.
       */
      HEX("x") {
         public String formatValue(Object value, String subFormatSpec,
               Locale locale) throws ParseException {
            if (value == null) {
               return null;
            }
            long num = toLong(value);
            return "0x" + toHexString(num);
         }
      };

      /**
       * Sub-type codes are compared case-insensitively; "m" means a percent for numbers and the
       * medium style for dates.
       */
      static final String SUBFORMAT_SPEC_SHORT = "s";
      static final String SUBFORMAT_SPEC_MEDIUM = "m";
      static final String SUBFORMAT_SPEC_LONG = "l";
      static final String SUBFORMAT_SPEC_HEX = "x";

      private static final BigDecimal HUNDRED = new BigDecimal(100);

      private final String _specString;

      private FormatSpec(String specString) {
         _specString = specString;
      }

      public String getFormatSpecString() {
         return _specString;
      }

      /**
       * Returns null for a null, empty or unknown code; matching ignores case, so "i" and "I" both
       * pick INTEGER.
       */
      public static FormatSpec fromFormatSpecString(String formatSpecStr) {
         if (StringUtils.isEmpty(formatSpecStr)) {
            return null;
         }
         for (FormatSpec fs : values()) {
            if (fs._specString.equalsIgnoreCase(formatSpecStr)) {
               return fs;
            }
         }
         return null;
      }

      public abstract String formatValue(Object value, String subFormatSpec,
         Locale locale) throws ParseException;

      /**
       * Accepts only Calendar or Date values; a Calendar is reduced to its instant.
       */
      protected String formatCalendar(Object value, String subFormatSpec,
            Locale locale, boolean dateFormat) throws ParseException {
         if (value == null) {
            return null;
         }
         Date date = null;
         if (value instanceof Calendar) {
            date = ((Calendar) value).getTime();
         } else if (value instanceof Date) {
            date = (Date) value;
         }
         if (date == null) {
            throw new ParseException("The value is not a date: " + value);
         }

         int formatType;

         // The style follows the sub-type; an absent one is rejected like an unknown one.
         if (SUBFORMAT_SPEC_SHORT.equalsIgnoreCase(subFormatSpec)) {
            formatType = DateFormat.SHORT;
         } else if (SUBFORMAT_SPEC_LONG.equalsIgnoreCase(subFormatSpec)) {
            formatType = DateFormat.LONG;
         } else if (SUBFORMAT_SPEC_MEDIUM.equalsIgnoreCase(subFormatSpec)) {
            formatType = DateFormat.MEDIUM;
         } else {
            // SUBFORMAT_SPEC_HEX not supported for dates
            throw new ParseException(
                  "Invalid sub-format spec: " + subFormatSpec);
         }

         DateFormat df;
         if (dateFormat) {
            df = DateFormat.getDateInstance(formatType, locale);
         } else {
            df = DateFormat.getTimeInstance(formatType, locale);
         }

         return df.format(date);
      }

      /**
       * Numbers are narrowed with longValue, so 3.9 becomes 3; strings must be whole decimal
       * numbers.
       */
      protected long toLong(Object value) throws ParseException {
         long num;

         if (value instanceof Number) {
            num = ((Number) value).longValue();
         } else if (value instanceof String) {
            try {
               num = Long.parseLong((String) value);
            } catch (NumberFormatException e) {
               throw new ParseException("The string is not an integer number: " + value);
            }
         } else {
            throw new ParseException("The value is not an integer number: " + value);
         }
         return num;
      }

      protected String toHexString(long num) {
         // Long.toHexString writes negatives as 16 two's-complement digits, e.g. -1 gives
         // "ffffffffffffffff".
         String hex = Long.toHexString(num);
         // Trim sign-extended leading digits down to the smallest
         // of 8, 16 or 32 bits that holds the number.
         if (num >= Byte.MIN_VALUE && num <= Byte.MAX_VALUE) {
            // Example: -1 trims to "ff", and 255, which fits only a short, stays "ff" because
            // Math.max keeps short strings whole; values beyond the int range keep every digit.
            hex = hex.substring(Math.max(hex.length() - 2, 0));
         } else if (num >= Short.MIN_VALUE && num <= Short.MAX_VALUE) {
            hex = hex.substring(Math.max(hex.length() - 4, 0));
         } else if (num >= Integer.MIN_VALUE && num <= Integer.MAX_VALUE) {
            hex = hex.substring(Math.max(hex.length() - 8, 0));
         }
         // Uppercasing uses a fixed locale so the digits do not depend on the default locale.
         hex = hex.toUpperCase(Locale.ENGLISH);
         return hex;
      }
   }

   /**
    * Separates an argument found with a null value from one that is absent; NOT_FOUND is the
    * shared instance for the absent case.
    */
   private static class ValueResult {
      private static final ValueResult NOT_FOUND =
         new ValueResult(false, null);

      private final boolean _found;
      private final Object _value;

      private ValueResult(boolean found, Object value) {
         _found = found;
         _value = value;
      }

      private boolean isFound() { return _found; }
      private Object getValue() { return _value; }
   }

   /**
    * Checked exception local to this class, caught in valueFromArgsAsString, which then returns
    * the raw placeholder text.
    */
   static class ParseException extends Exception {
      private static final long serialVersionUID = 1L;

      public ParseException(String message) {
         super(message);
      }
   }
}
