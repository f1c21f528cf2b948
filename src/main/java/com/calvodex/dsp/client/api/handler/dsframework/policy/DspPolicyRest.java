/*
 * Serves the web requests for policies: a paged table listing, enabling or disabling, deletion,
 * and loading and saving a policy's configuration. Each handler parses the request body as JSON,
 * delegates to DspPolicyManager, DspPolicyCategoryManager or DspPolicyUIData, and writes one JSON
 * object back through JsonResponse. Exceptions are logged and turned into failure alerts. The
 * enable, disable, delete and save handlers add an internal audit entry under the admin module,
 * marked attention on success and trouble on failure. Enable, disable and delete first read the
 * selected policy rows so they can name the policies in that entry.
 */
package com.calvodex.dsp.client.api.handler.dsframework.policy;

import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.policy.DspPolicyCategoryManager;
import com.calvodex.dsp.framework.policy.DspPolicyManager;
import com.calvodex.dsp.framework.policy.DspPolicyUIData;
import com.calvodex.dsp.framework.policy.objects.DspPolicy;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.DspWebClientUtils;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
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

public class DspPolicyRest {
    private static Logger logger = Logger.getLogger(DspPolicyRest.class.getName());
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance across threads.
     */
    private static volatile DspPolicyRest instance = null;
    
    /**
     * The inner null check under the class lock ensures only one instance is created even when two
     * threads pass the outer check together.
     */
    public static DspPolicyRest getInstance() {
        if(instance == null) {
            synchronized (DspPolicyRest.class) {
                if(instance == null) {
                    instance = new DspPolicyRest();
                }
            }
        }
        return instance;
    }
        
    public void getDSPPoliciesList(HttpServletRequest request, HttpServletResponse response){
        JSONObject responseJSON=null;
        try{
			JSONObject requestJSON = DspWebClientUtils.getJson(request);
			// The client's module_id is replaced by the value DBObjectUtil maps to the DspModules
			// UNIQUE_ID key built from it, and that mapped value is what the table, the dropdown
			// and the response use.
			Long module_id = (Long) DBObjectUtil.getUVHValues("DspModules","DspModules:UNIQUE_ID:"+requestJSON.opt("module_id"));//No I18N
			requestJSON.put("module_id",module_id);
			// These puts change requestJSON before the EmberTable is built from it, so the table
			// sees the resolved module id and the navigation object under PAGE_CRITERIA.
			requestJSON.put("PAGE_CRITERIA",requestJSON.opt("navigationObject"));
			// The table id is resolved through DBObjectUtil from a fixed key rather than passed
			// directly.
			EmberTable policiesTable = new EmberTable((Long) DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:200"),requestJSON);//No I18N
			// The module dropdown JSON is the base object; table, search and sort data are then
			// added onto it.
			responseJSON = DspPolicyCategoryManager.getModuleDropDownForUI(module_id);
			responseJSON.put("tableData",policiesTable.getEmberTableDataFormat());
			// Search and sort objects are echoed back from the request; when either is absent,
			// optJSONObject gives null and org.json's put with a null value leaves that key out.
			JSONObject searchData = requestJSON.optJSONObject("SEARCH_DATA");
			JSONObject sortData = requestJSON.optJSONObject("SORT_DATA");
			responseJSON.put("searchData",searchData);
			responseJSON.put("sortData",sortData);

        }catch(Exception e){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicy"), e);
            responseJSON = DspWebClientUtils.getFailureAlertJSON(e.getMessage(), e);
        }
		JsonResponse.getInstance().sendResponse(response,responseJSON.toString());
    }
    
    public void enableDisablePolicy(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultJson = null;
        Boolean isEnable = null;
        AdapterI18NBase rb = I18NUtils.getInstance() ;
        List<String> policyNameList = new ArrayList<String>();
        String policyNameListStr = "";
        try{
            JSONObject inputJson = DspWebClientUtils.getJson(request);
            JSONArray policyIdList = (JSONArray) inputJson.getJSONArray("policy_id_list");
            isEnable = inputJson.getBoolean("enable");
            // Only the resource key is chosen here; it is localized when the success alert is
            // built below.
            String returnMessage = isEnable ? "dsp.webgateway.common.enabled" : "dsp.webgateway.common.disabled";
            CommonDBUtils.getRowsFromDBAsStream(policyIdList,"DspPolicy","POLICY_ID").forEachOrdered(row ->{
                policyNameList.add(DspPolicy.getInstance(row).getName()); 
            });
            // Same truncation as the other handlers: over 50 characters keeps the first 49 plus
            // "...", then brackets are stripped, so "[alpha, beta]" becomes "alpha, beta".
            policyNameListStr = policyNameList.toString().length()>50?policyNameList.toString().substring(0, 49).concat("..."):policyNameList.toString();
            policyNameListStr = policyNameListStr.replaceAll("\\[|\\]", "");
            DspPolicyManager.enableOrDisablePolicies(policyIdList,isEnable);
            resultJson = DspWebClientUtils.getSuccessAlertJSON(rb.getString(returnMessage));
            String taMsg = isEnable ? "dsp.admin.config.policy.ta.enable_success" : "dsp.admin.config.policy.ta.disable_success";
            // The audit entry passes the possibly truncated name list, and the message key matches
            // the requested direction.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE,InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.UPDATE , taMsg,null,policyNameListStr,null,null,"DATASECURITY PLUS",request);
        }
        catch(Exception e ){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicy"), e);
            resultJson = DspWebClientUtils.getFailureAlertJSON(rb.getString("dsp.webgateway.common.op_failed"), e);
            String taMsg = isEnable ? "dsp.admin.config.policy.ta.enable_fail" : "dsp.admin.config.policy.ta.disable_fail";
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE,InternalAuditing.SEVERITY_TROUBLE,TechnicianActionsConstants.UPDATE_FAIL , taMsg,null,policyNameListStr,null,null,"DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response,resultJson.toString());
    }

    public void deletePolicy(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultJson = null;
        AdapterI18NBase rb = I18NUtils.getInstance() ;
        List<String> policyNameList = new ArrayList<String>();
        String policyNameListStr = "";
        try{
            JSONObject inputJson = DspWebClientUtils.getJson(request);
            JSONArray policyIdList = (JSONArray) inputJson.getJSONArray("policy_id_list");
            // Names are read before deletePolicies runs, so the audit entry, on success or
            // failure, can list the policies the request targeted.
            CommonDBUtils.getRowsFromDBAsStream(policyIdList,"DspPolicy","POLICY_ID").forEachOrdered(row ->{
                policyNameList.add(DspPolicy.getInstance(row).getName());
            });
            policyNameListStr = policyNameList.toString();
            policyNameListStr = policyNameListStr.length()>50?policyNameListStr.substring(0, 49).concat("..."):policyNameListStr;
            policyNameListStr = policyNameListStr.replaceAll("\\[|\\]", "");
            DspPolicyManager.deletePolicies(policyIdList);
            resultJson = DspWebClientUtils.getSuccessAlertJSON(rb.getString("dsp.webgateway.common.deleted"));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE,InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.DELETE , "dsp.admin.config.policy.ta.delete_success",null,policyNameListStr,null,null,"DATASECURITY PLUS", request);
        }
        catch(Exception e ){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicy"), e);
            resultJson = DspWebClientUtils.getFailureAlertJSON(rb.getString("dsp.webgateway.common.op_failed"), e);
            // If parsing or the name lookup failed, this entry carries an empty name list.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE,InternalAuditing.SEVERITY_TROUBLE,TechnicianActionsConstants.DELETE_FAIL, "dsp.admin.config.policy.ta.delete_fail",null,policyNameListStr,null,null,"DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response,resultJson.toString());
    }

    public void getPolicyConfiguration(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultJson = null;
        AdapterI18NBase rb = I18NUtils.getInstance() ;
        try{
            JSONObject requestJSON = DspWebClientUtils.getJson(request);
            // The returned configuration is built entirely by DspPolicyUIData from the request
            // JSON.
            resultJson=DspPolicyUIData.getPolicyConfigJsonForUI(requestJSON);
        }
        catch(Exception e){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicy"), e);
            resultJson = DspWebClientUtils.getFailureAlertJSON(rb.getString("dsp.webgateway.common.op_failed"), e);
        }
        JsonResponse.getInstance().sendResponse(response,resultJson.toString());
    }

    public void savePolicyConfiguration(HttpServletRequest request, HttpServletResponse response){
        JSONObject responseJson;
        String policyName = "";
        Boolean isNewPolicy = null;
        AdapterI18NBase rb = I18NUtils.getInstance() ;
        try{
            JSONObject requestJson = DspWebClientUtils.getJson(request);
            // Evaluated before saving, so it reflects whether the policy is new as the request
            // arrives; the catch block also relies on it to choose the failure action.
            isNewPolicy = DspPolicyManager.isNewPolicy(requestJson);
            // policy_name is required and throws if absent, while oldPolicyName and isDuplicated
            // fall back to an empty string and false.
            policyName = ((JSONObject) requestJson.get("policyConfig")).getString("policy_name");
            String oldPolicyName = ((JSONObject) requestJson.get("policyConfig")).optString("oldPolicyName");
            boolean isDuplicated = requestJson.optBoolean("isDuplicated");
            DspPolicyManager.savePolicyConfiguration(requestJson);
            // After a successful save, a missing gateway server changes the success text to a
            // prompt to configure one; the same check is called again for the noGatewayConfigured
            // flag.
            Boolean noGatewayConfigured = !DspPolicyManager.isGatewayServerConfigured();
            if(noGatewayConfigured){
                responseJson = DspWebClientUtils.getSuccessAlertJSON(rb.getString("dsp.admin.config.policy.configure_gateway_server_if_none"));
            }else{
                responseJson = DspWebClientUtils.getSuccessAlertJSON(rb.getString("dsp.webgateway.common.saved"));
            }
            responseJson.put("noGatewayConfigured", !DspPolicyManager.isGatewayServerConfigured());
            String taMessage = null;
            // Duplicate takes precedence over new when picking the message, but the action id
            // below depends only on isNewPolicy, so a duplicate that isNewPolicy marks new is
            // logged as CREATE with the duplicate message.
            if(isDuplicated){
                taMessage = "dsp.admin.config.policy.ta.duplicate_policy.create_success";           //No I18N
            }else if(isNewPolicy){                
                taMessage = "dsp.admin.config.policy.ta.create_success";                            //No I18N
            }else{
                taMessage = "dsp.admin.config.policy.ta.update_success";
            }
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE,InternalAuditing.SEVERITY_ATTENTION,isNewPolicy ? TechnicianActionsConstants.CREATE : TechnicianActionsConstants.UPDATE   , taMessage,oldPolicyName,policyName,null,null,"DATASECURITY PLUS", request);
        }
        catch(Exception e){
            logger.log(Level.INFO,CommonUtil.getExLoggerPrefixText("DsFw - DspPolicy"),e);
            responseJson=DspWebClientUtils.getFailureAlertJSON(rb.getString("dsp.webgateway.common.op_failed"), e);
            Long actionId = isNewPolicy ? TechnicianActionsConstants.CREATE_FAIL : TechnicianActionsConstants.UPDATE_FAIL;
            String taMessage = isNewPolicy ? "dsp.admin.config.policy.ta.create_fail" : "dsp.admin.config.policy.ta.update_fail";
            // The failure entry passes no old name, and policyName is still empty if the failure
            // came before it was read.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE,InternalAuditing.SEVERITY_TROUBLE,actionId, taMessage,null,policyName,null,null,"DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response,responseJson.toString());
    }
}
