/*
 * Static helpers that persist server configuration: a one-column update of RASERVERCONFIG,
 * get-or-create routines for RASERVERCONFIG and DspServers rows, and a DNS name lookup by GUID.
 * addFAPServerConfigRow reads SERVER_ID and OBJECT_GUID from a DspServers row such as the one
 * addDSPSERVERSRow returns.
 */
package com.calvodex.dsp.riskanalysis.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAServerObjectUtil {

    private static Logger logger = Logger.getLogger(RAServerObjectUtil.class.getName());

    /**
     * The in-memory row is changed only after the update succeeds. On DataAccessException it keeps
     * its old value and -1 is returned instead of 1.
     */
    protected static int updateServerObject(Row computerObjRow, String columnName, Object value) {
        UpdateQuery up = new UpdateQueryImpl("RASERVERCONFIG");
        try {
            Criteria c = new Criteria(Column.getColumn("RASERVERCONFIG", "FILE_SERVER_ID"), computerObjRow.get("FILE_SERVER_ID"), 0);
            up.setCriteria(c);
            up.setUpdateColumn(columnName, value);
            CommonUtil.getPersistence().update(up);
            computerObjRow.set(columnName, value);
            return 1;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "cannot update row " + computerObjRow.toString(), e);
        }
        return -1;
    }

    /**
     * For an existing row, machineType is merged in as a factor only when it is absent: 2 with 3
     * becomes 6, while 6 with 3 is left alone and nothing is written. machineType must be nonzero,
     * since it is used as a divisor. A merge may switch a disabled server on when
     * checkIfServerCanBeEnabled allows it, but never switches one off.
     */
    public static Row addFAPServerConfigRow(Row dspServerRow, String computerName, int machineType, Long domainID) throws DataAccessException {
        Criteria serverConfigCriteria = new Criteria(Column.getColumn("RASERVERCONFIG", "FILE_SERVER_ID"), dspServerRow.get("SERVER_ID"), 0);
        DataObject serverConfigObj = CommonUtil.getPersistence().get("RASERVERCONFIG", serverConfigCriteria);
        Row fsConfigRow = null;
        if (!serverConfigObj.isEmpty()) {
            fsConfigRow = serverConfigObj.getFirstRow("RASERVERCONFIG");
            int existingmachineType = (int) fsConfigRow.get("MACHINE_TYPE");
            if (existingmachineType % machineType != 0) {
                fsConfigRow.set("MACHINE_TYPE", (existingmachineType * machineType));
                if (!(boolean) fsConfigRow.get("IS_ENABLED") && RAFileServerManager.getInstance().checkIfServerCanBeEnabled()) {
                    fsConfigRow.set("IS_ENABLED", true);
                }
                serverConfigObj.updateRow(fsConfigRow);
                CommonUtil.getPersistence().update(serverConfigObj);
            }
        } else {
            // A new row takes its ID and GUID from the DspServers row, its name and domain from
            // the arguments, and its IS_ENABLED value from checkIfServerCanBeEnabled.
            fsConfigRow = new Row("RASERVERCONFIG");
            fsConfigRow.set("FILE_SERVER_ID", dspServerRow.get("SERVER_ID"));
            fsConfigRow.set("SOURCE_ID", domainID);
            fsConfigRow.set("MESSAGE", "configuring server");
            fsConfigRow.set("OBJECT_GUID", dspServerRow.get("OBJECT_GUID"));
            fsConfigRow.set("SERVER_NAME", computerName);
            fsConfigRow.set("MACHINE_TYPE", machineType);
            if (RAFileServerManager.getInstance().checkIfServerCanBeEnabled()) {
                fsConfigRow.set("IS_ENABLED", true);
            } else {
                fsConfigRow.set("IS_ENABLED", false);
            }
            serverConfigObj.addRow(fsConfigRow);
            CommonUtil.getPersistence().update(serverConfigObj);
        }
        return fsConfigRow;
    }

    /**
     * A new DspServers row gets only the GUID before it is persisted; an existing one is returned
     * as found.
     */
    public static Row addDSPSERVERSRow(String objectGuid) throws DataAccessException {
        Row DSPSERVERSRow = null;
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

    /**
     * Returns DNS_NAME from the first matching DspComputerGeneralDetails row, or null when any
     * step throws, with only a message logged.
     */
    public static String getServerFQDN(String objectGUID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, 2);
            DataObject dataObject = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
            Row row = dataObject.getFirstRow("DspComputerGeneralDetails");
            return (String) row.get("DNS_NAME");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error while gettingg server fqdn");
        }
        return null;
    }

    public static void deleteFileServerConfiguration(Long serverID) {
    }
}
