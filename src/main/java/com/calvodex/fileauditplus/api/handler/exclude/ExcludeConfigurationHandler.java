/*
 * Serves the exclude-rule settings screen. The read call gathers a server's own rules, its
 * inherited rules, the global rules and two flags about the server into a map and sends it back as
 * JSON. The write call stores rules for one server or globally for a list of servers, sends a
 * status map, then records the change in internal auditing. Both calls read their input from a
 * JSON string in the DATA_OBJECT request parameter, and they share one instance obtained through
 * getInstance.
 */
package com.calvodex.fileauditplus.api.handler.exclude;

import com.calvodex.dsp.fileaudit.component.exclude.ExcludeConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExcludeConfigurationHandler {

    private static Logger logger = Logger.getLogger(ExcludeConfigurationHandler.class.getName());
    /**
     * Declared volatile so a thread that sees a non-null value in the unlocked check also sees a
     * fully constructed handler.
     */
    private static volatile ExcludeConfigurationHandler instance = null;

    /**
     * Creates the handler lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each building one.
     */
    public static ExcludeConfigurationHandler getInstance() {
        if (instance == null) {
            synchronized (ExcludeConfigurationHandler.class) {
                if (instance == null) {
                    instance = new ExcludeConfigurationHandler();
                }
            }
        }
        return instance;
    }

    public void getExcludeConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Parsed outside the try, so a missing or malformed DATA_OBJECT throws to the caller
        // instead of being logged, and no response is written.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap returnListMap = new HashMap();
        Object serverID = null;
        try {
            // Going through toString before parseLong accepts SERVER_ID sent either as a JSON
            // number or as a numeric string, so 12 and "12" both give 12L.
            serverID = Long.parseLong(jsonData.get("SERVER_ID").toString());
            AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject((Long) serverID);
            // The same machine type 5 check appears in setExcludeConfiguration, where such a
            // server's id is turned into 0.
            returnListMap.put("isCAPServer", (auditServerObj.getMachineType() == 5));
            returnListMap.put("isWorkgroupServer",  (!auditServerObj.isDomainServer()));
            returnListMap.put("serverRuleList", ExcludeConfigurationManager.getServerExcludeConfigurationForEmber((Long) serverID));
            returnListMap.put("inheritedRuleList", ExcludeConfigurationManager.getGlobalExcludeConfigurationForEmber((Long) serverID));
            returnListMap.put("globalExcludeList", ExcludeConfigurationManager.getGlobalExcludeConfiguration());
            Long[] serverList = FileServerManager.getInstance().getAuditServerIds();
            JSONArray globExclServerList = ExcludeConfigurationManager.getGlobalExcludeServerList();
            // Only the counts are compared, not the ids. When the global exclusion covers as many
            // servers as exist, the list is sent as [-1]; with 3 audit servers and 3 listed ids
            // the client gets [-1]. setExcludeConfiguration expands a leading -1 back into every
            // server id.
            if(globExclServerList.length() == serverList.length ){
                globExclServerList = new JSONArray();
                globExclServerList.put(-1);
            }
            returnListMap.put("globalExcludeServerList", globExclServerList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get exclude configuration Error", e);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void setExcludeConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long domainID = null;
        Long serverID = null;
        JSONArray serverIDs = null;
        HashMap returnListMap = new HashMap();
        Long severity = InternalAuditing.SEVERITY_ATTENTION;
        Long actionType = TechnicianActionsConstants.CREATE;
        String auditMessage = "";
        String serverName = "";
        String domainName = "";

        try {
        	// The domain name is needed only for the audit entry, and a SERVER_ID lookup below
        	// replaces it with the server's own domain name.
        	if(jsonData.has("DOMAIN_ID")){
            	domainID = jsonData.getLong("DOMAIN_ID");
            	domainName = DomainDetailsAPI.getDomainName(domainID);
            }
        	if (jsonData.has("SERVER_ID")) {
                serverID = jsonData.getLong("SERVER_ID");
                AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
                // Turning a type 5 server's id into 0 routes the request away from the per-server
                // save and into the cap_server_save_info branch, unless SERVER_LIST is also
                // present.
                if (auditServerObj.getMachineType() == 5) {
                    serverID = 0L;
                }
                if(auditServerObj!=null){
                	serverName = auditServerObj.getAuditServerName();
                	domainName = auditServerObj.getDomainName();
                }
            }
            if (jsonData.has("SERVER_LIST")) {
                serverIDs = jsonData.getJSONArray("SERVER_LIST");
                // A first element of -1 means every audited server, so the list is rebuilt from
                // all audit server ids. Only element 0 is checked, and an empty SERVER_LIST makes
                // getLong(0) throw into the catch.
                if(serverIDs.getLong(0) == -1){
                	serverIDs = new JSONArray(Arrays.asList(FileServerManager.getInstance().getAuditServerIds()));
                }
            }

            // The branch order gives a real server id priority over SERVER_LIST, so a request
            // carrying both saves only the per-server rules. An id of 0 that comes with a list
            // falls through to the global update.
            if (serverID != null && serverID != 0L) {
                ExcludeConfigurationManager.updateServerExclude((JSONArray) jsonData.get("RULES"), serverID);
                returnListMap.put("success", 1);
                returnListMap.put("success_msg", "fap.exclude.successfulyy_configured");
            } else if (serverIDs != null) {
                ExcludeConfigurationManager.updateGlobalRules((JSONArray) jsonData.get("RULES"), serverIDs);
                returnListMap.put("success", 1);
                returnListMap.put("success_msg", "fap.exclude.successfulyy_configured");
            } else if(serverID != null && serverID == 0L){
                returnListMap.put("error", 1);
                returnListMap.put("success_msg", "fap.config.exclude.cap_server_save_info");
            } else {
                returnListMap.put("success", 0);
                returnListMap.put("success_msg", "fap.exclude.update_fail");
            }
            // The reply goes out before auditing, so an auditing failure ends in the catch after
            // the client already has its answer. An earlier failure only prints the stack trace,
            // and no body is written.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    		severity = InternalAuditing.SEVERITY_ATTENTION;
    		actionType = TechnicianActionsConstants.UPDATE;
    		// The audit text depends on whether SERVER_ID was present, not on which branch ran, so
    		// an update that did not save, or one remapped to 0, is still logged with the server
    		// message.
    		if(serverID!=null) {
        	auditMessage = "fap.auditing.server.exclude.update";
    		}
    		else {
    		auditMessage = "fap.auditing.domain.exclude.update";
    		}
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, severity, actionType, auditMessage,null, null, serverName, domainName,"DATASECURITY PLUS", request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
