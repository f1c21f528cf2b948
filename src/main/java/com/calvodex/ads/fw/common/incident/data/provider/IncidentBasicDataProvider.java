package com.calvodex.ads.fw.common.incident.data.provider;

import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;

/**
 * Access checks on incidents, as the product's rules answer them.
 */
public class IncidentBasicDataProvider {

    private IncidentBasicDataProvider() {
    }

    public static boolean isAccessGrantedForViewIncident(Long userId, Long incidentId) throws Exception {
        return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForViewIncident(userId, incidentId);
    }
}
