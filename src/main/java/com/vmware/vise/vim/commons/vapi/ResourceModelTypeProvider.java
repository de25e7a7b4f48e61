package com.vmware.vise.vim.commons.vapi;

import com.vmware.vapi.bindings.type.StructType;

/**
 * Interface to allow extensibility of the main vVapi resource model representation types: aka the {@link StructType}s.
 * This is just some sort of "data-provider": The Vapi runtime itself will take care to ensure only one instance of the
 * {@link TypeDef} is registered and available (in case multiple extensions define one). The semantic of this call is:
 * the name of the type is provided, implementation should resolve this name to its typeId and return the corresponding
 * registered {@link TypeDef}; a {@link NoSuchTypeException} is thrown otherwise.
 */
public interface ResourceModelTypeProvider {

   /**
    * Returns a {@link StructType} with the concrete fully qualified name; throws {@link NoSuchTypeException} if doesn't
    * resolve to any of the known resource model types.
    *
    * @param objectFullQualifier Non-null resource object's fully qualifier type.
    */
   StructType getResourceModelType(String objectFullQualifier);
}
