/*
 * Talks to the remote breach monitoring service and mirrors its answers locally. Each remote call
 * posts a UTF-8 form with PARAMETERS (a JSON string), OPERATION (CONFIGURE, UPDATE, DELETE or GET)
 * and LICENSEID to one URI through an authorized connection. Configure and update always persist
 * the outcome for the fixed vendor in a finally block, and write a technician audit entry when the
 * status is accepted. Configure also enables the feeds schedule and marks feeds as yet to sync.
 * Removal tears down the local setup only after the service accepts the delete, and a separate
 * helper sends OTP mail once a mail server is configured.
 */
package com.calvodex.ela.server.threat.analytics.breach.handler;

import com.adventnet.la.util.Mailer;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.notification.ELAMailServerNotifier;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.action.ThreatAnalyticsAgentConstants;
import com.calvodex.ela.server.threat.analytics.breach.util.ThreatBreachConfigUtil;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.breach.configuration.ThreatBreachConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.breach.data.ThreatBreachDataHandler;
import com.calvodex.itsf.common.threat.analytics.breach.util.ThreatBreachUtil;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ThreatBreachConfigHandler implements ThreatBreachConfigHandlerInterface {

    private static final Logger LOGGER = Logger.getLogger(ThreatBreachConfigHandler.class.getName());

    /**
     * @param params Contains the Client ID and the monitoring data of the Client
     * @return Returns the Success or Failure Response from Log360Cloud
     */
    public JSONObject configureDarkWebMonitoring(JSONObject params, String licenseId) throws Exception {
        // These locals carry the outcome into the finally block and the return. Each catch
        // overwrites status, and isEnabled stays false unless the remote status is accepted.
        JSONObject response = new JSONObject();
        long status = 0;
        boolean isEnabled = false;

        // getString and getJSONObject throw if CLIENT_ID or data is missing. Because this happens
        // before the try, nothing is persisted in that case.
        final String clientId = params.getString("CLIENT_ID");
        // A fresh object limits what is sent to data and CLIENT_ID, whatever else params holds.
        JSONObject requestParam = new JSONObject();
        requestParam.put("data", params.getJSONObject("data"));
        requestParam.put("CLIENT_ID", clientId);

        // Validation runs outside the try, so an invalid client id or domain leaves the method
        // before the finally block can store anything.
        ThreatBreachUtil.validateClientId(clientId);
        ThreatBreachUtil.validateDomain(params.getJSONObject("data").optString("domain"));

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("PARAMETERS", requestParam.toString()));
            nameValuePairs.add(new BasicNameValuePair("OPERATION", "CONFIGURE"));
            nameValuePairs.add(new BasicNameValuePair("LICENSEID", licenseId));
            String uri = ThreatAnalyticsAgentConstants.getThreatAnalyticsBreachMonitoringURI();
            LOGGER.log(Level.INFO, "configureMonitoring: uri: " + uri);
            final HttpPost httpPost = new HttpPost(uri);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
            final HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
            if (!httpResult.isSuccess()) {
                // A non-success HTTP result is raised as HttpResponseException so its catch stores
                // the HTTP status as the monitoring status. For example, a 503 gives status 503
                // and a return of just {"status":503}, because response is still the empty object.
                throw new HttpResponseException(httpResult.getStatus(), "Log360Cloud connection failed with status: " + httpResult.getStatus());
            }
            response = new JSONObject(httpResult.getContent());

            // The top-level STATUS_CODE is compared with the string "0". Any other value goes to
            // processBaseStatusCode, and if that throws BaseStatusCode the catch below records its
            // original code.
            if(!response.get("STATUS_CODE").equals("0"))
            {
                ThreatBreachConfigUtil.processBaseStatusCode(response.get("STATUS_CODE").toString());
            }
            response = response.getJSONObject("response");
            status = response.getLong("status");
            // Both 0 and 1113004 count as enabled. Any other inner status is stored with isEnabled
            // false and brings no schedule, feed status or audit change.
            isEnabled = (status == 0 || status == 1113004);

            if (isEnabled) {
                // Enable the feeds schedule
                ThreatBreachConfigUtil.updateSchedule(true, 0, 0, 0, false);
                // Feed status is set after the schedule is enabled, recording that no sync has yet
                // run for this configuration.
                ThreatBreachConfigUtil.updateThreatBreachFeedsStatus(ThreatServerStatus.YET_TO_SYNC.ordinal());

                // Add Technician Audit Entry
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.CONFIGURE, "AUDIT_ENABLE_ADVANCED_THREAT_ANALYTICS", "Darkweb", "ads.technician_audit.success.message").commitEntry();
            }
        } catch (HttpResponseException ex) {
            // The HTTP status code itself becomes the stored monitoring status.
            LOGGER.log(Level.SEVERE, "Failed to configure threat breach monitoring for client:" + clientId + ", status:" + ex.getStatusCode() + ", error:", ex);
            status = ex.getStatusCode();
        } catch (BaseStatusCode bsc) {
            LOGGER.log(Level.SEVERE, "Failed to configure threat breach monitoring for client:" + clientId + ", status:" + bsc.getStatusCode() + ", error:", bsc);
            // The original code is stored, and processBaseStatusCode is called again with the
            // status code. If that call throws, the finally block still persists before the
            // exception leaves the method.
            status = bsc.getOrgStatusCode();
            ThreatBreachConfigUtil.processBaseStatusCode(bsc.getStatusCode());
        } catch (Exception ex) {
            // Any other failure falls back to the generic status, such as a body that is not JSON
            // or a reply without a response object.
            LOGGER.log(Level.SEVERE, "Failed to configure threat breach monitoring for client:" + clientId + ", error:", ex);
            status = 1113001; // generic error status
        } finally {
            // Runs on every path out of the try, so the stored record gets the submitted data plus
            // the last response, status and isEnabled even after a failure.
            ThreatBreachDataHandler.addOrUpdateMonitoringInfo(
                    ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),
                    clientId,
                    params.getJSONObject("data"),
                    response,
                    status,
                    isEnabled,
                    licenseId
            );
        }
        // Status is put on the returned object so callers can read it under status. This holds
        // even when the remote call failed and response is empty.
        return response.put("status", status);
    }

    /**
     * Same remote round trip and finally-block persistence as configure, but sends OPERATION
     * UPDATE. It skips client id and domain validation, changes no schedule or feed status, and
     * returns the response without adding status.
     */
    public JSONObject updateDarkWebMonitoring(JSONObject params, String licenseId) throws Exception {
        JSONObject response = new JSONObject();

        final String clientId = params.getString("CLIENT_ID");
        long status = 0;
        boolean isEnabled = false;

        JSONObject requestParam = new JSONObject();
        requestParam.put("data", params.getJSONObject("data"));
        requestParam.put("CLIENT_ID", clientId);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("PARAMETERS", requestParam.toString()));
            nameValuePairs.add(new BasicNameValuePair("OPERATION", "UPDATE"));
            nameValuePairs.add(new BasicNameValuePair("LICENSEID", licenseId));
            String uri = ThreatAnalyticsAgentConstants.getThreatAnalyticsBreachMonitoringURI();
            LOGGER.log(Level.INFO, "updateMonitoring: uri: " + uri);
            final HttpPost httpPost = new HttpPost(uri);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
            final HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
            // The body is parsed before the success check. An error body that is not JSON
            // therefore fails here and is stored with the generic status rather than the HTTP
            // code.
            response = new JSONObject(httpResult.getContent());
            if (!httpResult.isSuccess()) {
                throw new HttpResponseException(httpResult.getStatus(), "Log360Cloud connection failed with status: " + httpResult.getStatus());
            }
            if (!response.get("STATUS_CODE").equals("0")) {
                ThreatBreachConfigUtil.processBaseStatusCode(response.get("STATUS_CODE").toString());
            }
            response = response.getJSONObject("response");
            status = response.getLong("status");
            isEnabled = (status == 0 || status == 1113004);

            if (isEnabled) {
                // Add Technician Audit Entry
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_ENABLE_ADVANCED_THREAT_ANALYTICS", "Darkweb", "ads.technician_audit.success.message").commitEntry();
            }
        } catch (HttpResponseException ex) {
            LOGGER.log(Level.SEVERE, "Failed to configure threat breach monitoring for client:" + clientId + ", status:" + ex.getStatusCode() + ", error:", ex);
            status = ex.getStatusCode();
        } catch (BaseStatusCode bsc) {
            LOGGER.log(Level.SEVERE, "Failed to configure threat breach monitoring for client:" + clientId + ", status:" + bsc.getStatusCode() + ", error:", bsc);
            status = bsc.getOrgStatusCode();
            ThreatBreachConfigUtil.processBaseStatusCode(bsc.getStatusCode());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to configure threat breach monitoring for client:" + clientId + ", error,", ex);
            status = 1113001; // generic error status
        } finally {
            ThreatBreachDataHandler.addOrUpdateMonitoringInfo(
                    ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(),
                    clientId,
                    params.getJSONObject("data"),
                    response,
                    status,
                    isEnabled,
                    licenseId
            );
        }
        // After a failure this is the top-level reply or an empty object, because the switch to
        // the inner response happens only once both checks pass.
        return response;
    }

    /**
     * Sends OPERATION DELETE with params as given. Unlike configure and update, it lets HTTP
     * failures and other exceptions propagate to the caller. Local teardown runs only when the
     * top-level STATUS_CODE is 0 and the inner status is 0 or 1113005. Otherwise the raw reply is
     * returned and nothing local changes.
     */
    @Override
    public JSONObject removeDarkWebMonitoring(JSONObject params, String licenseId) throws Exception {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("PARAMETERS", params.toString()));
        nameValuePairs.add(new BasicNameValuePair("OPERATION", "DELETE"));
        nameValuePairs.add(new BasicNameValuePair("LICENSEID", licenseId));
        String uri = ThreatAnalyticsAgentConstants.getThreatAnalyticsBreachMonitoringURI();
        LOGGER.log(Level.INFO, "removeMonitoring: uri: " + uri);
        final HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
        final HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
        if (!httpResult.isSuccess()) {
            throw new HttpResponseException(httpResult.getStatus(), "Log360Cloud connection failed with status: " + httpResult.getStatus());
        }
        // The full reply is logged at INFO before any status check.
        JSONObject response = new JSONObject(httpResult.getContent());
        LOGGER.log(Level.INFO, "Removing dark web monitoring, response:" + response);

        // optLong returns 0 when the inner response has no status, and 0 counts as accepted in the
        // check below.
        long statusCode = response.optJSONObject("response").optLong("status");

        // Proceed only when the deletion returned an accepted status
        if (response.getInt("STATUS_CODE") == 0 && (statusCode == 0 || statusCode == 1113005)) {
            // Disable the feeds schedule
            ThreatBreachConfigUtil.updateSchedule(false, -1, -1, -1, false);
            // Teardown order: the schedule is turned off with -1 values, then feeds are marked
            // disabled, the stored record is disabled by client id and the device is disabled. The
            // dashboard notification and the audit entry come after these.
            ThreatBreachConfigUtil.updateThreatBreachFeedsStatus(ThreatServerStatus.DISABLED.ordinal());

            // Update monitoring info to disable state
            ThreatBreachDataHandler.disableMonitoring(params.optString("CLIENT_ID"));

            // Disable the device
            ThreatBreachUtil.disableDevice();

            // Remove the existing configuration notification
            JSONObject message = new JSONObject();
            // The message holds i18n keys and a settings route for the dashboard's no-data text
            // and help tooltip. It is handed over with false in the call below.
            message.put("USE_CUSTOM_NO_DATA_TEXT", "ads.dashboard.tab.threatAnalytics_darkweb.noDataAvailable");
            message.put("HELP_TOOLTIP_REDIRECT", "/index2.do?url=emberapp#/settings/threatmanagement/advanced-threat-analytics");
            message.put("HELP_TOOLTIP_TEXT", "ads.dashboard.tab.threatAnalytics_darkweb.noDataAvailable.desc");
            ThreatBreachUtil.addOrRemoveConfigNotification(false, message);

            // Add Technician Audit Entry
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_ENABLE_ADVANCED_THREAT_ANALYTICS", "Darkweb", "ads.technician_audit.success.message").commitEntry();

            // The success line is logged only when the whole teardown above finished without
            // throwing.
            LOGGER.log(Level.INFO, "Successfully removed dark web monitoring for clientId:" + params.optString("CLIENT_ID"));
        }
        return response;
    }

    public boolean removeDarkWebMonitoring(String clientId) {
        return false;
    }

    /**
     * @param params contains the client ID of the monitoring
     * @return the response from Log360Cloud
     * @throws IOException if the request fails
     */
    @Override
    public JSONObject retrieveDarkWebMonitoring(JSONObject params, String licenseId) throws IOException {

        // Posts OPERATION GET with params as the PARAMETERS JSON. The whole reply is returned,
        // top-level STATUS_CODE included, without checking it.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("PARAMETERS", params.toString()));
        nameValuePairs.add(new BasicNameValuePair("OPERATION", "GET"));
        nameValuePairs.add(new BasicNameValuePair("LICENSEID", licenseId));
        String uri = ThreatAnalyticsAgentConstants.getThreatAnalyticsBreachMonitoringURI();
        LOGGER.log(Level.INFO, "retrieved: uri: " + uri);
        final HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
        final HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
        if (!httpResult.isSuccess()) {
            throw new HttpResponseException(httpResult.getStatus(), "Log360Cloud connection failed with status: " + httpResult.getStatus());
        }
        JSONObject response = new JSONObject(httpResult.getContent());
        return response;
    }

    /**
     * The mail server check comes before building a Mailer. An unconfigured server fails with
     * 1113013, and a send that returns false fails with 1113009. On success nothing is returned;
     * to, fr and ms are passed to Mailer in that order with Boolean.FALSE.
     */
    public void sendEmailOTP(String to, String fr, String ms) throws Exception {
        if (!ELAMailServerNotifier.isMailConfigured()) {
            LOGGER.log(Level.SEVERE, "Mail Server Not Configured !!");
            throw BaseStatusCode.getBaseStatusCode(1113013);
        }
        Mailer mailer = new Mailer(to, fr, ms, Boolean.FALSE);
        if (!mailer.sendMail()) {
            LOGGER.log(Level.SEVERE, "Failed to send email OTP");
            throw BaseStatusCode.getBaseStatusCode(1113009);
        }

    }
}
