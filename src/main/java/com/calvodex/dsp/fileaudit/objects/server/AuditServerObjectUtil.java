/*
 * Holds static database helpers for server configuration rows. updateServerObject writes a single
 * column for an AuditServerObject and mirrors the value into its cached row. addDspServerRow and
 * addFAPServerConfigRow get or create the DspServers and DspServerConfig rows that register a
 * server and accumulate its machine type as a product of primes. The cluster helpers build the
 * JSON payloads describing a cluster access point's profiles and shares and the access points
 * linked to a node. getServerFQDN supplies the DNS name that AuditServerObject caches.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.cluster.ClusterUtil;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.fap.common.server.AgentReportProfileActionEnum;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditServerObjectUtil {
    
     private static Logger logger = Logger.getLogger(AuditServerObjectUtil.class.getName());

    /**
     * Updates the single DspServerConfig row whose FILE_SERVER_ID matches the cached row, and
     * returns 1 on success or -1 on a DataAccessException.
     */
    protected static int updateServerObject(Row computerObjRow, String columnName, Object value) {
        UpdateQuery up = new UpdateQueryImpl("DspServerConfig");
        try {
            Criteria c = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), computerObjRow.get("FILE_SERVER_ID"), 0);
            up.setCriteria(c);
            up.setUpdateColumn(columnName, value);
            CommonUtil.getPersistence().update(up);
            // The in-memory row is changed only after the database update succeeds, so on failure
            // the cached row keeps the last persisted value.
            computerObjRow.set(columnName, value);
            return 1;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "cannot update row " + computerObjRow.toString(), e);
            return -1;
        }
    }

    /**
     * DspServerConfig.FILE_SERVER_ID takes its value from DspServers.SERVER_ID, so this row is
     * looked up or created using the server row from addDspServerRow.
     */
    public static Row addFAPServerConfigRow(Row dspServerRow, String computerName, int machineType, Long sourceID) throws DataAccessException {
        Criteria serverConfigCriteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), dspServerRow.get("SERVER_ID"), 0);
        DataObject serverConfigObj = CommonUtil.getPersistence().get("DspServerConfig", serverConfigCriteria);
        Row fsConfigRow = null;
        if (!serverConfigObj.isEmpty()) {
            fsConfigRow = serverConfigObj.getFirstRow("DspServerConfig");
            //below condition helps to update proper machine type
            int existingmachineType = (Integer) fsConfigRow.get("MACHINE_TYPE");
            // Multiplies a new prime factor into the existing type: an existing 2 with a new 3
            // becomes 6, while adding 3 to an existing 6 changes nothing and writes nothing. A
            // machineType of 0 throws ArithmeticException here.
            if((existingmachineType%machineType)!=0) {
                fsConfigRow.set("MACHINE_TYPE", existingmachineType* machineType);
                // Adding a machine type also re-enables a disabled server when FileServerManager
                // reports that another server can be enabled.
                if (!(Boolean) fsConfigRow.get("IS_ENABLED")) {
                    if (FileServerManager.getInstance().checkIfServerCanBeEnabled()) {
                        fsConfigRow.set("IS_ENABLED", true);
                        fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
                    }
                }
                serverConfigObj.updateRow(fsConfigRow);
                CommonUtil.getPersistence().update(serverConfigObj);
            }
        } else {
            fsConfigRow = new Row("DspServerConfig");
            fsConfigRow.set("FILE_SERVER_ID", dspServerRow.get("SERVER_ID"));
            fsConfigRow.set("SOURCE_ID", sourceID);
            fsConfigRow.set("MESSAGE", "configuring server");
            fsConfigRow.set("OBJECT_GUID", dspServerRow.get("OBJECT_GUID"));
            fsConfigRow.set("SERVER_NAME", computerName);
            fsConfigRow.set("MACHINE_TYPE", machineType);
            // New rows are enabled in these cases: a NAS type 13 that has a NAS license, a type 5
            // regardless of license, or any non-13 type when another server can be enabled. Every
            // other case, including 13 without a NAS license, is stored disabled with the
            // license-issue status.
            if (machineType == 13 && FileServerManager.getInstance().checkNASFileServerLicense()) {
                fsConfigRow.set("IS_ENABLED", true);
                fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
            } else if(machineType==5) {
                fsConfigRow.set("IS_ENABLED", true);
                fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
            } else if(machineType!=13 && FileServerManager.getInstance().checkIfServerCanBeEnabled()) {
            fsConfigRow.set("IS_ENABLED", true);
            fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
            } else {
                fsConfigRow.set("IS_ENABLED", false);
                fsConfigRow.set("STATUS", ConfigurationStatus.DISABLED_LICENSE_ISSUE.getValue());
            }
            serverConfigObj.addRow(fsConfigRow);
            CommonUtil.getPersistence().update(serverConfigObj);
        }
        return fsConfigRow;
    }
    public static Row addDspServerRow(String objectGuid) throws DataAccessException {
        Row DSPSERVERSRow = null;
        // Returns the existing DspServers row for this GUID, or creates and persists a new one
        // containing only the GUID.
        Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, 0);
        DataObject serversObj = CommonUtil.getPersistence().get("DspServers", criteria);
        if (serversObj.isEmpty()) {
            DSPSERVERSRow = new Row("DspServers");
            DSPSERVERSRow.set("OBJECT_GUID", objectGuid);
            serversObj.addRow(DSPSERVERSRow);
            CommonUtil.getPersistence().update(serversObj);
        } else {
            DSPSERVERSRow = serversObj.getRow("DspServers");
        }
        return DSPSERVERSRow;
    }
    public static JSONObject getClusterConf(Long sourceID, Long serverID, Boolean isServerEnabled) {
        JSONObject jobj = new JSONObject();
        // This lookup runs outside the try block, so its failures propagate to the caller, while
        // failures on the later keys are logged and the partially filled object is returned.
        JSONArray jArrray  = ServerUtil.getInstance().listToJSONArray(ReportProfileConfigurationManager.getInstance().getAssociatedReportProfileForSync(serverID, AuditProfileType.AUDIT_PROFILE));
         
        try {
            jobj.put("capServerID", serverID);
            jobj.put("auditProfiles", jArrray);
            JSONArray jAlertArrray  = ServerUtil.getInstance().listToJSONArray(ReportProfileConfigurationManager.getInstance().getAssociatedReportProfileForSync(serverID, AuditProfileType.ALERT_PROFILE));
            jobj.put("alertProfiles", jAlertArrray);
            jobj.put("ALL_CONFIGURED_SHARES", ServerUtil.getInstance().listToJSONArray(FAPSharesHandler.getMonitorObjects(serverID, 1, null, null, false)));
            // The ordinal of UPDATE_ALL is sent, so the receiving side depends on the enum's
            // declaration order.
            jobj.put("REPORT_PROFILE_ACTION", AgentReportProfileActionEnum.UPDATE_ALL.ordinal());
            jobj.put("IS_ENABLED", isServerEnabled);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting cluster conf");
        }
        return jobj;
    }
     public static JSONArray getClusterCAPDetails(Long serverID) {
        JSONArray capDetailsInfo = new JSONArray();
        // Produces one CAP_ID, CAP_NAME and DOMAIN_ID entry for each cluster access point linked
        // to the given node server; no linked points gives an empty array.
        ArrayList<Long> clusterCAPServerIDList = ClusterUtil.getClusterCAPsFromNodeServerID(serverID);
        for (Long clusterCAPID : clusterCAPServerIDList) {
            capDetailsInfo.put(getClusterInfo(clusterCAPID));
        }
        return capDetailsInfo;
    }
     private static JSONObject getClusterInfo(Long serverID) {
        JSONObject clusterInfo = new JSONObject();
        AuditServerObject capServer = FileServerManager.getInstance().getAuditComputerObject(serverID);
        clusterInfo.put("CAP_ID", capServer.getAuditServerID());
        clusterInfo.put("CAP_NAME", capServer.getAuditServerName());
        // DOMAIN_ID is filled from the source ID, not from getDomainID.
        clusterInfo.put("DOMAIN_ID", capServer.getSourceID());
        return clusterInfo;
    }
     public static String getServerFQDN(String objectGUID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, 2);
            DataObject dataObject = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
            // Takes DNS_NAME from the first matching row; any exception, including the lookup
            // finding no row, is logged and results in null.
            Row row = dataObject.getFirstRow("DspComputerGeneralDetails");
            return (String) row.get("DNS_NAME");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error while gettingg server fqdn");
            return null;
        }

    }
     public static void deleteFileServerConfiguration(Long serverID) {
    }
}
