/*
 * Holds one managed agent machine in memory and carries out remote actions against it. The
 * constructor reads the agent's fields from a JSON row and loads its module sync entries. It also
 * loads its stored registry data, resolves a DNS name and builds two HealthCheck trackers, and
 * this order matters because each load is keyed on the agent ID or GUID set first. Actions such as
 * install, start, USB blocking and syncs build machine properties from the source credential plus
 * the agent identity, then call AgentInstallerUtil. Results go to the database through
 * AgentManagerUtil and are mirrored into fields. AgentModuleSync pushes module configuration, and
 * HealthCheck turns attempt and sync times (in seconds) into a 24-hour connection flag.
 */
package com.calvodex.dsp.framework.objects.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.component.base.LicenseNotifier;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.constants.RegistryErrorStatus;
import com.calvodex.dsp.framework.constants.StatusSeverityStage;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentObject {
    /**
     * These IDs are resolved once, when the class loads, from a table name and a row key. The RPC
     * and HTTP IDs select the HealthCheck rows, GENERAL_CONF_SYNC_ID selects the general sync
     * entry, and the three module IDs are probed in getOverallStatus.
     */
    public static final Long RPC_HEALTH_CHECK_ID = DBObjectUtil.getUVHValues("DspAgentHealthCheck","DspAgentHealthCheck:HEALTH_CHECK_ID:1");
    public static final Long HTTP_HEALTH_CHECK_ID = DBObjectUtil.getUVHValues("DspAgentHealthCheck","DspAgentHealthCheck:HEALTH_CHECK_ID:2");
    public static final Long GENERAL_CONF_SYNC_ID = DBObjectUtil.getUVHValues("DspAgentConfigurationSync","DspAgentConfigurationSync:SYNC_ID:1");
    public static final Long FA_MODULE_ID = DBObjectUtil.getUVHValues("DspModules","DspModules:UNIQUE_ID:1");
    public static final Long FAN_MODULE_ID = DBObjectUtil.getUVHValues("DspModules","DspModules:UNIQUE_ID:2");
    public static final Long ENP_MODULE_ID = DBObjectUtil.getUVHValues("DspModules","DspModules:UNIQUE_ID:4");
    /**
     * Name of the static no-argument factory that AgentModuleSync.syncConfiguration looks up by
     * reflection on each sync class.
     */
    private static final String GET_INSTANCE_METHOD = "getInstance";
    private static Logger logger = Logger.getLogger(AgentObject.class.getName());

    private Long agentID;
    private String agentName;
    private String agentDNSName;
    /**
     * Filled lazily by getCommunicationName and then kept for the object's life.
     * updateAgentDetailsCache does not clear it, so the first resolution sticks.
     */
    private String communicationName = null;
    private String objectGUID;
    private Long agentUID;
    /**
     * Set to 0 when the agent row carries no SOURCE_ID; getCredential looks up the source by this
     * value.
     */
    private Long sourceID;
    /**
     * Holds either a numeric status code or a text key. getOverallStatus tells them apart with a
     * digits-only pattern.
     */
    private String agentStatus;
    private String driverStatus;
    private Boolean isAgentInstalled;
    private Boolean canDelete;
    private Boolean hasSpecificCredientials;
    private String installStatus;
    private Long lastInstalledTime;
    private Long installedVersion;
    private Boolean isAutoInstallEnabled;

    /**
     * Keyed by SYNC_ID. initializeModuleDetails replaces the whole map rather than editing it, and
     * every read and rebuild takes moduleMapLock.
     */
    private HashMap<Long, AgentModuleSync> agentSyncModuleMap;
    /**
     * Rows read back from the database, each with AGENT_KEY_NAME and VALUE, which
     * getAgentRegistryDetails searches.
     */
    private JSONArray regEditDetails;
    private HealthCheck rpcHealthCheck = null;
    private HealthCheck httpHealthCheck = null;
    /**
     * Serialises refreshRegEditData so that two refreshes cannot interleave the fetch, store and
     * reload steps.
     */
    private Object registryRefreshUpdateLock = new Object();
    private Object moduleMapLock = new Object();
    /**
     * Filled lazily by getServerREServerDnsName and overwritten on every refreshRegEditData.
     */
    private String serverDnsName;

    /**
     * Order matters: the agent ID and GUID must be set before the module, registry, DNS and
     * health-check loads, which all query by them.
     */
    public AgentObject(JSONObject agentDetails) throws Exception {
        initializeAgentObject(agentDetails);
        initializeModuleDetails();
        setRegEditDetails();
        setDNSName();
        rpcHealthCheck = new HealthCheck(RPC_HEALTH_CHECK_ID);
        httpHealthCheck = new HealthCheck(HTTP_HEALTH_CHECK_ID);
    }

    /**
     * Required keys are read with getLong or getBoolean and throw JSONException when absent. When
     * this is re-run through updateAgentDetailsCache, a missing AGENT_STATUS, DRIVER_STATUS or
     * INSTALL_STATUS keeps the previous value, while a missing SOURCE_ID or LAST_INSTALLATION_TIME
     * resets the field to 0.
     */
    private void initializeAgentObject(JSONObject agentDetails) throws Exception {
        this.setAgentID(agentDetails.getLong("AGENT_MSI_ID"));
        this.setAgentName(agentDetails.get("AGENT_NAME").toString());
        this.setAgentUID(agentDetails.getLong("AGENT_UID"));
        this.setObjectGUID(agentDetails.get("OBJECT_GUID").toString());
        this.setHasSpecificCredientials(agentDetails.getBoolean("HAS_SPECIFIC_CREDIENTIAL"));
        this.setIsAgentInstalled(agentDetails.getBoolean("IS_INSTALLED"));
        this.setInstalledVersion(agentDetails.getLong("INSTALLED_VERSION"));
        this.setIsAutoInstallEnabled(agentDetails.getBoolean("IS_AUTOINSTALL_ENABLED"));
        this.setCanDelete(agentDetails.getBoolean("CAN_DELETE"));
        if (agentDetails.has("AGENT_STATUS")) {
            this.setAgentStatus(agentDetails.get("AGENT_STATUS").toString());
        }
        if (agentDetails.has("DRIVER_STATUS")) {
            this.setDriverStatus(agentDetails.get("DRIVER_STATUS").toString());
        }
        if (agentDetails.has("INSTALL_STATUS")) {
            this.setInstallStatus(agentDetails.get("INSTALL_STATUS").toString());
        }
        if (agentDetails.has("SOURCE_ID")) {
            this.setSourceID(agentDetails.getLong("SOURCE_ID"));
        } else {
            this.setSourceID(0L);
        }
        if (agentDetails.has("LAST_INSTALLATION_TIME")) {
            this.setLastInstalledTime(agentDetails.getLong("LAST_INSTALLATION_TIME"));
        } else {
            this.setLastInstalledTime(0L);
        }
    }

    private void initializeModuleDetails() throws Exception {
        // The module list is fetched before taking the lock, so the database call does not block
        // readers. Only the map rebuild is guarded.
        JSONArray moduleList = AgentManagerUtil.getAgentModulesDetails(this.getAgentID());
        synchronized (moduleMapLock) {
            agentSyncModuleMap = new HashMap<Long, AgentModuleSync>();
            if (moduleList.length() > 0) {
                for (int index = 0; index < moduleList.length(); index++) {
                    JSONObject moduleDetail = (JSONObject) moduleList.getJSONObject(index);
                    // If two entries share a SYNC_ID, the later one replaces the earlier one in
                    // the map.
                    agentSyncModuleMap.put(moduleDetail.getLong("SYNC_ID"), new AgentModuleSync(moduleDetail));
                }
            }
        }
    }
    
    
    /**
     * Falls back to the agent name when the machine details are null, lack DNS_NAME or hold a null
     * DNS_NAME. The chosen name is what getCommunicationName later probes.
     */
    private void setDNSName() throws Exception{
    	final HashMap<String, Object> computerDetails = AgentManagerUtil.getAgentMachineDetails(this.getObjectGUID());
    	if(computerDetails != null && computerDetails.containsKey("DNS_NAME") && computerDetails.get("DNS_NAME") != null){
    		agentDNSName = (String)computerDetails.get("DNS_NAME");
    	}
    	else{
    		agentDNSName = this.getAgentName();
    	}
    	logger.log(Level.INFO, "Server name - "+ this.agentName + ", DNS Name -" + this.agentDNSName);
    }

    /**
     * @return the agentID
     */
    public Long getAgentID() {
        return agentID;
    }

    /**
     * @param agentID the agentID to set
     */
    private void setAgentID(Long agentID) {
        this.agentID = agentID;
    }

    /**
     * @return the agentName
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * @param agentName the agentName to set
     */
    private void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    /**
     * @return the objectGUID
     */
    public String getObjectGUID() {
        return objectGUID;
    }

    /**
     * @param objectGUID the objectGUID to set
     */
    private void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    /**
     * @return the agentUID
     */
    public Long getAgentUID() {
        return agentUID;
    }

    /**
     * @param agentUID the agentUID to set
     */
    private void setAgentUID(Long agentUID) {
        this.agentUID = agentUID;
    }

    /**
     * @return the sourceID
     */
    public Long getSourceID() {
        return sourceID;
    }

    /**
     * @param domainID the domainID to set
     */
    private void setSourceID(Long domainID) {
        this.sourceID = domainID;
    }

    /**
     * @return the agentStatus
     */
    public String getAgentStatus() {
        return agentStatus;
    }

    /**
     * @param agentStatus the agentStatus to set
     */
    private void setAgentStatus(String agentStatus) {
        this.agentStatus = agentStatus;
    }

    /**
     * @return the driverStatus
     */
    public String getDriverStatus() {
        return driverStatus;
    }

    /**
     * @param driverStatus the driverStatus to set
     */
    private void setDriverStatus(String driverStatus) {
        this.driverStatus = driverStatus;
    }

    /**
     * @return the isAgentInstalled
     */
    public Boolean getIsAgentInstalled() {
        return isAgentInstalled;
    }
    

    public Boolean getCanDelete() {
		return canDelete;
	}

	/**
     * @param isAgentInstalled the isAgentInstalled to set
     */
    private void setIsAgentInstalled(Boolean isAgentInstalled) {
        this.isAgentInstalled = isAgentInstalled;
    }

    private void setCanDelete(Boolean canDelete) {
		this.canDelete = canDelete;
	}

	/**
     * @return the hasSpecificCredientials
     */
    public Boolean getHasSpecificCredientials() {
        return hasSpecificCredientials;
    }

    /**
     * @return the isAutoInstallEnabled
     */
    public Boolean getIsAutoInstallEnabled() {
        return isAutoInstallEnabled;
    }

    /**
     * @param isAutoInstallEnabled the isAutoInstallEnabled to set
     */
    public void setIsAutoInstallEnabled(Boolean isAutoInstallEnabled) {
        this.isAutoInstallEnabled = isAutoInstallEnabled;
    }

    /**
     * @param hasSpecificCredientials the hasSpecificCredientials to set
     */
    private void setHasSpecificCredientials(Boolean hasSpecificCredientials) {
        this.hasSpecificCredientials = hasSpecificCredientials;
    }

    /**
     * @return the installStatus
     */
    public String getInstallStatus() {
        return installStatus;
    }

    /**
     * @param installStatus the installStatus to set
     */
    private void setInstallStatus(String installStatus) {
        this.installStatus = installStatus;
    }

    /**
     * @return the lastInstalledTime
     */
    public Long getLastInstalledTime() {
        return lastInstalledTime;
    }

    /**
     * @param lastInstalledTime the lastInstalledTime to set
     */
    private void setLastInstalledTime(Long lastInstalledTime) {
        this.lastInstalledTime = lastInstalledTime;
    }

    /**
     * @return the installedVersion
     */
    public Long getInstalledVersion() {
        return installedVersion;
    }

    /**
     * @param installedVersion the installedVersion to set
     */
    private void setInstalledVersion(Long installedVersion) {
        this.installedVersion = installedVersion;
    }

    
    /**
     * On first use this probes the DNS name with a 500 ms reachability check. If it answers, that
     * name is used; otherwise, or when the probe throws, the agent name is used. The result is
     * cached, so a host unreachable at first contact keeps being addressed by agent name until the
     * object is rebuilt.
     */
    private String getCommunicationName() {
		if(communicationName == null){
			this.communicationName = this.getAgentName();
			boolean reachable  = false;
			try {
				reachable = InetAddress.getByName(agentDNSName).isReachable(500);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception in isReachable check: " , ex);
			}
			logger.log(Level.INFO, this.agentDNSName + " isReachable status: " + reachable );
			if(reachable){
				this.communicationName = agentDNSName;
			}
			 
		}
		return communicationName;
	}

	/**
	 * Runs the installer package in install mode, then records the outcome in the database and in
	 * the fields: installed flag, install time on success, localised install message and installed
	 * version.
	 */
	public JSONObject installAgent() throws Exception {
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject status = new JSONObject();
        status = AgentInstallerUtil.installPackage(this.getMachineProp(), Boolean.TRUE);
        if (status != null && status.has("STATUS")) {
            // Any message other than the install-success key, on an agent already recorded as
            // installed, is forced to success. For example, a reinstall that reports an error on
            // an installed agent still leaves IS_INSTALLED true. When STATUS is present, MESSAGE
            // is read with get, which throws if the key is missing.
            if (!status.get("MESSAGE").toString().equalsIgnoreCase("fap_admin_gina_install_successs") && this.isAgentInstalled) {
                status.put("STATUS", true);
            }
            final Boolean installStatus = status.getBoolean("STATUS");
            final String message = status.getString("MESSAGE");
            AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "IS_INSTALLED", installStatus);
            this.setIsAgentInstalled(installStatus);
            if (installStatus) {
                AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "LAST_INSTALLATION_TIME", System.currentTimeMillis());
                this.setLastInstalledTime(System.currentTimeMillis());
            }
            AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "INSTALL_STATUS", (String) rb.getString(message));
            // The version recorded is the server's own build number, parsed as a Long, so a
            // non-numeric build string throws NumberFormatException here. refreshRegEditData may
            // later replace it in memory with the agent's reported Build.
            Long buildNo = Long.parseLong(this.getServerREBuildNumber());
            AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "INSTALLED_VERSION", buildNo);
            this.setInstalledVersion(buildNo);
            this.setInstallStatus((String) rb.getString(message));
        }
        return status;
    }

    /**
     * Mirrors installAgent in uninstall mode, storing the negated result as IS_INSTALLED. Install
     * time and version are left untouched.
     */
    public JSONObject unInstallAgent() throws Exception {
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject status = new JSONObject();
        status = AgentInstallerUtil.installPackage(this.getMachineProp(), Boolean.FALSE);
        if (status != null && status.has("STATUS")) {
            // Any message other than the uninstall-success key, on an agent already recorded as
            // not installed, is forced to success, so the agent stays recorded as not installed.
            if (!status.get("MESSAGE").toString().equalsIgnoreCase("fap_admin_gina_uninstall_success") && !this.isAgentInstalled ) {
                status.put("STATUS", true);
            }
            final Boolean uninstallStatus = status.getBoolean("STATUS");
            final String message = status.get("MESSAGE").toString();
            AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "IS_INSTALLED", !uninstallStatus);
            this.setIsAgentInstalled(!uninstallStatus);
            AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "INSTALL_STATUS", (String) rb.getString(message));
            this.setInstallStatus((String) rb.getString(message));
        }
        return status;
    }

    /**
     * Writes the flag to the database first, then to the field; if the database update throws, the
     * field keeps its old value.
     */
    public void updateAutoInstallAgent(final Boolean status) throws Exception {
        AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "IS_AUTOINSTALL_ENABLED", status);
        this.setIsAutoInstallEnabled(status);
    }

    /**
     * Asks the installer to start the agent service. When the returned message contains "1722",
     * database and fields are left unchanged. Otherwise the same localised message becomes both
     * the agent and driver status.
     */
    public JSONObject startAgent() throws Exception {
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject status = new JSONObject();
        status = AgentInstallerUtil.agentServiceAction("start", this.getMachineProp());
        if (status != null && status.has("MESSAGE")) {
            final String message = status.get("MESSAGE").toString();
            if (!message.contains("1722")) {
                AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "AGENT_STATUS", (String) rb.getString(message));
                AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "DRIVER_STATUS", (String) rb.getString(message));
                this.setAgentStatus((String) rb.getString(message));
                this.setDriverStatus((String) rb.getString(message));
            }
        }
        return status;
    }

    /**
     * Same as startAgent with the "stop" action, including the skip for messages containing
     * "1722".
     */
    public JSONObject stopAgent() throws Exception {
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject status = new JSONObject();
        status = AgentInstallerUtil.agentServiceAction("stop", this.getMachineProp());
        if (status != null && status.has("MESSAGE")) {
            final String message = status.get("MESSAGE").toString();
            if (!message.contains("1722")) {
                AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "AGENT_STATUS", (String) rb.getString(message));
                AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "DRIVER_STATUS", (String) rb.getString(message));
                this.setAgentStatus((String) rb.getString(message));
                this.setDriverStatus((String) rb.getString(message));
            }
        }
        return status;
    }

    /**
     * Always returns TRUE; failure surfaces only as an exception from the database update. No
     * in-memory field changes.
     */
    public Boolean disableAgent() throws Exception {
        final Boolean status = Boolean.TRUE;
        AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "IS_ENABLED", Boolean.FALSE);
        return status;
    }

    public Boolean enableAgent() throws Exception {
        final Boolean status = Boolean.TRUE;
        AgentManagerUtil.updateAgentDetailInDB(this.getAgentID(), "IS_ENABLED", Boolean.TRUE);
        return status;
    }

    /**
     * Reports whether the agent has any module sync besides the general one. An empty map gives
     * FALSE, a map holding only GENERAL_CONF_SYNC_ID gives FALSE, and a map with that ID plus any
     * other gives TRUE.
     */
    public Boolean hasModule() throws Exception {
        synchronized (moduleMapLock) {
            if (agentSyncModuleMap.isEmpty()) {
                return Boolean.FALSE;
            } else if (agentSyncModuleMap.size() == 1 && agentSyncModuleMap.containsKey(GENERAL_CONF_SYNC_ID)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Synchronised on the object as well as on moduleMapLock inside initializeModuleDetails, so
     * two cache reloads run one after the other.
     */
    public synchronized void updateModuleCache() throws Exception {
        initializeModuleDetails();
    }

    /**
     * Re-parses only the scalar fields. Module map, registry data, DNS name and health checks are
     * not reloaded.
     */
    public void updateAgentDetailsCache(JSONObject agentDetails) throws Exception {
        initializeAgentObject(agentDetails);
    }

    /**
     * User name and password are taken only when IS_AUTHENTICATION_REQUIRED is "true" (any case);
     * otherwise nulls are passed. SERVER_NAME is always present because getMachineProp sets it.
     * The Java literal "\\\\" puts two backslashes before the host name.
     */
    public boolean setBlockUSB() throws Exception {
        boolean setStatus;
        String userName = null;
        String password = null;
        String domainName = null;
        String serverName = null;
        final JSONObject userCredientials = this.getMachineProp();
        if (userCredientials.has("IS_AUTHENTICATION_REQUIRED") && (userCredientials.get("IS_AUTHENTICATION_REQUIRED").toString()).equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (userCredientials.has("USER_NAME")) {
                userName = userCredientials.get("USER_NAME").toString();
            }
            if (userCredientials.has("PASSWORD")) {
                password = userCredientials.get("PASSWORD").toString();
            }
        }
        if (userCredientials.has("DOMAIN_NAME")) {
            domainName = userCredientials.get("DOMAIN_NAME").toString();
        }
        serverName = userCredientials.get("SERVER_NAME").toString();
        setStatus = ADHandler.setUSBStatusRegistry("\\\\" + serverName, userName, password, "BLOCK", domainName);
        if (setStatus) {
            logger.log(Level.INFO, "Set USB Registry Done");
        } else {
            logger.log(Level.INFO, "Set USB Registry Done");
        }
        return setStatus;
    }

    /**
     * Same credential handling as setBlockUSB, with the "UNBLOCK" action sent to the registry
     * writer.
     */
    public boolean unBlockUSB() throws Exception {
        boolean setStatus;
        String userName = null;
        String password = null;
        String domainName = null;
        String serverName = null;
        final JSONObject userCredientials = this.getMachineProp();
        if (userCredientials.has("IS_AUTHENTICATION_REQUIRED") && (userCredientials.get("IS_AUTHENTICATION_REQUIRED").toString()).equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if (userCredientials.has("USER_NAME")) {
                userName = userCredientials.get("USER_NAME").toString();
            }
            if (userCredientials.has("PASSWORD")) {
                password = userCredientials.get("PASSWORD").toString();
            }
        }

        if (userCredientials.has("DOMAIN_NAME")) {
            domainName = userCredientials.get("DOMAIN_NAME").toString();
        }
        serverName = userCredientials.get("SERVER_NAME").toString();
        setStatus = ADHandler.setUSBStatusRegistry("\\\\" + serverName, userName, password, "UNBLOCK", domainName);
        if (setStatus) {
            logger.log(Level.INFO, "Set USB Registry Done");
        } else {
            logger.log(Level.INFO, "Set USB Registry Done");
        }
        return setStatus;
    }

    /**
     * An RPC health check is a push of the general configuration sync. It throws when the agent
     * has no entry for GENERAL_CONF_SYNC_ID.
     */
    public Boolean checkRPCHealth() throws Exception {
        return syncConfiguration(GENERAL_CONF_SYNC_ID);
    }

    /**
     * Both health checks are first marked as attempted, which sets their connection flags to
     * false, before the test message is sent. On success only the RPC check's sync time is set
     * here; the HTTP check's sync time is set through updateHttpCommunicationTime and
     * updateSyncTime.
     */
    public Boolean checkHTTPHealth() throws Exception {
        final JSONObject message = new JSONObject();
        message.put("http_communication", "test");
        message.put("AGENT_UID", this.getAgentUID());
        rpcHealthCheck.updateLastAttemptTime(System.currentTimeMillis() / 1000);
        httpHealthCheck.updateLastAttemptTime(System.currentTimeMillis() / 1000);
        final Boolean status = AgentInstallerUtil.syncDataToAgent(this.getMachineProp(), message, httpHealthCheck.getAgentSyncID());
        if (status) {
            rpcHealthCheck.updateLastSyncTime(System.currentTimeMillis() / 1000);
        }
        return status;
    }

    /**
     * Example: 1700000000000 has 13 digits and is stored as 1700000000, while a 10-digit seconds
     * value such as 1700000000 passes unchanged.
     */
    public void updateHttpCommunicationTime(final Long time) throws Exception {
        Long tempValue = time;
        final int valueLength = String.valueOf(tempValue).length();
        // 13 or more digits means the time is in milliseconds; store seconds
        if (valueLength >= 13) {
            tempValue /= 1000L;
        }
        httpHealthCheck.updateLastSyncTime(tempValue);
    }

    /**
     * Under the refresh lock, this refreshes the server DNS name, fetches agent registry values
     * (RPC first, then the native fallback), stores them, and reloads regEditDetails from the
     * database.
     */
    public void refreshRegEditData() throws Exception {
        synchronized (registryRefreshUpdateLock) {
            this.updateServerREServerDnsName();
            Hashtable<String, Object> regeditData = getRegistryDetail();
            AgentManagerUtil.addAgentRegEditDetails(this.getAgentID(), regeditData);
            this.setRegEditDetails();
            // A digits-only Build updates installedVersion in memory only; for example "4512" is
            // used and "4.5" or an empty string is ignored. The database INSTALLED_VERSION is not
            // touched here.
            if (regeditData != null && regeditData.containsKey("Build")) {
                final String buildNumber = (String) regeditData.get("Build");
                if (buildNumber != null && buildNumber.matches("^[0-9]+$")) {
                    this.setInstalledVersion(Long.parseLong(buildNumber));
                }
            }
        }
    }

    /**
     * An RPC success marks the RPC check as synced. An RPC exception is logged and marks only an
     * attempt. A null result from either cause falls through to the native method, whose
     * exceptions propagate and which may itself return null.
     */
    private Hashtable<String, Object> getRegistryDetail() throws Exception {
        Hashtable<String, Object> result = null;
        try {
            result = AgentInstallerUtil.getAgentRegEditProperitiesViaRPC(this.getMachineProp());
            rpcHealthCheck.updateLastSyncTime(System.currentTimeMillis() / 1000);
        } catch (Exception ex) {
            rpcHealthCheck.updateLastAttemptTime(System.currentTimeMillis() / 1000);
            logger.log(Level.SEVERE, ex.getMessage());
        }
        if (result == null) {
            logger.log(Level.INFO, "Getting Regedit entry via RPC is failed. So " + "Going to get REGEDIT via native methods");
            result = AgentInstallerUtil.getAgentRegEditProperitiesViaNative(this.getMachineProp());
        }
        return result;
    }

    private void setRegEditDetails() throws Exception {
        this.regEditDetails = AgentManagerUtil.getRegEditData(this.getAgentID());
    }

    public JSONObject getAgentInfo(final JSONObject agentRequest) throws Exception {
        return AgentInstallerUtil.getAgentInfo(this.getMachineProp(), agentRequest);
    }

    public JSONObject troubleshootAgent(final JSONObject agentRequest) throws Exception {
        return AgentInstallerUtil.getAgentInfo(this.getMachineProp(), agentRequest);
    }

    public JSONObject getServerAndAgentRegEditData() throws Exception {
        final JSONObject status = new JSONObject();
        return status;
    }

    /**
     * Compares lower-cased names, so "build" matches a row keyed "Build", and the first match
     * wins. Returns an empty string when registry data is not loaded or no key matches.
     */
    public String getAgentRegistryDetails(final String name) throws JSONException {
        if (regEditDetails != null) {
            for (int index = 0; index < regEditDetails.length(); index++) {
                JSONObject obj = (JSONObject) regEditDetails.getJSONObject(index);
                if (obj.getString("AGENT_KEY_NAME").toLowerCase().equals(name.toLowerCase())) {
                    return obj.getString("VALUE");
                }
            }
        }
        return "";
    }

    public HashMap<Object, Object> getRpcHealthStatus() throws Exception {
        return rpcHealthCheck.getHealthStatus();
    }

    public HashMap<Object, Object> getHttpHealthStatus() throws Exception {
        return httpHealthCheck.getHealthStatus();
    }

    /**
     * Builds the status object from getOverallStatus and the health checks; the driver-installed
     * flag mirrors the agent-installed flag. The default is NORMAL "running", and only the first
     * matching condition in the chain below overrides it. The RPC 24-hour flag is stored on the
     * object but never changes severity.
     */
    public AgentStatus getStatus() throws Exception {
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        final HashMap<Object, Object> status = this.getOverallStatus();
        AgentStatus agentStatus = AgentStatus.builder().isInstalled(this.getIsAgentInstalled()).isRunning((Boolean) status.get("AgentRunning")).isDriverRunning((Boolean) status.get("DriverRunning")).isDriverInstalled(this.getIsAgentInstalled()).isHTTPConnectionOK(httpHealthCheck.isConnectionOkForLast24Hr()).isRPCConnectionOK(rpcHealthCheck.isConnectionOkForLast24Hr()).isRegEditSync((Boolean) status.get("isRegDetailsOk")).build();

        agentStatus.setSeverity(StatusSeverityStage.NORMAL.getValue());
        agentStatus.setStatus((String) rb.getObject("fap.agent.status.running"));
        // Order of precedence: access denied, then not installed, then not running, then registry
        // mismatch, then stale HTTP. For example, an installed, running agent with matched
        // registry data but no HTTP sync in 24 hours ends at ATTENTION with the HTTP warning text.
        if (((String) status.get("AgentDetail")).equals(AgentAndDriverStatus.ACCESS_DENIED.toString())) {
            agentStatus.setSeverity(StatusSeverityStage.CRITICAL.getValue());
            agentStatus.setStatus((String) rb.getObject((String) status.get("AgentDetail")));
        } else if (!agentStatus.getIsInstalled()) {
            agentStatus.setSeverity(StatusSeverityStage.CRITICAL.getValue());
            agentStatus.setStatus((String) rb.getObject("fap.config.manage_agent.error.agent_not_installed"));
        } else if (!agentStatus.getIsRunning() && !"fap.agent.status.rpc_unavailable".equals(status.get("AgentDetail"))) {
            agentStatus.setSeverity(StatusSeverityStage.CRITICAL.getValue());
            agentStatus.setStatus((String) rb.getObject((String) status.get("AgentDetail")));
        } else if (!agentStatus.getIsRegEditSync()) {
            // A communication-property mismatch is only ATTENTION; any other registry mismatch
            // detail is CRITICAL. In both cases the detail key supplies the text.
            if(((String) status.get("AgentDetail")).equals(RegistryErrorStatus.COMMUNICATION_PROPERTY_MISMATCHED.getString())){
                agentStatus.setSeverity(StatusSeverityStage.ATTENTION.getValue());
            } else {
                agentStatus.setSeverity(StatusSeverityStage.CRITICAL.getValue());
            }
            agentStatus.setStatus((String) rb.getObject((String) status.get("AgentDetail")));
        } else if (!agentStatus.getIsHTTPConnectionOK()) {
            agentStatus.setSeverity(StatusSeverityStage.ATTENTION.getValue());
            agentStatus.setStatus((String) rb.getObject("fap.config.manage_agent.warning.agent_HTTP_communication"));
        }
        return agentStatus;
    }
    
    /**
     * Takes the agent-wide status and overrides its text and severity only when this module's
     * license notifier reports DISABLED or DISABLED_LICENSE_ISSUE. Any other configuration state
     * leaves it unchanged.
     */
    public AgentStatus getStatus(Long moduleId) throws Exception {
    	final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	Long agentId = this.getAgentID();
    	LicenseNotifier licenseNotifier = ModuleInitializer.getInstance().getLicenseNotifier(moduleId);
    	ConfigurationStatus configurationStatus = licenseNotifier.getServerStatus(agentId);
    	AgentStatus agentStatus = this.getStatus();
    	if (configurationStatus == ConfigurationStatus.DISABLED || configurationStatus == ConfigurationStatus.DISABLED_LICENSE_ISSUE) {
    		agentStatus.setStatus((String) rb.getObject(configurationStatus.toString()));
    		agentStatus.setSeverity(configurationStatus.getSeverity()); 
    	}
    	
    	return agentStatus;
	}

    /**
     * Produces the raw status map read by getStatus. The defaults assume not installed and not
     * running, and later steps overwrite AgentDetail in this order: stored agent status, module
     * check, registry mismatch.
     */
    public HashMap<Object, Object> getOverallStatus() throws Exception {
        HashMap<Object, Object> status = new HashMap<Object, Object>();
        status.put("installStatus", this.getIsAgentInstalled());
        status.put("AgentRunning", Boolean.FALSE);
        status.put("AgentDetail", AgentAndDriverStatus.AGENT_NOT_INSTALLED.toString());
        status.put("DriverRunning", Boolean.FALSE);
        status.put("DriverDetail", AgentAndDriverStatus.DRIVER_NOT_INSTALLED.toString());
        status.put("LastOneDayRPCstatus", rpcHealthCheck.isConnectionOkForLast24Hr());
        status.put("LastOneDayHTTPstatus", httpHealthCheck.isConnectionOkForLast24Hr());
        status.put("driverInstallStatus", this.getInstallStatus());
        status.put("enableDisableStatus", Boolean.FALSE);
        status.put("isAgentConfigured", Boolean.TRUE);
        status.put("isRegDetailsOk", Boolean.TRUE);
        long[] moduleIDs = {
            FA_MODULE_ID, FAN_MODULE_ID, ENP_MODULE_ID
        };
        ModuleInitializer moduleInitializer = ModuleInitializer.getInstance();
        int notConfigured = ConfigurationStatus.NOT_CONFIGURED.getSeverity();
        Boolean agentHasInAnyModules = Boolean.TRUE;
        // agentHasInAnyModules ends TRUE as soon as one of the three modules reports a severity
        // other than NOT_CONFIGURED, and FALSE only when all three do. For example, FA not
        // configured and FAN configured stops at the second module with TRUE.
        for(int i=0; i<3; i++){
            if (moduleInitializer.getLicenseNotifier(moduleIDs[i]).getServerStatus(this.getAgentID()).getSeverity() != notConfigured) {
                agentHasInAnyModules = Boolean.TRUE;
                break;
            } else {
                agentHasInAnyModules = Boolean.FALSE;
            }
        }
        // A digits-only stored status is a code translated through getI18nString; any other text
        // is used as the detail key directly.
        if (this.getAgentStatus() != null && agentHasInAnyModules) {
            if (this.getAgentStatus().matches("^[0-9]*$")) {
                status.put("AgentDetail", AgentAndDriverStatus.getI18nString(Integer.valueOf(this.getAgentStatus())));
            } else {
                status.put("AgentDetail", this.getAgentStatus());
            }
        } else if (!agentHasInAnyModules) {
            status.put("AgentDetail", AgentAndDriverStatus.MODULE_NOT_CONFIGURED.toString());
            status.put("isAgentConfigured", Boolean.FALSE);
        }
        if (this.getDriverStatus() != null) {
            if (this.getDriverStatus().matches("^[0-9]*$")) {
                status.put("DriverDetail", AgentAndDriverStatus.getI18nString(Integer.valueOf(this.getDriverStatus())));
            } else {
                status.put("DriverDetail", this.getDriverStatus());
            }
        }
        // Running is decided by comparing the raw stored string with the numeric codes for running
        // or starting. A textual status therefore never counts as running.
        if (this.getAgentStatus() != null && (this.getAgentStatus().equals(AgentAndDriverStatus.AGENT_RUNNING.toValue().toString()) || this.getAgentStatus().equals(AgentAndDriverStatus.AGENT_STARTING.toValue().toString()))) {
            status.put("AgentRunning", Boolean.TRUE);
        }
        if (this.getDriverStatus() != null && (this.getDriverStatus().equals(AgentAndDriverStatus.DRIVER_RUNNING.toValue().toString()) || this.getDriverStatus().equals(AgentAndDriverStatus.DRIVER_STARTING.toValue().toString()))) {
            status.put("DriverRunning", Boolean.TRUE);
        }
        String regEditStatus = AgentManagerUtil.RegEditDataStatus(this.agentID);
        // Any registry result other than ALL_MATCHED replaces the detail and clears
        // isRegDetailsOk. This does not happen when the detail is already not-installed, stopped
        // or access-denied; MODULE_NOT_CONFIGURED, for one, is replaced.
        if (!(regEditStatus.equals("ALL_MATCHED")) && !(status.get("AgentDetail").equals(AgentAndDriverStatus.AGENT_NOT_INSTALLED.toString())) && !(status.get("AgentDetail").equals(AgentAndDriverStatus.AGENT_STOPPED.toString())) && !(status.get("AgentDetail").equals(AgentAndDriverStatus.ACCESS_DENIED.toString()))) {
            status.put("isRegDetailsOk", Boolean.FALSE);
            status.put("AgentDetail", regEditStatus);
        }
        return status;
    }

    /**
     * Throws from getSyncConfig when syncID is not in the module map.
     */
    public Boolean syncConfiguration(Long syncID) throws Exception {
        final AgentModuleSync module = getSyncConfig(syncID);
        return module.syncConfiguration();
    }

    /**
     * Finds the sync entry by module ID through a linear scan, then pushes that entry's default
     * configuration.
     */
    public Boolean syncConfigurationForModule(Long moduleID) throws Exception {
        final AgentModuleSync module = getSyncConfigFromModuleID(moduleID);
        return module.syncConfiguration();
    }

    /**
     * On success, the current time in milliseconds is passed to updateHttpCommunicationTime, which
     * stores it as seconds. The module's sync row is then updated and the given status is
     * returned.
     */
    public Boolean updateSyncTimeForModule(Long moduleID, Boolean status) throws Exception {
        final AgentModuleSync module = getSyncConfigFromModuleID(moduleID);
        if (status) {
            this.updateHttpCommunicationTime(System.currentTimeMillis());
        }
        return module.updateSyncTime(status);
    }

    public Boolean updateGeneralConfSyncTime(Boolean status) throws Exception {
        final AgentModuleSync module = getSyncConfig(GENERAL_CONF_SYNC_ID);
        if (status) {
            this.updateHttpCommunicationTime(System.currentTimeMillis());
        }
        return module.updateSyncTime(status);
    }

    /**
     * Sends caller-supplied data for the module instead of the sync class's own details; the map
     * is modified in place with AGENT_UID.
     */
    public Boolean syncConfigurationForModule(Long moduleID, JSONObject syncObj) throws Exception {
        final AgentModuleSync module = getSyncConfigFromModuleID(moduleID);
        return module.syncConfiguration(syncObj);
    }

    /**
     * Syncs every entry in map order, but the result is only the last entry's status, so earlier
     * failures are not reflected. An empty map returns FALSE.
     */
    public Boolean syncAllModuleConfiguration() throws Exception {
        Boolean status = Boolean.FALSE;
        for (Long moduleID : this.getSyncConfigIds()) {
            final AgentModuleSync module = getSyncConfig(moduleID);
            status = module.syncConfiguration();
        }
        return status;
    }

    /**
     * The credential belongs to the source that sourceID points to; an unknown source fails inside
     * DspSourceManager or on the call to getCredential.
     */
    private JSONObject getCredential() throws Exception {
        JSONObject credentialDetail = new JSONObject();
        final DspSource source = DspSourceManager.getInstance().getSource(this.getSourceID());
        credentialDetail = source.getCredential();
        return credentialDetail;
    }

    /**
     * AGENT_NAME and SERVER_NAME are both the communication name, so remote calls target the DNS
     * name only when it answered the first reachability probe.
     */
    private JSONObject getMachineProp() throws Exception {
        final JSONObject machineProp = this.getCredential();
        machineProp.put("AGENT_ID", this.getAgentID());
        machineProp.put("AGENT_NAME", this.getCommunicationName());
        machineProp.put("AGENT_UID", this.getAgentUID());
        machineProp.put("SERVER_NAME",  this.getCommunicationName());
        machineProp.put("DOMAIN_ID", this.getSourceID());
        return machineProp;
    }

    /**
     * The lookup runs under moduleMapLock. A missing ID throws a plain Exception naming the sync
     * ID and the agent.
     */
    private AgentModuleSync getSyncConfig(Long syncID) throws Exception {
        logger.log(Level.FINE, "" + syncID);
        synchronized (moduleMapLock) {
            if (agentSyncModuleMap.containsKey(syncID)) {
                return agentSyncModuleMap.get(syncID);
            }
        }
        throw new Exception("Sync Configuration ID - " + syncID + " Not found for agent -" + this.getAgentName());
    }

    /**
     * A null moduleID skips the scan and throws. Entries stored without MODULE_ID carry -1, so a
     * request for -1 matches the first such entry found.
     */
    private AgentModuleSync getSyncConfigFromModuleID(Long moduleID) throws Exception {
        logger.log(Level.FINE, "" + moduleID);
        if (moduleID != null) {
            for (Long syncID : this.getSyncConfigIds()) {
                final AgentModuleSync agentModuleSync = getSyncConfig(syncID);
                if (agentModuleSync.getModuleID().equals(moduleID)) {
                    return agentModuleSync;
                }
            }
        }
        throw new Exception("Module ID - " + moduleID + " Not found for agent -" + this.getAgentName());
    }

    /**
     * Returns the key-set view of the map current at call time, not a copy. Because
     * initializeModuleDetails replaces the map, a view taken before a reload keeps listing the old
     * IDs.
     */
    private Set<Long> getSyncConfigIds() {
        Set<Long> set;
        synchronized (moduleMapLock) {
            set = agentSyncModuleMap.keySet();
        }
        return set;
    }

    /**
     * Installed flag and driver status always come from the refreshed row. A stored URL_BLOCKED
     * agent status is kept only when the agent's new-agent status is true and the row's status is
     * neither not-installed nor stopped. For example, URL_BLOCKED with the row showing running
     * stays URL_BLOCKED, while a row showing stopped replaces it.
     */
    public Boolean updateAgentDriverStatus() throws Exception {
        final Row row = AgentManagerUtil.updateAgentDriverStatus(this.getAgentID(), this.getMachineProp());
        if (row != null) {
            this.setIsAgentInstalled((Boolean) row.get("IS_INSTALLED"));
            if(!this.getAgentStatus().equals(AgentAndDriverStatus.URL_BLOCKED.toValue().toString()) || !(AgentServerAuthentication.getInstance().getNewAgentStatus(this.getAgentID())) || row.get("AGENT_STATUS").toString().equals(AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue().toString())|| row.get("AGENT_STATUS").toString().equals(AgentAndDriverStatus.AGENT_STOPPED.toValue().toString())){           
                this.setAgentStatus((String) row.get("AGENT_STATUS"));
            }
            this.setDriverStatus((String) row.get("DRIVER_STATUS"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
     /**
      * Persists URL_BLOCKED on the agent's DspAgentMSIDetails row. The field changes only if that
      * row exists, and exceptions are printed and swallowed.
      */
     public void setURLStatusForAgent(){
        try{
            Criteria fileServer_criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), (Object)this.getAgentID(), 0);
            DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", fileServer_criteria);
            if(!dObj.isEmpty()){
                Row agentDetailRow = dObj.getFirstRow("DspAgentMSIDetails");
                agentDetailRow.set("AGENT_STATUS",AgentAndDriverStatus.URL_BLOCKED.toValue().toString());
                dObj.updateRow(agentDetailRow);
                CommonUtil.getPersistence().update(dObj);
                this.setAgentStatus(AgentAndDriverStatus.URL_BLOCKED.toValue().toString());
                
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Changes the in-memory status only; the database keeps whatever value was stored there.
     */
    public void resetURLStatusForAgent(){
        this.setAgentStatus(AgentAndDriverStatus.AGENT_RUNNING.toValue().toString());
    }

    /**
     * Reports 0 when no source ID is set.
     */
    public Long getServerREDomainID() throws Exception {        
        return (this.getSourceID() == null) ? 0 : this.getSourceID();   
    }

    public Long getServerREAgentID() throws Exception {
        return this.getAgentID();
    }

    public Long getServerREAgentUid() throws Exception {
        return this.getAgentUID();
    }

    /**
     * Server-side build number; installAgent parses it with Long.parseLong.
     */
    public String getServerREBuildNumber() throws Exception {      
        final String buildNumber = com.calvodex.dsp.framework.utils.CommonUtil.getAgentBuildNumber();
        return buildNumber;
    }

    /**
     * Under SSL, when no SSL port is configured (-1), it derives one from the web server port;
     * otherwise it returns the plain web server port.
     */
    public Integer getServerREPortNumber() throws Exception {
        if (FAPPersUtil.checkSSL()) {
            Integer sslPort;
            sslPort = SDInstallUtil.getSSLPort();
            if (sslPort == -1) {
                sslPort = SDInstallUtil.getSSLPortForWebServerPort(SDInstallUtil.getWebServerPort());
            }
            return sslPort;
        } else {
            return SDInstallUtil.getWebServerPort();
        }
    }

    public String getServerREProtocol() throws Exception {
        if (FAPPersUtil.checkSSL()) {
            return "HTTPS";
        } else {
            return "HTTP";
        }
    }

    public String getServerREServerName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    public String getServerREServerIp() throws Exception {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Resolves the canonical host name on first use only; refreshRegEditData forces a new lookup.
     */
    public String getServerREServerDnsName() throws Exception {
        if (serverDnsName == null) {
            updateServerREServerDnsName();
        }
        return serverDnsName;
    }
    
    public void updateServerREServerDnsName() throws Exception {
        serverDnsName = InetAddress.getLocalHost().getCanonicalHostName();
    }
    
    public void refreshComponentStatusData() throws Exception{
        AgentManagerUtil.addAgentComponentStatusDetails(this.getAgentID());        
    }
    
    /**
     * Returns a resource key, not localised text: "false" maps to unblocked, "true" to blocked,
     * and anything else, including a missing USB_STATUS, to request timeout. Returns null if an
     * exception is thrown.
     */
    public String getUSBPortStatus(){
        String returnStatus = null;
        String status = "";
        try{
            JSONObject usbBlockStatus = AgentInstallerUtil.getUsbStatus(this.getMachineProp());
            if(usbBlockStatus!=null && usbBlockStatus.has("USB_STATUS")){
                status = usbBlockStatus.getString("USB_STATUS");
            }
            if(status.equals("false")){
                returnStatus = "dsp.endpoint.response.usb_unblocked";
            }
            else if(status.equals("true")){
                returnStatus = "dsp.endpoint.response.usb_blocked";
            }
            else{
                returnStatus = "dsp.endpoint.response.ma.request_timeout";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return returnStatus;
    }

    /**
     * One module sync entry for this agent. It is an inner class so that it can read the agent ID
     * and update the enclosing health checks.
     */
    private class AgentModuleSync {

        private Long moduleID;
        private Long syncID;
        private Long lastSyncTime;
        private Boolean status;
        private String className;
        private String syncDisplayName;
        private Integer agentSyncId;

        /**
         * SYNC_ID, SYNC_DISPLAY_NAME, CLASS_NAME and AGENT_SYNC_ID are required. LAST_SYNC_TIME
         * and STATUS stay null when absent, and MODULE_ID defaults to -1.
         */
        public AgentModuleSync(JSONObject agentModuleDetails) throws Exception {
            this.setSyncID(agentModuleDetails.getLong("SYNC_ID"));
            this.setSyncDisplayName(agentModuleDetails.get("SYNC_DISPLAY_NAME").toString());
            this.setClassName(agentModuleDetails.get("CLASS_NAME").toString());
            this.setAgentSyncId(agentModuleDetails.getInt("AGENT_SYNC_ID"));
            if (agentModuleDetails.has("LAST_SYNC_TIME")) {
                this.setLastSyncTime(agentModuleDetails.getLong("LAST_SYNC_TIME"));
            }
            if (agentModuleDetails.has("STATUS")) {
                this.setStatus(agentModuleDetails.getBoolean("STATUS"));
            }
            if (agentModuleDetails.has("MODULE_ID")) {
                this.setModuleID(agentModuleDetails.getLong("MODULE_ID"));
            } else {
                this.setModuleID(-1L);
            }
        }

        /**
         * @return the moduleID
         */
        public Long getModuleID() {
            return moduleID;
        }

        /**
         * @param moduleID the moduleID to set
         */
        private void setModuleID(Long moduleID) {
            this.moduleID = moduleID;
        }

        /**
         * @return the syncID
         */
        public Long getSyncID() {
            return syncID;
        }

        /**
         * @param syncID the syncID to set
         */
        public void setSyncID(Long syncID) {
            this.syncID = syncID;
        }

        /**
         * @return the lastSyncTime
         */
        public Long getLastSyncTime() {
            return lastSyncTime;
        }

        /**
         * @param lastSyncTime the lastSyncTime to set
         */
        public void setLastSyncTime(Long lastSyncTime) {
            this.lastSyncTime = lastSyncTime;
        }

        /**
         * @return the status
         */
        public Boolean getStatus() {
            return status;
        }

        /**
         * @param status the status to set
         */
        public void setStatus(Boolean status) {
            this.status = status;
        }

        /**
         * @return the className
         */
        public String getClassName() {
            return className;
        }

        /**
         * @param className the className to set
         */
        public void setClassName(String className) {
            this.className = className;
        }

        /**
         * @return the syncDisplayName
         */
        public String getSyncDisplayName() {
            return syncDisplayName;
        }

        /**
         * @param syncDisplayName the syncDisplayName to set
         */
        public void setSyncDisplayName(String syncDisplayName) {
            this.syncDisplayName = syncDisplayName;
        }

        /**
         * @return the agentSyncId
         */
        public Integer getAgentSyncId() {
            return agentSyncId;
        }

        /**
         * @param agentSyncId the agentSyncId to set
         */
        public void setAgentSyncId(Integer agentSyncId) {
            this.agentSyncId = agentSyncId;
        }

        /**
         * Loads CLASS_NAME and calls its static getInstance; the result must be a
         * SyncConfiguration. Load or lookup failures are printed or logged and leave the instance
         * null, so the method returns false without contacting the agent or writing a sync time. A
         * result of the wrong type throws ClassCastException, which is not caught here.
         */
        public Boolean syncConfiguration() throws Exception {
            SyncConfiguration syncConfiguration = null;
            boolean status = false;
            try {
                Class caller = Class.forName(this.getClassName());
                Class[] argTypes =
                        new Class[]{};

                Method getInstanceMethod = caller.getMethod(GET_INSTANCE_METHOD, argTypes);
                // getInstance is static, so the receiver passed to invoke is ignored.
                syncConfiguration = ((SyncConfiguration) getInstanceMethod.invoke(caller));
            } catch (ClassNotFoundException | IllegalAccessException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                AgentObject.logger.log(Level.INFO, "No such method Exception make your class " + this.className + " singleton ", e);
            }

            if (syncConfiguration != null) {
                final JSONObject message = syncConfiguration.getSyncDetails(AgentObject.this.getAgentID());
                message.put("AGENT_UID", AgentObject.this.getAgentUID());
                // The encrypted AgentBasedUID is added only when the agent has one and its
                // new-agent status is true; otherwise the message goes without it.
                if (AgentServerAuthentication.getInstance().hasAgentBasedUID(AgentObject.this.getAgentID()) && AgentServerAuthentication.getInstance().getNewAgentStatus(AgentObject.this.getAgentID())) {
                    String agentBasedUID = AgentServerAuthentication.getInstance().getAgentBasedUID(AgentObject.this.getAgentID());
                    message.put("AgentBasedUID", AesBase64Wrapper.getInstance().encryptAndEncode(agentBasedUID, AgentServerAuthentication.passkey));
                    AgentObject.logger.log(Level.SEVERE, "AgentBasedUID is added");
                } else {
                    AgentObject.logger.log(Level.SEVERE, "AgentBasedUID is null or empty/new agent status false");
                }
                AgentObject.logger.log(Level.SEVERE, "###############");
                AgentObject.logger.log(Level.FINE, "" + message);
                // The attempt is marked before the push, which sets the RPC flag to false. Only a
                // successful push sets it back to true, while the database sync row records the
                // outcome either way.
                AgentObject.this.rpcHealthCheck.updateLastAttemptTime(System.currentTimeMillis() / 1000);
                status = AgentInstallerUtil.syncDataToAgent(AgentObject.this.getMachineProp(), message, this.getAgentSyncId());
                AgentManagerUtil.updateLastSynctime(AgentObject.this.getAgentID(), this.getSyncID(), System.currentTimeMillis() / 1000, status, null);
                if (status) {
                    AgentObject.this.rpcHealthCheck.updateLastSyncTime(System.currentTimeMillis() / 1000);
                }
            } else {
                AgentObject.logger.log(Level.INFO, "No sync Class found for moduleID-" + this.getModuleID());
            }
            return status;
        }

        /**
         * Unlike the no-argument variant, this marks the RPC sync time after the push whatever the
         * outcome, so the RPC flag ends true even when the push returned false.
         */
        public Boolean syncConfiguration(JSONObject syncData) throws Exception {
            boolean status = false;
            syncData.put("AGENT_UID", AgentObject.this.getAgentUID());
            AgentObject.this.rpcHealthCheck.updateLastAttemptTime(System.currentTimeMillis() / 1000);
            status = AgentInstallerUtil.syncDataToAgent(AgentObject.this.getMachineProp(), syncData, this.getAgentSyncId());
            AgentManagerUtil.updateLastSynctime(AgentObject.this.getAgentID(), this.getSyncID(), System.currentTimeMillis() / 1000, status, null);
            AgentObject.this.rpcHealthCheck.updateLastSyncTime(System.currentTimeMillis() / 1000);
            return status;
        }

        /**
         * Records the sync row with the supplied status and always sets the HTTP check's sync
         * time, then returns the status unchanged.
         */
        public Boolean updateSyncTime(Boolean status) throws Exception {
            AgentManagerUtil.updateLastSynctime(AgentObject.this.getAgentID(), this.getSyncID(), System.currentTimeMillis() / 1000, status, null);
            AgentObject.this.httpHealthCheck.updateLastSyncTime(System.currentTimeMillis() / 1000);
            return status;
        }
    }

    /**
     * Mirrors one health-check row for this agent. Times are held in epoch seconds, and
     * connectionStatus follows whichever of attempt or sync was recorded last.
     */
    private class HealthCheck {

        private Long healthCheckID;
        private String healthCheckName;
        private String healthCheckDisplayName;
        private Long lastAttemptTime;
        private Long lastSyncTime;
        private Boolean connectionStatus;
        private String message;
        private Integer agentSyncID;

        /**
         * Loads the row for this agent and check ID. HEALTH_CHECK_NAME, HEALTH_CHECK_DISPLAY_NAME
         * and AGENT_SYNC_ID are required; the time, status and message fields are optional.
         */
        public HealthCheck(Long healthCheckID) throws Exception {
            this.setHealthCheckID(healthCheckID);
            this.intialize(AgentManagerUtil.getAgentHealtchCheckDetails(AgentObject.this.getAgentID(), this.getHealthCheckID()));
        }

        private void intialize(JSONObject agentHealtchCheckDetails) throws Exception {
            this.setHealthCheckName(agentHealtchCheckDetails.get("HEALTH_CHECK_NAME").toString());
            this.setHealthCheckDisplayName(agentHealtchCheckDetails.get("HEALTH_CHECK_DISPLAY_NAME").toString());
            this.setAgentSyncID(agentHealtchCheckDetails.getInt("AGENT_SYNC_ID"));
            if (agentHealtchCheckDetails.has("LAST_SYNC_TIME")) {
                this.setLastSyncTime(agentHealtchCheckDetails.getLong("LAST_SYNC_TIME"));
            }
            if (agentHealtchCheckDetails.has("LAST_ATTEMPT_TIME")) {
                this.setLastAttemptTime(agentHealtchCheckDetails.getLong("LAST_ATTEMPT_TIME"));
            }
            if (agentHealtchCheckDetails.has("CONNECTION_STATUS")) {
                this.setConnectionStatus(agentHealtchCheckDetails.getBoolean("CONNECTION_STATUS"));
            }
            if (agentHealtchCheckDetails.has("MESSAGE")) {
                this.setMessage(agentHealtchCheckDetails.get("MESSAGE").toString());
            }
        }

        public Long getHealthCheckID() {
            return healthCheckID;
        }

        public void setHealthCheckID(Long healthCheckID) {
            this.healthCheckID = healthCheckID;
        }

        public String getHealthCheckName() {
            return healthCheckName;
        }

        public void setHealthCheckName(String healthCheckName) {
            this.healthCheckName = healthCheckName;
        }

        public String getHealthCheckDisplayName() {
            return healthCheckDisplayName;
        }

        public void setHealthCheckDisplayName(String healthCheckDisplayName) {
            this.healthCheckDisplayName = healthCheckDisplayName;
        }

        public Long getLastAttemptTime() {
            return lastAttemptTime;
        }

        public void setLastAttemptTime(Long lastAttemptTime) {
            this.lastAttemptTime = lastAttemptTime;
        }

        public Long getLastSyncTime() {
            return lastSyncTime;
        }

        public void setLastSyncTime(Long lastSyncTime) {
            this.lastSyncTime = lastSyncTime;
        }

        public Boolean getConnectionStatus() {
            return connectionStatus;
        }

        public void setConnectionStatus(Boolean connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Integer getAgentSyncID() {
            return agentSyncID;
        }

        public void setAgentSyncID(Integer agentSyncID) {
            this.agentSyncID = agentSyncID;
        }

        /**
         * Writes to the database before updating the fields and clears the connection flag.
         * Callers mark an attempt first and a sync second, so only a later success restores true.
         */
        public void updateLastAttemptTime(Long time) throws Exception {
            AgentManagerUtil.updateLastAttemptTime(AgentObject.this.getAgentID(), this.getHealthCheckID(), time);
            this.setLastAttemptTime(time);
            this.setConnectionStatus(Boolean.FALSE);
        }

        public void updateLastSyncTime(Long time) throws Exception {
            AgentManagerUtil.updateLastSyncTime(AgentObject.this.getAgentID(), this.getHealthCheckID(), time);
            this.setLastSyncTime(time);
            this.setConnectionStatus(Boolean.TRUE);
        }

        /**
         * Missing values show as "-". Stored seconds are multiplied by 1000 for formatting; for
         * example, a sync time of 1700000000 yields a time_millis of 1700000000000.
         */
        public HashMap<Object, Object> getHealthStatus() throws Exception {
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            HashMap<Object, Object> healthStatus = new HashMap<Object, Object>();
            healthStatus.put("NAME", rb.getObject(this.getHealthCheckDisplayName()));
            healthStatus.put("time", "-");
            healthStatus.put("status", Boolean.FALSE);
            healthStatus.put("attempt_time", "-");
            healthStatus.put("time_millis", "-");
            if (this.getLastAttemptTime() != null) {
                healthStatus.put("attempt_time", TimeUtil.formatDate(this.getLastAttemptTime() * 1000));
            }
            if (this.getLastSyncTime() != null) {
                healthStatus.put("time", TimeUtil.formatDate(this.getLastSyncTime() * 1000));
                healthStatus.put("time_millis", this.getLastSyncTime() * 1000);
            }
            if (this.getConnectionStatus() != null) {
                healthStatus.put("status", this.getConnectionStatus());
            }
            return healthStatus;
        }

        /**
         * The window is 86400 seconds. A sync 3600 s ago gives TRUE, one 90000 s ago gives FALSE,
         * and one exactly 86400 s ago still gives TRUE because the test is strictly less-than. No
         * recorded sync time gives FALSE.
         */
        public Boolean isConnectionOkForLast24Hr() {
            if (this.getLastSyncTime() == null) {
                return Boolean.FALSE;
            } else if (this.getLastSyncTime() + 24 * 3600 < System.currentTimeMillis() / 1000) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
    }
}
