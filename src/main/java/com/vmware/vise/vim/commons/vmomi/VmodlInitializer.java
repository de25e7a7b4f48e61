package com.vmware.vise.vim.commons.vmomi;

/**
 * Initializes the global VMOMI context with bundle classes translated in Java.
 *
 */
public interface VmodlInitializer {

}
