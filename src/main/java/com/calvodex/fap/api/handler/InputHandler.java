/*
 * Handles two servlet requests that edit the custom time periods held by the TIME_PERIOD input
 * registered in InputManager. Each method parses the DATA_OBJECT request parameter as JSON and
 * passes it to that TimePeriodInput. It then records an internal audit entry for success or
 * failure and writes a result map back through JsonResponse after both the normal and the
 * exception path. One shared instance is handed out by getInstance.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.reports.view.inputs.TimePeriodInput;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class InputHandler {

    private static Logger logger = Logger.getLogger(InputHandler.class.getName());
    /**
     * Declared volatile so that a thread seeing a non-null reference in the unlocked first check
     * also sees a fully constructed object.
     */
    private static volatile InputHandler instance = null;

    /**
     * Double-checked locking takes the lock only while instance is still null, and the second
     * check inside the lock stops two racing threads from each creating an instance.
     */
    public static InputHandler getInstance() {
        if(instance == null){
            synchronized (InputHandler.class){
                if(instance == null){
                    instance = new InputHandler();
                }
            }
        }
        return instance;
    }

    public void removeCustomTimePeriod(HttpServletRequest request, HttpServletResponse response) throws Exception {

        HashMap<Object, Object> returnListMap = new HashMap<>();
        try {
            // DATA_OBJECT must be JSON holding the TIME_PERIOD_ID of the range to remove; a
            // missing or malformed value throws here and is reported through the catch block.
            JSONObject inputObject = new JSONObject(request.getParameter("DATA_OBJECT"));

            // The registry entry is cast to TimePeriodInput, so any other type stored under
            // TIME_PERIOD raises ClassCastException and lands in the catch; whatever removeRange
            // returns becomes the MESSAGE sent to the client.
            returnListMap.put("MESSAGE", ((TimePeriodInput) InputManager.inputTypeClassMap.get("TIME_PERIOD")).removeRange(inputObject.getLong("TIME_PERIOD_ID")));
            // Set only after removeRange has returned, so a failed removal leaves the map with no
            // SUCCESS key, only the exception text under MESSAGE.
            returnListMap.put("SUCCESS", true);

            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
                            InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE,
                            "fap.auditing.time.delete", null, null, null, null,
                            "DATASECURITY PLUS", request);

        }catch (Exception ex){
            ex.printStackTrace();
            returnListMap.put("MESSAGE", ex.getLocalizedMessage());

            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
                    InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL,
                    "fap.auditing.time.delete_fail", null, null, null, null,
                    "DATASECURITY PLUS", request);

        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void saveCustomTimePeriod(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap<Object, Object> returnListMap = new HashMap<>();

        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The map built by saveCustomTimePeriod replaces the empty one and is itself the
            // response body.
            returnListMap = ((TimePeriodInput) InputManager.inputTypeClassMap.get("TIME_PERIOD")).saveCustomTimePeriod(jsonData);
            // A SUCCESS key already in the returned map is read as a failed save: it is audited as
            // CREATE_FAIL and the map is sent unchanged. Only a map without that key gets SUCCESS
            // true and a CREATE audit entry.
            if( returnListMap.containsKey("SUCCESS")){
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,InternalAuditing.SEVERITY_CRITICAL,
                        TechnicianActionsConstants.CREATE_FAIL, "fap.auditing.time.save_fail", null, null, null,
                        null,"DATASECURITY PLUS", request);
            }else{
                returnListMap.put("SUCCESS", true);
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,InternalAuditing.SEVERITY_ATTENTION,
                        TechnicianActionsConstants.CREATE, "fap.auditing.time.save", null, null, null,
                        null,"DATASECURITY PLUS", request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the exception came after the map was returned, its other entries are kept and
            // only SUCCESS and MESSAGE are overwritten.
            returnListMap.put("SUCCESS", false);
            returnListMap.put("MESSAGE", ex.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,InternalAuditing.SEVERITY_CRITICAL,
                    TechnicianActionsConstants.CREATE_FAIL, "fap.auditing.time.save_fail", null, null, null,
                    null,"DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
    }

}
