/*
 * Reads records from one Creator report over its v2 HTTP API and passes each page of data to the
 * report's configured processor. The constructor loads a CreatorReportActionDetails for the report
 * id, which supplies the sync type, the last USN and the processor. The request URL is built once
 * from the app's owner name, the app link name and the report link name, then kept in url.
 * viewAllRecords loops: it builds a criteria parameter, calls viewRecords, classifies the reply
 * through CreatorAPIResponseConstants, and then either hands the data array to the processor,
 * repeats the request, or stops with isSuccess and message entries in the returned JSON object.
 */
package com.calvodex.dsp.framework.component.base.creator.app.report;

import com.calvodex.dsp.framework.component.base.creator.api.CreatorV2API;
import com.calvodex.dsp.framework.component.base.creator.app.CreatorApp;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants.CreatorAPIResponseConstants;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants.DataProcessorConstants;
import com.calvodex.dsp.framework.component.base.creator.function.TriConsumer;
import com.calvodex.dsp.framework.constants.DSPQueryConstants;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.utils.http.DspHttpParams;
import com.calvodex.dsp.framework.utils.http.DspHttpUtils.DspHttpResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CreatorReport {

    /**
     * Shared by every instance; messages go to the framework logger named in LoggerConstants.
     */
    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());

    /**
     * Filled lazily by generateURL and reused for every later call on this instance.
     */
    private String url;
    private CreatorApp creatorApp;
    private String reportLinkName;
    private long reportId;
    private String privateKey;
    private String processorClassName;
    private CreatorReportActionDetails creatorReportActionDetails;
    /**
     * Prepended to error logs so that they identify the report id and the link name.
     */
    private String prefixLoggerString;

    private CreatorReport() {

    }

    /**
     * Loads the report's sync settings from the database at once, so construction throws if that
     * lookup or the creation of the processor fails.
     */
    public CreatorReport(CreatorApp creatorApp, String reportLinkName, String privateKey, long reportId) throws Exception {
        this.reportId = reportId;
        this.creatorApp = creatorApp;
        this.reportLinkName = reportLinkName;
        this.privateKey = privateKey;
        creatorReportActionDetails = new CreatorReportActionDetails(reportId);
        this.prefixLoggerString = "Log for ReportID: " + reportId + " and ReportName: " + reportLinkName + " ,";
    }

    /**
     * Builds the URL only on first use; the template puts the owner name, app link name and report
     * link name at {0}, {1} and {2}.
     */
    private void generateURL() {
        if (url == null) {
            url = MessageFormat.format(DSPCreatorConstants.CREATOR_REPORT_URL.getValue(), this.creatorApp.getOwnerName(), this.creatorApp.getAppLinkName(), reportLinkName);
        }
    }

    /**
     * Sends the given parameter string unchanged with a GET; unlike the list form, it adds no
     * private link key.
     */
    public DspHttpResult viewRecords(String params) {
        generateURL();
        DspHttpResult httpResult = CreatorV2API.sendHttpRequest(url, params, DSPCreatorConstants.GET.getValue());
        return httpResult;
    }

    public DspHttpResult viewRecords(ArrayList<DspHttpParams> params) {
        generateURL();
        // The key is appended to the caller's own list, so the same list must not be passed to a
        // second call, or the key would be sent twice.
        DspHttpParams privateKeyParam = new DspHttpParams(DSPCreatorConstants.PRIVATELINK.getValue(), privateKey);
        params.add(privateKeyParam);
        DspHttpResult httpResult = CreatorV2API.sendHttpRequest(url, params, DSPCreatorConstants.GET.getValue());
        return httpResult;
    }

    /**
     * Passing null makes viewAllRecords page by USN rather than by a caller criteria.
     */
    public JSONObject viewAllRecords() throws Exception {
        return viewAllRecords(null);
    }

    /**
     * processResult gets its keys only on a failure or on a valid reply that has no data and asks
     * for no retry; pages that are processed successfully add nothing to it.
     */
    public JSONObject viewAllRecords(String criteria) throws Exception {
        String recordInfoLog = "Going to make api call for ViewRecords for report: " + reportLinkName + " with Sync Type: " + creatorReportActionDetails.getSyncType() + " with following criteria: ";

        JSONObject processResult = new JSONObject();
        ArrayList<DspHttpParams> params = new ArrayList<>();

        // Offset for criteria-based paging; it grows by 200 per request, so successive passes use
        // 1, 201, 401 and so on.
        int from = 1;

        // Helpers that write one string or boolean entry into the result object.
        final TriConsumer<JSONObject, String, String> putString = (jsonObjectTriConsumer, key, value) -> jsonObjectTriConsumer.put(key, value);
        final TriConsumer<JSONObject, String, Boolean> putBoolean = (jsonObjectTriConsumer, key, value) -> jsonObjectTriConsumer.put(key, value);
        boolean isMakeReq = false;
        do {
            String customCriteria;
            if (criteria != null) {
                // With a caller criteria, the current offset is appended to it and then advanced
                // for the next pass.
                customCriteria = criteria + DSPCreatorConstants.FROM.getValue() + DSPQueryConstants.GREATER_EQUAL.getValue() + from;
                from = from + 200;
            } else {
                // Without a criteria, only records whose USN is above the last stored USN are
                // requested; the value is read again on every pass, so a processor that calls
                // updateLastUsnNo moves this window forward.
                customCriteria = DSPCreatorConstants.USN_NO.getValue() + DSPQueryConstants.GREATER_THAN.getValue() + creatorReportActionDetails.getLastUsnNo();
            }

            logger.log(Level.INFO, recordInfoLog + customCriteria);
            addKeyToParam(params, DSPCreatorConstants.CRITERIA.getValue(), customCriteria, DSPQueryConstants.EQUAL.getValue());
            DspHttpResult httpResult = viewRecords(params);
            // A fresh list for the next pass, because viewRecords added the private key to the old
            // one.
            params = new ArrayList<>();

            // The body must be JSON with a code field, or parsing or validation throws out of this
            // method.
            JSONObject httpResultJSON = new JSONObject(httpResult.getResponseMsg());
            // Classifies the reply by HTTP status and Creator code; for example, 200 with 3000
            // gives VALID_AND_HAS_DATA_CODE, and any unlisted pair gives OTHER_CODE.
            CreatorAPIResponseConstants validationResult = CreatorAPIResponseConstants.validateResponse(httpResult.getResponseCode(), httpResultJSON);

            if (validationResult.isValid()) {
                if (validationResult.isHasData()) {
                    try {
                        JSONObject dataProcessResult = creatorReportActionDetails.getDataProcessor().processData(httpResultJSON.getJSONArray(DSPCreatorConstants.DATA.getValue()));
                        // The loop continues only while the processor reports success; on failure
                        // it stops and copies the processor's message into the result.
                        isMakeReq = dataProcessResult.getBoolean(DataProcessorConstants.IS_SUCCESS.getValue());
                        if (!isMakeReq) {
                            putBoolean.accept(processResult, DataProcessorConstants.IS_SUCCESS.getValue(), false);
                            putString.accept(processResult, DataProcessorConstants.MESSAGE.getValue(), dataProcessResult.getString(DataProcessorConstants.MESSAGE.getValue()));
                        }
                    } catch (Exception e) {
                        putBoolean.accept(processResult, DataProcessorConstants.IS_SUCCESS.getValue(), false);
                        putString.accept(processResult, DataProcessorConstants.MESSAGE.getValue(), "Exception while updating data in DB");
                        String msg = prefixLoggerString + "Exception while processing response data";
                        logger.log(Level.INFO, msg, e);
                    }
                } else if (validationResult.isMakeRequest()) {
                    // A valid reply that has no data but asks for a retry, such as 429 with 2955,
                    // triggers another request without processing anything.
                    isMakeReq = true;
                } else {
                    // A valid reply with neither data nor a retry, such as no records found, ends
                    // the loop as a success with the formatted message.
                    isMakeReq = false;
                    putBoolean.accept(processResult, DataProcessorConstants.IS_SUCCESS.getValue(), true);
                    putString.accept(processResult, DataProcessorConstants.MESSAGE.getValue(), validationResult.getMessage(httpResultJSON));
                }
            } else {
                // An invalid reply, OTHER_CODE included, ends the loop as a failure.
                isMakeReq = false;
                putBoolean.accept(processResult, DataProcessorConstants.IS_SUCCESS.getValue(), false);
                putString.accept(processResult, DataProcessorConstants.MESSAGE.getValue(), validationResult.getMessage(httpResultJSON));
            }
        } while (isMakeReq);

        return processResult;
    }

    /**
     * Appends one key, value and condition triple to the list passed in.
     */
    public void addKeyToParam(ArrayList<DspHttpParams> params, String key, String value, String condition) {
        params.add(new DspHttpParams(key, value, condition));
    }


    /**
     * Null until viewRecords has run once, because the URL is built lazily.
     */
    public String getReportURL() {
        return url;
    }
}
