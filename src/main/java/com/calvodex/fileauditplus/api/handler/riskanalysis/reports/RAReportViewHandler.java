/*
 * Serves risk-analysis report requests through one lazily created shared instance. Every public
 * method parses the request parameter DATA_OBJECT as a JSON object and hands it to the
 * RAReportViewManager singleton. All of them except getReportViewObject first add the caller's
 * user id under USER_ID. Results are written back through JsonResponse, except in exportRAReport,
 * which passes the raw request and response to the manager and sends nothing itself. None of the
 * methods catches anything, so a malformed DATA_OBJECT or a manager failure propagates as the
 * declared Exception.
 */
package com.calvodex.fileauditplus.api.handler.riskanalysis.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.riskanalysis.component.reports.RAReportViewManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RAReportViewHandler {

    private static Logger logger = Logger.getLogger(RAReportViewHandler.class.getName());
    /**
     * Declared volatile so that a thread reading it without the lock in getInstance sees the
     * instance fully built by the synchronized block.
     */
    private static volatile RAReportViewHandler instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static RAReportViewHandler getInstance() {
        if (instance == null) {
            synchronized(RAReportViewHandler.class) {
                if (instance == null) {
                    instance = new RAReportViewHandler();
                }
            }
        }
        return instance;
    }
    private RAReportViewHandler() {
        //intentionally empty
    }

    public void getReportViewObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject returnJsonObject = new JSONObject();
        // JSONObject parsing throws if DATA_OBJECT is not valid JSON, and the method then exits
        // without writing a response.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // The payload reaches the manager as the client sent it, because this handler adds no
        // USER_ID.
        returnJsonObject = RAReportViewManager.getInstance().getReportDetails(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void getReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // USER_ID is taken from the session credential and put after parsing, so it replaces any
        // USER_ID the client placed in DATA_OBJECT.
        jsonData.put("USER_ID", userID);
        // This is the same manager call with the same input as getGraph, so both endpoints return
        // the same result for the same payload.
        returnJsonObject = RAReportViewManager.getInstance().getViewResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void getIncidentDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap returnListMap = new HashMap();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnListMap = RAReportViewManager.getInstance().getIncidentDetails(jsonData);
        // The manager returns a HashMap here, so it is serialized with APIUtil.mapToJSONString
        // instead of JSONObject.toString.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }
    
    public void getViewInputData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        // getViewInputData takes no argument, so the result does not depend on DATA_OBJECT or
        // USER_ID.
        returnJsonObject = RAReportViewManager.getInstance().getViewInputData();
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void getGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnJsonObject = RAReportViewManager.getInstance().getViewResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void getRuleGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnJsonObject = RAReportViewManager.getInstance().getRuleGraphResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void getDataSourceGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnJsonObject = RAReportViewManager.getInstance().getDataSourceGraphResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void getTopServerTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnJsonObject = RAReportViewManager.getInstance().getTopServerTableResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    
    public void exportRAReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        // The manager receives the servlet request and response directly, and this method sends
        // nothing afterwards.
        RAReportViewManager.getInstance().exportView(request, response, jsonData);
    }
}
