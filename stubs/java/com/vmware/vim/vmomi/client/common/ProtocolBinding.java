/*
 * Stand-in for VMware's VMOMI client interface ProtocolBinding (the maker's
 * code, not available): the endpoint a client is bound to.
 */
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

public interface ProtocolBinding {

   URI getEndpointUri();
}
