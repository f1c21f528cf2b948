/*
 * Provides the base number formatter for dashboard counts and a registry of formatter subclasses
 * looked up by class name. getInstance(String) loads a named class through
 * WhitelistedReflectionHandler, instantiates it once and caches it. For a null name it returns a
 * lazily created default instance. Callers then invoke convert, which subclasses override. The
 * base convert reads OPERATION and COUNT from the callback arguments and writes a shortened count
 * into the DATA_JSON object they carry.
 */
package com.calvodex.ela.server.dashboard.data.handlers.conversionHandlers;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultConversionHandler {

   public static final String Y_AXIS_TOOLTIP = "Y_AXIS_TOOLTIP";
   public static final String CONVERT = "CONVERT";
   public static final String OPERATION = "OPERATION";
   public static final String COUNT = "COUNT";

   /**
    * Default handler, created on the first lookup with a null class name.
    */
   public static DefaultConversionHandler instance = null;

   /**
    * Cache keyed by class name; filled inside the synchronized getInstance(String), so through
    * that method each name is instantiated at most once.
    */
   public static HashMap< String, DefaultConversionHandler > formatterClassInstanceMap = new HashMap< String, DefaultConversionHandler >();

   /**
    * Not synchronized itself; its only caller is the synchronized getInstance(String).
    */
   private static DefaultConversionHandler getInstance () {
      if ( instance == null ) {
         instance = new DefaultConversionHandler();
      }
      return instance;
   }

   /**
    * Return the conversion handler for the given class name, cached per class name.
    * A null class name gives the default handler.
    */
   public static synchronized DefaultConversionHandler getInstance ( String handlerClass ) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
      if ( handlerClass == null ) {
         return getInstance();
      } else {
         if ( !formatterClassInstanceMap.containsKey( handlerClass ) ) {
            WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
            dynamicClass.forName( handlerClass, "com.calvodex.ela.server.dashboard.data.handlers.conversionHandlers.DefaultConversionHandler" );
            // The new object is cast to DefaultConversionHandler, so a loaded class outside this
            // hierarchy fails here with ClassCastException and nothing is cached for that name.
            formatterClassInstanceMap.put( handlerClass, ( DefaultConversionHandler ) dynamicClass.newInstance() );
         }
         return formatterClassInstanceMap.get( handlerClass );
      }
   }

   public void convert ( CallBackArguments callBackArguments ) throws JSONException {
      String operation = ( String ) callBackArguments.get( OPERATION );
      String convertedCount = null;
      // COUNT must be a boxed Long when present; absent means 0, which prints as 0.
      long count = callBackArguments.containsKey( COUNT ) ? ( long ) callBackArguments.get( COUNT ) : 0;
      if ( operation != null ) {
        if(CONVERT.equals( operation )){
          // Integer division truncates: 250000 gives 250K, 150000000 gives 150M, and 100000 or
          // less is printed unchanged.
          if ( count > 100000 ) {
            if ( count > 100000000 ) {
              convertedCount = ( count / 1000000 ) + "M";
            }else{
              convertedCount = ( count / 1000 ) + "K";
            }
          }else{
            convertedCount = String.valueOf( count );
          }
          ((JSONObject)callBackArguments.get( "DATA_JSON" )).put( "COUNT", convertedCount );
        }else{
          // Only CONVERT is supported here, while a null operation is ignored rather than
          // rejected.
          throw new IllegalArgumentException("Operation not defined");
        }
      }
   }
}
