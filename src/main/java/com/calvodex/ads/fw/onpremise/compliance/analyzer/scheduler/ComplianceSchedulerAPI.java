/*
 * Takes a schedule run reported over HTTP, fills in any missing start or end time with the current
 * time, and writes the run to the compliance schedule history through OnPremComplianceImpl. It
 * answers with base status code 0 once the write returns.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.scheduler;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Records the runs of the compliance analyser schedules reported to this server.
 */
public class ComplianceSchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());

    /**
     * Records the run of the parameter "request" ({SCHEDULE_NAME, POLICY_UNIQUE_NAME, STATUS} and
     * its START_TIME and END_TIME, now when not given) in the schedule's history.
     */
    public void updateScheduleHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
            clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            // A request parameter that is not a JSON object makes this throw. The catch only logs,
            // so nothing is recorded and no response is written.
            JSONObject params = new JSONObject(clientRequestHandler.getRequestParameter("request"));
            long now = System.currentTimeMillis();
            // optLong keeps a supplied time and falls back to now otherwise. Both fields use the
            // same clock reading, so a run reported with no times gets START_TIME equal to
            // END_TIME; with now at 1000, both are 1000.
            params.put("START_TIME", params.optLong("START_TIME", now));
            params.put("END_TIME", params.optLong("END_TIME", now));
            new OnPremComplianceImpl().updateComplianceScheduleHistory(CommonUtil.getProductId(), "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", params, new Properties());
            // The success code is set only after the history update returns. An exception from
            // that update skips the response entirely.
            responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(0));
            clientRequestHandler.writeResponse(responseBuilder.getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Compliance schedule history could not be updated", e);
        }
    }
}
