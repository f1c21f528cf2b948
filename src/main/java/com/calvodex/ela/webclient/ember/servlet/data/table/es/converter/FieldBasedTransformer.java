/*
 * Resolves a transformer ID to a cached converter and applies it to a value by calling, through
 * reflection, a method named by the superclass's class and method names. getTransformer builds one
 * instance per ID and keeps it in a shared cache. transform passes the value, the row's field map
 * and the extra arguments to the target method, adding the parsed default arguments first. Default
 * argument strings of the form type.key are parsed into FieldInfo entries.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.converter;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.TransformerDataCollector;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class FieldBasedTransformer extends TransformerDataCollector implements DataConverter<FieldInfo<String>, Object> {

    private static final Logger LOGGER = Logger.getLogger(FieldBasedTransformer.class.getName());

    /**
     * Shared by all threads and keyed by transformer ID, so each ID is normally built once.
     */
    private static final Map<Long, DataConverter<FieldInfo<String>, Object>> CACHE = (Map) CacheHandler.createCache("ITSFieldBasedTransformer", new ConcurrentHashMap<>());

    private FieldBasedTransformer(Long transformId) throws BaseStatusCode {
        super(transformId);
    }

    /**
     * On a miss the constructor may throw BaseStatusCode, and nothing is cached in that case.
     */
    public static DataConverter<FieldInfo<String> , Object> getTransformer(Long transformerID) throws BaseStatusCode {
        DataConverter<FieldInfo<String> , Object> transformer = CACHE.get(transformerID);
        if(transformer == null) {
            transformer = new FieldBasedTransformer(transformerID);
            CACHE.put(transformerID, transformer);
        }
        return transformer;
    }

    /**
     * The target class needs a no-argument constructor and a declared method taking (Object, Map,
     * Map). Any exception from lookup, instantiation or the call is logged at FINE, and the input
     * value is returned unchanged. additionalArgs must accept puts whenever defaults are set.
     */
    public Object transform(Object value, Map<FieldInfo<String>, Object> data, Map<Object, Object> additionalArgs) {

        if(transFormerDefaultArguments != null) {
            additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
        }

        if( (super.getClassName() != null) && (super.getMethodName() != null)) {
            try {
                Class<?> dynamicClass = Class.forName(super.getClassName());
                Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
                return dynamicMethod.invoke((dynamicClass.newInstance()), value, data, additionalArgs);
            } catch (Exception exp) {
                LOGGER.fine("Exception in transformer : " + exp);
                return value;
            }
        }

        return value;
    }

    protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments) {
        super.transFormerDefaultArguments = getColumns(transFormerDefaultArguments);
    }

    private static FieldInfo<String>[] getColumns(String[] strings) {

        ArrayList<FieldInfo<String>> fields = new ArrayList<>();
        for(String string : strings) {

            // The -1 limit keeps trailing empty parts: "LOG.HOST" gives type LOG and key HOST,
            // "LOG." gives an empty key and is kept, while "HOST" or "a.b.c" is dropped.
            String[] parts = string.split("\\.", -1);
            if (parts.length == 2) {
                FieldInfo field = new FieldInfo().setFieldType(parts[0]).setFieldKey(parts[1]);
                fields.add(field);
            }
        }
        return fields.toArray(new FieldInfo[0]);
    }
}
