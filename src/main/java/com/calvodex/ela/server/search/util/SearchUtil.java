package com.calvodex.ela.server.search.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the log search: result rows, search settings, saved searches, tags and the
 * application / device lookups the search criteria need.
 */
public class SearchUtil {

    private static final Logger LOGGER = Logger.getLogger(SearchUtil.class.getName());

    /** Highlight tags the search query asks Elasticsearch for. */
    public static final String HIGHLIGHT_PRE_TAG = "<em class='searchNewHighLight'>";
    public static final String HIGHLIGHT_POST_TAG = "</em>";
    private static final Pattern HIGHLIGHT_TAGS = Pattern.compile("<em class=['\"]searchNewHighLight['\"]>|</em>");

    /** Fields a click in the result must not turn into a criterion. */
    public static final List<String> CLICK_DISABLED_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "TIME", "UNIXTIME", "LOG_ID", "LOGID", "RAWLOG", "MSGFIELD", "HOSTID", "APPID", "FORMATID"));

    /** Comparators of the stored tag criteria ("FIELD op value|FIELD op value"). */
    private static final Pattern TAG_COMPARATOR = Pattern.compile("(!=|<=|>=|=|<|>|starts with|ends with|contains)");

    private static final String RBB_WHERE = ":where:";
    private static final String RBB_COMBINED = "combined|";

    // ---------------------------------------------------------------- settings

    /** Most rows an export of a search writes (EC_pdfDirect, 1000 by default). */
    public static long getNumOFEntriesToBeExported() {
        return parseLong(System.getProperty("EC_pdfDirect"), 1000L);
    }

    /** Rows per result page (EC_range, 10 by default). */
    public static String getRowsPerPage() {
        return String.valueOf(parseLong(System.getProperty("EC_range"), 10L));
    }

    /** Rows of a top / least summary (EC_showRowsTopN, 10 by default). */
    public static Long getTopNRowsRange() {
        return parseLong(System.getProperty("EC_showRowsTopN"), 10L);
    }

    // ---------------------------------------------------------------- results

    public static JSONObject normalizeResponse(SearchQueryParams sqp, SearchResponse response, TimeZone timeZone, boolean isSingleLog) throws Exception {
        return normalizeResponse(sqp, response, timeZone, isSingleLog, null);
    }

    /**
     * The hits as rows for the client or an export: {"ROWS": [...], "TOTAL_COUNT": n,
     * "TIME_TAKEN": ms} plus the keys of exportObject. In a row every field of the record is text;
     * TIME is shown in the time zone with UNIXTIME keeping the millis, SEVERITY is the name (by
     * the Windows or syslog table, after HOSTTYPE), LOG_ID is "index|id" and MESSAGE falls back
     * to RAWLOG / MSGFIELD. Unless a single log is asked for, highlighted fields carry the
     * highlight tags. Fields of the record's type in the search's custom type fields
     * (by FORMATID, else HOSTTYPE, lower case) that the record lacks are "-".
     */
    public static JSONObject normalizeResponse(SearchQueryParams sqp, SearchResponse response, TimeZone timeZone, boolean isSingleLog, JSONObject exportObject) throws Exception {
        JSONObject result = new JSONObject();
        if (exportObject != null) {
            for (String key : exportObject.keySet()) {
                result.put(key, exportObject.get(key));
            }
        }
        JSONArray rows = new JSONArray();
        long total = 0;
        if (response != null && response.getHits() != null) {
            total = response.getHits().getTotalHits();
            Map<String, List<String>> typeFields = sqp == null ? null : sqp.getCustomTypeVsFieldsMap();
            SimpleDateFormat format = new SimpleDateFormat(displayDateFormat());
            format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
            for (SearchHit hit : response.getHits().getHits()) {
                rows.put(toRow(hit, typeFields, format, !isSingleLog));
            }
            result.put("TIME_TAKEN", response.getTookInMillis());
        }
        result.put("ROWS", rows);
        result.put("TOTAL_COUNT", total);
        return result;
    }

    static JSONObject toRow(SearchHit hit, Map<String, List<String>> typeFields, SimpleDateFormat format, boolean withHighlights) throws JSONException {
        Map<String, Object> source = hit.getSourceAsMap();
        JSONObject row = new JSONObject();
        if (source != null) {
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                row.put(entry.getKey(), toText(entry.getValue()));
            }
        }
        if (withHighlights && hit.getHighlightFields() != null) {
            for (Map.Entry<String, HighlightField> entry : hit.getHighlightFields().entrySet()) {
                String name = entry.getKey();
                if ("TIME".equals(name) || "SEVERITY".equals(name) || entry.getValue().getFragments() == null) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (Text fragment : entry.getValue().getFragments()) {
                    text.append(fragment.string());
                }
                row.put(name, text.toString());
            }
        }
        Object hostType = source == null ? null : source.get("HOSTTYPE");
        boolean windows = hostType != null && "windows".equalsIgnoreCase(hostType.toString());
        Object severity = source == null ? null : source.get("SEVERITY");
        if (severity != null) {
            Object name = LogSearchUtils.convertToSeverityString(severity, windows);
            if (name != null) {
                row.put("SEVERITY", name.toString());
            }
        }
        Object time = source == null ? null : source.get("TIME");
        if (time != null) {
            try {
                long millis = time instanceof Number ? ((Number) time).longValue() : Long.parseLong(time.toString());
                row.put("UNIXTIME", String.valueOf(millis));
                row.put("TIME", format.format(new Date(millis)));
            } catch (NumberFormatException e) {
                row.put("TIME", time.toString());
            }
        }
        row.put("LOG_ID", hit.getIndex() + "|" + hit.getId());
        if (!row.has("MESSAGE")) {
            String message = row.optString("RAWLOG", null);
            if (message == null) {
                message = row.optString("MSGFIELD", null);
            }
            if (message != null) {
                row.put("MESSAGE", message);
            }
        }
        if (typeFields != null && source != null) {
            Object type = source.get("FORMATID") != null ? source.get("FORMATID") : hostType;
            List<String> fields = type == null ? null : typeFields.get(type.toString().toLowerCase(Locale.ENGLISH));
            if (fields == null && type != null) {
                fields = typeFields.get(type.toString());
            }
            if (fields != null) {
                for (String field : fields) {
                    if (!row.has(field)) {
                        row.put(field, "-");
                    }
                }
            }
        }
        return row;
    }

    private static String toText(Object value) {
        if (value == null) {
            return "-";
        }
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object part : (Collection<?>) value) {
                parts.add(String.valueOf(part));
            }
            return String.join(", ", parts);
        }
        String text = value.toString();
        return text.isEmpty() ? "-" : text;
    }

    /** The value without the search highlight tags. */
    public static String removeHighlightsfromValue(String value) {
        if (value == null || value.indexOf('<') < 0) {
            return value;
        }
        return HIGHLIGHT_TAGS.matcher(value).replaceAll("");
    }

    // ---------------------------------------------------------------- fields and log types

    /**
     * {"excludeFields": fields the criteria builder does not offer, "clickDisabledFields":
     * fields a click must not turn into a criterion}.
     */
    public static JSONObject getFieldDetails() throws JSONException {
        JSONObject details = new JSONObject();
        details.put("excludeFields", new JSONArray(com.calvodex.ads.fw.common.search.util.SearchUtil.CRITERIABUILDER_EXCLUDED_FIELDS));
        details.put("clickDisabledFields", new JSONArray(CLICK_DISABLED_FIELDS));
        return details;
    }

    /**
     * The log types and criteria fields of the search, with the columns the user chose
     * ("SELECTED_COLUMNS", "-" when none).
     */
    public static JSONObject getLogTypesAndFields(Long userId) throws Exception {
        JSONObject data = new JSONObject(com.calvodex.ads.fw.common.search.util.SearchUtil.getLogtypesAndFields().toString());
        String columns = "-";
        if (userId != null) {
            columns = FieldRepository.populateFields(userId).optString(userId.toString(), "-");
        }
        data.put("SELECTED_COLUMNS", columns);
        return data;
    }

    /** Forgets the cached log types, so that newly added log sources show in the search. */
    public static void clearLogtypeCache() {
        LogTypesUtil.clearCache();
        com.calvodex.ads.fw.common.search.util.SearchUtil.setPredefinedLogTypeData(null);
    }

    /**
     * View fields by log type (lower case) or application format id, for the fields the result
     * rows carry.
     */
    public static Map<String, List<String>> getCustomTypeVsFieldsMap(Long userId) {
        Map<String, List<String>> typeFields = new TreeMap<>();
        for (Map.Entry<String, List<List>> entry : FieldRepository.get_instance().getAllTypeVsColsMap().entrySet()) {
            List<List> cols = entry.getValue();
            if (cols != null && cols.size() > 1 && cols.get(1) != null) {
                List<String> fields = new ArrayList<>();
                for (Object field : cols.get(1)) {
                    fields.add(String.valueOf(field));
                }
                typeFields.put(entry.getKey().toLowerCase(Locale.ENGLISH), fields);
            }
        }
        return typeFields;
    }

    /**
     * True when the format is an application log format (ELALogFormatDetails), whose records
     * are found by FORMATID alone; otherwise the caller matches its host type too.
     */
    public static boolean checkLogTypeInFormatDetails(Long formatId, String hostTypes) {
        if (formatId == null) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
            return !PersistenceDBUtil.getPersistence().get("ELALogFormatDetails", criteria).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read format " + formatId + " (" + hostTypes + ")", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- devices and applications

    /** The applications (AppResources.APPID) of the hosts. */
    public static Set<Long> getDistinctAppIDsFor(Set<Long> hostIds) throws Exception {
        if (hostIds == null || hostIds.isEmpty()) {
            return new HashSet<>();
        }
        return LaUtil.getDistinctAppIDsFor(hostIds);
    }

    /**
     * Host to its applications of the given formats (AppResources.APPID), for the hosts that
     * have any.
     */
    public static TreeMap<Long, List> getDistinctAppIDsFor(Set<Long> hostIds, List<Long> formatIds) throws Exception {
        TreeMap<Long, List> hostVsApps = new TreeMap<>();
        if (hostIds == null || hostIds.isEmpty() || formatIds == null || formatIds.isEmpty()) {
            return hostVsApps;
        }
        Criteria criteria = new Criteria(Column.getColumn("AppResources", "HOSTID"), hostIds.toArray(new Long[0]), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("AppResources", "FORMATID"), formatIds.toArray(new Long[0]), QueryConstants.IN));
        DataObject dobj = PersistenceDBUtil.getPersistence().get("AppResources", criteria);
        Iterator<?> rows = dobj.getRows("AppResources");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long hostId = (Long) row.get("HOSTID");
            List<Long> apps = hostVsApps.get(hostId);
            if (apps == null) {
                apps = new ArrayList<>();
                hostVsApps.put(hostId, apps);
            }
            apps.add((Long) row.get("APPID"));
        }
        return hostVsApps;
    }

    /**
     * Adds to the devices query a should clause on HOSTID for the given hosts; nothing when none
     * is given (so every device stays allowed).
     */
    public static void addDataSourceQuery(Collection<?> hostIds, BoolQueryBuilder devicesQuery) throws Exception {
        if (hostIds == null || hostIds.isEmpty()) {
            return;
        }
        devicesQuery.should(QueryBuilders.termsQuery("HOSTID", hostIds));
    }

    /** The HOST_ID of the host of the name, null when there is none. */
    public static Long getHostID(String hostName) throws Exception {
        return LaUtil.getHostID(hostName);
    }

    /**
     * Makes a device selection readable by both the search and the reports: the device ids
     * under selectedDevices, SELECTED_DEVICES and selectedElements, the groups under
     * selectedGroups and SELECTED_GROUPS, and IS_AVAILABLE true when anything is selected.
     */
    public static void setSelectedDeviceCriteria(JSONObject deviceCriteria) throws JSONException {
        if (deviceCriteria == null) {
            return;
        }
        JSONArray devices = firstArray(deviceCriteria, "selectedDevices", "SELECTED_DEVICES", "selectedElements", "SELECTED_ELEMENTS");
        JSONArray groups = firstArray(deviceCriteria, "selectedGroups", "SELECTED_GROUPS");
        deviceCriteria.put("selectedDevices", devices);
        deviceCriteria.put("SELECTED_DEVICES", devices);
        deviceCriteria.put("selectedElements", devices);
        deviceCriteria.put("selectedGroups", groups);
        deviceCriteria.put("SELECTED_GROUPS", groups);
        deviceCriteria.put("IS_AVAILABLE", devices.length() > 0 || groups.length() > 0);
    }

    private static JSONArray firstArray(JSONObject object, String... keys) {
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null) {
                return array;
            }
        }
        return new JSONArray();
    }

    // ---------------------------------------------------------------- saved searches and tags

    /**
     * The saved search of a report: {"REPORT_ID", "TITLE", "QUERY"} and "selectCols" when the
     * search kept its own columns. The search is the report's building block, whose SQLSTRING
     * reads "columns:where:_|_|combined|criteria".
     */
    public static JSONObject loadReportProfile(String reportId) throws Exception {
        JSONObject details = new JSONObject();
        details.put("REPORT_ID", reportId);
        Long id = Long.valueOf(reportId.trim());
        Row rbb = null;
        DataObject groups = PersistenceDBUtil.getPersistence().get("ReportConfigToRBBGMapping",
                new Criteria(Column.getColumn("ReportConfigToRBBGMapping", "REPORTID"), id, QueryConstants.EQUAL));
        if (!groups.isEmpty()) {
            Object rbbgId = groups.getFirstValue("ReportConfigToRBBGMapping", "RBBGID");
            DataObject blocks = PersistenceDBUtil.getPersistence().get("ReportBuildingBlock",
                    new Criteria(Column.getColumn("ReportBuildingBlock", "RBBGID"), rbbgId, QueryConstants.EQUAL));
            if (!blocks.isEmpty()) {
                rbb = blocks.getFirstRow("ReportBuildingBlock");
            }
        }
        if (rbb == null) {
            DataObject mapping = PersistenceDBUtil.getPersistence().get("ReportConfigToRBBMapping",
                    new Criteria(Column.getColumn("ReportConfigToRBBMapping", "REPORTID"), id, QueryConstants.EQUAL));
            if (!mapping.isEmpty()) {
                Object rbbName = mapping.getFirstValue("ReportConfigToRBBMapping", "RBBNAME");
                DataObject blocks = PersistenceDBUtil.getPersistence().get("ReportBuildingBlock",
                        new Criteria(Column.getColumn("ReportBuildingBlock", "RBBNAME"), rbbName, QueryConstants.EQUAL));
                if (!blocks.isEmpty()) {
                    rbb = blocks.getFirstRow("ReportBuildingBlock");
                }
            }
        }
        if (rbb != null) {
            details.put("TITLE", rbb.get("TITLE") == null ? "" : rbb.get("TITLE"));
            String[] parsed = parseSavedSearch((String) rbb.get("SQLSTRING"));
            details.put("QUERY", parsed[1]);
            if (parsed[0] != null) {
                details.put("selectCols", parsed[0]);
            }
        }
        return details;
    }

    /**
     * {columns or null when all ("*" or "-"), criteria} of a saved search string.
     */
    static String[] parseSavedSearch(String sqlString) {
        if (sqlString == null) {
            return new String[]{null, ""};
        }
        String columns = null;
        String criteria = sqlString;
        int where = sqlString.indexOf(RBB_WHERE);
        if (where >= 0) {
            String cols = sqlString.substring(0, where).trim();
            columns = cols.isEmpty() || "*".equals(cols) || "-".equals(cols) ? null : cols;
            criteria = sqlString.substring(where + RBB_WHERE.length());
            int combined = criteria.indexOf(RBB_COMBINED);
            if (combined >= 0) {
                criteria = criteria.substring(combined + RBB_COMBINED.length());
            }
        }
        return new String[]{columns, criteria.trim()};
    }

    /**
     * The conditions of a tag as JSON objects {"FIELD", "COMPARATOR", "VALUE"}, comma separated
     * (the caller wraps them in an array); empty when the tag is unknown.
     */
    public static String getTagCriteria(long tagId) throws Exception {
        DataObject tag = PersistenceDBUtil.getPersistence().get("TagDetails",
                new Criteria(Column.getColumn("TagDetails", "TAG_ID"), tagId, QueryConstants.EQUAL));
        if (tag.isEmpty()) {
            return "";
        }
        return tagCriteriaToJson((String) tag.getFirstValue("TagDetails", "TAG_CRITERIA"));
    }

    static String tagCriteriaToJson(String criteria) throws JSONException {
        if (criteria == null || criteria.trim().isEmpty()) {
            return "";
        }
        List<String> conditions = new ArrayList<>();
        for (String condition : criteria.split("\\|")) {
            Matcher matcher = TAG_COMPARATOR.matcher(condition);
            if (!matcher.find()) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("FIELD", condition.substring(0, matcher.start()).trim());
            json.put("COMPARATOR", matcher.group(1).trim());
            json.put("VALUE", condition.substring(matcher.end()).trim());
            conditions.add(json.toString());
        }
        return String.join(",", conditions);
    }

    // ---------------------------------------------------------------- helpers

    private static String displayDateFormat() {
        try {
            String format = DateFormatUtil.getDisplayDateformat();
            if (format != null && !format.trim().isEmpty()) {
                return format;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Display date format not available", e);
        }
        return "yyyy-MM-dd HH:mm:ss";
    }

    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
