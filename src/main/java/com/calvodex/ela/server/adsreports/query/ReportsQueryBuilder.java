/*
 * Turns a report definition into Elasticsearch request parts, and turns nested criteria JSON into
 * Lucene query-string text. getQuery builds one bool query from the time range, the optional
 * working-hour and weekday scripts, a raw criteria string, the device and app filters, and a
 * FORMATID clause taken from the report's device-type mapping tables. getDataAggregation builds
 * the metric for one data column, and getRowAggregation then wraps it in one bucket level per row
 * field. convertReportJSONToCriteria and convertAlertJSONToCriteria walk "isArr"/"crit" trees and
 * emit each leaf through criteriaBuilder, which escapes the value and maps a numeric condition
 * code to query syntax. filterDevices and getDevicesSet narrow a host/app access map to the
 * devices a report selects.
 */
package com.calvodex.ela.server.adsreports.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.converter.ReportConverter;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.ela.server.threat.constants.ThreatManagementConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.StringUtil;
import com.zoho.za.dae.elastic.retriever.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsQueryBuilder {

    /**
     * Sort-type names that getOrder matches after upper-casing. CUSTOM has no case there, so it
     * gets the default order.
     */
    public static final String COUNT_TOP = "COUNT_TOP";
    public static final String COUNT_LEAST = "COUNT_LEAST";
    public static final String VALUE_ASC = "VALUE_ASC";
    public static final String VALUE_DESC = "VALUE_DESC";
    public static final String CUSTOM = "CUSTOM";
    public static final String AGGREGATION_ASC = "AGGREGATION_ASC";
    public static final String AGGREGATION_DESC = "AGGREGATION_DESC";
    /**
     * Aggregation-type names that getDataAggregation switches on. AVERAGE and CARDINALITY hold the
     * strings "AVG" and "COUNT_DISTINCT", so callers must send those values, not the constant
     * names.
     */
    public static final String COUNT = "COUNT";
    public static final String SUM = "SUM";
    public static final String FIRST = "FIRST";
    public static final String LAST = "LAST";
    public static final String AVERAGE = "AVG";
    public static final String CARDINALITY = "COUNT_DISTINCT";
    public static final String WEEKLY = "WEEKLY";
    public static final String HOURLY = "HOURLY";

    public static final String EQUALS = "EQUALS";
    public static final String EQUALS_CS = "EQUALS_CS";
    public static final String CONTAINS = "CONTAINS";

    private static final Logger LOGGER = Logger.getLogger(ReportsQueryBuilder.class.getName());

    /**
     * It returns AggregationBuilder for the grouped rows.
     */
    public static AggregationBuilder getRowAggregation(AggregationBuilder aggregations, ELAReports reports, String aggName) {

        List<? extends ReportsFieldInfo> rowFields = reports.getRowFields();

        // Walks the row fields from last to first so that each new builder wraps the one built
        // before it. The first row field therefore ends up outermost. Example: rows [HOST, USER]
        // with metric M give USER(M) at i=1 and then HOST(USER(M)) at i=0.
        for (int i = (rowFields.size() - 1); i >= 0; i--) {

            ReportsFieldInfo fieldInfo = rowFields.get(i);
            String fieldKey = fieldInfo.getFieldKey();
            Integer size = fieldInfo.getSize();
            // A null or -1 size falls back to the EC_showRowsTopN system property, or 10 if it is
            // unset. A non-numeric property makes parseInt throw.
            if (size == null || size == -1) {
                size = Integer.parseInt(System.getProperty("EC_showRowsTopN", "10"));
            }

            AggregationBuilder aggregationBuilder;
            // The TIME row becomes a date histogram instead of a terms bucket. Its interval comes
            // from the report's time span, its buckets are cut in the report's time zone and its
            // keys are formatted to match the interval. The field's size and sort type are not
            // used for it.
            if (fieldKey.equalsIgnoreCase("TIME")) {
                String timeSlice = getTimeSlice(reports.getTimeInterval());
                aggregationBuilder = AggregationBuilders.dateHistogram(aggName).field(fieldKey).dateHistogramInterval(new DateHistogramInterval(timeSlice))
                        .timeZone(DateTimeZone.forTimeZone(reports.getTimeZone())).format(getTimeFormat(timeSlice));
            } else {
                aggregationBuilder = AggregationBuilders.terms(aggName).field(fieldKey)
                        .size(size)
                        .order(getOrder(fieldInfo.getSortType()));
            }

            // When no inner aggregation was passed in, the innermost row bucket becomes the start
            // of the chain. Every level carries the same aggName.
            if (aggregations == null) {
                aggregations = aggregationBuilder;
            } else {
                aggregations = aggregationBuilder.subAggregation(aggregations);
            }
        }

        return aggregations;
    }

    /**
     * It returns aggregation for the data column, nested inside the row aggregations.
     */
    public static AggregationBuilder getDataAggregation(ReportsFieldInfo dataField, ELAReports reports, boolean isNewAggName, Integer index) {
        // If aggType matches no case, dowAgg stays null and the result holds only the row buckets.
        // A null aggType throws in the switch.
        AggregationBuilder dowAgg = null;
        String dataFieldName = dataField.getFieldKey();
        String aggType = dataField.getAggregationType();
        Script script;
        String aggName = "AGGREGATION";
        // With isNewAggName, the index is appended so that each data column gets its own name, for
        // example index 2 gives AGGREGATION2.
        if (isNewAggName) {
            aggName = aggName + index;
        }
        switch (aggType) {
            case AVERAGE:
                // For fields not in the numeric field list, a painless script parses each doc
                // value as an integer and yields 0 when parsing fails. Those documents then add 0
                // to the sum or average instead of being skipped. The field name is spliced
                // straight into the script source.
                script = new Script(ScriptType.INLINE, "painless", "try{Integer.parseInt(doc['" + dataFieldName + "'].value)}catch(Exception e){0}", Collections.emptyMap());
                if (FieldRepository.getNumericFields().contains(dataFieldName)) {
                    dowAgg = AggregationBuilders.avg(aggName).field(dataFieldName);
                } else {
                    dowAgg = AggregationBuilders.avg(aggName).script(script);
                }
                break;
            case SUM:
                script = new Script(ScriptType.INLINE, "painless", "try{Integer.parseInt(doc['" + dataFieldName + "'].value)}catch(Exception e){0}", Collections.emptyMap());
                if (FieldRepository.getNumericFields().contains(dataFieldName)) {
                    dowAgg = AggregationBuilders.sum(aggName).field(dataFieldName);
                } else {
                    dowAgg = AggregationBuilders.sum(aggName).script(script);
                }
                break;
            // FIRST and LAST are top_hits of size 1 sorted by TIME, ascending or descending. Each
            // bucket then returns the field's doc value from its earliest or latest document.
            case FIRST:
                dowAgg = AggregationBuilders.topHits(aggName).sort("TIME", SortOrder.ASC).size(1)
                        .fieldDataField(dataFieldName);
                break;
            case LAST:
                dowAgg = AggregationBuilders.topHits(aggName).sort("TIME", SortOrder.DESC).size(1)
                        .fieldDataField(dataFieldName);
                break;
            case CARDINALITY:
                // Cardinality is approximate. The precision threshold of 1000 keeps counts below
                // about that many distinct values close to exact, at a higher memory cost.
                dowAgg = AggregationBuilders.cardinality(aggName).field(dataFieldName)
                        .precisionThreshold(1000);
                break;
            case WEEKLY:
                // The script adds the report's time-zone offset to TIME and formats it with the
                // pattern "u", the ISO day-of-week number 1 to 7. Terms sorted by key with size 7
                // therefore give one bucket per weekday in order. HOURLY works the same way with
                // "HH" and size 24.
                script = new Script(ScriptType.INLINE, "painless", "new SimpleDateFormat(\"u\").format(doc['TIME'].value+"+ ELAReportsUtil.getTimeZoneoffset(reports)+")", Collections.emptyMap());

                dowAgg = AggregationBuilders.terms(aggName).script(script).order(Terms.Order.term(true)).size(7);
                break;
            case HOURLY:
                script = new Script(ScriptType.INLINE, "painless", "new SimpleDateFormat(\"HH\").format(doc['TIME'].value+"+ ELAReportsUtil.getTimeZoneoffset(reports)+")", Collections.emptyMap());

                dowAgg = AggregationBuilders.terms(aggName).script(script).order(Terms.Order.term(true)).size(24);
                break;
            case COUNT:
                String timeSlice = getTimeSlice(reports.getTimeInterval());
                // COUNT is a value_count, so it counts documents in the bucket that have a value
                // for the field, not all documents.
                dowAgg = AggregationBuilders.count(aggName).field(dataFieldName);
                break;
        }

        // The metric is handed to getRowAggregation as the innermost level, so it is computed
        // inside every row bucket combination.
        AggregationBuilder aggregations = getRowAggregation(dowAgg, reports, aggName);
        return aggregations;
    }

    /**
     * Builds the query for the report's time range, filters, criteria and devices.
     *
     * @param reports
     * @return
     * @throws JSONException
     * @throws DataAccessException
     */
    public static BoolQueryBuilder getQuery(ELAReports reports) throws JSONException, DataAccessException {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        // Both ends of the range are inclusive, and every other clause is ANDed onto this one as a
        // further must.
        finalQuery.must(QueryBuilders.rangeQuery("TIME").from(reports.getStartTime()).to(reports.getEndTime()));

        String timeFilter = reports.getTimeFilter();
        if (timeFilter != null) {
            // The working-hour helper returns a JSON query. Only its script.script string is
            // reused here, as an inline script query. A reply of another shape throws
            // JSONException.
            JSONObject timeFilterJSON = new JSONObject(Utils.getWorkingHourQuery(timeFilter));
            finalQuery.must(QueryBuilders.scriptQuery(new Script(timeFilterJSON.getJSONObject("script").getString("script"))));
        }

        String[] dayFilter = reports.getDayFilter();
        if (dayFilter != null) {
            // The weekday script is built for the report's start and end times as well as the
            // chosen days.
            JSONObject dayFilterJSON = new JSONObject(Utils.getWeekDaysQuery(reports.getStartTime(), reports.getEndTime(), dayFilter));
            finalQuery.must(QueryBuilders.scriptQuery(new Script(dayFilterJSON.getJSONObject("script").getString("script"))));
        }

        String criteria = reports.getReportCriteria();
        if (criteria != null && !criteria.trim().isEmpty()) {
            // The raw criteria string is parsed with query-string syntax. Leading wildcards are
            // allowed, so patterns such as *fail pass through.
            finalQuery.must(QueryBuilders.queryStringQuery(criteria).allowLeadingWildcard(true).analyzeWildcard(true));
        }

        Collection<?> hostIds = reports.getHostIds();
        Collection<?> appIds = reports.getAppIds();

        // Host clauses are added by SearchUtil and app ids are added as a should clause. A null
        // host list is replaced with an empty one first. If SearchUtil throws, the stack trace is
        // printed and the query goes on without its host clauses.
        BoolQueryBuilder devicesQuery = QueryBuilders.boolQuery();
        hostIds = hostIds == null ? new ArrayList<>() : hostIds;

        try {
            SearchUtil.addDataSourceQuery(hostIds, devicesQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appIds != null) {
            devicesQuery.should(QueryBuilders.termsQuery("APPID", appIds));
        }

        // devicesQuery is nested as a single must. Its should clauses then act as alternatives
        // within it, and an empty devicesQuery matches every document.
        finalQuery.must(devicesQuery);

        String logType = null;
        // The log type comes from the first LOG_TYPE in the report-to-device mapping. The category
        // mapping is read only when that table has no rows.
        DataObject dObj = PersistenceDBUtil.getPersistence().get(ReportsDeviceHandler.getReportsToDeviceSQ(reports.getReportId()));
        if (dObj.size("FwReportsToDeviceTypeMapping") > 0) {
            logType = (String) dObj.getFirstValue("FwReportsToDeviceTypeMapping", "LOG_TYPE");
        } else {
            dObj = PersistenceDBUtil.getPersistence().get(ReportsDeviceHandler.getCategoriesToDeviceSQ(reports.getReportId()));
            if (dObj.size("FwReportsCategoriesToDeviceTypeMapping") > 0) {
                logType = (String) dObj.getFirstValue("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE");
            }
        }
        // SNMP Trap gets no format clause. For any other log type a FORMATID term is required only
        // when a format id is found for the name.
        if (logType != null && !"SNMP Trap".equals(logType)) {
            Long formatId = DbUtil.get_instance().getFormatId(logType);
            if (formatId != null) {
                finalQuery.must(QueryBuilders.queryStringQuery("FORMATID:" + formatId));
            }
        }

        return finalQuery;
    }

    /**
     * Upper-cases sortType, so a null sortType throws. CUSTOM and any unknown type fall to the
     * default, ascending count, which is the same as COUNT_LEAST. The AGGREGATION_* orders sort by
     * the child aggregation named exactly "AGGREGATION".
     */
    public static Terms.Order getOrder(String sortType) {
        Terms.Order order;
        switch (sortType.toUpperCase()) {
            case COUNT_LEAST:
                order = Terms.Order.count(true);
                break;
            case COUNT_TOP:
                order = Terms.Order.count(false);
                break;
            case VALUE_ASC:
                order = Terms.Order.term(true);
                break;
            case VALUE_DESC:
                order = Terms.Order.term(false);
                break;
            case AGGREGATION_ASC:
                order = Terms.Order.aggregation("AGGREGATION", true);
                break;
            case AGGREGATION_DESC:
                order = Terms.Order.aggregation("AGGREGATION", false);
                break;
            default:
                order = Terms.Order.count(true);
        }
        return order;
    }

    /**
     * Picks the histogram interval from the report span using strict greater-than thresholds: more
     * than 372 days gives a year, more than 31 days a month, and so on. Example: 7 days, which is
     * 604,800,000 ms, is above the 86,400,000 ms day threshold, so it gives "1d". Exactly 24 hours
     * gives "1h". The month threshold multiplies by 1000L because 2,678,400,000 overflows int.
     */
    public static String getTimeSlice(long timeInterval) {
        if (timeInterval > 31L * 24 * 60 * 60 * 1000 * 12) {
            return "1y";
        } else if (timeInterval > 31 * 24 * 60 * 60 * 1000L) {
            return "1M";
        } else if (timeInterval > 24 * 60 * 60 * 1000) {
            return "1d";
        } else if (timeInterval > 60 * 60 * 1000) {
            return "1h";
        } else if (timeInterval > 60 * 1000) {
            return "1m";
        } else {
            return "1s";
        }
    }

    /**
     * The year and month formats quote or name their units. The "1h", "1m" and "1s" slices all
     * share the clock format.
     */
    public static String getTimeFormat(String timeSlice) {
        switch (timeSlice) {
            case "1y":
                return "yyyy 'year'";
            case "1M":
                return "yyyy MMM";
            case "1d":
                return "MMM dd";
            default:
                return "HH:mm:ss";
        }
    }

    public static boolean isWindowsCriteria(JSONObject criteria) throws JSONException {
        return isWindowsCriteria(criteria, false);
    }

    /**
     * A MITRE report always counts as Windows. Otherwise the result is true only when the tree has
     * a HOSTTYPE leaf whose value lower-cases to the Windows category name and whose condition
     * code is 1.
     */
    public static boolean isWindowsCriteria(JSONObject criteria, boolean isMitreReport) throws JSONException {
        if (isMitreReport) return true;
        HashMap<String, Integer> logtypesFromCrit = getLogtypesFromCriteria(criteria, new HashMap<>());
        return logtypesFromCrit != null && logtypesFromCrit.containsKey(DeviceCategory.WINDOWS.getCategoryName().toLowerCase()) && logtypesFromCrit.get(DeviceCategory.WINDOWS.getCategoryName().toLowerCase()) == 1;
    }

    /**
     * Returns false only when Windows with condition 1 is the sole host type in the criteria.
     * Example: {windows:1} gives false, and {windows:1, linux:1} gives true. If the tree yields no
     * HOSTTYPE map at all, the result is true.
     */
    public static boolean isWindowsAndSyslogSeverity(JSONObject criteria) throws JSONException {
        boolean isWindowsAndSyslogSeverity = true;
        HashMap<String, Integer> logtypesFromCrit = getLogtypesFromCriteria(criteria, new HashMap<>());
        if (logtypesFromCrit != null && logtypesFromCrit.containsKey(DeviceCategory.WINDOWS.getCategoryName().toLowerCase()) && logtypesFromCrit.get(DeviceCategory.WINDOWS.getCategoryName().toLowerCase()) == 1) {
            isWindowsAndSyslogSeverity = logtypesFromCrit.size() != 1;
        }
        return isWindowsAndSyslogSeverity;
    }

    /**
     * Collects HOSTTYPE leaf values, lower-cased, with their condition codes into the shared map
     * passed in. Recursive results are ignored and only the map is filled. The method returns null
     * for a node without isArr, for an empty array and for a non-HOSTTYPE leaf, so a lone
     * non-HOSTTYPE leaf at the top gives null.
     */
    public static HashMap<String, Integer> getLogtypesFromCriteria(JSONObject criteria, HashMap<String, Integer> logtypesFromCrit) {
        if (!criteria.has("isArr")) // No I18N
        {
            return null;
        }
        boolean isArr = criteria.getBoolean("isArr"); // No I18N

        if (isArr) {
            JSONArray criArr = criteria.getJSONArray("crit"); // No I18N
            if (criArr.length() > 0) {
                for (int i = 0; i < criArr.length(); i++) {
                    getLogtypesFromCriteria(criArr.getJSONObject(i), logtypesFromCrit);
                }
                return logtypesFromCrit;
            }
        } else {
            String key = criteria.getString("key");
            int condition = criteria.getInt("condi");
            String value = criteria.optString("value");
            if (key.equals("HOSTTYPE")) {
                // A later leaf with the same host type overwrites the condition stored by an
                // earlier one.
                logtypesFromCrit.put(value.toLowerCase(), condition);
                return logtypesFromCrit;
            }
        }
        return null;
    }

    public static String convertReportJSONToCriteria(JSONObject criteriaJSON, Boolean isWindows) throws JSONException {
        String result = null;
        String key = "key";
        String value = "value";
        String condition = "condi";
        String criteria = "crit";
        String logic = "logic";
        // A missing isArr reads as false, so the node is treated as a leaf.
        boolean isArr = criteriaJSON.optBoolean("isArr");// No I18N

        if (isArr) {
            JSONArray criArr = (JSONArray) criteriaJSON.get(criteria);// No I18N
            if (criArr.length() > 0) {
                result = (result != null) ? result + "(" : "(";// No I18N

                for (int i = 0; i < criArr.length(); i++) {
                    // The operator is read from each child, not from the parent, and it is placed
                    // before that child. 111 means AND, any other nonzero code means OR, and a
                    // missing or zero logic defaults to AND.
                    int criteriaLogic = criArr.getJSONObject(i).optInt(logic, 0); // No I18N
                    if (criteriaLogic == 0) {
                        LOGGER.log(Level.INFO, "Parse Query:: Logic Missing Alert Criteria: " + criteriaJSON);// No I18N
                        criteriaLogic = 111; //  defaulting to AND logic
                    }
                    String logicCondition = (criteriaLogic == 111) ? " AND " : " OR ";// No I18N
                    // Each later child wraps everything before it, which gives left-nested groups.
                    // Example: children A, B, C joined by AND give "(((A AND B) AND C))". An empty
                    // crit array leaves the result null.
                    if (i != 0) {
                        result = result + logicCondition;
                        result = "(" + result + convertReportJSONToCriteria(criArr.getJSONObject(i), isWindows) + ")";// No I18N
                    } else {
                        result = result + convertReportJSONToCriteria(criArr.getJSONObject(i), isWindows);
                    }
                }
                result = result + ")";// No I18N
            }
        } else {
            String logkey = criteriaJSON.optString(key);// No I18N
            // Parentheses in the field name are backslash-escaped so that the query parser does
            // not read them as grouping.
            if (logkey.contains("(") || logkey.contains(")")) {
                logkey = logkey.replace("(", "\\(").replace(")", "\\)");
            }
            String logvalue = criteriaJSON.optString(value);// No I18N
            // Each comma-separated part becomes a separate value, and the values are ORed into one
            // clause group. Text encoded as the &comma; placeholder survives this split.
            String[] splitValues = logvalue.split(",");// No I18N
            ArrayList<String> values = new ArrayList<>(Arrays.asList(splitValues));
            // EVENTID ranges are expanded. Example: "4624-4626,4700" becomes 4624, 4625, 4626 and
            // 4700. A part that is not two numbers around one hyphen is kept as it is, and a range
            // with start above end adds nothing.
            if (logkey.equals("EVENTID") && logvalue.contains("-")) // No I18N
            {
                ArrayList<String> eventIDs = new ArrayList<>();
                for (String val : values) {
                    if (val.contains("-")) { // No I18N
                        String[] hypenValues = val.split("-");
                        if (hypenValues.length == 2 && StringUtil.isNumeric(hypenValues[0].trim()) && StringUtil.isNumeric(hypenValues[1].trim())) {
                            Long startValue = Long.valueOf(hypenValues[0].trim());
                            Long endValue = Long.valueOf(hypenValues[1].trim());
                            for (Long i = startValue; i <= endValue; i++) {
                                eventIDs.add(i.toString());
                            }
                        } else {
                            eventIDs.add(val);
                        }
                    } else {
                        eventIDs.add(val);
                    }
                }
                values = eventIDs;
            }
            // Condition 5 (between) and condition 10 (outside) replace all values with one
            // "value1-value2" string, which criteriaBuilder later splits on the hyphen. Example:
            // 10 and 20 give "10-20", which becomes >=10 AND <=20.
            if (criteriaJSON.optInt(condition) == 5 || criteriaJSON.optInt(condition) == 10) {
                values.clear();
                values.add(criteriaJSON.get("value1") + "-" + criteriaJSON.get("value2"));
            }
            String combinequery = null;
            for (int i = 0; i < values.size(); i++) {
                String eachvalue = values.get(i);
                // In the mixed case, or when isWindows is null, each severity value is emitted
                // twice: once converted for Windows with HOSTTYPE:"Windows", and once converted
                // for syslog with NOT HOSTTYPE "Windows". Otherwise the value is converted for the
                // given platform and retried with the other platform when the first conversion
                // gives -1.
                if (logkey.equals("SEVERITY")) {
                    if (isWindowsAndSyslogSeverity(criteriaJSON) || isWindows == null) {
                        eachvalue = convertSeverityValue(eachvalue, true);
                        String windowsCrit = "(" + criteriaBuilder(logkey, criteriaJSON.optInt(condition), eachvalue) + " AND HOSTTYPE:\"Windows\")";
                        eachvalue = convertSeverityValue(values.get(i), false);
                        String nonWindowsCrit = "(" + criteriaBuilder(logkey, criteriaJSON.optInt(condition), eachvalue) + " NOT HOSTTYPE: \"Windows\")";
                        if (combinequery != null) {
                            combinequery = combinequery + " OR " + windowsCrit + " OR " + nonWindowsCrit;// No I18N
                        } else {
                            combinequery = windowsCrit + " OR " + nonWindowsCrit;
                        }
                    } else {
                        eachvalue = convertSeverityValue(eachvalue, isWindows);
                        eachvalue = eachvalue.equals("-1") ? convertSeverityValue(eachvalue, !isWindows) : eachvalue;
                    }
                } else if (logkey.equals("MESSAGE") || logkey.equals("MSGFIELD") || logkey.equals("RAWLOG")) {
                    // The three message keys are normalized to MESSAGE. A "contains" (4) value
                    // with whitespace or a hyphen is switched to an exact phrase (1). The switch
                    // is written into criteriaJSON, so it holds for the remaining values and for
                    // the caller's object.
                    logkey = "MESSAGE";
                    if (criteriaJSON.optInt(condition) == 4 && (StringUtils.containsWhitespace(eachvalue) || eachvalue.contains("-"))) // No I18N
                    {
                        criteriaJSON.put(condition, 1);
                    }

                    List<String> aliasSet = Arrays.asList(new String[]{"MSGFIELD", "RAWLOG"});

                    // Adds MSGFIELD and RAWLOG clauses here. Together with the MESSAGE clause
                    // added after the branches, each value matches any of the three fields.
                    for (String eachKey : aliasSet) {
                        combinequery = getCombinedQuery(combinequery, eachKey, criteriaJSON.optInt(condition), eachvalue);
                    }
                } else if (logkey.equals("HOSTTYPE") && !(logvalue.equals("SNMP Trap"))) {
                    // Looks up the whole unsplit logvalue among format names. When it is found,
                    // the key and value become FORMATID and that format's id.
                    Object formatId = com.zoho.za.ela.utils.Utils.getAllFormatNameVsId().get(logvalue);
                    if (formatId != null) {
                        logkey = "FORMATID";
                        eachvalue = formatId.toString();
                    }
                } else if (logkey.equals("LOGTYPE")) {
                    // LOGTYPE is searched as HOSTTYPE and FORMATID too, and the LOGTYPE clause
                    // itself follows after the branches.
                    List<String> aliasSet = Arrays.asList(new String[]{"HOSTTYPE", "FORMATID"});

                    for (String eachKey : aliasSet) {
                        combinequery = getCombinedQuery(combinequery, eachKey, criteriaJSON.optInt(condition), eachvalue);
                    }
                } else if (logkey.equals("FORMATID")) {
                    try {
                        // Treats the value as a format name and uses its id when one is found. A
                        // -1 id or a DataAccessException leaves the value unchanged.
                        Long formatId = ReportConverter.getFormatId(eachvalue);
                        if (formatId != -1) {
                            eachvalue = String.valueOf(formatId);
                        } else {
                            LOGGER.log(Level.INFO, "FORMATID not found for the formatName : {0}", eachvalue);
                        }
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                }

                // Adds the clause for the current key, unless mixed-mode severity already added
                // its Windows and non-Windows clauses above.
                if (!(logkey.equals("SEVERITY") && isWindowsAndSyslogSeverity(criteriaJSON))) {
                    combinequery = getCombinedQuery(combinequery, logkey, criteriaJSON.optInt(condition), eachvalue);
                }
            }
            // For threat keys, clauses are added for every alias field mapped to the key. These
            // use the original unsplit value string, not the per-value conversions.
            if (ThreatManagementConstants.ADDITIONAL_REPORT_THREAT_KEYS.contains(logkey)) // No I18N
            {
                for (Map.Entry<String, List<String>> fieldPair : LogIndexingAPI.getInstance().getAliasFieldNamesMap().entrySet()) {
                    String fieldPairKey = fieldPair.getKey();
                    if (logkey.equalsIgnoreCase(fieldPairKey)) {
                        for (String eachKey : fieldPair.getValue()) {
                            combinequery = getCombinedQuery(combinequery, eachKey, criteriaJSON.optInt(condition), criteriaJSON.optString(value));
                        }
                    }
                }
            }
            if (combinequery != null) {
                // The &comma; and &space; placeholders are restored only after splitting and
                // escaping. A literal comma therefore does not split the value, and a literal
                // space is not turned into a wildcard or escape.
                result = "(" + combinequery.replaceAll("&comma;", ",").replaceAll("&space;", " ") + ")"; // No I18N
            }
        }

        return result;
    }

    /**
     * Starts the expression on the first call, when combineQuery is null, and ORs each later
     * clause onto it.
     */
    private static String getCombinedQuery(String combineQuery, String key, int condition, String value) {
        if (combineQuery == null) {
            combineQuery = criteriaBuilder(key, condition, value);
        } else {
            combineQuery = combineQuery + " OR " + criteriaBuilder(key, condition, value);// No I18N
        }
        return combineQuery;
    }

    /**
     * Converts an alert criteria JSON into a query string.
     *
     * @param criteriaJSON
     * @param isWindows
     * @return
     * @throws JSONException
     */
    public static String convertAlertJSONToCriteria(JSONObject criteriaJSON, boolean isWindows) throws JSONException {
        // Unlike the report variant, the AND/OR logic comes from the parent's "logic" and applies
        // to all its children. getInt throws if it is missing. A node without isArr returns null,
        // which a parent appends as the text "null".
        if (!criteriaJSON.has("isArr")) // No I18N
        {
            return null;
        }
        boolean isArr = criteriaJSON.getBoolean("isArr"); // No I18N
        if (isArr) {
            // Children nest to the left through insert(0, "("). Example: A, B, C with logic 111
            // give "(((A AND B) AND C))".
            StringBuilder criteriaBuilder = new StringBuilder("(");// No I18N
            String logic = (criteriaJSON.getInt("logic") == 111) ? " AND " : " OR ";// No I18N
            JSONArray critArr = criteriaJSON.getJSONArray("crit"); // No I18N
            for (int i = 0; i < critArr.length(); i++) {
                String criteria = convertAlertJSONToCriteria(critArr.getJSONObject(i), isWindows);
                if (i == 0) {
                    criteriaBuilder.append(criteria);
                } else {
                    criteriaBuilder.insert(0, "(");// No I18N
                    criteriaBuilder.append(logic).append(criteria);
                    criteriaBuilder.append(")");// No I18N
                }
            }
            return criteriaBuilder.append(")").toString();// No I18N
        } else {
            String field = criteriaJSON.getString("key"); // No I18N
            int condition = criteriaJSON.getInt("condi"); // No I18N
            // Each comma-separated value becomes an ORed clause inside one pair of parentheses. An
            // empty value still gives one clause, because splitting "" yields [""].
            String[] values = criteriaJSON.getString("value").split(",");// No I18N
            StringJoiner criteria = new StringJoiner(" OR ", "(", ")"); // No I18N
            for (String value : values) {
                if (field.equals("SEVERITY")) // No I18N
                {
                    // Converts the severity for the given platform, and uses the other platform's
                    // conversion when the first gives -1.
                    value = convertSeverityValue(value, isWindows);
                    value = value.equals("-1") ? convertSeverityValue(value, !isWindows) : value;
                }
                if (field.equals("MESSAGE")) // No I18N
                {
                    field = "MSGFIELD"; // No I18N
                }
                if(field.equals("FORMATID")) // No I18N
                {
                    try
                    {
                        Long formatId = ReportConverter.getFormatId(value);
                        if(formatId != -1)
                        {
                            value = String.valueOf(formatId);
                        }
                        else
                        {
                            LOGGER.log(Level.INFO, "FORMATID not found for the formatName : {0}", value);
                        }
                    }
                    catch (DataAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
                criteria.add(criteriaBuilder(field, condition, value));
            }
            return criteria.toString();
        }

    }

    /**
     * Regex conditions 13 and 14 skip escaping so that the pattern reaches the parser unchanged.
     * Backslashes are doubled before quotes and the special characters are escaped, so the
     * backslashes added by those later steps are not doubled again.
     */
    public static String criteriaBuilder(String key, int condition, String value) {
        String finalString = null;
        if (value != null && condition != 13 && condition != 14) {
            value = value.replaceAll("\\\\", "\\\\\\\\");
            value = value.replaceAll("\"", "\\\\\"");
            String[] specialChar = {"&", "|", "!", "(", ")", "{", "}", "[", "]", "^", "~", ":"};
            String[] specialCharEscape = {"\\&", "\\|", "\\!", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]", "\\^", "\\~", "\\:"};
            value = StringUtils.replaceEach(value, specialChar, specialCharEscape);
        }
        // Phrase conditions 1 and 2 keep spaces and slashes as they are, because the value sits
        // inside quotes. For other conditions, spaces in non-message keys become * wildcards, and
        // slashes are escaped so they are not read as regex delimiters.
        if (condition != 1 && condition != 2 && value != null && condition != 13 && condition != 14) {
            if (key.equalsIgnoreCase("MSGFIELD") || key.equalsIgnoreCase("RAWLOG") || key.equalsIgnoreCase("MESSAGE")) {
                value = value.replaceAll(" ", "\\ ");
            } else {
                value = value.replaceAll(" ", "*");
            }

            value = value.replaceAll("/", "\\\\/");
        }
        if (key != null) {
            // Spaces in the field name are backslash-escaped so the name stays a single term.
            // Example: key "USER NAME" with condition 3 and value "adm" gives "USER\ NAME : adm*".
            key = key.replaceAll(" ", "\\\\ ");
        }
        // Codes: 1 and 2 are phrase equals and not equals. 3 and 8 are starts with and its
        // negation, 4 and 9 contains and its negation, and 15 and 16 ends with and its negation. 5
        // is an inclusive range and 10 lies outside it. 11 and 12 are less than and greater than,
        // 13 and 14 regex and its negation, and 17 and 18 field exists and does not exist. Any
        // other code returns null.
        switch (condition) {
            case 1:
                finalString = key + " : \"" + value + "\"";
                break;
            case 2:
                finalString = "-" + key + " : \"" + value + "\"";
                break;
            case 3:
                finalString = key + " : " + value + "*";
                break;
            case 4:
                finalString = key + " : *" + value + "*";
                break;
            case 5:
                finalString = key + " : >=" + value.split("-")[0] + " AND " + key + " : <=" + value.split("-")[1];
                break;
            case 8:
                finalString = "-" + key + " : " + value + "*";
                break;
            case 9:
                finalString = "-" + key + " : *" + value + "*";
                break;
            case 10:
                finalString = key + " : <" + value.split("-")[0] + " OR " + key + " : >" + value.split("-")[1];
                break;
            case 11:
                finalString = key + " : <" + value;
                break;
            case 12:
                finalString = key + " : >" + value;
                break;
            case 13:
                finalString = key + " : /" + value + "/";
                break;
            case 14:
                finalString = "-" + key + " : /" + value + "/";
                break;
            case 15:
                finalString = key + " : *" + value;
                break;
            case 16:
                finalString = "-" + key + " : *" + value;
                break;
            case 17:
                finalString = "_exists_:" + key;
                break;
            case 18:
                finalString = "NOT(_exists_:" + key + ")";
                break;
        }

        return finalString;
    }

    /**
     * Uses -1 as the converter default. When the converter gives -1, a numeric string passes
     * through as its integer, so "03" becomes "3", and anything else returns "-1". Callers test
     * for "-1" to retry with the other platform.
     */
    public static String convertSeverityValue(String value, boolean isWindows) {
        String severity;
        if (isWindows) {
            severity = WindowsSeverityConverter.convertString(value, -1).toString();
        } else {
            severity = SyslogSeverityConverter.convertString(value, -1).toString();
        }
        if (severity.equals(String.valueOf(-1))) {
            try {
                severity = String.valueOf(Integer.parseInt(value));
            } catch (NumberFormatException num) {
                return severity;
            }
        }
        return severity;
    }

    public static void filterDevices(Map<String, Collection<?>> accessMap, JSONObject devices) throws JSONException, DataAccessException //No I18N
    {
        // When AllDevices is set, the access map is left as it is.
        if (devices.optBoolean("AllDevices")) {
            return;
        }
        Set<Long> hostIdSet = getDevicesSet(devices);
        // Expects the HOSTID entry to be a Set of Long. If a selected host is missing from it,
        // both map entries keep their previous values.
        Set<Long> fullHostList = (Set<Long>) accessMap.get("HOSTID"); //No I18N
        Iterator<Long> it = hostIdSet.iterator();
        boolean haveAccess = true;
        while (it.hasNext()) {
            if (!fullHostList.contains(it.next())) {
                LOGGER.info("This host cannot be accessed by the user ");
                haveAccess = false;
                break;
            }
        }
        // On success, HOSTID is narrowed to the selection and APPID is recomputed from those
        // hosts. An empty selection passes the check and leaves HOSTID empty.
        if (haveAccess) {
            accessMap.put("HOSTID", hostIdSet);
            Set<Long> appIds = LaUtil.getDistinctAppIDsFor(hostIdSet);
            accessMap.put("APPID", appIds);
        }
    }

    /**
     * Reads one of two input shapes. The first is "hostID", an array of arrays of objects that
     * each carry an "id". The second is "selectedDevices" ids plus every host mapped to a
     * "selectedGroups" id. The set removes hosts selected both directly and through a group, and
     * missing keys give an empty set.
     */
    public static Set<Long> getDevicesSet(JSONObject devices) throws JSONException, DataAccessException //No I18N
    {
        Set<Long> hostIdSet = new HashSet<>();
        if (devices.has("hostID")) //No I18N
        {
            JSONArray list = devices.getJSONArray("hostID");
            for (int i = 0; i < list.length(); i++) {
                JSONArray eachList = list.getJSONArray(i);
                for (int j = 0; j < eachList.length(); j++) {
                    JSONObject each = eachList.getJSONObject(j);
                    hostIdSet.add(each.getLong("id"));//No I18N
                }
            }
        } else //No I18N
        {
            JSONArray hostArray = devices.optJSONArray("selectedDevices");
            if (hostArray != null) {
                for (int i = 0; i < hostArray.length(); i++) {
                    hostIdSet.add(hostArray.getLong(i));
                }
            }

            JSONArray groupArray = devices.optJSONArray("selectedGroups");
            long[] list = null;
            if (groupArray != null) {
                int len = groupArray.length();
                list = new long[len];
                for (int i = 0; i < len; i++) {
                    list[i] = groupArray.getLong(i);
                }
            }
            if (list != null && list.length != 0) {
                // Matches HostGroupMapping rows against the whole group id list in one lookup, and
                // is skipped when no groups were given.
                Criteria crit = new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), list, 8);
                DataObject doo = PersistenceDBUtil.getPersistence().get("HostGroupMapping", crit);
                Iterator<?> itr = doo.getRows("HostGroupMapping");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    hostIdSet.add((Long) r.get("HOSTID"));
                }
            }
        }

        return hostIdSet;
    }

}
