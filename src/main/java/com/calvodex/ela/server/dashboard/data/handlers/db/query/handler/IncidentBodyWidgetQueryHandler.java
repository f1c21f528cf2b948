/*
 * Builds and post-processes the incident widgets of a dashboard, each selected by the request's
 * NAME value. getResult checks the caller's incident view rights first. It then either computes
 * the AVERAGE_CLOSING_TIME and INCIDENT_CREATED_VS_CLOSED tables itself or defers to the base
 * class. appendAllCriteria reshapes the default incident query for the list, top-assignee and
 * status/severity widgets. getData turns the resulting rows into JSON: it either returns an array
 * of row objects or writes chart fields such as SERIESDATA and CATEGORIES into the request object
 * it was given. Time bucketing for the created-versus-closed chart shares the static
 * HISTOGRAM_DIFF_MAP with getClosestEndIntv.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ela.server.common.util.TimeUtil;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.ela.server.incident.util.IncidentUtil;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentBodyWidgetQueryHandler extends BaseQueryHandler {

    private static final Logger LOGGER = Logger.getLogger(IncidentBodyWidgetQueryHandler.class.getName());
    /**
     * Maps a histogram interval string to the Calendar field that advances one bucket; strings not
     * listed here fall back to Calendar.SECOND wherever the map is read.
     */
    private static final HashMap<String, Integer> HISTOGRAM_DIFF_MAP = new HashMap<>();

    static {
        HISTOGRAM_DIFF_MAP.put("1y", Calendar.YEAR);
        HISTOGRAM_DIFF_MAP.put("1M", Calendar.MONTH);
        HISTOGRAM_DIFF_MAP.put("1d", Calendar.DATE);
        HISTOGRAM_DIFF_MAP.put("1h", Calendar.HOUR);
        HISTOGRAM_DIFF_MAP.put("1m", Calendar.MINUTE);
        HISTOGRAM_DIFF_MAP.put("1s", Calendar.SECOND);
    }

    @Override
    public Query getDefaultQuery() {
        // Passing null columns and criteria asks IncidentDBUtil for its base incident query;
        // appendAllCriteria later strips and replaces the select columns for the widgets it
        // handles.
        SelectQuery query = IncidentDBUtil.getIncidentSelectQuery(null, null);
        return query;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws Exception {
        SelectQuery selectQuery = (SelectQuery) query;
        String bodyWidgetName = json.getString("NAME");
        JSONObject dateObject = json.getJSONObject("DATE");
        // The returned values are discarded; the org.json getters throw JSONException when DATE
        // lacks numeric startTime or endTime, so a malformed request fails before the query is
        // touched.
        dateObject.getLong("startTime");
        dateObject.getLong("endTime");
        Criteria criteria = null;
        boolean addUserCriteria = true;
        switch (bodyWidgetName) {
            // Only this case sets an assignee criteria before falling through into
            // OVERDUE_INCIDENTS, which then ANDs the open-incident conditions onto it.
            case "MY_INCIDENT_ACTIVE":
                Long userId = json.getLong("USER_ID");
                criteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, QueryConstants.EQUAL);
            case "OVERDUE_INCIDENTS":
                // True only for MY_INCIDENT_ACTIVE, where every open incident of the user is
                // listed; for OVERDUE_INCIDENTS it is false, which adds the past-due filter in
                // setOverdueQueryAndCriteria.
                Boolean isOpenIncidentsAlone = bodyWidgetName.equalsIgnoreCase("MY_INCIDENT_ACTIVE");
                setOverdueQueryAndCriteria(selectQuery, criteria, isOpenIncidentsAlone);
                selectQuery.setRange(new Range(1, 0));
                selectQuery.addSortColumn(new SortColumn("ADSIncidents", "CREATED_TIME", false));
                break;
            case "TOP_5_ASSIGNEE":
                setTopAssigneeQueryAndCriteria(selectQuery);
                addUserCriteria = false;
                break;
            case "STATUS_AND_SEVERITY":
                setStatusAndSeverityQueryAndCriteria(selectQuery);
                break;
            default:
                // Nothing to do
        }

        // optLong yields 0 when USER_ID is absent. Users with VIEW_ALL_INCIDENTS keep the
        // unrestricted criteria. TOP_5_ASSIGNEE is never narrowed to the caller, because it groups
        // across all assignees.
        Long userId = json.optLong("USER_ID");
        criteria = selectQuery.getCriteria();
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        if (addUserCriteria && !userAccessResource.isValidAction("VIEW_ALL_INCIDENTS")) {
            Criteria userCriteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, QueryConstants.EQUAL);
            criteria = (criteria != null) ? criteria.and(userCriteria) : userCriteria;
        }
        selectQuery.setCriteria(criteria);

    }

    /**
     * Clears every select column so that each widget helper can install exactly the columns its
     * grouping or output needs.
     */
    private void removeSelectedColumns(SelectQuery selectQuery) {
        List<Column> selectedColumns = selectQuery.getSelectColumns();
        for (Column selectedColumn : selectedColumns) {
            selectQuery.removeSelectColumn(selectedColumn);
        }
    }

    /**
     * The criteria argument may be null or an assignee filter. The open-incident rule is ANDed
     * onto it, and the result replaces whatever criteria the query had.
     */
    private void setOverdueQueryAndCriteria(SelectQuery selectQuery, Criteria criteria, Boolean fetchAllOpenIncidents) {
        removeSelectedColumns(selectQuery);
        Long currentTime = System.currentTimeMillis();
        ArrayList<Column> selectColumns = new ArrayList<>();
        selectColumns.add(Column.getColumn("ADSIncidents", "INCIDENT_NAME"));
        selectColumns.add(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
        // OVERDUE is the current time minus DUE_DATE in milliseconds, positive once the due date
        // has passed. A due date of 1000 with a current time of 5000 gives 4000, which getData
        // formats into text.
        Column overDueTime = Column.createOperation(Operation.operationType.SUBTRACT, currentTime, Column.getColumn("ADSIncidents", "DUE_DATE"));
        overDueTime.setType(Types.BIGINT);
        overDueTime.setColumnAlias("OVERDUE");
        selectColumns.add(overDueTime);
        selectQuery.addSelectColumns(selectColumns);
        // Keeps only rows whose CLOSED_TIME equals -1, the value this code treats as an open
        // incident.
        Criteria openIncidentsCriteria = new Criteria(Column.getColumn("ADSIncidents", "CLOSED_TIME"), -1, QueryConstants.EQUAL);
        criteria = (criteria != null) ? criteria.and(openIncidentsCriteria) : openIncidentsCriteria;
        // Applied for OVERDUE_INCIDENTS: the due date must be set and earlier than the same
        // currentTime used in the OVERDUE column, so every row listed there has a positive OVERDUE
        // value.
        if (!fetchAllOpenIncidents) {
            criteria = criteria.and(Column.getColumn("ADSIncidents", "DUE_DATE"), null, QueryConstants.NOT_EQUAL);
            criteria = criteria.and(Column.getColumn("ADSIncidents", "DUE_DATE"), currentTime, QueryConstants.LESS_THAN);
        }
        selectQuery.setCriteria(criteria);
    }

    private void setTopAssigneeQueryAndCriteria(SelectQuery selectQuery) {
        removeSelectedColumns(selectQuery);
        // This criteria replaces the query's existing one entirely and drops incidents with no
        // assignee, so the groups below are real users.
        Criteria criteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), null, QueryConstants.NOT_EQUAL);
        ArrayList<Column> selectColumns = new ArrayList<>();
        Column countColumn = Column.getColumn("ADSIncidents", "INCIDENT_ID", "COUNT").count();
        countColumn.setColumnAlias("COUNT");
        selectColumns.add(countColumn);
        selectColumns.add(Column.getColumn("ADSIncidentVsUser", "USER_NAME"));
        selectQuery.addSelectColumns(selectColumns);
        ArrayList<GroupByColumn> groupByList = new ArrayList<>();
        GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ADSIncidentVsUser", "USER_NAME"), true);
        groupByList.add(groupByColumn);
        GroupByClause statusGroupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(statusGroupByClause);

        // The five-row range combined with the descending sort on COUNT keeps the assignees with
        // the most incidents.
        selectQuery.setRange(new Range(0, 5));
        selectQuery.addSortColumn(new SortColumn(countColumn, false));
        selectQuery.setCriteria(criteria);
    }

    /**
     * Produces one incident count per status and severity pair. getData reshapes these into a
     * stacked matrix, with severities as categories and one series per status.
     */
    private void setStatusAndSeverityQueryAndCriteria(SelectQuery selectQuery) {
        removeSelectedColumns(selectQuery);
        ArrayList<Column> selectColumns = new ArrayList<>();
        Column countColumn = Column.getColumn("ADSIncidents", "INCIDENT_ID", "COUNT").count();
        countColumn.setColumnAlias("COUNT");
        selectColumns.add(countColumn);
        selectColumns.add(Column.getColumn("ADSIncidentStatus", "STATUS"));
        selectColumns.add(Column.getColumn("ADSIncidentStatus", "STATUS_COLOUR"));
        selectColumns.add(Column.getColumn("ADSIncidentSeverity", "SEVERITY"));
        selectQuery.addSelectColumns(selectColumns);
        ArrayList<GroupByColumn> statusAndSeverityGroupByList = new ArrayList<>();
        statusAndSeverityGroupByList.add(new GroupByColumn(Column.getColumn("ADSIncidentStatus", "STATUS"), true));
        statusAndSeverityGroupByList.add(new GroupByColumn(Column.getColumn("ADSIncidentStatus", "STATUS_COLOUR"), true));
        // The ID columns join the grouping so that the sort below can order by them while the
        // select list still returns only names, colour and count.
        statusAndSeverityGroupByList.add(new GroupByColumn(Column.getColumn("ADSIncidentStatus", "STATUS_ID"), true));
        statusAndSeverityGroupByList.add(new GroupByColumn(Column.getColumn("ADSIncidentSeverity", "SEVERITY"), true));
        statusAndSeverityGroupByList.add(new GroupByColumn(Column.getColumn("ADSIncidentSeverity", "SEVERITY_ID"), true));
        GroupByClause statusAndSeverityGroupByClause = new GroupByClause(statusAndSeverityGroupByList);
        selectQuery.setGroupByClause(statusAndSeverityGroupByClause);

        ArrayList<SortColumn> sortColumnArrayList = new ArrayList<>();
        // Severity ID is the primary sort, so severities first appear in ID order while rows are
        // read. formatDataForStatusAndSeverityGraph relies on that order for its categories.
        sortColumnArrayList.add(new SortColumn(Column.getColumn("ADSIncidentSeverity", "SEVERITY_ID"), true));
        sortColumnArrayList.add(new SortColumn(Column.getColumn("ADSIncidentStatus", "STATUS_ID"), true));
        selectQuery.addSortColumns(sortColumnArrayList);
    }

    @Override
    public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> table) throws JSONException {
        JSONArray resultArray = new JSONArray();
        String bodyWidgetName = json.getString("NAME");
        switch (bodyWidgetName) {
            case "MY_INCIDENT_ACTIVE":
            case "OVERDUE_INCIDENTS": {
                String xColumn = json.optString("XCOLUMN", null);
                String yColumn = json.optString("YCOLUMN", null);
                // ADDITIONAL_FIELDS is a comma-separated list of column aliases to copy through
                // unchanged beside the X and Y columns.
                List<String> additionalFields = Arrays.asList(json.optString("ADDITIONAL_FIELDS").split(","));
                ProductBundle productBundle = ProductBundle.getInstance();
                for (HashMap<Object, Object> singleRowHashMap : table) {
                    JSONObject temp = new JSONObject();
                    for (Object obj : singleRowHashMap.keySet()) {
                        Column column = (Column) obj;
                        if (column.getColumnAlias().equals(xColumn)) {
                            // The X column value is treated as a resource-bundle key and replaced
                            // by its localised text.
                            temp.put(xColumn, productBundle.getString((String) singleRowHashMap.get(column)));
                        } else if (column.getColumnAlias().equals(yColumn)) {
                            Object value = singleRowHashMap.get(column);
                            if (value != null) {
                                Long overdueTime;
                                // The computed OVERDUE column can come back as a Double or a Long,
                                // so both are narrowed to long before formatting; a null value is
                                // shown as "-".
                                if (value instanceof Double) {
                                    overdueTime = ((Double) value).longValue();
                                } else {
                                    overdueTime = (Long) value;
                                }
                                StringBuilder formattedOverdue = formatOverdueDate(overdueTime, productBundle);
                                temp.put(yColumn, formattedOverdue.toString());
                            } else {
                                temp.put(yColumn, "-");
                            }

                        } else {
                            if (additionalFields.contains(column.getColumnAlias())) {
                                // Extra fields are matched by alias but stored under the column
                                // name, so consumers must read them by column name.
                                temp.put(column.getColumnName(), singleRowHashMap.get(column));
                            }
                        }
                    }
                    resultArray.put(temp);
                }
                break;
            }
            case "STATUS_AND_SEVERITY":
                // An empty table leaves json without SERIESDATA or CATEGORIES; the same guard
                // applies to the created-versus-closed case below.
                if (!table.isEmpty()) {
                    formatDataForStatusAndSeverityGraph(json, table);
                }
                break;
            case "INCIDENT_CREATED_VS_CLOSED":
                if (!table.isEmpty()) {
                    formatDataForCreatedVsClosed(json, table);
                }
                break;
            case "AVERAGE_CLOSING_TIME":
                if (!table.isEmpty()) {
                    ProductBundle productBundle = ProductBundle.getInstance();
                    // The rows are rewritten in place, and the case then falls through to default
                    // without a break, so the base class converts the formatted rows.
                    formatAverageClosingTime(table, productBundle);
                }
            default:
                resultArray = super.getData(json, table);
        }
        return resultArray;
    }

    /**
     * Pivots status/severity count rows into chart data on json. For example, the rows (Open,
     * High, 3), (Open, Low, 1) and (Closed, High, 2) become categories [High, Low] and the series
     * Open [3, 1] and Closed [2, 0], with labels localised.
     */
    private void formatDataForStatusAndSeverityGraph(JSONObject json, LinkedList<HashMap<Object, Object>> table) {
        json.put("REPORT_TYPE", "MATRIX");
        ProductBundle productBundle = ProductBundle.getInstance();
        // Rebuilt the same way as the count column in setStatusAndSeverityQueryAndCriteria so it
        // can serve as the lookup key into each row map.
        Column countColumn = Column.getColumn("ADSIncidents", "INCIDENT_ID", "COUNT").count();
        countColumn.setColumnAlias("COUNT");
        Column statusColumn = Column.getColumn("ADSIncidentStatus", "STATUS");
        Column statusColorColumn = Column.getColumn("ADSIncidentStatus", "STATUS_COLOUR");
        Column severityColumn = Column.getColumn("ADSIncidentSeverity", "SEVERITY");

        JSONArray categoryArray = new JSONArray();
        JSONArray seriesArray = new JSONArray();

        HashMap<String, HashMap<String, Object>> statusVsSeverityDataMap = new HashMap<>();
        // A LinkedHashSet keeps severities in first-seen order, which follows the query's severity
        // ID sort, and drops the repeats that come from having several statuses.
        Set<String> severitySet = new LinkedHashSet<>();

        for (HashMap<Object, Object> singleRowHashMap : table) {
            String severityValue = (String) singleRowHashMap.get(severityColumn);
            String statusValue = (String) singleRowHashMap.get(statusColumn);
            String statusColor = (String) singleRowHashMap.get(statusColorColumn);
            severitySet.add(severityValue);

            // Accumulates one map per status, keyed by severity name and holding that pair's
            // count, plus the colour and localised name used for the series.
            HashMap<String, Object> statusDataMap = statusVsSeverityDataMap.getOrDefault(statusValue, new HashMap<>());
            statusDataMap.put(severityValue, singleRowHashMap.get(countColumn));
            statusDataMap.put("color", statusColor);
            statusDataMap.put("name", productBundle.getString(statusValue));
            statusVsSeverityDataMap.put(statusValue, statusDataMap);
        }

        for (String category : severitySet) {
            categoryArray.put(productBundle.getString(category));
        }

        // Series are emitted in HashMap iteration order, so the order of statuses in SERIESDATA is
        // not tied to the query's sort.
        for (String statusValue : statusVsSeverityDataMap.keySet()) {
            HashMap<String, Object> statusDataMap = statusVsSeverityDataMap.get(statusValue);
            JSONObject statusObject = new JSONObject();
            statusObject.put("color", statusDataMap.get("color"));
            statusObject.put("name", statusDataMap.get("name"));
            JSONArray dataArray = new JSONArray();
            for (String category : severitySet) {
                // Pairs missing from the query result get 0, so every series has exactly one value
                // per category, aligned by index with CATEGORIES.
                dataArray.put(statusDataMap.getOrDefault(category, 0L));
            }
            statusObject.put("data", dataArray);
            seriesArray.put(statusObject);
        }

        json.put("SERIESDATA", seriesArray);
        json.put("CATEGORIES", categoryArray);
        json.put("IS_STACKED", true);
        json.put("IS_LOGARITHMIC", true);
        json.put("Y_AXIS", new JSONObject().put("allowDecimals", false));
    }

    /**
     * Renders a positive millisecond span as at most two non-zero units, each followed by its
     * bundle text. For example, 40 days and 3 hours gives months 1, leaving 10 days, so weeks 1
     * and days 3. Output is "1 months and 1 weeks " with localised words; days and hours are cut
     * off. Zero or negative spans give "-".
     */
    private StringBuilder formatOverdueDate(long overdueTime, ProductBundle productBundle) {
        StringBuilder formattedOverdue = new StringBuilder();
        if (overdueTime > 0) {
            // A month is counted as a flat 30 days, and its milliseconds are subtracted before
            // weeks, days and smaller units are derived from the remainder.
            long months = TimeUnit.MILLISECONDS.toDays(overdueTime) / 30;
            long timeWithoutMonths = overdueTime - (months * 30 * 24 * 60 * 60 * 1000);
            long days = TimeUnit.MILLISECONDS.toDays(timeWithoutMonths);
            long weeks = days / 7;
            days = days % 7;
            long hours = TimeUnit.MILLISECONDS.toHours(timeWithoutMonths) % 24;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeWithoutMonths) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeWithoutMonths) % 60;
            int count = 0;
            if (months > 0) {
                formattedOverdue.append(months).append(" ").append(productBundle.getString("ads.common.text.months")).append(" ");
                count = count + 1;
            }
            // Weeks need no count check because only months can precede them, so count is at most
            // 1 here.
            if (weeks > 0) {
                if (count != 0) {
                    formattedOverdue.append(productBundle.getString("ads.common.text.and")).append(" ");
                }
                formattedOverdue.append(weeks).append(" ").append(productBundle.getString("ads.common.text.weeks")).append(" ");
                count = count + 1;
            }
            // From days onward a unit is added only while fewer than two have been written, which
            // keeps the text to the two largest non-zero units.
            if (days > 0 && count < 2) {
                if (count != 0) {
                    formattedOverdue.append(productBundle.getString("ads.common.text.and")).append(" ");
                }
                formattedOverdue.append(days).append(" ").append(productBundle.getString("ads.common.text.days")).append(" ");
                count = count + 1;
            }
            if (hours > 0 && count < 2) {
                if (count != 0) {
                    formattedOverdue.append(productBundle.getString("ads.common.text.and")).append(" ");
                }
                formattedOverdue.append(hours).append(" ").append(productBundle.getString("ads.common.text.hrs")).append(" ");
                count = count + 1;
            }
            if (minutes > 0 && count < 2) {
                if (count != 0) {
                    formattedOverdue.append(productBundle.getString("ads.common.text.and")).append(" ");
                }
                formattedOverdue.append(minutes).append(" ").append(productBundle.getString("ads.common.text.mins")).append(" ");
                count = count + 1;
            }
            if (seconds > 0 && count < 2) {
                if (count != 0) {
                    formattedOverdue.append(productBundle.getString("ads.common.text.and")).append(" ");
                }
                // The seconds text is the only unit without a trailing space; any earlier unit
                // leaves one at the end of the string.
                formattedOverdue.append(seconds).append(" ").append(productBundle.getString("ads.common.text.seconds"));
            }
        } else {
            formattedOverdue.append("-");
        }
        return formattedOverdue;
    }

    /**
     * Turns the per-bucket rows from setIncidentCreatedVsClosedData, keyed by plain strings rather
     * than Column objects, into a two-series chart on json. Categories are the formatted bucket
     * start times, and both series are index-aligned with them.
     */
    private void formatDataForCreatedVsClosed(JSONObject json, LinkedList<HashMap<Object, Object>> table) {
        json.put("REPORT_TYPE", "MATRIX");
        ProductBundle productBundle = ProductBundle.getInstance();
        JSONArray seriesArray = new JSONArray();
        JSONArray createdCountArray = new JSONArray();
        JSONArray closedCountArray = new JSONArray();
        JSONArray categoriesArray = new JSONArray();
        String timeString = "TIME";
        String createdCountString = "CREATED_COUNT";
        String closedCountString = "CLOSED_COUNT";
        for (HashMap<Object, Object> singleRowHashMap : table) {
            categoriesArray.put(singleRowHashMap.get(timeString));
            createdCountArray.put(singleRowHashMap.get(createdCountString));
            closedCountArray.put(singleRowHashMap.get(closedCountString));
        }

        JSONObject closedJsonObject = new JSONObject();
        closedJsonObject.put("data", closedCountArray);
        closedJsonObject.put("color", "#21B46A");
        closedJsonObject.put("name", productBundle.getString("ads.incident.status.closed"));
        JSONObject createdJsonObject = new JSONObject();
        createdJsonObject.put("data", createdCountArray);
        createdJsonObject.put("color", "#FDB63880");
        createdJsonObject.put("name", productBundle.getString("ads.incident.status.created"));

        // The closed series goes first and the created series second; IS_STACKED is false, so they
        // are drawn side by side.
        seriesArray.put(closedJsonObject);
        seriesArray.put(createdJsonObject);
        json.put("SERIESDATA", seriesArray);
        json.put("CATEGORIES", categoriesArray);
        json.put("IS_STACKED", Boolean.FALSE);
        json.put("IS_LOGARITHMIC", true);
    }

    /**
     * Rewrites each row from setAverageClosingTimeData in place. The AVERAGE aggregate becomes a
     * days/hours/minutes string stored under a fixed Column key. An empty user name becomes the
     * localised "unassigned" label.
     */
    private void formatAverageClosingTime(LinkedList<HashMap<Object, Object>> table, ProductBundle productBundle) {
        Column averageColumn = Column.getColumn("ADSIncidents", "CLOSED_TIME", "AVERAGE");
        for (HashMap<Object, Object> singleRowHashMap : table) {
            Long averageClosingTime = null;
            String convertedCount = "-";
            Iterator<Object> it = singleRowHashMap.keySet().iterator();
            while (it.hasNext()) {
                Column singleColumn = (Column) it.next();
                if ("AVERAGE".equalsIgnoreCase(singleColumn.getColumnAlias())) {
                    Object value = singleRowHashMap.get(singleColumn);
                    if (value != null) {
                        if (value instanceof Double) {
                            averageClosingTime = ((Double) value).longValue();
                        } else {
                            averageClosingTime = (Long) value;
                        }
                    }
                    // A null average is formatted as zero milliseconds rather than left as "-", so
                    // "-" remains only for rows with no AVERAGE column.
                    averageClosingTime = (averageClosingTime == null) ? 0 : averageClosingTime;
                    convertedCount = TimeUtil.convertMillisToDaysHoursAndMins(averageClosingTime);
                    // The aggregate's own key is removed through the iterator, avoiding
                    // modification errors. Its formatted value is stored after the loop under
                    // averageColumn, so each row ends with exactly one average entry.
                    it.remove();
                } else {
                    String username = (String) singleRowHashMap.get(singleColumn);
                    if (StringUtil.isNullOrEmpty(username)) {
                        username = productBundle.getString("ads.incident.unassigned");
                        singleRowHashMap.put(singleColumn, username);
                    }
                }
            }
            singleRowHashMap.put(averageColumn, convertedCount);
        }
    }

    @Override
    public LinkedList<HashMap<Object, Object>> getResult(JSONObject json) throws Exception {
        LinkedList<HashMap<Object, Object>> table;
        String bodyWidgetName = json.getString("NAME");
        Long userId = json.getLong("USER_ID");
        try {
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            Boolean isAccessGrantedForMyIncidents = userAccessResource.isValidAction("VIEW_MY_INCIDENTS");
            Boolean isAccessGrantedForAllIncidents = userAccessResource.isValidAction("VIEW_ALL_INCIDENTS");
            JSONObject allowedWidgets = json.optJSONObject("allowedWidgets");
            if (((json.optBoolean("isAdminServer") && !allowedWidgets.optBoolean("incident")) || (!isAccessGrantedForAllIncidents && !isAccessGrantedForMyIncidents))) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } catch (BaseStatusCode | DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting useraccessresource for incident view : ", ex);
            throw ex;
        }
        // The two time-based widgets build their tables in memory; all other widgets defer to the
        // base class's query path.
        switch (bodyWidgetName) {
            case "AVERAGE_CLOSING_TIME":
                table = new LinkedList<>();
                setAverageClosingTimeData(table);
                break;
            case "INCIDENT_CREATED_VS_CLOSED":
                table = new LinkedList<>();
                setIncidentCreatedVsClosedData(table, json);
                break;
            default:
                table = super.getResult(json);
        }

        return table;
    }

    /**
     * Fetches incidents created or closed within [startTime, endTime] once, then counts them per
     * histogram bucket in memory. It appends one row per bucket with TIME, CREATED_COUNT and
     * CLOSED_COUNT. An empty result or a DataAccessException leaves the table empty.
     */
    private void setIncidentCreatedVsClosedData(LinkedList<HashMap<Object, Object>> table, JSONObject jsonObject) throws BaseStatusCode, DataAccessException {
        // TIME_ZONE must be a TimeZone object placed in the JSON, not a zone name; when it is
        // absent the platform default zone is used for bucket labels.
        TimeZone timeZone = (TimeZone) jsonObject.opt("TIME_ZONE");
        if (timeZone == null) {
            timeZone = TimeZoneUtil.DEFAULT_TIME_ZONE;
        }

        JSONObject dateObject = jsonObject.getJSONObject("DATE");
        long startTime = dateObject.getLong("startTime");
        long endTime = dateObject.getLong("endTime");
        long deltaTime = endTime - startTime;
        String histogramString = SearchQueryBuilder.getHistogramString(deltaTime);
        String histogramFormat = SearchQueryBuilder.getHistogramFormat(histogramString);
        // The bucket step follows the histogram chosen by SearchQueryBuilder for the range length.
        // For example, a "1d" string advances buckets by Calendar.DATE.
        int histogramDiffTime = HISTOGRAM_DIFF_MAP.getOrDefault(histogramString, Calendar.SECOND);
        List<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn("ADSIncidents", "CREATED_TIME"));
        columnList.add(Column.getColumn("ADSIncidents", "CLOSED_TIME"));
        columnList.add(Column.getColumn("ADSIncidents", "INCIDENT_ID"));

        Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "CREATED_TIME"), new Long[]{startTime, endTime}, QueryConstants.BETWEEN);
        // Created OR closed within range, so an incident created earlier but closed inside the
        // window still counts in the closed series.
        criteria = criteria.or(Column.getColumn("ADSIncidents", "CLOSED_TIME"), new Long[]{startTime, endTime}, QueryConstants.BETWEEN);
        Long userId = jsonObject.optLong("USER_ID");
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        // Without VIEW_ALL_INCIDENTS the whole OR expression is ANDed with the caller's
        // assignment, limiting both series to the caller's incidents.
        if (!userAccessResource.isValidAction("VIEW_ALL_INCIDENTS")) {
            Criteria userCriteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(userCriteria);
        }

        SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery(columnList, criteria);
        FastDateFormat fastDateFormat = FastDateFormat.getInstance(histogramFormat, timeZone);
        String timeString = "TIME";
        String createdCountString = "CREATED_COUNT";
        String closedCountString = "CLOSED_COUNT";
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Calendar cal = Calendar.getInstance();
                // A negative start is clamped to 0 before bucketing.
                long startIntv = (startTime < 0) ? 0 : startTime;
                // The first bucket ends at the next calendar boundary rather than a full step
                // later. A start of 10:30 on a day with "1d" ends the bucket at 23:59:59.999 that
                // day.
                long endIntv = getClosestEndIntv(startIntv, histogramString, cal);
                // Each bucket covers [startIntv, endIntv] inclusive, and the next one starts 1 ms
                // later, so no timestamp falls in two buckets. Created and closed counts are taken
                // from the rows already fetched, not from new queries.
                while (startIntv < endTime) {
                    long createdCount = 0;
                    long closedCount = 0;
                    Criteria createdCriteria = new Criteria(Column.getColumn("ADSIncidents", "CREATED_TIME"), new Long[]{startIntv, endIntv}, QueryConstants.BETWEEN);
                    Iterator<Row> criteriaMatchedRows = dataObject.getRows("ADSIncidents", createdCriteria);
                    createdCount = getIteratorCount(criteriaMatchedRows);

                    Criteria closedCriteria = new Criteria(Column.getColumn("ADSIncidents", "CLOSED_TIME"), new Long[]{startIntv, endIntv}, QueryConstants.BETWEEN);
                    criteriaMatchedRows = dataObject.getRows("ADSIncidents", closedCriteria);
                    closedCount = getIteratorCount(criteriaMatchedRows);
                    String time = fastDateFormat.format(startIntv);
                    HashMap<Object, Object> countData = new HashMap<>();
                    countData.put(timeString, time);
                    countData.put(createdCountString, createdCount);
                    countData.put(closedCountString, closedCount);
                    table.add(countData);
                    startIntv = endIntv + 1;
                    cal.setTimeInMillis(endIntv + 1);
                    cal.add(histogramDiffTime, 1);
                    // Continuing the "1d" example, the second bucket starts at midnight and ends
                    // one day later minus 1 ms, capped at endTime so the last bucket never runs
                    // past the requested range.
                    if (cal.getTimeInMillis() - 1 < endTime) {
                        endIntv = cal.getTimeInMillis() - 1;
                    } else {
                        endIntv = endTime;
                    }
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting created vs closed query data : ", e);
        }
    }

    /**
     * Counts the remaining rows by walking the iterator; if the iterator also implements
     * Collection, its size is used instead. An iterator that is already exhausted yields 0.
     */
    private long getIteratorCount(Iterator<Row> criteriaMatchedRows) {
        long criteriaMatchedCount = 0;
        if (criteriaMatchedRows.hasNext()) {
            if (criteriaMatchedRows instanceof Collection) {
                criteriaMatchedCount = ((Collection) criteriaMatchedRows).size();
            } else {
                while (criteriaMatchedRows.hasNext()) {
                    criteriaMatchedRows.next();
                    criteriaMatchedCount++;
                }
            }
        }
        return criteriaMatchedCount;
    }

    private void setAverageClosingTimeData(LinkedList<HashMap<Object, Object>> table) {

        // The average closing-time query is grouped by assignee name, giving one row per user,
        // which formatAverageClosingTime later labels and formats.
        SelectQuery selectQuery = IncidentUtil.getAverageClosingTimeQuery(null, Column.getColumn("ADSIncidentVsUser", "USER_NAME"));
        ArrayList<GroupByColumn> groupByList = new ArrayList<>();
        GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ADSIncidentVsUser", "USER_NAME"), true);
        groupByList.add(groupByColumn);
        GroupByClause groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        try {
            loadResult(selectQuery, table);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting average closing time : ", e);

        }
    }

    /**
     * Returns the last millisecond before the first boundary after startIntv. Years, months and
     * days snap to the next calendar boundary in the Calendar's own zone; other histogram strings
     * simply add one unit of the mapped field.
     */
    public static long getClosestEndIntv(long startIntv, String histogramString, Calendar cal) {
        cal.setTimeInMillis(startIntv);
        switch (histogramString) {
            case "1y": {
                // Moves to 1 January of the following year at 00:00:00.
                cal.set(cal.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
                break;
            }
            case "1M": {
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
                // The six-argument set leaves the millisecond field unchanged, so the boundary
                // keeps startIntv's millisecond part. This is exact when the start has zero
                // milliseconds.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
                break;
            }
            case "1d": {
                cal.add(Calendar.DATE, 1);
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);

                break;
            }
            default: {
                // For "1h", "1m" and "1s" there is no snapping: a start at 10:30 with "1h" gives
                // an end of 11:29:59.999.
                cal.add(HISTOGRAM_DIFF_MAP.getOrDefault(histogramString, Calendar.SECOND), 1);
            }
        }
        // Subtracting 1 makes the end inclusive, so the caller can start the next bucket at end +
        // 1.
        return cal.getTimeInMillis() - 1;
    }
}
