package com.calvodex.ads.fw.common.incident.data.updater;

import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;

/**
 * Changes to the tab data of incidents, done by the product's tab adapter.
 */
public class IncidentTabDataUpdater {

    private IncidentTabDataUpdater() {
    }

    public static void deleteIncidents(Long[] incidentIds) throws Exception {
        IncidentAdapterFactory.getIncidentTabDataAdapter().deleteIncidents(incidentIds);
    }
}
