package com.vmware.vise.vim.commons.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VMODL Utility class containing common/helper methods.
 */
public class VmodlUtil {
   private static final Log _logger = LogFactory.getLog(VmodlUtil.class);

   /**
    * For example, morefToString("VirtualMachine", "vm-42", "vc1") gives
    * "urn:vmomi:VirtualMachine:vm-42:vc1".
    */
   public static final String MOREF_UID_PREFIX = "urn:vmomi";

   /**
    * Utility method returning a string representation of VMODL managed object
    * reference (moref)
    *
    * @param typeName - name of the type (animal, dog, victim, etc)
    * @param id Specifies the object id (e.g. 123, 4a279f99-a16a-676c-cbf1)
    * @param serverId Specifies the server id "vCenter". When communicating
    *        with ESX server, in some cases the serverId used might be localhost
    * @return the string representation of the moref
    */
   public static String morefToString(String typeName, String id,
                                      String serverId)
   {
      // Parts are joined with no escaping, so a colon inside an argument makes the result
      // ambiguous to split.
      return MOREF_UID_PREFIX + ":" + typeName + ':' + id + ":" + serverId;
   }

   /**
    * Method for retrieving class from String name of a type
    *
    * @param typeName Name of a type
    * @return Class representing the type or null if typeName is null
    */
   public static Class<?> getClassFromTypeName(String typeName)
   {
      if (typeName == null) {
         return null;
      }
      // Support for full names, e.g. aa.bb.cc.
      if(typeName.contains(".")){
         // For "aa.bb.cc" only "cc" is looked up, so the package part never affects the result. A
         // trailing dot leaves "", which yields null.
         typeName = typeName.substring(typeName.lastIndexOf(".") + 1);
      }
      return wsdlNameToJavaType(typeName);
   }

   public static <T extends ManagedObject> Class<T> wsdlNameToJavaType(String wsdlTypename){

      // Null and "" return null without touching the type map.
      if(wsdlTypename == null || wsdlTypename.equals("")){
         return null;
      }

      Class<T> moClass= null;
      // This always uses the default type map. Unlike getType, it takes no context.
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlTypename);
      if(vmodlType!= null){
         moClass = vmodlType.getTypeClass();
      }else{
         // Unknown names yield null and are logged only at debug level, so callers must check for
         // null.
         if(_logger.isDebugEnabled()){
            String msg = String.format("Not a valid Vmodl Type: %s", wsdlTypename);
            _logger.debug(msg);
         }
      }

      return moClass;
   }


   /**
    * Gets the class representation of a given type using the Vmodl Context type map. If context is null it uses
    * the generated CS type map
    *
    * @param moRef the MoRef to get the class representing the object of this moRef
    * @return the class instance representing the given typeWsdlName, null if the class representation cannot be obtained
    */
   public static Class<?> getType(@Nullable ManagedObjectReference moRef){
      return getType(moRef, null);
   }

   /**
    * Gets the class representation of a given type using the passed Vmodl Context type map. If context is null it uses
    * the generated CS type map
    *
    * @param moRef      to get the class representing the object of this moRef
    * @param vmodlContext the Vmodl Context type map from which we get the class
    * @return the class instance representing the type in "moRef", null if the class representation cannot be obtained
    */
   public static Class<?> getType(@Nullable ManagedObjectReference moRef, @Nullable VmodlContext vmodlContext){
      if (moRef == null) {
         return null;
      }
      // A reference with a null or empty type yields null through getType(String, VmodlContext).
      String type = moRef.getType();

      return getType(type, vmodlContext);
   }

   /**
    * Gets the class representation of a given type using the env vmodl type map.
    *
    * @param typeWsdlName the name of the type that we want to be presented with its associated class
    * @return the class instance representing the given typeWsdlName, null if the class representation cannot be obtained
    */
   @Nullable
   public static Class<?> getType(@Nullable String typeWsdlName){
      return getType(typeWsdlName, null);
   }

   /**
    * Gets the class representation of a given type using the passed Vmodl Context type map. If context is null it uses
    * the generated CS type map
    *
    * @param typeWsdlName the name of the type that we want to be presented with its associated class
    * @param vmodlContext the Vmodl Context type map from which we get the class
    * @return the class instance representing the given typeWsdlName, null if the class representation cannot be obtained
    */
   @Nullable
   public static Class<?> getType(@Nullable String typeWsdlName, @Nullable VmodlContext vmodlContext){
      // This covers null and "" only. A whitespace-only name still goes to the map lookup.
      if(StringUtils.isEmpty(typeWsdlName)){
         return null;
      }

      final VmodlTypeMap vmodlTypeMap;
      // A given context's map takes precedence over the default factory map.
      if(vmodlContext != null) {
         vmodlTypeMap = vmodlContext.getVmodlTypeMap();
      } else {
         vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
      }

      final VmodlType vmodlType = vmodlTypeMap.getVmodlType(typeWsdlName);
      // Unknown names return null without logging.
      if(vmodlType == null) {
         return null;
      }

      return vmodlType.getTypeClass();
   }

}
