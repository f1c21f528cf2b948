package com.calvodex.adssp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.audit.MFAAuditConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class ReportHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());
	/**
	 * Defaults are written first and each category or report branch then overwrites them, so a
	 * later put always wins. Any exception is only logged, which can leave reportData with only
	 * some of its flags set.
	 */
	public static void setUIFields(HttpServletRequest request,int reportId,String reportcategory,JSONObject reportData,JSONObject requestObject){
		try{
			request.getSession();
			boolean allowDisEnroll = ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.DISENROLL_USER_ACTION);
			boolean allowDeleteLicUser = ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.DELETE_USER_ACTION);
			boolean showScheduleReportOption = ADSSPRoleHandler.isActionIdPresentForUser(request,TechnicianHandler.REPORTS_SCHEDULERS_ACION);
			boolean allowOfflineDisEnroll = ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.DISENROLL_OFFLINE_USER_ACTION);
			boolean allowDeleteTrust = ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.DELETE_MFA_TRUST);
			boolean allowUnblock = ADSSPRoleHandler.isActionIdPresentForUser(request,TechnicianHandler.UNBLOCK_USER_ACTION);
			boolean showReportMoreOption = ADSSPRoleHandler.isActionIdPresentForUser(request,TechnicianHandler.REPORTS_MAIL_EXPORT);
			boolean allowFIDOCredentialsDisEnroll = ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.DISENROLL_FIDO_CREDENTIALS_ACTION);
			reportData.put("SHOW_DOMAIN_FIELD", true);
			reportData.put("SHOW_OU_FIELD", true);
			reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", showScheduleReportOption);
			reportData.put("SHOW_EXPORT_FIELD", showReportMoreOption);
			reportData.put("SHOW_MORE_FIELD", showReportMoreOption);
			reportData.put("SHOW_GENERATE_BUTTON_FIELD", true);
			reportData.put("SHOW_STOP_BUTTON_FIELD", false);
			reportData.put("TECHNICIAN_SELF_ACTION_ALLOWED", false);
			reportData.put("SHOW_MIGRATION_POPUP", false);
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(reportData.optString("DOMAIN_NAME"));
			Boolean isNonADDomain = CommonUtil.isNonADDomain(reportData.optString("DOMAIN_NAME",""));
			if("AuditReports".equalsIgnoreCase(reportcategory)) {//NO I18N
				AuditReportHandler.getAuditCategoryType(String.valueOf(reportId));
				reportData.put("SHOW_DATE_FIELD", true);
				reportData.put("SHOW_FILTER_FIELD", true);
				// Column customizing is hidden for 112 and 120 only.
				reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", reportId!=112 && reportId!=120);
				if(reportId==111){//User Lockout Audit reports
					reportData.put("SHOW_DOMAIN_FIELD", false);
				}else if(reportId==110){//Password change report
					reportData.put("SHOW_OU_FIELD", !CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME","")));
					if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME",""))){
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					}
				}else if(reportId==106){// MFA Audit Reports
					String migrationStatus = ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE");
					String mfaFailureCreatedTimeStr = ADSSPPersUtil.getSyMParameter("MFA_FAILURE_REPORT_CREATED_TIME");
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					// The cutoff is three months before now. The migration prompt is shown only if
					// the failure report was created at or after this point.
					calendar.add(Calendar.MONTH,-3); //MFA failure report older than 3 months should not be allowed
					// A missing or empty stored time becomes 0, which is always before the cutoff,
					// so IS_MIGRATION_NOT_STARTED ends up false.
					long mfaFailureReportCreatedTime = StringUtil.isEmpty(mfaFailureCreatedTimeStr)?0:Long.valueOf(mfaFailureCreatedTimeStr); 
					boolean isMigrationNotStarted = MFAAuditConstants.MigrationProcessStatus.YET_TO_START.getStatusMessage().equalsIgnoreCase(migrationStatus);
					reportData.put("IS_MIGRATION_NOT_STARTED", isMigrationNotStarted && (mfaFailureReportCreatedTime >= calendar.getTimeInMillis()));
					reportData.put("IS_MIGRATION_RUNNING", MFAAudit.isMigrationRunning());
					reportData.put("SHOW_BACK_OPTION", true);
				}else if(reportId==112){//Blocked User Report
					reportData.put("SHOW_DOMAIN_FIELD", false);
					// OU is hidden when the report's POLICY_ID is the technician policy. A missing
					// POLICY_ID reads as 0.
					reportData.put("SHOW_OU_FIELD", !PolicyHandler.getTechnicianPolicyID().equals(Long.valueOf(reportData.optLong("POLICY_ID"))));
					// True only when UNBLOCK_FIELD is true and the user may unblock. Otherwise it
					// is false.
					reportData.put("SELECT_FIELD", reportData.optBoolean("UNBLOCK_FIELD",false)?allowUnblock:reportData.optBoolean("UNBLOCK_FIELD",false));
					reportData.put("SHOW_DATE_FIELD", false);
					reportData.put("SHOW_FILTER_FIELD", true);
					reportData.put("SHOW_POLICY_FIELD", true);
					reportData.put("SHOW_UNBLOCK_USER_FIELD", true);
					reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					reportData.put("SHOW_EXPORT_FIELD", false);
					reportData.put("SHOW_MORE_FIELD", false);
					reportData.put("SHOW_BLOCKED_USER_HISTORY_BUTTON", true);
				}else if(reportId==120) {
					reportData.put("SHOW_OU_FIELD", false);
					reportData.put("SELECT_FIELD", false);
					reportData.put("SELECT_ALL_FIELD", false);
					reportData.put("SHOW_FILTER_FIELD", false);
					reportData.put("SHOW_BACK_OPTION", true);
				}
				else if(reportId==136 || 137 == reportId){//technician trusted computer reports
					int totalCount = reportData.optInt("TOTALCOUNT");
					int totalTechnicianCount = reportData.optInt("TOTAL_TECHNICIAN_COUNT");
					// Selection is off when there are no rows or when TOTALCOUNT equals
					// TOTAL_TECHNICIAN_COUNT. For example, 5 and 5 gives false, 0 gives false, and
					// 5 and 3 gives allowDeleteTrust. Missing counts read as 0.
					boolean selectField = ((totalCount > 0) && (totalCount == totalTechnicianCount)) || totalCount == 0 ? false : allowDeleteTrust;
					reportData.put("SELECT_FIELD", selectField);
					reportData.put("SHOW_DATE_FIELD", false);
					reportData.put("SHOW_FILTER_FIELD", true);
					reportData.put("SHOW_DELETE_TRUST_FIELD",allowDeleteTrust);
					reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", true);
					reportData.put("TECHNICIAN_SELF_ACTION_ALLOWED", true);
				}
				// This runs after the per-report branch, so for that domain it overrides what the
				// branch set (for example 110's OU flag). Export stays visible only for report ids
				// in the allowed set.
				if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME",""))){
					reportData.put("SHOW_OU_FIELD", false);
					reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					reportData.put("SHOW_EXPORT_FIELD", showReportMoreOption && ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId));
					reportData.put("SHOW_MORE_FIELD", showReportMoreOption && ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId));
				}
				// This is checked after the domain block above, so when both apply, the local-user
				// export rule decides.
				if(isLocalUserDomain){
					reportData.put("SHOW_OU_FIELD", false);
					reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					reportData.put("SHOW_EXPORT_FIELD", showReportMoreOption && LOCAL_USER_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId));
					reportData.put("SHOW_MORE_FIELD", showReportMoreOption && LOCAL_USER_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId));
				}
			}else if("EnrollmentReports".equalsIgnoreCase(reportcategory)) {//NO I18N
				if(reportId==107){// Licensed Users Report
					reportData.put("DELETE_LICENSE_FIELD", allowDeleteLicUser);
					reportData.put("SHOW_LICENSE_USER_TYPE_FIELD", true);
					reportData.put("SHOW_LICENSE_INFO_FIELD", true);
					// The disclaimer reset key is set only for non-local-user domains. Otherwise
					// it stays absent.
					if(reportData.optBoolean("IS_USER_DISCLAIMER_ENABLED",false) && !(isLocalUserDomain)){
						reportData.put("RESET_DISCLAIMER_FIELD", allowDeleteLicUser);
					}
					if(isNonADDomain){
						reportData.put("SHOW_OU_FIELD", false);
						reportData.put("SHOW_LICENSE_USER_TYPE_FIELD", true);
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
						reportData.put("SHOW_EXPORT_FIELD", false);
						reportData.put("SHOW_MORE_FIELD", false);
					}
					// Without delete permission, row and bulk selection are both switched off.
					if(!allowDeleteLicUser){
						reportData.put("SELECT_FIELD", false);
						reportData.put("SELECT_ALL_FIELD", false);
					}
				}else if(reportId==105){// MFA Enrollment report
					reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", !reportData.optBoolean("IS_ADSSP_DOMAIN"));
					reportData.put("SHOW_NOTIFIED_USERS_ONLY_FIELD", true);
					reportData.put("SHOW_NOTIFIED_USERS_ONLY_FIELD", true);
				}else if(reportId==104){// MFA Enabled User report
					// getBoolean throws when IS_LOCAL_USER_DOMAIN is absent. The outer catch then
					// skips every flag below.
					reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", !reportData.optBoolean("IS_ADSSP_DOMAIN") && !reportData.getBoolean("IS_LOCAL_USER_DOMAIN"));
					reportData.put("DISENROLL_FIELD", allowDisEnroll);
					reportData.put("DELETE_LICENSE_FIELD_IN_DISENROLL", allowDeleteLicUser);
					if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME",""))){
						reportData.put("DELETE_LICENSE_FIELD_IN_DISENROLL", false);
					}
					// Selection follows the disenroll permission.
					if(!allowDisEnroll){
						reportData.put("SELECT_FIELD", false);
						reportData.put("SELECT_ALL_FIELD", false);
					}
					if(isNonADDomain){
						reportData.put("SHOW_OU_FIELD", false);
						reportData.put("SHOW_MORE_FIELD", false);
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
						reportData.put("SHOW_EXPORT_FIELD", false);
					}
				}else if(reportId==116){// MFA Offline Enrollment report
					reportData.put("OFFLINE_DISENROLL_FIELD", allowOfflineDisEnroll);
					// Selection follows the offline disenroll permission.
					if(!allowOfflineDisEnroll){
						reportData.put("SELECT_FIELD", false);
						reportData.put("SELECT_ALL_FIELD", false);
					}
					if(isLocalUserDomain){
						reportData.put("SHOW_OU_FIELD", false);
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					}
				}else if(reportId==115){// Mobile devices report
					reportData.put("SHOW_PUSH_REG_DEVICE_TYPE_FIELD", true);
					reportData.put("DELETE_FIELD", true);
				}else if(reportId==109){
					if(isNonADDomain){
						reportData.put("SHOW_OU_FIELD", false);
						reportData.put("SHOW_MORE_FIELD", false);
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
						reportData.put("SHOW_EXPORT_FIELD", false);
					}
				}
				else if(117 == reportId){
					reportData.put("SHOW_FILTER_FIELD", true);
					reportData.put("FIDO_CREDENTIAL_DISENROLL_FIELD", allowFIDOCredentialsDisEnroll);
					int totalCount = reportData.optInt("TOTALCOUNT");
					int totalTechnicianCount = reportData.optInt("TOTAL_TECHNICIAN_COUNT");
					// Same rule as the trusted computer reports, but gated on the FIDO disenroll
					// permission.
					boolean selectField = ((totalCount > 0) && (totalCount == totalTechnicianCount)) || totalCount == 0 ? false : allowFIDOCredentialsDisEnroll;
					reportData.put("SELECT_FIELD", selectField);
					if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME",""))){
						reportData.put("SHOW_OU_FIELD", false);
						reportData.put("SHOW_MORE_FIELD", false);
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
						reportData.put("SHOW_EXPORT_FIELD", false);
					}
				}
			}else if("AgentReports".equalsIgnoreCase(reportcategory)) {//NO I18N
				reportData.put("SHOW_FILTER_FIELD", true);
				if(isLocalUserDomain){
					reportData.put("SHOW_OU_FIELD", false);
					reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
				}
			}else if("ADReports".equalsIgnoreCase(reportcategory)) {//NO I18N
				reportData.put("SHOW_STOP_BUTTON_FIELD", true);
				reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", true);
				if(reportId==2){
					reportData.put("SHOW_STEP_DATE_FIELD", true);
					reportData.put("SHOW_EXCLUDE_FIELD", true);
				}else if(reportId==3){
					reportData.put("SHOW_EXCLUDE_FIELD", true);
				}
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in setUIFields method :: "+ex.getMessage(),ex);
		}
	}
	/**
	 * Returns the DESCRIPTION value stored for the report, which is usually a resource key. Only
	 * reports 2 and 3 are resolved to text here. On error it returns whatever was read so far, or
	 * "" if nothing was read.
	 */
	public static String getReportDescription(Integer reportId,JSONObject requestObj){
		String reportDescription = "";//NO i18
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
		HttpSession session = (HttpSession) requestObj.opt("SESSION");
		// These lines are outside the try, so a missing SESSION or bundle failure propagates to
		// the caller.
		boolean isOperator = ADSSPRoleHandler.isOperator((ArrayList)session.getAttribute("ROLES"));
		try {
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row row = obj.getFirstRow("ADSMReports");
			reportDescription = (String) row.get("DESCRIPTION");
			if(reportId == 2 || reportId == 3){
				// Operators get only the base text. Other roles also get the notify-before-expiry
				// detail.
				reportDescription = rb.getString(reportDescription) +" "+(!isOperator?rb.getString("adssp.reports.notify_users_before_expire_text_details"):"");
			}
			// Builds below 6307 get a different description key. A missing or non-numeric build
			// number throws here, and the DB description is kept.
			if(reportId == 113 && !(Integer.parseInt(ADSSPPersUtil.getSyMParameter("ORIGIN_BUILD_NUMBER")) >= 6307)){
				reportDescription = "adssp.xml.reports.desc_application_access_report_info";
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getReportDescription method :: "+ex.getMessage(),ex);
		}
		return reportDescription;
	}
	/**
	 * Builds a map from PARAM_NAME to PARAM_VALUE for one generation. If a name repeats, the last
	 * row read wins. The map is empty when there are no rows or on error.
	 */
	public static HashMap getReportParams(Long generationId)
	{
		HashMap reportParams = new HashMap();
		try {
			Criteria c = new Criteria(Column.getColumn("SSPReportParams", "REPORT_GENERATION_ID"),generationId,0);
			DataObject obj = DBUtil.getPersistence().get("SSPReportParams",c);
			if(!obj.isEmpty()){
				Iterator it = obj.getRows("SSPReportParams");
				while(it.hasNext()){
					Row r = (Row) it.next();
					reportParams.put((String)r.get("PARAM_NAME"), (String)r.get("PARAM_VALUE"));
				}
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getReportParams method :: "+ex.getMessage(),ex);
		}
		return reportParams;
	}
	/**
	 * Stores each non-empty param as a row under generationId. Null and "" values are skipped. A
	 * non-String value throws ClassCastException, which ends the loop for the remaining keys.
	 */
	public static void updateReportParams(Hashtable params,Long generationId)
	{
		try {
			DataObject dObj = DBUtil.getPersistence().constructDataObject();
			Set<String> keys  = params.keySet();
			for(String key : keys){
				String value = (String) params.get(key);
				if(value != null && !"".equals(value)){
					Row r = new Row("SSPReportParams");
					r.set("REPORT_GENERATION_ID", generationId);
					r.set("PARAM_NAME", key);
					r.set("PARAM_VALUE", value);
					dObj.addRow(r);
					DBUtil.getPersistence().add(dObj);
				}
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updateReportParams method :: "+ex.getMessage(),ex);
		}
	}
	/**
	 * Returns FROM_ADDRESS from the mail server settings. The literal default survives only if
	 * reading the settings throws.
	 */
	public static String getMailFromAddress(){
		String fromAddress = "SelfService@noreply.com";
		try {			
			Properties mailProp = ServerUtil.getMailServerSettings();
			fromAddress = (String)mailProp.get("FROM_ADDRESS");
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getMailFromAddress method :: "+e.getMessage(),e);
		}
		return fromAddress;
	}
}
