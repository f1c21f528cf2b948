package com.calvodex.adssp.server.configuration.mfa.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.agent.AgentTaskExecutor;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentAPIHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MachineMFAHandler {
    private static Logger logger = Logger.getLogger(MachineMFAHandler.class.getName());

    public static final String ENFORCE_MFA_WHEN_TRUSTED = "IS_MFA_ENFORCED_EVEN_TRUSTED";
    public static final Hashtable<Long, Object> MACHINE_MFA_SUPPORTED_AUTHS_MAP = new Hashtable<>();

    static {
        try {

            // Entries are keyed by authenticator id and hold a per-OS map. IS_SUPPORTED is kept as
            // the string "true" or "false". Smart card verification is supported only on Windows,
            // whose entry also carries a "version" value.
            MACHINE_MFA_SUPPORTED_AUTHS_MAP.put(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, new HashMap<String, Object>(){
                {
                    put("Windows", new HashMap<String, String>() {
                        {
                            put("IS_SUPPORTED", "true");
                            put("version", "6.11");
                        }
                    });
                    put("macOS", new HashMap<String, String>() {
                        {
                            put("IS_SUPPORTED", "false");
                        }
                    });
                    put("Linux", new HashMap<String, String>() {
                        {
                            put("IS_SUPPORTED", "false");
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A failure here is logged and leaves the map partly or fully empty rather than
            // failing class loading.
            logger.log(Level.SEVERE, "MachineMFAHandler :: MACHINE_MFA_SUPPORTED_AUTHS_MAP - Exception", e);
        }
    }

    /**
     * Method to get MFA enforcement status.
     *
     * @param machineName Name of the machine
     * @param domainName  Domain name of the machine
     * @return Boolean indicating status. True is enforced. False otherwise
     */
    public static boolean isEnforced(String machineName, String domainName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "COMPUTER_NAME"), machineName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("AgentComputerDetails", crit);
            
            if(dObj.isEmpty()) {
            	return false;
            }
            
            Row row = dObj.getFirstRow("AgentComputerDetails");
            
            // A null IS_MFA_ENFORCED fails on unboxing, is caught, and is reported as not
            // enforced.
            return (Boolean)row.get("IS_MFA_ENFORCED");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MachineMFAHandler :: isEnforced :: Exception - ", e);
        }
        
        return false;
    }

    /**
     * Method to get MFA enforcement status.
     *
     * @param agentId Agent id of the machine
     * @return Boolean indicating status. True is enforced. False otherwise
     */
    public static boolean isEnforced(String agentId) {
        try { 
            // Only the first matching row is used if the agent id matches more than one.
            Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("AgentComputerDetails", crit);

            if(dObj.isEmpty()) {
            	return false;
            }
            
            Row row = dObj.getFirstRow("AgentComputerDetails");
                
            return (Boolean)row.get("IS_MFA_ENFORCED");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MachineMFAHandler :: isEnforced :: Exception - ", e);
        }
        
        return false;
    }

    /**
     * Method to set MFA enforcement status.
     *
     * @param objectGUID Object GUID of the machine
     * @param isMachineMFAEnforced Boolean indicating if to enforce the MFA. True to enforce
     * @return Boolean indicating success status. True on success
     */
    public static Boolean setEnforcedStatusDB(String[] objectGUID, boolean isMachineMFAEnforced) {
        try {
            // GUIDs with no matching row are ignored. The method returns true when at least one
            // row was updated and false when none matched or the update failed.
            Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), objectGUID, QueryConstants.IN);
            DataObject dObj = DBUtil.getDataObject("AgentComputerDetails", crit);
            if(!dObj.isEmpty()) {
                Iterator it = dObj.getRows("AgentComputerDetails");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set("IS_MFA_ENFORCED", isMachineMFAEnforced);
                    dObj.updateRow(row);
                }
                CommonUtil.getPersistence().update(dObj);
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MachineMFAHandler :: setEnforcedStatusDB :: Exception - ", e);
        }
        return false;
    }

    /**
     * Method to set MFA enforcement status in agent.
     *
     * @param objGuid Object GUID of the machine
     * @param customProps Properties with the MFA enforcement data
     */
    public static void setEnforcedStatusAgent(String objGuid, Properties customProps) {
        String status = new String();
        try {
            Properties machineProp = AgentSchedulerUtil.getDetails(objGuid);
            machineProp.put("isMachineMFAEnforced", customProps.get("IS_MFA_ENFORCED"));
            machineProp.setProperty("installAction", "enforce_mfa");

            if (!machineProp.isEmpty()) {
                String installWithDBVal = (String) AgentSchedulerHandler.getCustomPropValue("INSTALL_WITH");
                // An INSTALL_WITH of "1" targets the machine by sAMAccountName. Any other value
                // uses dNSHostName. The chosen name is also the key read from machineProp as the
                // registry target on Windows.
                String installWith = installWithDBVal.equalsIgnoreCase("1")?"sAMAccountName":"dNSHostName";
                
                String os = machineProp.getProperty("os");
                
                if(GinaUtil.isMac(os)) {

                    ArrayList arrList = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainUserDetails(machineProp.getProperty("domainName"));
                    
                    // The first two entries of the domain user details are passed on to the push.
                    // When the list is empty the push is skipped.
                    if(arrList.size() >0) {
                        GinaUtil.installMacPackage(machineProp,(String)arrList.get(0),(String)arrList.get(1),installWith);
                        
                        status = (String) machineProp.getProperty("installStatus");
                    }
                }
                else if(GinaUtil.isWindows(os)) {
                    // Windows agents receive the current usage scenario mask together with the
                    // enforcement flag in the registry update.
                    customProps.put("MACHINE_MFA_USAGE_SCENARIO_MASK", String.valueOf(AgentSchedulerHandler.getCustomPropValue("MACHINE_MFA_USAGE_SCENARIO_MASK")));
                    status = ADHandler.UpdateRegistry(machineProp.getProperty(installWith), customProps, machineProp.getProperty("domainName"), true);
                }
                else if(GinaUtil.isSupportedLinuxDistro(os)) {
                    ArrayList arrList = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainUserDetails(machineProp.getProperty("domainName"));
                    
                    if(arrList.size() >0) {
                        AgentTaskExecutor.handleRemoteTask(machineProp,(String)arrList.get(0),(String)arrList.get(1),installWith);
                        
                        status = (String) machineProp.getProperty("installStatus");
                    }
                }
                else {
                    logger.log(Level.INFO, "Unknown OS, skipping push with failure status");
                    // Only machineProp gets the unsupported-OS key here. The status returned to
                    // the caller is not set.
                    machineProp.put("installStatus", "adssp_configuration_gina_mac_error_unsupported_os");
                }
            }
        } catch (ADSSPException aE) {
            // An ADSSPException message becomes the status. Any other failure maps to the fixed
            // "could not connect" text key.
            status = aE.getMessage();
        } catch (Exception e) {
            status = "adssp.config.management.custom_text.remreg_not_connect";
            logger.log(Level.SEVERE, "MachineMFAHandler :: setEnforcedStatusAgent :: Exception - ", e);
        }
        // The outcome is handed back through customProps under "status". It stays an empty string
        // when no push was made, such as for an unknown OS or an empty domain user list.
        customProps.put("status", status);
    }

    /**
     * Method to check if MFA is enforced even when machine is trusted.
     * @param machineName Name of the machine
     * @param domainName  Domain name of the machine
     * @return Boolean indicating status. True is enforced. False otherwise
     */
    public static boolean isMFAEnforcedEvenTrusted(String machineName, String domainName) {
        // Matches on DOMAIN_NAME, the same lookup as for a domain account.
        return isMFAEnforcedEvenTrusted(machineName, domainName, false);
    }

    /**
     * Method to check if MFA is enforced even when machine is trusted.
     *
     * @param machineName Name of the machine
     * @param domainName  Domain/Workgroup name of the machine
     * @param isLocalUserAccount Flag to check if its user from workgroup
     * @return Boolean indicating status. True is enforced. False otherwise
     */
    public static boolean isMFAEnforcedEvenTrusted(String machineName, String domainName, boolean isLocalUserAccount) {
        try {
            // Local accounts are keyed by workgroup, so the second argument is matched against
            // WORKGROUP_NAME instead of DOMAIN_NAME.
            String columnName = isLocalUserAccount ? "WORKGROUP_NAME" : "DOMAIN_NAME";
            Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", columnName), domainName,
                    QueryConstants.EQUAL);
            crit = crit
                    .and(new Criteria(Column.getColumn("AgentComputerDetails", "COMPUTER_NAME"), machineName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("AgentComputerDetails", crit);

            if (dObj.isEmpty()) {
                return false;
            }

            Row row = dObj.getFirstRow("AgentComputerDetails");

            // Both the enforced-even-trusted flag and the plain enforcement flag must be true. A
            // null in either column fails on unboxing, is caught below and yields false.
            return (Boolean) row.get(ENFORCE_MFA_WHEN_TRUSTED) && (Boolean) row.get("IS_MFA_ENFORCED");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MachineMFAHandler :: isMFAEnforcedEvenTrusted :: Exception - ", e);
        }

        return false;
    }

    /**
     * Method to get total number of machines with MFA enforced.
     *
     * @param isLocalUserDomain Flag to indicate if to get the data from machines of local user domain. True for local user domain machines
     * @return Long with count of machines with MFA enforced
     */
    public static Long getEnforcedComputersCount(boolean isLocalUserDomain) {
        // Stays 0 when the count query fails.
        Long enforcedComputersCount = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("AgentComputerDetails", "IS_MFA_ENFORCED"),
                    true, QueryConstants.EQUAL);
            // Local-user-domain machines are those with no DOMAIN_NAME and a WORKGROUP_NAME, and
            // domain machines are the reverse. A row with both columns null or both set is counted
            // in neither call.
            criteria = criteria.and(new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), null,
                    isLocalUserDomain ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AgentComputerDetails", "WORKGROUP_NAME"), null,
                    isLocalUserDomain ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL));
            enforcedComputersCount = new Long(DBUtil.getRowsCount("AgentComputerDetails", criteria));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MachineMFAHandler :: getEnforcedComputersCount :: Exception - ", e);
        }
        
        return enforcedComputersCount;
    }

    /**
     * Method to check if the mfa request is trusted by machine.
     * Trust is refused when the user's offline limit is reached, when MFA is enforced even for trusted machines,
     * when trust is not enabled for the policy, when the machine is not trusted, or when offline enrollment
     * is forced for the user.
     *
     * @param requestObject Json Object for trust api
     * @return Boolean indicating if MFA is trusted. True if trusted
     */
    public static boolean isMFARequestTrusted(JSONObject requestObject) {
        boolean isOfflineLimitReached = OfflineMFAHandler.isLimitReachedMFARequest(requestObject);
        // MACHINE_DOMAIN_NAME wins whenever the key is present, even if its value is empty.
        // domain_name is read only when that key is absent.
        String domainName = requestObject.has("MACHINE_DOMAIN_NAME") ? requestObject.optString("MACHINE_DOMAIN_NAME") : requestObject.optString("domain_name");
        String machineName = requestObject.optString("machineName");
        // Missing PolicyId or LOGIN_ID become 0 rather than null, and missing strings become
        // empty.
        Long policyId = requestObject.optLong("PolicyId");
        Long userLoginId = requestObject.optLong("LOGIN_ID");
        Boolean isLocalUserAccount = requestObject.optBoolean("isLocalUserAccount");
        // The offline limit is checked before any database lookup. Reaching it refuses the bypass
        // whatever the machine's trust state.
        if (isOfflineLimitReached) {
        	logger.log(Level.INFO, "MachineMFAHandler::isMFATrusted - Bypassing MFA not allowed since user's offline limit is Reached");
        	return false;
        }
        
        if (isMFAEnforcedEvenTrusted(machineName, domainName, isLocalUserAccount)) {
            logger.log(Level.INFO, "MachineMFAHandler::isMFATrusted - Bypassing MFA not allowed since MFA Enforced even trusted flag is enabled");
            return false;
        }

        // The domain is swapped for the fixed local-users key only after the enforced-even-trusted
        // check, because that check needs the real workgroup name to match the WORKGROUP_NAME
        // column.
        domainName = isLocalUserAccount ? "localusers.domain" : domainName;


        String userName = requestObject.optString("user_name");

        String machineMFAUsageScenario = requestObject.optString("mfaUsageScenario");
        Integer mfaUsageScenarioBitVal = MFAUtil.getBitValueForScenario(machineMFAUsageScenario);

        // Only the RDP client scenario is passed to the trust check. Every other scenario, or an
        // unknown one, passes null.
        Integer machineMFATrustedScenarioVal = mfaUsageScenarioBitVal != null && (mfaUsageScenarioBitVal == MFAConstants.MachineMFAUsageScenario.RDP_CLIENT.getBitValue()) ? mfaUsageScenarioBitVal : null ;

        // A trust validity of "0" in the policy means machine trust is off, so MFA is never
        // bypassed for that policy.
        if(!MFAUtil.getRequiredPCValue(policyId,"ENDPOINT_MFA_TRUST_VALIDITY","SSPSecurity").equals("0")) {
        	if(!StringUtil.isEmpty(machineName) && MFAUtil.isSystemTrustedForMFA(userName, domainName, requestObject.optString("UNIQUE_MAPPING_ID",null), machineMFATrustedScenarioVal)){
                String version = requestObject.optString("version");
                String typeOfOS = requestObject.optString("OS");
                int[] versionMapInt = LogonAgentInstallationHandler.parseAgentVersion(version);
                // Offline MFA counts as available only when the agent meets the per-OS minimum
                // versions given here.
                Boolean isOfflineMfaEnabled =  LogonAgentInstallationHandler.isAgentVersionSupported(versionMapInt, typeOfOS, new int[]{6, 3, 0}, null, new int[]{3, 0, 0});
                // A trusted machine still gets no bypass when offline MFA is on for the policy and
                // offline enrollment is forced for this user on the current agent.
                if(isOfflineMfaEnabled && MFAConfigurationHandler.isMFAEnabledForPolicy("OFFLINE_LOGIN", "MACHINE", policyId) && OfflineMFAHandler.isEnrollmentForced(userLoginId, policyId, LogonAgentAPIHandler.getCurrentAgentId())) {
                	logger.log(Level.INFO, "MachineMFAHandler::isMFATrusted - Bypassing MFA not allowed since user is not enrolled for offline and offline enrollment is forced for the user");
                	return false;
                }
            	logger.log(Level.INFO, "MachineMFAHandler::isMFATrusted - Bypassing MFA since machine is trusted");
                return true;
            }
            else {
                logger.log(Level.INFO, "MachineMFAHandler::isMFATrusted - Bypassing MFA not allowed since machine is not trusted or trust is expired for the machine: " + machineName);
                return false;
            }
        }
        else {
        	logger.log(Level.INFO, "MachineMFAHandler::isMFATrusted - Bypassing MFA not allowed since trust is not enabled for the policy ID:" + policyId);
            return false;
        }
    }
}
