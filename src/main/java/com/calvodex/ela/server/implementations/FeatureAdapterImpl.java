package com.calvodex.ela.server.implementations;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Decides whether a feature is available to the current user. A fixed set of search and incident
 * feature names is gated on whether the user is a guest or an operator. Every other name is looked
 * up in the feature flags from FeatureUtil. isConfigured always returns false, and neither limit
 * check enforces anything.
 */
public class FeatureAdapterImpl implements FeatureAdapter {

    @Override
    public boolean isEnabled(String featureName) throws Exception {
        // Both role lookups run before the switch, even for names that fall to the default branch.
        Long currentUserId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        boolean isGuest = TechnicianUtil.isGuest(currentUserId);
        boolean isOperator = TechnicianUtil.isOperator(currentUserId);

        switch (featureName) {
            case "SEARCH_SHOW_export":
            case "SEARCH_ALLOW_tag_update":
            case "SEARCH_SHOW_saveAs":
            case "SEARCH_SHOW_redirection_saveAsReport":
            case "SEARCH_SHOW_redirection_saveAsAlert":
            case "ADD_TO_INCIDENT_OPTION":
                // Guests are denied these actions; every other user gets them.
                return !isGuest;
            case "SEARCH_HIDE_topLeast_export":
            case "SEARCH_HIDE_saveAs_delete":
            case "SEARCH_HIDE_ROW_ACTION_Tag":
               // These names ask whether to hide an element, so the answer is true only for
               // guests.
               return isGuest;
            case "SEARCH_HIDE_ROW_ACTION_FieldExtraction":
                return isGuest || isOperator;
            case "CREATE_INCIDENT_ACCESS":
                // Incident creation needs a user who is neither guest nor operator; an operator,
                // for example, gets false.
                return !(isGuest || isOperator);
            default:
                JSONObject features = FeatureUtil.getFeatures();
                JSONObject feature = features.optJSONObject(featureName);
                // A name absent from the flags, or an entry whose IS_ENABLED is not true, gives
                // false.
                return feature != null && feature.optBoolean("IS_ENABLED");
        }

    }

    @Override
    public boolean isConfigured(String s) throws Exception {
        return false;
    }

    @Override
    public void validateFeatureLimit(String featureName, Object... objectsArgs) throws Exception {
        // No limit is enforced.
    }

    /**
     * The feature name, clientSpecific and count are ignored. An exception thrown by the invoked
     * method arrives wrapped in InvocationTargetException.
     */
    @Override
    public void validateFeatureLimitAndPersist(String featureName, boolean clientSpecific, long count, Method method, Object methodCallerInstance, Object... objectsArgs) throws Exception {
        // No limit is enforced; the method is invoked directly.
        method.invoke(methodCallerInstance, objectsArgs);
    }
}
