/*
 * Dispatches dark web breach monitoring requests from the threat analytics layer. Reads go through
 * a breach config handler obtained from ThreatFactory. Configuration requests are routed by their
 * OPERATION string to domain validation, email OTP, OTP validation, removal, schedule update or an
 * immediate sync. Stored monitoring info for one fixed vendor id supplies the CLIENT_ID used for
 * remote reads and deletes. Failures surface as BaseStatusCode exceptions: configuration keeps a
 * specific code when one was raised, while the other two entry points turn every failure into code
 * 1.
 */
package com.calvodex.ela.server.threat.analytics.breach.handler;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.threat.analytics.breach.util.ThreatBreachConfigUtil;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.util.ThreatInitUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsActionInterface;
import com.calvodex.itsf.common.threat.analytics.breach.configuration.ThreatBreachConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.breach.data.ThreatBreachDataHandler;
import com.calvodex.itsf.common.threat.analytics.breach.util.ThreatBreachUtil;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ThreatBreachActionHandler implements ThreatAnalyticsActionInterface {

    private static final Logger LOGGER = Logger.getLogger(ThreatBreachActionHandler.class.getName());

    /**
     * Loads the stored CLIENT_ID for the fixed vendor and asks the remote service, through the
     * factory's config handler, for the current monitoring data under this server's license id.
     * The request JSON is not read, and any failure becomes code 1.
     */
    @Override
    public JSONObject getThreatAnalysisData(JSONObject requestJson) throws BaseStatusCode {

        try {
            ThreatBreachConfigHandlerInterface dataHandlerInterface = ThreatFactory.getThreatBreachConfigHandler();
            JSONObject monitoringInfo = ThreatBreachDataHandler.getMonitoringInfoWithFields(
                    ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),
                    false,
                    new String[]{"CLIENT_ID"});
            return dataHandlerInterface.retrieveDarkWebMonitoring(monitoringInfo, ThreatInitUtil.getLicenseID());
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Runs one configuration step chosen by OPERATION. UPDATE_SCHEDULE and SYNC_NOW return null on
     * success, and the other cases return a JSON result. A missing OPERATION puts null into the
     * string switch, which throws NullPointerException and ends as code 1.
     */
    @Override
    public JSONObject configureThreatAnalyticsServer(JSONObject request) throws BaseStatusCode {

        try {
            ThreatBreachConfigHandlerInterface dataHandlerInterface = ThreatFactory.getThreatBreachConfigHandler();
            String operation = request.optString("OPERATION", null);
            switch (operation) {
                case "VALIDATE_DOMAIN":
                    ThreatBreachUtil.validateDomain(
                            request.getJSONObject("data").optString("domain"));
                    // Reaching this line means validateDomain returned normally, so success is
                    // reported as STATUS_CODE 0.
                    return new JSONObject().put("STATUS_CODE", 0);

                case "CONFIGURE_EMAIL":
                    return ThreatBreachUtil.sendEmailOTP(
                            request.optString("EMAIL_ADDRESS"),
                            request.optBoolean("RESEND")
                    );

                case "VALIDATE_OTP":
                    JSONObject response = ThreatBreachUtil.validateOTPAndConfigure(request, LicenseHandler.getInstance().getLicenseID());
                    // Adds a readable message by resolving the numeric status from OTP validation
                    // as a status code and taking its display text in the default locale.
                    response.put("statusMsg", BaseStatusCode.getBaseStatusCode(response.getLong("status")).resolveDisplayText(I18NUtil.getDefaultLocale()).getDisplayText() );
                    return response;

                case "DELETE":
                    // The incoming request is replaced by one holding only the stored CLIENT_ID,
                    // so caller-supplied fields never reach the remote delete. getString throws if
                    // no CLIENT_ID is stored, which ends as code 1.
                    request = new JSONObject().put("CLIENT_ID", ThreatBreachDataHandler.getMonitoringInfo(
                            ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),
                            false,
                            new String[]{"CLIENT_ID"}
                    ).getString("CLIENT_ID"));
                    response = dataHandlerInterface.removeDarkWebMonitoring(request, ThreatInitUtil.getLicenseID());
                    // Only the inner response object goes back to the caller, without the
                    // top-level STATUS_CODE.
                    return response.getJSONObject("response");

                case "UPDATE_SCHEDULE":
                    int scheduleType = request.getInt("SCHEDULE_TYPE");
                    int scheduleTimeMinutes = request.getInt("SCHEDULE_TIME_MINUTES");
                    int scheduleDayOfWeek = request.getInt("DAY_OF_WEEK");

                    // All four inputs are read with getInt or getBoolean, so a missing key throws
                    // before any schedule change. The final true flag is passed only from this
                    // path; the config handler's calls pass false.
                    Boolean schedulestatus = ThreatBreachConfigUtil.updateSchedule(request.getBoolean("SCHEDULE_ENABLED"), scheduleType, scheduleTimeMinutes, scheduleDayOfWeek, true);

                    // A false result becomes code 1030036, which the BaseStatusCode catch below
                    // rethrows with the same code.
                    if (!schedulestatus) {
                        throw BaseStatusCode.getBaseStatusCode(1030036);
                    }
                    break;

                case "SYNC_NOW":
                    // Demo mode and the admin server may not sync; both get code 7426.
                    if (!CommonUtil.isDemo() && !ServerDetailsBean.getInstance().isAdminServer()){
                        // Status is set to POLLING before the scheduled task is moved forward, so
                        // the sync shows as in progress from the moment it is requested.
                        ThreatBreachConfigUtil.updateThreatBreachFeedsStatus(ThreatServerStatus.POLLING.ordinal());
                        PersistenceDBUtil.getScheduler().preponeTask(ThreatBreachConfigUtil.getThreatBreachScheduleID());
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                    break;

                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }

            return null;
        } catch (BaseStatusCode bsc) {
            // This catch comes before the generic one, so codes thrown above, such as 7427 for an
            // unknown operation, reach the caller instead of being flattened to 1.
            LOGGER.log(Level.SEVERE, "Exception while Configuring Threat Breach Monitoring", bsc);
            throw BaseStatusCode.getBaseStatusCode(bsc.getOrgStatusCode());
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Read-only lookups chosen by OPERATION. The single catch takes every exception, including the
     * 7427 thrown for an unknown operation, so callers only ever see code 1 from this method.
     */
    @Override
    public JSONObject getThreatAnalyticsServerConfigData(JSONObject requestJson) throws BaseStatusCode {
        try {
            String operation = requestJson.optString("OPERATION", null);
            JSONObject monitoringInfo;
            switch (operation) {
                case "GET_SERVER_DETAILS":
                    // Returns only the stored IS_ENABLED field for the fixed vendor.
                    monitoringInfo = ThreatBreachDataHandler.getMonitoringInfoWithFields(
                            ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),
                            false,
                            new String[]{"IS_ENABLED"}
                    );
                    return monitoringInfo;
                case "GET_SCHEDULE_DATA":
                    // CLIENT_TIMEZONE must already be a TimeZone object inside the JSON. An absent
                    // key passes null, and any other type fails the cast and ends as code 1.
                    return ThreatBreachConfigUtil.getScheduleDetails((TimeZone) requestJson.opt("CLIENT_TIMEZONE"));
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }
}
