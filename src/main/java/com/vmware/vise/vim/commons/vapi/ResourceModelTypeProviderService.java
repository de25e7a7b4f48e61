package com.vmware.vise.vim.commons.vapi;

import java.util.Set;

/**
 * Interface to support composite resource model type provider. For example an extension, which would like to define
 * its own types (partition under its own package) might use this interface to ensure to implement properly the required
 * - possibly multiple - packages, while registering its stuff to the main VC env.
 */
public interface ResourceModelTypeProviderService {

   /**
    * If the set is empty, this is a call to register a provider for the "root" package; if it's not empty, the package
    *  names MUST be resolved from the real env Vapi packages set.
    */
   Set<String> getPackageNames();

   /**
    * This is a facade provider interface.
    */
   ResourceModelTypeProvider getResourceModelTypeProvider();
}
