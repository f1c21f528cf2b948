/*
 * Polls a third-party breach feed for the stored vendor monitoring entry and turns new breach
 * records into Darkweb-format logs. executeTask checks the license, loads the stored cursor
 * (client ID, last file name, alert and breach times, monitor ID), then calls getFeeds page by
 * page until the metadata reports no more objects, saving the cursor after every page. getFeeds
 * posts the cursor; validateResponse turns non-200 replies into BaseStatusCode errors, and
 * makeResponse splits the newline-delimited body into metadata plus records newer than the last
 * breach time. The catch blocks map each failure onto a polling status.
 */
package com.calvodex.ela.server.threat.analytics.breach;

import com.adventnet.la.LaUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.logcollection.OnpremLogProcessor;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.action.ThreatAnalyticsAgentConstants;
import com.calvodex.ela.server.threat.analytics.breach.util.ThreatBreachConfigUtil;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.util.ThreatInitUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.breach.data.ThreatBreachDataHandler;
import com.calvodex.itsf.common.threat.analytics.breach.processor.ConstellaLogProcessor;
import com.calvodex.itsf.common.threat.analytics.breach.util.ThreatBreachUtil;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps no per-run state of its own, so each run resumes from the stored monitoring info.
 */
public class ThreatBreachFeedScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(ThreatBreachFeedScheduler.class.getName());

    /**
     * Shared by executeTask and skipOrAddLog, so feed dates and processed log dates use one
     * pattern; executeTask resets its zone to the JVM default on every page.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        JSONObject params = new JSONObject();

        try {

            // Without the license the monitoring registration is removed by client ID and the run
            // returns without writing any polling status.
            if (!LicenseHandler.getInstance().isAdvanceThreatAnalyticsEnabled()) {
                LOGGER.log(Level.SEVERE, "Error while executing the task, ATA license is not enabled. Removing threat breach monitoring");

                JSONObject jsonObject = new JSONObject()
                        .put("CLIENT_ID", ThreatBreachDataHandler.getMonitoringInfo(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), false, new String[]{"CLIENT_ID"}).getString("CLIENT_ID"));

                ThreatFactory.getThreatBreachConfigHandler().removeDarkWebMonitoring(jsonObject, ThreatInitUtil.getLicenseID());
                return;
            }

            // Set before any fetch; every later exit path overwrites it with IDLE or a failure
            // status.
            ThreatBreachConfigUtil.safeUpdateThreatBreachFeedsStatus(ThreatServerStatus.POLLING.ordinal());

            params = ThreatBreachDataHandler.getMonitoringInfoWithFields(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), false, new String[]{"CLIENT_ID", "LAST_FILE_NAME", "LAST_ALERT_RECEIVED_TIME", "LICENSE_ID", "MONITOR_ID"});
            // With no stored monitoring row there is nothing to poll; this code gets no special
            // handling in the catch, so the status ends as POLLING_FAILED.
            if (params.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(1030010);
            }

            // Only the stored column changes; params keeps the old license ID for the rest of this
            // run.
            if (!params.optString("LICENSE_ID").equals(ThreatInitUtil.getLicenseID())) {
                LOGGER.log(Level.INFO, "License ID differs, Updating new license ID");
                ThreatBreachDataHandler.updateColumn(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), params.getString("CLIENT_ID"), "LICENSE_ID", ThreatInitUtil.getLicenseID());
            }

            // Paging restarts at 1 on every run, while the file name and times resume from the
            // stored values, each defaulting to 0 when absent.
            long startAt = 1;
            long lastFileName = params.optLong("LAST_FILE_NAME", 0);
            Long lastAlertReceivedTime = params.optLong("LAST_ALERT_RECEIVED_TIME", 0);
            long lastBreachTime = params.optLong("LAST_BREACH_TIME", 0);
            long monitorId = params.optLong("MONITOR_ID", 0);
            // One iteration per page: fetch, process, persist the cursor, and stop once
            // hasMoreObjects is false or missing.
            while (true) {
                // lastAlertReceivedTime is not reassigned inside the loop, so every page sends the
                // value read at the start; lastBreachTime is only used to filter records locally.
                JSONObject response = getFeeds(params.optString("CLIENT_ID"), startAt, lastFileName, lastAlertReceivedTime, lastBreachTime);

                JSONArray jsonArray = response.optJSONArray("response");

                // The first entry of the response is the paging metadata
                JSONObject metaData = (JSONObject) jsonArray.remove(0);

                OnpremLogProcessor logProcessor = new OnpremLogProcessor();
                DATE_FORMAT.setTimeZone(TimeZone.getDefault());
                for (Object obj : jsonArray) {
                    JSONObject jsonObj = new JSONObject(obj.toString());
                    String mail = jsonObj.getJSONObject("information").getString("email");

                    // Whitelisted emails are dropped entirely: they are neither logged nor allowed
                    // to advance lastBreachTime.
                    if (!ThreatManagementAPI.isWhiteListed(new ThreatSourceValue(ThreatFeedType.EMAIL, mail))) {
                        JSONObject log = ConstellaLogProcessor.processLog(new JSONObject(obj.toString()));

                        // DATE must match yyyy-MM-dd HH:mm:ss; a ParseException ends the run
                        // through the generic catch, after earlier pages were already saved.
                        Date indexTime = DATE_FORMAT.parse(log.getString("DATE"));

                        JSONObject mandatoryFields = logProcessor.setRequiredFields(LogFormats.DARKWEB.getFormatName(), indexTime, LogFormats.DARKWEB.getFormatName(), log.toString(), null, String.valueOf(LaUtil.getHostID("Darkweb")), null, null);

                        // Fields from setRequiredFields overwrite any same-named keys of the
                        // processed log.
                        for (String key : mandatoryFields.keySet()) {
                            log.put(key, mandatoryFields.get(key));
                        }
                        logProcessor.processLog(log);

                        // Ends up as the time of the last processed record in response order, not
                        // necessarily the latest one, and is stored as the next run's filter
                        // threshold.
                        lastBreachTime = indexTime.getTime();

                    }
                }

                // Missing metadata values fall back to false and 0, which ends the loop and stores
                // 0 as the last file name.
                boolean hasMoreObjects = metaData.optBoolean("hasMoreObjects");
                startAt = metaData.optLong("startAt");
                lastFileName = metaData.optLong("lastFileName");

                // Writing the cursor after each page keeps earlier pages' progress if a later page
                // fails.
                ThreatBreachDataHandler.updateColumn(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), params.getString("CLIENT_ID"), "LAST_ALERT_RECEIVED_TIME", System.currentTimeMillis());
                ThreatBreachDataHandler.updateColumn(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), params.optString("CLIENT_ID"), "LAST_FILE_NAME", lastFileName);
                ThreatBreachDataHandler.updateMonitoringFieldsColumn(monitorId, "LAST_BREACH_TIME", lastBreachTime);
                if(!hasMoreObjects) {
                    break;
                }
            }
            ThreatBreachConfigUtil.safeUpdateThreatBreachFeedsStatus(ThreatServerStatus.IDLE.ordinal());
        } catch (BaseStatusCode bsc) {
            // The status chosen here is written once at the end of the block; any code not matched
            // below stays POLLING_FAILED.
            int pollingStatus = ThreatServerStatus.POLLING_FAILED.ordinal();
            long statusCode = bsc.getOrgStatusCode();
            // validateResponse produces this code for feed code 10fbb0; it counts as an empty
            // poll, so the status returns to IDLE and the alert time is still refreshed.
            if (statusCode == 1113008L) {
                pollingStatus = ThreatServerStatus.IDLE.ordinal();
                try {
                    ThreatBreachDataHandler.updateColumn(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId(), params.getString("CLIENT_ID"), "LAST_ALERT_RECEIVED_TIME", System.currentTimeMillis());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while Updating Last Alert Received Time ", e);
                }
                LOGGER.log(Level.INFO, "No new breach data available");
            } else {

                // The codes validateResponse maps from TA106 to TA109 only mark the poll
                // unauthorized; monitoring is left in place.
                if (statusCode == 1110004 || statusCode == 1110003 || statusCode == 1110005 || statusCode == 1110006) {
                    pollingStatus = ThreatServerStatus.POLLING_FAILED_UNAUTHORIZED.ordinal();
                } else if (statusCode == 1113005L) {
                    pollingStatus = ThreatServerStatus.POLLING_FAILED_UNAUTHORIZED.ordinal();

                    LOGGER.log(Level.SEVERE, "Since, Client not found in L3C, removing the dark web monitoring");
                    try {
                        ThreatFactory.getThreatBreachConfigHandler().removeDarkWebMonitoring(params, ThreatInitUtil.getLicenseID());
                        ThreatBreachUtil.disableDevice();
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Failed to removed dark web monitoring, error:", ex);
                    }
                }

                LOGGER.log(Level.SEVERE, "Error while Fetching Feeds/Alerts from L3C Server, error:", bsc);
            }

            ThreatBreachConfigUtil.safeUpdateThreatBreachFeedsStatus(pollingStatus);
        } catch (Exception e) {
            ThreatBreachConfigUtil.safeUpdateThreatBreachFeedsStatus(ThreatServerStatus.POLLING_FAILED.ordinal());
            LOGGER.log(Level.SEVERE, "Error while Fetching Feeds/Alerts from L3C Server, error:", e);
        }

    }

    /**
     * Sends the cursor as one JSON string in the PARAMETERS form field plus the license ID;
     * lastBreachTime is never sent and only filters the parsed records.
     */
    public static JSONObject getFeeds(String clientId, long startAt, long lastFileName, Long lastReceivedTime, Long lastBreachTime) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        JSONObject params = new JSONObject();
        params.put("CLIENT_ID", clientId);
        params.put("START_AT", startAt);
        params.put("LAST_FILE_NAME", lastFileName);
        params.put("LAST_ALERT_RECEIVED_TIME", lastReceivedTime);

        nameValuePairs.add(new BasicNameValuePair("PARAMETERS", params.toString()));
        nameValuePairs.add(new BasicNameValuePair("LICENSEID", ThreatInitUtil.getLicenseID()));

        String uri = ThreatAnalyticsAgentConstants.getThreatAnalyticsBreachFeedsURI();
        LOGGER.log(Level.INFO, "retrieved: uri: " + uri);

        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
        HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
        validateResponse(httpResult);

        return makeResponse(httpResult, lastBreachTime);
    }

    /**
     * Returns only on 200; every other status throws. The code comes from the body's STATUS_CODE,
     * or from the HTTP status when the body is empty; unlisted codes are read as hexadecimal, so
     * an empty-bodied 404 gives "404", 0x404 = 1028, and a non-hex code throws
     * NumberFormatException instead.
     */
    private static void validateResponse(HttpUtils.HttpResult httpResult) throws BaseStatusCode {
        int status = httpResult.getStatus();
        if (status == HttpURLConnection.HTTP_OK) {
            return;
        }
        String content = httpResult.getContent();
        String statusCode;
        if (content.isEmpty()) {
            statusCode = String.valueOf(status);
        } else {
            JSONObject json = new JSONObject(content);
            statusCode = json.getString("STATUS_CODE");
        }

        switch (statusCode) {
            case "TA106": throw BaseStatusCode.getBaseStatusCode(1110004);
            case "TA107": throw BaseStatusCode.getBaseStatusCode(1110003);
            case "TA108": throw BaseStatusCode.getBaseStatusCode(1110005);
            case "TA109": throw BaseStatusCode.getBaseStatusCode(1110006);
            // Gives the same value the hexadecimal default would, since 0x10fbb0 = 1113008.
            case "10fbb0": throw BaseStatusCode.getBaseStatusCode(1113008);
            case "": throw BaseStatusCode.getBaseStatusCode(65535);
            default: throw BaseStatusCode.getBaseStatusCode(Integer.parseInt(statusCode, 16));
        }
    }

    /**
     * The first line holding a JSON object is kept unfiltered as the metadata at index 0, which
     * executeTask removes, so it must come before any array line; later objects and every element
     * of array lines pass through skipOrAddLog, and lines parsing to other values are ignored.
     */
    private static JSONObject makeResponse(HttpUtils.HttpResult httpResult, long lastBreachTime) throws Exception {
        JSONObject result = new JSONObject();
        String content = httpResult.getContent();
        String[] jsonParts = content.split("\\n");
        List<JSONObject> jsonObjectList = new ArrayList<>();

        boolean isMetaData = true;

        for (String part : jsonParts) {
            Object obj = new JSONTokener(part).nextValue();
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                if (isMetaData) {
                    jsonObjectList.add(jsonObject);
                    isMetaData = false;
                } else {
                    skipOrAddLog(jsonObject, lastBreachTime, jsonObjectList);
                }
            } else if (obj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) obj;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    skipOrAddLog(jsonObject, lastBreachTime, jsonObjectList);
                }
            }
        }
        // org.json stores the list as a JSONArray, which executeTask reads back with optJSONArray.
        result.put("response", jsonObjectList);
        return result;
    }

    /**
     * Keeps a record only if information.date exists and parses to a time strictly after
     * lastBreachTime; with a threshold of 0 every dated record passes, a record at exactly the
     * stored time is skipped, and a missing information object throws.
     */
    private static void skipOrAddLog(JSONObject jsonObject, long lastBreachTime, List<JSONObject> logs) throws ParseException {
        if (jsonObject.getJSONObject("information").has("date")) {
            String breachDate = jsonObject.getJSONObject("information").getString("date");
            long breachTimestamp = DATE_FORMAT.parse(breachDate).getTime();
            if (lastBreachTime < breachTimestamp) {
                logs.add(jsonObject);
            }
        }
    }

    /**
     * Has no body, so stopping the task does not interrupt a running poll loop.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
