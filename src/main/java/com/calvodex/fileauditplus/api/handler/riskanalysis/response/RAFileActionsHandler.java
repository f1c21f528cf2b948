/*
 * Moves or deletes the file behind a risk-analysis incident and replies with the outcome as JSON.
 * Each action looks up the incident's file name, location, server and source id. It then checks
 * through isServerDeleted that the server still has an RAServerConfig row, and asks
 * MoveAndDeleteWithImpersonationUtil to act on the file under that source id. When the util
 * reports no error, the matching incidents are updated with the operation details, and a
 * technician audit entry is written whether or not the action succeeded. Exceptions are caught and
 * printed, and the method still replies with a STATUS i18n key, the technician name and the
 * formatted time.
 */
package com.calvodex.fileauditplus.api.handler.riskanalysis.response;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.riskanalysis.response.RAResponseDEUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.MoveAndDeleteWithImpersonationUtil;
import com.calvodex.fap.common.server.util.NativeErrorCodeToResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RAFileActionsHandler {

    private static Logger logger = Logger.getLogger(RAFileActionsHandler.class.getName());
    private static volatile RAFileActionsHandler instance = null;

    public static RAFileActionsHandler getInstance() {
        if (instance == null) {
            synchronized(RAFileActionsHandler.class) {
                if (instance == null) {
                    instance = new RAFileActionsHandler();
                }
            }
        }
        return instance;
    }
    private RAFileActionsHandler() {
        //intentionally empty
    }
    
    public void moveFile(HttpServletRequest request, HttpServletResponse response) {
        // These are the defaults reported on failure; they change only when
        // NativeErrorCodeToResponse handles the returned errorCode or when the server has no
        // config row.
        String responseI18Key = "dsp.risk_analysis.reports.incident_details.fileactions.move.unable_to_move";
        String technicianI18nKey = "dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.move.unable_to_move";
        // This stays "unknown" if an exception occurs before the login name is read, for example
        // when DATA_OBJECT has no INCIDENT_ID and getString throws.
        String technicianName = "unknown";
        // The time is read once, so the incident update and the reply carry the same timestamp.
        Long currentTime = System.currentTimeMillis();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

            HashMap<String, String> incidentRecord = RAResponseDEUtil.getIncidentDataForFileActions(jsonData.getString("INCIDENT_ID"));
            
            // If the server is gone from RAServerConfig, the file is not touched and no audit
            // entry is written; only the status key changes.
            if (!isServerDeleted(incidentRecord.get("SERVER_NAME"))) {
                String filename = incidentRecord.get("FILE_NAME");
                String destpath = jsonData.getString("DEST_PATH");
                // Paths are joined by plain concatenation, so LOCATION and DEST_PATH must already
                // end with a separator: "/data/" plus "a.txt" gives "/data/a.txt", and DEST_PATH
                // "/archive/" gives "/archive/a.txt".
                String srcpath = incidentRecord.get("LOCATION") + filename;
                String fullDestPath = destpath + filename;
                // Long.parseLong throws on a null or non-numeric SOURCE_ID; the catch below
                // handles it, and the move and the audit entry are skipped.
                Long domainId = Long.parseLong(incidentRecord.get("SOURCE_ID"));
                technicianName = AuthUtil.getUserCredential().getLoginName();

                // A null map skips both the key mapping and the incident update but still reaches
                // the audit entry below.
                HashMap responseMap = MoveAndDeleteWithImpersonationUtil.getInstance().moveFile(srcpath, fullDestPath, domainId);

                if (responseMap != null) {
                    logger.log(Level.INFO, "Move response - " + responseMap);
                    String errorCode = (String) responseMap.get("errorCode");
                    NativeErrorCodeToResponse nativeErrorCodeHandler = NativeErrorCodeToResponse.MOVE;
                    // The mapping depends only on errorCode, not on errorOccurred, so a handled
                    // code replaces both the reply key and the audit key.
                    if(nativeErrorCodeHandler.isErrorCodeHandled(errorCode)){
                        responseI18Key = nativeErrorCodeHandler.getI18nKey(errorCode);
                        technicianI18nKey = nativeErrorCodeHandler.getI18nKeyTechnicianLog(errorCode);
                    } 
                    // Unboxing throws if errorOccurred is absent; the catch then swallows the
                    // exception and the audit entry is skipped.
                    if (!(Boolean) responseMap.get("errorOccurred")) {
                        JSONObject responseStatus = new JSONObject();
                        responseStatus.put("Operation", "Move");
                        responseStatus.put("Source Path", srcpath);
                        // The recorded destination is the folder DEST_PATH, not fullDestPath, and
                        // Time is stored as raw epoch milliseconds, unlike the formatted time in
                        // the reply.
                        responseStatus.put("Destination Path", destpath);
                        responseStatus.put("Technician Name", technicianName);
                        responseStatus.put("Time", currentTime);
                        // Incidents are matched here by file name and location, not by
                        // INCIDENT_ID.
                        RAResponseDEUtil.updateIncidents(incidentRecord.get("FILE_NAME"), incidentRecord.get("LOCATION"), responseStatus);
                    }
                }

                // This runs whether or not the move succeeded and logs technicianI18nKey, which
                // keeps the "unable to move" default unless the error code was mapped.
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.MOVE, technicianI18nKey, srcpath, destpath, null, null, "DATASECURITY PLUS", request);
            } else {
                responseI18Key = "dsp.risk_analysis.reports.incident_details.fileactions.move.file_server_deleted";
            }
        } catch (Exception e) {
            // The exception is only printed, and the reply below is still sent with whatever
            // status and technician name were set before the failure.
            e.printStackTrace();
        }
        JSONObject returnJsonObject = new JSONObject();
        returnJsonObject.put("STATUS", responseI18Key);
        returnJsonObject.put("TechnicianName", technicianName);
        returnJsonObject.put("Time", TimeUtil.formatDate(currentTime));
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    /**
     * Returns true only when the RAServerConfig query runs and finds no row for serverName; if the
     * query throws, the result stays false and the file action goes ahead.
     */
    private boolean isServerDeleted(String serverName) {
        boolean isDeleted = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RAServerConfig", "SERVER_NAME"), serverName, 0);
            DataObject dataObj  = CommonUtil.getPersistence().get("RAServerConfig", criteria);
            if (dataObj.isEmpty()) {
                isDeleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDeleted;  
    }
    
    /**
     * Follows the same flow as moveFile without a destination: the file is deleted under the
     * incident's source id, and the incident update and audit entry carry only the source path.
     */
    public void deleteFile(HttpServletRequest request, HttpServletResponse response) {
        String responseI18Key = "dsp.risk_analysis.reports.incident_details.fileactions.delete.unable_to_delete";
        String technicianI18nKey = "dsp.internal_audit.risk_analysis.reports.incident_details.fileactions.delete.unable_to_delete";
        String technicianName = "unknown";
        Long currentTime = System.currentTimeMillis();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

            HashMap<String, String> incidentRecord = RAResponseDEUtil.getIncidentDataForFileActions(jsonData.getString("INCIDENT_ID"));
            
            if (!isServerDeleted(incidentRecord.get("SERVER_NAME"))) {
                // The same concatenation rule as in moveFile applies, so LOCATION must end with a
                // separator before FILE_NAME is appended.
                String srcpath = incidentRecord.get("LOCATION") + incidentRecord.get("FILE_NAME");
                String filename = incidentRecord.get("FILE_NAME");
                Long domainId = Long.parseLong(incidentRecord.get("SOURCE_ID"));

                technicianName = AuthUtil.getUserCredential().getLoginName();

                HashMap responseMap = MoveAndDeleteWithImpersonationUtil.getInstance().deleteFile(srcpath, domainId);

                if (responseMap != null) {
                    logger.log(Level.INFO, "Delete response - " + responseMap);
                    String errorCode = (String) responseMap.get("errorCode");
                    NativeErrorCodeToResponse nativeErrorCodeHandler = NativeErrorCodeToResponse.DELETE;
                    if(nativeErrorCodeHandler.isErrorCodeHandled(errorCode)){
                        responseI18Key = nativeErrorCodeHandler.getI18nKey(errorCode);
                        technicianI18nKey = nativeErrorCodeHandler.getI18nKeyTechnicianLog(errorCode);
                    }
                    // As in moveFile, a missing errorOccurred throws here, the catch swallows it
                    // and no audit entry is written.
                    if (!(Boolean) responseMap.get("errorOccurred")) {
                        JSONObject responseStatus = new JSONObject();
                        responseStatus.put("Operation", "Delete");
                        responseStatus.put("Source Path", srcpath);
                        responseStatus.put("Technician Name", technicianName);
                        responseStatus.put("Time", currentTime);
                        RAResponseDEUtil.updateIncidents(incidentRecord.get("FILE_NAME"), incidentRecord.get("LOCATION"), responseStatus);
                    }
                }

                // The destination is null because a delete has no target path, and the entry is
                // written even when the delete failed.
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, technicianI18nKey, srcpath, null, null, null, "DATASECURITY PLUS", request);
            } else {
                responseI18Key = "dsp.risk_analysis.reports.incident_details.fileactions.delete.file_server_deleted";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply has the same shape as in moveFile: the STATUS key, the technician name and the
        // action time formatted by TimeUtil.
        JSONObject returnJsonObject = new JSONObject();
        returnJsonObject.put("STATUS", responseI18Key);
        returnJsonObject.put("TechnicianName", technicianName);
        returnJsonObject.put("Time", TimeUtil.formatDate(currentTime));
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
}
