/*
 * Looks up the product's incident adapters under fixed keys in the ObjectFactory and casts each
 * one to its interface. Every getter goes through one private lookup, which throws
 * IllegalStateException when no implementation is registered, so a getter never returns null.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * The product's incident adapters, as configured in the ObjectFactory.
 */
public class IncidentAdapterFactory {

    private IncidentAdapterFactory() {
    }

    /**
     * A registration of the wrong type is not caught here; it shows up as a ClassCastException in
     * the typed getter that calls this.
     */
    private static Object get(String key) {
        Object adapter = ObjectFactory.getInstance().getImpl(key);
        if (adapter == null) {
            throw new IllegalStateException("No " + key + " configured");
        }
        return adapter;
    }

    public static IncidentDetailsAdapter getIncidentDetailsAdapter() {
        return (IncidentDetailsAdapter) get("INCIDENT_DETAILS_ADAPTER");
    }

    public static IncidentTabAdapter getIncidentTabDataAdapter() {
        return (IncidentTabAdapter) get("INCIDENT_TAB_ADAPTER");
    }

    public static IncidentUtilAdapter getIncidentUtilAdapter() {
        return (IncidentUtilAdapter) get("INCIDENT_UTIL_ADAPTER");
    }

    public static IncidentRuleAdapter getIncidentRuleAdapter() {
        return (IncidentRuleAdapter) get("INCIDENT_RULE_ADAPTER");
    }
}
