/*
 * Supplies the query, filter, sort and result shaping for a table that lists the reports of a
 * compliance policy together with their alert mappings. getDefaultSelectQuery joins from ADSLayout
 * through the policy, its acts, their groups and components, and the report groups and details,
 * down to FwReports and ITSAlertVsReportMapping. getDefaultCriteria narrows this to the requested
 * policy and to enabled report groups, and optionally to one component. The count settings make
 * the base class count distinct FwReports REPORT_ID values, and rows sort by report name.
 * customizeSearchResults reduces each result row to three fields.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.common.client.datasource.KeyBasedSearchResult;
import com.calvodex.ela.server.common.database.constants.SearchType;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAlertTableModel extends BaseClientDBTableModel{

    private static final Logger LOGGER = Logger.getLogger(ComplianceAlertTableModel.class.getName());
    @Override
    protected Criteria getDefaultCriteria (ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        try {
            String complianceID = requestHandler.getString("complianceID");
            String groupID = requestHandler.getString("groupID");
            Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), complianceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), true, QueryConstants.EQUAL));
            // A groupID of All, in any letter case, skips the component filter, so the reports of
            // every component of the policy are listed.
            if(!groupID.equalsIgnoreCase("All")){
                criteria = criteria.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), groupID, QueryConstants.EQUAL));
            }
            return criteria;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ComplianceReportDetails", "REPORT_NAME"), true) ;
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler elarequestHandler,EmberTableRequestHandler requestHandler) {
        // Key-based searches use the alert mapping's IS_TRANSLATION_NEEDED column as their
        // condition column.
        return Column.getColumn("ITSAlertVsReportMapping", "IS_TRANSLATION_NEEDED");
    }

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("ADSLayout"));
        Join layoutCompliance = new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"},
                new String[]{"LAYOUT_ID"}, Join.INNER_JOIN);
        Join complianceAction = new Join("CompliancePolicy", "CompliancePolicyAct", new String[]{"POLICY_ID"},
                new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
        Join actToGroup = new Join("CompliancePolicyAct", "CompliancePolicyActToGroup", new String[]{"ACT_ID"},
                new String[]{"ACT_ID"}, Join.INNER_JOIN);
        Join Componeent = new Join ("CompliancePolicyActToGroup", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" },
                new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
        Join groupReport =new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[] {"COMPONENT_ID"},
                new String[] {"COMPONENT_ID"}, Join.INNER_JOIN);
        Join detailReport = new Join("ComplianceReportGroup", "ComplianceReportDetails",
                new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN);
        // Report details are matched to FwReports by comparing PRODUCT_REPORT_NAME with
        // UNIQUE_KEY, not by a numeric id.
        Join reportMapping=new Join("ComplianceReportDetails", "FwReports",new String[] {"PRODUCT_REPORT_NAME"}, new String[] {"UNIQUE_KEY"}, Join.INNER_JOIN);
        Join reportVsAlert =new Join("FwReports", "ITSAlertVsReportMapping",new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(layoutCompliance);
        selectQuery.addJoin(complianceAction);
        selectQuery.addJoin(actToGroup);
        selectQuery.addJoin(Componeent);
        selectQuery.addJoin(groupReport);
        selectQuery.addJoin(detailReport);
        selectQuery.addJoin(reportMapping);
        selectQuery.addJoin(reportVsAlert);

        // The joins can return one row per alert mapping of the same report, so a report with
        // three alerts would appear three times. Selecting REPORT_ID as distinct, under the alias
        // REPORT_ID_DISTINCT, collapses these repeats.
        Column distinctColumn=Column.getColumn("FwReports", "REPORT_ID").distinct();
        distinctColumn.setColumnAlias("REPORT_ID_DISTINCT");
        selectQuery.addSelectColumn(distinctColumn);
        return selectQuery;
    }

    @Override
    protected String getTableAliasNameToGetCount() {
        return "FwReports";
    }

    @Override
    protected String getColumnNameToGetCount() {
        return "REPORT_ID";
    }

    @Override
    protected boolean getCountFromDistinctColumn() {
        return true;
    }

    @Override
    public KeyBasedSearchResult getkeyBasedSearchResult(ClinetDBTableDataAdapter emberTableAdapter, Column column, String condnString, Column conditionColumn, Locale locale, int offset, int limit) {
        KeyBasedSearchResult mapLinkedListFromDb = null;
        try {
            mapLinkedListFromDb = DefaultDataSource.getKeyBasedSearchResult(column, condnString, emberTableAdapter.getSelectQuery(), conditionColumn, locale, offset, limit,
                    SearchType.CONTAINS_IGNORE_CASE, true);
            mapLinkedListFromDb.setResultArrayForClient(emberTableAdapter.getTransformedResult(mapLinkedListFromDb.getResultList()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return  mapLinkedListFromDb;
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) {
        try{
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(elarequestHandler.getLocale());
            JSONArray resultArray=new JSONArray();
            for (int i=0;i<resultJsonArray.length();i++) {
                JSONObject elementObject = resultJsonArray.getJSONObject(i);
                JSONObject tempObject=new JSONObject();
                tempObject.put("ComplianceReportDetails_REPORT_NAME", elementObject.optString("ComplianceReportDetails_REPORT_NAME"));
                tempObject.put("ITSAlertVsReportMapping_ALERT_DESCRIPTION",adsResourceBundle.getString(elementObject.optString("ITSAlertVsReportMapping_ALERT_DESCRIPTION")));
                tempObject.put("ITSAlertVsReportMapping_REPORT_ID", elementObject.optString("ITSAlertVsReportMapping_REPORT_ID"));
                resultArray.put(tempObject);
            }
            return resultArray;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while fetching table data",e);
        }
        // On any failure the input array is returned unchanged, so the client gets raw,
        // untranslated rows rather than a partial list.
        return resultJsonArray;
    }
}
