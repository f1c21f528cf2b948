/*
 * Serves correlation data chosen by the TYPE field of the JSON "request" parameter. It returns
 * rule and activity lists, rule categories, rule history and threshold views, trend and overview
 * graphs, overview table rows with a total count, column lists, and mail server details. A time
 * range is read from the request once, up front. The history, graph and overview types first check
 * that archived correlation data for that range is available, and fail with status 6666 if it is
 * not. Several types run only when the user has correlation report view access; without it they
 * add nothing, and all outcomes are written as one JSON response.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.correlation;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.webclient.util.ChartQueryUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteria;
import com.calvodex.ela.server.common.util.ServerUtil;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.auditdata.CorrelationGraphData;
import com.calvodex.ela.server.correlation.auditdata.CorrelationNosqlData;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Servlet used to get correlation information
 */
public class GetCorrelationInfo extends HttpServlet {

    private static final long serialVersionUID = -917868289924750956L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp, true);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject requestInfo = new JSONObject(request);
                // A missing TYPE leaves this null, and the switch below then throws
                // NullPointerException, which is reported as 7427.
                String type = requestInfo.optString("TYPE", null);
                // This is built before the switch for every type. A failure reading the time range
                // therefore fails even the types that never use it, with status 7427.
                TimePack timePack = CommonUtil.getTimePack(elarequestHandler);
                switch (type) {
                    case "COLLECTRULES":
                        // The two flags are independent and default to false. Both true returns
                        // RULE_LIST and ACTIVITY_LIST; both false or absent returns neither.
                        if (requestInfo.optBoolean("IS_CORRELATION")) {
                            responseBuilder.addKeyPair("RULE_LIST", CorrelationUtil.getCorrelationRuleInfo(null, elarequestHandler.getLocale(), elarequestHandler.getUserID()));
                        }
                        if (requestInfo.optBoolean("IS_ACTIVITY")) {
                            responseBuilder.addKeyPair("ACTIVITY_LIST", ActivityUtil.getActivityProviderInfo(null, elarequestHandler.getLocale(), elarequestHandler.getUserID()));
                        }
                        break;
                    case "COLLECTRULECATEGORIES":
                        responseBuilder.addKeyPair("RULE_CATEGORIES", CorrelationUtil.getCorrelationRuleCategories(elarequestHandler.getLocale()));
                        break;
                    case "RULE_HISTORY":
                        if (CorrelationUtil.hasCorrReportViewAccess(elarequestHandler.getUserAccessResource())) {
                            // The range is checked before history is queried. A false result
                            // throws 6666, which the BaseStatusCode catch passes through
                            // unchanged.
                            if (!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), timePack.getEndTimeInLong(), "corr_")) {
                                throw BaseStatusCode.getBaseStatusCode(6666);
                            }
                            JSONArray historyDetails = CorrelationNosqlData.getCorrIndexTimeLineView(requestInfo.optString("HISTORY_ID",null), elarequestHandler.getTimeZone(), elarequestHandler.getLocale(),  CommonUtil.getTimePack(elarequestHandler));
                            // Only the key's presence matters, not its value. When it is present,
                            // the response takes the threshold shape instead of HISTORY_DETAILS.
                            if (requestInfo.has("isThresholdView")) {
                                // An empty history ends the case with nothing added and no status
                                // set.
                                if (historyDetails.length() == 0) {
                                    break;
                                }
                                // Alert details default to on. getMoreDetails writes into
                                // responseBuilder, so it must run before the next line, which
                                // reads the builder's "response" object back out. When the call is
                                // skipped and no such object exists, optJSONObject yields null.
                                if (requestInfo.optBoolean("GET_ALERT_DETAILS", true)) {
                                    AlertEditAndUpdateHandler.getMoreDetails(elarequestHandler.getUserID(), requestInfo, responseBuilder, elarequestHandler.getTimeZone(), DateFormatUtil.getDisplayDateformat(), elarequestHandler.getLocale());
                                }
                                responseBuilder.addKeyPair("correlationData" , CorrelationUtil.getThresholdView(historyDetails,responseBuilder.getResponseJson().optJSONObject("response")));
                                break;
                            }
                            // Without isThresholdView, the raw timeline array is returned as it
                            // is.
                            responseBuilder.addKeyPair("HISTORY_DETAILS", historyDetails);
                        }
                        break;
                    case "GET_GRAPHDATA":
                        if(CorrelationUtil.hasCorrReportViewAccess(elarequestHandler.getUserAccessResource())) {
                            TimePack time = CommonUtil.getTimePack(elarequestHandler);
                            if (!ArchiveManager.isFreeSpaceAvailable(time.getStartTimeInLong(), time.getEndTimeInLong() , "corr_")) {
                                throw BaseStatusCode.getBaseStatusCode(6666);
                            }
                            // The histogram interval is derived from the length of the range, end
                            // minus start.
                            long interval = ChartQueryUtil.analyzerForHistogram(time.getEndTimeInLong() - time.getStartTimeInLong());
                            // The range check above uses time, while this call passes timePack.
                            // Both are built by the same helper from the same request.
                            responseBuilder.addKeyPair("HISTORY_DETAILS", CorrelationGraphData.getCorrelationTrendGraphData(requestInfo.getLong("RULE_ID"), timePack, interval));
                        }
                        break;
                    case "GET_OVERVIEW_GRAPH":
                        if (!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), timePack.getEndTimeInLong(), "corr_")) {
                            throw BaseStatusCode.getBaseStatusCode(6666);
                        }
                        responseBuilder.addKeyPair("CORRELATION_OVERVIEW_GRAPH", CorrelationGraphData.getCorrelationOverviewGraphData(CommonUtil.getTimePack(elarequestHandler), elarequestHandler.getLocale(), elarequestHandler.getUserID(), requestInfo));
                        break;
                    case "GET_OVERVIEW_TABLE_DATA":
                        if (!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), timePack.getEndTimeInLong(), "corr_")) {
                            throw BaseStatusCode.getBaseStatusCode(6666);
                        }
                        // The rows go under a key named "response" and the count under totalCount.
                        // They are computed by separate calls with the same range, user and
                        // request.
                        responseBuilder.addKeyPair("response", CorrCustomDataHandler.getCorrelationOverviewTableData(requestInfo, CommonUtil.getTimePack(elarequestHandler), elarequestHandler.getLocale(), elarequestHandler.getUserID()));
                        responseBuilder.addKeyPair("totalCount", CorrelationUtil.getCorrelationOverviewTotalCount(CommonUtil.getTimePack(elarequestHandler), elarequestHandler.getUserID(), requestInfo));
                        break;
                    case "GET_ALL_COLUMNS":
                        if (CorrelationUtil.hasCorrReportViewAccess(elarequestHandler.getUserAccessResource())) {
                            responseBuilder.addKeyPair("COLUMN_LIST", CorrCustomDataHandler.getAllColumns(requestInfo.getLong("RULE_ID"), elarequestHandler.getLocale()));
                        }
                        break;
                    case "GET_MAILSERVER_CORRCONDN_INFO":
                        responseBuilder.addKeyPair("MAIL_SERVER_INFO", ServerUtil.getMailServerInfo());
                        // Unlike GetRuleCreationInfo, this builds the condition list with
                        // ScheduleCriteria.SUPPORTED_OPERATIONS passed in.
                        responseBuilder.addKeyPair("TOTALCONDITION", CorrelationUtil.getTotalCondition(elarequestHandler.getLocale(), ScheduleCriteria.SUPPORTED_OPERATIONS));
                        break;
                    case "GET_MAILSERVER_INFO":
                        responseBuilder.addKeyPair("MAIL_SERVER_INFO", ServerUtil.getMailServerInfo());
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch(BaseStatusCode bsc) {
                // Status codes thrown above, such as 6666 or the default's 7427, reach the client
                // unchanged.
                responseBuilder.setStatus(bsc);
            } catch (Exception ex) {
                // Other failures, such as malformed JSON or a missing RULE_ID, become 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());

    }
}
