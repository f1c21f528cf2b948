/*
 * Loads one report's definition and carries the state a single request needs to run it. The base
 * constructor reads the report row together with its left-joined type and product settings, takes
 * the report's table fields as row fields, and lists any member reports. The view constructors
 * start from that and then set the view. A view tab replaces the row fields and adds data and
 * column fields from that view. A bare view type only marks the report as aggregated. Callers then
 * set the time range, time zone, user and index type before the data is fetched.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.util.ComparisonRange;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A report (FwReports with its type, FwReportsTypes, and its product settings, FwReportsVsEla) as
 * a request reads it: its criteria, its fields, the view shown (row, data and column fields of
 * FwReportsViews*), and the time range, time zone and user of the request. A multi report
 * (FwMultiReports) holds other reports.
 */
public class Reports<T extends ReportsFieldInfo> {

    protected Long reportId;
    /**
     * Stays null unless a view tab is given, and summaryView reloads fields only when it is set.
     */
    protected Long viewTabId = null;
    protected String viewType = null;
    protected String reportType = null;
    protected String reportName = null;
    protected String displayName = null;
    protected JSONObject jsonCriteria = null;
    protected List<T> rowFields = new ArrayList<T>();
    protected List<T> dataFields = new ArrayList<T>();
    protected SingleKeyMultiValHolder<T, ReportsFieldInfo> columnFields = null;
    protected long startTime = 0L;
    protected long endTime = 0L;
    /**
     * Taken when the object is built, so a request in another zone must call setTimeZone.
     */
    protected TimeZone timeZone = TimeZone.getDefault();
    protected Long userID = null;
    protected String indexType = null;
    protected boolean isVisible = true;
    protected boolean isComparisionEnabled = false;
    protected ComparisonRange comparisonRange = ComparisonRange.AUTO;
    protected boolean isRedirectionAllowed = false;
    /**
     * Parallel to multiReportDisplayNames: entry i of each list describes the same member report.
     * Both lists stay empty for a report that has no members.
     */
    protected List<Long> multiReportIds = new ArrayList<Long>();
    protected List<String> multiReportDisplayNames = new ArrayList<String>();

    /**
     * The report with its fields; unknown reports throw IllegalArgumentException.
     */
    public Reports(Long reportId) throws Exception {
        this.reportId = reportId;
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        // Left joins let a report with no type or settings row still load; the matching fields
        // then keep their defaults.
        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[] {"REPORT_TYPE_ID"}, new String[] {"REPORT_TYPE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsEla", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("FwReports", "*"));
        query.addSelectColumn(Column.getColumn("FwReportsTypes", "*"));
        query.addSelectColumn(Column.getColumn("FwReportsVsEla", "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        // A missing report row is reported as IllegalArgumentException, not as an empty report.
        if (!dataObject.containsTable("FwReports")) {
            throw new IllegalArgumentException("No report " + reportId);
        }
        Row reportRow = dataObject.getFirstRow("FwReports");
        reportName = (String) reportRow.get("REPORT_NAME");
        // Falls back to the internal report name when no display name is stored.
        displayName = reportRow.get("DISPLAY_NAME") != null ? (String) reportRow.get("DISPLAY_NAME") : reportName;
        Object criteria = reportRow.get("CRITERIA");
        // Blank or missing criteria give an empty object. Text that is not valid JSON makes the
        // JSONObject constructor throw, and the report does not load.
        jsonCriteria = criteria == null || criteria.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(criteria.toString());
        // Only an explicit FALSE hides the report; a null value counts as visible.
        isVisible = !Boolean.FALSE.equals(reportRow.get("IS_VISIBLE"));
        if (dataObject.containsTable("FwReportsTypes")) {
            reportType = (String) dataObject.getFirstRow("FwReportsTypes").get("REPORT_TYPE");
        }
        if (dataObject.containsTable("FwReportsVsEla")) {
            Row settings = dataObject.getFirstRow("FwReportsVsEla");
            isComparisionEnabled = Boolean.TRUE.equals(settings.get("IS_COMPARISON_ENABLED"));
            Object range = settings.get("COMPARISON_RANGE");
            // A stored number is mapped through ComparisonRange.getComparisonRange, and a null
            // stays AUTO.
            comparisonRange = range == null ? ComparisonRange.AUTO : ComparisonRange.getComparisonRange(((Number) range).intValue());
            // Any non-null value allows redirection, whatever the value is.
            isRedirectionAllowed = settings.get("COMPLIANCE_REPORT_REDIRECTION") != null;
        }
        // Table fields are the default row fields; the view-tab constructor replaces them.
        rowFields = fields(FieldsUtil.getTableFields(reportId));
        readMultiReports();
    }

    /**
     * The report as one of its views shows it.
     */
    public Reports(Long reportId, Long viewTabId) throws Exception {
        this(reportId);
        this.viewTabId = viewTabId;
        // A null view tab leaves the report as the base constructor built it, so isAggregation
        // stays false.
        if (viewTabId != null) {
            Object type = ViewsUtil.getViewTypeDetails(viewTabId, "VIEW_TYPE");
            // When the view has no VIEW_TYPE, viewType stays null, so the report is not treated as
            // aggregated even though the view's fields are loaded.
            this.viewType = type == null ? null : type.toString();
            this.rowFields = fields(FieldsUtil.getRowFields(viewTabId));
            this.dataFields = fields(FieldsUtil.getDataFieldsWithDataRep(viewTabId));
            this.columnFields = (SingleKeyMultiValHolder) FieldsUtil.getColumnFields(viewTabId);
        }
    }

    /**
     * The report as a view of the type (e.g. SUMMARY) shows it.
     */
    public Reports(Long reportId, String viewType) throws Exception {
        // Fields stay the report's table fields; only viewType is set, and any non-null value
        // makes isAggregation true.
        this(reportId);
        this.viewType = viewType;
    }

    /**
     * The fields as read, of the class the product configures for report fields.
     */
    @SuppressWarnings("unchecked")
    private List<T> fields(List<ReportsFieldInfo> fields) {
        // The cast does not check the elements. If the product's configured field class does not
        // match T, the ClassCastException appears only when an element is later used as T.
        return (List<T>) fields;
    }

    private void readMultiReports() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwMultiReports"));
        query.addSelectColumn(Column.getColumn("FwMultiReports", "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwMultiReports", "MULTI_REPORT_ID"), reportId, 0));
        // Sorting on PRIORITY fixes the order of both member lists and keeps their indices
        // aligned.
        query.addSortColumn(new SortColumn(Column.getColumn("FwMultiReports", "PRIORITY"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        Iterator<?> rows = dataObject.getRows("FwMultiReports");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            multiReportIds.add((Long) row.get("REPORT_ID"));
            multiReportDisplayNames.add((String) row.get("DISPLAY_NAME"));
        }
    }

    /**
     * A summary view groups by the view's row fields and counts its data fields.
     */
    protected void summaryView() throws Exception {
        // Without a view tab there are no view fields to load, so the current fields are kept.
        if (viewTabId != null) {
            rowFields = fields(FieldsUtil.getRowFields(viewTabId));
            dataFields = fields(FieldsUtil.getDataFieldsWithDataRep(viewTabId));
        }
    }

    /**
     * A summary report groups by its own (table) fields.
     */
    protected void summaryReport() throws Exception {
        // Discards any view row fields and goes back to the report's own table fields.
        rowFields = fields(FieldsUtil.getTableFields(reportId));
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getViewTabId() {
        return viewTabId;
    }

    public String getViewType() {
        return viewType;
    }

    public String getReportType() {
        return reportType;
    }

    public String getReportName() {
        return reportName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public JSONObject getJsonCriteria() {
        return jsonCriteria;
    }

    public List<T> getRowFields() {
        return rowFields;
    }

    @SuppressWarnings("unchecked")
    public void setRowFields(List<? extends ReportsFieldInfo> rowFields) {
        // The cast is unchecked, so callers must pass fields of the class T stands for.
        this.rowFields = (List<T>) rowFields;
    }

    public List<T> getDataFields() {
        return dataFields;
    }

    /**
     * A copy of the data fields.
     */
    public ArrayList<T> getdataFields() {
        // Changes to the copy do not reach the report, while getDataFields returns the live list.
        return new ArrayList<T>(dataFields);
    }

    public SingleKeyMultiValHolder<T, ReportsFieldInfo> getColumnFields() {
        return columnFields;
    }

    /**
     * Whether the report is shown as one of its views, whose data is aggregated: counted by its
     * row (and column) fields, or by its data fields when it has any.
     */
    public boolean isAggregation() {
        // Depends only on viewType, so a report built with a view type string counts as aggregated
        // even with no data fields.
        return viewType != null;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * The length of the report's time range.
     */
    public long getTimeInterval() {
        // For example, start 1000 and end 4000 give 3000; with neither time set the result is 0,
        // and an end before the start gives a negative value.
        return endTime - startTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isComparisionEnabled() {
        return isComparisionEnabled;
    }

    public void setComparisionEnabled(boolean isComparisionEnabled) {
        this.isComparisionEnabled = isComparisionEnabled;
    }

    public ComparisonRange getComparisonRange() {
        return comparisonRange;
    }

    public void setComparisonRange(ComparisonRange comparisonRange) {
        this.comparisonRange = comparisonRange;
    }

    public boolean isRedirectionAllowed() {
        return isRedirectionAllowed;
    }

    public List<Long> getMultiReportIds() {
        // Returns the live list, so changes by a caller change the report.
        return multiReportIds;
    }

    public List<String> getMultiReportDisplayNames() {
        return multiReportDisplayNames;
    }
}
