/*
 * Transforms a value using field-keyed row data: the data map's keys are FieldInfo objects rather
 * than names. Instances are cached per transformer ID. transform merges the inherited default
 * arguments into the caller's map, reflectively calls the configured method on a new instance of
 * the configured class, and falls back to the input value when nothing is configured or the call
 * fails.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

public class FieldBasedTransformer extends TransformerDataCollector implements DataConverter<FieldInfo<String>, Object> {

    /**
     * Uses DefaultDataTransformer's logger name, so this class's messages are enabled and filtered
     * under that name.
     */
    private static final Logger LOGGER = Logger.getLogger(DefaultDataTransformer.class.getName());
    private final static Cache<Long, DataConverter<FieldInfo<String>, Object>> CACHE = new Cache<Long, DataConverter<FieldInfo<String>, Object>>();

    private FieldBasedTransformer(Long transformId) throws BaseStatusCode {
        super(transformId);
    }

    /**
     * Returns the cached instance for the ID when present; otherwise it constructs one, which may
     * throw BaseStatusCode, and caches it only on success.
     */
    public static DataConverter<FieldInfo<String>, Object> getTransformer(final Long transformerID) throws BaseStatusCode {
        DataConverter<FieldInfo<String>, Object> transformer = CACHE.get(transformerID);
        if (transformer == null) {
            transformer = new FieldBasedTransformer(transformerID);
            CACHE.put(transformerID, transformer);
        }
        return transformer;
    }

    @Override
    public Object transform(final Object value, final Map<FieldInfo<String>, Object> data, final Map<Object, Object> additionalArgs) {
        Object returnValue = value;
        if (transFormerDefaultArguments != null) {
            additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
        }
        if (super.getClassName() != null && super.getMethodName() != null) {
            try {
                final Class<?> dynamicClass = Class.forName(super.getClassName());
                // The lookup needs a method declared on that class itself with parameters Object,
                // Map, Map, and a no-argument constructor for the instance created on each call.
                final Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
                returnValue = dynamicMethod.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
            } catch (Exception exp) {
                LOGGER.fine("Exception in transformer : " + exp.getMessage());

            }
        }
        return returnValue;
    }
}
