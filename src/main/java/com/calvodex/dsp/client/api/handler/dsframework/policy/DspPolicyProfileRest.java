/*
 * Handles three policy-profile web requests: listing, enabling or disabling, and deleting. Each
 * reads the request body as JSON through DspWebClientUtils, delegates to DspPolicyProfileManager
 * and writes a JSON object back through JsonResponse. The enable, disable and delete handlers
 * first load the selected profile rows to collect their names, then act, then record an internal
 * audit entry under the CP module, marked attention on success and trouble on failure. Exceptions
 * inside the try blocks are logged and turned into failure alerts rather than propagated.
 */
package com.calvodex.dsp.client.api.handler.dsframework.policy;

import com.calvodex.dsp.framework.policy.DspPolicyProfileManager;
import com.calvodex.dsp.framework.policy.objects.DspPolicyProfile;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.DspWebClientUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyProfileRest {
    private static Logger logger = Logger.getLogger(DspPolicyProfileRest.class.getName());
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DspPolicyProfileRest instance = null;
    
    /**
     * Lazily creates the single shared handler; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static DspPolicyProfileRest getInstance() {
        if(instance == null) {
            synchronized (DspPolicyProfileRest.class) {
                if(instance == null) {
                    instance = new DspPolicyProfileRest();
                }
            }
        }
        return instance;
    }
    
    public void getDSPProfilesList(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseJSON = new JSONObject();
		// Parsed outside the try, so a body that cannot be read as JSON escapes this method as an
		// exception instead of becoming a failure alert, which is why the method declares throws
		// Exception.
		JSONObject requestJSON = DspWebClientUtils.getJson(request);
    	try{
    		responseJSON = DspPolicyProfileManager.getProfilesList(requestJSON);
        }catch(Exception e){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicyProfile "), e);
            // Here the exception's own message becomes the alert text, unlike the other handlers,
            // which use the localized op_failed string.
            responseJSON = DspWebClientUtils.getFailureAlertJSON(e.getMessage(), e);
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }
    public void enableDisableProfile(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultJson = null;
        // Declared outside the try so the catch block can pick the matching enable or disable
        // failure audit message.
        Boolean isEnable = null;
        List<String> profileNameList = new ArrayList<String>();
        String profileNameListStr = "";
        AdapterI18NBase rb = I18NUtils.getInstance();
        try{
            JSONObject inputJson = DspWebClientUtils.getJson(request);
            // Both keys are read with strict getters, so a missing profile_id_list or enable key
            // throws and takes the failure path.
            JSONArray profileIdList = (JSONArray) inputJson.getJSONArray("profile_id_list");
            isEnable = inputJson.getBoolean("enable");
            String resultMessage = isEnable ? rb.getString("dsp.webgateway.common.enabled") : rb.getString("dsp.webgateway.common.disabled");
            String taMsg = isEnable ? "dsp.admin.config.policy.ta.enable_success" : "dsp.admin.config.policy.ta.disable_success";
            // Names are gathered in stream order from the DspPolicyProfile rows whose PROFILE_ID
            // is in the request, before the state change, so the audit entry can list them.
            CommonDBUtils.getRowsFromDBAsStream(profileIdList,"DspPolicyProfile","PROFILE_ID").forEachOrdered(row ->{
                profileNameList.add(DspPolicyProfile.getInstance(row).getName()); 
            });
            profileNameListStr = profileNameList.toString();
            // Shortens the list text for the audit entry: a string longer than 50 characters keeps
            // its first 49 plus "...", so 60 characters become 52 and the closing bracket is
            // already cut off.
            profileNameListStr = profileNameListStr.length()>50?profileNameListStr.substring(0, 49).concat("..."):profileNameListStr;
            // Removes every square bracket, including any inside a profile name, so "[a, b]"
            // becomes "a, b".
            profileNameListStr = profileNameListStr.replaceAll("\\[|\\]", "");
            DspPolicyProfileManager.enableOrDisablePolicyProfile(profileIdList, isEnable);    
            resultJson = DspWebClientUtils.getSuccessAlertJSON(resultMessage);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE,InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.UPDATE , taMsg,null,profileNameListStr,null,null,"DATASECURITY PLUS", request);
        }
        catch(Exception e){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicyProfile"), e);
            resultJson = DspWebClientUtils.getFailureAlertJSON(rb.getString("dsp.webgateway.common.op_failed"), e);
            String taMsg = isEnable ? "dsp.admin.config.policy.ta.enable_fail" : "dsp.admin.config.policy.ta.disable_fail";
            // profileNameListStr is still empty here if the failure happened before the names were
            // collected.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE,InternalAuditing.SEVERITY_TROUBLE,TechnicianActionsConstants.UPDATE_FAIL , taMsg,null,profileNameListStr,null,null,"DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, resultJson.toString());
    }

    public void deleteProfile(HttpServletRequest request, HttpServletResponse response){
        String profileNameListStr = "";
        JSONObject resultJson = null;
        List<String> profileNameList = new ArrayList<String>();
        AdapterI18NBase rb = I18NUtils.getInstance();
        try {
            JSONObject requestJSON = DspWebClientUtils.getJson(request);
            JSONArray profileIdList = (JSONArray) requestJSON.getJSONArray("profile_id_list");
        	CommonDBUtils.getRowsFromDBAsStream(profileIdList,"DspPolicyProfile","PROFILE_ID").forEachOrdered(row ->{
                profileNameList.add(DspPolicyProfile.getInstance(row).getName()); 
            });
            profileNameListStr = profileNameList.toString();
            profileNameListStr = profileNameListStr.length()>50?profileNameListStr.substring(0, 49).concat("..."):profileNameListStr;
            profileNameListStr = profileNameListStr.replaceAll("\\[|\\]", "");
        	String deleteConfirmationMessage = "";
            // With profileUsedCheck true nothing is deleted and no audit entry is written; only
            // the manager's in-use message is computed and returned.
            if(requestJSON.has("profileUsedCheck") && requestJSON.getBoolean("profileUsedCheck")) {
            	deleteConfirmationMessage = DspPolicyProfileManager.usedProfileErrorMessage(profileIdList);
            }else {
            	DspPolicyProfileManager.deleteProfiles(profileIdList);
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE,InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.DELETE , "dsp.admin.config.policy.ta.delete_success",null,profileNameListStr,null,null,"DATASECURITY PLUS", request);
            }
            // Reached on both branches, so a used-profile check also returns the deleted success
            // alert; deleteConfirmation stays empty after a real delete and carries the manager's
            // message after a check.
            resultJson = DspWebClientUtils.getSuccessAlertJSON(rb.getString("dsp.webgateway.common.deleted"));
            resultJson.put("deleteConfirmation", deleteConfirmationMessage);
        }catch(Exception e) {
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicyProfile"), e);
            resultJson = DspWebClientUtils.getFailureAlertJSON(rb.getString("dsp.webgateway.common.op_failed"), e);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE,InternalAuditing.SEVERITY_TROUBLE,TechnicianActionsConstants.DELETE_FAIL , "dsp.admin.config.policy.ta.delete_fail",null,profileNameListStr,null,null,"DATASECURITY PLUS",request);
        }
        JsonResponse.getInstance().sendResponse(response, resultJson.toString());
    }
}
