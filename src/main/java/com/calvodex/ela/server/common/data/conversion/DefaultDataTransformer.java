/*
 * Runs the same reflective transformation as the field-based transformers, but here the row data
 * map is keyed by plain String field names and instances are held in the package's own Cache. One
 * transformer object is kept per ID, so its inherited class, method and default-argument settings
 * are loaded once and reused by later transform calls.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

public class DefaultDataTransformer extends TransformerDataCollector implements DataConverter<String, Object> {

    private static final Logger LOGGER = Logger.getLogger(DefaultDataTransformer.class.getName());
    private static final Cache<Long, com.calvodex.ela.server.common.data.conversion.DataConverter<String, Object>> CACHE = new Cache<Long, com.calvodex.ela.server.common.data.conversion.DataConverter<String, Object>>();

    /**
     * The lookup and the put are separate calls; if the constructor throws BaseStatusCode, the
     * exception reaches the caller and the ID stays uncached.
     */
    public static DataConverter<String, Object> getTransformer(final Long transformerID) throws BaseStatusCode {
        DataConverter<String, Object> transformer = CACHE.get(transformerID);
        if (transformer == null) {
            transformer = new DefaultDataTransformer(transformerID);
            CACHE.put(transformerID, transformer);
        }
        return transformer;
    }

    private DefaultDataTransformer(Long transformId) throws BaseStatusCode {
        super(transformId);
    }

    @Override
    public Object transform(final Object value, final Map<String, Object> data, final Map<Object, Object> additionalArgs) {
        Object returnValue = value;
        // Default arguments are placed into the caller's map itself, so the invoked method finds
        // them under DEFAULT_ARGS and the caller sees them afterwards.
        if (transFormerDefaultArguments != null) {
            additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
        }
        if (super.getClassName() != null && super.getMethodName() != null) {
            try {
                final Class<?> dynamicClass = Class.forName(super.getClassName());
                // The target must be declared directly on the named class, with the exact
                // parameter types Object, Map and Map; inherited or differently typed methods are
                // not found.
                final Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
                returnValue = dynamicMethod.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
            } catch (Exception exp) {
                // Any reflection or target failure is swallowed here and the original value is
                // returned.
                LOGGER.fine("Exception in transformer : " + exp.getMessage());
            }
        }
        return returnValue;
    }
}
