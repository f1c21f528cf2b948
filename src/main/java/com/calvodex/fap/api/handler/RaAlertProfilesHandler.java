/*
 * Handles incident configuration, listing and bulk-operation requests for risk analysis by parsing
 * DATA_OBJECT and delegating to DspIncidentsHandler, then turning the returned map or JSON into
 * the reply. For reading and saving a configuration, the isNew flag chooses between passing a null
 * incident id and passing the payload's incident_Id. When isNew is false, incident_Id must be
 * present or getLong throws. Failures in listing and bulk operations are logged to
 * RiskAnalysisLogger rather than thrown.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RaAlertProfilesHandler  {
    private static Logger logger =Logger.getLogger("RiskAnalysisLogger");
    private static volatile RaAlertProfilesHandler instance = null;

    public static RaAlertProfilesHandler getInstance() {
        if (instance == null) {
            synchronized (RaAlertProfilesHandler.class) {
                if (instance == null) {
                    instance = new RaAlertProfilesHandler();
                }
            }
        }
        return instance;
    }
    /**
     * Private so getInstance is the only way to obtain the shared handler.
     */
    private RaAlertProfilesHandler() {
    }

    public void getIncidentConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long moduleId=3L;
        if(requestJSON.has("moduleId")){
            moduleId = requestJSON.getLong("moduleId");
        }
        HashMap<String, Object> responseMap ;
        // getBoolean throws when isNew is missing, so every request must state it.
        if (requestJSON.getBoolean("isNew")) {
            responseMap = DspIncidentsHandler.getInstance().getIncidentConfiguration(null,moduleId);
        } else {
            responseMap = DspIncidentsHandler.getInstance().getIncidentConfiguration(requestJSON.getLong("incident_Id"),moduleId);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }
    public void getIncidentsList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // Starts empty so that a failed lookup still replies with an empty JSON object.
        HashMap<Object, Object> responseMap = new HashMap<>();
        try {
            responseMap = DspIncidentsHandler.getInstance().getIncidentTableData(requestJSON);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "get incident table exception: ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }
    public void saveIncidentConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // Same isNew choice as the read path; the whole payload is passed along as the
        // configuration to save.
        if (requestJSON.getBoolean("isNew")) {
            responseJSON = DspIncidentsHandler.getInstance().saveIncidentConfiguration(null,requestJSON);
        } else {
            responseJSON = DspIncidentsHandler.getInstance().saveIncidentConfiguration(requestJSON.getLong("incident_Id"),requestJSON);
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }
    public void operateOnIncidents(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Only STATUS from the delegate's result is copied into the reply; if parsing or the
        // operation fails, the map stays empty.
        HashMap responseJSON = new HashMap<>();

        try {
            JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            HashMap<String,Object> returmap = DspIncidentsHandler.getInstance().operateOnIncidents(requestJSON);
            responseJSON.put("STATUS", returmap.get("STATUS"));
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
        }
        catch (Exception ex){
            logger.log(Level.SEVERE,"Exception operateOnIncidents",ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }
}
