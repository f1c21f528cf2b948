/*
 * Each credential add, delete or edit is followed by a restart of the SNMP trap listener, so the
 * listener works with the changed credentials. Each override first calls the parent method, then
 * restartTrapServer, then returns a message key. If the parent method throws, no restart happens.
 * restartTrapServer finds the listener-port row whose application protocol is SNMP and restarts
 * that port only when it is enabled, and it turns any failure into a BaseStatusCode.
 */
package com.calvodex.ela.server.settings.snmp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SnmpHandler extends com.calvodex.itsf.common.settings.snmp.SnmpHandler {

    private static final Logger LOGGER = Logger.getLogger(SnmpHandler.class.getName());

    private void restartTrapServer() throws BaseStatusCode {
        try {
            /* Restart the SNMP trap listener, if enabled, so that credential changes take effect */
            Criteria snmpCriteria = new Criteria(Column.getColumn("SysLogListenerPorts", "APPLICATION_PROTOCOL"), "SNMP", QueryConstants.EQUAL);
            SelectQuery selectQuery = ManageSyslogListenerPort.getSelectQueryForListenerPorts(snmpCriteria);
            DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
            // Only the first SNMP listener row is used; if none matches, the resulting exception
            // is caught below and reported as a restart failure.
            Row listenerRow = dataObject.getFirstRow("SysLogListenerPorts");
            String protocol = (String) listenerRow.get("PROTOCOL");
            // PORT is unboxed from Integer, so a null column value throws here and ends up in the
            // catch.
            int port = (Integer)listenerRow.get("PORT");
            Long listenerId = (Long) listenerRow.get("ID");
            // A disabled SNMP port is left alone and counts as success, not as an error.
            if (ManageSyslogListenerPort.isEnabledPort(listenerId)) {
                ManageSyslogListenerPort.handleImplPortRestart(listenerId, protocol, port);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in restartTrapServer, exception details : ", ex);
            // Every exception becomes status code 1 with the restart-failure key, so the original
            // cause is only in the log.
            throw BaseStatusCode.getBaseStatusCode(1, "ember_listenerport_restart_failure");
        }
    }

    @Override
    public String addCredential(JSONObject request) throws BaseStatusCode {
        // If the restart fails after this call, the credential change has already been applied,
        // but the caller gets the failure status instead of the success key.
        super.addCredential(request);
        restartTrapServer();
        return "itsf.credential.add.success";
    }

    @Override
    public String deleteCredential(JSONObject request) throws BaseStatusCode {
        super.deleteCredential(request);
        restartTrapServer();
        return "itsf.credDeletedSuccessfully";
    }

    @Override
    public String editCredential(JSONObject request) throws BaseStatusCode {
        super.editCredential(request);
        restartTrapServer();
        return "itsf.credential.update.success";
    }
}
