/*
 * Answers HTTP requests from installed agents in three ways: it returns sync configuration,
 * returns connection details for the product server (and may register an endpoint for
 * auto-install), and checks NetApp fpolicy status. Each handler reads the agent's identity from
 * request headers, resolves an AgentObject through AgentManager and writes one JSON body through
 * JsonResponse. AgentName and DomainName are byte-decoded first when the isEncoded header parses
 * as true. getReportProfilesForAgent and manageFpolicy act only when the numeric AgentId resolves
 * and the UID header equals the stored UID. getServerInfo instead identifies the agent by GUID or
 * by name and domain, and uses getGuidFromSID to turn SID entries into GUIDs.
 */
package com.calvodex.fap.api.rest.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.sync.SyncManager;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappVserver;
import com.calvodex.dsp.fileaudit.objects.schedule.NetappHealthCheckTask;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.NetappAuditServer;
import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.SyncGeneralConfiguration;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.start.util.SDInstallUtil;
import com.managenegine.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointAutoInstallManager;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyServerStatusInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ReportProfileAgentHandler
{
	private static Logger logger = Logger.getLogger(ReportProfileAgentHandler.class.getName());
	/**
	 * Marked volatile so that, under the double-checked locking in getInstance, other threads
	 * never see a partly built instance.
	 */
	private static volatile ReportProfileAgentHandler instance = null;

	/**
	 * Creates the shared instance lazily. The second null check inside the lock stops two threads
	 * that both passed the first check from each constructing one.
	 */
	public static ReportProfileAgentHandler getInstance()
	{
		if (instance == null)
		{
			synchronized(ReportProfileAgentHandler.class)
			{
				if (instance == null)
				{
					instance = new ReportProfileAgentHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain a handler.
	 */
	private ReportProfileAgentHandler()
	{		
	}

	//To get the sync details for a machine
	public void getReportProfilesForAgent(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Every branch below replaces this object, so the reply is either the sync details or one
		// error payload.
		JSONObject jObj = new JSONObject();
		String agentName=request.getHeader("AgentName");
		String agentIdHeader = request.getHeader("AgentId");
		Long agentId = null;
		Long agentUID = null;
		if(agentIdHeader!=null && !agentIdHeader.isEmpty()){
			// A non-numeric AgentId makes parseLong throw. The exception leaves the method before
			// any response is written.
			agentId = Long.parseLong(agentIdHeader);
		}
		// Only the value "true" (any case) triggers decoding. A missing header or any other value
		// leaves the name as sent.
		if(request.getHeader("isEncoded")!=null && Boolean.parseBoolean(request.getHeader("isEncoded"))){
			agentName=APIUtil.getInstance().bytesStringToValueString(agentName);
		}
		String uidString=request.getHeader("UID");
		if(uidString!=null && !uidString.isEmpty()){
			agentUID = Long.parseLong(request.getHeader("UID"));
		}
		if(agentId!=null){
			AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentId);
			// A missing UID header leaves agentUID null, which counts as a mismatch and takes the
			// next branch with "null" in the log.
			if(agentObj!=null && agentUID!=null && agentObj.getAgentUID().equals(agentUID)){
				jObj = SyncManager.getInstance().getSyncDetails(agentId);
				// The module sync time is recorded only on this successful path, after the details
				// have been built.
				agentObj.updateSyncTimeForModule(AuditServerObject.moduleID, true);
			}
			else if(agentObj!=null)
			{
				logger.log(Level.SEVERE,"uid in server  does not match uid in agent "+ agentUID +" "+agentObj.getAgentUID());
				// Error text is handed to SyncManager to build the reply rather than being put
				// into the JSON directly.
				jObj = SyncManager.getInstance().getSyncDetailsForNonConfiguredServer("Error: UID did not match.");
			}
			else
			{
				logger.log(Level.SEVERE,"No file server configured for this agent -"+agentName+" id-"+agentIdHeader);
				jObj = SyncManager.getInstance().getSyncDetailsForNonConfiguredServer("Error: server not configured");
			}
		}
		else{
			logger.log(Level.SEVERE,"Agent ID is empty from agent header" + agentName);
			jObj = SyncManager.getInstance().getSyncDetailsForNonConfiguredServer("Error: Invalid Agent Name");
		}
		JsonResponse.getInstance().sendResponse(response, jObj.toString());
	}

	/**
	 * Returns the agent's IDs, UID and the URL parts it should use to reach this server, or an
	 * "error" key when no usable agent is found.
	 */
	public void getServerInfo(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		String serverName = request.getHeader("AgentName");
		String domainName = request.getHeader("DomainName");
		String objectGuid = request.getHeader("ObjectGuid");
		String isEptAutoInstall = request.getHeader("IsEptAutoInstall");
		
		// Only the server name and domain are decoded. ObjectGuid is always used as sent.
		if(request.getHeader("isEncoded")!=null && Boolean.parseBoolean(request.getHeader("isEncoded")))
		{
			serverName = APIUtil.getInstance().bytesStringToValueString(serverName);
			domainName = APIUtil.getInstance().bytesStringToValueString(domainName);
		}
		logger.log(Level.INFO," AgentName : "+serverName+" DomainName : "+domainName+" ObjectGuid : "+objectGuid+" IsEptAutoInstall : "+isEptAutoInstall);
						
		JSONObject jobj=new JSONObject();
		AgentObject agentObj = null;
		boolean isEndptAutoInstallReq=false;
		if(isEptAutoInstall!=null && isEptAutoInstall.length()!=0){
			isEndptAutoInstallReq=Boolean.parseBoolean(isEptAutoInstall);
		}
		// The auto-install path needs both the request flag and spare licenses. For example, a
		// count of 10 with 10 GUIDs already auto-installed falls to the else branch and logs the
		// limit message.
		int licenseCount =EndpointLicenseNotifier.getInstance().getLicenseCount();
		if(isEndptAutoInstallReq && licenseCount > EndpointAutoInstallManager.getAutoInstalledEptGUIDsSize()){
			// ObjectGuid carries several identifiers separated by '^'. Each one is upper-cased
			// before lookup.
			String guidArr[]=objectGuid.split("\\^");
			logger.log(Level.INFO, "GuidArr : "+Arrays.toString(guidArr));
			for(String guid : guidArr){
				guid=guid.toUpperCase();
				logger.log(Level.INFO, "Guid : "+guid);
				// Entries containing "S-1-5" are treated as SIDs and replaced by the GUID stored
				// for them. That GUID is null when no row matches.
				if(guid.contains("S-1-5")){
					guid = getGuidFromSID(guid);
				}
				// Only the first GUID that is known but not yet auto-installed is configured. The
				// break limits each request to one new agent, and agentObj stays null if none
				// qualifies.
				if(AgentManagerUtil.checkGUIDExist(guid) && !EndpointAutoInstallManager.isGuidExists(guid)){
					Long agentID = AgentManager.getInstance().configureAgent(guid, EndpointConstants.MODULE_ID,Boolean.TRUE);	
					agentObj = AgentManager.getInstance().getAgentObject(agentID);
					EndpointAutoInstallManager.getInstance().configureEndpoint(agentObj,guid,domainName,request);
					// The endpoint id is read from EndpointManager.guidToId only after
					// configureEndpoint has run for this GUID.
					EndpointAutoInstallManager.getInstance().addAutoInstallEndpoint(EndpointManager.guidToId.get(guid),serverName,guid);
					break;
				}
			}
		}
		else{
			if(isEndptAutoInstallReq){
				logger.log(Level.SEVERE, "Endpoint License Limit Exceeded For Auto Install Request");
			}
			
			// On this path, each known GUID that is not yet a configured agent gets MSI details
			// stored. The agent returned is still looked up by name and domain, not by these
			// GUIDs.
			if(objectGuid!=null && objectGuid.length()!=0){
				String guidArr[]=objectGuid.split("\\^");
				logger.log(Level.INFO, "GuidArr : "+Arrays.toString(guidArr));
				for(String guid : guidArr){
					guid=guid.toUpperCase();
					logger.log(Level.INFO, "Guid : "+guid);
					if(guid.contains("S-1-5")){
						guid = getGuidFromSID(guid);
					}
					if(AgentManagerUtil.checkGUIDExist(guid) && !AgentManagerUtil.isConfiguredAgent(guid)){
						AgentManager.getInstance().setAgentMsiDetails(guid);}
				}
			}									
			String objectGUID = AgentManager.getInstance().getConfiguredObjectGUID(serverName,domainName);
			logger.log(Level.FINE,"objectGUID: "+objectGUID);						
			agentObj=AgentManager.getInstance().getAgentObject(objectGUID);
		}

		// Agents whose getCanDelete is true get the error reply, the same as unknown agents.
		if(agentObj!=null && !agentObj.getCanDelete())
		{			
			jobj.put("AGENT_ID", agentObj.getAgentID());
			jobj.put("DOMAIN_ID", agentObj.getSourceID());
			jobj.put("UID", agentObj.getAgentUID());			
			// Both values describe the host this code runs on, as resolved by InetAddress.
			jobj.put("ServerFQDN", InetAddress.getLocalHost().getCanonicalHostName());
			jobj.put("ServerIP", InetAddress.getLocalHost().getHostAddress());

			String InternetFQDN = SyncGeneralConfiguration.getInstance().getInternetFQDNFromDB();
			// InternetFQDN is included only when the stored value is non-blank, so agents must
			// cope with its absence.
			if(StringUtils.isNotBlank(InternetFQDN)){
				jobj.put("InternetFQDN", InternetFQDN);
			}
			
			// Protocol and Port follow the server's SSL setting: the SSL port when it is on, the
			// plain web server port otherwise.
			if(FAPPersUtil.checkSSL())
			{
				jobj.put("Protocol", "HTTPS");
				jobj.put("Port", Integer.valueOf(SDInstallUtil.getSSLPort()));
			}
			else
			{
				jobj.put("Protocol", "HTTP");
				jobj.put("Port", Integer.valueOf(SDInstallUtil.getWebServerPort()));
			}
			
			boolean authStatus = false;
			// A non-empty AgentInstallationKey or AgentBasedUID header marks the agent as using
			// the newer authentication.
			if( (request.getHeader("AgentInstallationKey")!=null && !request.getHeader("AgentInstallationKey").equals("")) || (request.getHeader("AgentBasedUID")!=null && !request.getHeader("AgentBasedUID").equals("")) )
			{
				authStatus = true;
			}
			if(authStatus)
			{
				AgentServerAuthentication.getInstance().setNewAgentStatus(agentObj.getAgentID());
			}
			// The status is read back from AgentServerAuthentication, so an agent marked on an
			// earlier request still gets these fields without sending the headers.
			if(AgentServerAuthentication.getInstance().getNewAgentStatus(agentObj.getAgentID()))
			{
				jobj.put("AgentProtocol", "HTTPS");
				// AgentPort is sent as a string, while Port above is an Integer.
				jobj.put("AgentPort", Integer.toString(Integer.valueOf(SDInstallUtil.getAgentSSLPort())));
				// An agent-based UID is generated once, on first need. Later requests reuse the
				// stored value.
				if(!AgentServerAuthentication.getInstance().hasAgentBasedUID(agentObj.getAgentID()))
				{
					AgentServerAuthentication.getInstance().regenrateAgentBasedUID(agentObj.getAgentID());
				}
				String agentBasedUID = AgentServerAuthentication.getInstance().getAgentBasedUID(agentObj.getAgentID());
				// The UID is encrypted with the shared passkey and encoded before it goes into the
				// reply.
				jobj.put("AgentBasedUID", AesBase64Wrapper.getInstance().encryptAndEncode(agentBasedUID,AgentServerAuthentication.passkey));
			}
			// The general-configuration sync time is updated only when agent details were actually
			// returned.
			agentObj.updateGeneralConfSyncTime(true);

		}
		else
		{
			jobj.put("error", "No Agent Info Found on the Product Server");
		}
	
		JsonResponse.getInstance().sendResponse(response, jobj.toString());
	}
	
	/**
	 * Looks up DspComputerGeneralDetails by exact SID_STRING match and returns OBJECT_GUID from
	 * the first matching row. It returns null when nothing matches or when the query fails, and a
	 * failure is only logged.
	 */
	public String getGuidFromSID(String sid){
		
		String guid = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspComputerGeneralDetails"));
		Criteria sidCrit = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SID_STRING"),sid,QueryConstants.EQUAL);
		selectQuery.setCriteria(sidCrit);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		try{
			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
			if(dObj.isEmpty()){
				return guid;
			}
			Row row = dObj.getFirstRow("DspComputerGeneralDetails");
			guid =(String) row.get("OBJECT_GUID");
		}catch(DataAccessException e){
			logger.log(Level.SEVERE , "Error in getting getGuidFromSID ",e);
		}
		
		return guid;
	}

	/**
	 * Re-checks and reconnects the fpolicy link of a NetApp server for a verified agent, then
	 * reports the fpolicy server status. Every outcome, including errors, is reported in the
	 * "status" field.
	 */
	public void manageFpolicy(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		JSONObject jobj=new JSONObject();
		String serverName = request.getHeader("AgentName");
		String serveridString = request.getHeader("AgentId");
		Long agentId = null;
		
		if(serveridString!=null && !serveridString.isEmpty()){
			agentId = Long.parseLong(serveridString);
		}
		if(request.getHeader("isEncoded")!=null && Boolean.parseBoolean(request.getHeader("isEncoded"))){
			serverName=APIUtil.getInstance().bytesStringToValueString(serverName);
		}
		String uidString=request.getHeader("UID");
		Long agentuid = null;
		if(uidString!=null && !uidString.isEmpty()){
			agentuid = Long.parseLong(request.getHeader("UID"));
		}
		if(agentId!=null)
		{
			AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
			// This uses the same AgentId and UID gate as getReportProfilesForAgent. A null UID
			// counts as a mismatch.
			if(agentObject!=null && agentuid!=null && agentObject.getAgentUID().equals(agentuid))
			{
				logger.log(Level.INFO,"Checking Fpolicy for node- "+agentObject.getAgentName());
				// The request body must be a JSON object, or the JSONObject constructor throws.
				// SERVER_ID inside it selects the audited file server.
				String body=APIUtil.getInstance().getDataFromRequest(request);
				JSONObject dataMap=new JSONObject(body);
				if(dataMap.has("SERVER_ID"))
				{
				AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(dataMap.getLong("SERVER_ID"));
				// 13 is the NetApp machine type
				if(serverObj != null && serverObj.checkMachineType(13)){
					NetappAuditServer netappObj = (NetappAuditServer)serverObj.getMachineTypeObject(13);
					NetappVserver vserverobj=netappObj.getNetappVserverObj();
					// The order matters: the health check runs first, then the reconnect for this
					// agent, and only then is the status queried with "connected".
					NetappHealthCheckTask.checkFpolicyForNetappServer(dataMap.getLong("SERVER_ID"), agentId);
					vserverobj.reConnect(agentId);	
					FpolicyServerStatusInfo statusInfo=vserverobj.getFpolicyServerStatus(agentId, "connected");
					// A null status from the vserver is reported as "Failure", with none of the
					// detail fields.
					if(statusInfo!=null)
					{
					jobj.put("connectedSince", statusInfo.getConnectedSince());
					jobj.put("disconnectReason", statusInfo.getDisconnectReason());
					jobj.put("disconnectedSince", statusInfo.getDisconnectedSince());
					jobj.put("serverStatus", statusInfo.getServerStatus());
					jobj.put("node", statusInfo.getNode());
					jobj.put("fpolicyServer", statusInfo.getFpolicyServer());
					jobj.put("status", "Success");
					}
					else
					{
						jobj.put("status", "Failure");
					}
				}
				else{
					jobj.put("status","Invalid netapp server");
				}
				}
				else{
					jobj.put("status","Netapp server Id is empty");
				}
			}
			else if(agentObject!=null)
			{
				logger.log(Level.SEVERE,"uid in server  does not match uid in agent "+ agentuid +" "+agentObject.getAgentUID());
				jobj.put("status","UID not matched");
			}
			else
			{
				logger.log(Level.SEVERE,"No file server configured for this agent -"+serverName+" id-"+serveridString);
				jobj.put("status","Agent not found");
			}
		}
		else{
			logger.log(Level.SEVERE,"server id is empty from agent header" + serverName);
			jobj.put("status","Invalid agent");
		}
		// The full reply is logged at INFO before it is sent.
		logger.log(Level.INFO,"manageFpolicy Response sent to agent -"+jobj.toString());
		JsonResponse.getInstance().sendResponse(response, jobj.toString());
	}
	
		
	
}
