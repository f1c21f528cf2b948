package com.adventnet.logsearch.index.util;

import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Helpers of the log search: index selection by time, access and time filters, and the shaping
 * of found records.
 */
public class LogSearchUtils {

    /**
     * The indices whose period meets the range. Times are seconds (milliseconds are recognised
     * and taken as such).
     */
    public static HashSet<String> getIndicesInRange(Set<String> indices, long startTime, long endTime) {
        HashSet<String> inRange = new HashSet<>();
        for (String index : indices) {
            if (DAEUtils.isIndexInRange(index, startTime, endTime)) {
                inRange.add(index);
            }
        }
        return inRange;
    }

    /**
     * The criteria limited to TIME in the range (milliseconds) and to the records the access map
     * lets the user see: a record whose value of any of the map's fields is in that field's
     * collection. An empty or missing map limits nothing.
     */
    public static BoolQueryBuilder applyTimeRangeAndSelectHosts(QueryBuilder criteria, long startTime, long endTime, Map<String, Collection<?>> accessMap) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (criteria != null) {
            query.must(criteria);
        }
        query.filter(QueryBuilders.rangeQuery("TIME").gte(startTime).lte(endTime));
        QueryBuilder access = getAccessQuery(accessMap);
        if (access != null) {
            query.filter(access);
        }
        return query;
    }

    public static QueryBuilder getAccessQuery(Map<String, Collection<?>> accessMap) {
        if (accessMap == null || accessMap.isEmpty()) {
            return null;
        }
        BoolQueryBuilder access = QueryBuilders.boolQuery().minimumShouldMatch(1);
        for (Map.Entry<String, Collection<?>> entry : accessMap.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                access.should(QueryBuilders.termsQuery(entry.getKey(), entry.getValue()));
            }
        }
        return access.should().isEmpty() ? QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery()) : access;
    }

    /**
     * Name of a severity code, by the Windows or the syslog table; null for no severity.
     */
    public static Object convertToSeverityString(Object severity, boolean isWindows) {
        if (severity == null) {
            return null;
        }
        return isWindows ? WindowsSeverityConverter.convert(severity.toString()) : SyslogSeverityConverter.convert(severity.toString());
    }

    /**
     * Turns found records into rows of text. The row holds the given fields in their order, or
     * else, in the record's order, the fields of the record's log type (customTypeVsFieldsMap by
     * HOSTTYPE) or all its fields, leaving out the excluded ones. A field the record lacks takes
     * the value of its first alias that the record has (fieldNamesAliases), and is "-" when none.
     * A log type field names the type in its row. ROWID and UNIXTIME (the record's id and TIME)
     * are added when asked for.
     */
    public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String, Object>> records, Map<String, List<String>> customTypeVsFieldsMap,
            Collection<String> excludeFields, boolean includeRowIdAndUnixTime, HashMap<String, List<String>> fieldNamesAliases, String[] logTypeFieldNames,
            String... fields) {
        List<LinkedHashMap<String, String>> rows = new ArrayList<>();
        for (Map<String, Object> record : records) {
            List<String> names;
            if (fields != null && fields.length > 0) {
                names = Arrays.asList(fields);
            } else if (customTypeVsFieldsMap != null && record.get("HOSTTYPE") != null
                    && customTypeVsFieldsMap.containsKey(record.get("HOSTTYPE").toString())) {
                names = customTypeVsFieldsMap.get(record.get("HOSTTYPE").toString());
            } else {
                names = new ArrayList<>(record.keySet());
                if (excludeFields != null) {
                    names.removeAll(excludeFields);
                }
            }
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            for (String name : names) {
                Object value = record.get(name);
                if (value == null && fieldNamesAliases != null && fieldNamesAliases.containsKey(name)) {
                    for (String alias : fieldNamesAliases.get(name)) {
                        if (record.get(alias) != null) {
                            value = record.get(alias);
                            break;
                        }
                    }
                }
                row.put(name, value == null || value.toString().isEmpty() ? "-" : value.toString());
            }
            if (logTypeFieldNames != null) {
                for (String logTypeField : logTypeFieldNames) {
                    if (record.get("HOSTTYPE") != null && !row.containsKey(logTypeField)) {
                        row.put(logTypeField, record.get("HOSTTYPE").toString());
                    }
                }
            }
            if (includeRowIdAndUnixTime) {
                row.put("ROWID", String.valueOf(record.get("ESID")));
                row.put("UNIXTIME", String.valueOf(record.get("TIME")));
            }
            rows.add(row);
        }
        return rows;
    }
}
