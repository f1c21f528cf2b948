/*
 * Reports whether the threat-analytics plugin is available for use.
 */
package com.calvodex.itsf.common.threat.analytics;

public interface ThreatAnalyticsAdapter {

	boolean isThreatAnalyticsPluginAvailable();
}
