/*
 * Reads and writes the configuration row of FwMSSPReverseProxyConfig and starts or stops the proxy
 * server to match it. saveConfig first stops the running server and marks the row disabled. When
 * enabling, it then checks the port, writes protocol, port and the enabled flag, and calls
 * startMSSPReverseProxyServer, which rereads the row and hands it to the provider. Every result is
 * a JSON object with a STATUS code plus an sSTATUS or eSTATUS message key. A failed start stops
 * the server again and writes the row back to disabled.
 */
package com.calvodex.ads.fw.onpremise.mssp.reverseproxy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSSPReverseProxyHandler {

    private static final Logger OUT = Logger.getLogger("ADSLogger");

    public static JSONObject saveConfig(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
            // Stopping before the port check closes this proxy's own listener, so keeping the
            // current port does not fail as occupied. Disabling needs nothing beyond this step.
            MSSPReverseProxyHandler.stopMSSPReverseProxyServer();
            if (!isEnabled) {
                result.put("STATUS", "SUCCESS");
                result.put("sSTATUS", "ads.mssp.admin.reverseproxy.server_stop_success");
                return result;
            }
            // A missing or non-numeric PORT throws NumberFormatException and lands in the catch as
            // ERROR, with the row already left disabled by the stop above.
            int port = Integer.parseInt(request.getParameter("PORT"));
            if (!PersistenceUtil.isPortFree(port)) {
                result.put("STATUS", "PORT_OCCUPIED");
                result.put("eSTATUS", "ads.admin.reverseproxy.port_already_in_use");
                return result;
            }

            // The protocol is never taken from the request; the stored value is kept, and only
            // updateProtocol changes it. If the row cannot be read, getConfig returns an empty
            // object, getString throws, and the result is ERROR.
            String protocol = MSSPReverseProxyHandler.getConfig().getString("PROTOCOL");
            JSONObject config = new JSONObject();
            config.put("PROTOCOL", protocol);
            config.put("PORT", port);
            config.put("IS_ENABLED", true);
            // A null criteria puts no condition on the update, so it applies to the whole table.
            DBUtil.updateRow("FwMSSPReverseProxyConfig", (Criteria) null, config);
            return MSSPReverseProxyHandler.startMSSPReverseProxyServer();
        }
        catch (Exception e) {
            OUT.log(Level.INFO, "Exception in MSSPReverseProxyHandler.saveConfig()", e.getMessage());
            result.put("STATUS", "ERROR");
            result.put("eSTATUS", "ads.mssp.admin.reverseproxy.save_error");
            return result;
        }
    }

    /**
     * Copies each column of the first row into the JSON result. On any failure the exception is
     * logged and an empty or partly filled object is returned, so callers that use getString or
     * getInt can throw JSONException.
     */
    public static JSONObject getConfig() {
        JSONObject result = new JSONObject();
        try {
            Row row = DBUtil.getFirstRow("FwMSSPReverseProxyConfig", (Criteria) null, false);
            List<String> columnNames = row.getColumns();
            for (String column : columnNames) {
                result.put(column, row.get(column));
            }
        }
        catch (Exception e) {
            OUT.log(Level.INFO, "Exception in MSSPReverseProxyHandler.getConfig()", e.getMessage());
        }
        return result;
    }

    public static JSONObject startMSSPReverseProxyServer() {
        JSONObject result = new JSONObject();
        JSONObject proxyDetails = MSSPReverseProxyHandler.getConfig();
        try {
            // optBoolean yields false for a missing flag, so a missing row gives SUCCESS without
            // starting anything and without an sSTATUS key.
            if (proxyDetails.optBoolean("IS_ENABLED")) {
                MSSPReverseProxyProvider.startMSSPProxyServers(proxyDetails);
                result.put("sSTATUS", "ads.mssp.admin.reverseproxy.server_start_success");
            }
            result.put("STATUS", "SUCCESS");
        }
        catch (Exception e) {
            // Closes whatever the failed start left open before the row is marked disabled, so the
            // stored state and the listener agree.
            MSSPReverseProxyHandler.stopMSSPReverseProxyServer();
            OUT.log(Level.INFO, "Exception in MSSPReverseProxyHandler.startMSSPReverseProxyServer()", e.getMessage());
            MSSPReverseProxyHandler.enableDisableProxy(false);
            result.put("STATUS", "ERROR");
            result.put("eSTATUS", "ads.admin.reverseproxy.start_server_error");
        }
        return result;
    }

    /**
     * Switching protocol resets the port to its default; the same protocol keeps the port.
     * Example: stored http on 8080 with "HTTPS" gives https on 443, while "HTTP" in any case keeps
     * 8080. The server is not restarted here.
     */
    public static void updateProtocol(String newProtocol) {
        JSONObject config = MSSPReverseProxyHandler.getConfig();
        String oldProtocol = config.getString("PROTOCOL");
        int port = config.getInt("PORT");
        if (!oldProtocol.equalsIgnoreCase(newProtocol)) {
            port = newProtocol.equalsIgnoreCase("HTTP") ? 80 : 443;
        }
        config.put("PROTOCOL", newProtocol.toLowerCase());
        config.put("PORT", port);
        DBUtil.updateRow("FwMSSPReverseProxyConfig", (Criteria) null, config);
    }

    public static void enableDisableProxy(boolean isEnabled) {
        JSONObject config = MSSPReverseProxyHandler.getConfig();
        config.put("IS_ENABLED", isEnabled);
        DBUtil.updateRow("FwMSSPReverseProxyConfig", (Criteria) null, config);
    }

    public static void stopMSSPReverseProxyServer() {
        MSSPReverseProxyProvider.stopMSSPReverseProxyServer();
        // Only IS_ENABLED is passed to the update.
        DBUtil.updateRow("FwMSSPReverseProxyConfig", (Criteria) null, new JSONObject()
                                                                    .put("IS_ENABLED", false));
    }

}
