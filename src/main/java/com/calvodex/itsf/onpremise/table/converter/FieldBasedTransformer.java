/*
 * Turns a field value into another value by calling a method named in the transformer
 * configuration, looked up by id. Instances are built once per transformer id and kept in a shared
 * cache. Each transform call first adds any configured default arguments to the caller's argument
 * map, then calls the configured method by reflection. Without a configured class and method, or
 * when the call fails, the value comes back unchanged.
 */
package com.calvodex.itsf.onpremise.table.converter;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.TransformerDataCollector;
import com.calvodex.itsf.common.table.datasource.FieldInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class FieldBasedTransformer extends TransformerDataCollector implements DataConverter<FieldInfo<String>, Object> {
    private static final Logger LOGGER = Logger.getLogger(FieldBasedTransformer.class.getName());
    /**
     * Shared across threads and keyed by transformer id, so every caller asking for the same id
     * gets the same instance.
     */
    private static final Map<Long, DataConverter<FieldInfo<String>, Object>> CACHE = (Map)CacheHandler.createCache("ITSFieldBasedTransformer", new ConcurrentHashMap());

    private FieldBasedTransformer(Long transformId) throws BaseStatusCode {
        super(transformId);
    }

    /**
     * Builds the transformer on the first request for an id and stores it, so later requests for
     * that id skip construction.
     */
    public static  DataConverter<FieldInfo<String>, Object> getTransformer(Long transformerID) throws BaseStatusCode {
        DataConverter<FieldInfo<String>, Object> transformer = (DataConverter)CACHE.get(transformerID);
        if (transformer == null) {
            transformer = new FieldBasedTransformer(transformerID);
            CACHE.put(transformerID, transformer);
        }

        return transformer;
    }

    /**
     * When defaults are set, additionalArgs must be a non-null map that accepts puts, because the
     * defaults are written into it before the configured method sees it.
     */
    public Object transform(Object value, Map<FieldInfo<String>, Object> data, Map<Object, Object> additionalArgs) {
        if (this.transFormerDefaultArguments != null) {
            additionalArgs.put(ConversionConstants.DEFAULT_ARGS, this.transFormerDefaultArguments);
        }
        if(super.getClassName() != null && super.getMethodName() != null){
            // transformer is configured
            try {
                // The target class needs a no-argument constructor and a method taking (Object,
                // Map, Map); a new instance is created on every call.
                Class<?> dynamicClass = Class.forName(super.getClassName());
                Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
               return dynamicMethod.invoke(dynamicClass.newInstance(), new Object[]{value, data, additionalArgs});  //calling the configured method
            } catch (Exception exp) {
                LOGGER.fine("Exception in transformer : " + exp);
                return value;
            }
        }else {
            // use the default values
            return value;
        }
    }
    /**
     * Stores the parsed fields in the inherited field that transform later places under
     * DEFAULT_ARGS.
     */
    protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments) {
        super.transFormerDefaultArguments = getColumns(transFormerDefaultArguments);
    }

    /**
     * Each entry must be "type.key", for example "user.name" gives type "user" and key "name";
     * "name" or "a.b.c" is dropped. The -1 limit keeps empty parts, so "user." still yields two
     * parts with an empty key.
     */
    private static FieldInfo<String>[] getColumns(String[] strings) {
        ArrayList<FieldInfo<String>> fields = new ArrayList();
        String[] values = strings;
        int count = strings.length;

        for(int index = 0; index < count; ++index) {
            String string = values[index];
            String[] parts = string.split("\\.", -1);
            if (parts.length == 2) {
                FieldInfo field = (new FieldInfo()).setFieldType(parts[0]).setFieldKey(parts[1]);
                fields.add(field);
            }
        }

        return (FieldInfo[])fields.toArray(new FieldInfo[0]);
    }
}
