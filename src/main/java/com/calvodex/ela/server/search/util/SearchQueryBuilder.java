package com.calvodex.ela.server.search.util;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.reports.utils.ReportsUtil;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Elasticsearch query of a log search and picks its histogram buckets.
 */
public class SearchQueryBuilder {

    private static final Logger LOGGER = Logger.getLogger(SearchQueryBuilder.class.getName());

    /** Access map keys that are fields of the log records. */
    private static final String[] RECORD_ACCESS_FIELDS = {"HOSTID", "APPID"};

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The hosts chosen in a device selection: the ids of "selectedDevices" (or
     * "SELECTED_DEVICES") and the member hosts of "selectedGroups" (or "SELECTED_GROUPS"). Empty
     * when nothing (or null) is given, which the callers read as "every device the user may see".
     */
    public static Set<Long> getDevicesSet(JSONObject devices) throws Exception {
        Set<Long> hostIds = new LinkedHashSet<>();
        if (devices == null) {
            return hostIds;
        }
        JSONArray selected = devices.optJSONArray("selectedDevices");
        if (selected == null) {
            selected = devices.optJSONArray("SELECTED_DEVICES");
        }
        if (selected != null) {
            for (int i = 0; i < selected.length(); i++) {
                Long id = toLong(selected.opt(i));
                if (id != null) {
                    hostIds.add(id);
                }
            }
        }
        JSONArray groups = devices.optJSONArray("selectedGroups");
        if (groups == null) {
            groups = devices.optJSONArray("SELECTED_GROUPS");
        }
        if (groups != null && groups.length() > 0) {
            Long[] members = DeviceGroupUtil.collectDeviceIDList(groups);
            if (members != null) {
                for (Long member : members) {
                    if (member != null) {
                        hostIds.add(member);
                    }
                }
            }
        }
        return hostIds;
    }

    /**
     * The query (as the JSON text a wrapper query takes) for the search: the Lucene criteria
     * (all records when blank), TIME within the search's range, the hosts and applications of
     * the access map (HOSTID / APPID) and the working hour and day filters.
     */
    public static String getFormedQuery(String criteria, SearchQueryParams sqp) throws JSONException {
        QueryBuilder criteriaQuery = criteria == null || criteria.trim().isEmpty()
                ? QueryBuilders.matchAllQuery()
                : QueryBuilders.queryStringQuery(criteria).allowLeadingWildcard(true).analyzeWildcard(true);
        Map<String, Collection<?>> access = null;
        if (sqp.getAccessMap() != null) {
            access = new HashMap<>();
            for (String field : RECORD_ACCESS_FIELDS) {
                Collection<?> values = sqp.getAccessMap().get(field);
                if (values != null) {
                    access.put(field, values);
                }
            }
        }
        BoolQueryBuilder query = LogSearchUtils.applyTimeRangeAndSelectHosts(criteriaQuery, sqp.getStartTime(), sqp.getEndTime(), access);
        ReportsUtil.addWorkingDayHourFilter(sqp, query);
        String formed = query.toString();
        LOGGER.log(Level.FINEST, "Formed query {0}", formed);
        return formed;
    }

    /**
     * Histogram bucket for a time span in milliseconds: up to a minute by seconds, up to an hour
     * by minutes, up to two days by hours, up to 62 days by days, up to three years by months,
     * then by years.
     */
    public static String getHistogramString(long interval) {
        if (interval <= MINUTE) {
            return "1s";
        } else if (interval <= HOUR) {
            return "1m";
        } else if (interval <= 2 * DAY) {
            return "1h";
        } else if (interval <= 62 * DAY) {
            return "1d";
        } else if (interval <= 3 * 365 * DAY) {
            return "1M";
        }
        return "1y";
    }

    /**
     * Date format of the bucket keys for an interval string of {@link #getHistogramString}.
     */
    public static String getHistogramFormat(String interval) {
        if (interval == null) {
            return "yyyy-MM-dd HH:mm:ss";
        }
        switch (interval) {
            case "1y":
                return "yyyy";
            case "1M":
                return "yyyy MMM";
            case "1d":
                return "yyyy-MM-dd";
            case "1h":
                return "yyyy-MM-dd HH:mm";
            case "1m":
                return "HH:mm";
            default:
                return "HH:mm:ss";
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINE, "Ignoring device id {0}", value);
            }
        }
        return null;
    }
}
