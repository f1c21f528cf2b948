/*
 * Implements ThreatAnalyticsAdapter by answering plugin availability directly from
 * ThreatIntegrationDataHandler.isPluginAvailable, holding no state.
 */
package com.calvodex.ela.server.threat.analytics;

import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsAdapter;

public class ThreatAnalyticsUtil implements ThreatAnalyticsAdapter {

    @Override
    public boolean isThreatAnalyticsPluginAvailable() {
        return ThreatIntegrationDataHandler.isPluginAvailable();
    }
}
