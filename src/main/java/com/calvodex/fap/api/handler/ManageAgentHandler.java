/*
 * Answers requests for agent management: a table of agents with status filter options, a status
 * check of the DataEngine service, and a CSV export of the agent table. The table and the export
 * both build an EmberTable from one fixed table ID and the client's DATA_OBJECT JSON, so they read
 * the same table. The filter list and the table ID are static fields filled once at class
 * initialisation and reused by every request. Failures are logged, only the export writes audit
 * entries, and the list and status methods write no response when they fail.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.RegistryErrorStatus;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTableUtil;
import com.calvodex.dsp.framework.utils.WrapperUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.service.DataEngineService;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ManageAgentHandler {

    private static Logger logger = Logger.getLogger(ManageAgentHandler.class.getName());

    /**
     * Built during class initialisation, before TABLEID. The same list object is put into every
     * table response, so changing it would change every later reply.
     */
    private static ArrayList<HashMap<Object, Object>> allStatusList = getAgentFilterElements();

    /**
     * Resolved once at class load from the DspEmberTableDetails lookup named by the key string;
     * both table methods pass this ID to EmberTable.
     */
    private static final Long TABLEID = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:1001");

    private static volatile ManageAgentHandler instance = null;

    public static ManageAgentHandler getInstance() {
        if(instance == null) {
            synchronized (ManageAgentHandler.class) {
                if(instance == null) {
                    instance = new ManageAgentHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The entries reach the client in this order: an entry with OBJECT_ID 100 and the resource key
     * fap.agent.status.all as its name, then the filter maps of eleven RegistryErrorStatus values.
     */
    private static ArrayList<HashMap<Object, Object>> getAgentFilterElements() {
        ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object> statusList;
        ArrayList<HashMap<Object, Object>> serverStatusList = new ArrayList<HashMap<Object, Object>>();
        statusList = new HashMap<Object, Object>();
        statusList.put("OBJECT_ID", 100L);
        statusList.put("OBJECT_NAME", "fap.agent.status.all");
        serverStatusList.add(statusList);

        serverStatusList.add(RegistryErrorStatus.AGENT_STOPPED.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.AGENT_RUNNING.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.AGENT_NOT_INSTALLED.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.ACCESS_DENIED.getFilterMap());

        serverStatusList.add(RegistryErrorStatus.HTTP_WARN.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.PROBLEM_FETCH.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.OUTDATED_AGENT.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED.getFilterMap());

        serverStatusList.add(RegistryErrorStatus.AGENT_PROPERTY_MISSING.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.AGENT_PROPERTY_MISMATCHED.getFilterMap());
        serverStatusList.add(RegistryErrorStatus.COMMUNICATION_PROPERTY_MISMATCHED.getFilterMap());
        return  serverStatusList;
    }

    public void getAllagentList(HttpServletRequest request, HttpServletResponse response){
        try{
            HashMap<Object, Object> returnListMap;
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The request JSON goes to EmberTable unchanged. The table data map it returns becomes
            // the response, with the status filter list added under AGENT_STATUS_LIST.
            EmberTable et = new EmberTable(TABLEID, jsonData);
            returnListMap = et.getEmberTableDataFormat();
            returnListMap.put("AGENT_STATUS_LIST", allStatusList);
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
        }catch (Exception ex){
            // Logged at INFO only; this method writes no response body on failure.
            logger.log(Level.INFO , "Update Agent Status Failed" ,ex);
        }
    }

    public void getDataEngineStatus(HttpServletRequest request, HttpServletResponse response){
       try{
           HashMap<Object, Object> returnListMap = new HashMap<>();

           AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

           // Both flags are computed before either is tested, so the service state is queried even
           // when the service is not installed.
           Boolean isInstalled = WrapperUtil.isInstalledAsService("CalvoDex DataSecurity Plus - DataEngine XNode");
           Boolean isRunning = DataEngineService.getServiceState().equals("GREEN");
           // Installation is tested first, so a missing service reports notInstalled whatever its
           // state. For example, an installed service whose state is anything but GREEN gives
           // isSuccess false with the notRunning message; only GREEN gives true.
           if(!isInstalled){
               returnListMap.put("isSuccess" , isInstalled);
               returnListMap.put("message" , rb.getString("fap.config.manage_agent.data_engine.notInstalled"));
           }else if(!isRunning){
               returnListMap.put("isSuccess" , isRunning);
               returnListMap.put("message" , rb.getString("fap.config.manage_agent.data_engine.notRunning"));
           }else {
               returnListMap.put("isSuccess" , true);
               returnListMap.put("message" , rb.getString("fap.config.manage_agent.data_engine.running"));
           }
           JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
       }catch (Exception e){
           logger.log(Level.INFO , "Update Data Engine Status Failed" ,e);
       }
    }

    public void downloadAgentList(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

            EmberTable et = new EmberTable(TABLEID, jsonData);
            HashMap<Object, Object> returnListMap = et.getEmberTableDataFormat();

            String filename = rb.getString("fap.admin.manage_agent_export_file_name");
            // The CSV is written straight to the response under the localized file name, so the
            // success audit below runs only when the export did not throw.
            EmberTableUtil.convertTableDataIntoCSVFile(response, returnListMap, filename);

            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION,
                    TechnicianActionsConstants.EXPORT, "fap.admin.technician.manage_agent.export_success"
                    , null, null, null, null,"DATASECURITY PLUS", request);
        }catch (Exception e){
            logger.log(Level.INFO, "unable to download the server status list", e);

            // The failure is audited with the same EXPORT action and ATTENTION severity as a
            // success, and only the message key tells the two apart; no error body is sent.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION,
                    TechnicianActionsConstants.EXPORT, "fap.admin.technician.manage_agent_export_fail"
                    , null, null, null, null,"DATASECURITY PLUS", request);
        }
    }
}
