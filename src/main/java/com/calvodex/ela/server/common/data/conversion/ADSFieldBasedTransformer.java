/*
 * Applies a configured transformation to one value by calling, through reflection, a class and
 * method named in the inherited transformer settings, passing the row's field map and the extra
 * arguments. getTransformer keeps one instance per transformer ID in a static cache. transform
 * first adds any default arguments to the caller's map, then invokes the method; a missing
 * configuration or any failure returns the input value unchanged.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.TransformerDataCollector;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

public class ADSFieldBasedTransformer extends TransformerDataCollector implements DataConverter<FieldInfo<String>, Object> {

    private static final Logger LOGGER = Logger.getLogger(ADSFieldBasedTransformer.class.getName());
    private final static ADSCache<Long, DataConverter<FieldInfo<String>, Object>> CACHE = new ADSCache<Long, DataConverter<FieldInfo<String>, Object>>();

    private ADSFieldBasedTransformer(Long transformId) throws BaseStatusCode {
        super(transformId);
    }

    /**
     * A constructor failure propagates as BaseStatusCode and nothing is cached, so the next call
     * for that ID tries again.
     */
    public static DataConverter<FieldInfo<String>, Object> getTransformer(final Long transformerID) throws BaseStatusCode {
        DataConverter<FieldInfo<String>, Object> transformer = CACHE.get(transformerID);
        if (transformer == null) {
            transformer = new ADSFieldBasedTransformer(transformerID);
            CACHE.put(transformerID, transformer);
        }
        return transformer;
    }

    public Object transform(final Object value, final Map<FieldInfo<String>, Object> data, final Map<Object, Object> additionalArgs) {
        Object returnValue = value;
        // Writes into the caller's additionalArgs, which must therefore be non-null and writable
        // whenever defaults exist.
        if (transFormerDefaultArguments != null) {
            additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
        }
        if (super.getClassName() != null && super.getMethodName() != null) {
            try {
                final Class<?> dynamicClass = Class.forName(super.getClassName());
                // getDeclaredMethod finds only a method declared on that exact class, with
                // parameters Object, Map, Map; the class also needs an accessible no-argument
                // constructor, and a new instance is made on every call.
                final Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
                returnValue = dynamicMethod.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
            } catch (Exception exp) {
                // Logged only at FINE, so a misconfigured transformer passes values through with
                // no warning at default log levels.
                LOGGER.fine("Exception in transformer : " + exp.getMessage());

            }
        }
        return returnValue;
    }
}
