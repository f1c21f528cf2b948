/*
 * Abstract contract for correlation graphs, returning trend data for a profile, notification and
 * rule, or overview data for a time window, each as a JSONObject.
 */
package com.calvodex.itsf.common.correlation.data;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public  abstract class CorrelationGraphData {
    public abstract JSONObject getCorrelationTrendGraphData(Long profileId, Long notifId, Long limit, Long ruleId, String spaceID, TimeZone tz) throws Exception;
    public abstract JSONObject getCorrelationOverviewGraphData(Long startTime, Long endTime, Long interval, Locale locale, Long userId, TimeZone timeZone) throws Exception;
}
