/*
 * Serves the endpoint archive, restore and retention HTTP actions by reading request parameters,
 * handing them to the archive, restore-archive and retention utilities, and writing a JSON reply
 * that carries ERROR and MESSAGE keys. Every action first calls handleDEStatus, which fills the
 * reply with an error and skips the work when the data engine service is not installed or its
 * state is not GREEN. Utility results usually replace the reply object outright, so on success the
 * keys come from the utility. Write actions also record a technician audit entry whose success
 * flag is read back from the reply's ERROR key after the work.
 */
package com.calvodex.dsp.client.api.handler.endpoint;

import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.utils.WrapperUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.service.DataEngineService;
import com.managenegine.datasecurityplus.endpoint.modules.archive.utils.EndpointDEArchiveUtil;
import com.managenegine.datasecurityplus.endpoint.modules.archive.utils.EndpointDERestoreArchiveUtil;
import com.managenegine.datasecurityplus.endpoint.modules.archive.utils.EndpointDERetentionUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointArchiveApiHandler {

    /**
     * Single shared instance, volatile so that the double-checked lock in getInstance never hands
     * another thread a partly constructed object.
     */
    private static volatile EndpointArchiveApiHandler endpointArchiveApiHandler = null;
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Checks once without locking, then again inside the class lock, so two threads racing on
     * first use create only one instance.
     */
    public static EndpointArchiveApiHandler getInstance(){
        if(endpointArchiveApiHandler == null){
            synchronized (EndpointArchiveApiHandler.class){
                if(endpointArchiveApiHandler == null){
                    endpointArchiveApiHandler = new EndpointArchiveApiHandler();
                }
            }
        }
        return endpointArchiveApiHandler;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private EndpointArchiveApiHandler(){}

    public void getArchiveData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try{
            // When the engine check fails, returnObj already holds ERROR true and a status key,
            // and that object is what gets sent.
            if(handleDEStatus(returnObj)) {
                // Replaces the reply with the utility's object, so its keys decide what the client
                // sees.
                returnObj = EndpointDEArchiveUtil.getArchiveSettings();
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting Archive Settings" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive_get_failed");
        }
        // Runs on every path, including after the catch, so the client always receives a JSON
        // body.
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void getArchiveAbleCount(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        // Preset so a successful count reports ERROR false; the engine check or the catch
        // overwrite it.
        returnObj.put("ERROR", false);
        try{
            if(handleDEStatus(returnObj)) {
                // repo arrives as a JSON object string; a missing or malformed value throws and
                // falls into the catch.
                JSONObject repo = new JSONObject(request.getParameter("repo"));
                JSONObject countDetails = EndpointDEArchiveUtil.getArchiveAbleCount(repo);
                returnObj.put("MESSAGE", countDetails);
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting Archive able Count" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive_get_failed");
        }
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void setArchiveData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try{
            if(handleDEStatus(returnObj)) {
                String archiveLocation = request.getParameter("archiveLocation");
                JSONArray repositories = new JSONArray(request.getParameter("repositories"));
                // A missing or non-numeric purgeDays throws NumberFormatException, which the catch
                // reports as save_fail.
                long purgeDays = Long.parseLong(request.getParameter("purgeDays"));
                // Accepts 1000 through 2000 inclusive: 999 and 2001 are rejected with the
                // valid-purge-days key, while 1000 and 2000 go on to setArchiveSettings.
                if (purgeDays < 1000  || purgeDays > 2000) {
                    returnObj.put("ERROR", true);
                    returnObj.put("MESSAGE", "dsp.endpoint.archive_enter_valid_purge_days");
                }else {
                    returnObj = EndpointDEArchiveUtil.setArchiveSettings(archiveLocation, repositories, purgeDays);
                }
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while saving Archive Settings" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive.save_fail");
        }
        // Placed after the try so every attempt, including rejected input and engine failures, is
        // audited, with success taken from the final ERROR value.
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.SAVE_ARCHIVE, null, !returnObj.getBoolean("ERROR"),
                false, request);
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void runArchiveNow(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        // The audit message starts as the failure key and keeps it if the engine check fails or
        // the run throws; only a returned result supplies its own MESSAGE.
        String message = "dsp.endpoint.archive.archive_failed";
        try{
            if(handleDEStatus(returnObj)) {
                String action = request.getParameter("action");
                returnObj = EndpointDEArchiveUtil.runArchiveNow(action);
                message = returnObj.getString("MESSAGE");
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while Running Archive Now" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive.archive_failed");
        }
        // Unlike the settings save, this audit call passes the tracked message as an extra
        // argument.
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.RUN_ARCHIVE, null,
                !returnObj.getBoolean("ERROR"), false, request, message);
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void getArchivedData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try{
            if(handleDEStatus(returnObj)) {
                // Same shape as getArchiveData, but the reply comes from the restore-side
                // settings.
                returnObj = EndpointDERestoreArchiveUtil.getRestoreArchiveSettings();
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting Restore Archive Settings" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive_get_failed");
        }
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void getLoadedTimeInfo(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try{
            if(handleDEStatus(returnObj)) {
                String fileName = request.getParameter("fileName");
                // fileName is forwarded without checks here; the restore utility builds the whole
                // reply.
                returnObj = EndpointDERestoreArchiveUtil.getLoadedTimeInfo(fileName);
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting Loaded Block Time Info" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive_get_failed");
        }
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void saveDefrostDays(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        // Starts as success, and a valid save leaves these values in place because saveDays
        // returns nothing that is used here.
        returnObj.put("ERROR", false);
        returnObj.put("MESSAGE", "dsp.endpoint.archive.save_success");
        try{
            if(handleDEStatus(returnObj)) {
                long defrostDays = Long.parseLong(request.getParameter("defrostDays"));
                // Allows 1 to 30 days: 0 and 31 are rejected with the valid-defrost-days key, and
                // nothing is saved.
                if (defrostDays < 1 || defrostDays > 30) {
                    returnObj.put("ERROR", true);
                    returnObj.put("MESSAGE", "dsp.endpoint.archive_enter_valid_defrost_days");
                } else {
                    EndpointDEArchiveUtil.saveDays(defrostDays, -1);
                }
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while save Defrost Days" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive.save_fail");
        }
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.SAVE_DEFROST, null,
                !returnObj.getBoolean("ERROR"), false, request);
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void getBlocksData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try{
            if(handleDEStatus(returnObj)) {
                // TYPE must parse as an int, and currentTime and tableFields must be JSON object
                // strings; any parse failure yields the generic get-failed key.
                int TYPE = Integer.parseInt(request.getParameter("TYPE"));
                String REPO = request.getParameter("REPO");
                JSONObject timeMap = new JSONObject(request.getParameter("currentTime"));
                JSONObject tableFields = new JSONObject(request.getParameter("tableFields"));
                returnObj = EndpointDERestoreArchiveUtil.getTableBlocks(TYPE, REPO, timeMap, tableFields);
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while getting Restore Archive Blocks Data" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.endpoint.archive_get_failed");
        }
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void loadUnloadData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        // Same pattern as runArchiveNow: the failure key stays as the audit message unless the
        // load/unload result supplies one.
        String message = "dsp.framework.archive_load_unload_failed";
        try{
            if(handleDEStatus(returnObj)) {
                // fileNames and doAction are forwarded as raw strings without checks here.
                String fileNames = request.getParameter("fileNames");
                String doAction = request.getParameter("doAction");
                returnObj = EndpointDERestoreArchiveUtil.loadUnloadData(fileNames, doAction);
                message = returnObj.getString("MESSAGE");
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while Loading/Unloading Archive Blocks" ,ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "dsp.framework.archive_load_unload_failed");
        }
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.LOAD_UNLOAD_ARCHIVE, null,
                !returnObj.getBoolean("ERROR"), false, request, message);
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

    public void getLocations(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnObj = new JSONObject();
        try{
            if(handleDEStatus(returnObj)) {
                returnObj.put("ERROR", false);
                // Keeps the same reply object and adds the location list under locationDetails
                // rather than replacing the reply.
                returnObj.put("locationDetails", EndpointDERestoreArchiveUtil.getLocations());
            }
        }catch(Exception ex){
            returnObj.put("ERROR", true);
            // Here and in the retention getter, the exception text itself is returned as MESSAGE
            // instead of a message key.
            returnObj.put("MESSAGE", ex.getMessage());
            LOGGER.log(Level.SEVERE, "Exception while getLocations " ,ex);
        }
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    public void getRetentionSettings(HttpServletRequest request, HttpServletResponse response){
        JSONObject returnObj = new JSONObject();
        try{
            if(handleDEStatus(returnObj)) {
                returnObj = EndpointDERetentionUtil.getGenericDetails();
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while Getting Retention Policy Settings",ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", ex.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    public void saveRetentionSettings(HttpServletRequest request, HttpServletResponse response){
        JSONObject returnObj = new JSONObject();
        returnObj.put("ERROR", false);
        // The reply is preset to the success key, while the audit message below starts as the
        // failure key and switches only after setGenericDetails returns.
        returnObj.put("MESSAGE", "fap.Admin.alert_modification_success");
        String message = "fap.Admin.alert_modification_fail";
        try{
            if(handleDEStatus(returnObj)) {
                long retentionPolicyDays = Long.parseLong(request.getParameter("retentionPolicyDays"));
                // Accepts 5 to 1000 days: 4 and 1001 fail, while 5 and 1000 pass.
                if(retentionPolicyDays < 5 || retentionPolicyDays > 1000){
                    returnObj.put("ERROR",true);
                    returnObj.put("MESSAGE", "dsp.endpoint.retention_enter_valid_days");
                }else {
                    // Boolean.parseBoolean gives false for null or any text other than true (case
                    // ignored), so a missing status is saved as false.
                    boolean status = Boolean.parseBoolean(request.getParameter("status"));
                    LOGGER.log(Level.INFO, "Saving Retention Policy Settings in Endpoint -- Days {0} : Status : {1}", new Object[]{retentionPolicyDays, status});
                    EndpointDERetentionUtil.setGenericDetails(retentionPolicyDays, status);
                    message = "fap.Admin.alert_modification_success";
                }
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while Saving Retention Policy Settings",ex);
            returnObj.put("ERROR", true);
            returnObj.put("MESSAGE", "fap.Admin.alert_modification_fail");
        }
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.SAVE_RETENTION, null,
                !returnObj.getBoolean("ERROR"), false, request, message);
        JsonResponse.getInstance().sendResponse(response,returnObj.toString());
    }

    /**
     * Requires the data engine to be installed as a service and to report GREEN. On failure it
     * writes ERROR true and a status key into the caller's reply and returns false; on success it
     * leaves the reply untouched.
     */
    private boolean handleDEStatus(JSONObject returnObj){
        boolean isDEInstalled = WrapperUtil.isInstalledAsService("CalvoDex DataSecurity Plus - DataEngine XNode");
        boolean isDERunning = DataEngineService.getServiceState().equals("GREEN");
        if(!isDEInstalled || !isDERunning){
            LOGGER.log(Level.SEVERE, "DE Status : Installed - {0}, Running - {1}", new Object[]{isDEInstalled, isDERunning});
            returnObj.put("ERROR", true);
            // Installed but not GREEN gives not_running; not installed gives not_installed
            // whatever the state.
            if(isDEInstalled){
                returnObj.put("MESSAGE", "dsp.framework.de.not_running");
            }else{
                returnObj.put("MESSAGE", "dsp.framework.de.not_installed");
            }
            return false;
        }
        return true;
    }
}
