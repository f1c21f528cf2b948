/*
 * Keeps the server-side records and responses for logon agents that call the REST API from
 * Windows, Mac and Linux machines. The AgentComputerDetails table holds one row per agent, found
 * by AGENT_ID. Domain-joined machines are added or refreshed from the domain computers cache or
 * the directory, workgroup machines from what the request reports, and syncAgentComputerDetails
 * moves a row between the two kinds as the agent reports changes. Per-thread state holds the
 * calling agent's id and its licensed features; callers must set it before the update methods run
 * and clear it afterwards. Other helpers build password-policy text, machine MFA properties and
 * error properties for agents.
 */
package com.calvodex.adssp.server.configuration.logonagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainListener;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.login.util.LoginUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonAgentAPIHandler {
	
	public static Logger logger = Logger.getLogger(LogonAgentAPIHandler.class.getName());
	/**
	 * Id of the agent whose request the current thread is serving; the insert and update methods
	 * read it through getCurrentAgentId to fill INSTALLATION_KEY_ID. Because it is inheritable,
	 * threads started from this one while it is set begin with the same id.
	 */
	private static final InheritableThreadLocal<String> CURRENT_AGENT_ID = new InheritableThreadLocal<>();
	/**
	 * Licensed features gathered for the current request. An inheriting child thread receives the
	 * same list object, not a copy, so later additions on either thread are seen by both.
	 */
	private static final InheritableThreadLocal<ArrayList<LicenseComponentUtil.LICENSE_FEATURES>> ALLOWED_FEATURE_LIST = new InheritableThreadLocal<>();
	/**
	 * Built from the process working directory: its parent directory, then
	 * webapps/adssp/resources/dictionaries, ending with a separator so a file name can be added
	 * directly.
	 */
	public static final String PPE_DICTIONARY_PATH =  System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;;

    /**
     * Must be paired with clearCurrentAgentId; on a reused thread the old id would otherwise still
     * be returned to the next request.
     */
    public static void setCurrentAgentId(String agentId) {
        CURRENT_AGENT_ID.set(agentId);
    }

    /**
     * Records the feature for this thread only when the license allows it, so isFeatureEnabled can
     * answer later without asking the license again.
     */
    public static void addFeatureIfLicensed(LicenseComponentUtil.LICENSE_FEATURES feature) {
        if (LicenseComponentUtil.isFeatureLicensed(feature)) {
			// Adds to the thread's existing list, or starts one on first use. Adding the same
			// feature twice keeps both entries, which does not change what isFeatureEnabled
			// returns.
			ArrayList<LicenseComponentUtil.LICENSE_FEATURES> features = ALLOWED_FEATURE_LIST.get() != null ? ALLOWED_FEATURE_LIST.get() : new ArrayList<>();
			features.add(feature);
			ALLOWED_FEATURE_LIST.set(features);
        }
    }

	/**
	 * Returns false when nothing has been recorded on this thread, including when
	 * addFeatureIfLicensed was never called or clearFeatureList ran.
	 */
	public static boolean isFeatureEnabled(LicenseComponentUtil.LICENSE_FEATURES feature) {
		ArrayList<LicenseComponentUtil.LICENSE_FEATURES> features =  ALLOWED_FEATURE_LIST.get();
		return features != null && features.contains(feature);
	}

	/**
	 * Drops this thread's list so a later request on the same thread starts with no features.
	 */
	public static void clearFeatureList() {
		ALLOWED_FEATURE_LIST.remove();
	}

    public static void clearCurrentAgentId() {
        CURRENT_AGENT_ID.remove();
    }
    
    public static String getCurrentAgentId() {
    	return CURRENT_AGENT_ID.get();
    }
    
    /**
     * Deletes every AgentComputerDetails row for the agent id. The result is true whenever the
     * delete call returns without an exception, even if no row matched; false only when it failed
     * and was logged.
     */
    public static Boolean removeAgentComputerDetails(String agentID) {
        Boolean isAgentRemoved = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentID, 0);
            DBUtil.delete(crit);
            isAgentRemoved = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "removeAgentComputerDetails :: Exception -" + ex.getMessage(), ex);
        }
        return isAgentRemoved;
    }
	
	/**
	 * Inserts or refreshes the row for a domain-joined machine and returns the agent id in use, or
	 * null when the machine's GUID, DN or DNS name cannot be found or any step throws. An empty
	 * agentId creates a new agent with a fresh id and access key; a non-empty one rewrites that
	 * agent's existing row. A null osType throws inside the try, so null is returned.
	 */
	public static String updateAgentComputerDetails(String machineName, String domainName, String agentVersion, String osType, String agentId){
		try {
			logger.log(Level.INFO, "Going to update Agent Details for the machine - " + machineName + " , domainName - " + domainName + ", Agent version - " + agentVersion);
			JSONObject machineDetails = LogonAgentUtils.getComputerDetails(machineName, domainName);
			String objectGUID = null;
			String dnString = null;
			String dnsName = null;
			Long osId = 0L;

			// The domain computers cache is tried first; the directory is queried only when the
			// machine is not cached.
			if (machineDetails != null && !machineDetails.isEmpty()) {
				objectGUID = machineDetails.optString("OBJECT_GUID");
				dnString = machineDetails.optString("DN_STRING");
				dnsName = machineDetails.optString("DNS_NAME");
				// Mac OS ids are resolved from the OS version value; every other OS type uses the
				// OS name.
				osId = LogonAgentInstallationHandler.getOsId(osType.equalsIgnoreCase("Mac") ? machineDetails.optString("OS_VERSION") : machineDetails.optString("OS"));
			} else {
				logger.log(Level.INFO, "Machine - " + machineName + " , domainName - " + domainName + " - does not exist in Domain Computers table, so going to get details from AD");
				// A machine found in the directory is also stored in the domain computers table,
				// so the next call for it takes the cached branch.
				JSONObject computerDetails = UserUtil.getComputerObjectDetails(machineName, domainName, DomainListener.computerAttribs);
				if (computerDetails != null && !computerDetails.isEmpty()) {
					objectGUID = computerDetails.optString("objectGUID");
					dnString = computerDetails.optString("distinguishedName");
					dnsName = computerDetails.optString("dNSHostName");
					osId = LogonAgentInstallationHandler.getOsId(osType.equalsIgnoreCase("Mac") ? computerDetails.optString("operatingSystemVersion") : computerDetails.optString("operatingSystem"));
					LogonAgentUtils.addToDomainComputersTable(machineName, domainName, computerDetails);
				}
			}
			// All three identifiers are required; without any of them no row is written and null
			// is returned.
			if (StringUtil.isEmpty(objectGUID) || StringUtil.isEmpty(dnString) || StringUtil.isEmpty(dnsName)) {
				return null;
			}
			Row rowToBeUpdated = new Row("AgentComputerDetails");
			DataObject computerDO = null;
			// For an existing agent its current row is loaded and overwritten in place, so columns
			// not set below keep their stored values.
			if(!StringUtil.isEmpty(agentId)){
				Criteria computerCriteria = new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, 0);
				computerDO = DBUtil.getDataObject("AgentComputerDetails", computerCriteria);
				rowToBeUpdated = computerDO.getRow("AgentComputerDetails");
			}
			String ipAddress = DNSIPCache.getInstance().getIP(machineName);
			rowToBeUpdated.set("COMPUTER_NAME", machineName);
			rowToBeUpdated.set("INSTALL_STATUS","adssp_admin_gina_install_success");		
			rowToBeUpdated.set("DOMAIN_NAME", domainName);
			rowToBeUpdated.set("AGENT_INSTALLED_ON", System.currentTimeMillis());
			// The installation key is looked up for the thread's current agent id, not for the
			// agentId argument, so setCurrentAgentId must have run first.
			rowToBeUpdated.set("INSTALLATION_KEY_ID", LogonAgentUtils.getInstallationKeyID(getCurrentAgentId()));
			rowToBeUpdated.set("OS_TYPE_ID", LogonAgentUtils.getOsType(osType));
			if(!StringUtil.isEmpty(agentVersion)){
				rowToBeUpdated.set("AGENT_VERSION", agentVersion);
				rowToBeUpdated.set("AGENT_VERSION_NUMBER", (LogonAgentUtils.getAgentVersionNumber(agentVersion)));
			}
			if(!StringUtil.isEmpty(ipAddress)){
				rowToBeUpdated.set("COMPUTER_IP", ipAddress);
			}			
			rowToBeUpdated.set("OBJECT_GUID", objectGUID);
			rowToBeUpdated.set("COMPUTER_DN", dnString);
			rowToBeUpdated.set("DNS_NAME", dnsName);
			// An OS id of 0 means the name could not be resolved; the stored OS_ID is then left
			// unchanged.
			if(!osId.equals(0L)) {
				rowToBeUpdated.set("OS_ID",osId);
			}
			
			if (StringUtil.isEmpty(agentId)) {
				// A new agent gets a freshly generated AGENT_ID and ACCESS_KEY, and the generated
				// id is what the method returns.
				JSONObject accessKeyDetails = LogonAgentUtils.generateAccessKey();
				rowToBeUpdated.set("AGENT_ID", accessKeyDetails.optString("AGENT_ID"));
				rowToBeUpdated.set("ACCESS_KEY", accessKeyDetails.optString("ACCESS_KEY"));
				// Any older row with the same OBJECT_GUID is deleted before inserting, so a
				// reinstalled agent on the same computer leaves one row rather than two.
				Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), objectGUID , 0);
				
				if(DBUtil.isRowExist("AgentComputerDetails", crit)){
					logger.log(Level.INFO, "updateAgentComputerDetails :: Existing entry deleted in AgentComputerDetails");
					DBUtil.delete(crit);
				}
				DataObject dataObject = DBUtil.getPersistence().constructDataObject();
				dataObject.addRow(rowToBeUpdated);
				DBUtil.getPersistence().update(dataObject);
				agentId = accessKeyDetails.optString("AGENT_ID");
				
			} else {
				// An agent that is now domain-joined must not keep a workgroup, so WORKGROUP_NAME
				// is cleared on the update path.
				rowToBeUpdated.set("WORKGROUP_NAME", null);
				computerDO.updateRow(rowToBeUpdated);
				DBUtil.getPersistence().update(computerDO);
				
			}
			logger.log(Level.INFO, "Machine is added in AgentComputerDetails :: " + machineName);
			return agentId;
		}catch(Exception e){
			logger.log(Level.SEVERE, "updateAgentComputerDetails : Exception - "+e.getMessage(), e);
		}
		return null;	
	}

	/**
	 * Inserts or refreshes the row for a workgroup machine and returns the agent id, or null on
	 * any failure. Such machines have no directory object, so the DN is the machine name,
	 * DOMAIN_NAME is null and the GUID is a generated token. osId must not be null: a null value
	 * throws inside the try and the method returns null.
	 */
	public static String addNonDomainJoinedAgentComputerDetails(String machineName, String workgroupName, String agentVersion, String osType, Long osId, String agentId) {
		try{
			logger.log(Level.INFO , "LogonAgentAPIHandler:: addNonDomainJoinedAgentComputerDetails:: Workgroup Machine is adding in AgentComputerDetails :: Started");
			String ipAddress = DNSIPCache.getInstance().getIP(machineName);
			
			Row rowToBeUpdated = new Row("AgentComputerDetails");
			DataObject computerDO = null;
			if(!StringUtil.isEmpty(agentId)){
				Criteria computerCriteria = new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, 0);
				computerDO = DBUtil.getDataObject("AgentComputerDetails", computerCriteria);
				rowToBeUpdated = computerDO.getRow("AgentComputerDetails");
			}
			rowToBeUpdated.set("COMPUTER_NAME", machineName);
			rowToBeUpdated.set("INSTALL_STATUS","adssp_admin_gina_install_success");		
			rowToBeUpdated.set("DOMAIN_NAME", null);
			rowToBeUpdated.set("WORKGROUP_NAME", workgroupName);
			if(!osId.equals(0L)){
				rowToBeUpdated.set("OS_ID",osId);
			}
			rowToBeUpdated.set("AGENT_INSTALLED_ON", System.currentTimeMillis());
			rowToBeUpdated.set("INSTALLATION_KEY_ID", LogonAgentUtils.getInstallationKeyID(getCurrentAgentId()));
			rowToBeUpdated.set("OS_TYPE_ID", LogonAgentUtils.getOsType(osType));
			if(!StringUtil.isEmpty(agentVersion)){
				rowToBeUpdated.set("AGENT_VERSION", agentVersion);
				rowToBeUpdated.set("AGENT_VERSION_NUMBER", LogonAgentUtils.getAgentVersionNumber(agentVersion));
			}
			if(!StringUtil.isEmpty(ipAddress)){
				rowToBeUpdated.set("COMPUTER_IP", ipAddress);
			}
			// A new token is generated on every call, including updates, so OBJECT_GUID changes
			// each time this method runs for the same agent.
			rowToBeUpdated.set("OBJECT_GUID", StringUtil.getUniqueToken());
			rowToBeUpdated.set("COMPUTER_DN", machineName);
			
			if(StringUtil.isEmpty(agentId)){
				JSONObject accessKeyDetails = LogonAgentUtils.generateAccessKey();
				rowToBeUpdated.set("AGENT_ID", accessKeyDetails.optString("AGENT_ID"));
				rowToBeUpdated.set("ACCESS_KEY", accessKeyDetails.optString("ACCESS_KEY"));
				// A new workgroup agent replaces any row with the same computer name, no domain
				// and the same workgroup, keeping one row per workgroup machine.
				Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "COMPUTER_NAME"), machineName , 0);
				crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), null , 0));
				crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "WORKGROUP_NAME"), workgroupName , 0));
				
				if(DBUtil.isRowExist("AgentComputerDetails", crit)){
					logger.log(Level.INFO, "LogonAgentAPIHandler:: addNonDomainJoinedAgentComputerDetails :: Existing entry deleted in AgentComputerDetails");
					DBUtil.getPersistence().delete(crit);
				}
				DataObject dataObject = DBUtil.getPersistence().constructDataObject();
				dataObject.addRow(rowToBeUpdated);
				DBUtil.getPersistence().update(dataObject);
				agentId = accessKeyDetails.optString("AGENT_ID");
				
			}else{
				// DNS_NAME is set to a placeholder only on the update path, where the row may
				// still hold the DNS name from when the machine was domain-joined.
				rowToBeUpdated.set("DNS_NAME","--");
				computerDO.updateRow(rowToBeUpdated);
				DBUtil.getPersistence().update(computerDO);
				
			}
			logger.log(Level.INFO, "LogonAgentAPIHandler::  addNonDomainJoinedAgentComputerDetails :: Workgroup Machine is added successfully in AgentComputerDetails :: " + machineName);
			return agentId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "addNonDomainJoinedAgentComputerDetails :: Exception - " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Brings the agent's stored row in line with what the current request reports. A row with both
	 * computer and domain name is domain-joined: on a Windows MFA pre-auth call it may be turned
	 * into a workgroup row, and on any other call only its OS id is refreshed. A workgroup row is
	 * handled only for Windows agents: it becomes domain-joined if the request reports a domain,
	 * or on pre-auth its name, workgroup and OS are updated. Unknown agent ids return without
	 * change; errors are logged and swallowed.
	 */
	public static void syncAgentComputerDetails(HttpServletRequest request, String agentId, String apiURI) {
		try {
			Criteria computerCriteria = new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, 0);
			DataObject computerDO = DBUtil.getDataObject("AgentComputerDetails", computerCriteria);
			if (computerDO.isEmpty()) {
				return;
			}
			Row row = computerDO.getRow("AgentComputerDetails");
			String computerName = (String) row.get("COMPUTER_NAME");
			String domainName = (String) row.get("DOMAIN_NAME");
			Long osId = (Long) row.get("OS_ID");
			Boolean isDomainComputer = !StringUtil.isEmpty(computerName) && !StringUtil.isEmpty(domainName);
			if (isDomainComputer) {
				// This check matches the URI by suffix, while the workgroup branch below compares
				// whole URIs ignoring case.
				if (apiURI.endsWith("/RestAPI/logonagent/mfa/preauth") && "Windows".equalsIgnoreCase(request.getParameter("OS"))) {
					changeDomainJoinedStatus(request, row, agentId);
				} else {
					updateOSId(row, osId, computerName, domainName, computerDO);
				}
				return;
			}
            if (!"Windows".equalsIgnoreCase(request.getParameter("OS"))) {
                return;
            }
			String machineName = "";
			String machineDomainName = "";
			// Defaults to false when the agent sends no isDomainMachine parameter.
			Boolean isDomainMachine = request.getParameter("isDomainMachine") != null ? Boolean.valueOf(request.getParameter("isDomainMachine")) : false;
			if("/RestAPI/logonagent/mfa/preauth".equalsIgnoreCase(apiURI) || "/jsp/AgentPasswordSelfservice.jsp".equalsIgnoreCase(apiURI)) {
				machineName = request.getParameter("machineName");
				machineDomainName = request.getParameter("machineDomainName");
			} else if("/RestAPI/logonagent/ppe/getPwdPolicy".equalsIgnoreCase(apiURI) || "/RestAPI/logonagent/ppe/validatePPE".equalsIgnoreCase(apiURI)){
				machineName = request.getParameter("machineName");
				machineDomainName = request.getParameter("domainName");
				isDomainMachine = true;
			}
			
			// Converting to a domain row reuses updateAgentComputerDetails with the stored agent
			// version; that path also clears WORKGROUP_NAME.
			if (isDomainMachine && !StringUtil.isEmpty(machineName) && !StringUtil.isEmpty(machineDomainName)) {
				updateAgentComputerDetails(machineName, machineDomainName, (String) row.get("AGENT_VERSION"), "Windows", agentId);
				return;
			}
			// changeComputerName only changes the row in memory, so the row is written back here;
			// on other URIs the workgroup row is left as it is.
			if ("/RestAPI/logonagent/mfa/preauth".equalsIgnoreCase(apiURI)) {
				String osName = request.getParameter("OS_NAME");
				changeComputerName(osName,machineDomainName,machineName, computerName, agentId, row);
				computerDO.updateRow(row);
				DBUtil.getPersistence().update(computerDO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentAPIHandler :: updateNonDomainJoinedAgentComputerDetails :: Exception - " + e.getMessage(), e);
		}

	}

    /**
     * Re-resolves the OS id of a domain computer from the domain computers cache and saves it only
     * when it resolves to a non-zero value different from the stored one. Nothing changes if the
     * computer is not cached.
     */
    public static void updateOSId(Row row, Long osId, String computerName, String domainName, DataObject computerDO) throws Exception {
        JSONObject machineDetails = LogonAgentUtils.getComputerDetails(computerName, domainName);
        if (machineDetails != null && !machineDetails.isEmpty()) {
            String osName = machineDetails.optString("OS");
            // Windows and supported Linux names resolve directly; anything else, for example
            // macOS, is resolved from the OS version value instead.
            osName = LogonAgentUtils.isWindows(osName) || LogonAgentUtils.isSupportedLinuxDistro(osName) ? osName : machineDetails.optString("OS_VERSION");
            Long currentOsId = LogonAgentInstallationHandler.getOsId(osName);
            if (!currentOsId.equals(0L) && !currentOsId.equals(osId)) {
                row.set("OS_ID", currentOsId);
                computerDO.updateRow(row);
                DBUtil.getPersistence().update(computerDO);
            }
        }
    }

	/**
	 * Turns a domain row into a workgroup row only when the agent explicitly sends
	 * isDomainMachine=false; an absent parameter leaves the row alone. The reported machine domain
	 * name becomes the workgroup name, and the stored agent version and OS id are carried over.
	 */
	public static void changeDomainJoinedStatus(HttpServletRequest request, Row row, String agentId) {
		if (request.getParameter("isDomainMachine") != null && !Boolean.valueOf(request.getParameter("isDomainMachine"))) {
			String machineName = request.getParameter("machineName");
			String machineDomainName = request.getParameter("machineDomainName");
			String agentVersion = (String) row.get("AGENT_VERSION");
			Long osId = (Long) row.get("OS_ID");

			addNonDomainJoinedAgentComputerDetails(machineName, machineDomainName, agentVersion, "WINDOWS", osId, agentId);
		}
	}
	
	/**
	 * Applies a renamed machine, changed workgroup or changed OS to the row in memory only; the
	 * caller must save the row. computerName must not be null when machineName is non-empty. A
	 * name change also updates the HOST of this agent's SSPTFATrust entries at once, outside the
	 * row update.
	 */
	public static void changeComputerName(String osName,String machineDomainName, String machineName, String computerName, String agentId, Row row) throws Exception {
		String workgroupName = (String) row.get("WORKGROUP_NAME");
		Long currentOsId = LogonAgentInstallationHandler.getOsId(osName);
		// Names are compared ignoring case, so a change of case alone is not treated as a rename.
		if (!StringUtil.isEmpty(machineName) && !computerName.equalsIgnoreCase(machineName)) {
			row.set("COMPUTER_NAME", machineName);
			row.set("COMPUTER_DN", machineName);
			// The trust entries are found by the agent's unique mapping id from OfflineMFAHandler
			// and get the new host name, so existing machine trust follows the rename.
			UpdateQuery updateQuery = new UpdateQueryImpl("SSPTFATrust");
			updateQuery.setUpdateColumn("HOST", machineName);
			Criteria updateCrit = new Criteria(Column.getColumn("SSPTFATrust", "AGENT_UNIQUE_MAPPING_ID"), OfflineMFAHandler.getAgentUniqueMappingId(agentId), 0);
			updateQuery.setCriteria(updateCrit);
			DataAccess.update(updateQuery);
		}
		if (!StringUtil.isEmpty(machineDomainName) && !machineDomainName.equalsIgnoreCase(workgroupName)) {
			row.set("WORKGROUP_NAME", machineDomainName);
		}
		// As elsewhere, an OS id of 0 means the OS name did not resolve and the stored value is
		// kept.
		if (!currentOsId.equals(0L) && !currentOsId.equals(row.get("OS_ID"))) {
			row.set("OS_ID", currentOsId);
		}
	}

	/**
	 * Builds the JavaScript call that reports MFA failure to the client hosting the page. The Mac
	 * session check comes before the Linux one, and every other client is treated as the Windows
	 * logon agent. An exception is logged and an empty string returned.
	 */
	public static String getMFAResultFunction(HttpSession session){
		String onClickFun = "";
		try{
			if (MFAUtil.hasMacTFASession(session)) {
				onClickFun = "macOnClickErrorFunction();";
			} else if (MFAUtil.hasLinuxTFASession(session)) {
				// The null is joined into the string, so the Linux call reads
				// LinuxLoginAgent.SetMFAResult('FAILURE',null,''); with a JavaScript null as its
				// second argument.
				onClickFun = "LinuxLoginAgent.SetMFAResult('FAILURE'," + null + ",'');";
			} else {
				// The Windows agent gets a JSON string in single quotes, for example
				// window.external.SuccessFromWLogonTFA('{"SYSTEM_MFA_RESULT":"FAILURE"}');.
				onClickFun = "window.external.SuccessFromWLogonTFA('" + new JSONObject().put("SYSTEM_MFA_RESULT", "FAILURE").toString() + "');";
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "getMFAResultFunction : Exception - " + e.getMessage(), e);
		}
		return onClickFun;
	}
	
	/**
	 * Returns the dictionary file set in the given password policy, wrapped in marker lines, or an
	 * empty string when the policy has no dictionary, its force level is not in the listed set, or
	 * reading fails.
	 */
	public static String getDictFileForAgent(Long policyId){
		try{
			String dictonaryVal = "";
			String[] forceLevel = {"2", "3", "6", "7"};
			
			// Only policies whose FORCE_LEVEL is one of the listed values qualify; other policies
			// return no dictionary.
			Criteria criteria = new Criteria(Column.getColumn("SSPPasswordPolicy", "FORCE_LEVEL"), forceLevel, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, 0));
			JSONObject values = DBUtil.getColumnsValue("SSPPasswordPolicy", new String[]{"DICTIONARY"}, criteria);
			
			if(values != null){
				dictonaryVal = values.optString("DICTIONARY", null);
			}
			// Covers a missing policy row, a missing DICTIONARY value and an empty one.
			if(StringUtil.isEmpty(dictonaryVal)){
				return "";
			}
			File folder = new File(PPE_DICTIONARY_PATH);
			// listFiles returns null when the folder does not exist; the loop then throws, the
			// exception is caught and an empty string is returned.
			File[] listOfFiles = folder.listFiles();
			StringBuilder sb=new StringBuilder();
			
			for (int i = 0; i < listOfFiles.length; i++) {
				// The part after the last backslash of the path is compared with the stored
				// dictionary name.
				String[] temp = listOfFiles[i].toString().split("\\\\");
				String dictFileName = temp[temp.length - 1];
				
				if(dictonaryVal != "-1" && dictFileName.equals(dictonaryVal)){
					BufferedReader br = new BufferedReader(new FileReader(listOfFiles[i]));
					// Output for a file common.txt holding two words is ***START_OF_DICTIONARY***,
					// a newline, common.txt===word1, newline, word2, newline,
					// ***END_OF_DICTIONARY***, newline; the name and the first word share a line.
					sb.append("***START_OF_DICTIONARY***" + "\n");
					sb.append(dictFileName);
					sb.append("===");
					String line = br.readLine();
					while (line != null) {
						sb.append(line);
						sb.append("\n");
						line = br.readLine();
					}
					sb.append("***END_OF_DICTIONARY***" + "\n");
					br.close();
				}
			}
			return sb.toString();
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception at getDictFilesForSyncAgent - "+e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Names the client type for the session, checked in the same order as getMFAResultFunction:
	 * MAC, then Linux, and GINA for everything else.
	 */
	public static String getAccessMode(HttpSession session){
		
		if(MFAUtil.hasMacTFASession(session)){
			return "MAC";
		}else if(MFAUtil.hasLinuxTFASession(session)){
			return "Linux";
		}else{
			return "GINA";
		}
		
	}

	/**
	 * Checks a user for the password policy enforcer and returns STATUS (success or failure) and
	 * STATUS_MSG, plus the resolved LOGIN_NAME and DOMAIN_NAME and, on success, POLICY_ID and
	 * objectSID. If an exception is thrown first, the result may lack STATUS.
	 */
	public static JSONObject validateUserForPPE(String loginName, String domainName) {
		JSONObject result = new JSONObject();
		String status = "failure";
		String statusMsg = "";
		try{
			if(!StringUtil.isEmpty(loginName)){
				if (loginName.contains("@") || loginName.contains("\\")) {
					Hashtable h = UserUtil.getLogonNameFromUPN(loginName);
					loginName = (String) h.get("userName");
					domainName = (String) h.get("domainName");
				}
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				// The domain is replaced by its name as DomainHandler stores it; a domain it does
				// not know becomes an empty string.
				domainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME", null) : "";
	        }
			// The resolved names are returned only when both are present; the checks below still
			// run with whatever values are left.
			if(!StringUtil.isEmpty(loginName) && !StringUtil.isEmpty(domainName)){
				result.put("LOGIN_NAME", loginName);
				result.put("DOMAIN_NAME", domainName);						
			}
			boolean isRestrictedUser = false;
			String objectGUID = UserUtil.getReqUserAttribute(loginName, domainName, "OBJECT_GUID");
			isRestrictedUser = PolicyHandler.isUserRestricted(objectGUID);
			if (!isRestrictedUser) {				
				JSONObject policyObj =  PolicyHandler.checkPermission(domainName, loginName, new String[]{"objectSID"});
				// Success needs a policy object with no eSTATUS error entry and with a policyId;
				// an object without policyId means the user is in no policy, and a null object or
				// one with eSTATUS is reported as POLICY_EXCEPTION.
				if (policyObj != null && !policyObj.has("eSTATUS") && policyObj.has("policyId")) {				
					Long policyId = (Long) policyObj.get("policyId");
					result.put("POLICY_ID", policyId);
					result.put("objectSID", policyObj.getString("objectSID"));
					status = "success";
				}else if(policyObj != null && !policyObj.has("eSTATUS")){
					statusMsg = "POLICY_NOT_FOUND";
				    logger.log(Level.INFO, "preValidateUser :: User not part of any policy");
				}else{
					statusMsg = "POLICY_EXCEPTION";
				    logger.log(Level.INFO, "preValidateUser :: Exception while try to get policy");				    
				}
			}else{
				 statusMsg = "USER_RESTRICTED";
				 logger.log(Level.INFO, "preValidateUser : Restricted User Account");
			}
			result.put("STATUS", status);
			result.put("STATUS_MSG", statusMsg);
			
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception at validateUserForPPE - "+e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Builds the password-policy message text sent to an agent as key=value|| pairs and appends
	 * the policy string after it. Agents whose version passes the 5.3.0 check get the policy's
	 * custom GINA texts; older agents or requests without a Version get default texts, and their
	 * policy rules are rewritten into the older form. Errors inside the try are logged and the
	 * text built so far is returned; a null policy string is appended as the text null.
	 */
	public static String getCustomTextForPPE(String pwdPolicyForAgent, Long policyId, HttpServletRequest request) throws Exception {
		StringBuilder sb = new StringBuilder();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		JSONObject ppeCustomMsg = new JSONObject();
		JSONObject custom_text = new JSONObject();
		
		try {
			
			// Fills custom_text with the policy's custom GINA messages, which the loop below edits
			// in place.
			PPEHandler.getCustomMsgText(policyId, "GINA", custom_text);
			
			//Replace the %count% placeholder with a message format argument
			if(custom_text.length() != 0){
				try{ 			
					Iterator keys = custom_text.keys();
					while(keys.hasNext()){
						String key = (String)keys.next();
						// For example "at least %count% characters" becomes "at least {0}
						// characters", a placeholder a message formatter can fill.
						custom_text.put(key,custom_text.optString(key).replaceAll("%count%", "{0}"));
					}
				} catch(Exception e){
					logger.log(Level.SEVERE, "Exception at getCustomTextForPPE - "+e.getMessage(), e);
				}
			}
			
			String version = request.getParameter("Version");
			
			//Send default text to the agent, when agent version is < 5.3.0 
			if (version != null && LogonAgentInstallationHandler.isAgentVersionSupported(LogonAgentInstallationHandler.parseAgentVersion(version), new int[]{5, 3, 0})) {
				// Newer agents get the custom texts as they are, including their own position
				// values.
				ppeCustomMsg.put("CUSTOM_TEXT", custom_text);
			} else {
				JSONObject default_text = new JSONObject();
				// The counter numbers the rules shown, starting at 0; it advances only for rules
				// not marked "-1" in the custom text.
				int count = -1;
				
				default_text.put("DICTIONARY_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_dict_words"));
				// Example: if DICTIONARY_POS_G is "-1" and the other rules are not, dictionary
				// gets "-1", max length gets 0, min length 1, special characters 2, and so on.
				default_text.put("DICTIONARY_POS_G", (custom_text.optString("DICTIONARY_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("MAX_LEN_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_max_len1"));
				default_text.put("MAX_LEN_POS_G", (custom_text.optString("MAX_LEN_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("MIN_LEN_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_min_len1"));
				default_text.put("MIN_LEN_POS_G", (custom_text.optString("MIN_LEN_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("NO_OF_SPL_CHARS_GINA", rb.getString("adssp.config.pwd_policy_enforcer.no_of_spl_char"));
				default_text.put("NO_OF_SPL_CHARS_POS_G", (custom_text.optString("NO_OF_SPL_CHARS_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("START_WITH_ALPHA_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_start_with_letter1"));
				default_text.put("START_WITH_ALPHA_POS_G", (custom_text.optString("START_WITH_ALPHA_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("MIXED_CASE_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_mixed_case"));
				// The mixed-case position is taken from the UPPER_CASE_POS_G entry, matching the
				// later rename of UPPER_CASE to MIXED_CASE for these agents.
				default_text.put("MIXED_CASE_POS_G", (custom_text.optString("UPPER_CASE_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("NUMERAL_REQ_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_number1"));
				default_text.put("NUMERAL_REQ_POS_G", (custom_text.optString("NUMERAL_REQ_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("PALINDROME_REQ_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_palindrome"));
				default_text.put("PALINDROME_REQ_POS_G", (custom_text.optString("PALINDROME_REQ_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("PREVENT_REPEATED_CHARS_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_character_repetition1"));
				default_text.put("PREVENT_REPEATED_CHARS_POS_G", (custom_text.optString("PREVENT_REPEATED_CHARS_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("PREVENT_CHARS_FRM_NAME_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_username_similarity1"));
				default_text.put("PREVENT_CHARS_FRM_NAME_POS_G", (custom_text.optString("PREVENT_CHARS_FRM_NAME_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("EXCLUDED_WORDS_GINA", rb.getString("adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_exclude_words"));
				default_text.put("EXCLUDED_WORDS_POS_G", (custom_text.optString("EXCLUDED_WORDS_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("INCREMENTAL_PWD_GINA", rb.getString("adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_inc_pwd1"));
				default_text.put("INCREMENTAL_PWD_POS_G", (custom_text.optString("INCREMENTAL_PWD_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("UNICODE_CHARS_GINA", rb.getString("adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_unic_chars1"));
				default_text.put("UNICODE_CHARS_POS_G", (custom_text.optString("UNICODE_CHARS_POS_G").equals("-1")) ? "-1" : ++count);
				default_text.put("PASS_PHRASE_LENGTH_GINA", rb.getString("adssp.config.pwd_policy_enforcer.default_text_passphrase"));
				default_text.put("PASS_PHRASE_LENGTH_POS_G", (custom_text.optString("PASS_PHRASE_LENGTH_POS_G").equals("-1")) ? "-1" : ++count);
				// These header and popup texts have no position entries and so do not advance the
				// counter.
				default_text.put("RESTRICTED_PATTERNS_TEXT_G", rb.getString("adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_exclude_words_header"));
				default_text.put("RESTRICTED_PATTERNS_PPEPOPUP_TEXT_G", rb.getString("adssp.config.management.gina.ppe_popup_restricted_patterns_text"));
				default_text.put("PPEPOPUP_TITLE_TEXT_G", rb.getString("adssp.config.management.gina.ppe_popup_title"));
				default_text.put("PPEPOPUP_BUTTON_TEXT_G", rb.getString("adssp.config.management.gina.ppe_popup_button_text"));

				ppeCustomMsg.put("CUSTOM_TEXT", default_text);
			}
			// Each chosen entry is written as key=text||, for example MIN_LEN_GINA=<text>||, in
			// the JSON object's key order.
			Iterator<String> keys = ppeCustomMsg.getJSONObject("CUSTOM_TEXT").keys();
			while (keys.hasNext()) {
				String key = keys.next();
				sb.append(key);
				sb.append("=");
				// Every value, position values included, goes through the resource bundle lookup
				// before it is written.
				sb.append(rb.getString(ppeCustomMsg.getJSONObject("CUSTOM_TEXT").optString(key, null)));
				sb.append("||");

			}
			
			// Runs for the same older or version-less agents that received the default texts.
			if (pwdPolicyForAgent != null && (version == null || !LogonAgentInstallationHandler.isAgentVersionSupported(LogonAgentInstallationHandler.parseAgentVersion(version), new int[]{5, 3, 0}) ) ) {
				//Older agents only understand 0/1 rule values and MIXED_CASE instead of UPPER_CASE
				pwdPolicyForAgent = pwdPolicyForAgent.replace("START_WITH_ALPHA" + "=" + parsePPERuleForKey("START_WITH_ALPHA", pwdPolicyForAgent), "START_WITH_ALPHA" + "=" + (parsePPERuleForKey("START_WITH_ALPHA", pwdPolicyForAgent).equals("0")?"0":"1"));
				// Each rule value is cut down to 0 or 1, for example UPPER_CASE=2|| becomes
				// MIXED_CASE=1|| and PREVENT_REPEATED_CHARS=0|| stays as it is.
				pwdPolicyForAgent = pwdPolicyForAgent.replace("UPPER_CASE" + "=" + parsePPERuleForKey("UPPER_CASE", pwdPolicyForAgent), "MIXED_CASE" + "=" + (parsePPERuleForKey("UPPER_CASE", pwdPolicyForAgent).equals("0")?"0":"1"));
				pwdPolicyForAgent = pwdPolicyForAgent.replace("PREVENT_REPEATED_CHARS" + "=" + parsePPERuleForKey("PREVENT_REPEATED_CHARS", pwdPolicyForAgent), "PREVENT_REPEATED_CHARS" + "=" + (parsePPERuleForKey("PREVENT_REPEATED_CHARS", pwdPolicyForAgent).equals("0")?"0":"1"));
				pwdPolicyForAgent = pwdPolicyForAgent.replace("UNICODE_CHARS" + "=" + parsePPERuleForKey("UNICODE_CHARS", pwdPolicyForAgent), "UNICODE_CHARS" + "=" + (parsePPERuleForKey("UNICODE_CHARS", pwdPolicyForAgent).equals("0")?"0":"1"));
				pwdPolicyForAgent = pwdPolicyForAgent.replace("INCREMENTAL_PWD" + "=" + parsePPERuleForKey("INCREMENTAL_PWD", pwdPolicyForAgent), "INCREMENTAL_PWD" + "=" + (parsePPERuleForKey("INCREMENTAL_PWD", pwdPolicyForAgent).equals("0")?"0":"1"));
				pwdPolicyForAgent = pwdPolicyForAgent.replace("PREVENT_CHARS_FRM_NAME" + "=" + parsePPERuleForKey("PREVENT_CHARS_FRM_NAME", pwdPolicyForAgent), "PREVENT_CHARS_FRM_NAME" + "=" + (parsePPERuleForKey("PREVENT_CHARS_FRM_NAME", pwdPolicyForAgent).equals("0")?"0":"1"));
				
			}
			
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception at getCustomTextForPPE - "+e.getMessage(), e);
		}

		return sb.toString() + pwdPolicyForAgent;
	}
	
	/**
	 * Returns the text between key= and the next ||. In MIN_LEN=8||MAX_LEN=16|| the key MAX_LEN
	 * starts at index 11, the next || at 21, and the value is the substring from 19 to 21, which
	 * is 16. When the substring call throws, for example because no || follows, the error is
	 * logged and an empty string returned.
	 */
	public static String parsePPERuleForKey(String key,String pwdPolicy) {
		String value = "";
		try {
			int pos1 = pwdPolicy.indexOf(key + "=");
			int pos2 = pwdPolicy.indexOf("||", pos1 + 1);
			value = pwdPolicy.substring(pos1 + key.length() + 1, pos2);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception at parsePPERuleForKey - "+e.getMessage(), e);			
		}
		return value;
	}
	
	
	/**
	 * Builds the properties for a machine-login MFA screen from the user's enrollment, the request
	 * values and the policy settings in colValues. It sets display and notification options,
	 * offers machine trust when the policy allows it, and chooses the mandatory and optional
	 * factors and how many are required. colValues must contain SYSTEM_MFA_SESSION_EXPIRY and
	 * HIDE_CAPTCHA, and requestObject must hold the HttpSession under SESSION.
	 */
	public static JSONObject getMachineMFAProps(EnrollmentToken enrollmentToken, JSONObject requestObject, JSONObject colValues) throws Exception {
		
		JSONObject mfaProps = new JSONObject();
		// The expiry time is used only when SYSTEM_MFA_SESSION_EXPIRY is "1"; otherwise "-1" is
		// sent.
		String sessionExpiryTime = colValues.get("SYSTEM_MFA_SESSION_EXPIRY").equals("1") ? (String) colValues.get("SYSTEM_MFA_SESSION_EXPIRY_TIME") : "-1";
		Long policyId = requestObject.optLong("POLICY_ID");	
		int noOfFactors = requestObject.optInt("MFA_NO_OF_FACTORS");
		// Enrollment is looked up under the machine login module id, as a string.
		String winModuleId= String.valueOf(MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
		
		// VC Properties Configuration  
		mfaProps.put("OPERATION", "TWOFACTOR");
		mfaProps.put("IS_GINA", requestObject.optString("IS_GINA").equalsIgnoreCase("true"));
		mfaProps.put("ERROR_API", requestObject.optString("ERROR_API"));
		mfaProps.put("REDIRECT_TO", requestObject.optString("REDIRECT_TO"));
		mfaProps.put("VC_MAIL_NOTIFICATION_ID", 24L);
		mfaProps.put("VC_SMS_NOTIFICATION_ID", 25L);
		mfaProps.put("IS_FROM_TFA", true);
		mfaProps.put("SESSION_EXPIRY_TIME", sessionExpiryTime);
		mfaProps.put("HIDE_CAPTCHA", colValues.get("HIDE_CAPTCHA"));
		mfaProps.put("SKIP_CHOOSE_RECIPIENT", colValues.optBoolean("SKIP_CHOOSE_RECIPIENT", false));
		
		String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha");
		mfaProps.put("ENABLE_AUDIO_CAPTCHA",(showAudCap != null && showAudCap.equalsIgnoreCase("true")));
		
		// Machine MFA Trust Configuration
		JSONArray columns = new JSONArray();
		
		columns.put("ENDPOINT_MFA_TRUST_VALIDITY")
        	   .put("ENDPOINT_MFA_TRUST_VALIDITY_TYPE")
        	   .put("ENDPOINT_MFA_TRUST_CHECKED");
		
		// Trust settings come from the policy's SSPSecurity values.
		JSONObject endPointValues = MFAUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
		String endpointMFATrustValidity = endPointValues.optString("ENDPOINT_MFA_TRUST_VALIDITY");
		String machineDomainName = requestObject.optString("machineDomainName");
		String domainName = enrollmentToken.getDomainName();
		machineDomainName = machineDomainName == null ? enrollmentToken.getDomainName() : machineDomainName;
		
		 boolean isMFAEnforcedEvenTrusted = MachineMFAHandler.isMFAEnforcedEvenTrusted(requestObject.optString("machineName"), machineDomainName, CommonUtil.isLocalUserDomain(domainName));
        	
		// Trust is offered only when a machine name was sent, the trust validity is positive, the
		// user is enrolled for machine login and the machine is not set to need MFA even when
		// trusted. The machine-name check comes first, so the validity is parsed as a number only
		// when a name is present.
		if (requestObject.optString("machineName", null) != null && Long.valueOf(endpointMFATrustValidity) > 0 && enrollmentToken.isEnrolled(winModuleId) && !isMFAEnforcedEvenTrusted) {
			Boolean isEndpointMFATrustEnabled = !MFAUtil.getRequiredPCValue(policyId, "ENDPOINT_MFA_TRUST_CHECKED", "SSPSecurity").equals("0");
			mfaProps.put("SHOW_TFA", true);
			mfaProps.put("TFA_TRUST_CHECKED", isEndpointMFATrustEnabled);
			mfaProps.put("TFA_COOKIE_VALIDITY", endpointMFATrustValidity);
			mfaProps.put("TRUST_TYPE", "adssp.login.system_tfa.trust_machine");
			LoginUtil.getTrustExpiryPeriodProps(mfaProps, endPointValues.optString("ENDPOINT_MFA_TRUST_VALIDITY_TYPE", "DAYS"));
		}
	
		String disabled_column = "DISABLED_WIN_TFA_ENROLLMENTS";
		List<Long> mandatoryEnrolledAuths = enrollmentToken.getMandatoryEnrolledAuths(winModuleId);
		List<Long> optionalEnrolledAuths = enrollmentToken.getOptionalEnrolledAuths(winModuleId);
		
		// Finds enrolled factors the user has turned off for machine MFA, given the enrolled lists
		// and the required factor count.
		List<Long> userDisabledAuths = MFAUtil.getDisableAuthsForMFA(disabled_column, mandatoryEnrolledAuths, optionalEnrolledAuths, enrollmentToken.getLoginId(), noOfFactors);
		if (userDisabledAuths.size() > 0) {
			optionalEnrolledAuths.removeAll(userDisabledAuths);
			// If removing the disabled factors leaves no optional ones, those disabled factors
			// that are still enrolled are added back so the user still has a choice.
			if(optionalEnrolledAuths.isEmpty())
			{
				List<Long> enrolledAuths= enrollmentToken.getEnrolledAuths(winModuleId);
				for (int i=0;i<userDisabledAuths.size();i++)
				{
					if (enrolledAuths.contains(userDisabledAuths.get(i))) {
						optionalEnrolledAuths.add(userDisabledAuths.get(i));
					}
				}
			}
		}
		
		// When the user is not fully enrolled for machine login, or some factors were disabled,
		// the factor lists and the required count are adjusted to what the user can actually
		// complete.
		if(!enrollmentToken.isEnrolled(winModuleId) || userDisabledAuths.size() > 0) {
			String offlineModuleId = String.valueOf(MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
			// With nothing enrolled at all, partly enrolled factors are offered as optional.
			if(enrollmentToken.getOptionalEnrolledAuths(winModuleId).size() == 0 && mandatoryEnrolledAuths.size() == 0) {
				optionalEnrolledAuths.addAll(enrollmentToken.getPartiallyEnrolledAuths(winModuleId));
			}
			int enrolledFactors = mandatoryEnrolledAuths.size()+ optionalEnrolledAuths.size();
			// As a last step, the offline MFA enrollment is used, minus factors the user disabled
			// for offline MFA, and counts as exactly one factor however many it holds.
			if(enrolledFactors == 0 && enrollmentToken.hasEnrollmentModule(offlineModuleId)) {
				List<Long> offlineEnrolledAuths = enrollmentToken.getEnrolledAuths(offlineModuleId);
				List<Long> userOfflineDisabledAuths = MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_OFFLINE_MFA_ENROLLMENTS");
				offlineEnrolledAuths.removeAll(userOfflineDisabledAuths);
				optionalEnrolledAuths.addAll(offlineEnrolledAuths);
				enrolledFactors = 1;
			}
			// The required count never exceeds what is available: asked for 2 with one mandatory
			// factor and no optional ones gives 1.
			noOfFactors = enrolledFactors < noOfFactors ? enrolledFactors : noOfFactors;
		}		

		mfaProps.put("MANDATORY_AUTHS", mandatoryEnrolledAuths);
		mfaProps.put("OPTIONAL_AUTHS", optionalEnrolledAuths);
		mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
		// The usage scenario stored in the session wins; LOGON is the default when none is set.
		mfaProps.put("MFA_ACCESS_MODULE_NAME", ((HttpSession)requestObject.opt("SESSION")).getAttribute("machineMFAUsageScenario")==null? MFAConstants.MachineMFAUsageScenario.LOGON.name() : ((HttpSession)requestObject.opt("SESSION")).getAttribute("machineMFAUsageScenario"));
		
		return mfaProps;
	}
	
	/**
	 * Reads the user and machine domain from the request into requestObject and returns whether
	 * both user name and domain were resolved. user_name (lowercased) and domain_name are set only
	 * when valid; MACHINE_DOMAIN_NAME is set whenever a machine domain was sent.
	 */
	public static boolean getUserDetails(HttpServletRequest request, JSONObject requestObject) throws JSONException, IOException {
		
		String userName = request.getParameter("loginName");
		boolean isLocalUserAccount = request.getParameter("isLocalUserAccount") != null ? Boolean.parseBoolean(request.getParameter("isLocalUserAccount")) : false;
		// Local accounts always use the localusers.domain domain and skip domain resolution.
		String domainName = isLocalUserAccount ? "localusers.domain" : request.getParameter("domainName");
		String machineDomainName = request.getParameter("machineDomainName");
		
		boolean isInputValid = false;
		if (!StringUtil.isEmpty(userName)) {
			if(isLocalUserAccount) {
				if(userName.contains("\\")) {
					userName = userName.substring(userName.indexOf("\\"));
				}
			} else {
				if (userName.contains("@") || userName.contains("\\")) {
					Hashtable h = UserUtil.getLogonNameFromUPN(userName);
					userName = (String) h.get("userName");
					domainName = (String) h.get("domainName");          
				}
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				domainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME", null) : "";
			}
			isInputValid = !StringUtil.isEmpty(userName) && !StringUtil.isEmpty(domainName);
		}
		
		if(isInputValid){
			requestObject.put("user_name", userName.toLowerCase());
			requestObject.put("domain_name", domainName);
		}
		if (machineDomainName != null && !machineDomainName.isEmpty()) {			
			JSONObject domainDetails = DomainHandler.getDomainDetails(machineDomainName);
			// Unlike the user's domain, an unknown machine domain keeps the value the agent sent.
			machineDomainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME", null) : machineDomainName;
			requestObject.put("MACHINE_DOMAIN_NAME", machineDomainName);
		}
		return isInputValid;
	}

	/**
	 * Maps an agent error code to the result, status_msg and status_code properties returned to
	 * the agent. Unknown codes get the default API authorization failure values. The two license
	 * codes are matched case-sensitively and DOMAIN_NOT_AVAILABLE ignoring case; a null errorCode
	 * throws.
	 */
	public static Properties getErrorProperties(String errorCode) {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Properties props = new Properties();
		String result = "api_auth_failed";
		String statusMessage = "REST API authorization failed";
		String statusCode = "api_auth_failed";
		
		if (errorCode.equals("LOGON_AGENT_EMFA_LICENSE_INSUFFICIENT")) {
			// With only the endpoint MFA license missing the agent is told to bypass MFA, and
			// is_mfa_licensed tells it whether offline machine MFA is still licensed.
			result = "bypass";
			statusCode = MFAUtil.getMFAErrorCode("EMFA_SCENARIO_INSUFFICIENT_LICENSE");
			statusMessage = rb.getString(MFAUtil.getMFAErrorMsg(statusCode));
			
			// Tell the agent whether endpoint offline MFA is still licensed
			boolean isMFAModLicensed = LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA);
			props.put("is_mfa_licensed", String.valueOf(isMFAModLicensed));
		} else if (errorCode.equals("LOGON_AGENT_LICENSE_INSUFFICIENT")) {
			result = "failure";
			statusCode = MFAUtil.getMFAErrorCode("EMFA_SCENARIO_INSUFFICIENT_LICENSE");
			statusMessage = rb.getString(MFAUtil.getMFAErrorMsg(statusCode));
		} else if(errorCode.equalsIgnoreCase("DOMAIN_NOT_AVAILABLE")){
			result = "domain_not_available";
			statusCode = "domain_not_available";
			statusMessage = rb.getString("adssp.configuration.mfa.local_user_mfa.configuration_error");
		}
		
		// These three keys are set for every code, after any branch has changed their values.
		props.put("result", result);
		props.put("status_msg", statusMessage);
		props.put("status_code", statusCode);
		return props;
	}

}
