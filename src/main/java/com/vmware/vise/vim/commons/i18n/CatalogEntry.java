package com.vmware.vise.vim.commons.i18n;

/**
 * One key/value pair from a message catalog. The two-argument constructor leaves the source id
 * null.
 */
public class CatalogEntry {
   private final String _key;
   private final String _value;
   private final String _sourceId;

   /**
    * Instantiates a new locale catalog entry.
    */
   public CatalogEntry(String key, String value) {
      this(key, value, null);
   }

   public CatalogEntry(String key, String value, String sourceId) {
      _key = key;
      _value = value;
      _sourceId = sourceId;
   }

   /**
    * Gets the key.
    *
    * @return the key
    */
   public String getKey() {
      return _key;
   }

   /**
    * Gets the value.
    *
    * @return the value
    */
   public String getValue() {
      return _value;
   }

   /**
    * Gets the id of the source this entry came from.
    *
    * @return the source id
    */
   public String getSourceId() {
      return _sourceId;
   }
}
