package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;

/**
 * Interface for creating instances of {@link Client}
 */
public interface ClientFactory {

   /**
    * See {@link Factory#createClient(URI, Class, ClientConfiguration)}
    */
   Client createClient(URI uri, Class<?> version, ClientConfiguration config);

   /**
    * See {@link Factory#createClient(URI, Class, VmodlContext, ClientConfiguration)}
    */
   Client createClient(URI uri, Class<?> version, VmodlContext vmodlContext, ClientConfiguration config);

   /**
    * See {@link com.vmware.vim.vmomi.client.Client.Factory#createClient(URI, Class)}
    */
   Client createClient(URI uri, Class<?> version);
}
