/*
 * Abstract contract for correlation report data: overview data keyed by Long for a time window, a
 * range and an optional limit; table data for a profile and notification; and a timeline array for
 * one index column. Every method takes locale and time zone and may throw any exception.
 */
package com.calvodex.itsf.common.correlation.data;

import com.adventnet.ds.query.Range;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CorrelationDataLoader {
    public abstract Map<Long, JSONObject> getOverviewData(Long startTime, Long endTime, Long interval, Range range, Locale locale, boolean sortAscending, Long limit, TimeZone timeZone) throws Exception;
    public abstract JSONObject getCorrelationOverviewTableData(JSONObject jsonObject, Long profileId, Long notifId, Long limit, Locale locale, Long userId, TimeZone timeZone) throws Exception;
    public abstract JSONArray getCorrIndexTimeLineView(String indexColumn, TimeZone tz, Locale locale, Long profileId, Long notifId, Long userId) throws Exception;
}
