/*
 * Serves endpoint folder configuration HTTP actions: listing folders as table data, reading and
 * saving one folder, running an action on selected folders, and reading the objects of one
 * endpoint. Each method parses request parameters and then either hands them to the shared
 * EndpointFoldersHandler instance or builds an EmberTable, and it sends the result as JSON.
 * Failures are logged, and every method except getObjectDetails replies with ERROR true and the
 * exception text as MESSAGE.
 */
package com.calvodex.dsp.client.api.handler.endpoint;

import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoldersAPIHandler {
    /**
     * Lazily created single instance, volatile for the double-checked locking in getInstance.
     */
    private static volatile FoldersAPIHandler foldersApiHandler = null;
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Checks again inside the class lock so concurrent first calls still create only one handler.
     */
    public static FoldersAPIHandler getInstance(){
        if(foldersApiHandler == null){
            synchronized (FoldersAPIHandler.class){
                if(foldersApiHandler == null){
                    foldersApiHandler = new FoldersAPIHandler();
                }
            }
        }
        return foldersApiHandler;
    }

    public void getFoldersList(HttpServletRequest request, HttpServletResponse response){
        JSONObject returnObj = new JSONObject();
        returnObj.put("ERROR", false);
        returnObj.put("MESSAGE", "");
        try{
            JSONObject tableFields = new JSONObject(request.getParameter("tableFields"));
            // The table layout comes from the stored table-details row keyed DEP_37, and the
            // client's tableFields are passed alongside it.
            EmberTable endpointsTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP_37"), tableFields);
            HashMap<Object,Object> tableMap = endpointsTable.getEmberTableDataFormat();
            returnObj.put("tableMap",tableMap);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in getFoldersList : ", ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", ex.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    public void getFolderData(HttpServletRequest request, HttpServletResponse response){
        JSONObject returnObj = new JSONObject();
        returnObj.put("ERROR", false);
        returnObj.put("MESSAGE", "");
        try{
            // FOLDER_PATH_ID must be numeric; otherwise NumberFormatException lands in the catch
            // and its text becomes MESSAGE.
            long folderId = Long.parseLong(request.getParameter("FOLDER_PATH_ID"));
            HashMap<String,Object> folderData = EndpointFoldersHandler.getInstance().getFolderData(folderId);
            returnObj.put("folderData",folderData);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in getFolderData : ", ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", ex.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    public void setFolderData(HttpServletRequest request, HttpServletResponse response){
        JSONObject returnObj = new JSONObject();
        try{
            JSONObject folderData = new JSONObject(request.getParameter("folderData"));
            // The reply is whatever setUpdateFolderData returns; the request is passed along as
            // well.
            returnObj = EndpointFoldersHandler.getInstance().setUpdateFolderData(folderData, request);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in setFolderData : ", ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", ex.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    public void operateOnFolders(HttpServletRequest request, HttpServletResponse response){
        JSONObject returnObj = new JSONObject();
        try{
            // selectedList must be a JSON array string; action is forwarded without checks,
            // together with the request.
            JSONArray selectedList = new JSONArray(request.getParameter("selectedList"));
            String action = request.getParameter("action");
            returnObj = EndpointFoldersHandler.getInstance().operateOnFolders(selectedList, action, request);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in operateOnFolders : ", ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", ex.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    public void getObjectDetails(HttpServletRequest request, HttpServletResponse response){
        HashMap<Object,Object> returnList = new HashMap<>();
        try{
            // A missing or non-numeric ENDPOINT_ID throws NumberFormatException from Long.valueOf.
            Long endpointID = Long.valueOf(request.getParameter("ENDPOINT_ID"));
            ArrayList<HashMap<String,Object>> objectDetails = EndpointFoldersHandler.getInstance().getObjects(endpointID);
            returnList.put("PROFILE_INFO",objectDetails);
            // Builds a map rather than a JSONObject, puts the object list under PROFILE_INFO and
            // serializes it through APIUtil; the reply is sent only from inside the try block.
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnList));
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in getObjectDetails : ", ex);
        }
    }
}
