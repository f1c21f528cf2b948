/*
 * Manages the installation keys, agent access keys, version checks and session setup behind the
 * logon agents for Windows, macOS and Linux machines. Installation keys sit one row per OS in
 * SSPProtectedAppAPIs: getInstallationKey reads or lazily creates them, and
 * regenerateInstallationKey overwrites them with a fresh 40-character code. Per-agent state lives
 * in AgentComputerDetails: generateAccessKey makes an ID and key pair, updateLastAccessTime stamps
 * it, and cleanUpUnusedAgents purges stale rows. Versions from AgentPackage.conf become integers
 * through getAgentVersionNumber, which isUnsupportedAgentPresent compares with stored agent
 * versions. Most methods catch exceptions, log them and return null, false or an empty JSON object
 * rather than throwing.
 */
package com.calvodex.adssp.server.configuration.logonagent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainListener;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HashUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonAgentUtils {
    
	/**
	 * Shared by every static method here, including the background download thread.
	 */
	private static Logger logger = Logger.getLogger(LogonAgentUtils.class.getName());
	
	static {
		// Runs once when the class loads, before any native method can be called; a load failure
		// is only logged, so the class still loads.
		try {
			System.loadLibrary("ADSMSecurity");
		} catch (Exception | UnsatisfiedLinkError e) {
			// An UnsatisfiedLinkError is caught here next to Exception, so a missing native
			// library cannot stop the class from initialising.
			logger.log(Level.SEVERE, "LogonAgentUtils :: loading ADSMSecurity : Exception - ",e.getMessage());
		}
	}
	
	/**
	 * Built from the working directory, so the result is a sibling bin folder of wherever the JVM
	 * was started.
	 */
	public static final String BIN_LOCATION = System.getProperty("user.dir")+File.separator+".."+File.separator+"bin";
	/**
	 * Read by getAgentPackageDetails; when the file is absent that method returns an empty object
	 * instead of failing.
	 */
	public static final String AGENT_CONF_FILE = System.getProperty("server.home")+File.separator+"conf"+File.separator+"AgentPackage.conf";
	
	/**
	 * Root folder for the Linux agent dependencies; the zip path and the extracted themes folder
	 * below are both built from it.
	 */
	public static final String LINUX_LOGON_AGENT_DEPENDENCIES_PATH = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dependencies"+File.separator+"linux-logon-agent";
	/**
	 * Temporary download target; downloadLinuxAgentDependencies deletes it in a finally block
	 * whether extraction succeeds or not.
	 */
	public static final String LINUX_LOGON_AGENT_WEBKIT2_GREETERS_ZIP_PATH = LINUX_LOGON_AGENT_DEPENDENCIES_PATH+File.separator+"ADSSP_LinuxAgent_LightDMWebkit2Greeters.zip";
	/**
	 * Its existence is the only test downloadLinuxAgentDependencies uses to decide whether a
	 * download is needed.
	 */
	public static final String LINUX_LOGON_AGENT_WEBKIT2_GREETERS_FOLDER_PATH = LINUX_LOGON_AGENT_DEPENDENCIES_PATH+File.separator+"webkit2-greeter-themes";
	/**
	 * Source of the zip that downloadLinuxAgentDependencies fetches into the zip path above.
	 */
	public static final String LINUX_LOGON_AGENT_WEBKIT2_GREETERS_DOWNLOAD_URL = "https://downloads.example/products/self-service-password/res/ADSSP_LinuxAgent_LightDMWebkit2Greeters.zip";
	/**
	 * SHA-256 digest the downloaded zip must match before it is extracted; a mismatch aborts
	 * extraction.
	 */
	public static final String LINUX_LOGON_AGENT_WEBKIT2_GREETERS_FILE_CHECKSUM = "93372c4788c2278c5df299cb653a03fa9ea5c7bc249e16b46f7a3eb8b434f3ab";
	
	/**
	 * Has the same length (22) and order as WINDOWS_AGENT_CUSTOM_PROPS, so index i of one lines up
	 * with index i of the other, e.g. index 4 pairs BYPASS with BYPASS_ADSSPSERVER_UNREACH; keep
	 * both in step when editing.
	 */
	public static final String[] WINDOWS_AGENT_INSTALL_PARAMS = {
																 "SERVERNAME",
																 "PORTNO",
																 "INSTALLATION_KEY",
																 "BUTTONTEXT",
																 "BYPASS",
																 "SERVERCONTEXTPATH",
																 "FRAMETEXT",
																 "GINAHOSTEXCLUDE",
																 "MFAENROLLMENTWINDOWTITLE",
																 "MFAWINDOWTITLE",
																 "PPE_POPUP",
																 "PROD_TITLE",
																 "RESTRICTBADCERT",
																 "SERVERUNREACH",
																 "SHOWADSSPLINK",
																 "SHOWADSSPTILE",
																 "SHOW_SELECTED_TILE",
																 "WINDOWSLOGONTFA",
																 "MACHINEMFAUSAGESCENARIO",
																 "OFFLINEMFA",
																 "OFFLINE_WEB_LOGO_NAME",
																 "ENFORCE_WIN_LOGON_PPE"
																 };
	
	/**
	 * Positional counterpart of WINDOWS_AGENT_INSTALL_PARAMS; index 18 pairs
	 * MACHINE_MFA_USAGE_SCENARIO_MASK with MACHINEMFAUSAGESCENARIO.
	 */
	public static final String [] WINDOWS_AGENT_CUSTOM_PROPS = {
																"SERVER_NAME",
																"PORT_NO",
																"INSTALLATION_KEY",
																"BUTTON_TEXT",
																"BYPASS_ADSSPSERVER_UNREACH",
																"CONTEXT",
																"FRAME_TEXT",
																"GINA_HOST_EXCLUDE",
																"MFA_ENROLLMENT_WINDOW_TITLE",
																"MFA_WINDOW_TITLE",
																"PPE_POPUP",
																"PROD_TITLE",
																"RESTRICT_BAD_CERT",
																"SERVER_UNREACH",
																"SHOW_ADSSP_LINK",
																"SHOW_ADSSP_TILE",
																"SHOW_SELECTED_TILE",
																"WINDOWS_LOGON_TFA",
																"MACHINE_MFA_USAGE_SCENARIO_MASK",
																"OFFLINE_MFA",
																"OFFLINE_WEB_LOGO_NAME",
																 "ENFORCE_WIN_LOGON_PPE"
																};
	
	/**
	 * Four properties that line up by position with REGISTRY_SYNC_PARAMS, e.g. OFFLINE_MFA with
	 * OfflineMFA.
	 */
	public static final String [] REGISTRY_SYNC_PROPS = {
														 "BYPASS_ADSSPSERVER_UNREACH",
														 "WINDOWS_LOGON_TFA",
														 "MACHINE_MFA_USAGE_SCENARIO_MASK",
														 "OFFLINE_MFA",
														 };
	
	/**
	 * Positional counterpart of REGISTRY_SYNC_PROPS; both arrays must stay the same length.
	 */
	public static final String [] REGISTRY_SYNC_PARAMS = {
														  "Bypass",
														  "WindowsLogonTFA",
														  "MFAUsageScenarioMask",
														  "OfflineMFA",
														  };
	
	/**
	 * Sixteen entries paired by position with WORKGROUP_AGENT_CUSTOM_PROPS; a subset of the
	 * Windows install parameters.
	 */
	public static final String[] WORKGROUP_AGENT_INSTALL_PARAMS = {
																   "SERVERNAME",
																   "PORTNO",
																   "INSTALLATION_KEY",
																   "BYPASS",
																   "SERVERCONTEXTPATH",
																   "GINAHOSTEXCLUDE",
																   "MFAENROLLMENTWINDOWTITLE",
																   "MFAWINDOWTITLE",
																   "PROD_TITLE",
																   "RESTRICTBADCERT",
																   "SERVERUNREACH",
																   "SHOW_SELECTED_TILE",
																   "WINDOWSLOGONTFA",
																   "MACHINEMFAUSAGESCENARIO",
																   "OFFLINEMFA",
																   "OFFLINE_WEB_LOGO_NAME"
																   };
	
	/**
	 * Positional counterpart of WORKGROUP_AGENT_INSTALL_PARAMS, also sixteen entries.
	 */
	public static final String [] WORKGROUP_AGENT_CUSTOM_PROPS = {
																  "SERVER_NAME",
																  "PORT_NO",
																  "INSTALLATION_KEY",
																  "BYPASS_ADSSPSERVER_UNREACH",
																  "CONTEXT",
																  "GINA_HOST_EXCLUDE",
																  "MFA_ENROLLMENT_WINDOW_TITLE",
																  "MFA_WINDOW_TITLE",
																  "PROD_TITLE",
																  "RESTRICT_BAD_CERT",
																  "SERVER_UNREACH",
																  "SHOW_SELECTED_TILE",
																  "WINDOWS_LOGON_TFA",
																  "MACHINE_MFA_USAGE_SCENARIO_MASK",
																  "OFFLINE_MFA",
																  "OFFLINE_WEB_LOGO_NAME"
																  };
	
	/**
	 * Lists five of the Windows install parameters that the workgroup install list does not carry.
	 */
	public static final String [] WORKGROUP_EXCLUDE_PARAMS = {
															   "BUTTONTEXT",
															   "FRAMETEXT",
															   "SHOWADSSPLINK",
															   "SHOWADSSPTILE",
															   "ENFORCE_WIN_LOGON_PPE"
															  };
	
	/**
	 * Thirteen entries in the same order as MAC_AGENT_INSTALL_PARAMS, e.g. index 5 pairs
	 * WINDOWS_LOGON_TFA with loginMFA.
	 */
	public static final String [] MAC_AGENT_CUSTOM_PROPS = {
															"SERVER_NAME",
															"PROD_TITLE", 
															"PORT_NO",
															"CONTEXT",
															"RESTRICT_BAD_CERT",
															"WINDOWS_LOGON_TFA",
															"BYPASS_ADSSPSERVER_UNREACH",
															"SERVER_UNREACH",
															"SHOW_ADSSP_LINK",
															"BUTTON_TEXT",
															"INSTALLATION_KEY",
															"OFFLINE_MFA",
															"OFFLINE_WEB_LOGO_NAME"
														   };
	
	/**
	 * Positional counterpart of MAC_AGENT_CUSTOM_PROPS; these use camel-case names rather than the
	 * upper-case Windows style.
	 */
	public static final String [] MAC_AGENT_INSTALL_PARAMS = {
															  "serverName",
															  "prodTitle", 
															  "portNumber",
															  "contextPath",
															  "restrictBadCert",
															  "loginMFA",
															  "bypassMFAServerUnreach",
															  "serverUnreachMsg",
															  "showRPUALink",
															  "buttonText",
															  "installationKey",
															  "offlineMFA",
															  "offlineWebLogoName"
															 };
	
	/**
	 * Twelve entries paired by position with LINUX_AGENT_CUSTOM_PROPS, e.g. index 6 selfService
	 * with SHOW_ADSSP_LINK.
	 */
	public static final String [] LINUX_AGENT_INSTALL_PARAMS = {
			  													"serverName",
															  	"portNumber",
															  	"title",
															  	"restrictBadCert",
															  	"loginMFA",
															  	"bypassMFA",
															  	"selfService",
															  	"linkText",
															  	"contextPath",
															  	"serverUnreachMsg",
															  	"forceReboot",
															  	"installationKey"
															 };
	
	/**
	 * Positional counterpart of LINUX_AGENT_INSTALL_PARAMS.
	 */
	public static final String [] LINUX_AGENT_CUSTOM_PROPS = {
															  "SERVER_NAME",
															  "PORT_NO",
															  "PROD_TITLE",
															  "RESTRICT_BAD_CERT",
															  "WINDOWS_LOGON_TFA",
															  "BYPASS_ADSSPSERVER_UNREACH",
															  "SHOW_ADSSP_LINK",
															  "BUTTON_TEXT",
															  "CONTEXT",
															  "SERVER_UNREACH",
															  "FORCE_REBOOT",
															  "INSTALLATION_KEY"
															 };
	
	/**
	 * Maps an OS label to the APP_NAME of its row in SSPProtectedAppAPIs; the double-brace
	 * initialiser makes an anonymous HashMap subclass. An OS not listed here maps to null, so the
	 * key methods then query with a null APP_NAME.
	 */
	public static final HashMap<String, String> INSTALLATION_KEY_APP_NAMES = new HashMap<String ,String>()
	{{
	    put("WINDOWS","WINDOWS_INSTALLATION_KEY");
	    put("MAC", "MAC_INSTALLATION_KEY");
	    put("LINUX","LINUX_INSTALLATION_KEY");
	}};
	
	/**
	 * Matched case-insensitively as substrings by isSupportedLinuxDistro, so "Ubuntu 22.04"
	 * matches "ubuntu".
	 */
	public static final String[] SUPPORTED_LINUX_DISTROS = {
		"ubuntu",
		"centos",
		"fedora",
		"redhat",
		"red hat distro"
	   };
	
	/**
	 * Implemented in the native library loaded by the static block; calling it after a failed load
	 * throws UnsatisfiedLinkError.
	 */
	public static native String getEncryptedKey(String input);
	public static native String getEncryptedText(String text, String key);
	public static native String getDecryptedText(String text, String key);
	
	/**
	 * Wraps the native call; it catches only Exception, so an UnsatisfiedLinkError from a library
	 * that never loaded still reaches the caller.
	 */
	public static String encryptKey(String input) {
		try {
			return getEncryptedKey(input);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtils :: encryptKey : Exception - ",e.getMessage());
			return null;
		}
	}
	
	/**
	 * Always creates a new 40-character key from a 62-character alphanumeric alphabet with a
	 * CTR_DRBG generator. It overwrites SECRET_KEY and GENERATED_TIME on the existing row, or
	 * inserts a row when none exists, then persists. Returns the new key, or null on any
	 * exception.
	 */
	public static String regenerateInstallationKey(String os) {
		try {
			String key = INSTALLATION_KEY_APP_NAMES.get(os);
			Criteria c1 = new Criteria(Column.getColumn("SSPProtectedAppAPIs", "APP_NAME"),key,0);
			DataObject dataObject = DBUtil.getDataObject("SSPProtectedAppAPIs",c1);
			logger.log(Level.INFO, "LogonAgentUtils :: regenerateInstallationKey - Generating new API secret key for "+os);
			String installationKey =  StrUtil.generateUniqueCode(40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", StringUtil.SecureRandomDRBGType.CTR_DRBG);
			// The key is generated before this check, so both branches store the same fresh value.
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getRow("SSPProtectedAppAPIs",c1);
				row.set("SECRET_KEY", installationKey);
				row.set("GENERATED_TIME", System.currentTimeMillis());
				dataObject.updateRow(row);
			} else {
				Row row = new Row("SSPProtectedAppAPIs");
				row.set("APP_NAME", key);
				row.set("SECRET_KEY", installationKey);
				row.set("GENERATED_TIME", System.currentTimeMillis());
				dataObject.addRow(row);
			}
			// One persistence update covers both the modified row and the newly added row.
			DBUtil.getPersistence().update(dataObject);
			return installationKey;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtils :: regenerateInstallationKey : Exception - ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Unlike regenerateInstallationKey, this never replaces an existing key. When no row exists it
	 * creates one only if isRegenerateIfNotExists is true; otherwise it returns null.
	 */
	public static String getInstallationKey(String os,boolean isRegenerateIfNotExists) {
		try {
			String key = INSTALLATION_KEY_APP_NAMES.get(os);
			String installationKey = null;
			Criteria c1 = new Criteria(Column.getColumn("SSPProtectedAppAPIs", "APP_NAME"),key,0);
			DataObject dataObject = DBUtil.getDataObject("SSPProtectedAppAPIs",c1);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getRow("SSPProtectedAppAPIs",c1);
				installationKey = (String) row.get("SECRET_KEY");
			} else if(isRegenerateIfNotExists) {
				installationKey =  StrUtil.generateUniqueCode(40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", StringUtil.SecureRandomDRBGType.CTR_DRBG);
				Row row = new Row("SSPProtectedAppAPIs");
				row.set("APP_NAME", key);
				row.set("SECRET_KEY", installationKey);
				row.set("GENERATED_TIME", System.currentTimeMillis());
				dataObject.addRow(row);
				// Persisted only in the create branch; a plain read makes no database write.
				DBUtil.getPersistence().update(dataObject);
			}
			return installationKey;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtil :: getInstallationKey : Exception - ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the APP_ID of the OS's key row. It is null when no values come back, and optLong
	 * yields 0 when the column is absent from the returned object.
	 */
	public static Long getInstallationKeyID(String os) {
		try {
			String key = INSTALLATION_KEY_APP_NAMES.get(os);
			Long installationKeyId = null;
			JSONObject colValues = DBUtil.getColumnsValue("SSPProtectedAppAPIs", new String[]{"APP_ID"}, new Criteria(Column.getColumn("SSPProtectedAppAPIs", "APP_NAME"), key, 0));
			if(colValues != null) {
				installationKeyId = colValues.optLong("APP_ID");
			}
			return installationKeyId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtil :: getInstallationKeyID : Exception - ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Produces one entry per map key, named by APP_NAME, e.g. {"WINDOWS_INSTALLATION_KEY": "...",
	 * ...}. Because org.json's put removes a key whose value is null, an OS whose lookup failed is
	 * simply missing from the result.
	 */
	public static JSONObject getInstallationKeys(boolean isRegenerateIfNotExists) {
		JSONObject installationKeys = new JSONObject();
		try {
			for(String key : INSTALLATION_KEY_APP_NAMES.keySet()) {
				installationKeys.put(INSTALLATION_KEY_APP_NAMES.get(key), getInstallationKey(key, isRegenerateIfNotExists));	
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtils :: getInstallationKeys : Exception - ",e.getMessage());
		}
		
		return installationKeys;
	}
	
	/**
	 * Looks up an agent's stored key by AGENT_ID; null means no values came back, and optString
	 * gives an empty string when the column is absent.
	 */
	public static String getAccessKey(String agentId) {
		try {
			JSONObject colValues = DBUtil.getColumnsValue("AgentComputerDetails", new String[] {"ACCESS_KEY"}, new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, 0));
			if(colValues == null) {
				return null;
			}
			return colValues.optString("ACCESS_KEY");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtils :: getAccessKey : Exception - ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Boolean.parseBoolean treats a missing parameter, or any text other than "true" in any case,
	 * as false.
	 */
	public static Boolean isDeprecatedAPIsRestricted() {
		return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("RESTRICT_LOGON_AGENT_DEPRECATED_APIS"));
	}
	
	/**
	 * Deletes AgentComputerDetails rows for one domain by joining on OBJECT_GUID to that domain's
	 * computer table. The conditions combine a null check on the joined table's OBJECT_GUID, the
	 * domain name, and LAST_ACCESSED_TIMESTAMP against a cutoff.
	 */
	public static void cleanUpUnusedAgents(String domainName) {
		try {
			String compTableName = DomainUtil.getDomainComputerTableName(domainName);
			String daysString = ADSSPPersUtil.getSyMParameter("PURGE_PERIOD_FOR_UNUSED_AGENT_DETAILS");
			// Defaults to 365 days when the parameter is unset; a non-numeric value throws here,
			// is caught below, and nothing is deleted.
			int noOfDays = daysString != null ? Integer.parseInt(daysString) : 365;
			Calendar cal = Calendar.getInstance();
		    // Moves the calendar back by the purge period, e.g. 365 days, to get the cutoff in
		    // epoch millis.
		    cal.add(Calendar.DAY_OF_YEAR, -1 * noOfDays);
		    DeleteQuery deleteQuery = new DeleteQueryImpl("AgentComputerDetails");
		    Join join = new Join("AgentComputerDetails",compTableName,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
		    deleteQuery.addJoin(join);
		    Criteria criteria = new Criteria(Column.getColumn(compTableName, "OBJECT_GUID"), null, 0);
		    criteria = criteria.and(new Criteria(new Column("AgentComputerDetails", "DOMAIN_NAME"), domainName, 0));
		    criteria = criteria.and(new Criteria(new Column("AgentComputerDetails", "LAST_ACCESSED_TIMESTAMP"), cal.getTimeInMillis(), 7));
		    deleteQuery.setCriteria(criteria);
		    DBUtil.getPersistence().delete(deleteQuery);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtils :: cleanUpAgentComputerDetails : Exception - ",e.getMessage());
		}
	}
	
	/**
	 * Stores the current epoch millis as a string in the agent's row; failures are logged with
	 * their stack trace and never thrown.
	 */
	public static void updateLastAccessTime(String agentId) {
		try {
			com.calvodex.ads.fw.common.db.DBUtil.updateColumn("AgentComputerDetails", new Criteria(new Column("AgentComputerDetails", "AGENT_ID"), agentId, 0), "LAST_ACCESSED_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "LogonAgentUtils :: updateLastAccessTime : Exception - ", ex);
		}
	}
	
	/**
	 * Returns {AGENT_ID, ACCESS_KEY}. The key is a SHA-256 hash over a fresh 40-character random
	 * code, the agent ID and the current millis, hashed as UTF-8 bytes.
	 */
	public static JSONObject generateAccessKey() {
		JSONObject accesskeyDetails = new JSONObject();
		try {
			String agentID = com.calvodex.adssp.server.util.StringUtil.getUniqueToken();
			String accessKey = HashUtil.getHashValue((StrUtil.generateUniqueCode(40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", StringUtil.SecureRandomDRBGType.CTR_DRBG)+agentID+String.valueOf(System.currentTimeMillis())).getBytes(StandardCharsets.UTF_8), "SHA-256");
			// Both puts run only after hashing succeeds, so on an exception the returned object is
			// empty.
			accesskeyDetails.put("AGENT_ID", agentID);
			accesskeyDetails.put("ACCESS_KEY", accessKey);
		   } catch(Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtil :: getAccessKey : Exception - ",e.getMessage());
		}
		return accesskeyDetails;
	}
	
	/**
	 * Case-insensitive substring test, e.g. "Mac OS X 10.15" or "macOS 14" gives true; null or
	 * empty input gives false.
	 */
	public static boolean isMac(String os) {
		boolean isMac = false;
		try {
			isMac = (os != null && !os.equals("")) && (os.toLowerCase().indexOf("macos") != -1 || os.toLowerCase().indexOf("mac os x") != -1);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "::Exception in the isMac::"+e.getMessage());
		}
		return isMac;
	}
	
	/**
	 * Case-insensitive substring test for "windows"; null or empty input gives false.
	 */
	public static boolean isWindows(String os) {
		boolean isWindows = false;
		try {
			isWindows = (os != null && !os.equals("")) && os.toLowerCase().indexOf("windows") != -1;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "::Exception in the isWindows::"+e.getMessage());
		}
		return isWindows;
	}
	
	/**
	 * True as soon as any listed distro name appears in the lower-cased input; an empty or null
	 * input gives false.
	 */
	public static boolean isSupportedLinuxDistro(String os) {
		if(!com.calvodex.adssp.server.util.StringUtil.isEmpty(os)) {
			for(String distro : SUPPORTED_LINUX_DISTROS) {
				if(os.toLowerCase().contains(distro)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Copies agent version keys from AgentPackage.conf into JSON. Properties that are absent are
	 * dropped, because put with a null value removes the key. The result is empty when the file
	 * does not exist or cannot be read.
	 */
	public static JSONObject getAgentPackageDetails() {
		JSONObject pkgDetails = new JSONObject();
		try {
			Properties installProp = new Properties();
			File installFile = new File(AGENT_CONF_FILE);
			if (installFile.exists()) {
				// try-with-resources closes the stream even when load throws.
				try (FileInputStream installStream = new FileInputStream(installFile)) {
					installProp.load(installStream);
				}
				pkgDetails.put("WINDOWS_AGENT_VERSION", installProp.getProperty("gina.package.version"));
				pkgDetails.put("MAC_AGENT_VERSION", installProp.getProperty("mac.package.version"));
				pkgDetails.put("LINUX_AGENT_VERSION", installProp.getProperty("linux.package.version"));
				pkgDetails.put("MANDATORY_WINDOWS_AGENT_VERSION", installProp.getProperty("gina.mandatory.package.version"));
				pkgDetails.put("MANDATORY_MAC_AGENT_VERSION", installProp.getProperty("mac.mandatory.package.version"));
				pkgDetails.put("MANDATORY_LINUX_AGENT_VERSION", installProp.getProperty("linux.mandatory.package.version"));
				// Uses the configured notification type in upper case, e.g. "info" becomes "INFO",
				// or falls back to the WARNING icon when it is empty.
				pkgDetails.put("AGENT_UPDATE_NOTIFICATION_TYPE", !com.calvodex.adssp.server.util.StringUtil.isEmpty(installProp.getProperty("notification_center.logon_agent.notification_type")) ? (Object) installProp.getProperty("notification_center.logon_agent.notification_type").toUpperCase() : (Object) NotificationConstants.Icon.WARNING);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtil :: getAgentPackageDetails : Exception - ",e.getMessage());
		}
		return pkgDetails;
	}
	
	/**
	 * Compares the two arrays position by position and returns true if any input component is
	 * lower than the mandatory component at the same index; equal positions are skipped. For
	 * example, {1,2,3} against {1,3,0} is true at index 1. mandatoryAgentVer must be at least as
	 * long as inputVersionMap.
	 */
	public static boolean isDeprecatedVersionInstalled(int[] inputVersionMap, int[] mandatoryAgentVer) {
		Boolean isDeprecatedVersionInstalled = false;
		for(int i = 0 ; i < inputVersionMap.length ; i++) {
			if(inputVersionMap[i] != mandatoryAgentVer[i]) {
				if(inputVersionMap[i] <= mandatoryAgentVer[i]) {
					isDeprecatedVersionInstalled = true;
				} 
			} 
		}
		return isDeprecatedVersionInstalled;
	}
	
	/**
	 * Maps a single usage-scenario bit to a license feature: RDP client or RDP gives RDP MFA, UAC
	 * gives UAC MFA, and UNLOCK gives unlock MFA. Null, or any other value including a combination
	 * of bits, falls back to machine logon MFA.
	 */
	public static LicenseComponentUtil.LICENSE_FEATURES getWindowsFeatureType(Integer mfaUsageScenarioBitVal) {
		LicenseComponentUtil.LICENSE_FEATURES feature = LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA;
		if (mfaUsageScenarioBitVal != null) {
			if (mfaUsageScenarioBitVal == MFAConstants.MachineMFAUsageScenario.RDP_CLIENT.getBitValue() || mfaUsageScenarioBitVal == MFAConstants.MachineMFAUsageScenario.RDP.getBitValue()) {
				feature = LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_RDP_MFA;
			} else if (mfaUsageScenarioBitVal == MFAConstants.MachineMFAUsageScenario.UAC.getBitValue()) {
				feature = LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_UAC_MFA;
			} else if (mfaUsageScenarioBitVal == MFAConstants.MachineMFAUsageScenario.UNLOCK.getBitValue()) {
				feature = LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_UNLOCK_MFA;
			}
		}
		return feature;
	}
	
	/**
	 * Copies the agent's MFA context from the request into the session. Only the first matching
	 * TFA request type sets its flag, because the checks form an else-if chain.
	 */
	public static void setSystemMFASession(HttpServletRequest request, HttpSession session) {
		if(MFAUtil.hasWinTFARequest(request)) {
			session.setAttribute("isWinLogTFA", true);
		} else if(MFAUtil.hasMacTFARequest(request)) {
			session.setAttribute("isMACLogonTFA", true);
		} else if(MFAUtil.hasLinuxTFARequest(request)) {
			session.setAttribute("isLinuxLogonTFA", true);
		} else if(MFAUtil.hasOWATFARequest(request)){
			session.setAttribute("isOWALogonTFA", true);
		}
		if(request.getParameter("machineName") != null) {
			session.setAttribute("machineName", request.getParameter("machineName"));
		}
		if(request.getParameter("machineDomainName")!=null) {
			String machineDomainName = request.getParameter("machineDomainName");
			JSONObject domainDetails = DomainHandler.getDomainDetails(machineDomainName);
			// Replaces the given domain name with the DOMAIN_NAME from the domain details when
			// that key exists; otherwise the value from the request is kept.
			machineDomainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME", null) : machineDomainName;
			session.setAttribute("machineDomainName", machineDomainName);
		}
		if(request.getParameter("parent") != null) {
			session.setAttribute("parent", request.getParameter("parent"));
		}
		if(request.getParameter("machineMFAUsageScenario") != null) {
			session.setAttribute("machineMFAUsageScenario", request.getParameter("machineMFAUsageScenario"));
		}
		LicenseComponentUtil.LICENSE_FEATURES offlineMFAFeature = LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA;
		// The offline MFA flag is written only under a license for the offline feature, and it
		// defaults to false when the parameter is missing.
		if(LicenseComponentUtil.isFeatureLicensed(offlineMFAFeature)) {
			session.setAttribute("isOfflineMfaEnabled", (request.getParameter("isOfflineMfaEnabled") != null) ? Boolean.parseBoolean(request.getParameter("isOfflineMfaEnabled")) : false);
		} else {
			logger.log(Level.INFO, "LogonAgentUtils :: setSystemMFASession : feature is not allowed for the current license : " + offlineMFAFeature.getFeatureName());
		}
		// String concatenation turns missing parameters into the text "null", e.g. "null@null"
		// when neither userName nor domainName is sent.
		session.setAttribute("SYSTEM_MFA_KEY", request.getParameter("userName") + "@" + request.getParameter("domainName"));
	}
	
	/**
	 * Returns the OS_TYPE_ID for a type name, or null when no values come back or a lookup fails.
	 */
	public static Long getOsType(String osType) {
		try {
			Long osTypeId = null;
			JSONObject colValues = DBUtil.getColumnsValue("SSPGinaOsTypes", new String[]{"OS_TYPE_ID"}, new Criteria(Column.getColumn("SSPGinaOsTypes", "OS_TYPE"), osType, 0));
			if(colValues != null) {
				osTypeId = colValues.optLong("OS_TYPE_ID");
			}
			return osTypeId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtil :: getOsType : Exception - ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns at once and does the work on a new thread, only when the themes folder is missing.
	 * The thread downloads the zip, checks its SHA-256, unzips it into the themes folder and
	 * always deletes the zip afterwards.
	 */
	public static void downloadLinuxAgentDependencies() {
		try {
			File webkitPath = new File(LINUX_LOGON_AGENT_WEBKIT2_GREETERS_FOLDER_PATH);
			if(!webkitPath.exists()) {
			Thread initThread = new Thread() {
				@Override
					public void run() {
						try {
							logger.log(Level.INFO,"LogonAgentUtil :: downloadLogonAgentDependencies : Going to download the linux logon agent dependencies....");
							FileUtil.downloadFile(LINUX_LOGON_AGENT_WEBKIT2_GREETERS_DOWNLOAD_URL, LINUX_LOGON_AGENT_WEBKIT2_GREETERS_ZIP_PATH);
							// Extraction happens only after the digest matches; otherwise
							// INVALID_CHECKSUM is thrown and logged by the catch below.
							if(FileUtil.isValidChecksum(LINUX_LOGON_AGENT_WEBKIT2_GREETERS_ZIP_PATH, LINUX_LOGON_AGENT_WEBKIT2_GREETERS_FILE_CHECKSUM, "SHA-256")) {
								com.calvodex.ads.fw.onpremise.util.FileUtil.unZip(LINUX_LOGON_AGENT_WEBKIT2_GREETERS_ZIP_PATH, LINUX_LOGON_AGENT_WEBKIT2_GREETERS_FOLDER_PATH);
								logger.log(Level.INFO,"LogonAgentUtil :: downloadLogonAgentDependencies : Download successfully completed and files are extracted");
							} else {
								throw new ADSSPException("INVALID_CHECKSUM");
							}
						} catch(ADSSPException e) {
							logger.log(Level.SEVERE,":: Exception in downloadLinuxAgentDependencies ::"+e.getMessage(),e);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "LogonAgentUtil :: downloadLogonAgentDependencies : Download failed - "+e.getMessage(),e);
						} finally {
							// Runs after success, a checksum failure or a download error, so no
							// partial zip is left on disk.
							com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(LINUX_LOGON_AGENT_WEBKIT2_GREETERS_ZIP_PATH);
						}
					}
				};
				initThread.start();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentUtil :: downloadLogonAgentDependencies : Exception - ",e.getMessage());
		}
	}
	
	/**
	 * Pads or cuts the version to three dot-separated parts and packs them into one integer, e.g.
	 * "4.2" gives [4,2,0], which becomes 40200, and "5.10.3" becomes 51003. A non-numeric part
	 * throws NumberFormatException to the caller.
	 */
	public static int getAgentVersionNumber(String version) {
		ArrayList<Integer> versionMap = new ArrayList<Integer>();
		if (version != null) {
			String versionSplit[] = version.split("\\.");
			for (int i = 0; i < 3; i++) {
				int value;
				if (i < versionSplit.length) {
					value = Integer.parseInt(versionSplit[i]);
				} else {
					value = 0;
				}
				versionMap.add(value);
			}
		}
		/*
		 * Consider, the versionMap Array is {zeroth, 1st, 2nd}
		 * So, versionNumber will be calculated as, { 0th * 10000 + 1st * 100 + 2nd }
		 */
		int[] versionMapInt = versionMap.stream().mapToInt(Integer::intValue).toArray();
		int versionNumber = ((versionMapInt[0] * 10000) +(versionMapInt[1] * 100) + (versionMapInt[2] * 1));
        return versionNumber;
	}
	
	/**
	 * Delegates with a null domain, so installed agents in every domain are counted.
	 */
	public static boolean isUnsupportedAgentPresent(String osType, String mandatoryAgentVer) {
		return isUnsupportedAgentPresent(osType, mandatoryAgentVer, null);
	}
	
	/**
	 * Counts installed agents of the given OS type whose AGENT_VERSION_NUMBER compares against the
	 * packed mandatory version. The search narrows to one domain when domainName is given, and
	 * returns false if anything fails.
	 */
	public static boolean isUnsupportedAgentPresent(String osType, String mandatoryAgentVer, String domainName) {
		Boolean isUnsupportedAgentPresent = false;
		try {
			Long osId = getOsType(osType);
			Criteria crit = LogonAgentInstallationHandler.getComputersCriteria("INSTALLED");
			crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "OS_TYPE_ID"), osId, 0));
			// Uses the same packing as the stored AGENT_VERSION_NUMBER column, so "4.2" is
			// compared as 40200.
			crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_VERSION_NUMBER"), getAgentVersionNumber(mandatoryAgentVer), 7));
			if(domainName != null) {
				crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), domainName, 0));
			}
			SelectQuery computersQuery = new SelectQueryImpl(new Table("AgentComputerDetails"));
			computersQuery.setCriteria(crit);
			isUnsupportedAgentPresent = DBUtil.getCount(computersQuery) > 0;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "::Exception in the isUnsupportedAgentPresent::"+e.getMessage());
		}
		return isUnsupportedAgentPresent;
	}
	
	/**
	 * Builds one row by pairing DomainListener.computerColumns with computerAttribs index by
	 * index. Attributes missing from the JSON are stored as empty strings, which comes from
	 * optString.
	 */
	public static void addToDomainComputersTable(String machineName,String domainName,JSONObject computerDetails) {
		try {
			String domainCompTableName = DomainUtil.getDomainComputerTableName(domainName);
			logger.log(Level.INFO,"Adding the machine - "+machineName+" to the table : "+domainCompTableName);
			Row rowToBeAdded =  new Row(domainCompTableName);
			for(int i = 0;i<DomainListener.computerColumns.length;i++) {
				rowToBeAdded.set(DomainListener.computerColumns[i], computerDetails.optString(DomainListener.computerAttribs[i]));
			}		
			DataObject  obj = DBUtil.getPersistence().constructDataObject();
			obj.addRow(rowToBeAdded);
			DBUtil.getPersistence().add(obj);
			
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in the addToDomainComputersTable::"+e.getMessage());
		}
	}
	
	/**
	 * domainName is upper-cased before the table name is resolved, and this happens outside the
	 * try, so a null domainName throws to the caller.
	 */
	public static JSONObject getComputerDetails(String computerName,String domainName) {
		String domainCompTableName = DomainUtil.getDomainComputerTableName(domainName.toUpperCase());
		JSONObject computerDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn(domainCompTableName, "NAME"),computerName, 0); 
			// Replaces the empty default object with whatever the lookup returns for the
			// computer's NAME.
			computerDetails = DBUtil.getColumnsValue(domainCompTableName, DomainListener.computerColumns, criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in the getComputerDetails::"+e.getMessage());
		}
		return computerDetails;
	}
	
	/**
	 * Returns one JSON object per selected OS type, each with an OS_LIST array of its
	 * SSPGinaOsList rows. For example, a type with two OS rows yields {OS_TYPE_ID: ..., OS_LIST:
	 * [{...}, {...}]}.
	 */
	public static JSONArray getGinaOSList(Long...osTypes) {
		JSONArray osArray = new JSONArray();
		try {
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SSPGinaOsTypes"));
			Join join = new Join("SSPGinaOsTypes", "SSPGinaOsList", new String[]{"OS_TYPE_ID"},new String[]{"OS_TYPE_ID"}, 1);
			selQuery.addSelectColumn(Column.getColumn(null, "*"));
			selQuery.addJoin(join);
			selQuery.addSortColumn(new SortColumn(Column.getColumn("SSPGinaOsList", "OS_ID"),false));
			Criteria criteria = new Criteria(Column.getColumn("SSPGinaOsTypes", "OS_TYPE_ID"),osTypes,8);
			selQuery.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistenceLite().get(selQuery);
			// Orders the type rows in memory by OS_TYPE_ID before they are turned into JSON.
			obj.sortRows("SSPGinaOsTypes", new SortColumn[] {new SortColumn(Column.getColumn("SSPGinaOsTypes", "OS_TYPE_ID"),true)});
			if(!obj.isEmpty()) {
				Iterator itr = obj.getRows("SSPGinaOsTypes");
				while(itr.hasNext()) {
					Row osTypesRow = (Row) itr.next();
					JSONObject osTypeDetails = DBUtil.getRowAsJSON(osTypesRow);
					// Picks out, from the rows already fetched, the OS list rows that belong to
					// the current type, so no query is run per type.
					Criteria crit = new Criteria(Column.getColumn("SSPGinaOsList", "OS_TYPE_ID"),osTypeDetails.getLong("OS_TYPE_ID"),0,false);
					JSONArray list = new JSONArray();
					Iterator it = obj.getRows("SSPGinaOsList",crit);
					while(it.hasNext()) {
						Row row = (Row) it.next();
						list.put(DBUtil.getRowAsJSON(row));
					}
					osTypeDetails.put("OS_LIST", list);
					osArray.put(osTypeDetails);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "getOfflineOSTypes :: Exception - ",e);
		}
		return osArray;
	}
	
}
