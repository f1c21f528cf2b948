/*
 * Builds grouped audit report criteria: the column to group on is read from GROUP_BY when the view
 * is made and passed to the query as ${SELECT_COLUMN}. The JSON path adds a "FapAuditReport"
 * TABLE_LIST for the time period, while graph criteria come unchanged from the parent. Export
 * parameters gain the audit server's name and domain id.
 */
package com.calvodex.dsp.fileaudit.objects.reports.audit;

import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CumulativeReport extends DspReportView {
    protected static Logger logger = Logger.getLogger(CumulativeReport.class.getName());
    public String selectColumn;

    public CumulativeReport(JSONObject dataMap) throws Exception {
        super(dataMap);
        // Uses toString, so any JSON value type is accepted; org.json's get throws when GROUP_BY
        // is absent, so constructing the view fails.
        this.setSelectColumn(dataMap.get("GROUP_BY").toString());
    }

    public String getSelectColumn() {
        return selectColumn;
    }

    public void setSelectColumn(String selectColumn) {
        this.selectColumn = selectColumn;
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);

        if (customQueryHashMap.get("${TIME_GENERATED}") != null) {
            HashMap timePeriodMap = (HashMap) customQueryHashMap.get("${TIME_GENERATED}");
            customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(Long.valueOf(Long.parseLong(timePeriodMap.get("FROM").toString())),
                    Long.valueOf(Long.parseLong(timePeriodMap.get("TO").toString())), serverID, "FapAuditReport"));
        }
        // Set whether or not a time period was given, and null if the setter was last called with
        // null.
        customQueryHashMap.put("${SELECT_COLUMN}", getSelectColumn());
        return customQueryHashMap;
    }

    @Override
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> criteriaHM) throws Exception {

        return super.constructCriteriaForGraph(criteriaHM);
    }

    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);
        AuditServerObject auditServerObj = getAuditServerObject();
        exportParamsMap.put("SERVER_NAME", auditServerObj.getAuditServerName());
        exportParamsMap.put("DOMAIN_ID", auditServerObj.getDomainID());
        return exportParamsMap;
    }
}
