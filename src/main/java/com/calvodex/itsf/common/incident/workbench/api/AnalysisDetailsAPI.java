/*
 * Serves the incident workbench's analysis endpoints. Each endpoint method wraps the servlet
 * request and response in a ClientRequestHandler, reads the caller's user ID and, for most calls,
 * a JSON object from the request parameter named request. It then asks AnalysisDataHandler for an
 * access check before handing the actual work to it. Results go into a ResponseBuilder along with
 * a BaseStatusCode, whose message is resolved in the caller's locale and written straight back as
 * JSON, so every endpoint method returns null. Apart from the single lazily created instance,
 * nothing is kept between calls, so the endpoints need no particular call order.
 */
package com.calvodex.itsf.common.incident.workbench.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisDetailsAPI {

    /**
     * Volatile so that a thread which sees a non-null value in getInstance's unsynchronized first
     * check also sees a fully constructed object.
     */
    private static volatile AnalysisDetailsAPI instance = null;

    private static final Logger LOGGER = Logger.getLogger(AnalysisDetailsAPI.class.getName());

    private AnalysisDetailsAPI() {
        // Private constructor to avoid multiple object creation
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each building an
     * instance.
     */
    public static AnalysisDetailsAPI getInstance() {
        if (instance == null) {
            synchronized (AnalysisDetailsAPI.class) {
                if (instance == null) {
                    instance = new AnalysisDetailsAPI();
                }
            }
        }
        return instance;
    }


    /**
     * Reports under ANALYSIS_DATA whether analysis data exists for the caller; no request body is
     * read, only the user ID.
     */
    public String isAnalysisDataAvailable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        // The view-access check sits outside the try, so an exception it throws leaves the method
        // and the response write at the end is skipped. If it returns false, status 7426 is set
        // and no body is attached.
        if(AnalysisDataHandler.checkAnalysisViewAccess(userID)){
            try{
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("ANALYSIS_DATA",AnalysisDataHandler.isAnalysisDataAvailable(userID));

                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
            }
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }

        // Reached on success, on denial and after a caught failure alike, so each of these paths
        // ends with a JSON body carrying the resolved status message.
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        // The output has already been written to the servlet response, so the returned String
        // carries nothing.
        return null;

    }
    /**
     * Lists the analyses visible to the caller under ANALYSIS_LIST, passing the request locale
     * along to the handler.
     */
    public String getAllAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        if(AnalysisDataHandler.checkAnalysisViewAccess(userID)){
            try{
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("ANALYSIS_LIST",AnalysisDataHandler.getAllAnalysis(userID, requestHandler.getLocale()));
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }catch(BaseStatusCode bsc){
                responseBuilder.setStatus(bsc);
            }catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE,"Exception occurred in getAllAnalysis call : ",e);
            }
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the tabs of one analysis type, taken from ANALYSIS_TYPE_ID in the JSON request,
     * under ANALYSIS_TAB_LIST.
     */
    public String getAnalysisTabs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        // Parsed before any try: request text that is not a JSON object makes this constructor
        // throw a JSONException, which propagates out of the method and skips the response write.
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        if(AnalysisDataHandler.checkAnalysisViewAccess(userID)){
            try{
                // Read inside the try, so a missing or non-numeric ANALYSIS_TYPE_ID throws a
                // JSONException that ends as status 7427 and a log entry rather than escaping the
                // method.
                Long analysisTypeID = requestDetails.getLong("ANALYSIS_TYPE_ID");

                JSONObject responseJSON = new JSONObject();
                responseJSON.put("ANALYSIS_TAB_LIST",AnalysisDataHandler.getAnalysisTabs(userID, analysisTypeID));
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }catch(BaseStatusCode bsc){
                responseBuilder.setStatus(bsc);
            }catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE,"Exception occurred in getAnalysisTabs call : ",e);
            }
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Fetches the data of one tab of one analysis. Here access is checked per analysis ID, so the
     * IDs must be read first and the whole check sits inside the try.
     */
    public String getAnalysisTabData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        // TAB_NAME comes from its own request parameter, not the JSON body, and is used only to
        // build the tracker key; if it is null, string concatenation yields IWB_TAB_VIEW_null.
        String tabName = requestHandler.getRequestParameter("TAB_NAME");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            Long analysisID = requestDetails.getLong("ANALYSIS_ID");
            Long analysisTabID = requestDetails.getLong("ANALYSIS_TAB_ID");
            JSONObject customParams = requestDetails.optJSONObject("CUSTOM_PARAMS");

            // optJSONObject gives null when CUSTOM_PARAMS is absent or not an object, and
            // substituting an empty object means the handler never receives null here. Example: a
            // body holding only ANALYSIS_ID 5 and ANALYSIS_TAB_ID 2 passes an empty object as
            // customParams.
            customParams = (customParams == null) ? new JSONObject() : customParams;

            if(AnalysisDataHandler.checkAnalysisViewAccess(userID, analysisID)){

                // The handler's result becomes the whole response body rather than being wrapped
                // under a key, and the request time zone and locale are passed along.
                responseBuilder.setResponse(AnalysisDataHandler.getAnalysisTabData(analysisID,analysisTabID, requestHandler.getTimeZone(), requestHandler.getLocale(), customParams));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                // Runs after the status is set but inside the same try, so if it throws, status 0
                // is replaced by the status of the caught exception.
                AnalysisDataHandler.updateMETrackerData("IWB_TAB_VIEW_"+tabName);
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in getAnalysisTabs call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }


    /**
     * Fetches a single component of a tab. ANALYSIS_ID, ANALYSIS_TAB_ID and
     * ANALYSIS_TAB_COMPONENT_ID are all required, and a missing one throws inside the try, giving
     * status 7427.
     */
    public String getAnalysisTabComponentData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            Long analysisID = requestDetails.getLong("ANALYSIS_ID");
            Long analysisTabID = requestDetails.getLong("ANALYSIS_TAB_ID");
            Long analysisTabComponentID = requestDetails.getLong("ANALYSIS_TAB_COMPONENT_ID");

            if(AnalysisDataHandler.checkAnalysisViewAccess(userID, analysisID)){

                responseBuilder.setResponse(AnalysisDataHandler.getAnalysisTabComponentData(analysisID,analysisTabID,analysisTabComponentID, requestHandler.getTimeZone(), requestHandler.getLocale()));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in getAnalysisTabs call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }


    /**
     * Fetches every component of a tab under criteria supplied by the client. ANALYSIS_CRITERIA is
     * read with getJSONObject, so unlike CUSTOM_PARAMS in getAnalysisTabData it is mandatory and
     * its absence yields status 7427.
     */
    public String getAnalysisAllComponentsData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            Long analysisID = requestDetails.getLong("ANALYSIS_ID");
            Long analysisTabID = requestDetails.getLong("ANALYSIS_TAB_ID");
            JSONObject customCriteria = requestDetails.getJSONObject("ANALYSIS_CRITERIA");

            if(AnalysisDataHandler.checkAnalysisViewAccess(userID, analysisID)){

                responseBuilder.setResponse(AnalysisDataHandler.getAnalysisAllComponentsData(analysisID,analysisTabID,customCriteria, requestHandler.getTimeZone(), requestHandler.getLocale()));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in getAnalysisTabs call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Creates a new analysis for the caller. The create-access check is user-wide and made outside
     * the try, and the type name, analysis name and criteria are all required fields.
     */
    public String createAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        if(AnalysisDataHandler.checkAnalysisCreateAccess(userID)){
            try{
                String analysisType = requestDetails.getString("ANALYSIS_TYPE_NAME");
                String analysisName = requestDetails.getString("ANALYSIS_NAME");
                JSONObject analysisCriteria = requestDetails.getJSONObject("ANALYSIS_CRITERIA");

                JSONObject responseJSON = AnalysisDataHandler.createNewAnalysis(userID,analysisType, analysisName, analysisCriteria, requestHandler.getLocale());
                // The tracker key is built from the client-supplied type name; for example,
                // ANALYSIS_TYPE_NAME Network gives IWB_CREATE_Network. It runs after
                // createNewAnalysis has returned but before setResponse, so if it throws, the
                // caught status is reported and setResponse is never reached.
                AnalysisDataHandler.updateMETrackerData("IWB_CREATE_"+analysisType);
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }catch(BaseStatusCode bsc){
                responseBuilder.setStatus(bsc);
            }catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE,"Exception occurred in getAnalysisTabs call : ",e);
            }                
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Saves new criteria for one tab and returns the resulting tab list under ANALYSIS_TAB_LIST;
     * changing criteria needs create access on that specific analysis, not view access.
     */
    public String updateAnalysisTabCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            Long analysisID = requestDetails.getLong("ANALYSIS_ID");
            Long analysisTabID = requestDetails.getLong("ANALYSIS_TAB_ID");

            if(AnalysisDataHandler.checkAnalysisCreateAccess(userID, analysisID)){
                // Read only after access is granted, so a denied caller gets status 7426 even when
                // ANALYSIS_TAB_CRITERIA is missing.
                JSONObject analysisTabCriteria = requestDetails.getJSONObject("ANALYSIS_TAB_CRITERIA");
                
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("ANALYSIS_TAB_LIST",AnalysisDataHandler.updateAnalysisTabCriteria(analysisID,analysisTabID,analysisTabCriteria, requestHandler.getTimeZone(), requestHandler.getLocale()));

                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Closes one analysis after a per-analysis create-access check; on success only a status is
     * set, so the written response has no body data from this method.
     */
    public String closeAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            Long analysisID = requestDetails.getLong("ANALYSIS_ID");

            if(AnalysisDataHandler.checkAnalysisCreateAccess(userID,analysisID)){
                // No result is read back from closeAnalysis; returning without an exception is
                // what leads to status 0.
                AnalysisDataHandler.closeAnalysis(analysisID);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

     /**
      * Closes every analysis created by the caller, identified by the user ID alone; no request
      * parameter is read.
      */
     public String closeAllAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        if(AnalysisDataHandler.checkAnalysisCreateAccess(userID)){
            try{

                AnalysisDataHandler.closeAllAnalysisCreatedByUser(userID);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }catch(BaseStatusCode bsc){
                responseBuilder.setStatus(bsc);
            }catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
            }                
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Passes a workbench name, INCIDENT_DATA and a list of analyses to addWorkbenchToIncident and
     * returns its result under INCIDENT_DATA.
     */
    public String addWorkbenchToIncident(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            
            // ANALYSIS_ID is a JSON array here, not a single number, and the whole array goes to
            // checkWorkBenchCreateAccess; a plain number in that field makes getJSONArray throw,
            // giving status 7427.
            JSONArray analysisIDs = requestDetails.getJSONArray("ANALYSIS_ID");

            if(AnalysisDataHandler.checkWorkBenchCreateAccess(userID,analysisIDs)){
                // Name and incident data are read only after the access check passes, so a denied
                // caller gets 7426 whatever these fields hold.
                String workbenchName = requestDetails.getString("WORKBENCH_NAME");
                JSONObject incidentData = requestDetails.getJSONObject("INCIDENT_DATA");
            
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("INCIDENT_DATA",AnalysisDataHandler.addWorkbenchToIncident(userID,workbenchName,incidentData,analysisIDs, requestHandler.getTimeZone(), requestHandler.getLocale()));
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                // Tracked after status 0 is set but inside the try, so a failure here turns the
                // reported status into the caught one.
                AnalysisDataHandler.updateMETrackerData("IWB_INCIDENT_EVIDENCE");
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
    
    /**
     * Follows the same steps as addWorkbenchToIncident, with the same request fields and access
     * check, but delegates to createIncidentWithWorkbench and records a different tracker key.
     */
    public String createIncidentWithWorkbench(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        try{
            
            JSONArray analysisIDs = requestDetails.getJSONArray("ANALYSIS_ID");

            if(AnalysisDataHandler.checkWorkBenchCreateAccess(userID,analysisIDs)){
                String workbenchName = requestDetails.getString("WORKBENCH_NAME");
                JSONObject incidentData = requestDetails.getJSONObject("INCIDENT_DATA");
            
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("INCIDENT_DATA",AnalysisDataHandler.createIncidentWithWorkbench(userID,workbenchName,incidentData,analysisIDs, requestHandler.getTimeZone(), requestHandler.getLocale()));
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                AnalysisDataHandler.updateMETrackerData("IWB_CREATE_INCIDENT");
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
        }catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the analyses of one workbench under the key INCIDENT_DATA, after a workbench view
     * check for the caller against WORKBENCH_ID.
     */
    public String getWorkbenchAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestDetails = new JSONObject(requestString);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        Long userID = requestHandler.getUserID();

        // Read before any try, so a missing or non-numeric WORKBENCH_ID throws a JSONException out
        // of the method and no response is written here.
        Long workbenchID = requestDetails.getLong("WORKBENCH_ID");

        if(AnalysisDataHandler.checkWorkBenchViewAccess(userID,workbenchID)){
            try{

                JSONObject responseJSON = new JSONObject();
                responseJSON.put("INCIDENT_DATA",AnalysisDataHandler.getWorkbenchAnalysis(userID,workbenchID));
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                // The view is tracked only when the lookup succeeded, because an exception from
                // getWorkbenchAnalysis skips this line.
                AnalysisDataHandler.updateMETrackerData("IWB_INCIDENT_EVIDENCE_VIEW");
            }catch(BaseStatusCode bsc){
                responseBuilder.setStatus(bsc);
            }catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE,"Exception occurred in updateAnalysisTabCriteria call : ",e);
            }                
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
