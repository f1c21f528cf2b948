/*
 * Handles the workgroup management requests: each public method parses a JSON request parameter,
 * passes it to the source, workgroup or table managers, and writes a JSON string back through
 * JsonResponse. Deletion works item by item, removing the source reference before the workgroup
 * itself, and then builds a localized summary of which workgroup names were and were not deleted.
 * Saving, refreshing and reading configuration hand the parsed JSON to the managers and report a
 * status or message key. The two list methods build an EmberTable from one of three table IDs that
 * are resolved once, when the class is initialized. Callers reach the methods through a lazily
 * created singleton.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.DomainDetailsAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkgroupConfigurationHandler
{
    private static Logger logger = Logger.getLogger(WorkgroupConfigurationHandler.class.getName());
    /**
     * Marked volatile so that the double-checked locking in getInstance cannot publish a partly
     * constructed object to another thread.
     */
    private volatile static WorkgroupConfigurationHandler instance = null;
    /**
     * These IDs are looked up once, at class initialization; getWorkgroupList uses this one, and
     * getWorkgroupListForConfiguration chooses between the two below.
     */
    private static final Long WORKGROUP_LIST_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1000");
    private static final Long WORKGROUP_POPUP_LIST_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAU_4");
    private static final Long RA_WORKGROUP_POPUP_LIST_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_30");
    
    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check makes
     * sure only one instance is created when two threads both pass the outer check before either
     * has assigned it.
     */
    public static WorkgroupConfigurationHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (WorkgroupConfigurationHandler.class)
            {
                if (instance == null)
                {
                    instance = new WorkgroupConfigurationHandler();
                }
            }
        }
        return instance;
    }
    
    private WorkgroupConfigurationHandler()
    {
    }
    
    /**
     * Expects DATA_OBJECT to be JSON whose SELECTED_LIST holds comma-separated workgroup IDs. Each
     * ID is handled in its own try block, so a failure on one ID is recorded and the loop moves on
     * to the rest.
     */
    public void deleteWorkgroup(HttpServletRequest request, HttpServletResponse response)
    {

        String message = null;
        ArrayList<String> notDeletedWorkgroups = new ArrayList<String>();
        ArrayList<String> deletedWorkgroups = new ArrayList<String>();

        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
            String domainListString = configurationObject.get("SELECTED_LIST").toString();
            // The split does not trim, so each piece must be a bare number for Long.parseLong to
            // accept it.
            List<String> workgroupList = Arrays.asList(domainListString.split(","));
            for (String workgroupID : workgroupList)
            {
                try
                {
                    Long sourceID = DspSourceManager.getInstance().getSourceIDFromWorkgroupID(Long.parseLong(workgroupID));
                    DspSource workgroupDetails = DspSourceManager.getInstance().getSource(sourceID);
                    String workgroupName = workgroupDetails.getSourceName();
                    boolean isdeleted = false;
                    // The workgroup is deleted only if removing its source reference succeeded. If
                    // that removal returns false, isdeleted stays false and the name is reported
                    // as not deleted.
                    if (ModuleInitializer.getInstance().deleteSourceReference(sourceID))
                    {
                        isdeleted = DspWorkgroupManager.getInstance().deleteWorkgroup(Long.parseLong(workgroupID));
                    }
                    
                    if (isdeleted)
                    {
                        deletedWorkgroups.add(workgroupName);
                    }
                    else
                    {
                        notDeletedWorkgroups.add(workgroupName);
                    }
                }
                catch (Exception ex)
                {
                    logger.log(Level.SEVERE, "Error while deleting workgroup", ex);
                    // The name comes from DomainDetailsAPI here because the failure may have
                    // happened before workgroupDetails was loaded.
                    notDeletedWorkgroups.add(DomainDetailsAPI.getDomainName(Long.valueOf(workgroupID)));
                }

            }
            // Three outcomes are possible. With no failures, the message says all selected
            // workgroups were deleted. With no successes, it gives the generic reason message. In
            // the mixed case, both name lists are joined with ", " and passed to the template; for
            // example, deleted [A, B] and not deleted [C] give the arguments "A, B" and "C".
            if (notDeletedWorkgroups.size() == 0)
            {
                message = rb.getString("dsp.workgroup.all_selected_workgroup_deleted");
            }
            else if (deletedWorkgroups.size() == 0)
            {
                message = rb.getString("dsp.workgroup.no_workgroup_deleted_possible_reason");
            }
            else
            {
                StringBuilder deletedDomainSB = new StringBuilder();
                for (String item : deletedWorkgroups)
                {
                    if (deletedDomainSB.length() > 0)
                    {
                        deletedDomainSB.append(',');
                        deletedDomainSB.append(' ');
                    }
                    deletedDomainSB.append(item);
                }
                String deletedDomainString = deletedDomainSB.toString();
                StringBuilder notDeletedDomainSB = new StringBuilder();
                for (String item : notDeletedWorkgroups)
                {
                    if (notDeletedDomainSB.length() > 0)
                    {
                        notDeletedDomainSB.append(',');
                        notDeletedDomainSB.append(' ');
                    }
                    notDeletedDomainSB.append(item);
                }
                String notdeletedDomainString = notDeletedDomainSB.toString();
                message = rb.handleGetObject("dsp.workgroup.few_deleted_few_not_deleted_because_reason", new String[] { deletedDomainString, notdeletedDomainString });
            }
            JSONObject returnObject = new JSONObject();
            // REMOVED is "success" when every workgroup was deleted, "warning" when some were
            // deleted and some were not, and "error" when none were deleted.
            returnObject.put("REMOVED", deletedWorkgroups.size() > 0 ? notDeletedWorkgroups.size() > 0 ? "warning" : "success" : "error");
            returnObject.put("MESSAGE", message);
            JsonResponse.getInstance().sendResponse(response, returnObject.toString());
        }
        catch (Exception e)
        {
            // A failure outside the per-item loop, such as a malformed DATA_OBJECT, is only
            // logged, and no response body is written.
            logger.log(Level.SEVERE, "Delete DomainRestApi call Error", e);
        }
    }
    
    /**
     * Reads the OBJECT_DATA parameter, not DATA_OBJECT. It builds the server descriptor jobj and
     * the list of object types that ServerHandler.updateServer expects.
     */
    public void refreshWorkgroupObjects(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject jsonData = new JSONObject(request.getParameter("OBJECT_DATA"));
        Long serverId = null;
        JSONObject jobj = new JSONObject();
        if (jsonData.has("WORKGROUP_ID"))
        {
            serverId = jsonData.getLong("WORKGROUP_ID");
        }
        if (serverId != null)
        {
            jobj.put("SERVER_ID", serverId);
        }
        // Workgroups are always sent as non-domain servers.
        jobj.put("isDomainServer", Boolean.FALSE);
        JSONArray objectType = new JSONArray();
        JSONObject jObj = new JSONObject();
        // A type is added only when its flag is present and true. If neither flag is set,
        // updateServer still receives an empty array.
        if (jsonData.has("isGroups") && jsonData.getBoolean("isGroups"))
        {
            objectType.put("Group");
        }
        if (jsonData.has("isUsers") && jsonData.getBoolean("isUsers"))
        {
            objectType.put("Users");
        }
        if (serverId != null)
        {
            // The status is a resource key, not localized text. It is set before the call and
            // replaced by the exception message if updateServer throws.
            jObj.put("status", "fap.server.server_object_updation_in_progress");
            try
            {
                ServerHandler.updateServer(jobj, objectType);
            }
            catch (Exception e)
            {
                jObj.put("status", e.getMessage());
            }
        }
        else
        {
            // Without WORKGROUP_ID, updateServer is never called, and only the invalid-workgroup
            // key is returned.
            jObj.put("status", "dsp.workgroup.invalid_workgroup");
        }
        JsonResponse.getInstance().sendResponse(response, jObj.toString());
    }
    
    /**
     * The action is matched case-insensitively against "update" and "save"; any other value leaves
     * the map empty, so the response has neither MESSAGE nor STATUS. STATUS is 1 on success and 0
     * on failure. Parsing DATA_OBJECT happens outside the try, so malformed JSON propagates to the
     * caller instead of producing STATUS 0.
     */
    public void saveWorkgroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HashMap returnListMap = new HashMap();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        try
        {
            String action = jsonData.get("action").toString();
            if (action.equalsIgnoreCase("update"))
            {
                DspSourceManager.getInstance().updateSource(jsonData, DspSourceType.WORKGROUP);
                returnListMap.put("MESSAGE", "dsp.workgroup.update_success");
                returnListMap.put("STATUS", 1);
            }
            else if (action.equalsIgnoreCase("save"))
            {
                DspSourceManager.getInstance().addSource(jsonData, DspSourceType.WORKGROUP);
                returnListMap.put("MESSAGE", "dsp.workgroup.save_success");
                returnListMap.put("STATUS", 1);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Error while adding / updating the workgroup", ex);
            // The raw exception message is returned here, whereas the success paths return
            // resource keys.
            returnListMap.put("MESSAGE",ex.getMessage());
            returnListMap.put("STATUS", 0);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }
    
    /**
     * WORKGROUP_ID is required: getLong throws if it is missing, and the exception propagates out
     * of this method.
     */
    public void getWorkgroupConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long workgroupID = jsonData.getLong("WORKGROUP_ID");
        HashMap returnListMap = DspWorkgroupManager.getInstance().getWorkgroupConfiguration(workgroupID);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }
    
    public void getWorkgroupList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // The whole request JSON is handed to EmberTable, which uses it along with the table ID to
        // produce the rows in table format.
        EmberTable tableObj = new EmberTable(WORKGROUP_LIST_TABLE_ID, jsonData);
        HashMap returnListMap = tableObj.getEmberTableDataFormat();
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }
    
    public void getWorkgroupListForConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        EmberTable tableObj =null;
        // Only the presence of the MACHINE_TYPE key matters; its value is not examined before the
        // RA table is chosen.
        if(jsonData.has("MACHINE_TYPE"))
        {
         tableObj = new EmberTable(RA_WORKGROUP_POPUP_LIST_TABLE_ID, jsonData);
        }
        else
        {
        tableObj = new EmberTable(WORKGROUP_POPUP_LIST_TABLE_ID, jsonData);
        }
        HashMap returnListMap = tableObj.getEmberTableDataFormat();
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }
}
