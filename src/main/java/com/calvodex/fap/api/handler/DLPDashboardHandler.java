/*
 * Serves DLP dashboard figures through a lazily created singleton. getRiskAssessmentDetails
 * collects three values: whether schedule configuration is enabled, the number of schedules, and
 * the size of the policy list. It puts them in a map that APIUtil serializes and JsonResponse
 * sends. getDashboardData replies with an empty map. Both methods first parse the DATA_OBJECT
 * parameter as JSON, so a missing or malformed parameter throws before any reply.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles DLP dashboard requests.
 */
public class DLPDashboardHandler {

    private static Logger logger = Logger.getLogger(DLPDashboardHandler.class.getName());

    /**
     * The field is volatile so that the unsynchronized check in getInstance only sees a fully
     * constructed handler.
     */
    private static volatile DLPDashboardHandler instance = null;

    public static DLPDashboardHandler getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating a handler.
        if (instance == null) {
            synchronized (DLPDashboardHandler.class) {
                if (instance == null) {
                    instance = new DLPDashboardHandler();
                }
            }
        }
        return instance;
    }

    private DLPDashboardHandler() {

    }

    public void getDashboardData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

    }

    public void getRiskAssessmentDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
        ArrayList filePolicyList;
        ArrayList scheduleList;
        boolean isScheduleConfigEnabled = RaParams.isScheduleConfigEnabled();
        filePolicyList = DLPScheduleUtil.getAllPolicyList();
        // The count is the size of the whole list returned by getAllPolicyList, and it is sent
        // under the key activePolicyCount.
        int activePolicyCount = filePolicyList.size();
        // Only the size of this list is used; none of the schedule entries is sent.
        scheduleList = DLPScheduleUtil.getAllScheduleDetails(null, true);
        returnListMap.put("isScheduleConfigEnabled", isScheduleConfigEnabled);
        returnListMap.put("scheduleCount", scheduleList.size());
        returnListMap.put("activePolicyCount", activePolicyCount);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

    }
}
