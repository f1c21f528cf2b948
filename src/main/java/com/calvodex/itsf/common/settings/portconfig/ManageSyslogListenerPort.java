package com.calvodex.itsf.common.settings.portconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.network.status.DeviceStatusValidator;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to manage port pairs used to listen to syslog messages.
 * 
 */

public class ManageSyslogListenerPort {

    // Logger for this class.
    private static final Logger LOGGER = Logger.getLogger(ManageSyslogListenerPort.class.getName());

    /**
     * This method will validate the port whether it is in use or not.
     *
     * @param protocol
     * @param port
     * @return true if port works fine.
     */
    public static boolean checkPort(String protocol, int port) {
        // TLS runs over TCP, so it is probed as TCP. Every other value is probed as UDP. The
        // protocol must not be null.
        if ((protocol.equalsIgnoreCase("TCP")) || protocol.equalsIgnoreCase("TLS")) {
            return DeviceStatusValidator.checkTCPPortStatus(port);
        }
        return DeviceStatusValidator.checkUDPPortStatus(port);
    }

    /**
     * This method will check whether 6 or more ports are configured for the protocol.
     *
     * @param protocol
     * @return true if 6 or more ports are configured.
     */
    private static boolean isPortCountExceeded(String protocol) {
        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0);
        int portCount = ImplProvider.getDBUtilImpl().getCountInt("SysLogListenerPorts", criteria);
        return portCount >= 6;
    }

    /**
     * This method will handle add port update.
     *
     * @param id
     * @param port
     * @param protocol
     * @throws Exception
     */
    private static void handleImplPortAddAudit(Long id, int port, String protocol) throws Exception {
        // The ID passed here is the port row ID, not the mapping UNIQUE_ID returned by
        // addPortProtocolPair.
        ImplProvider.getLCUpdateImpl().handleUpdateRequest(new LCModifiedData(LCModifiedCategory.SYSLOG_PORTS, LCModifiedOperation.ADD, id));
        ImplProvider.getAuditImpl().portAddAudit(port, protocol);
    }

    /**
     * This method will handle delete port update.
     *
     * @param id
     * @param port
     * @param protocol
     * @throws Exception
     */
    private static void handleImplPortDeleteAudit(Long id, int port, String protocol) throws Exception {
        ImplProvider.getLCUpdateImpl().handleUpdateRequest(new LCModifiedData(LCModifiedCategory.SYSLOG_PORTS, LCModifiedOperation.DELETE, id));
        ImplProvider.getAuditImpl().portDeleteAudit(port, protocol);
    }

    /**
     * This method will handle enable/disable port update.
     *
     * @param portId
     * @param protocol
     * @param port
     * @param enable
     */
    public static void handleImplPortUpdate(Long portId, String protocol, int port, boolean enable) {
        // The sync request is sent before the audit. If it throws, no audit is recorded.
        ImplProvider.getLCUpdateImpl().handleUpdateRequest(new LCModifiedData(LCModifiedCategory.SYSLOG_PORTS,
                (enable) ? LCModifiedOperation.ENABLE : LCModifiedOperation.DISABLE, portId));
        if (enable) {
            ImplProvider.getAuditImpl().portEnableAudit(port, protocol);
        } else {
            ImplProvider.getAuditImpl().portDisableAudit(port, protocol);
        }
    }

    /**
     * This method will handle restart port update.
     *
     * @param portId
     * @param protocol
     * @param port
     */
    public static void handleImplPortRestart(Long portId, String protocol, int port) {
        ImplProvider.getLCUpdateImpl().handleUpdateRequest(new LCModifiedData(LCModifiedCategory.SYSLOG_PORTS, LCModifiedOperation.RESTART, portId));
        ImplProvider.getAuditImpl().portRestartAudit(port, protocol);
    }

    /**
     * This method will handle modify port update.
     *
     * @param portId
     * @param protocol
     * @param oldPort
     * @param newPort
     */
    public static void handleImplPortModify(Long portId, String protocol, int oldPort, int newPort) {
        ImplProvider.getLCUpdateImpl().handleUpdateRequest(new LCModifiedData(LCModifiedCategory.SYSLOG_PORTS, LCModifiedOperation.MODIFY, portId));
        ImplProvider.getAuditImpl().portModifyAudit(oldPort, newPort, protocol);
    }

    /**
     * This method is used to add port(UDP/TCP) which will listen to syslog messages.
     *
     * @param reqJsonObject
     * @return true if port is added successfully.
     * @throws BaseStatusCode
     */
    public static boolean checkAndAddSyslogListenerPort(JSONObject reqJsonObject) throws BaseStatusCode {
        try {
            int port = reqJsonObject.getInt("PORT");
            // With PROTOCOL absent the value is null, which fails in getDOByCoreProtocol and
            // surfaces as status 7431.
            String protocol = reqJsonObject.optString("PROTOCOL", null);
            String applicationProtocol = reqJsonObject.optString("APPLICATION_PROTOCOL", null);

            // check  port validity.
            if (!ITSFCommonUtil.isValidPort(port)) {
                throw BaseStatusCode.getBaseStatusCode(7955);
            }

            DataObject portDO = getDOByCoreProtocol(protocol);

            // check  port already configured or not
            if (isPortAlreadyConfigured(portDO, port)) {
                LOGGER.log(Level.INFO, "Skipping syslog listener port as it is already configured, Protocol : " + protocol + " ;Port : " + port);
                throw BaseStatusCode.getBaseStatusCode(7957);
            }

            // Check port count
            if (isPortCountExceeded(protocol)) {
                throw BaseStatusCode.getBaseStatusCode(7956);
            }
            // check port working or not
            if (!checkPort(protocol, port)) {
                throw BaseStatusCode.getBaseStatusCode(7954);
            }

            // add port protocol pair
            addPortProtocolPair(portDO, protocol, applicationProtocol, port, LCCommonDataProvider.getDefaultnativeCollectorID());
            LOGGER.log(Level.INFO, "Syslog listener port added, Protocol : " + protocol + " ;Port : " + port);

            // The row is found by protocol as well as port, because portDO may hold both TCP and
            // TLS rows for the same number. It reads the ID that the persistence update stored
            // into the row added above.
            Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PORT"), port, 0));
            Row portRow = portDO.getRow("SysLogListenerPorts", criteria);
            handleImplPortAddAudit((Long)portRow.get("ID"),port,  protocol);

            return true;
        }
        catch (BaseStatusCode e) {
            throw e;
        }
        catch (Exception e) {
            // Only the message and the first and last stack frames are logged, at FINE level. The
            // caller gets status 7431.
            StackTraceElement[] elements = e.getStackTrace();
            String error = e.getMessage() + " " + elements[0] + "..." + elements[elements.length - 1];
            LOGGER.log(Level.FINE, "Exception while adding a port" + error);
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * This method is used to add port(UDP/TCP) which will listen to syslog messages.
     *
     * @param appProtocol
     * @param protocol
     * @param port
     * @return true if port is added successfully.
     * @throws BaseStatusCode
     */
    public static boolean checkAndAddSyslogListenerPort(String appProtocol, String protocol, String port) throws BaseStatusCode {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APPLICATION_PROTOCOL", appProtocol);
            jsonObject.put("PROTOCOL", protocol);
            // The port stays a string. getInt on the JSON object parses numeric strings, and a
            // non-numeric one fails there and comes back as status 7431, not false.
            jsonObject.put("PORT", port);
            return checkAndAddSyslogListenerPort(jsonObject);
        }catch (BaseStatusCode e){
            throw e;
        }
        catch (Exception e) {
            StackTraceElement[] elements = e.getStackTrace();
            String error = e.getMessage() + " " + elements[0] + "..." + elements[elements.length - 1];
            LOGGER.log(Level.FINE, "Exception while adding a port" + error);
            return false;
        }
    }

    /**
     * This method is used to delete the port(UDP/TCP) which will listen to syslog messages.
     *
     * @param reqJsonObject
     * @return true if port is deleted successfully.
     */
    public static boolean deleteSyslogListenerPort(JSONObject reqJsonObject) throws BaseStatusCode {
        // Declared outside the try because the final return reads them.
        int validRows;   // Number of non-default rows.
        int disabledRows;   // Number of non-default ports that are disabled.
        try {
            JSONArray ids = reqJsonObject.getJSONArray("ID");
            if (ids == null || ids.length() <= 0) {
                // A missing ID array throws instead and ends in the generic catch, which also
                // returns false.
                return false;
            }
            Long[] portIDs = new Long[ids.length()];

            for (int index = 0; index < ids.length(); index++) {
                portIDs[index] = ids.getLong(index);
            }

            Criteria basecriteria = new Criteria(Column.getColumn("SysLogListenerPorts", "ID"), portIDs, 8);
            DataObject dataObject = PersistenceHandler.getPersistence().get("SysLogListenerPorts", basecriteria);

            // A size of -1 is treated as 0. The same rule applies to the counts below.
            int totalRows = dataObject.size("SysLogListenerPorts") == -1 ? 0 : dataObject.size("SysLogListenerPorts");

            Criteria validcriteria = basecriteria.and(Column.getColumn("SysLogListenerPorts", "ISDEFAULT"), Boolean.FALSE, 0);
            dataObject = PersistenceHandler.getPersistence().get("SysLogListenerPorts", validcriteria);
            validRows = dataObject.size("SysLogListenerPorts") == -1 ? 0 : dataObject.size("SysLogListenerPorts");
            if(validRows > 0) {
                for (Long portId : portIDs) {
                    // Each requested ID is looked up among the non-default rows. IDs that are
                    // default or unknown are skipped, so they get no sync update and no audit.
                    Row validrow = dataObject.getRow("SysLogListenerPorts", validcriteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "ID"), portId, 0)));
                    if(validrow != null)
                        handleImplPortDeleteAudit((Long)validrow.get("ID"), (Integer)validrow.get("PORT"), (String)validrow.get("PROTOCOL"));
                }
            }

            Criteria disabledcriteria = validcriteria.and(Column.getColumn("SysLogListenerPorts", "ENABLED"), Boolean.FALSE,0);
            dataObject = PersistenceHandler.getPersistence().get("SysLogListenerPorts", disabledcriteria);
            disabledRows = dataObject.size("SysLogListenerPorts") == -1 ? 0 : dataObject.size("SysLogListenerPorts");

            // Only non-default rows are deleted. The counts and the sync and audit calls above
            // must run first, because they read the rows this removes.
            PersistenceHandler.getPersistence().delete(validcriteria);

            LOGGER.log(Level.INFO, "Syslog Listener port removed, ID : " + Arrays.toString(portIDs));
            // When every requested ID is default or unknown, nothing is deleted, yet the removal
            // line above is still logged.
            if(validRows == 0){
                throw BaseStatusCode.getBaseStatusCode(7961);
            }
            // This is thrown after the non-default ports are already deleted, so the caller sees
            // an error even though part of the request was applied.
            if(totalRows > validRows){
                throw BaseStatusCode.getBaseStatusCode(7962);
            }
        }
        catch (BaseStatusCode e){
            throw e;
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        // The result is true only when at least one deleted port was enabled; deleting only
        // disabled ports returns false even though rows were removed.
        return validRows != disabledRows;
    }

    /**
     * This method is used to set the status of the port(UDP/TCP) which listen to syslog messages.
     *
     * @param reqJsonObject
     * @param enable
     * @return true if status is set to enable/disable.
     * @throws BaseStatusCode
     */
    public static boolean setSyslogListenerPortStatus(JSONObject reqJsonObject, boolean enable) throws BaseStatusCode, JSONException {

        Long[] portIds = getPortIds(reqJsonObject.getJSONArray("ID"));
        // A null result covers both an empty array and any ID that is not a number.
        if (portIds == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        try {
            // The loop stops at the first failing ID, and ports already processed keep their new
            // state.
            for (Long portId : portIds) {
                setSyslogListenerPortStatus(portId, enable);
            }
            return true;
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        }
    }

    /**
     * This method is used to set the status of the port(UDP/TCP) which listen to syslog messages.
     * @param protocol
     * @param port
     * @param enable
     * @return true if status is set to enable/disable.
     * @throws BaseStatusCode
     */
    public static boolean setSyslogListenerPortStatus(String protocol, int port, boolean enable) throws BaseStatusCode {

        try {
            DataObject dataObject = getDOByProtocolPort(protocol, port);
            // If no row matches, the failure surfaces as status 7432.
            Row row = dataObject.getFirstRow("SysLogListenerPorts");
            Long portId = (Long) row.get("ID");
            setSyslogListenerPortStatus(portId, enable);
            return true;
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * This method will enable or disable the port(UDP/TCP) which listen to syslog messages.
     *
     * @param portId
     * @param enable
     * @return true if status is set to enable/disable.
     * @throws BaseStatusCode
     */
    public static boolean setSyslogListenerPortStatus(Long portId, boolean enable) throws BaseStatusCode {
        try {
            DataObject dataObject = getDOByID(portId);
            Row row = dataObject.getFirstRow("SysLogListenerPorts");
            row.set("ENABLED", enable);
            dataObject.updateRow(row);
            // The sync update and audit run only after the database update succeeds. They run even
            // if the port was already in the requested state.
            PersistenceHandler.getPersistence().update(dataObject);

            handleImplPortUpdate(portId, (String) row.get("PROTOCOL"), (Integer) row.get("PORT"), enable);
            LOGGER.log(Level.INFO, "Syslog Listener port status enabled : " + enable + "ID : " + portId);
            return true;
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * This method is used to modify port number(UDP/TCP) of syslog listener port.
     *
     * @param reqJsonObject
     * @return true if status is set to modified.
     */
    public static boolean modifyPortSyslogListenerPort(JSONObject reqJsonObject) throws BaseStatusCode {

        try {
            Long id = reqJsonObject.getJSONArray("ID").getLong(0);
            // A missing or non-numeric PORT throws here and surfaces as status 7432.
            int newPort = Integer.parseInt(reqJsonObject.optString("PORT"));
            String protocol = reqJsonObject.optString("PROTOCOL");

            // check  port validity.
            if (!ITSFCommonUtil.isValidPort(newPort)) {
                throw BaseStatusCode.getBaseStatusCode(7955);
            }

            DataObject portDO = getDOByCoreProtocol(protocol);

            // check  port already configured or not
            if (isPortAlreadyConfigured(portDO, newPort)) {
                throw BaseStatusCode.getBaseStatusCode(7957);
            }

            //modify port number
            DataObject dataObject = getDOByID(id);
            Row row = dataObject.getFirstRow("SysLogListenerPorts");
            int oldPort = (Integer) row.get("PORT");
            row.set("PORT", newPort);
            dataObject.updateRow(row);

            PersistenceHandler.getPersistence().update(dataObject);

            handleImplPortModify(id, protocol, oldPort, newPort);

            return true;
        } catch (BaseStatusCode ex){
            throw ex;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    public static boolean isEnabledPort(Long id) {

        boolean enabled = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "ID"), id, 0);
            DataObject dataObject = PersistenceHandler.getPersistence().get("SysLogListenerPorts", criteria);
            Row confRow = dataObject.getFirstRow("SysLogListenerPorts");
            // Any failure, including no matching row, yields false.
            enabled = (Boolean) confRow.get("ENABLED");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return enabled;
    }

    public static boolean isEnabledPort(String protocol, int port) {

        boolean enabled = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PORT"), port, 0));
            DataObject dataObject = PersistenceHandler.getPersistence().get("SysLogListenerPorts", criteria);
            Row confRow = dataObject.getFirstRow("SysLogListenerPorts");
            enabled = (Boolean) confRow.get("ENABLED");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return enabled;
    }

    /**
     * This method is used to check whether Port is in builtIn/default/normal Port.
     * This method is also used to check whether Port is simply a registered Port.
     *
     * @param id
     * @param isInBuiltCheck used to check InBuilt Port.
     * @return true if the Port is InBuilt (or default, when isInBuiltCheck is false).
     */
    public static boolean isDefaultPort(long id, boolean isInBuiltCheck) {

        try {
            DataObject dataObject = getDOByID(id);
            Row row = dataObject.getFirstRow("SysLogListenerPorts");
            // An unknown ID gives false for both checks.
            if(row == null)
                return false;
            // Rows added as in-built here are always default too, so the default check is true for
            // them as well.
            if(isInBuiltCheck)
                return (Boolean) row.get("ISINBUILT");
            return (Boolean) row.get("ISDEFAULT");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * This method is used to check whether  port is already confgured.
     *
     * @param portDO
     * @param port
     * @return true if the port is configured or not.
     * @throws Exception
     */
    private static boolean isPortAlreadyConfigured(DataObject portDO, int port) throws Exception {
        // Only the port number is compared, because portDO is already filtered to the protocol
        // family.
        Iterator<?> itr = portDO.getRows("SysLogListenerPorts");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Integer rowPort = ((Integer) row.get("PORT"));
            if (rowPort.intValue() == port) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method must be return true when credentials are enabled for Application Protocol
     * @param applicationProtocol
     */
    public static boolean isCredentialsEnabled(String applicationProtocol) {
        // Matching is case-sensitive, and only "SNMP" returns true. A null argument throws,
        // because switch on a null String does.
        switch (applicationProtocol) {
            case "SNMP":
                return true;
            case "SYSLOG":
            default:
                return false;
        }

    }

    /**
     * This method is used to add the port and protocol pair.
     *
     * @param portDO
     * @return Primary key of newly added row.
     */
    public static long addPortProtocolPair(DataObject portDO, String protocol, String applicationProtocol, int port, long colID) throws Exception {
        return addPortProtocolPair(portDO, protocol, applicationProtocol, port, colID, false);
    }

    /**
     * This method is used to add the port and protocol pair.
     *
     * @param portDO
     * @param isInBuilt
     * @return Primary key of newly added row.
     */
    public static long addPortProtocolPair(DataObject portDO, String protocol, String applicationProtocol, int port, long colID, boolean isInBuilt) throws Exception {
        Row row;
        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PORT"), port, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0));
        row = portDO.getRow("SysLogListenerPorts", criteria);
        // An existing row with the same port and protocol is reused. Only a new row gets the
        // in-built and default flags.
        if (row == null) {
            // add a row when port do not exist
            row = new Row("SysLogListenerPorts");
            row.set("PROTOCOL", protocol);
            row.set("APPLICATION_PROTOCOL", applicationProtocol);
            row.set("PORT", port);
            if (isInBuilt) {
                row.set("ISINBUILT", true);
                row.set("ISDEFAULT", true);
            }
            portDO.addRow(row);
            PersistenceHandler.getPersistence().update(portDO);
        }
        //map row
        DataObject dObj = PersistenceHandler.getPersistence().constructDataObject();
        Row mapRow = new Row("SysLogListenerPortsCollectorMapping");
        mapRow.set("COLLECTOR_ID", colID);
        mapRow.set("STATUS", 0);
        // Reads the ID that the persistence update above filled in for a new row, or the stored ID
        // of a reused one.
        mapRow.set("ID", row.get("ID"));
        dObj.addRow(mapRow);
        PersistenceHandler.getPersistence().update(dObj);
        // The return value is the mapping row's UNIQUE_ID, not the port row's ID.
        return (Long) dObj.getFirstRow("SysLogListenerPortsCollectorMapping").get("UNIQUE_ID");
    }

    private static DataObject getDOByCoreProtocol(String protocol) throws Exception {
        Criteria criteria = null;
        // TCP and TLS share the TCP transport, so both are fetched and a port number used by one
        // counts as taken for the other. Any other protocol matches only its exact stored value.
        if ((protocol.equalsIgnoreCase("TCP"))
                || (protocol.equalsIgnoreCase("TLS"))) {
            String protocols[] = {"TCP", "TLS"};
            criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocols, 8);
        } else {
            criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0);
        }

        return PersistenceHandler.getPersistence().get("SysLogListenerPorts", criteria);
    }

    public static DataObject getDOByID(Long id) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "ID"), id, 0);
        return PersistenceHandler.getPersistence().get("SysLogListenerPorts", criteria);
    }

    public static DataObject getDOByProtocolPort(String protocol, int port) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PORT"), port, 0));
        return PersistenceHandler.getPersistence().get("SysLogListenerPorts", criteria);
    }

    /**
     * This method is used to get the default enabled port-protocol pair.
     *
     * @return the port pair.
     */
    public static PortPair getDefaultPortPair(Long colId) {
        int port = 514;
        String protocol = "UDP";

        try {
            Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "ENABLED"), true, 0);
            if (colId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "COLLECTOR_ID"), (colId), 0));
            }
            SelectQueryImpl query = getSelectQueryForListenerPorts(criteria);
            DataObject defaultDO = PersistenceHandler.getPersistence().get(query);
            // No sort order is set, so with several enabled ports the pair returned is whichever
            // row the query yields first. 514/UDP, the standard syslog port, is kept when nothing
            // matches or the query fails.
            if (!defaultDO.isEmpty()) {
                Row row = defaultDO.getFirstRow("SysLogListenerPorts");
                port = (Integer) row.get("PORT");
                protocol = (String) row.get("PROTOCOL");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        return (new PortPair(port, protocol));
    }

    public static void resetPortStatus() {

        try {
            // A null criteria selects every port joined to its mappings. All mapping STATUS values
            // are reset to 0 in a single update.
            SelectQueryImpl query = getSelectQueryForListenerPorts(null);
            DataObject updateDo = PersistenceHandler.getPersistence().get(query);
            Iterator<?> itr = updateDo.getRows("SysLogListenerPortsCollectorMapping");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set("STATUS", 0);
                updateDo.updateRow(row);
            }
            PersistenceHandler.getPersistence().update(updateDo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Reset port failed. " + e.getMessage(), e);
        }
    }

    private static Long[] getPortIds(JSONArray ids){
        try {
            // Returns null for an empty array or for any element that cannot be read as a long.
            if (ids == null || ids.length() <= 0) {
                return null;
            }

            Long portIDs[] = new Long[ids.length()];
            for (int index = 0; index < ids.length(); index++) {
                portIDs[index] = ids.getLong(index);
            }
            return portIDs;
        }catch(Exception ex){
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        return null;
    }

    public static JSONArray getAllPorts(){
        JSONArray ports = new JSONArray();
        // An empty array is returned when the adapter declines or the query fails.
        if(ImplProvider.getPortConfigImpl().getAllPorts()) {

            try {

                SelectQueryImpl query = getSelectQueryForListenerPorts(new Criteria(Column.getColumn("SysLogListenerPorts", "ENABLED"), Boolean.TRUE, 0));
                DataObject updateDo = PersistenceHandler.getPersistence().get(query);

                Iterator<?> listrItr = updateDo.getRows("SysLogListenerPorts");
                Iterator<?> mappingItr = updateDo.getRows("SysLogListenerPortsCollectorMapping");
                // Port rows and mapping rows are paired by position, and the loop stops as soon as
                // either runs out.
                while(listrItr.hasNext() && mappingItr.hasNext()){
                    JSONObject jPort = new JSONObject();
                    Row listrRow = (Row) listrItr.next();
                    Row mappingRow = (Row) mappingItr.next();

                    jPort.put("PORT", listrRow.get("PORT"));
                    jPort.put("PROTOCOL", listrRow.get("PROTOCOL"));
                    jPort.put("APPLICATION_PROTOCOL", listrRow.get("APPLICATION_PROTOCOL"));
                    jPort.put("STATUS", mappingRow.get("STATUS"));
                    ports.put(jPort);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Get all ports failed. " + e.getMessage());
            }
        }
        return ports;
    }

    public static SelectQueryImpl getSelectQueryForListenerPorts(Criteria criteria) {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SysLogListenerPorts"));
        selectQuery.addJoin(new Join("SysLogListenerPorts", "SysLogListenerPortsCollectorMapping", new String[]{"ID"},
                new String[]{"ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPorts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("SysLogListenerPortsCollectorMapping", "*"));
        // A null criteria leaves the query unfiltered.
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }

    public static long getListeningPortsCount(Object collectorID) {
        Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "COLLECTOR_ID"),collectorID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), "TLS", 1));
        SelectQueryImpl selectQuery = ManageSyslogListenerPort.getSelectQueryForListenerPorts(criteria);
        try {
            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            // This counts mapping rows, so a port mapped to several collector rows is counted once
            // per row. The result is 0 when the query fails.
            long portsCount = dObj.size("SysLogListenerPortsCollectorMapping");
            return portsCount;
        } catch(DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting Ports count for Collector {0}", e.getMessage());
        }
        return 0;
    }

}
