/*
 * Implements the threat analytics action contract for VirusTotal, delegating configuration to a
 * config handler fetched once from ThreatFactory. getThreatAnalysisData checks, in order, plugin
 * availability, a stored auth token and the server-enabled flag, each failure raising its own
 * status code, and only then dispatches on OPERATION to fetch object info. The two configuration
 * methods forward directly to the same config handler.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.action;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsActionInterface;
import com.calvodex.itsf.common.threat.analytics.virustotal.configuration.VirusTotalConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.virustotal.data.VirusTotalDataHandler;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class VirusTotalActionHandler implements ThreatAnalyticsActionInterface {
    /**
     * Resolved once when the class loads and shared by every call and instance.
     */
    private static final VirusTotalConfigHandlerInterface VIRUS_TOTAL_CONFIG_HANDLER_IMPL = ThreatFactory.getVirusTotalConfigHandler();

    @Override
    public JSONObject getThreatAnalysisData(JSONObject reqJsonObject) throws BaseStatusCode {
        if (!ThreatFactory.getThreatAnalyticsAdapterImpl().isThreatAnalyticsPluginAvailable()) {
            throw BaseStatusCode.getBaseStatusCode(1110001);
        } else if (VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isAuthTokenAvailable() && VIRUS_TOTAL_CONFIG_HANDLER_IMPL.getAuthToken() != null) {
            if (!VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isServerEnabled()) {
                throw BaseStatusCode.getBaseStatusCode(1112002);
            } else {
                // Only GET_VIRUSTOTAL_OBJECT_INFO is handled; any other operation name yields
                // 7427.
                String operation = reqJsonObject.optString("OPERATION", null);
                switch (operation) {
                    case "GET_VIRUSTOTAL_OBJECT_INFO":
                        if (reqJsonObject.has("THREAT_SOURCE")) {
                            // CLIENT_TIMEZONE and LOCALE must be stored as TimeZone and Locale
                            // objects; get throws JSONException if either key is absent.
                            return VirusTotalDataHandler.getVirusTotalObjectInfo(reqJsonObject.optString("THREAT_SOURCE"), (TimeZone) reqJsonObject.get("CLIENT_TIMEZONE"), (Locale) reqJsonObject.get("LOCALE"));
                        } else {
                            throw BaseStatusCode.getBaseStatusCode(7427);
                        }
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(1112001);
        }
    }

    @Override
    public JSONObject configureThreatAnalyticsServer(JSONObject reqJsonObject) throws BaseStatusCode {
        String operation = reqJsonObject.optString("OPERATION", null);
        switch (operation) {
            case "CONFIGURE_SERVER":
                // CONFIGURE_SERVER returns the handler's result, while TOGGLE_SERVER returns null.
                return VIRUS_TOTAL_CONFIG_HANDLER_IMPL.configureServer(reqJsonObject.optString("ACCESS_TOKEN"));
            case "TOGGLE_SERVER":
                // optBoolean gives false when SERVER_ENABLED is absent, so a missing flag disables
                // the server.
                VIRUS_TOTAL_CONFIG_HANDLER_IMPL.toggleServer(reqJsonObject.optBoolean("SERVER_ENABLED"));
                return null;
            default:
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public JSONObject getThreatAnalyticsServerConfigData(JSONObject reqJsonObject) throws BaseStatusCode {
        return VIRUS_TOTAL_CONFIG_HANDLER_IMPL.getConfigurationDetails(reqJsonObject);
    }
}
