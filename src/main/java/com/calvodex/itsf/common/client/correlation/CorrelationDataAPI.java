/*
 * Serves the correlation screens' client requests by reading a request through
 * ClientRequestHandler, checking it, asking CorrelationUtil, CorrelationFactory objects or other
 * data providers for the data, and writing the result as a JSON response. Every handler follows
 * the same sequence: wrap the servlet pair, set a JSON content type, read the user ID and the
 * "mTCall" parameter, reject the request with status 7426 if CorrelationUtil.isValidRequest
 * refuses it, then add one or more keyed values to a ResponseBuilder. Failures become status codes
 * in the body rather than exceptions to the caller. The response is written after the try block,
 * so a body is produced on success and on failure. Each handler returns null because the output
 * has already been written to the HttpServletResponse. The only shared state is the lazily created
 * singleton and the logger.
 */
package com.calvodex.itsf.common.client.correlation;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.alert.data.provider.AlertInformationDataRetriever;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.data.CorrelationCustomDataHandler;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no instance fields, so one shared instance can serve concurrent requests; each
 * call builds its own handler and builder.
 */
public class CorrelationDataAPI {
    private static final Logger LOGGER         = Logger.getLogger(CorrelationDataAPI.class.getName());
    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to threads that skip the synchronized block.
     */
    private static volatile CorrelationDataAPI instance = null;

    /**
     * The first null check avoids taking the class lock once the instance exists. The second
     * check, inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static CorrelationDataAPI getInstance() {
        if (instance == null) {
            synchronized (CorrelationDataAPI.class){
                if (instance == null) {
                    instance = new CorrelationDataAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the configured correlation rule named by RULE_ID in the JSON "params" parameter,
     * looked up with the caller's locale and user ID. This is the only handler that sets status
     * 7427 when "params" is absent, instead of leaving the response without data.
     */
    public String getConfiguredActions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // Read before validation, but it is not used until the user and operation have been
            // accepted.
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            // The gate shared by every handler: the user ID from the handler and the raw "mTCall"
            // request parameter must pass together, otherwise status 7426 is thrown into the catch
            // below.
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                // getLong throws a JSONException when RULE_ID is missing or not numeric, and that
                // exception ends up as status 7427 in the catch.
                responseBuilder.addKeyPair("RULE",
                        CorrelationUtil.getConfiguredCorrelationRule(Long.valueOf(requestJSONObject.getLong("RULE_ID")),
                                requestHandler.getLocale(),
                                userID));
            }
            else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        }
        catch (Exception e) {
            // This generic handler also catches the 7426 thrown by the validation step and
            // replaces it with 7427. A rejected request and a lookup failure therefore look the
            // same to the client.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Runs after either branch, so the client always receives a body. The status message is
        // resolved in the caller's locale just before the response is written.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Lists the correlation actions available in the caller's locale. It takes no "params" input.
     */
    public String collectActions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Set outside the try, unlike in the handlers that read "params". An exception here leaves
        // the method without writing a response.
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            responseBuilder.addKeyPair("ACTION_LIST", CorrelationUtil.getCorrelationActionList(requestHandler.getLocale()));
        }
        catch (Exception ex) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the properties of one action, identified by ACTION_ID in "params". When "params" is
     * absent, no key is added and no status is set.
     */
    public String getActionDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                responseBuilder.addKeyPair("ACTION_INFO", CorrelationUtil.getActionProperties(Long.valueOf(requestJSONObject.getLong("ACTION_ID")), requestHandler.getLocale()));
            }
        }
        catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the locale-specific total-condition data under TOTALCONDITION. Only validation is
     * needed first.
     */
    public String getTotalCondition(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            responseBuilder.addKeyPair("TOTALCONDITION", CorrelationUtil.getTotalCondition(requestHandler.getLocale()));
        }
        catch (Exception ex) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Delegates to the correlation adapter, which receives the whole request handler and can read
     * any request data it needs.
     */
    public String collectLeftPaneData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            JSONObject leftPaneData = CorrelationFactory.getCorrelationAdapter().getLeftPaneData(requestHandler);
            responseBuilder.addKeyPair("leftPaneData", leftPaneData);
        }
        catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns rule information for RULE_ID. The user ID is read again from the handler rather than
     * reusing the validated variable, so both reads come from the same handler.
     */
    public String collectCorrelationRuleInfo(HttpServletRequest request, HttpServletResponse response) throws IOException{
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                // Held as a primitive long and boxed with Long.valueOf only for the call below.
                long ruleID=requestJSONObject.getLong("RULE_ID");
                responseBuilder.addKeyPair("CORRELATION_RULE_INFO",CorrelationUtil.getCorrelationRuleInfo(Long.valueOf(ruleID),requestHandler.getLocale(),requestHandler.getUserID()));
            }
        }
        catch (Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the rule categories for the caller's locale under RULE_CATEGORIES.
     */
    public String collectRuleCategories(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request,response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            responseBuilder.addKeyPair("RULE_CATEGORIES",CorrelationUtil.getCorrelationRuleCategories(requestHandler.getLocale()));
        }
        catch (Exception ex) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the rule details JSON for RULE_ID. Unlike getConfiguredActions, this lookup does not
     * take the user ID.
     */
    public String getRuleDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                responseBuilder.addKeyPair("RULE_DETAILS", CorrelationUtil.getCorrelationRuleInfoJSON(Long.valueOf(requestJSONObject.getLong("RULE_ID")), requestHandler.getLocale()));
            }
        }
        catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns a rule's history timeline. If the request carries isThresholdView, the timeline is
     * merged with alert details into a threshold view. Besides passing validation, the user must
     * have correlation report view access; otherwise nothing is added and no status is set.
     */
    public String getRuleHistory(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                if (CorrelationUtil.hasCorrReportViewAccess(requestHandler.getUserID())) {
                    // optJSONObject returns null when DATE is absent. The optLong calls below
                    // would then throw a NullPointerException, which the generic catch turns into
                    // 7427.
                    JSONObject dateObject = requestJSONObject.optJSONObject("DATE");
                    // optLong yields 0 for a missing or non-numeric key. A request without
                    // startTime therefore queries from 0 rather than failing.
                    Long startTime = dateObject.optLong("startTime");
                    Long endTime = dateObject.optLong("endTime");
                    Long dateTimeFilter = dateObject.optLong("dateTimeFilter");
                    // Passes dateTimeFilter a second time, in a map, to the alert details
                    // retriever below. That retriever takes additional options only through this
                    // map.
                    HashMap<String, Object> additionalParams = new HashMap<>();
                    additionalParams.put("dateTimeFilter", dateTimeFilter);

                    // Defaults to true, so alert details are fetched unless the client explicitly
                    // sends false.
                    Boolean getAlertDetails = requestJSONObject.optBoolean("GET_ALERT_DETAILS", true);
                    // The timeline is loaded for both views, before the view type is checked,
                    // using the HISTORY_ID string and the caller's time zone and locale. getString
                    // throws if HISTORY_ID is missing.
                    JSONArray historyDetails = CorrelationFactory.getCorrelationDataLoader().
                            getCorrIndexTimeLineView(requestJSONObject.getString("HISTORY_ID"),
                                    requestHandler.getTimeZone(),
                                    requestHandler.getLocale(),
                                    startTime,
                                    endTime,dateTimeFilter);
                    // Only the presence of the key matters here, not its value. A request with
                    // isThresholdView set to false still takes the threshold branch.
                    if(requestJSONObject.has("isThresholdView")){
                        // Starts empty, so when alert details are skipped the threshold view is
                        // built from the timeline and an empty object.
                        JSONObject alertDetails = new JSONObject();
                        if(getAlertDetails) {
                            // ALERTID is required because getString throws without it. INCIDENT_ID
                            // falls back to -1 and LOG_OBTAINED_FROM to an empty string when
                            // absent.
                            alertDetails = AlertInformationDataRetriever.getMoreDetails(requestJSONObject,
                                    requestJSONObject.getString("ALERTID"),
                                    requestJSONObject.optLong("INCIDENT_ID", -1L),
                                    requestJSONObject.optString("LOG_OBTAINED_FROM"),
                                    startTime,
                                    endTime,
                                    requestHandler.getLocale(),
                                    requestHandler.getTimeZone(),
                                    requestHandler.getDateFormat(), additionalParams);
                        }
                        // The threshold branch answers under correlationData. The plain branch
                        // answers under HISTORY_DETAILS, so the client must read the key that
                        // matches the view it asked for.
                        responseBuilder.addKeyPair("correlationData", CorrelationUtil.getThresholdView(historyDetails,alertDetails));
                    }
                    else{
                        responseBuilder.addKeyPair("HISTORY_DETAILS", historyDetails);
                    }
                }
            }
        }catch (BaseStatusCode baseStatusCode){
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e) {
            // This is the only handler that logs unexpected exceptions before mapping them to
            // 7427. Status exceptions are passed through without logging.
            LOGGER.log(Level.SEVERE, "Exception Occured in getRuleHistory: ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
    /**
     * Builds a rule's trend graph and the matching toolbar data. As in getRuleHistory, the data is
     * added only when the user has report view access.
     */
    public String getGraphAndToolBarData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                if (CorrelationUtil.hasCorrReportViewAccess(requestHandler.getUserID())) {
                    JSONObject dateObject = requestJSONObject.optJSONObject("DATE");
                    Long startTime = dateObject.optLong("startTime");
                    Long endTime = dateObject.optLong("endTime");
                    Long dateTimeFilter = dateObject.optLong("dateTimeFilter");
                    // optString yields an empty string when interval is absent, and that empty
                    // string is passed to the graph builder as is.
                    String interval = dateObject.optString("interval");

                    // getLong makes RULE_ID mandatory here, unlike the DATE fields, which fall
                    // back to 0.
                    JSONObject trendGraphData = CorrelationFactory.getCorrelationGraphData().getCorrelationTrendGraphData(requestJSONObject.getLong("RULE_ID"),
                            startTime,
                            endTime,
                            dateTimeFilter,
                            interval,
                            requestHandler.getTimeZone());

                    responseBuilder.addKeyPair("HISTORY_DETAILS", trendGraphData);
                    // The toolbar is sized from the graph's TOTAL_LENGTH, which defaults to 0 when
                    // absent. For example, a graph reporting TOTAL_LENGTH 25 yields toolbar data
                    // built for 25 entries of type CORRELATION.
                    responseBuilder.addKeyPair("TOOLBAR_DETAILS",
                            CorrelationFactory.getCorrelationAdapter().getToolbarData(CorrelationConstants.TYPE.CORRELATION, Long.valueOf(trendGraphData.optLong("TOTAL_LENGTH"))));
                }
            }
        }catch (BaseStatusCode baseStatusCode){
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Builds the overview graph across correlations for the date range, locale, user and time
     * zone, plus toolbar data of type RECENT. There is no separate report view access check in
     * this handler.
     */
    public String getOverviewGraphAndToolBarData(HttpServletRequest request, HttpServletResponse response) throws IOException{
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                JSONObject dateObject = requestJSONObject.optJSONObject("DATE");
                Long startTime = dateObject.optLong("startTime");
                Long endTime = dateObject.optLong("endTime");
                Long dateTimeFilter = dateObject.optLong("dateTimeFilter");

                JSONObject overviewGraphData = CorrelationFactory.getCorrelationGraphData().getCorrelationOverviewGraphData(startTime,
                        endTime,
                        dateTimeFilter,
                        requestHandler.getLocale(),
                        requestHandler.getUserID(),
                        requestHandler.getTimeZone());

                responseBuilder.addKeyPair("CORRELATION_OVERVIEW_GRAPH", overviewGraphData);
                // The toolbar count is the number of entries in the graph's primaryKeyList. For
                // example, a list of 12 keys gives a count of 12. getJSONArray throws if that key
                // is missing, after CORRELATION_OVERVIEW_GRAPH has already been added to the
                // builder.
                responseBuilder.addKeyPair("TOOLBAR_DETAILS", CorrelationFactory.getCorrelationAdapter().getToolbarData(CorrelationConstants.TYPE.RECENT, Long.valueOf(overviewGraphData.getJSONArray("primaryKeyList").length())));
            }
        }
        catch (BaseStatusCode baseStatusCode){
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
    /**
     * Returns one page of overview table rows and the total count. The whole request object is
     * passed to the data loader, which can read paging or filter fields from it in addition to the
     * date fields read here.
     */
    public String getOverviewTableData(HttpServletRequest request, HttpServletResponse response)throws IOException{
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (req != null) {
                JSONObject requestJSONObject = new JSONObject(req);
                JSONObject dateObject = requestJSONObject.optJSONObject("DATE");
                Long startTime = dateObject.optLong("startTime");
                Long endTime = dateObject.optLong("endTime");
                Long dateTimeFilter = dateObject.optLong("dateTimeFilter");
                JSONObject responseData = CorrelationFactory.getCorrelationDataLoader().getCorrelationOverviewTableData(requestJSONObject, startTime, endTime, dateTimeFilter,requestHandler.getLocale(),requestHandler.getUserID(), requestHandler.getTimeZone());
                // Both keys are mandatory in the loader's result: getJSONArray and get throw when
                // TABLE_DATA or COUNT is missing, and the error becomes 7427.
                responseBuilder.addKeyPair("response", responseData.getJSONArray("TABLE_DATA"));
                responseBuilder.addKeyPair("totalCount", responseData.get("COUNT"));
            }
        }
        catch (BaseStatusCode baseStatusCode){
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Lists the columns available for RULE_ID, read through CorrelationCustomDataHandler. It
     * requires report view access like the history and trend handlers.
     */
    public String getAllColumns(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if(req != null){
                JSONObject requestJSONObject = new JSONObject(req);
                if(CorrelationUtil.hasCorrReportViewAccess(requestHandler.getUserID())){
                    responseBuilder.addKeyPair("COLUMN_LIST",CorrelationCustomDataHandler.getAllColumns(Long.valueOf(requestJSONObject.getLong("RULE_ID")),requestHandler.getLocale()));
                }
            }
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the rule condition help URL from the correlation adapter, which receives the full
     * request handler.
     */
    public String getRuleConditionHelpURL(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            responseBuilder.addKeyPair("RULE_CONDITION_HELP_URL", CorrelationFactory.getCorrelationAdapter().getRuleConditionHelpURL(requestHandler));
        }
        catch (Exception ex) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Validates a set of rules for export by passing the RULE_IDS array to the adapter's
     * validateCorrRules, and returns the result under RESULT.
     */
    public String getExportInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            String req = requestHandler.getRequestParameter("params");
            Long userID = requestHandler.getUserID();
            String operation = request.getParameter("mTCall");
            if (!CorrelationUtil.isValidRequest(userID, operation)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if(req != null){
                JSONObject requestJSONObject = new JSONObject(req);
                // Status 0 is set explicitly before the validation runs. If validateCorrRules or
                // getJSONArray throws, the catch overwrites it with 7427. When "params" is absent,
                // no status is set at all.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.addKeyPair("RESULT", CorrelationFactory.getCorrelationAdapter().validateCorrRules(requestJSONObject.getJSONArray("RULE_IDS")));
            }
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
