/*
 * Serves servlet requests that read and change SIEM configurations. Each method parses the
 * DATA_OBJECT request parameter as a JSON object, hands the work to the SIEMManager singleton and
 * writes a JSON string through JsonResponse. getConfigurationList pages the full configuration
 * list, using navigation and column data that FrameworkTableUtil looks up for one fixed table
 * record. setData, toggleConfiguration and deleteConfiguration also write an internal audit entry.
 * The static methods catch and print their exceptions, while the instance methods pass them to the
 * caller.
 */
package com.calvodex.fileauditplus.api.handler.SIEM;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.siem.SIEMManager;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIEMHandler
{
    /**
     * volatile makes sure that a thread which sees a non-null instance also sees it fully built;
     * the double-checked locking below depends on this.
     */
    private static volatile SIEMHandler instance = null;
    
    public static SIEMHandler getInstance()
    {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (instance == null)
        {
            synchronized (SIEMHandler.class)
            {
                if (instance == null)
                {
                    instance = new SIEMHandler();
                }
            }
        }
        return instance;
    }
    
    public static void getConfigurationData(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject ret = new JSONObject();
        try
        {
            // DATA_OBJECT must be a JSON object with a numeric CONFIG_ID. If the parameter or the
            // key is missing, the exception is caught and the client receives "{}".
            JSONObject jObj = new JSONObject(request.getParameter("DATA_OBJECT"));
            long configID = jObj.getLong("CONFIG_ID");
            SIEMManager.getInstance();
            ret.put("SIEMConfig", SIEMManager.getInstance().getSIEMConfig(configID));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, ret.toString());
    }
    
    public static void getConfigurationList(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            String searchvalue = null;
            JSONObject navigationObject = null;
            HashMap<String, Object> returnListMap = new HashMap<>();
            // The table ID comes from a fixed lookup key, and the same ID drives the column list,
            // navigation, row actions and method list below.
            Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:4060");
            Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
            if (jsonData.has("navigationObject"))
            {
                navigationObject = jsonData.getJSONObject("navigationObject");
            }
            JSONObject searchData = null;
            if (jsonData.has("SEARCH_DATA"))
            {
                searchData = jsonData.getJSONObject("SEARCH_DATA");
                FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
                if (searchData.has("NAME"))
                {
                    searchvalue = "%" + EscapeUtil.escSplCharsAsSQL(searchData.get("NAME").toString()) + "%";
                }
            }
            ArrayList<HashMap<String, Object>> configList = SIEMManager.getInstance().getSIEMConfigList();
            // count is the size of the whole list from SIEMManager, and the navigation properties
            // are computed from it.
            int count = configList.size();
            Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
            FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
            // start_value is treated as 1-based. With count 25, start_value 11 and
            // start_range_value 10, endValue is 20 and rows 11 to 20 are sent. With count 15,
            // endValue is clamped to 15.
            int startValue = (Integer) navigationProp.get("start_value");
            int startRangeValue = (Integer) navigationProp.get("start_range_value");
            int endValue;
            if (count <= ((startValue - 1) + startRangeValue))
            {
                endValue = count;
            }
            else
            {
                endValue = (startValue - 1) + startRangeValue;
            }
            ArrayList<HashMap<String, Object>> configSIEMList = new ArrayList<>();
            // The slice is skipped when the list is empty, and an empty list is sent. The slice is
            // also copied into a new ArrayList because subList returns a view of configList.
            if (count != 0)
            {
                configSIEMList = new ArrayList<>(configList.subList(startValue - 1, endValue));
            }
            // The table row's SELECTCOLUMN value is passed along with the column list to shape the
            // rows that are returned.
            returnListMap.put("CONFIGURATION", FrameworkTableUtil.getConfiguredDataList(tableConfigList, configSIEMList, tableRow.get("SELECTCOLUMN").toString()));
            returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
            returnListMap.put("NAVIGATION_OBJECT", navigationProp);
            returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
            returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            returnListMap.put("NavigationActionList", false);
            returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>(returnListMap)));
        }
        catch (Exception e)
        {
            // When this catch runs, this method writes no response.
            e.printStackTrace();
        }
    }
    
    public static void setData(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject ret = new JSONObject();
        try
        {
            JSONObject jObj = new JSONObject(request.getParameter("DATA_OBJECT"));
            // config_array must be a JSON array, because a different type fails the cast. An empty
            // array makes getJSONObject(0) throw before anything is saved, so the failure audit is
            // written.
            JSONArray jArray = (JSONArray) jObj.get("config_array");
            JSONObject childObj = jArray.getJSONObject(0);
            
            SIEMManager.getInstance().setSIEMConfig(jArray);
            ret.put("success", true);
            String message = "fap.Admin.siem.add_siem";
            // Only the first element is checked: if it has a CONFIG_ID the audit message says
            // update, otherwise it says add.
            if (childObj.has("CONFIG_ID"))
            {
                message = "fap.Admin.siem.update_siem";
            }
            // The success audit is written only after setSIEMConfig returns without throwing.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE,
                    message, null,null,null,null, "DATASECURITY PLUS", request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure ret is still empty, so the client receives "{}" with no success key.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL,"fap.Admin.siem.update_siem_fail", null,null,null,null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, ret.toString());
    }

    public void toggleConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        boolean toggle;
        HashMap<Object, Object> returnListMap = new HashMap<>();
        JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
        // SELECTED_LIST is read as a comma-separated string, so "3,7" becomes ["3", "7"]. Spaces
        // are not trimmed.
        String objectMapListString = configurationObject.get("SELECTED_LIST").toString();
        // SET_STATUS must be a JSON boolean. If it is missing or not a boolean, the exception
        // reaches the caller and no audit is written.
        toggle = configurationObject.getBoolean("SET_STATUS");
        returnListMap.put("CONFIGURATION_STATUS", SIEMManager.getInstance().toggleConfiguration(Arrays.asList(objectMapListString.split(",")), toggle));
        String message = "fap.Admin.siem.enabled";
        if (!toggle)
        {
            message = "fap.Admin.siem.disabled";
        }
        // This audit runs whatever value toggleConfiguration returns, because only an exception
        // would stop it.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE,
                message, null,null,null,null, "DATASECURITY PLUS", request);
        // The response carries only the status value that SIEMManager returned, under
        // CONFIGURATION_STATUS.
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void deleteConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HashMap<Object, Object> returnListMap = new HashMap<>();
        JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
        String objectMapListString = configurationObject.get("SELECTED_LIST").toString();
        // The IDs are split the same way as in toggleConfiguration, and the delete audit below is
        // written whatever status is returned.
        returnListMap.put("CONFIGURATION_DELETE_STATUS", SIEMManager.getInstance().deleteSIEMConfig(Arrays.asList(objectMapListString.split(","))));
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE,
                "fap.Admin.siem.delete", null,null,null,null, "DATASECURITY PLUS", request);
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
    }
}
