/*
 * Handles the syslog listener ports of this server's collector for the port API. Add, delete and
 * default changes find a row by protocol and port and raise status 7961 when there is none. Status
 * and port changes are handed straight to ManageSyslogListenerPort. Adding a port also sets its
 * default flag, which needs the row to exist first.
 */
package com.calvodex.ela.server.common.config.ports;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.settings.portconfig.SyslogPortHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syslog listener ports of this server's collector, kept in SysLogListenerPorts through
 * ManageSyslogListenerPort. A port is named by "PROTOCOL" and "PORT"; one that is not configured
 * gives status 7961.
 */
public class OPSyslogPortHandlerImpl implements SyslogPortHandler {

    private static final Logger LOGGER = Logger.getLogger(OPSyslogPortHandlerImpl.class.getName());

    /**
     * The caller has already been authorised by the API layer, so authCreds are not read here.
     */
    @Override
    public boolean addPort(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // The request carries portInfo with port and protocol, plus an optional isDefault; a
        // missing port or protocol throws a JSONException.
        JSONObject portInfo = reqJsonObject.getJSONObject("portInfo");
        JSONObject portJson = new JSONObject();
        portJson.put("PORT", portInfo.getInt("port"));
        portJson.put("PROTOCOL", portInfo.getString("protocol"));
        portJson.put("APPLICATION_PROTOCOL", "SYSLOG");
        ManageSyslogListenerPort.checkAndAddSyslogListenerPort(portJson);
        // setDefaultPort finds the row by the PROTOCOL and PORT just added, so it must run after
        // the add. ISDEFAULT is written even when isDefault is false.
        return setDefaultPort(portJson, portInfo.optBoolean("isDefault", false), responseBuilder);
    }

    @Override
    public void deletePort(JSONObject reqJsonObject, boolean isFromAPI) throws Exception {
        // The row's ID is passed as a one-element "ID" array, the form deleteSyslogListenerPort
        // takes. A port that is not configured fails in getPortDO with 7961.
        Row row = getPortDO(reqJsonObject).getFirstRow("SysLogListenerPorts");
        ManageSyslogListenerPort.deleteSyslogListenerPort(new JSONObject().put("ID", new JSONArray().put(row.get("ID"))));
    }

    @Override
    public boolean setPortStatus(JSONObject reqJsonObject, boolean isEnabled, ResponseBuilder responseBuilder)
            throws BaseStatusCode, DataAccessException {
        // No lookup happens here first, so the result for an unknown port depends on
        // ManageSyslogListenerPort.
        return ManageSyslogListenerPort.setSyslogListenerPortStatus(reqJsonObject.getString("PROTOCOL"),
                reqJsonObject.getInt("PORT"), isEnabled);
    }

    @Override
    public boolean setDefaultPort(JSONObject reqJsonObject, boolean isDefaultPort, ResponseBuilder responseBuilder)
            throws BaseStatusCode {
        try {
            DataObject dataObject = getPortDO(reqJsonObject);
            Row row = dataObject.getFirstRow("SysLogListenerPorts");
            row.set("ISDEFAULT", isDefaultPort);
            dataObject.updateRow(row);
            PersistenceHandler.getPersistence().update(dataObject);
            LOGGER.log(Level.INFO, "Syslog listener port default : " + isDefaultPort + " ID : " + row.get("ID"));
            return true;
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * Moves the port of the row "ID" (an array of one) to "PORT", as the settings page does.
     */
    @Override
    public boolean updatePort(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // The whole request is passed as it is.
        return ManageSyslogListenerPort.modifyPortSyslogListenerPort(reqJsonObject);
    }

    /**
     * Shared lookup for delete and default changes. Returning only non-empty objects lets callers
     * use getFirstRow without a null check.
     */
    private static DataObject getPortDO(JSONObject reqJsonObject) throws Exception {
        DataObject dataObject = ManageSyslogListenerPort.getDOByProtocolPort(reqJsonObject.getString("PROTOCOL"),
                reqJsonObject.getInt("PORT"));
        if (dataObject.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(7961);
        }
        return dataObject;
    }
}
