/*
 * Stand-in for VMware's vAPI bindings class StructType (the maker's code, not
 * available): the type of a vAPI structure; this project only passes it on.
 */
package com.vmware.vapi.bindings.type;

public class StructType {
}
