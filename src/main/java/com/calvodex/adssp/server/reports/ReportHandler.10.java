package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler
{

	private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());

/**
 * Runs the automatic unlock for every user in one report generation. It acts only when the
 * scheduled task's policy has AUTOMATIC set to "1". Each failure is logged and never thrown to the
 * scheduler.
 */
public static void unlockUser(Long generationId, Long scheduleId)
  {
    try
    {
      Long loginId = new Long(1L);
      IDMAPIFactory.getInstance();
      Long dirTypeId = IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId();
      Long policyId = null;
      String statusMessage = "";
      Integer statusId = 1;
      Boolean isProceedSS = true;
      Criteria c = new Criteria(Column.getColumn("SchedulerConfiguration", "SCHEDULE_ID"), scheduleId, 0);
      DataObject obj = DBUtil.getPersistence().get("SchedulerConfiguration", c);
	  // When no schedule row matches, policyId stays null and is passed as is to the policy
	  // lookup.
	  if (!obj.isEmpty()) {
		  Row r = obj.getRow("SchedulerConfiguration");
		  policyId = (Long) r.get("POLICY_ID");
      }
      JSONObject hash = PolicyHandler.getPolicyInfo(policyId, SchedulerHandler.UNLOCK_TASK_ID);
      // Defaults to "0", so a policy that cannot be found means nothing is unlocked.
      String automatic = "0";
      if (hash != null) {
    	  Row policy = (Row) hash.get("policy");
    	  automatic = (String) policy.get("AUTOMATIC");
    	}
      if (automatic.equalsIgnoreCase("1"))
      {

        Connection connection = null;
        DataSet dataSet = null;
        String domainName = "";
        JSONArray colNames = new JSONArray();
        colNames.put("UPDATE_ALL_DC");
        JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPPolicyGeneral");
        String allDC = colValues.optString("UPDATE_ALL_DC");
        try
        {
          Table resultTable = Table.getTable("ADSMUserReportResult");
          SelectQuery query = new SelectQueryImpl(resultTable);
          Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
          Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
          query.addJoin(join);
          query.addJoin(join1);
          query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
          query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
          query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
          query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
          query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
          // Only rows recorded for this report generation are read.
          query.setCriteria(new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0));
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataSet = relationalAPI.executeQuery(query, connection);
          ReportHandler.getMailFromAddress();
          JSONObject nonADStatus = new JSONObject();

          while (dataSet.next())
          {
        	// Per-user status is reset here so one user's outcome does not leak into the next
        	// user's audit or mails.
        	statusMessage = "";
            domainName = (String)dataSet.getValue("DOMAIN_NAME");
             isProceedSS = true;
            Hashtable userDetails = new Hashtable();
            userDetails.put("DOMAIN_NAME", domainName);
            userDetails.put("USER_DN", (String) dataSet.getValue("DISTINGUISHED_NAME"));
            String logonName = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
            JSONObject userProps = PolicyHandler.checkPermission(domainName, logonName);
            Long userPolicyId = (Long) userProps.get("policyId");
            // Users whose effective policy is not the schedule's policy are skipped. Comparing
            // with equals matches equal ids held in different Long instances.
            if (userPolicyId.equals(policyId))
            {
              userDetails.put("USER_SID", (String) dataSet.getValue("SID_STRING"));
              userDetails.put("USER_NAME", (String) dataSet.getValue("SAM_ACCOUNT_NAME"));
              Hashtable keyPairValue = new Hashtable();
              StringBuffer unlockSuccessHosts = new StringBuffer();
              StringBuffer unlockFailureHosts = new StringBuffer();
              ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
              JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
              keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
              // Boolean.valueOf is true only for "true" in any case, so a missing parameter still
              // forces the unlock mail.
              if (!Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DONT_FORCE_UNLOCK_ACC_MAIL"))) {
            	  keyPairValue.put("forceNotificationIds", new ArrayList(Arrays.asList(PolicyNotifications.UNLOCK_ACCOUNT_MAIL)));
            	}
              Long userloginId = Long.valueOf(0L);
              DataObject accountDO = ADAuthHandler.getAccountDO( logonName, domainName, "SYSTEM");
              // A user with no account yet is registered first. If that fails, isProceedSS skips
              // only this user and the loop goes on.
              if ((accountDO == null) || (accountDO.isEmpty()))
              {
                LOGGER.log(Level.INFO, "Login id doesnt exists");
                try
                {
                  userloginId = ADSSPUserHandler.addDomainUser(logonName, domainName, Integer.valueOf(LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()));
                  accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
                }
                catch (Exception e)
                {
                  isProceedSS = false;
                  LOGGER.log(Level.SEVERE, "Exception in ReportHandler  unlockUser: ", e);
                }
              }
              else
              {
              userloginId = ADSSPUserHandler.getLoginId( logonName, domainName);
              }
              if (isProceedSS) {
	              try
	              {
	            	  // A license failure is rethrown with a localized message so the catch below
	            	  // records status 0 with that text. The AD unlock is then not attempted.
	            	  try {
	  					LicenseUtil.consumeSSPRLicenseIfNot(userloginId);
	  				} catch (Exception e) {
	  					throw new Exception(rb.getString("adssp.exception.java.license.emfa_purchase_restrict_array"));
	  				}
	                SelfServiceActionExecutor.unlockUser(loginId, allDC, userDetails);
	                // This exact key is later compared to tell success from failure, so it must
	                // match those comparisons.
	                statusMessage = "adssp.common.text.success";
                    unlockSuccessHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
            		statusId = 1;
            		// Reached only after the AD unlock succeeded.
            		nonADStatus = NonADHandler.unlockUser((String)userDetails.get("USER_NAME"), policyId, userloginId, dirTypeId);
	              }
	              catch (Exception e)
	              {
	                statusMessage = e.getMessage();
	            	statusId = 0;
	            	try {
	            		String isULSOnSuccessEnabled = (String) AdvancedPolicyHandler.getRequiredPCValue( policyId, "UNLOCK_SYNC_ON_SUCCESS", "SSPPolicyGeneral" );
	            		 // On failure the non-AD unlock still runs, but only with an empty message
	            		 // and UNLOCK_SYNC_ON_SUCCESS set to "0".
	            		 if (statusMessage.equalsIgnoreCase("") && isULSOnSuccessEnabled.equals("0")) {
	            			nonADStatus = NonADHandler.unlockUser((String)userDetails.get("USER_NAME"), policyId, userloginId, dirTypeId);
	            		 }
	            	} catch (Exception ex) {
	            		LOGGER.log(Level.SEVERE, "Exception in ReportHandler  unlockUser: ", ex);
	            	}
	            	
	                LOGGER.log(Level.SEVERE, "Exception in ReportHandler  unlockUser: ", e);
	              }
	              SelfServiceUtil.appendNonADSuccessHosts(nonADStatus, unlockSuccessHosts);

	              // Success notifications go out when at least one account, AD or non-AD, was
	              // unlocked.
	              if (unlockSuccessHosts.length() > 0)
	              {
	                keyPairValue.put("accounts", unlockSuccessHosts.toString());
	                keyPairValue.put("hostName", "-");
	                keyPairValue.put("ipAddress", "-");
	                ArrayList nIds = new ArrayList();
	                nIds.add(PolicyNotifications.UNLOCK_ACCOUNT_MAIL);
	                nIds.add(PolicyNotifications.UNLOCK_ACCOUNT_SMS);
	                nIds.add(Long.valueOf(11L));

	                PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);

	                keyPairValue.put("action", rb.getString("adssp.notification.actio.unlock_acc_admin"));
	                keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.unlock_acc_admin"));
	                PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, keyPairValue, "UNLOCK_ACCOUNT", true);
	              }
	              if (!statusMessage.equals("adssp.common.text.success")) {
	            	unlockFailureHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
	              } 
	              SelfServiceUtil.appendNonADFailureHosts(nonADStatus, unlockFailureHosts);
	              
	              // The failure mail goes out when AD failed or any non-AD account failed. One
	              // user can therefore produce both a success and a failure mail.
	              if(!statusMessage.equals("adssp.common.text.success") || unlockFailureHosts.length() > 0){
	            	Hashtable failureKeyPair = new Hashtable();
	            	failureKeyPair.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
				    failureKeyPair.put("hostName", "-");
				    failureKeyPair.put("ipAddress", "-");
				    failureKeyPair.put("action", rb.getString("adssp.notification.actio.unlock_acc_admin"));
				    failureKeyPair.put("actionPhrase", rb.getString("adssp.notification.actio.unlock_acc_fail_admin"));
				    failureKeyPair.put("accounts",unlockFailureHosts.toString());
                	PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, failureKeyPair, "UNLOCK_ACCOUNT", false);
	            }
	              
	              try
	              {
	                // A scheduled run has no request, so the audit uses fixed local host values.
	                // An audit error is logged without changing the unlock result.
	                AuditAPI.getInstance().addAuditLog(loginId, UserUtil.getUserId((String)userDetails.get("USER_NAME"), domainName), "audit.action.automatic_unlock", System.currentTimeMillis(), "localhost", "127.0.0.1", new Hashtable(), statusId, statusMessage);
	                SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId((String)userDetails.get("USER_NAME"), domainName), "audit.action.automatic_unlock", "localhost", "127.0.0.1", null, nonADStatus);
	               
	              }
	              catch (Exception e)
	              {
	                LOGGER.log(Level.SEVERE, "Exception in ReportHandler  unlockUser: ", e);
	              }
              }
            }
          }
        }
        catch (Exception e)
        {
          LOGGER.log(Level.SEVERE, "Exception in unlockUser method :: " + e.getMessage(), e);
        }
        finally
        {
          // Runs even when the loop throws, so the connection and data set are always released.
          DBUtil.closeQuietly(connection, dataSet);
        }
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception in unlockUser method :: " + e.getMessage(), e);
    }
  }

/**
 * Users of the ADSSP domain are never deletable here. An ADSSP user may delete anyone else. Other
 * logins are refused when the list holds their own name, compared case-sensitively. An empty array
 * returns true.
 */
public static boolean isAllowedToDelete(String domainName, String[] usersToDelete, HttpServletRequest request)
  {
    if (CommonUtil.isADSSPDomain(domainName))
    {
      return false;
    }
    HttpSession session = request.getSession();
    Long loginId = (Long ) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    if (ADSSPRoleHandler.isADSSPUser(loginId))
    {
      return true;
    }
    Hashtable userHash = ADSSPUserHandler.getUser(loginId);
    String loginUserName = (String) userHash.get("NAME");
    for (String userName : usersToDelete)
    {
      if (userName.equals(loginUserName))
      {
        return false;
      }
    }
    return true;
  }
  
public static String getExportDesignFileName(String reportID) {
	try {
		// Any exception, including a non-numeric reportID, falls back to the default file. Unknown
		// ids therefore count as dynamic exports.
		return (String) DBUtil.getColumnValue("ADSMReports", "REPORT_FILE_NAME", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), Integer.parseInt(reportID), QueryConstants.EQUAL));
	} catch (Exception e) {
		return "showAllUsersReport.xml";
	}
}

public static boolean isDynamicExportedReport(String reportID) {
	return "showAllUsersReport.xml".equalsIgnoreCase(getExportDesignFileName(reportID));
}

/**
 * Expects "SEARCH_<col>=<value>" pairs joined by "||", with URL-encoded values. For example,
 * "SEARCH_NAME=a%20b||SEARCH_MAIL=x" maps NAME's column to "a b" and MAIL's to "x". Pattern.quote
 * is needed because "|" is regex alternation.
 */
public static JSONObject getSearchCriteriaAsJSON(JSONArray columnList, String searchString) {
	JSONObject searchCriteriaObject = new JSONObject();
	String splittedSearchString[] = searchString.split(Pattern.quote("||"));
	for(String param : splittedSearchString) {
		// The limit of 2 keeps any further "=" inside the value.
		String[] searchArr = param.split("=",2);
		searchArr[1] = URLDecoder.decode(searchArr[1]);
		String columnName = getColumnName(columnList, searchArr[0].substring("SEARCH_".length()));
		searchCriteriaObject.put(columnName, searchArr[1]);
	}
	return searchCriteriaObject;
}

/**
 * Export is allowed in three cases. First, an authorized local-user domain with a report from the
 * local list. Second, any other authorized domain for any report. Third, an ADSSP user exporting a
 * listed report from the ADSSP domain, even when the domain itself is not authorized.
 */
public static boolean isAuthroizedDomainForExport(String domainName, Integer reportId) {
	boolean isDomainAuthorized = PrivilegeAuthorizer.isAuthorizedDomain(domainName);
	Long loginId = AuthUtil.getUserCredential().getLoginId();
	boolean isReportAllowedForExport = ADSSPRoleHandler.isADSSPUser(loginId)&& CommonUtil.isADSSPDomain(domainName) && ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId);
	boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
	
	return (isLocalUserDomain && isDomainAuthorized && LOCAL_USER_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId)) || (!isLocalUserDomain && isDomainAuthorized) || isReportAllowedForExport;
}

/**
 * Inserts or updates the single row keyed by login, report and domain. Errors are printed only, so
 * the caller cannot tell whether the write happened.
 */
public static void updateReportOUInheritMapping(Long loginId, Long reportID, String domainName, boolean inheritChildOu) {
	try {
		Criteria reportIdCriteria = new Criteria(Column.getColumn("SSPOuDontInheritMapping", "REPORT_ID"), reportID,
				QueryConstants.EQUAL);
		reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "LOGIN_ID"), loginId,
				QueryConstants.EQUAL));
		reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "DOMAIN_NAME"), domainName,
				QueryConstants.EQUAL));

		DataObject dataObject = DBUtil.getDataObject("SSPOuDontInheritMapping", reportIdCriteria);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("SSPOuDontInheritMapping");
			row.set("INHERIT_CHILD_OUS", inheritChildOu);
			dataObject.updateRow(row);
		} else {
			Row row = new Row("SSPOuDontInheritMapping");
			row.set("LOGIN_ID", loginId);
			row.set("REPORT_ID", reportID);
			row.set("DOMAIN_NAME", domainName);
			row.set("INHERIT_CHILD_OUS", inheritChildOu);
			dataObject.addRow(row);
		}
		DBUtil.getPersistence().update(dataObject);
	} catch(Exception e) {
		e.printStackTrace();
	}
}


/**
 * Inheritance is the default: a missing row, or a row set to true, both count as inherited.
 */
public static boolean isChildOUsInherited(Long loginId, Long reportId, String domainName) throws Exception {
	ArrayList<String> configuredDomains = new ArrayList<>();
	configuredDomains.add(domainName);

	return !getDontInheritedDomains(loginId, reportId, configuredDomains).contains(domainName);
}

public static ArrayList<String> getDontInheritedDomains(Long loginId, Long reportId, ArrayList<String> configuredDomains) throws Exception {
	Criteria reportIdCriteria = new Criteria(Column.getColumn("SSPOuDontInheritMapping", "REPORT_ID"), reportId,
			QueryConstants.EQUAL);
	reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "LOGIN_ID"), loginId,
			QueryConstants.EQUAL));
	// Only rows explicitly set to false are returned.
	reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "INHERIT_CHILD_OUS"), false,
			QueryConstants.EQUAL));
	// Restricts the result to the given domains. A domain with no row is never returned.
	reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "DOMAIN_NAME"),
			configuredDomains.toArray(), QueryConstants.IN));

	DataObject dataObject = DBUtil.getDataObject("SSPOuDontInheritMapping", reportIdCriteria);
    
	ArrayList<String> dontInheritedDomains = new ArrayList<>();
	if (!dataObject.isEmpty()) {
		Iterator rowItr = dataObject.getRows("SSPOuDontInheritMapping");
		while (rowItr.hasNext()) {
			Row row = (Row) rowItr.next();
			dontInheritedDomains.add((String)row.get("DOMAIN_NAME"));
		}
	}
	return dontInheritedDomains;
}

public static ArrayList getDontInheritedDomains(long loginId, int reportId, JSONArray configuredDomains) throws Exception {
	ArrayList<String> configuredDomainsList = new ArrayList<String>();
	for(int i=0; i<configuredDomains.length(); i++) {
		JSONObject domainProp = configuredDomains.getJSONObject(i);
		// An entry without DOMAIN_NAME adds null to the list.
		String domainName = domainProp.optString("DOMAIN_NAME", null);
		configuredDomainsList.add(domainName);
	}
	return ReportHandler.getDontInheritedDomains(Long.valueOf(loginId), Long.valueOf(reportId), configuredDomainsList);
}
}
