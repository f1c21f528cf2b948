/*
 * Builds query criteria and export parameters for audit reports on top of the shared report view.
 * Both criteria paths map the FROM and TO of the time period to a TABLE_LIST of "FapAuditReport"
 * tables for the current server. The JSON path also turns a day count into seconds for the old
 * file usage condition. Export parameters gain the audit server's name and domain id.
 */
package com.calvodex.dsp.fileaudit.objects.reports.audit;

import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuditReportView extends DspReportView {
    protected static Logger logger = Logger.getLogger(AuditReportView.class.getName());

    public AuditReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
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
        // Example: days 30 gives 86400 × 30 = "2592000"; the stored value must be a Long or the
        // cast throws.
        if (customQueryHashMap.containsKey("days") && customQueryHashMap.get("days") != null) {
            // days converted to seconds
            customQueryHashMap.put("${OLD_FILE_USAGE_CRITERIA}", Long.toString(86400L * ((Long) customQueryHashMap.get("days")).longValue()));
        }
        return customQueryHashMap;
    }

    @Override
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> criteriaHM) throws Exception {

        // The graph criteria returned by the parent are kept, then the table list is added to
        // them.
        criteriaHM = super.constructCriteriaForGraph(criteriaHM);
        if (criteriaHM.get("${TIME_GENERATED}") != null) {
            HashMap timePeriodMap = (HashMap) criteriaHM.get("${TIME_GENERATED}");
            criteriaHM.put("TABLE_LIST", DataTableUtil.getDataTableList(Long.valueOf(Long.parseLong(timePeriodMap.get("FROM").toString())),
                    Long.valueOf(Long.parseLong(timePeriodMap.get("TO").toString())), serverID, "FapAuditReport"));
        }
        return criteriaHM;
    }

    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);
        AuditServerObject auditServerName = getAuditServerObject();
        // Put after the parent's parameters, so these two keys replace any same-named entries it
        // set.
        exportParamsMap.put("SERVER_NAME", auditServerName.getAuditServerName());
        exportParamsMap.put("DOMAIN_ID", auditServerName.getDomainID());
        return exportParamsMap;
    }
}
