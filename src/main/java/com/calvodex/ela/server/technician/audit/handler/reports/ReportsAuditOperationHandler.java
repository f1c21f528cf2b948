/*
 * Logs whether a custom report's stored criteria changed during an update. Before the update it
 * reads the CRITERIA column of the FwReports row whose REPORT_ID comes from the request's
 * CUSTOM_REPORT_DETAILS, and saves it in the audit JSON. After the update it removes that saved
 * value, reads the column again, and on a difference adds an UPDATED entry to both the old-value
 * and new-value arrays of the additional params. Only the AUDIT_UPDATE_CUSTOM_REPORT operation is
 * handled.
 */
package com.calvodex.ela.server.technician.audit.handler.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.simple.JSONArray;

public class ReportsAuditOperationHandler implements OperationAdapter {

    private static final Logger LOGGER = Logger.getLogger(ReportsAuditOperationHandler.class.getName());

    @Override
    public void handlePreOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
        if ("AUDIT_UPDATE_CUSTOM_REPORT".equals(auditJSON.getString("OPERATION_NAME"))) {
            // REPORT_ID is required. A missing request parameter or key throws here uncaught,
            // since only DataAccessException is handled below.
            Long reportId = new JSONObject(request.getParameter("request")).getJSONObject("CUSTOM_REPORT_DETAILS").getLong("REPORT_ID");
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                if (dataObject != null && dataObject.containsTable("FwReports")) {
                    // The value is saved under REPORTCRITERIA so the post hook can compare against
                    // it. A null criteria leaves no key, so no comparison follows.
                    String criteria = (String) dataObject.getRow("FwReports").get("CRITERIA");
                    auditJSON.put("REPORTCRITERIA", criteria);
                }
            }
            catch (DataAccessException e) {
                LOGGER.log(Level.WARNING, "Error occurred while auditing criteria changes for reports", e);
            }
        }
    }

    @Override
    public void handlePostOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
        if ("AUDIT_UPDATE_CUSTOM_REPORT".equals(auditJSON.getString("OPERATION_NAME"))) {
            // Removing the key takes the snapshot out of the audit JSON once it is used. A missing
            // or empty snapshot skips the comparison entirely.
            String oldCriteria = (String) auditJSON.remove("REPORTCRITERIA");
            if (StringUtil.isNotNullAndNotEmpty(oldCriteria)) {
                try {
                    Long reportId = new JSONObject(request.getParameter("request")).getJSONObject("CUSTOM_REPORT_DETAILS").getLong("REPORT_ID");
                    DataObject dataObject = CommonUtil.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                    if (dataObject != null && dataObject.containsTable("FwReports")) {
                        String newCriteria = (String) dataObject.getRow("FwReports").get("CRITERIA");
                        // A difference in letter case alone is not treated as a change.
                        if (!oldCriteria.equalsIgnoreCase(newCriteria)) {

                            // The arrays are created only when absent, so entries already present
                            // in the params are kept rather than replaced.
                            String oldValue = "oldvalue".toUpperCase();
                            if (additionalParams.optJSONArray(oldValue) == null) {
                                additionalParams.put(oldValue, new JSONArray());
                            }

                            String newValue = "newvalue".toUpperCase();
                            if (additionalParams.optJSONArray(newValue) == null) {
                                additionalParams.put(newValue, new JSONArray());
                            }

                            // Only the fact of a change is logged, as the fixed value UPDATED, not
                            // the criteria text itself.
                            additionalParams.getJSONArray(oldValue).put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTCRITERIA", "UPDATED", true));
                            additionalParams.getJSONArray(newValue).put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTCRITERIA", "UPDATED", true));
                        }
                    }
                }
                catch (DataAccessException e) {
                    LOGGER.log(Level.WARNING, "Error occurred while auditing criteria changes for reports", e);
                }
            }
        }
    }
}
