/*
 * Base for per-machine-type server behaviour, wrapping one AuditServerObject whose ID keys the
 * rows it writes and deletes. initializeFileServer sets up a new server in a fixed order: report
 * tables, auto-configured global profile mappings, the default dashboard, server and global
 * excludes, shares, then a background thread that pushes configuration to each agent.
 * getSyncDetails assembles the JSON for agents from an enabled server's profiles, excludes and
 * shares. Delete and removal work arithmetically on the server's combined machine type by dividing
 * out this type's value.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.dsp.fileaudit.component.exclude.ExcludeConfigurationManager;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.TemplateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MachineTypeObject is an abstract class for implementing the logic and operations of the server based on the server machine type.
 * Every machine type like File Server,Netapp Server need to extend this class and override the abstract function
 */
public abstract class MachineTypeObject {
	/**
	 * The server this type belongs to, set once by the constructor and read by operations for its
	 * ID, name, enabled flag and machine type.
	 */
	protected AuditServerObject auditServerObject=null;
	protected static Logger logger=Logger.getLogger(MachineTypeObject.class.getName());
		
	public MachineTypeObject(AuditServerObject auditServerObj) {
		auditServerObject=auditServerObj;
	}
	
	/**
	 * Returns a message map instead of throwing. On success it holds the share messages,
	 * REPORT_PROFILES, SERVER_ID and SERVER_MESSAGE; on failure it keeps only what earlier steps
	 * added, so a missing SERVER_ID means a step before it failed.
	 */
	public HashMap<Object, Object> initializeFileServer(JSONObject jsonData) throws Exception {
		HashMap<Object, Object> messageMap=new HashMap<Object, Object>();
		try {
			// The steps run in this order and stop at the first exception; rows written by earlier
			// steps are not removed here.
			createDataTable();
			createAuditAndProfiles();
			createDashboardGraph();
			createServerAndGlobalExclude();
			messageMap.putAll(addShares(jsonData));
			messageMap.put("REPORT_PROFILES", "Success");
			messageMap.put("SERVER_ID", auditServerObject.getAuditServerID());
			messageMap.put("SERVER_MESSAGE", "fap.FileServerHandler.Successfully_configured_File_Server");
			// Runs after the map is filled, so a failure here or in starting the thread still
			// leaves SERVER_ID in the result.
			ReportProfileConfigurationManager.getInstance().UpdateRansomwareReportProfiles(null);
			createAndStartConfigurationSyncThread();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure whose message names DspAgentMSIDetails is reported as AGENT_CONFIG_DETAILS
			// set to 0; other failures are only logged.
			if(ex.getMessage() != null && ex.getMessage().contains("DspAgentMSIDetails")){
				messageMap.put("AGENT_CONFIG_DETAILS", 0);
			}
	        logger.log(Level.SEVERE,"Error while initialising server",ex);
		}
		return messageMap;
	}
	
	/**
	 * Default Alert Profiles and Global Audit 
	 *
	 */
    private void createAuditAndProfiles() throws Exception {
    	logger.log(Level.INFO,"[CREATE-ALERT-AND-AUDIT-PROFILE] - Started");
        DataObject fileServersDetailsObject = new WritableDataObject();
        
        // Picks the global profiles flagged AUTO_CONFIGURE and maps each to this server with one
        // DspGlobalProfileServerMapping row; all rows are saved in a single update at the end.
        AuditProfileSearchQuery searchQuery=AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.ALL_GLOBAL_PROFILE)
        														   .criteria(new Criteria(Column.getColumn("DspReportProfileDetails", "AUTO_CONFIGURE"), Boolean.TRUE, 0))
        														   .build();
        ArrayList<ReportProfile>  profileDetails=ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchQuery);
        Row row;
        for (ReportProfile profile : profileDetails) {
            row = new Row("DspGlobalProfileServerMapping");
            row.set("REPORTPROFILE_ID", profile.getReportProfileId());
            row.set("SERVER_ID", auditServerObject.getAuditServerID());
            fileServersDetailsObject.addRow(row);
        }
        CommonUtil.getPersistence().update(fileServersDetailsObject);
    }
    
    /**
     * Overridable share step; by default it delegates to the server object, and the map it returns
     * is merged into the initializeFileServer result.
     */
    protected HashMap<Object, Object> addShares(JSONObject jsonData) throws Exception {
    	logger.log(Level.INFO,"[ADD-SHARE] - Started");
        return auditServerObject.updateServerShares(jsonData);
    }
    
	/**
	 * Default dashboard graph for file server
	 */
	 private void createDashboardGraph() throws Exception {
	  logger.log(Level.INFO,"[CREATE-DASHBOARD-GRAPH] - Started");
	  // Loads the default dashboard template from the server.home configuration directory, lets
	  // the report profile manager fill it in for this server's ID, then persists it.
	  String fileName= System.getProperty("server.home") + "/conf/DsAuditing/DashBoard/default-serverdashboard.xml";
	  DataObject serverDashBoard = Xml2DoConverter.transform(fileName);
	  ReportProfileConfigurationManager.getInstance().createDefaultDashBoardGraph(auditServerObject.getAuditServerID(), serverDashBoard);
	  CommonUtil.getPersistence().update(serverDashBoard);
	 }

	 /**
	  * Default exclude for server 
	  * @throws Exception
	  */
	protected void createServerAndGlobalExclude() throws Exception {
    	logger.log(Level.INFO,"[CREATE-SERVE-GLOBAL-EXCLUDE] - Started");
        // Each DSPServerExcludeRuleMapping row in the template is rebound to this server's ID, and
        // one DSPGlobalExcludeServerMapping row links the server to the global rule set; both go
        // out in one update.
        String fileName=System.getProperty("server.home") + "/conf/DsAuditing/Exclude/server-exclude.xml";
        DataObject excludeObj = Xml2DoConverter.transform(fileName);
        Row row;
        Iterator iterator = excludeObj.getRows("DSPServerExcludeRuleMapping");
        while (iterator.hasNext()) {
            row = (Row) iterator.next();
            row.set("SERVER_ID", auditServerObject.getAuditServerID());
            excludeObj.updateRow(row);
        }
        row= new Row("DSPGlobalExcludeServerMapping");
        row.set("SERVER_ID", auditServerObject.getAuditServerID());
        row.set("RULE_SET_ID", ExcludeConfigurationManager.getGlobalRuleSetId());
        excludeObj.addRow(row);
     
        CommonUtil.getPersistence().update(excludeObj);
    }
	/**
	 * Delete the server based configurations while deleting the server 
	 * @throws Exception
	 */
    
	protected void deleteServerBasedConfigurations() throws Exception {
        logger.log(Level.INFO,"[DELETE-SERVER_BASED-REPORT-PROFILES]");
        // Removes the rows tied to this server's ID one table at a time: server report profiles,
        // global profile mappings, server and global exclude mappings, dashboard graphs and share
        // folder mappings. The deletes run separately, so an exception leaves later tables
        // untouched.
        Criteria criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "SERVER_ID"), auditServerObject.getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(criteria);
        
        logger.log(Level.INFO,"[DELETE-GLOBAL-REPORT-PROFILES]");
        criteria = new Criteria(Column.getColumn("DspGlobalProfileServerMapping", "SERVER_ID"), auditServerObject.getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(criteria);
        
        logger.log(Level.INFO,"[DELETE-SERVER-BASED-EXCLUDE]");
        criteria = new Criteria(Column.getColumn("DSPServerExcludeRuleMapping", "SERVER_ID"), auditServerObject.getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(criteria);
        
        logger.log(Level.INFO,"[DELETE-GLOABL-EXCLUDE]");
        criteria = new Criteria(Column.getColumn("DSPGlobalExcludeServerMapping", "SERVER_ID"), auditServerObject.getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(criteria);
        
        logger.log(Level.INFO,"[DELETE-DASHBOARD]");
        criteria = new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_ID"), auditServerObject.getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(criteria);
        
        logger.log(Level.INFO,"[DELETE-SHARES]");
        criteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), auditServerObject.getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(criteria);
    }
    
    /**
     * Server data table creation.
     */
    private void createDataTable() throws Exception {
    	logger.log(Level.INFO,"[CREATE-DATA-TABLE] - Started");
        // Creates this server's report tables, one for each prefix the file server manager lists.
        TemplateTableHandler.createReportsTable(auditServerObject.getAuditServerID(), FileServerManager.getInstance().getTablePrefixList());
    }
    
    private void createAndStartConfigurationSyncThread() {
        // Runs on its own thread, so initializeFileServer returns without waiting on agents. It
        // reloads the server to get its current agent list and handles agents one at a time; an
        // exception for one agent is logged and the loop moves on.
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	 AuditServerObject serverObject = FileServerManager.getInstance().getAuditComputerObject(auditServerObject.getAuditServerID());
            	 Long[] agentIds=serverObject.getAgentIdList();
                for(int i=0;i<agentIds.length;i++){
                try {
                	AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentIds[i]);
                	
                	logger.log(Level.INFO, "updating configuration for agent " + agentObject.getAgentName());
                	agentObject.updateAgentDriverStatus();
                    // Polls RPC health up to 15 times, one second apart. On the first healthy
                    // check it syncs all module configuration, refreshes driver status and stops.
                    // The logged failure count is 15 minus count, e.g. healthy on the third check
                    // leaves count at 13 and logs 2.
                    int count = 0;
                         count = 15;
                        while (count > 0) {
                            //	RPC test
                            if (!agentObject.checkRPCHealth()) {
                                Thread.sleep(1000);
                                count--;
                            } else {
                            	logger.log(Level.INFO,"Number of times the test RPC communication failed for serverId {0} is {1}", new Object[]{agentObject.getAgentID(), 15 - count});
                            	logger.log(Level.INFO,"Synching all configurations for serverId: " + agentObject.getAgentID());
                                agentObject.syncAllModuleConfiguration();
                                logger.log(Level.INFO,"Updating Driver and Agent Status for serverId: " + agentObject.getAgentID());
                                agentObject.updateAgentDriverStatus();
                                break;
                            }
                        }
                         // Count reaches 0 only when all 15 checks failed; it logs 15 failures and
                         // no sync is done for this agent.
                         if (count == 0) {
                         	logger.log(Level.INFO,"Number of times the test RPC communication failed for serverId {0} is {1}", new Object[]{agentObject.getAgentID(), 15 - count});
                         }
                 } catch (Exception e) {
                	 logger.log(Level.INFO,"Synching all configurations error",e);
                    }
                }
            }
        });
        syncThread.setName("Sync Configurations - During Add server");
        syncThread.start();
    }

	/**
	 * Divides this type's value out of the server's combined machine type and stores the result,
	 * e.g. a server of type 26 deleting its type 13 part is left with type 2.
	 */
	public int delete() throws Exception{
		return auditServerObject.updateMachineType(auditServerObject.getMachineType()/getMachineType());
	}
	
	/**
	 * The default enable and disable only report status 1; NetappAuditServer overrides both to
	 * toggle its fpolicy first.
	 */
	public int enable() throws Exception{
		return 1;
	}
	
	public int disable() throws Exception{
		return 1;
	}
	
	public abstract Long[] getAuditServerIDs();
	public abstract Long[] getAgentIDs();
	public abstract int getMachineType();

	/**
	 * True when the combined machine type divides evenly by this type's value, e.g. 26 with type
	 * 13, and false for 26 with type 17.
	 */
	public Boolean canRemoveMachineType() throws Exception {
		return auditServerObject.getMachineType()%getMachineType()==0?Boolean.TRUE:Boolean.FALSE;
	}

	/**
	 * Each section is added only when the sync query asks for it; serverInfo always carries
	 * IS_ENABLED and an empty ReportInfo array.
	 */
	public JSONObject getSyncDetails(AuditConfigurationSyncQuery syncInfo) throws Exception {
		JSONObject syncDetails = new JSONObject();
		if (syncInfo.getAuditProfile()) {
			syncDetails.put("auditProfiles", getAuditProfiles());
        }
		if (syncInfo.getAlertProfile()) {
			syncDetails.put("alertProfiles", getAlertProfiles());
        }
		if (syncInfo.getExcludeConfiguration()) {
			syncDetails.put("EXCLUDE_CONFIGURATION", getExcludeConfiguration());
        }
		
		if (syncInfo.getServerInfo()) {
			JSONObject serverInfo = new JSONObject();
			serverInfo.put("IS_ENABLED", auditServerObject.isEnabled());
			serverInfo.put("ReportInfo", new JSONArray());
			syncDetails.put("serverInfo",serverInfo);
        }
		
		if (syncInfo.getShareList()) {
			syncDetails.put("ALL_CONFIGURED_SHARES", getConfiguredShareList());
        }
		return syncDetails;
	}

	/**
	 * Like the other sync getters below, this returns an empty array for a disabled server, so the
	 * agent receives no active configuration.
	 */
	protected JSONArray getAuditProfiles() {
		if (auditServerObject.isEnabled() == false) {
			return new JSONArray();
		}
		ArrayList<HashMap<String, Object>> profiles = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfileForSync(auditServerObject.getAuditServerID(), AuditProfileType.AUDIT_PROFILE);
		return ServerUtil.getInstance().listToJSONArray(profiles);
	}

	protected JSONArray getAlertProfiles() {
		if (auditServerObject.isEnabled() == false) {
			return new JSONArray();
		}
		ArrayList<HashMap<String, Object>> profiles = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfileForSync(auditServerObject.getAuditServerID(), AuditProfileType.ALERT_PROFILE);
		return ServerUtil.getInstance().listToJSONArray(profiles);

	}

	protected JSONArray getExcludeConfiguration() {
		if (auditServerObject.isEnabled() == false)
			return new JSONArray();
		JSONArray excludeRules = new JSONArray();
		try {
			// The server ID is passed as a string; if the lookup fails, the error is logged and an
			// empty array is returned instead of throwing.
			excludeRules = ExcludeConfigurationManager.getExcludeConfigurationForAgent(auditServerObject.getAuditServerID().toString());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while getting exclude rules", ex);
		}
		return excludeRules;
	}
	
	protected JSONArray getConfiguredShareList() {
		if (auditServerObject.isEnabled() == false) {
			return new JSONArray();
		}
		// Lists this server's monitored shares through FAPSharesHandler and converts the list to
		// JSON.
		return ServerUtil.getInstance().listToJSONArray(FAPSharesHandler.getMonitorObjects(auditServerObject.getAuditServerID(), 1, null, null, false));
	}
	
}
