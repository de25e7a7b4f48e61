/*
 * Stand-in for the vise platform's data query type PropertyValue (the maker's
 * code, not available): this project only names it in interfaces.
 */
package com.vmware.vise.data.query;

public class PropertyValue {
}
