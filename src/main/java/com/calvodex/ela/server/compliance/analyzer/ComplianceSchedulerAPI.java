/*
 * Handles the request that updates compliance schedule history across servers. On a server that is
 * not the admin server, the inherited handling runs unchanged. On the admin server, it records the
 * status one collector reports for a schedule. Once the schedule is complete, it sends a single
 * history entry with the overall status through OnPremComplianceImpl. getInstance returns one
 * shared instance, created with double-checked locking.
 */
package com.calvodex.ela.server.compliance.analyzer;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ComplianceSchedulerAPI extends com.calvodex.ads.fw.onpremise.compliance.analyzer.scheduler.ComplianceSchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());
    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it without the lock in getInstance.
     */
    private volatile static ComplianceSchedulerAPI instance = null;

    public static ComplianceSchedulerAPI getInstance() {
        if (instance == null) {
            synchronized (ComplianceSchedulerAPI.class) {
                if (instance == null) {
                    instance = new ComplianceSchedulerAPI();
                }
            }
        }
        return instance;
    }

    @Override
    public void updateScheduleHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
            OnPremComplianceImpl onPremComplianceImpl = new OnPremComplianceImpl();
            ResponseBuilder responseBuilder = new ResponseBuilder();

            clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
            responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(9002));

            if (!ServerDetailsBean.getInstance().isAdminServer()) {
                super.updateScheduleHistory(request, response);
            } else {
                // The JSON in the request parameter supplies STATUS and SCHEDULE_NAME, each
                // defaulting to an empty string. startID is read directly from the query
                // parameters and mapped to the reporting collector's ID. A missing or non-numeric
                // startID throws, and the exception is caught below.
                JSONObject params = new JSONObject(clientRequestHandler.getRequestParameter("request"));
                String status = params.optString("STATUS", "");
                String scheduleName = params.optString("SCHEDULE_NAME", "");
                Long startID = Long.valueOf(request.getParameter("startID"));
                Long collectorId = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID);
                ELAComplianceRuleScheduleHistoryUtil.updateScheduleHistory(scheduleName, collectorId, status);
                // The summary is sent only when the history util reports the schedule completed.
                // START_TIME and END_TIME both hold the current time, and POLICY_UNIQUE_NAME must
                // be present or getString throws.
                if (ELAComplianceRuleScheduleHistoryUtil.isScheduleCompleted(scheduleName)) {
                    JSONObject reqJSON = new JSONObject();
                    reqJSON.put("START_TIME", System.currentTimeMillis());
                    reqJSON.put("END_TIME", System.currentTimeMillis());
                    reqJSON.put("STATUS", ELAComplianceRuleScheduleHistoryUtil.getScheduleStatus(scheduleName));
                    reqJSON.put("POLICY_UNIQUE_NAME", params.getString("POLICY_UNIQUE_NAME"));
                    reqJSON.put("SCHEDULE_NAME", scheduleName);
                    onPremComplianceImpl.updateComplianceScheduleHistory(CommonUtil.getProductId(), "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", reqJSON, new Properties());
                }
            }

            // Status 0 replaces the initial code only after the branch above finishes. Any
            // exception skips writing the response and is only logged.
            responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(0));
            clientRequestHandler.writeResponse(responseBuilder.getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in saveAnalysisScheduleHistory request {0}", e);
        }
    }
}
