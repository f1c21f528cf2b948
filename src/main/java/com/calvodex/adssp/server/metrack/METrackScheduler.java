/*
 * Gathers usage statistics for the self-service product and hands them to an upload framework
 * through the ZCDataHandler callbacks. uploadData builds one ApplicationData by calling a fixed
 * series of private collectors, each returning a Vector of Properties rows under a named form key.
 * Most collectors fill one Properties object through small setter helpers, and each helper catches
 * its own exceptions so that one failed query only drops its own keys. The upload response is kept
 * in a static field shared by every instance.
 */
package com.calvodex.adssp.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.ApplicationHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.idmf.fw.conditionalaccess.configuration.CAPConfigHandler;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements the upload-framework callbacks; only uploadData, the response accessors and
 * getProductVersion do work, while the rest return null or nothing.
 */
public class METrackScheduler implements ZCDataHandler{

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Static, so a response stored by one instance is what getRecentResponse returns on any other
	 * instance until the next setResponse.
	 */
	private static Response recentResponse = null;

	@Override
	public ApplicationData uploadData() {
		ApplicationData appData = new ApplicationData();
		try{
			out.log(Level.INFO,"METrack UploadData Invoked");

			appData.addRecords("inputload",getUploadedData());
			appData.addRecords("inputClientVSPushNotification", getNotificationAuditData());
			appData.addRecords("inputClientVSEntity",METrackHandler.getConfiguredIAMApps());
			appData.addRecords("inputClientVSLocale",METrackHandler.getConfiguredLocales());
			appData.addRecords("inputrumaudit",METrackHandler.rumAudit());
			appData.addRecords("inputClientVsPolicyConfig",getPolicyConfigData());
			appData.addRecords("input_Self_Service_Actions",getSelfServiceActionAuditData());
			appData.addRecords("inputUploadFormExtended1", getExtendedForm1Details());
            appData.addRecords("inputConditionalAccess", getConditionalAccessConfigData());
			appData.addRecords("input_MFA_CONFIGURATION", METrackHandler.getMFAConfigData());
			appData.addRecords("input_MFA_USAGE", METrackHandler.getMFAUsageData());
			appData.addRecords("input_MFA_SETTINGS", METrackHandler.getMFASettingsData());
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}

		return appData;
	}
	
	@Override
	public Response getRecentResponse() {
		return recentResponse;
	}
	
	@Override
	public void setResponse(Response response) {
		recentResponse = response;
	}
	
	@Override
	public Properties getInstallationDetails() {
		return null;
	}
	
	@Override
	public void uploadODData(long timeDifference) {}
	
	@Override
	public int getProductVersion() {
		// The build number must be a plain integer string; otherwise parseInt throws
		// NumberFormatException to the caller.
		return Integer.parseInt(CommonUtil.getBuildNumber());
	}
	
	@Override
	public String getMultiQueryFile() {
		return null;
	}
	
	private static Vector getUploadedData() {

		Vector<Properties> uploadedData = null;
		try{
			Properties pro = new Properties();
			
			// Each setter below catches its own exceptions, so a failing one leaves its keys out
			// and the next still runs.
			setBuildDetails(pro);		//BUILD_NO, IS_FREE_TOOL, FREE_TOOL_REG_MAIL, PRODUCT_ARCHITECTURE
			setAuditData(pro);
			setAccessData(pro);
			setDomainData(pro);
			setVPNConfigCount(pro);
			setTechnicianData(pro);
			setWFData(pro);
			setGSData(pro);
			setSynAgentData(pro);
			setEnrollCountData(pro);
			setLicenseData(pro);
			setManualLinkData(pro);
			setSmartCardData(pro);
			setHAData(pro);
			setWindowsLogonTFAData(pro);
			// These two handler calls have no local handler; if either throws, the catch below
			// runs before the vector is built, and null is returned instead of a one-row vector.
			METrackHandler.setGINAInstallCount(pro);
			METrackHandler.setUnrestrictSchedulerData(pro);

			uploadedData = new Vector<>();
			uploadedData.add(pro);

			out.log(Level.INFO,"Uploaded Data "+uploadedData);
		} catch(Exception e) {
			out.log(Level.INFO, e.getMessage());
		}

		return uploadedData;

	}

	/**
	 * Has no try block, so an exception here propagates to getExtendedForm1Details and discards
	 * that whole form. The node count is the size of the collection returned for all nodes.
	 */
	private static void setLoadBalancingData(Properties prop){
		prop.put("LOAD_BALANCING",ClusterUtil.getMETrackAudit());
		prop.put("LOAD_BALANCING_NODES",ClusterUtil.getAllNodeDetails().size());
	}

	private static void setBuildDetails(Properties pro) {
		try {
			pro.put("BUILD_NO", CommonUtil.getBuildNumber());
			// Only the presence of the freeTool system property matters: any value, even an empty
			// one, gives "1".
			pro.put("IS_FREE_TOOL", System.getProperty("freeTool") != null ? "1" : "0");

			String reg_mail = ADSSPPersUtil.getSyMParameter("FREE_TOOL_REG_MAIL");
			// Only the part after the "@" is kept, so a value such as user@host is stored as host;
			// a missing or "@"-less value gives null and is stored as "Not Registered".
			String regMailData = getDomainFromEmail(reg_mail);
			pro.put("FREE_TOOL_REG_MAIL", regMailData != null ?regMailData : "Not Registered");
			pro.put("PRODUCT_ARCHITECTURE", CommonUtil.getBuildArchitecture());
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setAuditData(Properties pro){
		try{
			// Both counts are taken only when the audit table exists; otherwise neither key is
			// set, which is different from storing "0".
			if(ReportUtil.isAuditTableExist("SSPSTEMailAudit")) {
				int pwdExpiryNotification = METrackHandler.getCount(new String[] {"ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton"},"SSPSTEMailAudit");
				int accExpiryNotification = METrackHandler.getCount(new String[] {"ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton"},"SSPSTEMailAudit");

				pro.put("Password_Expiry_Notification", Integer.toString(pwdExpiryNotification));
				pro.put("Account_Expiry_Notification", Integer.toString(accExpiryNotification));

			}
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setAccessData(Properties pro){
		try{

			// Each feature is reached through an older page URL and a newer servlet API path, so
			// the two hit counts are added together.
			Long peopleFinder = (METrackHandler.getUrlCount("EmployeeSearch.cc?actionId=Search")) + (METrackHandler.getUrlCount("ServletAPI/DirSearch/initSearch"));
			Long orgChart =  (METrackHandler.getUrlCount("OrganizationChart.cc") + (METrackHandler.getUrlCount("ServletAPI/DirSearch/organizationChart/getAllManagers")));
			Long myGroup = METrackHandler.getUrlCount("SelfGroupSubscribe.do?selectedTab=MyGroup")+ METrackHandler.getUrlCount("ServletAPI/selfService/MyGroups/getGroups");
			Long mAppAccessCount = METrackHandler.getUrlCount("m/home");
			Long nAppAndroidAccessCount = METrackHandler.getUrlCount("RestAPI/AuthenticationAPI?PRODUCT_NAME=ADSSP&operation=homeProps&PROVIDER_NAME=android");
			Long nAppIOSAccessCount = METrackHandler.getUrlCount("RestAPI/AuthenticationAPI?PRODUCT_NAME=ADSSP&operation=homeProps&PROVIDER_NAME=ios");
            // iOS app calls are logged under two different PRODUCT_NAME values; both are counted
            // and summed into NApp_IOS_AccessCount.
            Long nAppIOSAccessCount1 = METrackHandler.getUrlCount("RestAPI/AuthenticationAPI?PRODUCT_NAME=CalvoDexADSelfServicePlus&operation=homeProps&PROVIDER_NAME=ios");
			// All puts come after all counts, so a failure in any getUrlCount call (including a
			// null Long being unboxed) drops all six keys together.
			pro.put("Employee_Search", Long.toString(peopleFinder));
			pro.put("Org_Chart", Long.toString(orgChart));
			pro.put("MApp_AccessCount", Long.toString(mAppAccessCount));
			pro.put("NApp_Android_AccessCount", Long.toString(nAppAndroidAccessCount));
			pro.put("NApp_IOS_AccessCount",Long.toString(nAppIOSAccessCount+nAppIOSAccessCount1));
			pro.put("GROUP_SUB", Long.toString(myGroup));			
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setDomainData(Properties pro){
		try{
			ArrayList domainList = DomainHandler.getDomainList(false);
			// With no domains none of the three keys is set. Otherwise users and computers are
			// summed per domain; for example, two domains with 100 and 50 users give NO_OF_USERS
			// "150".
			int noOfDomains = domainList.size();
			if(noOfDomains > 0){
				int noOfUsers = 0;
				int noOfComp = 0;
				for(int i=0;i<noOfDomains;i++){
					// Each list entry is expected to be a Properties holding DOMAIN_NAME; another
					// type makes the cast throw and drops all three keys.
					String domainName = (String)((Properties)domainList.get(i)).get("DOMAIN_NAME");
					int userCount = DomainHandler.getDomainUsersCount(domainName);
					noOfUsers += userCount;
					int compCount = DomainHandler.getDomainComputersCount(domainName);
					noOfComp += compCount;
				}
				pro.put("NO_OF_USERS", Integer.toString(noOfUsers));
				pro.put("NO_OF_DOMAINS", Integer.toString(noOfDomains));
				pro.put("NO_OF_COMP", Integer.toString(noOfComp));
			}
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setTechnicianData(Properties pro){
		try{
			// The same role name is queried twice, and the boolean decides whether the count goes
			// under a PRODUCT_ or a DOMAIN_ key. Counts are stored as Integer objects, not
			// strings.
			int techCount = METrackHandler.getTechnicianCount("Operator", false);
			pro.put("PRODUCT_OPERATOR", techCount);
			techCount = METrackHandler.getTechnicianCount("Super Admin", false);
			pro.put("PRODUCT_SUPER_ADMIN", techCount);
			techCount = METrackHandler.getTechnicianCount("Operator", true);
			pro.put("DOMAIN_OPERATOR", techCount);
			techCount = METrackHandler.getTechnicianCount("Super Admin", true);
			pro.put("DOMAIN_SUPER_ADMIN", techCount);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setWFData(Properties prop){
		try{
			// The four request counts match different wildcard patterns on SUBJECT, so a request
			// whose subject matches two patterns is counted in both. Keys are put one after
			// another, so a failure midway keeps the counts already stored.
			Criteria wfSubCrit = new Criteria(Column.getColumn("SSPWFAllRequests", "SUBJECT"), "*Group*", 2);
			int noOfWFSubRequest = DBUtil.getRowsCount("SSPWFAllRequests", wfSubCrit);
			prop.put("WF_GROUP_SUBSCRIPTION", noOfWFSubRequest);
			Criteria wfModCrit = new Criteria(Column.getColumn("SSPWFAllRequests", "SUBJECT"), "*Modify*", 2);
			int noOfWFModRequest = DBUtil.getRowsCount("SSPWFAllRequests", wfModCrit);
			prop.put("WF_SELF_UPDATE", noOfWFModRequest);
			Criteria wfUnlockCrit = new Criteria(Column.getColumn("SSPWFAllRequests", "SUBJECT"), "*Unlock*", 2);
			int noOfWFUnlockRequest = DBUtil.getRowsCount("SSPWFAllRequests", wfUnlockCrit);
			prop.put("WF_UNLOCK_ACCOUNT", noOfWFUnlockRequest);
			Criteria wfResetCrit = new Criteria(Column.getColumn("SSPWFAllRequests", "SUBJECT"), "*Reset*", 2);
			int noOfWFResetRequest = DBUtil.getRowsCount("SSPWFAllRequests", wfResetCrit);
			prop.put("WF_RESET_PASSWORD", noOfWFResetRequest);
			// Any row in the workflow configuration table marks workflows as "Enabled"; none gives
			// "-".
			String wfEnabled = (DBUtil.getRowsCount("SSPWFConfiguration", null)>0) ? "Enabled" : "-";
			prop.put("WF_ENABLED", wfEnabled);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setGSData(Properties pro){
		try{
			int groupSubConf = DBUtil.getRowsCount("SSPGroupSubscriptions");
			pro.put("GS_CONFIGURED", groupSubConf);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setSynAgentData(Properties pro){
		try{
			int noOfSynAgent = DBUtil.getRowsCount("ADSAgentDetails");
			pro.put("PS_AGENT_COUNT", noOfSynAgent);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setEnrollCountData(Properties pro){
		try{
			// The two calls differ only in the final flag, which selects the local-user or the
			// non-local count for the same registration criterion; "localusers.domain" is the
			// domain name these calls use to tell local users apart.
			int noOFEnrolledADUsers = METrackHandler.getEnrolledUserCount(new String[]{"REGISTRATION_STATUS"}, new String[]{"1"},"SSPUserPropertyMap", "localusers.domain", false);
			int noOFEnrolledLocalUsers = METrackHandler.getEnrolledUserCount(new String[]{"REGISTRATION_STATUS"}, new String[]{"1"},"SSPUserPropertyMap", "localusers.domain", true);
			pro.put("ENROLLED_USERS", noOFEnrolledADUsers);
			pro.put("LOCAL_USER_ENROLLED_COUNT", noOFEnrolledLocalUsers);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setLicenseData(Properties pro){
		try{
			// The same DOMAINNAME comparison is made with two different comparison codes, and the
			// two results are stored as the AD and local licensed counts.
			Criteria licensedUserCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "localusers.domain", 1);
			int noOfLicensedADUsers = DBUtil.getRowsCount("AaaLogin", licensedUserCriteria);
			pro.put("AAA_COUNT", noOfLicensedADUsers);
			
			licensedUserCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "localusers.domain", 0);
			int noOfLicensedLocalUsers = DBUtil.getRowsCount("AaaLogin", licensedUserCriteria);
			pro.put("LOCAL_USER_LICENSED_COUNT", noOfLicensedLocalUsers);
			
			JSONObject licenseDetails=LicenseManager.getLicenseDetails();
			// optString yields "" when the key is absent; "" has no "@", getDomainFromEmail
			// returns null, and CUSTOMER_EMAIL is stored as "".
			String customerMail=getDomainFromEmail(licenseDetails.optString("LICENSE_MAIL_ID"));
			pro.put("CUSTOMER_EMAIL", customerMail != null ?customerMail : "");
			
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	private static void setManualLinkData(Properties pro){
		try{
			int noOfManualLinkAcc = DBUtil.getRowsCount("SSPPSLinkedAccounts",null);
			pro.put("MANUAL_LINKED_ACCOUNTS", noOfManualLinkAcc);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setSmartCardData(Properties pro) {
		try {
			// Stores the handler's return value as it is, not as a string.
			pro.put("IS_SMART_CARD_ENABLED",SmartCardHandler.isSmartCardEnabled());
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	private static void setHAData(Properties pro) {
		try {
			pro.put("IS_HA_ENABLED",HAHandler.isHAEnabled());
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setWindowsLogonTFAData(Properties pro) {
        try {
			// WIN_TFA records whether MFA is enabled for any policy for the "LOGON"/"MACHINE"
			// pair, with null passed as the third argument.
			pro.put("WIN_TFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("LOGON","MACHINE",null));
			// Attempt counts come from hits on the authorization URL with one flag parameter per
			// operating system.
			Long winTfaAttempts = METrackHandler.getUrlCount("authorization.do?isWinLogTFA=true");
			Long macTfaAttempts = METrackHandler.getUrlCount("authorization.do?isMACLogonTFA=true");
			Long linuxTfaAttempts = METrackHandler.getUrlCount("authorization.do?isLinuxLogonTFA=true");
			pro.put("WIN_TFA_ATTEMPTS", Long.toString(winTfaAttempts));
			pro.put("MAC_TFA_ATTEMPTS", Long.toString(macTfaAttempts));
			pro.put("LINUX_TFA_ATTEMPTS", Long.toString(linuxTfaAttempts));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

	private static Vector<Properties> getNotificationAuditData() {
		// The row is assembled in two optional blocks, one per audit table, followed by device and
		// MDM counts that are always attempted.
		Vector<Properties> record = new Vector<Properties>();
		Properties pro = new Properties();
		try{
			if(ReportUtil.isAuditTableExist("SSPNotificationAudit")){
				// An enrollment push count needs a NOTIFICATION_TYPE and an ACTION_NAME to match
				// together, while the mail, SMS and push totals below match on NOTIFICATION_TYPE
				// alone.
				int androidEnrollPN = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE" , "ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.android.push_notification","adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton"},"SSPNotificationAudit");				
				int iosEnrollPN = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE" , "ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.ios.push_notification","adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton"},"SSPNotificationAudit");
				int mail = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE"},new String[] {"adssp.reports.audit_report.notification_delivery_report.mail"},"SSPNotificationAudit");
				int sms = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE"},new String[] {"adssp.reports.audit_report.notification_delivery_report.sms"},"SSPNotificationAudit");
				int iOSPush = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE"},new String[] {"adssp.reports.audit_report.notification_delivery_report.ios.push_notification"},"SSPNotificationAudit");
				int androidPush = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE"},new String[] {"adssp.reports.audit_report.notification_delivery_report.android.push_notification"},"SSPNotificationAudit");
				// PUSH_NOTIFICATIONS is the iOS total plus the Android total; for example, 4 and 6
				// give "10".
				int push = iOSPush + androidPush;
				pro.put("MAIL_NOTIFICATIONS", Integer.toString(mail));
				pro.put("SMS_NOTIFICATIONS", Integer.toString(sms));
				pro.put("PUSH_NOTIFICATIONS", Integer.toString(push));
				pro.put("Android_PN_For_Enrollment", Integer.toString(androidEnrollPN));
				pro.put("IOS_PN_For_Enrollment", Integer.toString(iosEnrollPN));
			}
			if(ReportUtil.isAuditTableExist("SSPSTEMailAudit")) {
				int androidPwdPN = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE" , "ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.android.push_notification","adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton"},"SSPSTEMailAudit");				
				int androidAccountExpiryPN = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE" , "ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.android.push_notification","adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton"},"SSPSTEMailAudit");				
				int iosPwdPN = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE" , "ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.ios.push_notification","adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton"},"SSPSTEMailAudit");
				int iosAccountExpiryPN = METrackHandler.getCount(new String[] {"NOTIFICATION_TYPE" , "ACTION_NAME"},new String[] {"adssp.reports.audit_report.notification_delivery_report.ios.push_notification","adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton"},"SSPSTEMailAudit");
				
				pro.put("Android_PN_For_PasswordExpiry", Integer.toString(androidPwdPN));
				pro.put("Android_PN_For_AccountExpiry", Integer.toString(androidAccountExpiryPN));
				pro.put("IOS_PN_For_PasswordExpiry", Integer.toString(iosPwdPN));
				pro.put("IOS_PN_For_AccountExpiry", Integer.toString(iosAccountExpiryPN));
			}
			int conAndroidDevices = PNEnrollmentHandler.getPushRegisteredDeviceCount("ANDROID");
			int conIOSDevices = PNEnrollmentHandler.getPushRegisteredDeviceCount("IOS");
			pro.put("Android_PN_Enabled", Integer.toString(conAndroidDevices));
			pro.put("IOS_PN_Enabled", Integer.toString(conIOSDevices));
			pro.put("MDM_CONFIGURED_DEVICES", Integer.toString(DeviceHandler.getRecordCount(null, "ADSMPMEnrolledDevices")));
			pro.put("MDM_APP_INSTALLED_COUNT", Integer.toString(ApplicationHandler.getAppInstalledCount()));
			pro.put("MDM_AUDIT_COUNT", Integer.toString(ApplicationHandler.getTotalAudits()));
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
		// The add sits outside the try, so keys stored before an exception are still uploaded. The
		// row is skipped only when nothing at all was stored, which leaves an empty vector.
		if(pro.size() > 0)
			record.add(pro);

		out.log(Level.INFO,"Notification Data "+record);
		return record;
	}

	private static Vector<Properties> getPolicyConfigData() {

		// Unlike getNotificationAuditData, the row is added inside the try: any exception,
		// including a null value passed to put, returns an empty vector and drops every policy
		// key.
		Vector<Properties> pcrecord = new Vector<Properties>();
		Properties prop = new Properties();
		try {
		Long technicianPolicyId = PolicyHandler.getTechnicianPolicyID();
			// Counts PolicyConfiguration rows by comparing POLICY_ID with the technician policy
			// ID; the last argument is passed through to the Criteria unchanged.
			int noOfPolicies = DBUtil.getRowsCount("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), technicianPolicyId, 1, false));
			prop.put("NO_OF_POLICY", noOfPolicies);
			// A setting counts as "Enabled" when at least one row matches the flag column,
			// otherwise "-"; the PPE keys below use the same rule on their own counts.
			String custScriptStatus = (METrackHandler.getCount(new String[] {"IS_ENABLED"},new String[] {"1"},"SSPCustomScript")>0) ? "Enabled" : "-";
			prop.put("CUSTOM_SCRIPT", custScriptStatus);
			String enforcePwdHistStatus = (METrackHandler.getCount(new String[] {"ENFORCE_PWD_HIS"},new String[] {"1"},"SSPSecurity")>0) ? "Enabled" : "-";
			prop.put("ENFORCE_PWD_HISTORY", enforcePwdHistStatus);

			prop.put("IS_NOTIFY_ADMIN_MANAGER_ENABLED",METrackHandler.isNotifyAdminManagerUsed());
			prop.put("IS_NOTIFY_ADMIN_MANAGER_FAILURE_NOTIFICATION_ENABLED", METrackHandler.isNotifyAdminManagerFailureUsed() );
			String ppeEnabled = PPEHandler.getEnforcedPolicyCount() > 0 ? "Enabled" : "-";
			prop.put("PPE_ENABLED", ppeEnabled);
			String ppeEnabledInGina = PPEHandler.getEnforcedInGinaPolicyCount() > 0 ? "Enabled" : "-";
			prop.put("PPE_GINA", ppeEnabledInGina);
			String ppeShowPolicy = PPEHandler.getShowPolicyEnabledCount() > 0 ? "Enabled" : "-";
			prop.put("PPE_WEB", ppeShowPolicy);
			String ppePwdHistory = PPEHandler.getPasswordHistoryEnabledCount() > 0 ? "Enabled" : "-";
			prop.put("PPE_PWD_HISTORY", ppePwdHistory);
			prop.put("SECONDARY_ATTRIBUTES", METrackHandler.getSecAttributes());

			// The handler adds its authenticator keys straight into prop, so any keys it writes
			// share this row.
			METrackHandler.setMultiFactorAuthenticators(prop);
			

			// Boolean.valueOf gives true only for "true" in any case, so a missing parameter is
			// stored as false.
			prop.put("HIBP_INTEGRATED", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("HIBP")));
			// The cast needs the column value to be a Boolean or null; a null value makes the put
			// throw, and the whole row is dropped.
			prop.put("PPE_WIN_DIALOGUE", (Boolean) DBUtil.getColumnValue("SSPASCustomValues", "PPE_POPUP", (Criteria) null));
			// Each list groups the notification IDs that belong to one self-service action, and
			// the handler reports the enabled modes for that group.
			prop.put("RESET_PASSWORD_NOTIFICATION_ENABLED", METrackHandler.geEnabledNotificationModes(Arrays.asList(1l, 6l, 10l)));
			prop.put("UNLOCK_ACCOUNT_NOTIFICATION_ENABLED", METrackHandler.geEnabledNotificationModes(Arrays.asList(2l, 7l, 11l)));
			prop.put("CHANGE_PASSWORD_NOTIFICATION_ENABLED", METrackHandler.geEnabledNotificationModes(Arrays.asList(3l, 8l, 12l)));
			prop.put("ENROLMENT_NOTIFICATION_ENABLED", METrackHandler.geEnabledNotificationModes(Arrays.asList(13l, 14l, 19l)));
			prop.put("SELF_UPDATE_NOTIFICATION_ENABLED", METrackHandler.geEnabledNotificationModes(Arrays.asList(15l, 16l)));
			prop.put("BLOCKED_USER_NOTIFICATION_ENABLED", METrackHandler.geEnabledNotificationModes(Arrays.asList( 17l, 18l, 20l)));

			
			pcrecord.add(prop);
			out.log(Level.INFO,"Uploading getPolicyConfigData : "+ pcrecord);
		} catch (Exception e) {
			out.log(Level.INFO,"Error at getPolicyConfigData : " + e.getMessage());
		}	
		return pcrecord;
	}

	private static Vector getSelfServiceActionAuditData(){

		Vector uploadedData = null;
		try{
			Properties pro = new Properties();
			setSelfServiceAuditData(pro);
			// Subscriptions and unsubscriptions are each counted on the older page URL and on the
			// newer servlet API path, and the two are summed.
			Long myGroupSubscription = (METrackHandler.getUrlCount("SelfGroupSubscribe.do?methodToCall=subscribe&operation=Subscribe")) + (METrackHandler.getUrlCount("ServletAPI/selfService/MyGroups/subscribe"));
			Long myGroupUnSubscription = (METrackHandler.getUrlCount("SelfGroupSubscribe.do?methodToCall=subscribe&operation=UnSubscribe")) + (METrackHandler.getUrlCount("ServletAPI/selfService/MyGroups/unsubscribe"));
			pro.put("GS_SUBSCRIPTION", Long.toString(myGroupSubscription));
			pro.put("GS_UNSUBSCRIPTION", Long.toString(myGroupUnSubscription));
			uploadedData = new Vector<Properties>();
			uploadedData.add(pro);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
		return uploadedData;
	}

	private static void setSelfServiceAuditData(Properties pro){
		try{
			// Counts are taken only when the SSPAudit table exists. Most are keyed on an access
			// mode together with an action type, so each client (web page, mobile web, Android,
			// iOS, GINA, Mac, Linux) gets its own reset, unlock or change figure.
			if(ReportUtil.isAuditTableExist("SSPAudit")){
				int WRCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"WebPage","audit.action.reset_pwd"},"SSPAudit");
				int WUCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"WebPage","audit.action.unlocked"},"SSPAudit");
				int changePwd = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"}, new String[] {"WebPage","audit.action.change_pwd"},"SSPAudit");
				
				int MAppUACount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"MApp","audit.action.unlocked"},"SSPAudit");
				int MAppRPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"MApp","audit.action.reset_pwd"},"SSPAudit");
				int MAppCPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"MApp","audit.action.change_pwd"},"SSPAudit");

				int NAppAndroidUACount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"NApp_Android","audit.action.unlocked"},"SSPAudit");
				int NAppAndroidRPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"NApp_Android","audit.action.reset_pwd"},"SSPAudit");
				int NAppAndroidCPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"NApp_Android","audit.action.change_pwd"},"SSPAudit");

				int NAppIOSUACount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"NApp_IOS","audit.action.unlocked"},"SSPAudit");
				int NAppIOSRPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"NApp_IOS","audit.action.reset_pwd"},"SSPAudit");
				int NAppIOSCPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"NApp_IOS","audit.action.change_pwd"},"SSPAudit");

				int GRCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"}, new String[] {"GINA","audit.action.reset_pwd"},"SSPAudit");
				int GUCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"GINA","audit.action.unlocked"},"SSPAudit");
				int MacRCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"MAC","audit.action.reset_pwd"},"SSPAudit");
				int MacUCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"},new String[] {"MAC","audit.action.unlocked"},"SSPAudit");
				int linuxRPCount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"}, new String[] {"Linux","audit.action.reset_pwd"},"SSPAudit");
                int linuxUACount = METrackHandler.getCount(new String[] {"ACCESS_MODE","TYPE"}, new String[] {"Linux","audit.action.unlocked"},"SSPAudit");
				// These three match on TYPE alone, so they count the action across every access
				// mode.
				int selfUpdate = METrackHandler.getCount(new String[] {"TYPE"},new String[] {"audit.action.self_update"},"SSPAudit");
				int autoResetPwd = METrackHandler.getCount(new String[] {"TYPE"},new String[] {"audit.action.automatic_reset_pwd"},"SSPAudit");
				int autoUnlockAccount = METrackHandler.getCount(new String[] {"TYPE"},new String[] {"audit.action.automatic_unlock"},"SSPAudit");


				// All values are stored as decimal strings, and the puts come after every count,
				// so one failed count drops the whole block.
				pro.put("WebPageRESET", Integer.toString(WRCount));
				pro.put("WebPageUNLOCK", Integer.toString(WUCount));
				pro.put("Change_Password", Integer.toString(changePwd));
				
				pro.put("MApp_UA", Integer.toString(MAppUACount));
				pro.put("MApp_RP", Integer.toString(MAppRPCount));
				pro.put("MApp_CP", Integer.toString(MAppCPCount));
				
				pro.put("NApp_Android_UA", Integer.toString(NAppAndroidUACount));
				pro.put("NApp_Android_RP", Integer.toString(NAppAndroidRPCount));
				pro.put("NApp_Android_CP", Integer.toString(NAppAndroidCPCount));
				
				pro.put("NApp_IOS_UA", Integer.toString(NAppIOSUACount));
				pro.put("NApp_IOS_RP", Integer.toString(NAppIOSRPCount));
				pro.put("NApp_IOS_CP", Integer.toString(NAppIOSCPCount));
				
				pro.put("GinaRESET", Integer.toString(GRCount));
				pro.put("GinaUNLOCK", Integer.toString(GUCount));
				pro.put("Mac_RP", Integer.toString(MacRCount));
				pro.put("Mac_UA", Integer.toString(MacUCount));
				pro.put("LINUX_RP", Integer.toString(linuxRPCount));
				pro.put("LINUX_UA", Integer.toString(linuxUACount));
				pro.put("Self_Update", Integer.toString(selfUpdate));
				pro.put("Automatic_Reset", Integer.toString(autoResetPwd));
				pro.put("Automatic_Unlock", Integer.toString(autoUnlockAccount));
			}
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setEnforcerData(Properties pro) {
		pro.put("ENFORCED_POLICIES", Integer.toString(PPEHandler.getEnforcedPolicyCount()));		
	}


	private static void setVPNConfigCount(Properties pro) {
		try{
			int noOfVPNConfig = DBUtil.getRowsCount("ADSVPNProviderSettings");
			pro.put("VPN_CONFIG_COUNT", noOfVPNConfig);
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static Vector getExtendedForm1Details() {
		// Collects the first extended form; every step runs inside one try, so a failure anywhere,
		// including the unguarded setLoadBalancingData, leaves the result null.
		Vector<Properties> extendedUploadForm1Data = null;
		try {
			Properties pro = new Properties();
			// These handler setters write their keys straight into pro; a later put with the same
			// key replaces an earlier one.
			METrackHandler.setCertificateToolDetails(pro);
			METrackHandler.setLangCustomizationDetails(pro);
			METrackHandler.setEmbeddingFeatureDetails(pro);
			METrackHandler.setMobileSettingsDetails(pro);
			METrackHandler.setIntegratedMEProducts(pro);
			METrackHandler.setLogForwarderDetails(pro);
			METrackHandler.setGINAMode(pro);
			setLoadBalancingData(pro);
			setAgentInstallationDetails(pro);
			// The column value is cast to String before parsing, so null or any text other than
			// "true" gives false.
			pro.put("USER_DISCLAIMER", Boolean.valueOf((String) DBUtil.getColumnValue("SystemUtility", "USER_DISCLAIMER_ENABLE_STATUS", (Criteria) null)));
			String ssoAuthType = ADSSPPersUtil.getSyMParameter("SSOAuthType");
			// The SSO type is recorded only when non-empty, and the SAML auth name is added only
			// when that type is SAML, compared ignoring case.
			if(ssoAuthType != null && !ssoAuthType.equalsIgnoreCase("")) {
				pro.put("PRODUCT_SSO_AUTH_TYPE", ssoAuthType);
				if(ssoAuthType.equalsIgnoreCase("SAML")) {
					pro.put("SAML_LOGIN_AUTH_NAME", METrackHandler.getIDPSamlAuthName());
				}
			}
			pro.put("DUL_HTML_CUSTOMIZATION", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("CUSTOMIZED_HTML_LOGIN_ENABLED")));
			pro.put("AUDIO_CAPTCHA", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("audioCaptcha")));                  
			pro.put("DENY_CONCURRENT_LOGIN", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DENY_CONCURRENT_LOGIN")));
			Properties productDetails = LicenseUtil.getProductDetails();
			// Defaults to the string "false" when the product details lack the rebranding
			// property.
			pro.put("IS_ZMONIT_SETUP", productDetails.getProperty("product.rebranding_enabled","false"));					

			extendedUploadForm1Data = new Vector<Properties>();
			extendedUploadForm1Data.add(pro);

			out.log(Level.INFO, "Extended form upload " + extendedUploadForm1Data);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}

		return extendedUploadForm1Data;
	}

	private static String getDomainFromEmail(String mailAddress) {
		// split("@") drops trailing empty parts and returns index 1, so user@host gives host,
		// user@ gives null, and a value with two "@" gives only the segment between them.
		if(mailAddress != null) {
			String[] mailIDParts = mailAddress.split("@");
			if(mailIDParts.length > 1) {
				return mailIDParts[1];
			}
		}
		return null;
	}
	
    private static Vector<Properties> getConditionalAccessConfigData() {
        // Normalises each row returned by CAPConfigHandler so that every row carries the same
        // columns. The rows are changed in place and the same Properties objects are put into the
        // new vector. A null result from the handler throws here and reaches uploadData's catch.
        Vector<Properties> conditionalAccessConfigDetails = CAPConfigHandler.getUsageStatistics();
        Vector<Properties> conditionalAccessConfigData = new Vector<Properties>();
        String[] capColumnsArray = new String[]{"STATIC_IP_ENABLED", "PROXY_IP_ENABLED", "VPN_IP_ENABLED", "BUSINESS_HRS_ENABLED", "GEO_LOC_ENABLED", "NTLM_SSO", "PORTAL_ACCESS"};
        for(int i=0; i<conditionalAccessConfigDetails.size(); i++) {
			Properties data = conditionalAccessConfigDetails.get(i);
			// Two source keys are renamed to the upload column names: PRODUCT_ACCESS_RESTRICTION
			// becomes PORTAL_ACCESS and NTLM_AUTH becomes NTLM_SSO, with the old keys removed.
			if(data.containsKey("PRODUCT_ACCESS_RESTRICTION")) {
				data.put("PORTAL_ACCESS", data.get("PRODUCT_ACCESS_RESTRICTION"));
				data.remove("PRODUCT_ACCESS_RESTRICTION");
			}
			if(data.containsKey("NTLM_AUTH")) {
				data.put("NTLM_SSO", data.get("NTLM_AUTH"));
				data.remove("NTLM_AUTH");
			}
			// Missing flags default to false, and the counts and list to 0 or "[]". For example, a
			// row holding only PRODUCT_ACCESS_RESTRICTION=true ends as PORTAL_ACCESS=true, the
			// other six flags false, DEVICES_COUNT 0, PLATFORMS "[]" and ASSOCIATED_POLICIES 0.
			for(String columnName : capColumnsArray) {
				if(!data.containsKey(columnName)) {
					data.put(columnName, false);
				}
			}
			if(!data.containsKey("DEVICES_COUNT")) {
				data.put("DEVICES_COUNT", 0);
			}
            if(!data.containsKey("PLATFORMS")) {
                data.put("PLATFORMS", "[]");
            }
            if(!data.containsKey("ASSOCIATED_POLICIES")) {
                data.put("ASSOCIATED_POLICIES", 0);
            }
            conditionalAccessConfigData.add(data);

        }
        return conditionalAccessConfigData;
    }

	private static void setAgentInstallationDetails(Properties prop) {
		// Counts agent computers per remote-execution method and stores the three counts as one
		// JSON string under GINA_INSTALLATION_MODE_USAGE.
		JSONObject agentData=new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		try {
		String[] formColumnArray=new String[]{"REMCOM_INST_COUNT", "PAEXEC_INST_COUNT", "WMI_INST_COUNT"};
		// Maps each executor name found in the database to the form column that receives its
		// count.
		HashMap execNameVsColumn=new HashMap();
		execNameVsColumn.put("REMCOM", formColumnArray[0]);
		execNameVsColumn.put("PAExec", formColumnArray[1]);
		execNameVsColumn.put("WMI", formColumnArray[2]);
		
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AgentComputerDetails"));
		Column executorCol = com.adventnet.ds.query.Column.getColumn("ADSAgentRemoteExecutors", "REMOTE_EXECUTOR_NAME");
		
		ArrayList colList = new ArrayList();
		colList.add(executorCol);
		// The query selects the executor name and a row count aliased AGENT_COUNT, joining agent
		// computers to executors on REMOTE_EXECUTOR_ID and grouping by executor name, so each
		// executor appears at most once.
		Column executorCountCol = executorCol.count();
		executorCountCol.setColumnAlias("AGENT_COUNT");
		colList.add(executorCountCol);
		query.addSelectColumns(colList);
		
		// Filters agent computers by comparing REMOTE_EXECUTOR_ID with 0, using the comparison
		// code given as the third argument.
		Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn("AgentComputerDetails", "REMOTE_EXECUTOR_ID"),0,5);
		query.setCriteria(c);

		Join join = new Join("AgentComputerDetails", "ADSAgentRemoteExecutors",new String[] {"REMOTE_EXECUTOR_ID"},new String[] {"REMOTE_EXECUTOR_ID"}, 2);
		query.addJoin(join);
		List groupList = new ArrayList();
		groupList.add(executorCol);
		query.setGroupByClause(new GroupByClause(groupList));
			
		RelationalAPI relApi = RelationalAPI.getInstance();  			
		connection = relApi.getConnection();
		dataSet = relApi.executeQuery(query,connection);
		// Each result row sets the column for its executor. For example, rows REMCOM=3 and WMI=1
		// give REMCOM_INST_COUNT 3 and WMI_INST_COUNT 1, and the loop below sets PAEXEC_INST_COUNT
		// to 0.
		while(dataSet.next())
		{
			String executorName = (String)dataSet.getValue("REMOTE_EXECUTOR_NAME");
			agentData.put((String)execNameVsColumn.get(executorName),dataSet.getValue("AGENT_COUNT"));
		}
		for(String column:formColumnArray) {
			// opt returns null for an absent key, so any executor with no rows is written as 0 and
			// all three columns are always present.
			if(agentData.opt(column)==null) {
				agentData.put(column,0);
			}			
		}
			prop.put("GINA_INSTALLATION_MODE_USAGE", agentData.toString());

		} catch (Exception e) {
			// Failures are printed to standard error rather than the logger, and prop gets no
			// GINA_INSTALLATION_MODE_USAGE key.
			e.printStackTrace();
		}finally {
			// Runs on success and failure alike, so the connection and data set from RelationalAPI
			// are released even when the query or a put throws.
			DBUtil.closeQuietly(connection,dataSet);
		}
		
	}
	
}
