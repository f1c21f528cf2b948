/*
 * Handles the threat-analytics plugin's indicator lookup, its server configuration actions
 * selected by OPERATION, and its schedule-data read. The lookup checks the license, the stored
 * token and the server state before it calls the provider API. It then parses the popup data and
 * adds a whitelist flag to the response. Configuration changes and the token check go through
 * L3CThreatAnalyticsConfigHandler, and schedule details come from
 * L3CThreatAnalyticsConfigDataProvider. Failures surface as BaseStatusCode values, and the shared
 * ConnectionUtils.updateAccessKey flag decides both the code for connection errors and the
 * invalid-key marker in schedule data.
 */
package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.api.L3CThreatAnalyticsProviderAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.api.L3CThreatAnalyticsResponseParser;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsActionInterface;
import com.calvodex.itsf.common.threat.analytics.breach.util.ThreatBreachUtil;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.ConnectionUtils;

import java.io.IOException;
import java.net.URI;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state beyond the logger; the token, the schedule and the access-key flag live in static
 * helpers, so every instance sees the same configuration.
 */
public class L3CThreatAnalyticsActionHandler implements ThreatAnalyticsActionInterface {

    public static final Logger LOGGER = Logger.getLogger(L3CThreatAnalyticsActionHandler.class.getName());

    /**
     * The checks run in a fixed order, so a missing license is reported before a missing token, a
     * disabled server or an incomplete request. The request object is changed in place: it gets
     * the normalized source and INDICATOR_TYPE before it is sent with the license ID.
     */
    @Override
    public JSONObject getThreatAnalysisData(JSONObject reqJsonObject) throws BaseStatusCode {
        JSONObject responseJson;
        try {
            if (!ThreatIntegrationDataHandler.isPluginAvailableAndLicenseRegistered()) {
                throw BaseStatusCode.getBaseStatusCode(1110001);
            }
            if (!L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable() || L3CThreatAnalyticsConfigHandler.getAuthToken() == null) {
                throw BaseStatusCode.getBaseStatusCode(1111001);
            }
            if (!L3CThreatAnalyticsUtils.isServerEnabled()) {
                throw BaseStatusCode.getBaseStatusCode(1111004);
            }
            if (!reqJsonObject.has("THREAT_SOURCE") || !reqJsonObject.has("OPERATION_TYPE")) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            String indicatorValue = reqJsonObject.optString("THREAT_SOURCE");
            // The type is derived from the value itself, and later steps need it to match a
            // ThreatFeedType constant name.
            String indicatorType = L3CThreatAnalyticsUtils.getIndicatorType(indicatorValue);
            if (ThreatFeedType.URL.name().equalsIgnoreCase(indicatorType)) {
                reqJsonObject.put("THREAT_SOURCE", new URI(indicatorValue).normalize());
            }
            reqJsonObject.put("INDICATOR_TYPE", indicatorType);
            responseJson = L3CThreatAnalyticsProviderAPI.getL3CThreatAnalyticsData(reqJsonObject, LicenseHandler.getInstance().getLicenseID());
            L3CThreatAnalyticsResponseParser.parsePopupData(reqJsonObject, responseJson);    
            // Uses the raw value saved in indicatorValue, not the normalized URI. valueOf needs
            // the exact constant name, and any other type also ends as 1111017.
            ThreatSourceValue threatSourceValue = new ThreatSourceValue(ThreatFeedType.valueOf(indicatorType), indicatorValue);
            responseJson.put("IS_WHITELISTED", ThreatManagementAPI.isWhiteListed(threatSourceValue));
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception: ", e);
            // The same connection failure is reported as 1111005 while the shared updateAccessKey
            // flag is set, and as 1111002 otherwise.
            if (ConnectionUtils.updateAccessKey) {
                throw BaseStatusCode.getBaseStatusCode(1111005);
            } else {
                throw BaseStatusCode.getBaseStatusCode(1111002);
            }
        } catch (JSONException jsonException) {
            LOGGER.log(Level.SEVERE, "Exception: ", jsonException);
            throw BaseStatusCode.getBaseStatusCode(1111003);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1111017);
        }
        return responseJson;
    }

    /**
     * Returns null on every success. Only a CONFIGURE_SERVER whose test connection reports a
     * non-zero STATUS_CODE returns a body, and that body is the test response itself. A missing
     * OPERATION reaching the switch, or a required key read with getBoolean or getInt, throws an
     * exception that the last catch wraps in RuntimeException.
     */
    @Override
    public JSONObject configureThreatAnalyticsServer(JSONObject jsonObject) throws BaseStatusCode {
        try {
            String operation = jsonObject.optString("OPERATION", null);
            switch (operation) {
                case "CONFIGURE_SERVER":
                    String accessToken = jsonObject.optString("ACCESS_TOKEN");
                    // The token is tested before anything is stored, so a rejected token leaves
                    // the current configuration as it was.
                    final JSONObject testConnectionResp = L3CThreatAnalyticsConfigHandler.testConnection(accessToken);
                    if (testConnectionResp == null) {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    } else if ("0".equals(testConnectionResp.optString("STATUS_CODE"))) {
                        // If the default server reports enabled through TAXIIServerUtils, it is
                        // toggled on again through the config handler.
                        if (TAXIIServerUtils.isServerEnabled(ThreatConstants.DEFAULT_SERVER_ID)) {
                            ThreatManagementConfigHandler.toggleServer(ThreatConstants.DEFAULT_SERVER_ID, true);
                        }
                        // The cached URI and the token-availability state are cleared before the
                        // new token is saved.
                        ThreatAnalyticsAgentConstants.clearURI();
                        L3CThreatAnalyticsConfigHandler.clearIsAuthTokenAvailable();
                        L3CThreatAnalyticsConfigHandler.setAuthToken(accessToken);
                        if(jsonObject.optBoolean("CREATE_SCHEDULE")){
                            // Same arguments as UPDATE_SCHEDULE, in the order enabled, type,
                            // minutes, day and final flag: an enabled schedule of type 1, which
                            // the data provider reports for a DAILY calendar, at minute 0, with
                            // day 0 and the final flag false.
                            L3CThreatAnalyticsConfigHandler.updateSchedule(true, 1, 0, 0, false);
                            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.CONFIGURE, "AUDIT_CONFIGURE_ADVANCED_THREAT_ANALYTICS", ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName(), "ads.technician_audit.success.message").commitEntry();
                        } else {
                            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_ADVANCED_THREAT_ANALYTICS", ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName(), "ads.technician_audit.success.message").commitEntry();
                        }
                        // Both the configure path and the update path queue a poll task after the
                        // audit entry is written.
                        ThreatManagementAPI.addThreatAnalyticsPollTask();

                        // Add or remove config notification
                        JSONObject message = new JSONObject();
                        message.put("USE_CUSTOM_NO_DATA_TEXT", "ads.dashboard.tab.threatAnalytics_malicious_events.noDataAvailable");
                        ThreatBreachUtil.addOrRemoveConfigNotification(true, message);
                    } else {
                        return testConnectionResp;
                    }
                    break;
                case "ENABLE_DISABLE_SERVER":
                    // Required key; a missing value throws JSONException, and TRIGGER_SYNC is read
                    // with getBoolean only when enabling.
                    Boolean isScheduleEnabled = jsonObject.getBoolean("SCHEDULE_ENABLED");
                    L3CThreatAnalyticsConfigHandler.enableDisableSchedule(isScheduleEnabled);

                    // Add or remove config notification
                    JSONObject message = new JSONObject();
                    message.put("USE_CUSTOM_NO_DATA_TEXT", "ads.dashboard.tab.threatAnalytics_malicious_events.noDataAvailable");

                    // When enabling, the default server is toggled on and the notification is
                    // added only if TAXIIServerUtils already reports the default server enabled.
                    if (isScheduleEnabled) {
                        if (jsonObject.getBoolean("TRIGGER_SYNC")) {
                            ThreatManagementAPI.addThreatAnalyticsPollTask();
                        }
                        if (TAXIIServerUtils.isServerEnabled(ThreatConstants.DEFAULT_SERVER_ID)) {
                            ThreatManagementConfigHandler.toggleServer(ThreatConstants.DEFAULT_SERVER_ID, true);
                            ThreatBreachUtil.addOrRemoveConfigNotification(true, message);
                        }
                    } else {
                        // When disabling, the analytics server's poll tasks and action executor
                        // are always removed. The default server is switched off, and the
                        // notification removed, only when TAXIIServerUtils reports it disabled.
                        ThreatManagementAPI.removeServerPollTasks(ThreatConstants.THREAT_ANALYTICS_SERVER_ID);
                        ThreatActionExecutorServiceAPI.removeServerActionExecutor(ThreatConstants.THREAT_ANALYTICS_SERVER_ID);
                        if (!TAXIIServerUtils.isServerEnabled(ThreatConstants.DEFAULT_SERVER_ID)) {
                            ThreatManagementConfigHandler.toggleServer(ThreatConstants.DEFAULT_SERVER_ID, false);
                            ThreatBreachUtil.addOrRemoveConfigNotification(false, message);
                        }
                    }
                    break;
                case "DOWNLOAD_UPDATES_NOW":
                    // A manual download is refused with 7426 on a demo setup or on the admin
                    // server.
                    if (CommonUtil.isDemo() || ServerDetailsBean.getInstance().isAdminServer()) {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    } else {
                        ThreatManagementAPI.addThreatAnalyticsPollTask();
                    }
                    break;
                case "UPDATE_SCHEDULE":
                    // SCHEDULE_ENABLED, SCHEDULE_TYPE and SCHEDULE_TIME_MINUTES are required.
                    // DAY_OF_WEEK defaults to 0, and the final flag is true here, unlike the
                    // configure path.
                    L3CThreatAnalyticsConfigHandler.updateSchedule(jsonObject.getBoolean("SCHEDULE_ENABLED"), jsonObject.getInt("SCHEDULE_TYPE"), jsonObject.getInt("SCHEDULE_TIME_MINUTES"), jsonObject.optInt("DAY_OF_WEEK", 0), true);
                    break;
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Requires a stored token, or it throws 1111001, and supports only GET_SCHEDULE_DATA;
     * CLIENT_TIMEZONE must hold a TimeZone object or be absent.
     */
    @Override
    public JSONObject getThreatAnalyticsServerConfigData(JSONObject jsonObject) throws BaseStatusCode {
        JSONObject scheduleDetails;
        if (L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable() && L3CThreatAnalyticsConfigHandler.getAuthToken() != null) {
            String operation = jsonObject.optString("OPERATION", null);
            switch (operation) {
                case "GET_SCHEDULE_DATA":
                    scheduleDetails = L3CThreatAnalyticsConfigDataProvider.getScheduleDetails((TimeZone) jsonObject.opt("CLIENT_TIMEZONE"));
                    // optLong returns 0 when SYNC_STATUS is missing, so an empty schedule result
                    // also passes the "not 1" test. The key is marked invalid only when the server
                    // is enabled and the shared updateAccessKey flag is set.
                    if (L3CThreatAnalyticsUtils.isServerEnabled() && scheduleDetails.optLong("SYNC_STATUS") != 1 && ConnectionUtils.updateAccessKey) {
                        scheduleDetails.put("invalidAccessKey", true);
                    }
                    break;
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(1111001);
        }
        return scheduleDetails;
    }
}
