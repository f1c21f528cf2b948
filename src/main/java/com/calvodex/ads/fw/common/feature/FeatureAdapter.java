package com.calvodex.ads.fw.common.feature;

import java.lang.reflect.Method;

/**
 * The product's decisions on its features and their limits, configured as FEATURE_ADAPTER.
 */
public interface FeatureAdapter {

    boolean isEnabled(String featureName) throws Exception;

    boolean isConfigured(String featureName) throws Exception;

    /**
     * Throws when adding the objects would pass the feature's limit.
     */
    void validateFeatureLimit(String featureName, Object... objectsArgs) throws Exception;

    /**
     * Checks the limit for count more objects and, when allowed, calls the method on the
     * instance with the arguments (e.g. Persistence.update(DataObject)).
     */
    void validateFeatureLimitAndPersist(String featureName, boolean clientSpecific, long count, Method method, Object methodCallerInstance, Object... objectsArgs) throws Exception;
}
