package com.calvodex.ads.fw.common.reports.consumer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsConsumerAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static helpers that read FwReports rows. An optional adapter may change the criteria query and
 * each criteria value.
 */
public class ReportsConsumer {

    private static final Logger LOGGER = Logger.getLogger(ReportsConsumer.class.getName());

    private static final ReportsConsumerAdapter REPORTS_CONSUMER_ADAPTER;

    static {
        // If the adapter lookup fails, the failure is logged at INFO and the adapter stays null.
        // Queries and criteria are then used without adapter changes.
        ReportsConsumerAdapter adapter = null;
        try{
            adapter = ReportsFactory.getInstance().getReportsConsumerAdapter();
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting reports consumer adapter : ", ex);
        }
        finally {
            // Assigned in finally so the final field gets exactly one value, even when the lookup
            // throws.
            REPORTS_CONSUMER_ADAPTER = adapter;
        }
    }

    /**
     * This method fetches the report criteria based on the unique keys passed
     * @param reportUK - Unique keys of reports have to be passed as String array
     * @return - Returns a JSONObject with unique_key as key and criteria as value
     * @throws Exception
     */
    public static JSONObject getReportCriteriaFromReportUK(String ... reportUK) throws Exception {
        SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery(Boolean.FALSE);
        // Null or empty input throws before any query runs.
        if(reportUK != null && reportUK.length > 0)
        {
            // 8 : IN comparator
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), reportUK, 8));
        }
        else{
            throw new UnsupportedOperationException("Need to pass at least one report unique_key");
        }

        // Result keys are the UNIQUE_KEY values. Keys with no matching row are absent, and a key
        // passed twice yields one entry.
        JSONObject reportCriteria = getReportCriteriaJSON(selectQuery, "UNIQUE_KEY");

        return reportCriteria;
    }

    /**
     * This method fetches the report criteria based on the report ids passed
     * @param reportIDs - Report ids have to be passed as Long array
     * @return - Returns a JSONObject with report_id as key and criteria as value
     * @throws Exception
     */
    public static JSONObject getReportCriteriaFromReportID(Long ... reportIDs) throws Exception {
        SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery(Boolean.FALSE);
        if(reportIDs != null && reportIDs.length > 0)
        {
            // Comparator 8 is IN, as in getReportCriteriaFromReportUK.
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIDs, 8));
        }
        else{
            throw new UnsupportedOperationException("Need to pass at least one report id");
        }

        JSONObject reportCriteria = getReportCriteriaJSON(selectQuery, "REPORT_ID");

        return reportCriteria;
    }

    /**
     * This is a private method.
     * This fetches the DO for the provided select query and converts it in to a JSONObject.
     * @param criteriaQuery - Query used to fetch the reports details
     * @param columnNameToKeyList - Column to be used as a key in the JSON
     * @return - Returns a JSONObject with columnNameToKeyList as key and criteria as value
     * @throws Exception
     */
    private static JSONObject getReportCriteriaJSON(SelectQuery criteriaQuery, String columnNameToKeyList) throws Exception {
        criteriaQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA_LEVEL"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));

        criteriaQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        criteriaQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));

        // The adapter runs after the fixed select columns are added, so its changes apply on top
        // of them.
        if(REPORTS_CONSUMER_ADAPTER != null) {
            REPORTS_CONSUMER_ADAPTER.modifyReportsQueryToGetCriteria(criteriaQuery);
        }

        DataObject resultDo = DBHandler.getPersistenceObject().get(criteriaQuery);
        return getReportCriteriaJSONFromDO(resultDo, columnNameToKeyList);
    }

    /**
     * This method fetches the report criteria from passed DataObject
     * @param dataObject - Object from which report criteria has to be fetched
     * @param columnNameToKeyList - Column to be used as a key in the JSON
     * @return - Returns a JSONObject with columnNameToKeyList as key and criteria as value
     * @throws Exception
     */
    public static JSONObject getReportCriteriaJSONFromDO(DataObject dataObject, String columnNameToKeyList) throws Exception {
        // Only FwReports rows are read. Keys go through String.valueOf, so REPORT_ID 42L becomes
        // "42". If two rows share a key, the later row replaces the earlier one. org.json's put
        // with a null value removes the key, so a report whose criteria end up null is left out.
        Iterator itr = dataObject.getRows("FwReports");
        JSONObject reportsJSON = new JSONObject();
        while(itr.hasNext()) {
            Row row = (Row) itr.next();

            Object reportCriteria = row.get("CRITERIA");
            if(REPORTS_CONSUMER_ADAPTER != null) {
                reportCriteria = REPORTS_CONSUMER_ADAPTER.modifyReportCriteria(dataObject, row, reportCriteria);
            }
            reportsJSON.put(String.valueOf(row.get(columnNameToKeyList)), reportCriteria);
        }

        return reportsJSON;
    }

    public static DataObject getReportsDOFromReportUK(Join[] joins, List<Column> columnList, String ... reportUK) throws Exception  {
        SelectQuery query = ReportsUtil.getReportsTableSelectQuery(Boolean.FALSE);

        // Caller joins are added before the fixed columns. Unlike getReportCriteriaJSON,
        // CRITERIA_LEVEL is not selected and the adapter is not applied here.
        if(joins != null) {
            for(Join join : joins) {
                query.addJoin(join);
            }
        }
        if(columnList != null && !columnList.isEmpty())
        {
            query.addSelectColumns(columnList);
        }
        Column uniqueKeyColumn = Column.getColumn("FwReports", "UNIQUE_KEY");
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(uniqueKeyColumn);
        query.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));

        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));

        // The key check comes after the query is built but still before the database call. Null or
        // empty keys throw.
        if(reportUK != null && reportUK.length > 0)
        {
            query.setCriteria(new Criteria(uniqueKeyColumn, reportUK, 8));
        }
        else{
            throw new UnsupportedOperationException("Need to pass at least one report unique_key");
        }

        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * criteriaColumnName is both the filter column and the JSON key. With null or empty values no
     * criteria are set, so every FwReports row is returned.
     */
    public static JSONObject getCriteriaColumnVsReqColumnFromReportsTable(String criteriaColumnName, String requiredFieldColumnName, Object ... uniqueKeyValues) throws DataAccessException, IllegalArgumentException  {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn("FwReports", criteriaColumnName));
        query.addSelectColumn(Column.getColumn("FwReports", requiredFieldColumnName));
        // Skipped when REPORT_ID is already the criteria column, so it is not selected twice.
        if(!criteriaColumnName.equals("REPORT_ID")) {
            query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        }

        if(uniqueKeyValues != null && uniqueKeyValues.length > 0){
            query.setCriteria(new Criteria(Column.getColumn("FwReports", criteriaColumnName), uniqueKeyValues, 8));
        }

        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        JSONObject reqDataJSON = new JSONObject();

        Iterator iterator = dataObject.getRows("FwReports");
        while(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // A null required value removes the key, since org.json drops null puts. Rows sharing
            // a criteria value keep the last one read.
            reqDataJSON.put(String.valueOf(row.get(criteriaColumnName)), row.get(requiredFieldColumnName));
        }

        return reqDataJSON;
    }

    public static DataObject getMappedFieldsDOForReportIds(Long[] reportIDs, List<Column> fieldTable) throws DataAccessException {
        SelectQuery reportsVsFieldQuery = new SelectQueryImpl(Table.getTable("FwReportsVsADSFields"));
        // reportIDs is not checked here and goes straight into the IN criteria.
        reportsVsFieldQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportIDs, 8));

        // A null or empty column list falls back to the default column set from ReportsUtil.
        if(fieldTable != null && !fieldTable.isEmpty()) {
            reportsVsFieldQuery.addSelectColumns(fieldTable);
        }
        else {
            ReportsUtil.selectReportsVsFieldsColumns(reportsVsFieldQuery);
        }

        return DBHandler.getPersistenceObject().get(reportsVsFieldQuery);
    }

}
