package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;
import com.calvodex.adssp.server.reports.audit.BlockedUsersReportHandler;
import com.calvodex.adssp.server.reports.audit.MFATrustReportHandler;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.enrollment.FIDOCredentialsReportHandler;
import com.calvodex.adssp.server.reports.enrollment.OfflineMFAReportHandler;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.reports.sqa.SecurityQAReportHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.api.RecordWriter;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.audit.MFAAuditConstants;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.reports.audit.NotificationAuditQueue;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;
import java.io.File;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;

/**
 * Static entry points that run scheduled and on-demand reports and keep the per-technician
 * report-to-OU mapping in SSPReportOUMapping.
 *
 * Report helpers that build database queries and filter options from report column metadata. Each
 * public method logs its own exceptions and returns whatever it has built by then, so callers get
 * partial or empty results, never an exception.
 */
public class ReportHandler {

	private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());

	/**
	 * Report set run by the two-argument executeDomainReports. Each ID is copied into
	 * SCHEDULED_REPORT_IDS and runs through executeReport in array order, so changing this array
	 * changes which reports refresh for a domain when no explicit list is given.
	 */
	private static int[] reportIds = { 1, 2, 3 };

	/**
	 * Report IDs listed for the domain that CommonUtil.isADSSPDomain recognises. It is a mutable
	 * public ArrayList, so any caller that adds or removes IDs changes the set for every later
	 * request in the JVM.
	 */
	public static final ArrayList<Integer> ADSSP_DOMAIN_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 104, 136, 134, 118, 110, 119));

	/**
	 * Export-capable report IDs for the domain that CommonUtil.isADSSPDomain recognises.
	 * setUIFields uses it to decide SHOW_EXPORT_FIELD and SHOW_MORE_FIELD for audit reports, and
	 * isAuthroizedDomainForExport uses it to allow exports. Unlike the list above, it holds 120
	 * and not 104. contains() is given an Integer, so the boxed report ID must be an Integer, not
	 * a Long, to match.
	 */
	public static final ArrayList<Integer> ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 136, 134, 118, 120, 110, 119));

	/**
	 * Report IDs listed for the local-user domain (CommonUtil.isLocalUserDomain). Compared with
	 * the domain list above, it swaps 136 and 119 for 137 and 132.
	 */
	public static final ArrayList<Integer> LOCAL_USER_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 104, 137, 134, 118, 110, 132));

	/**
	 * Export-capable report IDs for the local-user domain. setUIFields and
	 * isAuthroizedDomainForExport look up the report ID here before they show or allow export. It
	 * also holds 401 and 116, so an agent report and an enrollment report can be exported for
	 * local users.
	 */
	public static final ArrayList<Integer> LOCAL_USER_EXPORT_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 137, 134, 118, 120, 110, 132, 401, 116));

	/**
	 * Filter option values applied to the server-value column (or to the display-key column for
	 * report 112, column 5004) in getColumnDataFilterOptions when the domain is the local-user
	 * domain and the column is not 2204, 2304 or 2600. The unlock_account key appears both with
	 * and without a trailing space, so both stored spellings are matched.
	 */
	public static final String[] LOCAL_USER_NOT_AVAIL_FILTER_OPTIONS = { "adssp.mfa.module.reset_password",
			"adssp.mfa.module.unlock_account ", "adssp.mfa.module.adssp_login_mfa", "adssp.mfa.module.vpn_login_mfa",
			"adssp.mfa.module.owa_login_mfa", "adssp.mfa.module.sso_login_mfa", "adssp.mfa.module.unlock_account",
			"adssp.mfa.access_mode.mac_agent", "adssp.mfa.access_mode.linux_agent", "adssp.mfa.access_mode.ios_napp",
			"adssp.mfa.access_mode.android_napp", "adssp.mfa.access_mode.mobile_site",
			"adssp.mfa.access_mode.vpn_radiusapp", "adssp.mfa.module.mobile_site.dis_enrollment",
			"adssp.mfa.module.enrollment.self.dis_enrollment",
			"adssp.configuration.mfa.endpoint.vpn_mfa.arch_diag.label.primary_auth",
			"adssp.mfa.module.machine.rdp_client_mfa", "adssp.mfa.module.enrollment.self.enrollment" };
	/**
	 * Authenticator headings applied to the server value in getColumnDataFilterOptions for the
	 * local-user domain on columns 2204, 2304 and 2600. It holds every entry of
	 * ADSP_NOT_AVAILABLE_AUTH_LISTS plus the FIDO and YubiKey headings.
	 */
	public static final String[] LOCAL_USER_NOT_AVAILABLE_AUTH_LISTS = { "adssp.login.tfa.radius_heading",
			"adssp.enrollment.push_notification_auth.heading", "adssp.enrollment.finger_print_auth.heading",
			"adssp.enrollment.qr_code_auth.heading", "adssp.enrollment.totp_auth.heading",
			"adssp.enrollment.saml_idp_auth.heading", "adssp.enrollment.AD_questions",
			"adssp.domain_user.enrollment.smart_card.heading", "adssp.domain.enrollment.azure_nps_mfa.heading",
			"adssp.enrollment.fido_auth.heading", "adssp.domain_user.enrollment.yubikey_auth.heading" };
	/**
	 * Filter option values applied in getColumnDataFilterOptions for the built-in domain on every
	 * column except 2204, 2304 and 2600, which use ADSSP_NOT_AVAILABLE_AUTH_LISTS instead.
	 */
	public static final String[] FILTERS_OPTION_NOT_AVAIL_FOR_ADSSP = { "adssp.mfa.module.enrollment.csv_enrollment",
			"adssp.mfa.module.enrollment.db_enrollment", "adssp.mfa.module.reset_password",
			"adssp.mfa.module.unlock_account ", "adssp.mfa.module.machine_login_mfa", "adssp.mfa.module.vpn_login_mfa",
			"adssp.mfa.module.owa_login_mfa", "adssp.mfa.module.sso_login_mfa", "adssp.mfa.module.unlock_account",
			"adssp.mfa.access_mode.windows_agent", "adssp.mfa.access_mode.mac_agent",
			"adssp.mfa.access_mode.linux_agent", "adssp.mfa.access_mode.ios_napp", "adssp.mfa.access_mode.android_napp",
			"adssp.mfa.access_mode.mobile_site", "adssp.mfa.access_mode.vpn_radiusapp",
			"adssp.mfa.module.machine.uac_mfa", "adssp.mfa.module.machine.rdp_mfa",
			"adssp.mfa.module.machine.rdp_client_mfa", "adssp.mfa.module.machine.unlock_mfa" };
	/**
	 * Authenticator headings applied in getColumnDataFilterOptions for the built-in domain on
	 * columns 2204, 2304 and 2600.
	 */
	public static final String[] ADSSP_NOT_AVAILABLE_AUTH_LISTS = { "adssp.login.tfa.radius_heading",
			"adssp.enrollment.push_notification_auth.heading", "adssp.enrollment.finger_print_auth.heading",
			"adssp.enrollment.qr_code_auth.heading", "adssp.enrollment.totp_auth.heading",
			"adssp.enrollment.saml_idp_auth.heading", "adssp.enrollment.AD_questions",
			"adssp.domain_user.enrollment.smart_card.heading", "adssp.domain.enrollment.azure_nps_mfa.heading" };
	/**
	 * Machine-MFA module values applied to column 2702 of report 137 in
	 * getColumnDataFilterOptions. When that query returns rows, the method then appends a single
	 * adssp.mfa.module.machine.mfa option, so the four separate modules show as one entry.
	 */
	public static final String[] MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS = { "adssp.mfa.module.machine_login_mfa",
			"adssp.mfa.module.machine.uac_mfa", "adssp.mfa.module.machine.rdp_mfa",
			"adssp.mfa.module.machine.unlock_mfa" };

	private static final String OBJECT_GUID = "OBJECT_GUID";
	private static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";

	/**
	 * Builds the JSON for the report page. It parses the request into requestObject, resolves the
	 * domain and the inherit-child-OU flag, and dispatches on the category from getReportCategory
	 * to the audit, enrollment, agent or AD report handler. It then overwrites common keys, adds
	 * UI flags and the description, and, unless the handler path turned it off, the domain and
	 * export settings from setResponseObj. Exceptions from the handlers and from parsing REPORT_ID
	 * are not caught here and reach the caller.
	 */
	public static JSONObject getReportData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestObject = new JSONObject();
		JSONObject reportData = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);

		HttpSession session = request.getSession();
		// Integer.parseInt throws NumberFormatException when REPORT_ID is missing or not numeric.
		// Nothing catches it here, so the caller gets the exception before any handler runs.
		Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
		String reportcategory = getReportCategory(reportId);

		// Turned off for report 112 and for the getEnrolledUsersFromCsv action, which skip
		// setResponseObj at the end.
		boolean setCommonProperties = true;
		String domainName = requestObject.optString("DOMAIN_NAME", "");

		boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
		boolean isInheritChildOUs = false;

		Long loginId = (Long) requestObject.opt("ADMP_SESSION_LOGIN_ID");
		// An empty domain, or an AD domain that is no longer configured, falls back to the login's
		// default domain. Only the local variable changes: requestObject keeps the original
		// DOMAIN_NAME, and that value is what the response echoes later.
		if (domainName.isEmpty()
				|| CommonUtil.isADDomain(domainName) && !DomainHandler.isDomainExist(domainName)) {
			domainName = DomainHandler.getDefaultDomain(loginId);
		}
		// The inherit flag is only looked up for AD domains. For the local-user or built-in domain
		// isInheritChildOUs stays false, so DONT_INHERIT_OUS is sent as true. The flag is written
		// into both the response and requestObject, so the handlers called below can read it.
		if (CommonUtil.isADDomain(domainName)) {
			isInheritChildOUs = isChildOUsInherited(loginId, (long) reportId.intValue(), domainName);
			reportData.put("DONT_INHERIT_OUS", !isInheritChildOUs);
			requestObject.put("DONT_INHERIT_OUS", !isInheritChildOUs);
		}
		if ("AuditReports".equalsIgnoreCase(reportcategory)) {
			// Report 112 gets its whole response from the blocked-users handler and turns off
			// setResponseObj, so its response carries no CONFIGURED_DOMAINS or EXPORT_SETTINGS.
			if (112 == reportId) {
				reportData = BlockedUsersReportHandler.getBlockedUsersData(request, requestObject);
				setCommonProperties = false;
			} else if (AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(String.valueOf(reportId))) {
				reportData = MFATrustReportHandler.getMFATrustUsersData(request, requestObject);
			} else if (120 == reportId) {
				reportData = BlockedUsersHistoryAuditReportHandler.getBlockedUserAuditData(requestObject, false);
			} else {
				// Report 106 is refused until the MIGRATE_IDVF_STATE system parameter holds a
				// value. The thrown exception carries an i18n key as its message and is not caught
				// in this method.
				if (106 == reportId && StringUtil.isEmpty(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"))) {
					throw new Exception("adssp.login.permission_denied_contact_admin");
				}
				reportData = AuditReportHandler.getAuditData(requestObject, false);
			}
		} else if ("EnrollmentReports".equalsIgnoreCase(reportcategory)) {
			// The parsed enrollment request is stored in the session before dispatch, so it is
			// there even when the handler below throws.
			session.setAttribute("ENROLLMENT_REPORT_REQUEST_DATA", requestObject);
			if (107 == reportId) {
				reportData = LicenseReportHandler.getLicensedUsersData(request, requestObject, false);
				reportData.put("LICENSE_INFO", LicenseUtil.getLicenseInfo());
			} else if (109 == reportId) {
				// Report 109 needs the SQA_REPORT action in the caller's role. Without it the
				// response holds only ERROR_MESSAGE with a no-data key plus the common fields
				// added below, and no exception is raised.
				if (!ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.SQA_REPORT)) {
					reportData.put("ERROR_MESSAGE", "adssp.common.text.no_data");
					LOGGER.log(Level.INFO, "Permission Denied to access the security question & answer report.");
				} else {
					reportData = SecurityQAReportHandler.getUsersSecurityQAData(request, requestObject, false);
				}
			} else if (116 == reportId) {
				reportData = OfflineMFAReportHandler.getDeviceEnrollmentData(request, requestObject, false);
			} else if (117 == reportId) {
				reportData = FIDOCredentialsReportHandler.handleReportAction(request, requestObject, false);
			} else {
				reportData = EnrollmentReportHandler.getEnrollmentData(request, requestObject, false);
				String generateAction = requestObject.optString("ACTION");
				// The CSV-enrolled-users action returns a reduced payload, so setResponseObj is
				// skipped for it.
				if (generateAction.equalsIgnoreCase("getEnrolledUsersFromCsv")) {
					setCommonProperties = false;
				}
			}
		} else if ("AgentReports".equalsIgnoreCase(reportcategory)) {
			// Within the agent category, 403 and 404 are read through the audit handler and every
			// other ID through the agent handler.
			if(reportId != 403 && reportId != 404) {
				reportData = AgentReportHandler.getAgentReportData(requestObject, false);
			}
			else {
				reportData = AuditReportHandler.getAuditData(requestObject, false);
			}
		} else if ("ADReports".equalsIgnoreCase(reportcategory)) {
			// AD reports (1, 2, 3 and 308 by getReportCategory) run through the session-held
			// listener in generateADReports, which never throws to this point and returns an empty
			// object on failure.
			reportData = generateADReports(request, requestObject);
		}

		// These puts run after the handler, so they overwrite any value the handler stored under
		// the same keys. setUIFields reads DOMAIN_NAME and IS_LOCAL_USER_DOMAIN back from
		// reportData, so they must be set before that call.
		reportData.put("REPORT_CATEGORY", reportcategory);
		reportData.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME", ""));
		reportData.put("LOGGED_ON_USER_NAME", AuthUtil.getUserCredential().getLoginName());
		reportData.put("LOGIN_USER_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
		reportData.put("IS_LOCAL_USER_DOMAIN", isLocalUserDomain);
		setUIFields(request, reportId, reportcategory, reportData, requestObject);
		// getReportDescription reads the session from requestObject under SESSION. That lookup is
		// outside its try block, so a missing SESSION entry makes this call throw.
		reportData.put("REPORT_DESCRIPTION", getReportDescription(reportId, requestObject));
		reportData.put("REPORT_ID", reportId);
		if (setCommonProperties == true) {
			setResponseObj(request, requestObject, reportData);
		}
		// Written once more at the end so that nothing set by setResponseObj or a handler can
		// change the flag sent to the page.
		reportData.put("DONT_INHERIT_OUS", !isInheritChildOUs);
		return reportData;
	}

	/**
	 * Adds the domain picker list, export settings, selected OUs, mail state, default and selected
	 * domain names and DNs, the admin mail address and the masked audit storage path to
	 * responseObj. All work sits in one try block, so an exception stops filling at that point:
	 * keys already set stay in place and later ones are absent.
	 */
	public static void setResponseObj(HttpServletRequest request, JSONObject requestObj, JSONObject responseObj) {
		try {
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			Long loginId = (Long) requestObj.opt("ADMP_SESSION_LOGIN_ID");
			String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
			// An empty or missing DOMAIN_NAME in the request is replaced by the login's default
			// domain. The result drives SELECTED_DOMAIN_OUS_PROPS below.
			String selectedDomainName = StringUtil.isEmpty(requestObj.optString("DOMAIN_NAME")) ? defaultDomainName
					: requestObj.optString("DOMAIN_NAME");
			JSONArray configuredDomains = DomainHandler.getDomainListObject();
			// Callers that set addSSPDomain get an extra pseudo-domain entry for built-in
			// authentication. Only CLIENT_VALUE is localised; SERVER_VALUE, DOMAIN_NAME and
			// DEFAULT_NAMING_CONTEXT hold the fixed English name that the server side compares
			// against.
			if (requestObj.optBoolean("addSSPDomain", false)) {
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				JSONObject domainProp = new JSONObject();
				domainProp.put("CLIENT_VALUE", rb.getString("adssp.common.text.adssp_authentication"));
				domainProp.put("SERVER_VALUE", "ADSelfService Plus Authentication");
				domainProp.put("DOMAIN_NAME", "ADSelfService Plus Authentication");
				domainProp.put("IS_DEFAULT_DOMAIN", "false");
				domainProp.put("DEFAULT_NAMING_CONTEXT", "ADSelfService Plus Authentication");
				configuredDomains.put(domainProp);
			}
			// Appends the local-user pseudo-domain, identified by the fixed name localusers.domain
			// in every field except the localised CLIENT_VALUE. When both flags are set, the
			// built-in entry comes first and this one last.
			if (requestObj.optBoolean("addLocalUserDomain")) {
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				JSONObject domainProp = new JSONObject();
				domainProp.put("CLIENT_VALUE", rb.getString("adssp.common.text.adssp.local_user_authentication"));
				domainProp.put("SERVER_VALUE", "localusers.domain");
				domainProp.put("DOMAIN_NAME", "localusers.domain");
				domainProp.put("IS_DEFAULT_DOMAIN", "false");
				domainProp.put("DEFAULT_NAMING_CONTEXT", "localusers.domain");
				configuredDomains.put(domainProp);
			}
			responseObj.put("CONFIGURED_DOMAINS", configuredDomains);
			responseObj.put("EXPORT_SETTINGS", ReportExportUtil.getExportSettings("", reportId));
			// getInt throws when REPORT_ID is absent or not numeric. The exception is caught
			// below, which leaves CONFIGURED_DOMAINS and EXPORT_SETTINGS set but no later keys.
			responseObj.put("SELECTED_DOMAIN_OUS_PROPS", RestrictUsersHandler.setSelectedOus(loginId,
					requestObj.getInt("REPORT_ID"), DomainHandler.getDomainListObject(selectedDomainName)));
			responseObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			// SELECTED_DOMAIN is taken from the raw request parameter and falls back through
			// getDefaultDomainName(), which takes no login ID. SELECTED_DOMAIN_DN below falls back
			// to the login's default domain instead.
			String domainName = (request.getParameter("DOMAIN_NAME") != null) ? request.getParameter("DOMAIN_NAME") : "";
			if (domainName.isEmpty()
					|| CommonUtil.isADDomain(domainName) && !DomainHandler.isDomainExist(domainName)) {
				domainName = DomainHandler.getDefaultDomainName();
			}
			responseObj.put("SELECTED_DOMAIN", domainName);

			responseObj.put("SELECTED_DOMAIN_DN",
					DomainHandler.getDomainData("DOMAIN_NAME",
							(request.getParameter("DOMAIN_NAME") != null
									&& !request.getParameter("DOMAIN_NAME").equals(""))
											? request.getParameter("DOMAIN_NAME")
											: defaultDomainName,
							"DEFAULT_NAMING_CONTEXT"));
			responseObj.put("DEFAULT_DOMAIN", defaultDomainName);
			responseObj.put("DEFAULT_DOMAIN_DN",
					DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT"));
			JSONObject mailSettings = MailHandler.getMailSettings();
			String adminMail = "";
			// ADMIN_MAIL_ID stays an empty string when the mail settings carry no such key.
			if (mailSettings.has("ADMIN_MAIL_ID")) {
				adminMail = mailSettings.optString("ADMIN_MAIL_ID", null);
			}
			responseObj.put("ADMIN_MAIL_ID", adminMail);
			// The installation directory is masked before the path goes to the browser.
			// sendReportMail unmasks it when the path comes back as STORAGE_PATH.
			responseObj.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(FileUtil.getFolderPath("audit-data")));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in setResponseObj method :: " + e.getMessage(), e);
		}
	}

	/**
	 * Drives the paged AD reports through an AbstractListener kept in the session under
	 * REPORT_LISTENER. Depending on ACTION it starts a generation (GENERATE with an empty
	 * GENERATION_ID), polls one (GENERATE with any other GENERATION_ID), stops one (STOP), or just
	 * shows the last result (no action). It then reads the current page of rows, the column list,
	 * sort column, generation time and saved input parameters into the response. Session keys
	 * previousReportId and previousDomainName let a change of report or domain reset the listener.
	 */
	private static JSONObject generateADReports(HttpServletRequest request, JSONObject requestObj)
			throws ServletException, IOException {
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = requestObj.optString("DOMAIN_NAME", "");
			// The fallback uses the default domain with no login ID. The DN lookup below still
			// uses requestObj's DOMAIN_NAME as sent, so for an empty domain it asks for "" rather
			// than the fallback name.
			if (domainName.equalsIgnoreCase("")) {
				domainName = DomainHandler.getDefaultDomain();
			}
			// parseInt of a missing REPORT_ID throws NumberFormatException. The outer catch logs
			// it and an empty response is returned.
			Integer reportId = Integer.parseInt(requestObj.optString("REPORT_ID", null));
			Integer previousReportId = (Integer) session.getAttribute("previousReportId");
			String previousDomainName = (String) session.getAttribute("previousDomainName");
			String action = requestObj.optString("ACTION", null) != null ? requestObj.optString("ACTION", null) : "";
			Long generationId = 0L;
			Long time = 0L;
			// The OU selection sent with the request is saved for this login and domain before any
			// listener runs, so a generation started below reads the updated mapping.
			ReportUtil.setReportOUMapping(requestObj, loginId, domainName);
			String domainDN = DomainUtil.getDomainData(requestObj.optString("DOMAIN_NAME", null),
					"DEFAULT_NAMING_CONTEXT");
			String[] domainsDN = new String[] { domainDN };
			// Only the domain DN is passed as the search base list; dnDomainNameMap from
			// getDomainsAndOUs lets the listener map result DNs back to domain names.
			JSONObject domains = DomainHandler.getDomainsAndOUs(loginId, true, domainName);
			requestObj.put("dnDomainNameMap", domains.get("dnDomainNameMap"));
			requestObj.put("domains", domainsDN);
			if (reportId != null && reportId != 0) {
				try {
					// A new listener replaces the session one only when the report or domain
					// differs from the last request in this session. On the first request both
					// previous values are null, so no reset happens here.
					if (((previousReportId != null) && !reportId.equals(previousReportId))
							|| ((previousDomainName != null) && !domainName.equals(previousDomainName))) {
						initializeListener(request);
					}
					AbstractListener listener = (AbstractListener) request.getSession()
							.getAttribute("REPORT_LISTENER");
					if ("GENERATE".equalsIgnoreCase(action)) {
						// Any GENERATION_ID other than the empty string, including an absent
						// parameter, makes this a poll of the running listener. Only an empty
						// value starts a new generation.
						if (!"".equals(request.getParameter("GENERATION_ID"))) {
							listener.setGenerationId(request);
						} else {
							listener = initializeListener(request);
							listener.start(reportId, request, requestObj);
						}
						responseObj.put("GENERATION_ID", listener.getGenerationId());
						responseObj.put("IS_GENERATING", !listener.isCompletedAction());
					} else if (listener != null && "STOP".equalsIgnoreCase(action)) {
						listener.setGenerationId(request);
						listener.stop(request);
						responseObj.put("IS_GENERATING", false);
					} else if (listener == null && action.equalsIgnoreCase("")) {
						listener = initializeListener(request);
					}
					// Rows are loaded only once the listener has a generation ID. A listener that
					// was never started leaves the response without RESULTLIST or COLUMN_LIST.
					if (listener.getGenerationId() != null) {
						generationId = listener.getGenerationId();
						ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
						String nextAction = "showList";
						// setReportRows fills the request attributes RESULT, RECORDS_COUNT and
						// errorMsg that the next lines copy into the response.
						listener.setReportRows(request, requestObj, attributeList, nextAction);
						if (request.getAttribute("errorMsg") != null) {
							responseObj.put("ERROR_MESSAGE", request.getAttribute("errorMsg"));
						}
						responseObj.put("RESULTLIST", (request.getAttribute("RESULT") != null)
								? (ArrayList) request.getAttribute("RESULT") : new ArrayList());
						// While the generation is running, TOTALCOUNT is the listener's live
						// result count. Once complete it is the RECORDS_COUNT attribute, or 0 when
						// setReportRows set none.
						responseObj.put("TOTALCOUNT", (!listener.isCompletedAction()) ? (Object) listener.getResultCount()
								: (request.getAttribute("RECORDS_COUNT") != null)
										? request.getAttribute("RECORDS_COUNT") : (Object) Integer.valueOf(0));
						JSONArray columnList = new JSONArray(attributeList);
						ReportUtil.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), columnList);
						responseObj.put("COLUMN_LIST", columnList);
						int sortColAttId = -1;
						// A request value of -1, or no value, falls back to the listener's default
						// sort column. For example SORT_COLUMN_ATTRIB_ID "15" gives 15, while "-1"
						// gives the ATTRIB_ID from getDefaultSortingObj.
						if (requestObj.has("SORT_COLUMN_ATTRIB_ID")
								&& Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) != -1) {
							sortColAttId = Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null));
						} else {
							JSONObject defSortObj = listener.getDefaultSortingObj(attributeList);
							sortColAttId = Integer.parseInt(defSortObj.optString("ATTRIB_ID", null));
						}
						responseObj.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);

						// CREATION_TIME of the generation row is formatted in the user's time zone
						// and format from requestObj.
						Row r = getGeneratedReportDetails(generationId, loginId);
						time = (Long) r.get("CREATION_TIME");
						String genTime = CommonUtil
								.getLocalizedString(TimeZoneUtil.getTimeInCustomFormat(time, requestObj));
						responseObj.put("GENERATED_TIME", genTime);
						responseObj.put("INPUT_PARAMS", getReportParams(listener.getGenerationId()));
						// The whole request is kept in the session as REPORT_BEAN for later calls
						// that need the last query.
						session.setAttribute("REPORT_BEAN", requestObj);
					}
					// These are written only when the inner block finishes without an exception,
					// so a failed request leaves the earlier values and the next request compares
					// against them.
					session.setAttribute("previousReportId", reportId);
					session.setAttribute("previousDomainName", domainName);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in generateADReports method :: " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in generateADReports method :: " + e.getMessage(), e);
		}
		return responseObj;
	}

		/**
		 * Runs the scheduled audit and agent reports listed in SCHEDULED_REPORT_IDS and skips IDs
		 * of every other category. For each report it copies its input parameters onto props, sets
		 * the audit time window, and runs a fresh listener's exportSSPReports, either once
		 * (user-attempt reports) or once per domain in DOMAIN_VS_OUS. IS_REPORT_AVAILABLE is
		 * written to props only when at least one export returned true; callers must read its
		 * absence as false. Exceptions end the whole run and are logged.
		 */
		public static void executeAuditReport(JSONObject props)
		{
			try
			{
				Boolean isRepAvail = false; 
				JSONObject inputs = props.optJSONObject("inputParams");
				JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
				for(int i=0; i<reportIds.length(); i++)
				{
					// optInt gives 0 for an entry that is not a number; getReportCategory maps 0
					// to EnrollmentReports, so such an entry is skipped.
					int reportId = reportIds.optInt(i);
					String reportcategory = getReportCategory(reportId);
					if(reportcategory.equalsIgnoreCase("AuditReports") || "AgentReports".equalsIgnoreCase(reportcategory)) {
						props.put("REPORT_ID", String.valueOf(reportId));
						ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
						// MFA-trust and agent-installation reports have no time window. Every
						// other report gets FROM_TIME and TO_TIME from the AUDIT_DAYS input, which
						// must be present as a string in inputParams.
						if(!AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(String.valueOf(reportId)) && !LogonAgentConstants.AGENT_INSTALLATION_REPORT_IDS.contains(String.valueOf(reportId))) {
							JSONObject periods=SchedulerUtil.getDurationPeriod((String)inputs.get("AUDIT_DAYS") );
							props.put("FROM_TIME", (Object)periods.get("FROM_TIME"));
							props.put("TO_TIME", (Object)periods.get("TO_TIME"));
						}
						// User-attempt reports run once over all domains, using whatever
						// DOMAIN_NAME and OU_LIST props already hold; the other reports run once
						// per domain entry.
						if(AuditMgmtUtil.USER_ATTEMPTS_IDS.contains(Integer.valueOf(reportId).toString())){
							ReportTaskInterface listener = getListener(reportId);
							Boolean isRepExported = listener.exportSSPReports(props);
							// isRepAvail only ever changes from false to true: once any export
							// returns true it stays true for the rest of the run.
							if (!isRepAvail) {
								isRepAvail = isRepExported;
							}
							listener.shutDownQueue();							
						}
						else {
							JSONObject domains=props.getJSONObject("DOMAIN_VS_OUS");
							Iterator itr = domains.keys(); 
							while(itr.hasNext()){
								String domainName=(String)itr.next();
								// The OU list is placed on props as OU_LIST, and DOMAIN_NAME is
								// overwritten for each domain, so the last domain's values remain
								// on props after the loop.
								ArrayList conList=(ArrayList)domains.get(domainName);
								props.put("DOMAIN_NAME",domainName);
								props.put("OU_LIST", conList);
								// A domain listed in DOMAIN_VS_DONT_INHERIT_OUS gets
								// INHERIT_CHILD_OUS set to false on props before its export.
								if (props.has("DOMAIN_VS_DONT_INHERIT_OUS") && JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName)) {
									props.put("INHERIT_CHILD_OUS", false);
								}					
								// Each domain gets its own listener instance, and its queue is
								// shut down right after the export.
								ReportTaskInterface listener = getListener(reportId);
								Boolean isRepExported = listener.exportSSPReports(props);
								if (!isRepAvail) {
									isRepAvail = isRepExported;
								}
								listener.shutDownQueue();			
							}	
						}				
					}
				}
				if (isRepAvail) {
					props.put("IS_REPORT_AVAILABLE",isRepAvail);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in executeAuditReport method :: "+e.getMessage(),e);
			}	
		}

		/**
		 * Runs every ID in SCHEDULED_REPORT_IDS through its listener once, without a category
		 * filter, input parameters or a domain loop. Entries must be Integer objects, because
		 * get(i) is cast directly. IS_REPORT_AVAILABLE follows the same true-only rule as
		 * executeAuditReport.
		 */
		public static void executeLogonAgentScheduleAuditReport(JSONObject props) {
	        try {
		        Boolean isRepAvail = false;
	            JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
	            for (int i = 0; i < reportIds.length(); i++) {
	                int reportId = (Integer) reportIds.get(i);
	                props.put("REPORT_ID", Integer.valueOf(reportId).toString());
	                ReportTaskInterface listener = getListener(reportId);
					Boolean isRepExported = listener.exportSSPReports(props);
					if (!isRepAvail) {
						isRepAvail = isRepExported;
					}
					listener.shutDownQueue();
	            }
				if (isRepAvail) {
					props.put("IS_REPORT_AVAILABLE", isRepAvail);
				}
	        } catch (Exception e) {
	            LOGGER.log(Level.SEVERE, "Exception in executeLogonAgentScheduleAuditReport method :: " + e.getMessage(), e);
	        }
	    }

		/**
		 * Runs the scheduled enrollment reports listed in SCHEDULED_REPORT_IDS once per domain in
		 * DOMAIN_VS_OUS and skips IDs of other categories. Report 109 is skipped for a scheduler
		 * whose LOGIN_ID is not the default admin and whose roles lack the SQA_REPORT action.
		 * IS_REPORT_AVAILABLE follows the same true-only rule as executeAuditReport.
		 */
		public static void executeEnrollReport(JSONObject props)
		{
			try
			{
				Boolean isRepAvail = false; 

				JSONObject inputs = (JSONObject) props.get("inputParams");
				JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
				for(int i=0; i<reportIds.length(); i++)
				{
					// Entries are cast to Integer, so IDs stored as Long or String in the array
					// make the cast fail and end the whole run in the catch below.
					int reportId = (Integer) reportIds.get(i);
					String reportcategory = getReportCategory(reportId);
					if(reportcategory.equalsIgnoreCase("EnrollmentReports")) {
						Long loginId = props.getLong("LOGIN_ID");

						// The permission check resolves the scheduler's roles to action IDs each
						// time report 109 comes up in the list.
						if (reportId == 109 && !ADSSPRoleHandler.isDefaultAdmin(loginId)) {
							ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
							ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
							if (!actions.contains(TechnicianHandler.SQA_REPORT)) {
								continue;
							}
						}

						ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
					    props.put("REPORT_ID", Integer.valueOf(reportId).toString());
					    // Report 104 is always exported with both fully and partially enrolled
					    // users selected, whatever the schedule's inputs asked for.
					    if("104".equals(Integer.toString(reportId))) {
					    	props.put("SELECT_FULLY_ENROLLED_USERS", true);
					    	props.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
					    }
						JSONObject domains=props.getJSONObject("DOMAIN_VS_OUS");
						Iterator itr = domains.keys(); 
						while(itr.hasNext()){
							String domainName=(String)itr.next();
							ArrayList conList=(ArrayList)domains.get(domainName);
							props.put("DOMAIN_NAME",domainName);
							props.put("OU_LIST", conList);
							ReportTaskInterface listener = getListener(reportId);
							Boolean isRepExported = listener.exportSSPReports(props);
							if (!isRepAvail) {
								isRepAvail = isRepExported;
							}
							listener.shutDownQueue();			
						}	
					}
				}
				if (isRepAvail) {
					props.put("IS_REPORT_AVAILABLE",isRepAvail);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in executeEnrollReport method :: "+e.getMessage(),e);
			}	
		}

		/**
		 * Refreshes the default report set (1, 2, 3) for one domain with the given login.
		 */
		public static void executeDomainReports(String domain, Long loginId) {
			executeDomainReports(domain, loginId, reportIds);
		}

		/**
		 * Builds a props object for executeReport and runs it. SCHEDULE_ID -1 stops executeReport
		 * from updating a schedule status, and UpdateDashBoard "true" makes it run as a dashboard
		 * update that stores result counts in ADSMHomeProps. org.json wraps the ArrayList as a
		 * JSONArray and the Hashtable as a JSONObject, which is the form executeReport reads back.
		 * loginId is not passed on; executeReport uses login 1 for its lookups.
		 */
		public static void executeDomainReports(String domain, Long loginId, int[] reportIds) {
			try {
				JSONObject props = new JSONObject();
				props.put("SCHEDULE_ID", new Long(-1)); //Default -1 --- When not executed during schedule.
				ArrayList repIds = new ArrayList();
				for(int rId: reportIds){
					repIds.add(rId);
				}
				props.put("SCHEDULED_REPORT_IDS", repIds);
				JSONObject domains = DomainUtil.getContainersForExecuteReport(domain);
				// putOpt skips a null value, so when getContainersForExecuteReport returns null,
				// DOMAIN_VS_OUS is absent and executeReport fails when it builds the domain list
				// from it.
				props.putOpt("DOMAIN_VS_OUS", domains);
				Hashtable inputs = new Hashtable();
				inputs.put("UpdateDashBoard", "true");
				props.put("inputParams", inputs);
				executeReport(props);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in executeDomainReports method :: " + e.getMessage(), e);
				
			}
		}

		/**
		 * Builds a ReportTaskInterface from the CLASS_NAME column of the report's ADSMReports row
		 * by reflection and initialises it with that row. Returns null when the row is missing,
		 * the class cannot be loaded, or it does not implement the interface; the cause is only
		 * logged.
		 */
		private static ReportTaskInterface getListener(int reportId)
		{
			ReportTaskInterface listener = null;
			try
			{
				DataObject obj = getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String) r.get("CLASS_NAME");		
				String reportName = (String) r.get("REPORT_NAME");
				Class classToInvoke = Class.forName(className.trim());
				listener = (ReportTaskInterface) classToInvoke.newInstance();
				listener.init( r);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in getListener method :: "+e.getMessage(),e);
			}
			return listener;
		}

		/**
		 * Creates the AbstractListener named in the ADSMReports row for the request's REPORT_ID,
		 * initialises it with the request and row, and stores it in the session as
		 * REPORT_LISTENER, replacing any earlier listener. Returns null on failure; in that case
		 * the session attribute is left unchanged.
		 */
		public static AbstractListener initializeListener(HttpServletRequest request) throws Exception
		{
			try
			{
				Integer reportId=Integer.parseInt(request.getParameter("REPORT_ID"));
				DataObject dO = getReportDetails(reportId);
				Row row = dO.getFirstRow("ADSMReports");
				String className = (String) row.get("CLASS_NAME");
				Class classToInvoke = Class.forName(className.trim());
				AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
				listener.init(request,row);
				request.getSession().setAttribute("REPORT_LISTENER",listener);
				return listener;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in initializeListener method :: "+e.getMessage(),e);
			}
			return null;
		}

		/**
		 * Returns the earlier audit rows that match one grid row, sent as the RECORD_DATA JSON.
		 * The audit category type of REPORT_ID decides which fields of the row are copied into
		 * moreRowProps as match keys before AuditReportHandler runs the lookup.
		 * BLOCKED_USERS_HISTORY is handed over whole to its own handler. An unknown non-empty type
		 * falls to the last branch, and an empty type returns an empty array without a query. A
		 * malformed RECORD_DATA makes the JSONObject constructor throw to the caller.
		 */
		public static JSONArray getPreviousAttempts(HttpServletRequest request,HttpServletResponse response) throws Exception {
			JSONObject requestObject = new JSONObject(request.getParameter("RECORD_DATA"));
			String reportId = String.valueOf(request.getParameter("REPORT_ID"));
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// The session login is added only when present, so the audit lookup can scope to the
			// technician.
			if(loginId!=null) {
				requestObject.put("ADMP_SESSION_LOGIN_ID",loginId);
			}
			Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
			requestObject.put("LOCALE", locale);
			String reportType = AuditReportHandler.getAuditCategoryType(reportId);
			if (!reportType.equalsIgnoreCase("")) {
				Properties moreRowProps = new Properties();
				if ("USER_ATTEMPTS".equalsIgnoreCase(reportType))
				{
					// Names come back HTML-escaped in the record data and are unescaped before
					// they are used as match values.
					moreRowProps.put("LOGIN_NAME",StringUtil.htmlUnescape(requestObject.optString("LOGIN_NAME")));
					moreRowProps.put("DOMAIN_NAME",requestObject.optString("DOMAIN_NAME"));
					moreRowProps.put("HOST",requestObject.optString("HOST"));
					moreRowProps.put("IP",requestObject.optString("IP"));
					moreRowProps.put("AUDIT_TYPE", requestObject.optString("TYPE"));
					moreRowProps.put("POLICY_NAME", requestObject.optString("POLICY_NAME"));
					moreRowProps.put("CA_RULE_NAME", requestObject.optString("CA_RULE_NAME"));
				}
				else if (reportType.equalsIgnoreCase("NOTIFICATION")) {
					moreRowProps.put("ACTION_NAME", requestObject.optString("ACTION_NAME"));
					moreRowProps.put("NOTIFICATION_TYPE",requestObject.optString("NOTIFICATION_TYPE"));
					moreRowProps.put("NAME",StringUtil.htmlUnescape(requestObject.optString("NAME")));
					moreRowProps.put("DOMAIN_NAME",requestObject.optString("DOMAIN_NAME"));
					String scheduleName = requestObject.optString("SCHEDULE_NAME");
					String notificationCategory = requestObject.optString("NOTIFICATION_CATEGORY");
					// A "-" placeholder for schedule name or category is turned into the empty
					// string before matching.
					moreRowProps.put("SCHEDULE_NAME", "-".equalsIgnoreCase(scheduleName)?"":scheduleName);
					moreRowProps.put("NOTIFICATION_CATEGORY", "-".equalsIgnoreCase(notificationCategory)?"":notificationCategory);
				}
				else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType) || "MFA_USAGE".equalsIgnoreCase(reportType)) {
					moreRowProps.put("NAME", requestObject.optString("NAME"));
					moreRowProps.put("ACCESS_HOST_NAME", requestObject.optString("ACCESS_HOST_NAME"));
					moreRowProps.put("ACCESS_IP", requestObject.optString("ACCESS_IP",""));
					moreRowProps.put("AUTHENTICATOR_CONFIG_NAME", requestObject.optString("AUTHENTICATOR_CONFIG_NAME"));
					moreRowProps.put("ACCESS_MODE_DISPLAY_NAME", requestObject.optString("ACCESS_MODE_DISPLAY_NAME"));
					moreRowProps.put("MODULE_DISPLAY_NAME", requestObject.optString("MODULE_DISPLAY_NAME"));
				}
				else if (reportType.equalsIgnoreCase("APPLICATION_ACCESS")) {
					moreRowProps.put("NAME", requestObject.optString("NAME"));
					moreRowProps.put("POLICY_NAME", requestObject.optString("POLICY_NAME"));
					moreRowProps.put("APPLICATION_NAME", requestObject.optString("APPLICATION_NAME"));
					moreRowProps.put("HOST", requestObject.optString("HOST"));
					moreRowProps.put("MODULE", requestObject.optString("MODULE"));
					// IS_IDP_INITIATED becomes a Boolean that is true only when the row shows the
					// IdP-initiated SSO key, and false for any other or missing value.
					moreRowProps.put("IS_IDP_INITIATED", requestObject.optString("IS_IDP_INITIATED").equalsIgnoreCase("idm.iamapps.custom.saml.idp_sso"));
					moreRowProps.put("IP", requestObject.optString("IP"));
				}else if (reportType.equalsIgnoreCase("USER_PROVISIONING")) {
					moreRowProps.put("NAME", requestObject.optString("NAME"));
					moreRowProps.put("POLICY_NAME", requestObject.optString("POLICY_NAME"));
					moreRowProps.put("APPLICATION_NAME", requestObject.optString("APPLICATION_NAME"));
					moreRowProps.put("HOST", requestObject.optString("HOST"));
					moreRowProps.put("IP", requestObject.optString("IP"));
				}
				else if (reportType.equalsIgnoreCase("BLOCKED_USERS_HISTORY")) {
					return BlockedUsersHistoryAuditReportHandler.getPreviousAttempts(requestObject);
				}
				else {
					// Every type not named above matches on login and user IDs, host, IP and the
					// audit TYPE.
					moreRowProps.put("LOGIN_ID",requestObject.optString("LOGIN_ID"));
					moreRowProps.put("USER_ID",requestObject.optString("USER_ID"));
					moreRowProps.put("HOST",requestObject.optString("HOST"));
					moreRowProps.put("IP",requestObject.optString("IP"));
					moreRowProps.put("AUDIT_TYPE", requestObject.optString("TYPE"));	
				}
				JSONArray mergedJsonObject = AuditReportHandler.getPreviousAttempts(moreRowProps,reportType,requestObject);
				return mergedJsonObject;
			}
			return new JSONArray();
		}

		/** 
		 * 
		 * @param loginId - ID of the technician configured reports
		 * @param reportId - Report ID of the configured report
		 * @param domainOUList - The domains and its list of OUs of the report
		 * @param inheritChildOu - Whether child OUs inherit the selection
		 */
		public static void updateUserVsReportOUMapping(Long loginId, int reportId, JSONObject domainOUList, boolean inheritChildOu) {
			// Replaces the technician's saved OU selection for one report in each domain named in
			// domainOUList. It first deletes every SSPReportOUMapping row for those domains, that
			// login and that report, then adds one row per distinct OU DN. Each row also stores
			// the SHA-512 hex digest of the DN from Apache Commons Codec. Finally the
			// inherit-child-OU flag is saved through updateReportOUInheritMapping.
			try {
				String tableName = "SSPReportOUMapping";
				ArrayList domains = new ArrayList();
				// Report IDs in this range are stored under report 306.
				if (reportId > 300 && reportId <= 309) {
					// For example report 303 is saved as 306. This range runs up to and including
					// 309, while removeUserVsReportOUMapping folds only up to 308 and
					// getUserVsReportOUMapping only 301 to 304.
					reportId = 306;
				}
				DataObject dataObj = DBUtil.getPersistence().constructDataObject();
				Iterator<String> keys = domainOUList.keys();
				String domainName = null;
				while (keys.hasNext()) {
					String key = keys.next();
					domainName = key;
					domains.add(key);
					JSONObject domainSelectedOus = domainOUList.getJSONObject(key);
					// OU_DN_LIST is read from each domain's object; the HashSet drops duplicate
					// DNs, so ["OU=A", "OU=A", "OU=B"] produces two rows in unspecified order.
					JSONArray ouArray = domainSelectedOus.optJSONArray("OU_DN_LIST");
					ArrayList ouList = CommonUtil.jsonArrayToArrayList(ouArray);
					HashSet<String> ouSet=new HashSet<String>(ouList); 
					for (String ouDN: ouSet) {
						Row r = new Row(tableName);
						r.set("LOGIN_ID", loginId);
						r.set("REPORT_ID", reportId);
						r.set("DOMAIN_NAME", key);
						r.set("OU_DN", ouDN);
						r.set("OU_DN_HASH", DigestUtils.sha512Hex(ouDN));
						dataObj.addRow(r);
					}
				}

				// The delete covers only the domains that appear in domainOUList, so saved
				// selections for other domains stay untouched.
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domains.toArray(new String[domains.size()]), 8);
				c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
				LOGGER.log(Level.FINE, "Deleting rows with Criteria : " + c);
				DBUtil.getPersistence().delete(c);
				DBUtil.getPersistence().update(dataObj);
				// domainName holds the last key the loop visited, so the inherit flag is written
				// for that one domain; with an empty domainOUList it is null.
				updateReportOUInheritMapping(loginId, (long) reportId, domainName, inheritChildOu);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred in updateUserVsReportOUMapping method :", e);
			}
		}

		/** 
		 * 
		 * @param loginId - ID of the technician configured reports
		 * @param reportId - Report ID of the configured reports
		 * @param domainName - Domain name of the report to be deleted
		 * @param toBeRemoveOUDN - OU DN whose mapping is to be removed
		 * @param removeAll - True indicates removal needed of the entire mapped values of report.
		 */
		public static void removeUserVsReportOUMapping(Long loginId, int reportId, String domainName, String toBeRemoveOUDN, boolean removeAll) {
			// Deletes saved OU rows for one login, report and domain: every row when removeAll is
			// true, or only the row whose OU_DN equals toBeRemoveOUDN. Report IDs 301 to 308 are
			// stored under 306 and map to it here too.
			try {
				String tableName = "SSPReportOUMapping";				
				// Report IDs in this range are stored under report 306.
				if (reportId > 300 && reportId < 309) {
					reportId = 306;
				}
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
				c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
				if (!removeAll) {
					c = c.and(Column.getColumn(tableName, "OU_DN"), toBeRemoveOUDN, 0);
				}
				LOGGER.log(Level.FINE, "Deleting rows with Criteria : " + c);
				DBUtil.getPersistence().delete(c);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in removeUserVsReportOUMapping method :: " + e.getMessage(), e);
			}
		}

		/**
		 * Returns the OUs mapped to the given report for each configured domain.
		 * 
		 * @param reportId - Report Id of the config report about to be displayed
		 * @param configuredDomains - The configured domains, each holding a DOMAIN_NAME
		 * @return JSONObject - Domain name vs the OU DNs mapped to the given report ID
		 */
		public static JSONObject getReportDomainOus(int reportId, JSONArray configuredDomains) {
			// Returns, for each configured domain, its saved OU DNs for the current credential's
			// login and this report, in canonical-name order. Every domain with a DOMAIN_NAME gets
			// a key: domains with no saved OUs map to an empty list, so the page can tell "none
			// saved" from "domain missing". org.json wraps the values() collection as a JSONArray.
			// An exception stops the loop and returns the domains done so far.
			JSONObject selectedDomainOus = new JSONObject();
			try {
				Long loginId = AuthUtil.getUserCredential().getLoginId();
				for (int i = 0; i < configuredDomains.length(); i++) {
					JSONObject domainProp = configuredDomains.getJSONObject(i);
					String domainName = domainProp.optString("DOMAIN_NAME", null);
					HashMap<String, String> ouListMap = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);
					if (!ouListMap.isEmpty()) {
						selectedDomainOus.put(domainName, ouListMap.values());
					} else {
						selectedDomainOus.put(domainName, new ArrayList());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in getReportDomainOus method :: " + e.getMessage(), e);
			}
			return selectedDomainOus;
		}

		/**
		 * Returns the OUs mapped to the report for the given domain.
		 *  
		 * @param loginId - ID of the technician configured OU reports
		 * @param reportId - Report ID of the report
		 * @param domainName - Domain name of the report
		 * @return HashMap<String, String> - OU ObjectGUID & OU DN Map for the given domain and report ID
		 */
		public static HashMap<String, String> getUserVsReportOUMapping(Long loginId, int reportId, String domainName) {
			// Returns the saved OUs for one login, report and domain as objectGUID to DN in
			// canonical-name order. A second query adds the domain root when its own DN is among
			// the saved rows. The LinkedHashMap keeps the query's sort order and puts the root
			// last; a repeated GUID keeps its first position with the newer DN. On failure the
			// entries read so far are returned, and the connection and data set are always closed.
			LinkedHashMap<String, String> ouMap = new LinkedHashMap<>();
			Connection connection = null;
			DataSet dataSet = null;
			try {
				// Only IDs 301 to 304 are read from 306 here; other IDs in the 300 range are read
				// under their own number.
				if (reportId > 300 && reportId < 305) {
					reportId = 306;
				}
				// Mapped OUs joined with their OU details, sorted by canonical name.
				String tableName = "SSPReportOUMapping";
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				// Saved DNs are matched to ADSMOUDetails on DN and domain, so a saved DN with no
				// OU detail row is not returned by this query; the domain-root query below covers
				// the root DN.
				Join join = new Join(Table.getTable(tableName), Table.getTable("ADSMOUDetails"),
						new String[] { "OU_DN", "DOMAIN_NAME" },
						new String[] { "DISTINGUISHED_NAME", "DOMAIN_NAME" }, 2);
				query.addJoin(join);
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
				c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
				query.setCriteria(c);
				query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "CANONICAL_NAME"), true));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					ouMap.put((String) dataSet.getValue("OBJECT_GUID"), (String) dataSet.getValue("DISTINGUISHED_NAME"));
				}
				
				// Adds the domain root itself when it is mapped to the report.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMDomainGeneralDetails"));
				// The same criteria c is reused, and it names SSPReportOUMapping columns; the join
				// brings that table into this query so those columns resolve. Only the first
				// matching root row is added.
				join = new Join(Table.getTable("ADSMDomainGeneralDetails"), Table.getTable(tableName), new String[] {"DISTINGUISHED_NAME"}, new String[] {"OU_DN"}, 2);
				selectQuery.addJoin(join);
				selectQuery.setCriteria(c);
				selectQuery.addSelectColumn(Column.getColumn("ADSMDomainGeneralDetails", "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMDomainGeneralDetails", "DISTINGUISHED_NAME"));
				DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ADSMDomainGeneralDetails");
					ouMap.put((String)row.get("OBJECT_GUID"), (String)row.get("DISTINGUISHED_NAME"));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in getUserVsReportOUMapping method :: " + e.getMessage(), e);
			} finally {
				DBUtil.closeQuietly(connection, dataSet);
			}

			return ouMap;
		}

   /**
    * Runs scheduled or dashboard AD reports and their follow-ups. For each report ID it builds the
    * listener, then for each domain works out the containers (OU selection, groups as a memberOf
    * filter, or the default admin's saved OUs) and runs executeTask. After that it optionally
    * notifies users, collects managers, restricts users, exports for the admin and exports per
    * manager. Manager mails for reports 2 to 5 are sent after all reports, one per manager, and
    * the admin summary mail last. Returns domain name to the last generation ID, and writes
    * IS_REPORT_AVAILABLE to props when any export produced a file.
    */
   public static Hashtable executeReport(JSONObject props)
    {
        Hashtable result = new Hashtable();
        try
        {
            Boolean isRepAvail = false;
            JSONObject mgrPrevProp = new JSONObject();
            JSONArray reportIds = props.getJSONArray("SCHEDULED_REPORT_IDS");
            Long scheduleId = (Long) props.get("SCHEDULE_ID");
            JSONObject inputs = props.getJSONObject("inputParams");
            String filePath = props.optString("STORAGE_PATH");
            // Dashboard mode applies when inputs is null or UpdateDashBoard is the string "true".
            // In that mode result counts and schedule status are saved, and the admin and manager
            // exports below are skipped.
            boolean isDashUpdater = (inputs ==null || (inputs.has("UpdateDashBoard")) && "true".equals(inputs.get("UpdateDashBoard")));
            String fileFormat = "";
            String attachType = "";
            // Listener classes used for each report id in the free tool edition
            JSONObject jsonObj = new JSONObject();
            // In the free tool build these class names replace the ADSMReports CLASS_NAME. Only
            // IDs 1 to 5 have an entry, so any other ID gets a null class name.
            jsonObj.put("1", "com.calvodex.adssp.server.reports.listener.LockedOutUsersListener");
            jsonObj.put("2", "com.calvodex.adssp.server.reports.listener.SoonToPasswordExpireListener");
            jsonObj.put("3", "com.calvodex.adssp.server.reports.listener.PwdExpiredUsersListener");
            jsonObj.put("4", "com.calvodex.adssp.server.reports.listener.SoonToExpireListener");
            jsonObj.put("5", "com.calvodex.adssp.server.reports.listener.ExpiredUsersListener");
            // NOTIFY_ADMIN and NOTIFY_MANAGER come from inputParams first, then from props, and
            // default to "false". They are compared as strings, so only the exact text "true"
            // turns them on.
            String notifyAdmin = inputs.optString("NOTIFY_ADMIN", null);            
            if(notifyAdmin == null)
            {
                notifyAdmin = props.has("NOTIFY_ADMIN") ? props.optString("NOTIFY_ADMIN", null) : "false"; //NO I18N
            }
            String notifyManager = inputs.optString("NOTIFY_MANAGER", null);
            if(notifyManager == null)
            {
                notifyManager = props.has("NOTIFY_MANAGER") ? props.optString("NOTIFY_MANAGER", null) : "false"; //NO I18N
            }
            // One UUID is used for every report and domain in this run. mailToUser reads it from
            // props as UNIQUE_GENERATION_ID, and it is saved with the schedule's last run time.
            String uuid = UUID.randomUUID().toString();
            props.put("UNIQUE_GENERATION_ID", uuid);
            // dir is shared across reports and domains: the first admin export creates it and
            // saves it as DIRECTORY_PATH. The manager block below reassigns it for each manager,
            // and resets it to "" first.
            String dir = props.has("DIRECTORY_PATH") ? props.optString("DIRECTORY_PATH", "") : ""; //NO I18N
            ArrayList repNames = new ArrayList();
            
            for(int i=0;i<reportIds.length();i++)
            {
                int reportId = (Integer)reportIds.get(i);
                JSONArray domainList = (JSONArray)props.optJSONArray("SCHEDULED_DOMAINS");
                JSONObject domainVsOus = (JSONObject)props.optJSONObject("DOMAIN_VS_OUS");
                JSONObject domainVsGroups = (JSONObject)props.optJSONObject("DOMAIN_VS_GROUPS");
                JSONObject domainVsComputers = props.optJSONObject("DOMAIN_VS_COMPDETAILS");
                JSONArray domainVsDontInheritOUs = props.optJSONArray("DOMAIN_VS_DONT_INHERIT_OUS");
                // Manager data collected for the previous report is dropped, so each report starts
                // with an empty manager map.
                if(props.has("notifyMgrProps")) //No I18N
                {
                    props.remove("notifyMgrProps");
                }
                // Copies the report's saved input parameters onto props and inputs before anything
                // else reads them, so each report starts from its own settings.
                ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String)r.get("CLASS_NAME");                
                Boolean isFreeTool = LicenseUtil.isFreeToolModule();
                if(isFreeTool)
                {
                    String repId = Integer.toString(reportId);
                    className = jsonObj.optString(repId, null);
                }
                String reportName = (String)r.get("REPORT_NAME");
                Class classToInvoke = Class.forName(className.trim());
                ReportTaskInterface listener = (ReportTaskInterface)classToInvoke.newInstance();
                listener.init(r);
                repNames.add(reportName);
                // Without SCHEDULED_DOMAINS the run covers every key of DOMAIN_VS_OUS; the list
                // built here is local to this report.
                if (domainList == null || domainList.length() == 0)
                {
                    domainList = new JSONArray();
                    Iterator it = domainVsOus.keys();
                    while (it.hasNext())
                    {
                        domainList.put((String) it.next());
                    }
                }
                for(int k=0,domainListSize=domainList.length();k<domainListSize;k++)
                {
                    String domainDN="";
                    String domainName = (String)domainList.getString(k);
                    if(isDashUpdater)
                    {
                        domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                    }
                    // The dnDomainNameMap key is passed over rather than run as a domain.
                    if("dnDomainNameMap".equals(domainName))
                    {
                        continue;
                    }
                    JSONObject dnDomainNameMap = new JSONObject();
                    // conList points at the same list object stored in domainVsOus, so adding
                    // "memberOf" or replacing its contents below also changes the stored selection
                    // that later reports see.
                    ArrayList conList = new ArrayList();
                    if(domainVsOus != null && domainVsOus.has(domainName)){
                        conList = (ArrayList)domainVsOus.opt(domainName);
                    }
                    // Selected groups are turned into their DN_STRING values from the domain's
                    // group table. When any are found, "memberOf" is added as a pseudo container
                    // and a searchFilters entry limits the search to members of those groups under
                    // the domain DN. The searchFilters entry stays in inputs for later domains and
                    // reports in this run unless another group selection replaces it.
                    if(domainVsGroups != null && domainVsGroups.has(domainName)){
                        ArrayList itemList = (ArrayList)domainVsGroups.get(domainName);
                        if("".equals(domainDN))
                        {
                            domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                        }
                        List<String> grpDNList = new ArrayList<String>();
                        String table = DomainUtil.getDomainGroupTableName(domainName);
                        Criteria crit = new Criteria(Column.getColumn(table,"OBJECT_GUID"),itemList.toArray(new String[itemList.size()]),8);
                        DataObject grpDO = DBUtil.getPersistence().get(table, crit);
                        if(!grpDO.isEmpty()){
                            grpDNList = new ArrayList<String>();
                            Iterator grpIterator = grpDO.getRows(table);
                            while(grpIterator.hasNext()){
                                Row grpRow = (Row)grpIterator.next();
                                grpDNList.add((String)grpRow.get("DN_STRING"));
                            }
                        }
                    	if(grpDNList.size()>0)
                        {
                            conList.add("memberOf");
                            dnDomainNameMap.put(domainDN, domainName);
                            Properties grpProps = new Properties();
                            grpProps.setProperty("containerDN", domainDN);
                            grpProps.put("filterValues",grpDNList);
                            Properties searchFilters = new Properties();
                            searchFilters.put("memberOf", grpProps);
                            inputs.put("searchFilters", searchFilters);
                        }
                    }
                    // In dashboard mode, or when the only selected container is the domain DN, the
                    // containers are replaced by the OUs saved for login 1 on this report and
                    // domain, provided any are saved. A copy of the original list is stored back
                    // into domainVsOus, because conList itself is cleared and refilled. For
                    // example, conList [DC=x] with saved OUs {g1: OU=A,DC=x} runs on [OU=A,DC=x]
                    // while domainVsOus keeps [DC=x].
                    if(isDashUpdater || (conList.size() == 1 && conList.contains(domainDN))){
                        HashMap<String,String> techOuListMap = getUserVsReportOUMapping(1L,reportId,domainName);
                        if(!techOuListMap.isEmpty())
                        {
                            ArrayList<String> techOuList = new ArrayList<String>(techOuListMap.values());
                            ArrayList cloneConList = new ArrayList();
                            cloneConList.addAll(conList);
                            conList.clear();
                            conList.addAll(techOuList);
                            domainVsOus.putOpt(domainName, cloneConList);
                        }
                    }
                    // COMPUTER_LIST holds the OBJECT_NAME of each selected computer for this
                    // domain; otherwise it is reset to an empty list, so a previous domain's
                    // computers are not reused.
                    if(domainVsComputers != null && domainVsComputers.has(domainName))
                    {
                        ArrayList detailsList = (ArrayList)domainVsComputers.get(domainName);
                        if(detailsList != null){
                            List<String> compList = new ArrayList<String>();
                            for(int m=0;m<detailsList.size();m++){
                                JSONObject compDetail = (JSONObject) detailsList.get(m);
                                compList.add(compDetail.optString("OBJECT_NAME", null));
                            }
                            inputs.put("COMPUTER_LIST", compList);
                        }
                    }
                    else {
                        inputs.put("COMPUTER_LIST", new ArrayList());
                    }
                    // Each container DN is mapped to this domain so the listener can attribute
                    // results. With the memberOf pseudo container, the key "memberOf" is mapped as
                    // well.
                    for(int j=0;j<conList.size();j++) {
                        dnDomainNameMap.put((String)conList.get(j), domainName);
                    }
                    if (domainVsDontInheritOUs != null && domainVsDontInheritOUs.length() > 0) 
                    {
                        inputs.put("DOMAIN_VS_DONT_INHERIT_OUS", domainVsDontInheritOUs);
                    }
                    inputs.put("REPORT_NAME", reportName);
                    inputs.put("DOMAIN_NAME", domainName);
                    
                    // executeTask runs the search and stores the results. The generation ID,
                    // matched GUIDs and result count are read from the listener right after it,
                    // and every later step in this domain works from them.
                    listener.executeTask(conList, dnDomainNameMap, inputs);
                    Long generationId = listener.getGenerationId();
                    ArrayList guidList = listener.getGuidList();
                    Integer resultCount = listener.getResultCount();
                    // Schedule status is written only for a real schedule, that is when
                    // SCHEDULE_ID is not -1. The count is saved under the report name in
                    // ADSMHomeProps only when the listener did not report -1.
                    if (isDashUpdater)
                    {
                        String statusMsg = (listener.getErrorMessage() != null) ? listener.getErrorMessage(): "adssp.admin.schedulelist.column.status_msg_success";
                        if(scheduleId.longValue() != -1L)
                        {
                            SchedulerHandler.updateScheduleStatus(domainName, scheduleId,  statusMsg);
                        }
                        if(resultCount.intValue() != -1)
                        {
                            ReportHandler.updateResultCount(domainName, reportName, resultCount, generationId);
                        }
                    }
                    Hashtable updateStatus = new Hashtable();
                    // NOTIFY_USERS picks the audit action names from the report name: the
                    // soon-to-expire password, expired password and soon-to-expire account reports
                    // each have their own pair, and any other report uses the expired-account
                    // pair. mailToUser is then called with props, which it also uses to return
                    // notifyMgrProps.
                    if (props.has("NOTIFY_USERS") && "true".equals(props.get("NOTIFY_USERS")))
                    {
                        props.put("ACTION_NAME",reportName.equals("adssp.xml.reports.soon_to_expire_pwd") ? "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton" :
                            (reportName.equals("adssp.xml.reports.pwd_expired") ? "adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton" :
                                (reportName.equals("adssp.xml.reports.soon_to_expire_acc") ? "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton" : "adssp.reports.audit_report.notification_delivery_report.account_expired_notification")));
                        props.put("MANAGER_ACTION_NAME",reportName.equals("adssp.xml.reports.soon_to_expire_pwd") ? "adssp.reports.audit_report.notification_delivery_report.password_expire_delivery_notificaiton" :
                        (reportName.equals("adssp.xml.reports.pwd_expired") ? "adssp.reports.audit_report.notification_delivery_report.password_expired_delivery_notificaiton" :
                                (reportName.equals("adssp.xml.reports.soon_to_expire_acc") ? "adssp.reports.audit_report.notification_delivery_report.account_expire_delivery_notificaiton" : "adssp.reports.audit_report.notification_delivery_report.account_expired_delivery_notificaiton")));
                        mailToUser(reportId, generationId, domainName, props,updateStatus);
                        Long mailSentTime = System.currentTimeMillis();
                        SoonToExpireHandler.updateLastRunTimeAndUUID(scheduleId, mailSentTime, uuid);
                        // MINUS_ONE is set in updateStatus after the user notifications, before
                        // the admin export below passes updateStatus to the listener.
                        updateStatus.put("MINUS_ONE", "true");
                    }
                    else if(!isDashUpdater && "true".equals(notifyManager) && (reportId == 4 ||  reportId == 5))
                    {
                        JSONObject notifyMgrProps = listener.getUserManagerProps(reportId, generationId, domainName, props);
                        props.putOpt("notifyMgrProps",notifyMgrProps);
                    }
                    // RESTRICT_USERS must be the string "true", and at least one GUID must have
                    // matched, before users are added to the restricted list for this report.
                    if ((props.has("RESTRICT_USERS") && "true".equals((String)props.get("RESTRICT_USERS"))) && guidList.size()>0)
                    {
                        RestrictUsersHandler.addUserToRestrict(guidList, domainName, reportId);
                    }
                    // The admin export needs a real result count, scheduled mode and NOTIFY_ADMIN
                    // "true". The export directory is created once, from DIRECTORY_NAME under
                    // STORAGE_PATH, and reused for later domains and reports through
                    // DIRECTORY_PATH.
                    if(resultCount.intValue() != -1 && !isDashUpdater && "true".equals(notifyAdmin))
                    {
                        if(dir.equals("")){
                            String dirName = props.has("DIRECTORY_NAME") ? props.optString("DIRECTORY_NAME", null) : ""; //NO I18N
                            if(dirName == null)
                            {
                                dirName = "";
                            }
                            dir =  SchedulerHandler.makeDirectory(dirName,filePath);
                            props.put("DIRECTORY_PATH",dir);
                        }
                        props.put("DOMAIN_NAME", domainName);
                        Boolean isRepExported = listener.exportReport(reportId, generationId, scheduleId,new Long(1L), listener, props, updateStatus);
                        if(!isRepAvail){
                            isRepAvail = isRepExported;
                        }
                    }
                    // Sends each manager in notifyMgrProps a report of only their users. For each
                    // manager DN it finds mail attributes in the forest, keeps the valid
                    // addresses, writes the managed GUIDs into a new generation in
                    // ADSMUserReportResult and exports it. Reports 2 to 5 defer the mail to the
                    // loop after all reports; any other report mails each address straight away
                    // until one send succeeds.
                    if("true".equalsIgnoreCase(notifyManager) && props.has("notifyMgrProps"))
                    {
                        JSONObject notifyMgrProps = props.optJSONObject("notifyMgrProps");
                        ArrayList mgrDNList = new ArrayList<String>();
                        Iterator iterator = notifyMgrProps.keys();
                        while(iterator.hasNext())
                        {
                            mgrDNList.add(iterator.next());
                        }
                        if(mgrDNList != null && mgrDNList.size() >0 )
                        {
                            String resultTableName = "ADSMUserReportResult";
                            for(String dn : (ArrayList<String>)mgrDNList)
                            {
                                // The per-manager props are a deep copy made by a JSON round trip,
                                // so changes to directory, format and addresses here do not leak
                                // into props. The copy still carries notifyMgrProps, which
                                // mailToAdmin reads later.
                                JSONObject mgrMailProps = new JSONObject(props.toString());
                                JSONObject managerPropObject = notifyMgrProps.optJSONObject(dn);
                                ArrayList userguidList = (ArrayList)managerPropObject.opt("OBJECT_GUID");
                                // The configured MAIL attributes plus objectGUID and
                                // sAMAccountName are fetched, because the manager's GUID and
                                // account name are needed for the directory name.
                                ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
                                mailAttributes.add("objectGUID"); // NO I18N
                                mailAttributes.add("sAMAccountName"); // NO I18N
                                Properties domainProperties = DomainHandler.getConfiguredValues(domainName, new Long(1L));
                                String rootDomainDN = (String) domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");
                                ArrayList forestDomains = DomainHandler.getForestDomains(rootDomainDN, new Long(1L));
                                Properties mgrProps = new Properties();
                                // Forest domains are searched in order and the search stops at the
                                // first domain that returns any attribute for the manager DN; that
                                // domain's name is kept as domainName.
                                for (int f = 0; f < forestDomains.size() && mgrProps.size() <= 0; f++) {
                                    Properties dProps = (Properties) forestDomains.get(f);
                                    String domName = (String) dProps.get("DOMAIN_NAME");
                                    Properties domProperties = DomainHandler.getConfiguredValues(domName, new Long(1L));
                                    mgrProps = UserUtil.getObjValList(dn, domProperties, mailAttributes, "distinguishedName");
                                    if (mgrProps.size() > 0) {
                                        mgrProps.put("domainName", domName);
                                    }
                                }
                                ArrayList guid = (ArrayList) mgrProps.get("objectGUID"); // NO I18N
                                ArrayList samAccnt = (ArrayList) mgrProps.get("sAMAccountName");
                                mgrProps.remove("objectGUID");
                                JSONArray mailIds = new JSONArray();
                                // Every value of every mail attribute is checked with
                                // isValidEmailID, and only valid addresses are kept, in attribute
                                // order.
                                for (int j = 0; j < mailAttributes.size(); j++) {
                                    String attributeKey = (String) mailAttributes.get(j);
                                    ArrayList attributeValue = (ArrayList) mgrProps.get(attributeKey);
                                    if (attributeValue != null) {
                                        for (int p = 0; p < attributeValue.size(); p++) {
                                            String value = (String) attributeValue.get(p);
                                            if(StringUtil.isValidEmailID(value))
                                            {
                                                mailIds.put(value);
                                            }
                                        }
                                    }
                                }
                                // With no valid address or no managed user, nothing is generated
                                // or sent for this manager.
                                if(mailIds != null && mailIds.length() != 0 && userguidList.size() > 0)
                                {
                                    Hashtable reportProps = new Hashtable();
                                    reportProps.put("REPORT_ID",reportId);
                                    reportProps.put("LOGIN_ID",new Long(1L));
                                    reportProps.put("DOMAIN_NAME",domainName);
                                    reportProps.put("DESCRIPTION",(String)r.get("DESCRIPTION"));
                                    reportProps.put("STATUS",new Long(0L));
                                    // The generation is created with status 0, filled with the
                                    // managed GUIDs, then set to status 1. The export below reads
                                    // it as a finished report.
                                    Long genId = ReportHandler.addReportGenerationDetails(reportProps);
                                    ReportHandler.addSIDReportResult(genId,resultTableName,userguidList);
                                    ReportHandler.updateReportGenerationDetails(genId, 1,(String)r.get("DESCRIPTION"), new Long(1L));
                                    String dirName = (String) mgrMailProps.get("DIRECTORY_NAME"); //NO I18N
                                    if(dirName == null)
                                    {
                                        dirName = "";
                                    }
                                    String objGuid = (String) guid.get(0); //No I18N
                                    String samName = (String) samAccnt.get(0);
                                    String mgrDomName = (String) mgrProps.get("domainName");
                                    dir = "";
                                    mgrMailProps.put("DOMAIN_NAME", domainName);
                                    // For reports 2 to 5, a manager already seen in this run
                                    // reuses the saved directory, so one folder holds that
                                    // manager's files from every report.
                                    if((reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5 ) && mgrPrevProp.has(dn))
                                    {
                                        dir = mgrPrevProp.getJSONObject(dn).optString("DIRECTORY_PATH",null); // NO I18N
                                        mgrMailProps.put("DIRECTORY_PATH", dir);
                                    }
                                    if(dir.equals(""))
                                    {
                                        // A new folder is named DIRECTORY_NAME_domain_account_
                                        // under STORAGE_PATH; for example "Weekly", "dom1" and
                                        // "mgr1" give the prefix "Weekly_dom1_mgr1_".
                                        dir =  SchedulerHandler.makeDirectory(dirName+"_"+mgrDomName+"_"+samName+"_",filePath);
                                        mgrMailProps.put("DIRECTORY_PATH",dir);
                                    }
                                    // The manager-specific file format and attachment type replace
                                    // the admin ones only when both are configured.
                                    if(mgrMailProps.has("MANAGER_FILE_FORMAT") && mgrMailProps.has("MANAGER_ATTACHMENT_TYPE"))
                                    {
                                        mgrMailProps.put("FILE_FORMAT", (String)mgrMailProps.get("MANAGER_FILE_FORMAT"));
                                        mgrMailProps.put("ATTACHMENT_TYPE", (String)mgrMailProps.get("MANAGER_ATTACHMENT_TYPE"));
                                    }
                                    Boolean isRepExported = listener.exportReport(reportId, genId, scheduleId,new Long(1L), listener, mgrMailProps, updateStatus);
                                    
                                    // fileFormat and attachType keep the values of the last
                                    // manager export. The deferred manager mails and the admin
                                    // mail below may reuse them.
                                    fileFormat = mgrMailProps.optString("FILE_FORMAT");
                                    attachType = mgrMailProps.getString("ATTACHMENT_TYPE");
                                    if(isRepExported)
                                    {
                                        if(reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5)
                                        {
                                            // Only the first report for a manager saves the mail
                                            // data (addresses, action name, manager subject and
                                            // content); later reports for that manager just add
                                            // files to the same folder.
                                            if(!mgrPrevProp.has(dn))
                                            {
                                                mgrMailProps.put("EMAIL_ID_LIST", mailIds); // NO I18N
                                                mgrMailProps.put("MANAGER_ACTION_NAME", managerPropObject.opt("MANAGER_ACTION_NAME"));
                                                if( mgrMailProps.has("MANAGER_MAIL_SUBJECT") && mgrMailProps.has("MANAGER_MAIL_CONTENT")){ //No I18N
                                                    mgrMailProps.put("MAIL_SUBJECT", (String)mgrMailProps.get("MANAGER_MAIL_SUBJECT"));
                                                    mgrMailProps.put("MAIL_CONTENT", (String)mgrMailProps.get("MANAGER_MAIL_CONTENT"));
                                                }
                                                mgrPrevProp.put(dn, mgrMailProps); 
                                            }
                                        }
                                        else
                                        {
                                            // Each address is tried in turn until the mail status
                                            // is the success key. With two addresses where the
                                            // first fails, both are tried; where the first
                                            // succeeds, only one mail is sent.
                                            for(int j=0;j<mailIds.length();j++){
                                                String mailId = (String)mailIds.get(j);
                                                mgrMailProps.put("EMAIL_ID", mailId).put("actionName", props.optString("MANAGER_ACTION_NAME")).put("schedulerName", props.get("scheduleName"));
                                                if(isRepAvail){
                                                    ReportExporter.checkAndProtectReportAttachment(props,dir,attachType,fileFormat);
                                                }
                                                mailToAdmin(mgrMailProps,isRepExported);
                                                if("adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS"))){ //No I18N
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // The result is keyed by domain only, so when several reports run, each
                    // domain's entry holds the generation of the last report.
                    Properties resultProps = new Properties();
                    resultProps.put("GENERATION_ID", generationId);
                    result.put(domainName, resultProps);
                }
                // The listener's queue is shut down once per report, after all its domains.
                listener.shutDownQueue();
            }
            // Deferred manager mails for reports 2 to 5: one mail per manager listing every report
            // name in the run. Setting DN makes mailToAdmin treat the mail as a manager mail and
            // read the manager's GUID and name from the copied notifyMgrProps. Addresses are tried
            // until one send succeeds.
            Iterator keys = mgrPrevProp.keys();
            while (keys.hasNext())
            {
                String key = (String)keys.next();
                JSONObject mgrMailProps =  mgrPrevProp.getJSONObject(key);
                mgrMailProps.put("DN", key); // No I18N
                mgrMailProps.put("EXPORT_REPORT_NAMES", repNames); // No I18N
                JSONArray mailIds = (JSONArray)mgrMailProps.get("EMAIL_ID_LIST");
                for(int j=0;j<mailIds.length();j++){
                    String mailId = (String)mailIds.get(j);
                    mgrMailProps.put("EMAIL_ID", mailId);
                    String dirPath = mgrMailProps.getString("DIRECTORY_PATH");
                    if(isRepAvail){
                        ReportExporter.checkAndProtectReportAttachment(mgrMailProps,dirPath,attachType,fileFormat);
                    }
                    mgrMailProps.put("scheduleName", props.get("scheduleName")).put("actionName", mgrMailProps.optString("MANAGER_ACTION_NAME"));
                    mailToAdmin(mgrMailProps,true);
                    if(mgrMailProps.has("MAIL_STATUS")&&"adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS"))){ //No I18N
                        break;
                    }
                }
            }

            // The admin summary mail is sent when NOTIFY_ADMIN is "true" and SEND_REPORT_MAIL is
            // absent or true. DOMAIN_NAME on props is replaced by the fixed built-in domain name,
            // the action name is built from moduleName, and SCHEDULED_DOMAINS must be present as a
            // JSONArray. The mail is sent from a deep copy, so MAIL_STATUS does not reach props.
            if("true".equals(notifyAdmin) && props.optBoolean("SEND_REPORT_MAIL", true))
            {
                fileFormat = props.optString("FILE_FORMAT");
                attachType = props.getString("ATTACHMENT_TYPE");
                String dirPath = props.getString("DIRECTORY_PATH");
                if(isRepAvail){
                    ReportExporter.checkAndProtectReportAttachment(props,dirPath,attachType,fileFormat);
                }
                props.put("EXPORT_REPORT_NAMES", repNames).put("DOMAIN_NAME", "ADSelfService Plus Authentication").put("scheduleName", props.get("scheduleName")).put("actionName", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_"+props.get("moduleName")).put("DOMAIN_LIST",  ((JSONArray)props.get("SCHEDULED_DOMAINS")).toString());
                JSONObject adminMailProps = new JSONObject(props.toString());
                mailToAdmin(adminMailProps,isRepAvail);
            }
            if(isRepAvail)
            {
                props.put("IS_REPORT_AVAILABLE", isRepAvail);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in executeReport method :: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Loads the ADSMReports row for any ID object whose toString parses as a long, so 5, 5L and
     * "5" all work. Returns null when parsing or the query fails, for example for "abc" or null.
     */
    public static DataObject getReportDetails(Object reportId) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn("ADSMReports", "REPORT_ID");
            Criteria criteria = new Criteria(col, Long.valueOf(Long.parseLong(reportId.toString())), 0);
            dataObj = DBUtil.getPersistence().get("ADSMReports", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getReportDetails method :: " + e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Saves a result count as an ADSMHomeProps row keyed by domain and property name: it updates
     * the row when one exists and adds it otherwise. REPORT_GENERATION_ID is set only when a
     * generation ID is given.
     */
    public static void updateResultCount(String domainName, String propertyName, Integer count, Long generationId) {
        try {

            Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domainName, 0);
            c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), propertyName, 0));
            DataObject obj = DBUtil.getPersistence().get("ADSMHomeProps", c);
            Row r = new Row("ADSMHomeProps");
            r.set("DOMAIN_NAME", domainName);
            r.set("PROPERTY_NAME", propertyName);
            r.set("RESULT_COUNT", count);
            if (generationId != null) {
                r.set("REPORT_GENERATION_ID", generationId);
            }
            if (!obj.isEmpty()) {
                obj.updateRow(r);
            } else {
                obj.addRow(r);
            }
            DBUtil.getPersistence().update(obj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateResultCount method :: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a report mail, one message per comma-separated address in EMAIL_ID, and writes the
     * outcome to MAIL_STATUS on mailProps. Subject and body go through the name-format macros with
     * reportName, dateTime, scheduleTime and any MACRO_KEY_VALUES. With a DN the mail is audited
     * as a manager mail, otherwise as an admin mail with the address as its GUID and name. When
     * DONT_NOTIFY_IF_NO_REPORT is "true" and no report exists, nothing is sent and MAIL_STATUS is
     * not set.
     */
    public static void mailToAdmin(JSONObject mailProps, Boolean isRepAvail)
    {
        try {
            // The system parameter is read with Boolean.valueOf, so only the text "true" (any
            // case) counts. With it false and no report, a mail is still sent, but with the
            // no-report message and no attachment.
            if (!Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DONT_NOTIFY_IF_NO_REPORT")) || isRepAvail) {

                HashMap map = null;
                String[] mailIds = null;

                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                // EMAIL_ID, MAIL_SUBJECT, MAIL_CONTENT and ADMIN_MAIL_PRIORITY are read with get,
                // so a missing key throws. The catch below logs it and no mail is sent.
                String adMailId = (String) mailProps.get("EMAIL_ID");
                mailIds = adMailId.split(",");

                int successCount = 0;
                map = new HashMap();

                String sub = (String) mailProps.get("MAIL_SUBJECT");
                String msg = (String) mailProps.get("MAIL_CONTENT");

                String dir = mailProps.optString("DIRECTORY_PATH");
                String attType = "";
                // An attachment type is used only when a directory path is given; without a
                // directory the mail goes out with no attachment.
                if (dir != null && !dir.equals("")) {
                    attType = (String) mailProps.get("ATTACHMENT_TYPE");
                }
                String priority = (String) mailProps.get("ADMIN_MAIL_PRIORITY");
                String domainName = mailProps.optString("DOMAIN_NAME", "");
                String reportName = mailProps.optString("SCHEDULE_NAME");
                if (!isRepAvail) {
                    msg = "adssp.reports.common.scheduler.no_report_available";
                    attType = "";
                }

                // Dates use the format configured for login 1, whichever user the mail is for.
                JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormatMap.get("simpleDateFormat");
                Date currentdate = new Date(System.currentTimeMillis());
                String scheduleTime = simpleDateFormat.format(currentdate);

                Hashtable keyPairValue = new Hashtable();
                keyPairValue.put("reportName", rb.getString(reportName));
                keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
                keyPairValue.put("scheduleTime", scheduleTime);

                // Caller-supplied macros are added after the built-in ones, so a macro named
                // reportName or dateTime replaces the built-in value.
                if (mailProps.has("MACRO_KEY_VALUES")) {
                    JSONObject macroObj = (JSONObject) mailProps.get("MACRO_KEY_VALUES");
                    Iterator macroItr = macroObj.keys();
                    while (macroItr.hasNext()) {
                        String macroKey = (String) macroItr.next();
                        keyPairValue.put(macroKey, String.valueOf(macroObj.get(macroKey)));
                    }
                }

                msg = FormatUtil.getNameFormats(domainName, msg, keyPairValue);
                sub = FormatUtil.getNameFormats(domainName, sub, keyPairValue);

                map.put("MAIL_SUBJECT", sub);
                map.put("MAIL_CONTENT", msg);
                map.put("ATTACHMENT_TYPE", attType);
                map.put("DIRECTORY_PATH", dir);
                map.put("IMG_ATTACHMENT", "true");
                map.put("IMG_CONTENT", mailProps.optString("IMG_CONTENT", "../image_links"));
                map.put("IMG_DIRECTORY_PATH", mailProps.optString("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION));
                map.put("MAIL_PRIORITY", priority);
                map.put("DOMAIN_NAME", (domainName != null) ? domainName : "");
                if (mailProps.has("DOMAIN_LIST")) {
                    map.put("DOMAIN_LIST", mailProps.get("DOMAIN_LIST"));
                } else {
                    map.put("DOMAIN_LIST", "");
                }
                map.put("MAIL_SENT_TIME", System.currentTimeMillis());
                map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                map.put("ACTION_NAME", mailProps.optString("actionName","adssp.reports.audit_report.notification_delivery_report.mail_to_admin"));
                map.put("SCHEDULE_NAME", mailProps.optString("scheduleName",""));
                if(mailProps.has("EXPORT_REPORT_NAMES") && mailProps.get("EXPORT_REPORT_NAMES") != null){
                    JSONArray tmp= (JSONArray) mailProps.get("EXPORT_REPORT_NAMES");
                    ArrayList exportReportNames = new ArrayList();
                    for(int i=0; i<tmp.length(); i++){
                        exportReportNames.add(tmp.get(i));
                    }
                    map.put("EXPORT_REPORT_NAMES", exportReportNames);
                }
                String mailStatus = "adssp.common.text.mail_sent_success";
                String distinguishedName = mailProps.optString("DN");
                Object objectGuid = null;
                Object managerName = null;
                boolean isAdmin = true;
                // A DN means the mail goes to a manager instead of the administrator
                if (!"".equalsIgnoreCase(distinguishedName)) {
                    // The manager's GUID and name are the first elements of its entry under the DN
                    // in notifyMgrProps; that entry must exist.
                    JSONObject managerProps = mailProps.getJSONObject("notifyMgrProps");
                    JSONObject managerObj = managerProps.getJSONObject(distinguishedName);
                    objectGuid = ((JSONArray)managerObj.opt("OBJECT_GUID")).get(0);
                    managerName = ((JSONArray)managerObj.opt("NAME")).get(0);
                    isAdmin = false;
                }

                // Addresses failing isValidEmailID are skipped without a status entry but still
                // count toward mailIds.length in the summary below.
                for (int i = 0; i < mailIds.length; i++) {
                    Hashtable statusProps = new Hashtable();
                    String mail = mailIds[i];
                    if (StringUtil.isValidEmailID(mail)) {
                        if (isAdmin) {
                            objectGuid = mail;
                            managerName = mail;
                        }
                        map.put("MAIL_IDS",new String[]{mail});
                        map.put("NAME", managerName);
                        map.put("OBJECT_GUID", objectGuid);
                        Properties mailServerProp = ServerUtil.getMailServerSettings();
                        mailServerProp.put("HTML_FORMAT", "true");
                        JSONObject sentToObject = new JSONObject();
                        mailStatus = SendMailAPI.getInstance().sendMail(map, statusProps, mailServerProp);
                        AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, mailStatus, mail);
                        if ("adssp.common.text.mail_sent_success".equals(mailStatus)) {
                            ++successCount;
                        } else {
                            mailProps.put("FAIL_REASON", mailStatus);
                        }
                        // The audit entry is read from statusProps under the GUID that was put
                        // into map, so sendMail has to record its status under that same GUID.
                        Hashtable auditProps = (Hashtable)(statusProps.get(objectGuid));
                        auditProps.put("NOTIFICATION_SENT_TO", sentToObject);
                        auditProps.put("NOTIFICATION_CATEGORY", isAdmin ? "adssp.reports.audit_report.notification_delivery_report.category.admin" :
                                "adssp.reports.audit_report.notification_delivery_report.category.manager");
                        AuditAPI.getInstance();
                        AuditAPI.addNotificationAuditLogs(statusProps);
                    }
                }
                // One address gives that send's status. For several addresses with failures, the
                // bundle message is formatted with the success count and total, then the last
                // failure reason is appended; for example 2 of 3 gives the message formatted with
                // 2 and 3 followed by FAIL_REASON. All successful gives the success key.
                if (mailIds.length == 1) {
                    mailProps.put("MAIL_STATUS", mailStatus);
                } else if (successCount < mailIds.length) {
                    mailStatus = MessageFormat.format(rb.getString("adssp.reports.multiple_mails.status"), successCount, mailIds.length);
                    mailProps.put("MAIL_STATUS", mailStatus + "" + mailProps.get("FAIL_REASON"));
                } else {
                    mailProps.put("MAIL_STATUS", "adssp.common.text.mail_sent_success");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in mailToAdmin method :: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a new ADSMObjectGenerationDetails row with the current time as CREATION_TIME and the
     * current date string as its name. It returns the REPORT_GENERATION_ID read back from the row
     * after add, or null when the insert fails.
     */
    public static Long addReportGenerationDetails(Hashtable reportProps) {
        Long ret = null;
        try {
            DataObject dataObj = DBUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSMObjectGenerationDetails");
            r.set("LOGIN_ID", reportProps.get("LOGIN_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", reportProps.get("STATUS"));
            r.set("REPORT_GENERATION_NAME", new Date().toString());
            r.set("DESCRIPTION", reportProps.get("DESCRIPTION"));
            r.set("DOMAIN_NAME", reportProps.get("DOMAIN_NAME"));
            dataObj.addRow(r);
            DBUtil.getPersistence().add(dataObj);
            ret = (Long) r.get("REPORT_GENERATION_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in addReportGenerationDetails method :: " + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Writes one result row per GUID under the generation ID into the given result table, then
     * flushes the writer. In executeReport the generation is marked complete only after this call
     * returns.
     */
    public static void addSIDReportResult(Long generationId,String resultTableName,ArrayList guids) {
        RecordWriter writer = new RecordWriter(resultTableName);
        writer.writeData(generationId, guids);
        writer.flush();
    }

    /**
     * Sets status, description and login on an existing generation row; when no row matches, the
     * null row access is caught and logged.
     */
    public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId) {
        try {
            Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col, generationId, 0);
            DataObject dataObj = DBUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);
            Row r = dataObj.getRow("ADSMObjectGenerationDetails");
            r.set("STATUS", new Long(status));
            r.set("DESCRIPTION", desc);
            r.set("LOGIN_ID", loginId);
            dataObj.updateRow(r);
            DBUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateReportGenerationDetails method :: " + e.getMessage(), e);
        }
    }

	/**
	 * Sends expiry notifications to each user in a generation's ADSMUserReportResult rows by mail,
	 * SMS and push, as NOTIFY_VIA selects. It builds templates and macros, queries user details,
	 * and for each user decides whether the day matches the schedule and whether the notice was
	 * already sent. Users who are not notified are deleted from the generation at the end.
	 * Delivery statuses go into updateStatus by GUID, audits into queues that are flushed in
	 * finally, and managers of notified users are collected into notifyMgrProps on notifyMailProps
	 * when NOTIFY_MANAGER is "true".
	 */
	public static void mailToUser(Integer reportId,Long generationId,String domainName,JSONObject notifyMailProps,Hashtable updateStatus) throws JSONException {
		Hashtable mailUpdateStatus = new Hashtable();
		NotificationAuditQueue nAMailQueue = new NotificationAuditQueue();
		NotificationAuditQueue nASMSQueue = new NotificationAuditQueue();
		JSONObject notifyMgrProps=new JSONObject() ;
		JSONObject pnUserProps = new JSONObject();
		JSONObject pnUserGUIDMap = new JSONObject();
		// MAX_CONFIG_DAYS and NOTIFY_MANAGER are read before any try block, so a missing key
		// throws JSONException to the caller and the queues created above are never shut down.
		Long maxExpireDay = (Long)notifyMailProps.get("MAX_CONFIG_DAYS");
		String notifyMgr = (String)notifyMailProps.get("NOTIFY_MANAGER");
		Boolean isFreeTool = LicenseUtil.isFreeToolModule();
		try
		{
		Connection connection=null;
		DataSet dataSet =null;
		Properties mailServerProp = null;			
		Long mailSentTime=(Long)notifyMailProps.get("MAIL_SENT_TIME");
		String uuid=(String)notifyMailProps.get("UNIQUE_GENERATION_ID");
		try
		{
			int notifyVia = Integer.parseInt(notifyMailProps.get("NOTIFY_VIA").toString());			
			ArrayList notifyModes = SoonToExpireHandler.getInstance().getselectedNotifyModes(notifyVia);
			Long schTypeId = (Long)notifyMailProps.get("SCHEDULE_TYPE_ID");
			String nEnroll =(String) notifyMailProps.get("NOTIFY_ENROLLED");
			String excludeDisabledUsers =(String) notifyMailProps.get("EXCLUDE_DISABLED_USERS");
			String excludeSmartcardUsers =(String) notifyMailProps.get("EXCLUDE_SMARTCARD_USERS");
			String notifyFailureReattempt = (String)notifyMailProps.get("RETRY_NOTIFICATION");
			Long nTypeId = (Long)notifyMailProps.get("NOTIFY_TYPE_ID");
			String actionName = (String)notifyMailProps.get("ACTION_NAME");
			String expiresTodayOnly =(String)notifyMailProps.get("EXPIRES_TODAY_ONLY");
			String poolName = (String)notifyMailProps.get("POOL_NAME");
			// Only the "default" pool counts as synchronous; a synchronous run always goes through
			// the already-sent check below.
			Boolean isSynchronous = ("default".equalsIgnoreCase(poolName))? true : false;
			String reportName = (String)notifyMailProps.get("SCHEDULE_NAME");
			String accessURL = AccessURLHandler.getAccessURL();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap<String,Object> configuredMacros = new HashMap<String,Object>();
			HashMap<String,Object> configuredCAMacros = new HashMap<String,Object>();
			HashMap<String,Object> messageMacro = new HashMap<String,Object>();
			HashMap<String,Object> subjectMacro = new HashMap<String,Object>();
			HashMap<String,Object> messageCAMacro = new HashMap<String,Object>();
			HashMap<String,Object> subjectCAMacro = new HashMap<String,Object>();
			// Reports other than 3 and 5 use the USER_MAIL templates. With schedule type 3 each
			// day count from MAX_CONFIG_DAYS down to 0 may have its own template object; for
			// example MAX_CONFIG_DAYS 7 with keys "7", "3" and "1" visits those three days. Each
			// day object gets its own macro maps, and the union goes into configuredMacros so the
			// query selects every needed column.
			if(reportId != 3 && reportId != 5 ) {
				if(schTypeId == 3) {
					for(Long mExpireDays=maxExpireDay; mExpireDays >= 0; mExpireDays--) {
					if(notifyMailProps.optString(mExpireDays.toString(),null) !=  null )
					{
						JSONObject onSpecificNotifyMailProps = notifyMailProps.getJSONObject(mExpireDays.toString());
						HashMap onSpecificMessageMacro = FormatUtil.getConfiguredMacros(onSpecificNotifyMailProps.optString("USER_MAIL_CONTENT"));
						HashMap onSpecificSubjectMacro = FormatUtil.getConfiguredMacros(onSpecificNotifyMailProps.optString("USER_MAIL_SUBJECT"));
						HashMap onSpecificMessageCAMacro = FormatUtil.getConfiguredCAMacros(onSpecificNotifyMailProps.optString("USER_MAIL_CONTENT"));
						HashMap onSpecificSubjectCAMacro = FormatUtil.getConfiguredCAMacros(onSpecificNotifyMailProps.optString("USER_MAIL_SUBJECT"));
						onSpecificNotifyMailProps.put("MESSAGE_MACRO", onSpecificMessageMacro);
						onSpecificNotifyMailProps.put("SUBJECT_MACRO", onSpecificSubjectMacro);
						onSpecificNotifyMailProps.put("MESSAGE_CA_MACRO", onSpecificMessageCAMacro);
						onSpecificNotifyMailProps.put("SUBJECT_CA_MACRO", onSpecificSubjectCAMacro);
						configuredMacros.putAll(onSpecificMessageMacro);
						configuredMacros.putAll(onSpecificSubjectMacro);
						configuredCAMacros.putAll(onSpecificMessageCAMacro);
						configuredCAMacros.putAll(onSpecificSubjectCAMacro);
					}
					}
				}
				else
				{					
				messageMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("USER_MAIL_CONTENT"));
				messageCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("USER_MAIL_CONTENT")));
				subjectMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("USER_MAIL_SUBJECT"));
				subjectCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("USER_MAIL_SUBJECT")));
				}
			}
			else
			{
					// Reports 3 and 5 use EXPIRED_MAIL content and subject and fall back to bundle
					// defaults when none are configured.
					if(!notifyMailProps.has("EXPIRED_MAIL_CONTENT"))
						notifyMailProps.put("EXPIRED_MAIL_CONTENT", (reportId == 3)? rb.getString("adssp.reports.pwd_expired_notification.mail_content"):rb.getString("adssp.reports.pwd_expired_notification.mail_content"));
					if(!notifyMailProps.has("EXPIRED_MAIL_SUBJECT"))
						notifyMailProps.put("EXPIRED_MAIL_SUBJECT", (reportId == 3)?rb.getString("adssp.reports.acc_expired_notification.mail_subject"):rb.getString("adssp.reports.acc_expired_notification.mail_content"));
					messageMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("EXPIRED_MAIL_CONTENT"));
					messageCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("EXPIRED_MAIL_CONTENT")));
					subjectMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("EXPIRED_MAIL_SUBJECT"));
					subjectCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("EXPIRED_MAIL_SUBJECT")));	
				
			}
			// The top-level macro maps are stored on notifyMailProps only when non-empty. The
			// finally block removes these keys again, so the caller's props come back without
			// them.
			if(!messageMacro.isEmpty()) {
			notifyMailProps.put("MESSAGE_MACRO",messageMacro);
			configuredMacros.putAll(messageMacro);
			}
			if(!subjectMacro.isEmpty()){
			notifyMailProps.put("SUBJECT_MACRO",subjectMacro);
			configuredMacros.putAll(subjectMacro);
			}
			if(!messageCAMacro.isEmpty()) {
			notifyMailProps.put("MESSAGE_CA_MACRO",messageCAMacro);
			configuredCAMacros.putAll(messageCAMacro);
			}
			if(!subjectCAMacro.isEmpty()){
			notifyMailProps.put("SUBJECT_CA_MACRO",subjectCAMacro);
			configuredCAMacros.putAll(subjectCAMacro);
			}
			// Result rows are joined to user general and account details by GUID, and to AaaLogin
			// by account name and domain so the login ID is available for push and enrollment
			// checks.
			Table resultTable = Table.getTable("ADSMUserReportResult");
			SelectQuery query = new SelectQueryImpl(resultTable);
			Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
			Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
			Join join2 = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AaaLogin"), new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"}, new String[]{"NAME","DOMAINNAME"}, 1);
			query.addJoin(join);
			query.addJoin(join1);
			query.addJoin(join2);
			// With NOTIFY_ENROLLED "true", SSPUserPropertyMap is also joined on the login ID.
			if(nEnroll.equals("true"))
			{
			Join join3 = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"}, 2);
			query.addJoin(join3);
			}
				ArrayList adsmUGDColumns=new ArrayList(Arrays.asList("DISPLAY_NAME", "SAM_ACCOUNT_NAME", "EMAIL_ADDRESS", "OBJECT_GUID", "MOBILE", "MANAGER"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISPLAY_NAME"));								
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));				
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MOBILE"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MANAGER"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "DAYS_TO_EXPIRE_PASSWORD"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "ACCOUNT_EXPIRY_DATE"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "PASSWORD_EXPIRY_DATE"));
				Set<String> macroSet = configuredMacros.keySet();
				// Each configured macro whose key is not already a selected general-details column
				// adds its COLUMN_NAME from ADSMUserGeneralDetails to the query.
				for (String macro: macroSet) {
					if(!adsmUGDColumns.contains(macro))
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", ((Properties)configuredMacros.get(macro)).getProperty("COLUMN_NAME")));
				}
				
				// Custom-attribute macros need ADSMUserCustomDetails, joined by GUID; each macro
				// column name is upper-cased and mapped through getColumnName.
				if(!configuredCAMacros.isEmpty()) {
					Join cAJoin = new Join(resultTable,Table.getTable("ADSMUserCustomDetails"), new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);	
					query.addJoin(cAJoin);
					Set<String> cAMacroSet = configuredCAMacros.keySet();
					for (String macro: cAMacroSet) {
					query.addSelectColumn(Column.getColumn("ADSMUserCustomDetails", ReportAttributeHandler.getColumnName( ((Properties)configuredCAMacros.get(macro)).getProperty("COLUMN_NAME").toUpperCase())));
					}
				}
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"),true) );
			Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), (Object)generationId, 0);
			// Disabled and smartcard users are filtered on the stored status text keys when the
			// corresponding exclude flag is exactly "true".
			if("true".equals(excludeDisabledUsers))			
			cri=cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",1));
				
			if("true".equals(excludeSmartcardUsers))			
				cri=cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","SMARTCARD_USER"),"adssp.admin.common.text.enabled",1));
				query.setCriteria(cri);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query,connection);
			// GUIDs collected here are deleted from the generation at the end, so after the run it
			// holds only users that were processed for notification.
			ArrayList finalReport = new ArrayList();	
			JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);	
			while(dataSet.next()) {
			// Each user is processed in its own try block, so a failure for one user is logged and
			// the loop moves on; that user stays in the generation.
			try {
				JSONObject userNotifyProps = notifyMailProps;
				String manager = null;
				String objectGuid = null;
				String name = null;
				String noOfDays = null;
				String pwdExpDate = null;
				String formattedDate = null;
				boolean accExpired = false;
				manager = (String)dataSet.getValue("MANAGER");
				objectGuid = (String)dataSet.getValue("OBJECT_GUID");
				name=(String)dataSet.getValue("SAM_ACCOUNT_NAME");
				noOfDays=(String)dataSet.getValue("DAYS_TO_EXPIRE_PASSWORD");					
				// PASSWORD_EXPIRY_DATE is parsed with Long.valueOf, so a null value becomes the
				// text "null" and fails the parse, sending this user to the catch.
				pwdExpDate = String.valueOf(dataSet.getValue("PASSWORD_EXPIRY_DATE"));
				long time = Long.valueOf(pwdExpDate);
				formattedDate = TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(time), dateFormatMap, rb);	
				// For account-expiry notifications (NOTIFY_TYPE_ID 2) other than report 3, the day
				// count and date come from the account expiry file time. The count is taken one
				// second before expiry, and 0 stays 0.
				if(nTypeId == 2 && reportId != 3) {
					Long accExpDate=CommonUtil.getSystemTimeFromFileTime((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE"));				
					noOfDays= PasswordAgeUtil.getNoOfDaysToExpire(accExpDate != 0 ? accExpDate-1000L : 0);
					formattedDate= TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(accExpDate),dateFormatMap, rb);		
				}
					
				else if( (reportId == 2 || reportId == 3) && !((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE")).equals(0L)) {
					Long accExpDate=CommonUtil.getSystemTimeFromFileTime((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE"));	
				String noOfDaysToExpire = PasswordAgeUtil.getNoOfDaysToExpire(accExpDate != 0 ? accExpDate-1000L : 0);
					accExpired = (noOfDaysToExpire.equalsIgnoreCase("0") || noOfDaysToExpire.equalsIgnoreCase("-1"))? true : false;
				}
				
				// Reports 3 and 5 always qualify. The others qualify when the days are 0 or -1 or
				// differ from MAX_CONFIG_DAYS; for example with MAX_CONFIG_DAYS 7, a user at 7
				// days is skipped and removed while a user at 5 days continues.
				if(!accExpired && ((reportId == 3) || (reportId == 5) || (noOfDays.equals("0")) || (noOfDays.equals("-1")) || !String.valueOf(maxExpireDay).equalsIgnoreCase(noOfDays)) ) {
					// The manager is collected only when NOTIFY_MANAGER is "true" and the user has
					// a manager value other than "-".
					boolean notifyManager = (notifyMgr.equalsIgnoreCase("true") && manager != null && !manager.equals("-")) ? true : false;
					boolean alreadyMailSent = false;
					boolean alreadySMSSent = false;
					boolean alreadyPNSent = false;
					Long scheduleId = (Long)notifyMailProps.get("SCHEDULE_ID");
					JSONObject deliveryStatus = new JSONObject();
					Hashtable auditProps = new Hashtable();					
					auditProps.put("NAME",name);					
					auditProps.put("DOMAIN_NAME",domainName);
					auditProps.put("ACTION_NAME",actionName);
					auditProps.put("OBJECT_GUID",objectGuid);
					auditProps.put("MAIL_SENT_TIME",mailSentTime);					
					auditProps.put("UNIQUE_GENERATION_ID",uuid);
					auditProps.put("SCHEDULE_NAME",SchedulerHandler.getSchedulerProp(String.valueOf(scheduleId), "SCHEDULE_NAME"));
					// A missing or "-" day count is treated as -1, which is shown as expired and
					// matched to the "-1" day template.
					if(noOfDays == null || noOfDays.equalsIgnoreCase("-"))
					{
					noOfDays = "-1";
					}
					String days = noOfDays;
					Long nxtConfDay = Long.parseLong(days);
					// With schedule type 3 the day object for the user's count is used; without an
					// exact key the count steps up to the next configured day. For example keys 7,
					// 3 and 1 with a user at 2 days use the day-3 template with nxtConfDay 3.
					if(reportId != 3 && reportId != 5 && schTypeId == 3) {
				if(userNotifyProps.optString(days,null) != null)
				userNotifyProps = userNotifyProps.getJSONObject(days);
				else
				{
					// fall forward to the next configured day
					do {
						nxtConfDay++;
					} while(userNotifyProps.optString(nxtConfDay.toString(),null) == null);
					userNotifyProps = userNotifyProps.getJSONObject(nxtConfDay.toString());
				}
				}
					// Notification goes ahead when the day matched exactly, when
					// RETRY_NOTIFICATION is "true", or for reports 3 and 5. A user at 2 days with
					// only day 3 configured and retry off is not notified and is removed from the
					// generation.
					if(("true".equalsIgnoreCase(notifyFailureReattempt) || nxtConfDay == Long.parseLong(days)) || reportId == 3 || reportId == 5)
					{					
					String message = (reportId != 3 && reportId != 5)? (String)userNotifyProps.get("USER_MAIL_CONTENT"):(String)userNotifyProps.get("EXPIRED_MAIL_CONTENT");
					String subject = (reportId != 3 && reportId != 5)?(String)userNotifyProps.get("USER_MAIL_SUBJECT"):(String)userNotifyProps.get("EXPIRED_MAIL_SUBJECT");
					String mailPriority = (reportId != 3 && reportId != 5 )? (String)userNotifyProps.get("MAIL_PRIORITY"):(String)userNotifyProps.get("EXPIRED_MAIL_PRIORITY");
					String mailAttachment = (reportId != 3 && reportId != 5) ? (String)userNotifyProps.get("MAIL_ATT_PATH"):(String)userNotifyProps.get("EXPIRED_MAIL_ATT_PATH");
					// Day counts -1 and 0 are replaced by status keys before they are resolved
					// through the bundle for the noOfDays macro.
					if(noOfDays.equalsIgnoreCase("-1")) {
						noOfDays="adssp.reports.adreport.status.expired";
					} else if(noOfDays.equalsIgnoreCase("0")) {
						noOfDays="adssp.reports.adreport.status.expires_today";						
					}	
						Hashtable<String, Object> keyPairValue = new Hashtable<String, Object>();
						// Built-in macros are wrapped as objects with DATA_VALUE, the same shape
						// the configured macros use, so getNameFormats can treat both alike.
						String propKey[] = new String[]{"noOfDays","dateTime","reportName","accessURL","domainName"};
						String propValue[] = new String[]{rb.getString(noOfDays),formattedDate,reportName,accessURL,domainName};	
					int i=0;
					
					while(i<propKey.length) {
				
					JSONObject prop = new JSONObject();
					prop.put("DATA_VALUE",propValue[i]);
					keyPairValue.put(propKey[i], prop);
					i=i+1;
					}
					// Each configured macro takes its value from the row's column; a null column
					// value is replaced by a single space so the placeholder still disappears.
					String macroTypeArr[] = new String[]{"MESSAGE_MACRO","SUBJECT_MACRO","MESSAGE_CA_MACRO","SUBJECT_CA_MACRO"};
					for(String macroType:macroTypeArr)
					{						
					if(userNotifyProps.has(macroType)){
						JSONObject macroObj = (JSONObject)userNotifyProps.get(macroType);
								Set<String> macroSet2 = macroObj.keySet();
								for(String macro:macroSet2) {
									JSONObject attrObj = macroObj.getJSONObject(macro);
									String colName = ReportAttributeHandler.getColumnName(attrObj.getString("COLUMN_NAME"));
									if(dataSet.getValue(colName) != null) {										
										attrObj.put("DATA_VALUE",dataSet.getValue(colName));
										keyPairValue.put(macro, attrObj);
									}
									else
									{
									attrObj.put("DATA_VALUE"," ");
									keyPairValue.put(macro, attrObj);
									}	
								}					
					}
					}
					message = FormatUtil.getNameFormats(message,keyPairValue,rb);
					
					// The subject is formatted only when it contains a "%" placeholder; a plain
					// subject is sent unchanged.
					if(subject.contains("%"))
					subject = FormatUtil.getNameFormats(subject,keyPairValue,rb);
				LOGGER.log(Level.FINE, "message:=>"+message);
				LOGGER.log(Level.FINE, "subject:=>"+subject);
					// The history check runs only when the pool is synchronous, or with schedule
					// type 3 on a fallback day. It then queries the history with the offset
					// nxtConfDay minus days, or treats the notice as sent when the check flag is
					// off. For example retry on, days 2 and next day 3 in an asynchronous pool
					// query with offset 1; an exact match in an asynchronous pool sends without
					// checking.
					Boolean checkAlrdySent = (("true".equalsIgnoreCase(notifyFailureReattempt) && (nxtConfDay != Long.parseLong(days))) || nxtConfDay == Long.parseLong(days)) ? true : false;
					Boolean ignoreAlrdySent = (isSynchronous || ((schTypeId == 3) && nxtConfDay != Long.parseLong(days))) ? true : false;
					if(notifyModes.contains("MAIL"))
					{
						String status = "";
						if(ignoreAlrdySent)
						{
							if(checkAlrdySent)
							alreadyMailSent = SoonToExpireHandler.getInstance().isAlreadyMailSent(objectGuid, nxtConfDay-Long.parseLong(days),mailSentTime,actionName);
							else
							alreadyMailSent = true;
						}
					if(alreadyMailSent) {
						Hashtable mailAuditProps = new Hashtable(auditProps);						
						mailAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_mail_already_sent");
						mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
						mailUpdateStatus.put(objectGuid,mailAuditProps);
						}
					else
					{												
					// Primary addresses come from the configured mail attributes. With
					// NOTIFY_SECONDARY "true" every valid address gets the mail; otherwise sending
					// stops after the first success.
					Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name,domainName,"MAIL",false);
					ArrayList mailIds = userProps.get("MAIL_IDS") !=null? (ArrayList)userProps.get("MAIL_IDS"):new ArrayList();	
					String notifySec = ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY");
					Boolean notifyAll = "true".equals(notifySec)?true:false;
					Boolean isInvalidMailId = true;
					String tempStatus = "";
					HashMap map = new HashMap(auditProps);
					map.put("MAIL_SUBJECT",subject);
					map.put("MAIL_CONTENT",message);
					map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
					map.put("MAIL_PRIORITY",mailPriority);
					map.put("MAIL_ATT_PATH",mailAttachment);
					map.put("ATTACHMENT_TYPE","IMAGE");
					map.put("IMG_ATTACHMENT","true");
					map.put("IMG_CONTENT", (userNotifyProps.optString("IMG_CONTENT", "../image_links")));
					map.put("IMG_DIRECTORY_PATH", (userNotifyProps.optString("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION)));							
					String result=null;					
					if(mailServerProp == null)
					{
					mailServerProp = ServerUtil.getMailServerSettings();
					mailServerProp.put("HTML_FORMAT", "true");
					}
					JSONObject sentToObject = new JSONObject();
					if(mailIds != null && mailIds.size() != 0 )
					{
					for(int j=0; j<mailIds.size();j++)
				{
					String mailId = (String)mailIds.get(j);
					if(StringUtil.isValidEmailID(mailId))
					{
					isInvalidMailId =false;
					map.put("MAIL_IDS",new String[]{mailId} );
					// sendMail writes the user's audit entry into mailUpdateStatus under the GUID;
					// the status handling below reads and changes that entry.
					result = SendMailAPI.getInstance().sendMail(map,mailUpdateStatus,mailServerProp);	
					tempStatus = ("adssp.common.text.mail_sent_success").equals(result) ? "adssp.common.text.success":result;			
					AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,tempStatus,mailId);		
					if(result.equals("adssp.common.text.mail_sent_success"))		
					if(!notifyAll)
					break;	
					}
					}
						}
					// Registered secondary addresses are mailed only with NOTIFY_SECONDARY on,
					// outside the free tool and with a known login; addresses already in the
					// primary list are skipped.
					Long loginId = ADSSPUserHandler.getLoginId(name, domainName);
					JSONArray secMailIds = UserUtil.getMailMobileData(loginId, "MAIL",false);
					if(notifyAll && !isFreeTool && loginId != null)
					{
						int noOfSecMailIDs = secMailIds.length();
						if(noOfSecMailIDs > 0)
						{
						for(int k=0; k<noOfSecMailIDs;k++)
					{
						JSONObject email = secMailIds.getJSONObject(k);
						String mailId=email.optString("REGISTERED_CONTACT_VALUE");
						if(StringUtil.isValidEmailID(mailId) && !mailIds.contains(mailId))
						{
						isInvalidMailId =false;
						map.put("MAIL_IDS",new String[]{mailId});							
						result = SendMailAPI.getInstance().sendMail(map,mailUpdateStatus,mailServerProp);
						tempStatus = ("adssp.common.text.mail_sent_success".equals(result)) ? "adssp.common.text.success":result;
						AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,tempStatus,mailId);							
						}
						}
							}
					}
					boolean isContactEmpty = (mailIds.isEmpty() && secMailIds.isEmpty())? true:false;						
					// With no valid address the status tells an empty contact list from invalid
					// addresses; otherwise the last send's status is stored with the sent-to
					// details.
					if(isInvalidMailId){
					Hashtable mailAuditProps = new Hashtable(auditProps);
					mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
						mailAuditProps.put("STATUS",isContactEmpty ? "adssp.reports.delivery_rep_invalid_contact.email":"adssp.reports.ste_delivery_rep_invalid_email_id");
					mailUpdateStatus.put(objectGuid,mailAuditProps);
					}
					else if(!tempStatus.isEmpty())
					{
					Hashtable mailAuditProps = (Hashtable)mailUpdateStatus.get(objectGuid);
					mailAuditProps.put("NOTIFICATION_SENT_TO",sentToObject);	
					mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
					mailAuditProps.put("STATUS",tempStatus);
					mailUpdateStatus.put(objectGuid,mailAuditProps);
					}	
					Hashtable mailAuditProps = (Hashtable)mailUpdateStatus.get(objectGuid);						
					mailAuditProps.put("UNIQUE_GENERATION_ID",uuid);
					mailUpdateStatus.put(objectGuid,mailAuditProps);
					}
					// The entry is queued for the notification audit and then removed from
					// mailUpdateStatus, so the next user starts without it.
					nAMailQueue.addToQueue(objectGuid,(Hashtable)mailUpdateStatus.get(objectGuid));
					deliveryStatus.put("MAIL",String.valueOf(((Hashtable)mailUpdateStatus.get(objectGuid)).get("STATUS")));
					mailUpdateStatus.remove(objectGuid);
					}
					if(notifyModes.contains("SMS")) {	
							String type=SMSHandler.getSMSProviderType();							
					String newMessage = "";
					if(ignoreAlrdySent)
					{
						if(checkAlrdySent)
						alreadySMSSent = SoonToExpireHandler.getInstance().isAlreadySMSSent(objectGuid, nxtConfDay-Long.parseLong(days),mailSentTime,actionName);
						else
						alreadySMSSent = true;
					}
					Hashtable smsAuditProps = new Hashtable(auditProps);
					if(alreadySMSSent) {
							smsAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_sms_already_sent");	
							smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
						}
						else
							{
								smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
								String result="adssp.common.text.success";
							Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name,domainName,"MOBILE");
							Boolean notifySecondaryMobie = ADSSPPersUtil.getSymParamInBool("NOTIFY_SECONDARY_MOBILE");
							ArrayList secondaryMobileNos = UserUtil.getUserSecondaryMobileNos(name, domainName);							
							ArrayList mobileNos = userProps.get("MOBILE_NUMBERS") !=null? (ArrayList)userProps.get("MOBILE_NUMBERS"):new ArrayList();	
							// SMS text is plain text: <br> tags become CRLF, other tags are
							// stripped and &nbsp; becomes a space. For example
							// "Hi<br><b>Bob</b>&nbsp;!" becomes "Hi\r\nBob !".
							String smsMessage=message.replace("<br>", "\r\n");
							smsMessage = smsMessage.replace("<br />", "\r\n");
							String newMessage_nohtml = smsMessage.replaceAll("<[^>]+>", "");
							newMessage = newMessage_nohtml.replace("&nbsp;"," ");
							Boolean isInvalidMobNo = true;
							JSONObject sentToObject = new JSONObject();
							// Primary mobile numbers are tried in order; sending stops at the
							// first success unless NOTIFY_SECONDARY_MOBILE is on. Failures from
							// non-SMTP providers are turned into readable messages through
							// getServerResponse.
							if(!mobileNos.isEmpty())
							{
							for(int j=0; j<mobileNos.size();j++)
							{
							String mobile = (String)mobileNos.get(j);
							if(!(mobile.equals("")) && (StringUtil.isValidMobileNo(mobile)) ){
							isInvalidMobNo =false;
							try
							{			
							result = SMSHandler.sendSMS(mobile,newMessage);
							if(result != null && result.equals("adssp.common.text.smssent"))
							{
							result = "adssp.common.text.success";	
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,mobile);
							smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
							if(!notifySecondaryMobie)
							break;
							}
							else
							{
								if(!type.equalsIgnoreCase("SMTP")){
										JSONObject serverResponseDetails = SMSHandler.getServerResponse(result, type);
										result = serverResponseDetails.optString("responseMsg",null);
										AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,mobile);						
									}
							}			
				}
							catch(Exception e)
							{
							result = "adssp.reports.audit_rep.common.failure";
							LOGGER.log(Level.SEVERE,"Exception in ReportHandler  mailToUser:type:MAIL: ",e);
							}
					}
					}
				}
				// With secondary mobile notification on, every valid secondary number that is not
				// also a primary number is sent the SMS as well.
				if(notifySecondaryMobie) {	
				for(Object secMobileNo:secondaryMobileNos) {					
					{
					if(!mobileNos.contains(secMobileNo) && (StringUtil.isValidMobileNo((String) secMobileNo))){
				try
				{ 
				isInvalidMobNo =false;
				result = SMSHandler.sendSMS((String)secMobileNo,newMessage);
				AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,(String)secMobileNo);
				if(result != null && result.equals("adssp.common.text.smssent"))
				{
				result = "adssp.common.text.success";
				smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
				}
				else
				{
					if(!type.equalsIgnoreCase("SMTP")){
									JSONObject serverResponseDetails = SMSHandler.getServerResponse(result, type);
									result = serverResponseDetails.optString("responseMsg",null);
									AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,(String)secMobileNo);
								}
				}
				}
				catch(Exception e)
				{
				result = "adssp.reports.audit_rep.common.failure";
				LOGGER.log(Level.SEVERE,"Exception in ReportHandler  mailToUser:type->SMS: ",e);
				}
					}
				}
				}
				}
				// With no valid number, the status tells an empty contact list from invalid
				// numbers.
				if(isInvalidMobNo){
					result = "adssp.reports.ste_delivery_rep_invalid_mobile_number";
					if(mobileNos.isEmpty() && secondaryMobileNos.isEmpty())
					result = "adssp.reports.delivery_rep_invalid_contact.sms";
				}
				smsAuditProps.put("NOTIFICATION_SENT_TO", sentToObject);
							smsAuditProps.put("STATUS",result);
							smsAuditProps.put("NOTIFICATION_SENT_TO", sentToObject);
						}
						nASMSQueue.addToQueue(objectGuid,smsAuditProps);
						deliveryStatus.put("SMS",String.valueOf(smsAuditProps.get("STATUS")));
					}
					// Push messages are not sent here: a message per login ID is collected in
					// pnUserProps and sent in one batch after the loop. The notification type is
					// 2, or 4 for account-expiry notifications. Runs of HTML tags collapse to one
					// space and &lt; and &gt; are unescaped.
					if(notifyModes.contains("PushNotification") && (!LicenseUtil.isFreeToolModule())) {
						Hashtable pnAuditProps = new Hashtable(auditProps);
						if(dataSet.getValue("LOGIN_ID")!=null && !String.valueOf(dataSet.getValue("LOGIN_ID")).equals("") && PNEnrollmentHandler.isUserConfigPN(Long.valueOf(dataSet.getValue("LOGIN_ID")+"")))
						{ 
							JSONObject customAttribs = new JSONObject();
							pnUserGUIDMap.put(name, objectGuid);
							if(ignoreAlrdySent)
							{
								if(checkAlrdySent)
								alreadyPNSent = SoonToExpireHandler.getInstance().isAlreadyPNSent(objectGuid, nxtConfDay-Long.parseLong(days),mailSentTime,actionName);
								else
								alreadyPNSent = true;
							}
							if(alreadyPNSent) {
								deliveryStatus.put("PushNotification", "adssp.reports.ste_delivery_rep_pn_already_sent");
								}
							else
							{
						int notificationId = 2;
						if(nTypeId == 2)
							notificationId = 4;
							String newMessage =message.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*"," ");
							newMessage =newMessage.replaceAll("&lt;", "<");
							newMessage =newMessage.replaceAll("&gt;", ">");
							newMessage = newMessage.replace("&nbsp;"," ");
						customAttribs.put("NA",notificationId);
						JSONObject pnMessageContainer=PNEnrollmentHandler.getMessageBody(subject,newMessage,customAttribs);
						pnUserProps.put(dataSet.getAsString("LOGIN_ID"),pnMessageContainer);
							}
						}
						else
						{
						deliveryStatus.put("PushNotification", "adssp.reports.ste_delivery_rep_pn_not_configured");
						}
					}
				// The per-channel statuses for this user are passed back to the caller in
				// updateStatus under the GUID.
				if(deliveryStatus.length()>0)
					updateStatus.put(objectGuid,deliveryStatus);
					
				}
				else
				{
					notifyManager = false;
					finalReport.add(objectGuid);
				}
                // The user's manager DN is read from the directory, and the user's GUID is added
                // once to that manager's entry together with the manager's account name and action
                // name. The finally block publishes the entries on notifyMailProps for
                // executeReport.
                if(notifyManager){
                String mngAttrs="manager,sAMAccountName";
                ArrayList attrList= new ArrayList(Arrays.asList(mngAttrs.split(",")));
	            Properties userProps =UserUtil.getObjectDetails(objectGuid, domainName, attrList,true);
	            if(((ArrayList)userProps.get("manager")) != null){
	            String managerDN = (String)((ArrayList)userProps.get("manager")).get(0);
						
					JSONObject managerProp=notifyMgrProps.optJSONObject(managerDN,new JSONObject());
					ArrayList mngdGuidList=(ArrayList)managerProp.opt("OBJECT_GUID");
					if(mngdGuidList==null)
						mngdGuidList=new ArrayList();
						if(!mngdGuidList.contains(objectGuid))mngdGuidList.add(objectGuid);
					Properties managerDetails=UserUtil.getUserObjectDetails(managerDN, domainName, attrList);
					ArrayList managerName = (ArrayList)managerDetails.get("sAMAccountName");
						 
					managerProp.putOpt("OBJECT_GUID",mngdGuidList);
						 managerProp.putOpt("NAME",managerName);
						  managerProp.putOpt("MANAGER_ACTION_NAME", notifyMailProps.optString("MANAGER_ACTION_NAME"));
					notifyMgrProps.putOpt(managerDN,managerProp);
					
                }
                }
				}
				else
				{
					finalReport.add(objectGuid);
				}
				}
			catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in ReportHandler mailToUser",e);
			}
		}
			// The collected push messages go out in one call. Results come back per user NAME, are
			// mapped to GUIDs through pnUserGUIDMap, and are merged into each user's existing
			// delivery status.
			if(notifyModes.contains("PushNotification") && (!LicenseUtil.isFreeToolModule())){
			String[] userLoginIds = JSONObject.getNames(pnUserProps);
			JSONArray notifiedUserList = null;
			if(userLoginIds != null){
			ArrayList<Long> mobUserList = new ArrayList<Long>();
			Long[] loginIds = new Long[userLoginIds.length];
			for(int i = 0; i < userLoginIds.length; i++) {
				if(userLoginIds[i] != null){
					loginIds[i] = Long.valueOf(userLoginIds[i]);
					mobUserList.add(loginIds[i]);
				}
			}
			if(loginIds.length>0)
      {
			JSONObject returnValueJSON = SendPushNotification.getInstance().sendNotification(loginIds, pnUserProps, mobUserList,EnrollmentNotifyHandler.getMachineDomainNames());
			Hashtable notificationProps = new  Hashtable();
			notificationProps.put("ACTION_NAME", actionName);
			notificationProps.put("NOTIFICATION_FROM", "SOON_TO_EXPIRE");
			notificationProps.put("UNIQUE_GENERATION_ID",uuid);
			notificationProps.put("MAIL_SENT_TIME", mailSentTime);					
			
			
			returnValueJSON.remove("STATUS");
			if(returnValueJSON.has("DELIVERY_DETAILS"))
			{
				notifiedUserList = returnValueJSON.getJSONArray("DELIVERY_DETAILS");					
				notificationProps.put("SCHEDULE_NAME", reportName);
				EnrollmentNotifyHandler.auditProcess(notifiedUserList, notificationProps);
				if(notifiedUserList.length() > 0 )
				{
					for(int index = 0; index < notifiedUserList.length(); index++)
					{
						JSONObject notifiedUser = notifiedUserList.getJSONObject(index);
						String userName = notifiedUser.optString("NAME",null);
						String objectGUID = pnUserGUIDMap.optString(userName,null);
						if(objectGUID != null && !objectGUID.equals(""))
						{
							JSONObject deliveryStatus = new JSONObject();
							if(updateStatus.get(objectGUID)!=null){
							deliveryStatus=(JSONObject)updateStatus.get(objectGUID);
							}
						deliveryStatus.put("PushNotification",notifiedUser.optString("STATUS",null));
						updateStatus.put(objectGUID,deliveryStatus);
						}
					}
				}
							
		}
		}
		}
		}
		// Users that were skipped are deleted from this generation, so later exports of it contain
		// only users that went through notification.
		if(finalReport.size() > 0)
		{
		String delUsers[] = (String[])(String[])finalReport.toArray(new String[finalReport.size()]);
		Criteria c = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"), generationId, 0, false);
		c=c.and(new Criteria(Column.getColumn("ADSMUserReportResult","OBJECT_GUID"), delUsers, 8, false));
		DBUtil.getPersistence().delete(c);
		}
		
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in ReportHandler  mailToUser: ",e);
		}
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		}
		catch(Exception e){
		LOGGER.log(Level.SEVERE, "Exception in mailToUser method :: "+e.getMessage(), e);
		}
		finally{
			// Shutting down the queues sends their collected audits. The macro keys are removed so
			// notifyMailProps matches its input apart from notifyMgrProps and the template changes
			// made above.
			nAMailQueue.shutDown();
			nASMSQueue.shutDown();
			if(notifyMgr.equalsIgnoreCase("true"))
			notifyMailProps.putOpt("notifyMgrProps",notifyMgrProps);
			String[] keyArr=new String[]{"MESSAGE_MACRO","SUBJECT_MACRO","MESSAGE_CA_MACRO","SUBJECT_CA_MACRO"};
			for(String key:keyArr)
				if(notifyMailProps.has(key))
					notifyMailProps.remove(key);
		}
		
		
	}

  /**
   * Resolves the report's REPORT_NAME key from ADSMReports through the resource bundle; any
   * failure, including a non-numeric ID, returns the fixed name ADSSPReport.
   */
  public static String getSSPReportName(String reportIdStr) 
  {
  	try
  	{
  		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
  		String tableName = "ADSMReports";
  		String reportName = (String)DBUtil.getColumnValue(tableName, "REPORT_NAME", new Criteria(Column.getColumn(tableName, "REPORT_ID"), Integer.parseInt(reportIdStr), 0));
  		return rb.getString(reportName);
  	}
  	catch(Exception e)
  	{
  		LOGGER.log(Level.SEVERE,	" Exception in getSSPReportName method ::" ,e);
  		return "ADSSPReport";
  	}
  }

  /**
   * Returns the REPORT_GENERATION_ID of the first row, after sorting on CREATION_TIME with the
   * false flag, among generations of this report by this login, or null when none exist or the
   * query fails.
   */
  public static Long getRecentlyGeneratedReports(Integer reportId,Long loginId){
  	Long ret = null; 	
  	try{  

  		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
  		sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
  		Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID");
  		Criteria criteria = new Criteria(col, reportId, 0);
  		Column col1 = Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID");
  		criteria = criteria.and(new Criteria(col1, loginId, 0));
  		Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
  		SortColumn sortCol = new SortColumn(column, false);        
  		sq.addSortColumn(sortCol);
  		sq.setCriteria(criteria);

  		DataObject dataObj = DBUtil.getPersistence().get(sq);

  		if(!dataObj.isEmpty())
  		{
  			Row r = dataObj.getRow("ADSMObjectGenerationDetails");
  			ret = (Long)r.get("REPORT_GENERATION_ID"); 			
  		}
  	}catch(Exception e)
  	{
  		LOGGER.log(Level.SEVERE,"Exception in getRecentlyGeneratedReports method :: "+e.getMessage(),e);
  	}
  	return ret;
  }

  /**
   * Same as the two-argument form, with the generations also limited to one domain.
   */
  public static Long getRecentlyGeneratedReports(String domainName, Integer reportId, Long loginId) {
      Long ret = null;
      try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
          Criteria c = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "DOMAIN_NAME"), domainName, 0);
          c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, 0));
          c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, 0));
          query.setCriteria(c);
          query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
          Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
          SortColumn sortCol = new SortColumn(column, false);
          query.addSortColumn(sortCol);
          query.setCriteria(c);

          DataObject dataObj = DBUtil.getPersistence().get(query);
          if (!dataObj.isEmpty()) {
              Row r = dataObj.getRow("ADSMObjectGenerationDetails");
              ret = (Long) r.get("REPORT_GENERATION_ID");
          }
      }
      catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception in getRecentlyGeneratedReports method :: " + e.getMessage(), e);
      }
      return ret;
  }

  /**
   * Returns the attribute Properties whose ATTRIB_ID equals attributeId. There is no break, so
   * with duplicates the last match wins, and null is returned when none match. equals is used, so
   * an ATTRIB_ID stored as Long never matches an Integer argument.
   */
  public static Properties getAttributeProp(Integer attributeId,ArrayList list)
  {
  	Properties p=null;
  	for(int i=0;i<list.size();i++){
  		if(((Properties)list.get(i)).get("ATTRIB_ID").equals(attributeId)) {
  			p=(Properties)list.get(i);
  		}
  	}
		return p;
		
  }

  public static Integer getSIDReportCount(Long generationId,String resultTableName) {
  	return getSIDReportCount(generationId, resultTableName, null);
  }

  /**
   * Counts result rows of a generation in the given table, with optional extra criteria joined by
   * AND. It returns the first column of the last row read, or null when the query fails.
   */
  public static Integer getSIDReportCount(Long generationId, String resultTableName, Criteria c){
  	Connection connection = null;  
  	DataSet dataSet       = null;	
  	Integer ret = null;
  	try{
  		Column countColumn  = Column.getColumn(null, "*");
  		Criteria crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
  		if(c!=null){
  			crit = crit.and(c);
  		}
  		SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
  		sq.addSelectColumn(countColumn.count());      
  		sq.setCriteria(crit);
  		RelationalAPI relationalAPI = RelationalAPI.getInstance();
  		connection = relationalAPI.getConnection();
  		dataSet    = relationalAPI.executeQuery(sq,connection);
  		while(dataSet.next()){
  			ret = (Integer) dataSet.getValue(1);
  		}
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getSIDReportCount method :: "+e.getMessage(),e);
  	}
  	finally
  	{
  		DBUtil.closeQuietly(connection, dataSet);
  	}
  	return ret;
  }

  public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids){
  	getMultipleValues(attributeList, multipleValuesSids, "OBJECT_GUID");
  }

  /**
   * Fills multipleValuesSids, keyed by row key to a Hashtable of attribute ID to a value list, for
   * every attribute whose RELATIONAL_TYPE is not 0. Each relational table is queried once for all
   * keys, and every ADSMAttributeDetails attribute of that table gets one value appended per
   * matching row, so a key with three rows ends with three-element lists. Each key must already
   * map to a Hashtable.
   */
  public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey){
  	try{
  		ArrayList checkList = new ArrayList();
  		for(int i=0; i<attributeList.size(); i++){
  			Properties attributeProp = (Properties) attributeList.get(i);
  			Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
  			if(!relationalType.equals(new Integer(0))){
  				String tableName           = attributeProp.getProperty("TABLE_NAME");
  				attributeProp.getProperty("ATTRIB_COLUMN_NAME");
  				Integer attributeId        = (Integer)attributeProp.get("ATTRIB_ID");
  				if(!checkList.contains(tableName))
  				{
  					SelectQuery sq             = new SelectQueryImpl(Table.getTable(tableName));
  					String[] guids             = new String[multipleValuesSids.size()];
  					int j = 0;
  					Enumeration e = multipleValuesSids.keys();
  					while(e.hasMoreElements())
  					{
  						guids[j] = (String)e.nextElement();
  						j++;
  					}
  					Criteria crit              = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
  					sq.setCriteria(crit);
  					sq.addSelectColumn(Column.getColumn(tableName,"*"));
  					DataObject dataObj = DBUtil.getPersistence().get(sq);
  					if(!dataObj.isEmpty())
  					{
  						Iterator it = dataObj.getRows(tableName);
  						while(it.hasNext())
  						{
  							Row r = (Row)it.next();
  							String s = (String) r.get(tableKey);
  							ArrayList tableValues = getTableAttributes(attributeList, tableName);
  							Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
  							for(int k=0;k<tableValues.size();k++)
  							{
  								Properties props = (Properties)tableValues.get(k);
  								ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
  								if(values == null)
  								{
  									values = new ArrayList();
  									attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
  								}
  								values.add( r.get((String)props.get("COLUMN_NAME")));
  							}
  						}//while
  					}
  					checkList.add(tableName);

  				}
  			}
  		}
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getMultipleValues method :: "+e.getMessage(),e);
  	}
  }

  /**
   * Returns the ADSMObjectGenerationDetails row for the generation ID, looked up by generation
   * alone, or null when the lookup throws.
   */
  public static Row getGeneratedReportDetails(Long generationId, Long loginId){
  	Row desc = null;
  	try{
  		Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID");
  		Criteria criteria = new Criteria(col, generationId, 0);
  		DataObject dataObj = DBUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);
  		desc = dataObj.getRow("ADSMObjectGenerationDetails");
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getGeneratedReportDetails method :: "+e.getMessage(),e);
  	}
  	return desc;
  }

  public static void getCustomizedMultipleValues(Hashtable multipleValuesSids){
  	Enumeration e = multipleValuesSids.keys();
  	while(e.hasMoreElements())
  	{
  		Object guid = e.nextElement();
  		Hashtable colVsValues = (Hashtable)multipleValuesSids.get(guid);
  		Enumeration e1 = colVsValues.keys();
  		while(e1.hasMoreElements())
  		{
  			Integer attributeId           = (Integer)e1.nextElement();
  			ArrayList values = (ArrayList)colVsValues.get(attributeId);
  			colVsValues.put(attributeId, values);
  		}
  	}
  }

  /**
   * Lists ATTRIB_ID and ATTRIB_COLUMN_NAME (as COLUMN_NAME) for every attribute that
   * ADSMAttributeDetails records for the table, or an empty list when there are none or the query
   * fails.
   */
  public static ArrayList getTableAttributes(ArrayList attributeList, String tableName)
  {
  	ArrayList tableValues = new ArrayList();
  	try
  	{
  		String baseTable = "ADSMAttributeDetails";    
  		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
  		sq.addSelectColumn(Column.getColumn(baseTable, "*"));
  		sq.setCriteria(new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, 0));
  		DataObject obj = DBUtil.getPersistence().get(sq);
  		if(!obj.isEmpty())
  		{
  			Iterator it = obj.getRows(baseTable);
  			while(it.hasNext())
  			{
  				Row r = (Row)it.next();
  				Properties p = new Properties();
  				p.put("ATTRIB_ID", (Integer)r.get("ATTRIB_ID"));
  				p.put("COLUMN_NAME", (String)r.get("ATTRIB_COLUMN_NAME"));
  				tableValues.add(p);
  			}
  		}
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getTableAttributes method :: "+e.getMessage(),e);
  	}
  	return tableValues;
  }

  /**
   * Exports a report on demand and mails it as an attachment through mailToAdmin. Request
   * MAIL_IDS, AD_SUB, AD_MSG and PRIORITY become EMAIL_ID, MAIL_SUBJECT, MAIL_CONTENT and
   * ADMIN_MAIL_PRIORITY. IDs from 10 up, except 301 to 309 other than 306, go through
   * ReportExporter; the rest use the session's AD report listener. A send that does not succeed
   * throws an exception whose message is MAIL_STATUS.
   */
  public static String sendReportMail(HttpServletRequest request , HttpServletResponse response)throws Exception{
  		
  		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
  		String status = "adssp.common.text.mail_sent_success";
  		JSONObject requestObject=new JSONObject();
  		CommonUtil.parseRequest(request,requestObject);
  		String dir=requestObject.optString("STORAGE_PATH", null);
  		dir=FileUtil.unmaskInstallationDir(dir);
  		String[] params =     {"MAIL_IDS","AD_SUB","AD_MSG","PRIORITY"};
  		String[] keys =       {"EMAIL_ID","MAIL_SUBJECT","MAIL_CONTENT","ADMIN_MAIL_PRIORITY"};
  		JSONObject mailProps = new JSONObject();
  		for(int i=0;i<params.length;i++){
  			mailProps.put(keys[i],requestObject.optString(params[i],null));
  		}
  		String fileFormat=requestObject.optString("FILE_FORMAT",null);
  		requestObject.put("REPORT_TYPE", fileFormat);
  		String reportIdStr = requestObject.optString("REPORT_ID",null);
  		Integer reportId = Integer.parseInt(reportIdStr);
  		String isZip = requestObject.optString("IS_ZIP",null);
  		mailProps.put("ATTACHMENT_TYPE","FILE");
  		String fileName="ADSSPReports";
  		DataObject obj = getReportDetails(reportId);
  		Row r = obj.getFirstRow("ADSMReports");
  		// For example 120 and 306 use the exporter, while 3 and 305 use the session listener.
  		if(reportId >= 10 && (reportId<=300 || reportId>=310 || reportId==306)){  
  				if(reportId==306) {
  					// For report 306 only the first selected domain's OU list from domainOUList is
  					// passed to the exporter as the ouList request attribute.
  					String[] domains=(String[])request.getParameterValues("domains");
  					if(domains!= null && domains.length>0){
  			    	JSONObject domainOUList=(JSONObject)requestObject.get("domainOUList");
  			    	request.setAttribute("ouList", (JSONArray)domainOUList.get(domains[0]));
  					}
  				 } 	
  				String domainName=requestObject.optString("DOMAIN_NAME",null);
					// The file name is the localised report name plus "_domain", except for report
					// 111 or when no domain was sent. A "/" in the name becomes "_" so it can be
					// used as a directory name.
					fileName=getSSPReportName(reportIdStr) +(domainName!=null && !"111".equals(reportIdStr)?"_"+domainName:"");
					if(fileName.contains("/")){
					  fileName = fileName.replace("/", "_");	
					}
					request.setAttribute("reportFileName",fileName);
					dir=SchedulerHandler.makeDirectory(fileName, dir);
					request.setAttribute("STORAGE_PATH", dir);
					mailProps.put("STORAGE_PATH",dir);
					ReportExporter.getInstance().generateReport(request, response, reportIdStr, fileFormat, requestObject);
					String reportName=(String)r.get("REPORT_NAME");
					mailProps.put("SCHEDULE_NAME",rb.getString(reportName));
				
			}
			else
			{ 
					JSONObject exportSettings=new JSONObject();				
				  HttpSession session=request.getSession();
				  Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				  // The listener path depends on REPORT_LISTENER from an earlier generateADReports
				  // call in this session, and on its current generation.
				  AbstractListener listener = (AbstractListener)session.getAttribute("REPORT_LISTENER");	
				  Long generationId = listener.getGenerationId();			
				  Map inputParams = getReportParams(generationId);
					
					getGeneratedReportDetails(generationId, loginId);
					if(reportId!=null)
					{
						exportSettings = ReportExportUtil.getExportSettings(fileFormat, reportId);
						inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
						inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
						inputParams.put("reportType", fileFormat);
						String exsDescription = exportSettings.optString("EXS_DESCRIPTION",null);	
						inputParams.put("EXS_DESCRIPTION", exsDescription);		
						inputParams.put("date", ((SimpleDateFormat)TimeZoneUtil.getCustomDateFormat(requestObject).get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
            
						// Report 2 formats the export description with the days (default "7", or
						// the saved STEPDays) and the domain, first as MessageFormat arguments and
						// then as %days% and %domainName% placeholders. Other reports use the
						// localised description as is.
						if(rb.getString(exsDescription)!=null)
						{   
                if(reportId==2)
								{ 
									String STEPDays = "7"; 
									String  STEPDomain = "";
									if(inputParams.get("STEPDays") != null){
										STEPDays = (String)inputParams.get("STEPDays");
									}
									if(requestObject.has("DOMAIN_NAME") ) {
										STEPDomain = requestObject.optString("DOMAIN_NAME",null);
									}
									exsDescription = MessageFormat.format(rb.getString(exsDescription), new String[]{STEPDays,STEPDomain});
									if(exsDescription.indexOf("%days%") != -1){
										exsDescription = exsDescription.replace("%days%", STEPDays);
									}
									if(exsDescription.indexOf("%domainName%") != -1){
										exsDescription = exsDescription.replace("%domainName%", STEPDomain);
									}
									inputParams.put("EXS_DESCRIPTION", exsDescription);
								}
								else
								{
									inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
								}
						}
					}	
					ArrayList attributelist = null;
					attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
					// The LOGON_HOURS column is removed from the export columns.
					for(int i=0; i<attributelist.size(); i++){
					  if(((String)((Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
					  	attributelist.remove(i);
					  }
					}
					if(fileFormat==null){
						fileFormat="";
					}		
					String reportFileName=(String)r.get("REPORT_FILE_NAME");
					String reportName=(String)r.get("REPORT_NAME");
					String basepath = request.getSession().getServletContext().getRealPath("/");
					reportFileName=basepath+"resources"+File.separator+"jasperreports"+ File.separator+"jrxml"+File.separator+reportFileName;
					// On this path fileName is still the default ADSSPReports, so the mailed file
					// and its directory use that name.
					request.setAttribute("reportFileName",fileName);	
					
					dir=SchedulerHandler.makeDirectory(fileName, dir);
					request.setAttribute("STORAGE_PATH", dir);
					
					listener.exportReport(reportFileName, fileFormat, attributelist, inputParams, request, response, "true");
					mailProps.put("SCHEDULE_NAME",rb.getString(reportName));
			} 
  		mailProps.put("DIRECTORY_PATH",dir);
  		// IS_ZIP "true" sends a ZIP attachment and any other value a plain file; the attachment is
  		// then prepared in dir.
  		String attachmentType = isZip.equalsIgnoreCase("true") ? "ZIP" : "FILE";
  		ReportExporter.checkAndProtectReportAttachment(mailProps, dir, attachmentType, fileFormat);
  		// The mail is audited against the fixed built-in domain name with the send-mail action.
  		mailProps.put("actionName", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_sendmail").put("scheduleName", (Object)mailProps.get("SCHEDULE_NAME")).put("DOMAIN_NAME", "ADSelfService Plus Authentication");
  		mailToAdmin(mailProps, true);
  		LOGGER.log(Level.INFO,"mailProps in MailReportAction" + mailProps );
  		if(!mailProps.optString("MAIL_STATUS").equalsIgnoreCase("adssp.common.text.mail_sent_success")){
  			throw new Exception(mailProps.optString("MAIL_STATUS"));
  		}
  		return status;
  }

  /**
   * Streams an export to the response. Reports 1 to 3 use the session listener and its latest
   * generation, with the date taken from the generation's CREATION_TIME. Every other report goes
   * to ReportExporter. Exceptions are logged and not thrown.
   */
  public static void exportReport(HttpServletRequest request, HttpServletResponse response){
  	try{
			JSONObject requestObject=new JSONObject();
			CommonUtil.parseRequest(request,requestObject);
  		Integer reportId=Integer.parseInt(requestObject.optString("REPORT_ID",null));
  		String reportIdStr=requestObject.optString("REPORT_ID",null);
  		String reportType=requestObject.optString("REPORT_TYPE",null);
  		requestObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
  		if(reportId==1 || reportId==2 || reportId==3){
  			HttpSession session=request.getSession();
  			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
  			Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
  			AbstractListener listener = (AbstractListener)session.getAttribute("REPORT_LISTENER");
  			Long generationId = listener.getGenerationId();
  			Row row = getGeneratedReportDetails(generationId, loginId);
  			Long time = (Long)row.get("CREATION_TIME");
  			Map inputParams = getReportParams(generationId);
  			inputParams.put("date", ((SimpleDateFormat)TimeZoneUtil.getCustomDateFormat(requestObject).get("simpleDateFormat")).format(new Date(time)));
  			if(reportId!=null)
  			{
  				JSONObject exportSettings = ReportExportUtil.getExportSettings(reportType, reportId);
  				inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
  				inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
  				inputParams.put("reportType", reportType);
  				String exsDescription = exportSettings.optString("EXS_DESCRIPTION",null);
  				inputParams.put("EXS_DESCRIPTION", exsDescription);
  				if(rb.getString(exsDescription)!=null)
  				{
  					// Report 2's description gets the days (default "7") and the request's
  					// DOMAIN_NAME, substituted both as MessageFormat arguments and as %days% and
  					// %domainName% placeholders.
  					if(reportId==2) {
  						String STEPDays = "7"; 
  						String  STEPDomain = "";
  						if(inputParams.get("STEPDays") != null){
  							STEPDays = (String)inputParams.get("STEPDays");	
  						}
  						if(requestObject.optString("DOMAIN_NAME",null) != null) {
  							STEPDomain = requestObject.optString("DOMAIN_NAME",null);								
  						}
  						exsDescription = MessageFormat.format(rb.getString(exsDescription), new String[]{STEPDays,STEPDomain});
  						if(exsDescription.indexOf("%days%") != -1){
  							exsDescription = exsDescription.replace("%days%", STEPDays);
  						}
  						if(exsDescription.indexOf("%domainName%") != -1){
								exsDescription = exsDescription.replace("%domainName%", STEPDomain);
  						}
							inputParams.put("EXS_DESCRIPTION", exsDescription);	
  					}
  					else	
  					{
  					inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
  					}
  				}
  			}
  			ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
  			for(int i=0; i<attributelist.size(); i++){
				  if(((String)(String)((Properties)(Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
				    	attributelist.remove(i);
				  }
				}
  			if(reportType==null){
  				reportType="";
  			}
  			DataObject obj = getReportDetails(reportId);
  			Row r = obj.getFirstRow("ADSMReports");
  			String reportFileName=(String)r.get("REPORT_FILE_NAME");
  			String basepath = request.getSession().getServletContext().getRealPath("/");
  			// The listener renders from the report's jrxml design file under resources in the web
  			// application root.
  			reportFileName=basepath+"resources"+File.separator+"jasperreports"+ File.separator+"jrxml"+File.separator+reportFileName;
  			listener.exportReport(reportFileName, reportType, attributelist, inputParams, request, response, "true");
  		}
  		else{
  			ReportExporter.getInstance().generateReport(request, response, reportIdStr, reportType, requestObject);
  		}
  }
  catch(Exception e){
    LOGGER.log(Level.SEVERE, "Exception in exportReport method :: "+ e.getMessage(), e);
	}
}

    /**
     * Same as getMultipleValues, but the attribute list holds JSONObjects. Values are still picked
     * per table with the Properties from getTableAttributes, so every attribute of a relational
     * table gets one value per matching row.
     */
    public static void getMultipleValuesFromJSON(ArrayList attributeList,Hashtable multipleValuesSids,String tableKey)
    {
        try
        {
            ArrayList checkList = new ArrayList();
            for(int i=0; i<attributeList.size();i++)
            {
                JSONObject attributeProp = (JSONObject)attributeList.get(i);
                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
                if(!relationalType.equals(new Integer(0)))
                {
                    String tableName = attributeProp.optString("TABLE_NAME");
                    String columnName = attributeProp.optString("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
                    if(!checkList.contains(tableName))
                    {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                        String[] guids = new String[multipleValuesSids.size()];
                        int j=0;
                        for(Enumeration e = multipleValuesSids.keys();e.hasMoreElements();)
                        {
                            guids[j] = (String)e.nextElement();
                            j++;
                        }
                        Criteria crit = new Criteria(Column.getColumn(tableName,tableKey),guids,8);
                        sq.setCriteria(crit);
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));
                        DataObject dataObj = DBUtil.getPersistence().get(sq);
                        if(!dataObj.isEmpty())
                        {
                            Iterator it = dataObj.getRows(tableName);
                            while(it.hasNext())
                            {
                                Row r = (Row)it.next();
                                String s = (String)r.get(tableKey);
                                ArrayList tableValues = getTableAttributes(attributeList, tableName);
                                Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
                                for(int k=0;k<tableValues.size();k++)
                                { 
                                    Properties props = (Properties)tableValues.get(k);
                                    ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
                                    if(values==null)
                                    {
                                        values = new ArrayList();
                                        attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
                                    }
                                    values.add(r.get((String)props.get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Exception in getMultipleValuesFromJSON method :: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the filter choices for one column of a report from SSPReportFilterOptions as
     * SERVER_VALUE/CLIENT_VALUE pairs sorted on the display key. The criteria change with the
     * domain type (built-in or local-user) and with specific column IDs before the query runs. On
     * failure the options read so far are returned.
     */
    public static JSONArray getColumnDataFilterOptions(HttpServletRequest request,Long colId){
        JSONArray filterOptions = new JSONArray();
        try{
            int reportId = Integer.parseInt(request.getParameter("REPORT_ID")); 
            String domainName = request.getParameter("DOMAIN_NAME")!= null ? request.getParameter("DOMAIN_NAME") :"";
            boolean isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
            boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
            String tableName = "SSPReportFilterOptions";
            String serverKeycolumn = "FILTER_OPTION_VALUE";
            String clientKeycolumn = "FILTER_OPTION_DISPLAY_KEY";
            Criteria crit = new Criteria(Column.getColumn(tableName, "COLUMN_ID"),colId,0);            
            crit = crit.and(new Criteria(Column.getColumn(tableName, "REPORT_ID"), Integer.valueOf(reportId), 0));
            // For the built-in domain, columns 2204, 2304 and 2600 are checked against the
            // authenticator list and all other columns against the module and access-mode list.
            if (isADSSPDomain) {
                if (2204L == colId.longValue() || 2304L == colId.longValue() || 2600L == colId.longValue()) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), ADSSP_NOT_AVAILABLE_AUTH_LISTS, 9));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), FILTERS_OPTION_NOT_AVAIL_FOR_ADSSP, 9));
                }
            }
            // For the local-user domain, reports 130 and 134, and column 5004 of report 112, use
            // only the module list; report 112 checks it against the display key column. Other
            // columns also check the desktop access mode.
            if (isLocalUserDomain) {
                if (2204L == colId.longValue() || 2304L == colId.longValue() || 2600L == colId.longValue()) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), LOCAL_USER_NOT_AVAILABLE_AUTH_LISTS, 9));
                } else if (reportId == 130 || reportId == 134 || (reportId == 112 && 5004L == colId.longValue())) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, reportId == 112 ? clientKeycolumn : serverKeycolumn), LOCAL_USER_NOT_AVAIL_FILTER_OPTIONS, 9));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), LOCAL_USER_NOT_AVAIL_FILTER_OPTIONS, 9));
                    crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), new String[]{"adssp.mfa.access_mode.desktop"}, 9));
                }
            }
            // Column 2902 applies the two admin-mail action values with a comparator that depends
            // on isADSSPDomain, so the built-in domain and the other domains treat them in
            // opposite ways.
            if (2902L == colId.longValue()) {
                String[] filter = {"adssp.reports.audit_report.notification_delivery_report.mail_to_admin_password_expire_notificaiton",
                    "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_account_expire_notificaiton"};
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), filter, isADSSPDomain ? 8 : 9));
            } else if (2702L == colId.longValue() && reportId == 137) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS, 9));
            }
            else if(3502L == colId.longValue()) {
                String[] filter;
                if (isADSSPDomain) {
                    filter = new String[]{"adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.vc_login",
                        "adssp.reports.audit_report.notification_delivery_report.backup_code_notificaiton",
                        "adssp.admin.server_settings.test_mail_notification",
                        "adssp.admin.server_settings.test_sms_notification",
                        "adssp.reports.audit_report.notification_delivery_report.clickatell_credit_notification",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_restrictuser",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_gina"
                    };
                } else if (isLocalUserDomain) {
                    filter = new String[]{"adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification",
                        "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.vc_login",
                        "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                        "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",
                        "adssp.admin.policies.policy_config.blocked_notification",
                        "adssp.admin.policies.policy_config.unblocked_notification"
                    };
                } else {
                    filter = new String[]{"adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.vc_login",
                        "adssp.reports.audit_report.notification_delivery_report.vc_secure_link",
                        "adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification",
                        "adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_manager_step",
                        "adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification",
                        "adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton",
                        "adssp.admin.policies.policy_config.blocked_notification",
                        "adssp.admin.policies.policy_config.unblocked_notification",
                        "adssp.mdm.installation.notification_name",
                        "adssp.reports.audit_report.notification_delivery_report.mail_to_admin",
                        "adssp.reports.audit_report.notification_delivery_report.mfa_notificaiton"
                    };
                }
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), filter, 8));
            }
            else if(3503L == colId.longValue() && isLocalUserDomain){
                String filter[] ={"adssp.reports.audit_report.notification_delivery_report.mail",
                    "adssp.reports.audit_report.notification_delivery_report.sms"};
                crit = crit.and(new Criteria(Column.getColumn(tableName, serverKeycolumn), filter, 8));  
            }
            SortColumn sort = new SortColumn(new Column(tableName , "FILTER_OPTION_DISPLAY_KEY") , true);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.setCriteria(crit);
            if(sort != null)
            {
                sq.addSortColumn(sort);
            }
            DataObject dataObj = DBUtil.getPersistence().get(sq);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows(tableName);
                   while(it.hasNext()){
                     Row r = (Row) it.next();
                     JSONObject filterOptionsObj = new JSONObject();
                     filterOptionsObj.put("SERVER_VALUE", r.get(serverKeycolumn));
                     filterOptionsObj.put("CLIENT_VALUE", r.get(clientKeycolumn));
                     filterOptions.put(filterOptionsObj);
                 }
                // Report 137 column 2702 gets one more option for machine MFA, and only when the
                // query returned rows.
                if (2702L == colId.longValue() && reportId == 137) {
                    JSONObject filterOptionsObj = new JSONObject();
                    filterOptionsObj.put("SERVER_VALUE", "adssp.mfa.module.machine.mfa");
                    filterOptionsObj.put("CLIENT_VALUE", "adssp.mfa.module.machine.mfa");
                    filterOptions.put(filterOptionsObj);
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getColumnDataFilterOptions method :: " + e.getMessage(), e);
        }
        return filterOptions;
    }

    /**
     * Picks the sort column from a list of attribute objects: the first entry by default, replaced
     * by the first entry whose propertyName value, read as a string, equals propertyValue ignoring
     * case. For example entries with ids 1 and 2 where only the second has the wanted value give
     * ATTRIB_ID 2. An empty list gives an empty object.
     */
    public static JSONObject getSortingProp(JSONArray list,String propertyName,String propertyValue)
    {
        JSONObject sortingProp = new JSONObject();
        try
        {
        for(int i=0;i<list.length();i++){
            JSONObject p = (JSONObject)list.get(i);
            String  columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            int id = (Integer)p.get("ATTRIB_ID");
            if(i == 0){
                sortingProp.put("ATTRIB_ID",id);
                sortingProp.put("ATTRIB_COLUMN_NAME",columnName);
            }
           if((String.valueOf(p.get(propertyName))).equalsIgnoreCase(propertyValue)){
                sortingProp.put("ATTRIB_ID",id);
                sortingProp.put("ATTRIB_COLUMN_NAME",columnName);
                break;
            }
        }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getSortingProp method :: " + e.getMessage(), e);
        }
        return sortingProp;
    }

    /**
     * Maps a report ID to its category name. IDs 1, 2, 3 and 308 are ADReports; the listed audit
     * IDs are AuditReports; 401 and 402 are AgentReports; any other ID, including 0 and 4, is
     * EnrollmentReports. 403 and 404 meet the audit condition first, so they come back as
     * AuditReports.
     */
    public static String getReportCategory(int reportId){
        String reportCategory = "AuditReports";
        try{
            if(reportId==1||reportId==2||reportId==3||308==reportId){
                reportCategory = "ADReports";
            }
            else if(reportId==101||reportId==102||reportId==103||reportId==106||reportId==108
                    ||reportId==110||reportId==111||reportId==112||reportId==130||reportId==131
                    ||reportId==132||reportId==133||reportId==119||reportId==136||137==reportId
                    ||reportId==134||118==reportId||403==reportId||404==reportId||reportId==120
                    ||113==reportId||114==reportId){
                reportCategory = "AuditReports";
            }
            else if (reportId == 401 || reportId == 402 || reportId == 403 || reportId == 404) {
                reportCategory = "AgentReports";
            }
            else{
                reportCategory = "EnrollmentReports";
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getReportCategory method :: " + e.getMessage(), e);
        }
        return reportCategory;
    }

    /**
     * Rewrites a "||"-separated search string of SEARCH_<attributeId>=value pairs into column-name
     * pairs. For example "SEARCH_12=ab" with 12 mapped to DISPLAY_NAME becomes "DISPLAY_NAME=ab".
     * An unknown ID maps to "", which leaves "=ab". Null or empty input is returned unchanged.
     */
    public static String convertSearchString(String searchString,JSONArray columnList){
        if (searchString != null && !searchString.isEmpty()) {
            String[] splittedStr = searchString.split(Pattern.quote("||"));
            for (String param : splittedStr) {
                String columnName = "";
                String[] arr = param.split("=", 2);                
                columnName = getColumnName(columnList, arr[0].substring("SEARCH_".length()));                
                searchString = searchString.replace(arr[0], columnName);
            }
        }
        return searchString;
    }

    /**
     * Returns the ATTRIB_COLUMN_NAME of the entry whose ATTRIB_ID equals the numeric columnId; ""
     * when none matches or the ID does not parse, and null when the matching entry has no column
     * name.
     */
    public static String getColumnName(JSONArray columnList,String columnId){
        try{
        for(int i=0;i<columnList.length();i++){
            JSONObject columnListObj = columnList.getJSONObject(i);
            if(columnListObj.getInt("ATTRIB_ID")==Integer.parseInt(columnId)){
                return columnListObj.optString("ATTRIB_COLUMN_NAME",null);                
            }
        }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getColumnName method :: " + e.getMessage(), e);            
        }
        return "";
    }

    /**
     * Groups report IDs by their ADSMReports SUB_CATEGORY_ID, which is used as a string key; IDs
     * keep their input order inside each group. Entries must be Integer objects because of the
     * cast. A failure stops the grouping and returns what was built so far.
     */
    public static JSONObject getCategoryIdVSReportId(JSONArray reportIds){
        JSONObject categoryIdVSReportId = new JSONObject();
        try{
        for(int i=0;i<reportIds.length();i++){
            DataObject obj = getReportDetails((Integer)reportIds.get(i));
            Row r = obj.getFirstRow("ADSMReports");
            String categoryId = String.valueOf((Long)r.get("SUB_CATEGORY_ID"));
            JSONArray reportIdArr=categoryIdVSReportId.optJSONArray(categoryId);
            if(reportIdArr == null){
                reportIdArr = new JSONArray();
            }            
            reportIdArr.put(reportIds.get(i));                
            categoryIdVSReportId.put(categoryId,reportIdArr);
        }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getCategoryIdVSReportId method :: " + e.getMessage(), e);            
        }            
        return categoryIdVSReportId;
    }

    /**
     * Returns the distinct SUB_CATEGORY_IDs of the given reports in first-seen order.
     */
    public static ArrayList getCategoryIds(ArrayList reportIds){
        ArrayList categoryIds = new ArrayList();
        try{
            for(int i=0;i<reportIds.size();i++)
            {
                DataObject obj = getReportDetails(reportIds.get(i));
                Row r = obj.getFirstRow("ADSMReports");
                Long categoryId = (Long)r.get("SUB_CATEGORY_ID");
                if(!categoryIds.contains(categoryId))
                {
                    categoryIds.add(categoryId);
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getCategoryIds method :: " + e.getMessage(), e);            
        }
        return categoryIds;
    }

	/**
	 * Sets the page's show and enable flags on reportData. Defaults come first, then category and
	 * report-specific changes, and for audit reports the domain-type changes last, so those win.
	 * The action permissions of the caller's role decide the schedule, export, select and delete
	 * flags. Any exception leaves whatever flags were set so far.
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
					calendar.add(Calendar.MONTH,-3); //MFA failure report older than 3 months should not be allowed
					long mfaFailureReportCreatedTime = StringUtil.isEmpty(mfaFailureCreatedTimeStr)?0:Long.valueOf(mfaFailureCreatedTimeStr); 
					boolean isMigrationNotStarted = MFAAuditConstants.MigrationProcessStatus.YET_TO_START.getStatusMessage().equalsIgnoreCase(migrationStatus);
					// The migration prompt shows only when migration has not started and the
					// failure report was created within the last three months. A missing creation
					// time counts as 0, which is always older.
					reportData.put("IS_MIGRATION_NOT_STARTED", isMigrationNotStarted && (mfaFailureReportCreatedTime >= calendar.getTimeInMillis()));
					reportData.put("IS_MIGRATION_RUNNING", MFAAudit.isMigrationRunning());
					reportData.put("SHOW_BACK_OPTION", true);
				}else if(reportId==112){//Blocked User Report
					reportData.put("SHOW_DOMAIN_FIELD", false);
					// The OU field shows unless the report's POLICY_ID is the technician policy; a
					// missing POLICY_ID reads as 0.
					reportData.put("SHOW_OU_FIELD", !PolicyHandler.getTechnicianPolicyID().equals(Long.valueOf(reportData.optLong("POLICY_ID"))));
					// Selection is offered only when UNBLOCK_FIELD is true and the user may
					// unblock; otherwise SELECT_FIELD is false.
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
					// Selection is off when there are no rows or when every row counts as a
					// technician row; for example 10 rows with 10 technicians gives false, and 10
					// with 3 gives the delete-trust permission.
					boolean selectField = ((totalCount > 0) && (totalCount == totalTechnicianCount)) || totalCount == 0 ? false : allowDeleteTrust;
					reportData.put("SELECT_FIELD", selectField);
					reportData.put("SHOW_DATE_FIELD", false);
					reportData.put("SHOW_FILTER_FIELD", true);
					reportData.put("SHOW_DELETE_TRUST_FIELD",allowDeleteTrust);
					reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", true);
					reportData.put("TECHNICIAN_SELF_ACTION_ALLOWED", true);
				}
				// The built-in and local-user domain rules run after the report-specific ones and
				// override their OU, schedule and export flags; export stays available only for
				// IDs in that domain type's export list.
				if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME",""))){
					reportData.put("SHOW_OU_FIELD", false);
					reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					reportData.put("SHOW_EXPORT_FIELD", showReportMoreOption && ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId));
					reportData.put("SHOW_MORE_FIELD", showReportMoreOption && ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId));
				}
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
					if(!allowDeleteLicUser){
						reportData.put("SELECT_FIELD", false);
						reportData.put("SELECT_ALL_FIELD", false);
					}
				}else if(reportId==105){// MFA Enrollment report
					reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", !reportData.optBoolean("IS_ADSSP_DOMAIN"));
					reportData.put("SHOW_NOTIFIED_USERS_ONLY_FIELD", true);
					reportData.put("SHOW_NOTIFIED_USERS_ONLY_FIELD", true);
				}else if(reportId==104){// MFA Enabled User report
					// getBoolean needs IS_LOCAL_USER_DOMAIN, which getReportData puts into
					// reportData before this call; without it the exception ends this method.
					reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", !reportData.optBoolean("IS_ADSSP_DOMAIN") && !reportData.getBoolean("IS_LOCAL_USER_DOMAIN"));
					reportData.put("DISENROLL_FIELD", allowDisEnroll);
					reportData.put("DELETE_LICENSE_FIELD_IN_DISENROLL", allowDeleteLicUser);
					if(CommonUtil.isADSSPDomain(reportData.optString("DOMAIN_NAME",""))){
						reportData.put("DELETE_LICENSE_FIELD_IN_DISENROLL", false);
					}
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
					// Same rule as the trusted-computer reports, using the FIDO disenroll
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
	 * Returns the report's description. Reports 2 and 3 return localised text, with a
	 * notify-before-expiry sentence added for non-operators; the other reports return the
	 * description key itself. Report 113 uses an info key when ORIGIN_BUILD_NUMBER is below 6307.
	 * The session is read from requestObj under SESSION outside the try block, so its absence
	 * throws to the caller.
	 */
	public static String getReportDescription(Integer reportId,JSONObject requestObj){
		String reportDescription = "";//NO i18
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
		HttpSession session = (HttpSession) requestObj.opt("SESSION");
		boolean isOperator = ADSSPRoleHandler.isOperator((ArrayList)session.getAttribute("ROLES"));
		try {
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row row = obj.getFirstRow("ADSMReports");
			reportDescription = (String) row.get("DESCRIPTION");
			if(reportId == 2 || reportId == 3){
				reportDescription = rb.getString(reportDescription) +" "+(!isOperator?rb.getString("adssp.reports.notify_users_before_expire_text_details"):"");
			}
			if(reportId == 113 && !(Integer.parseInt(ADSSPPersUtil.getSyMParameter("ORIGIN_BUILD_NUMBER")) >= 6307)){
				reportDescription = "adssp.xml.reports.desc_application_access_report_info";
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getReportDescription method :: "+ex.getMessage(),ex);
		}
		return reportDescription;
	}

	/**
	 * Returns every saved parameter name and value of a generation from SSPReportParams; the map
	 * is empty when none exist or the query fails.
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
	 * Stores each non-empty string parameter as an SSPReportParams row for the generation; values
	 * must be Strings because of the cast.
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
	 * Returns FROM_ADDRESS from the mail server settings, null when the settings lack it, and a
	 * fixed fallback address when reading the settings throws.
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

	/**
	 * Automatic scheduled password reset for each user in a generation. The schedule's policy must
	 * have AUTOMATIC "1". Each user governed by that policy gets a password from the PWD_VALUE
	 * template or a generated one, a login account if missing, and an SSPR license. The directory
	 * reset follows, then an optional change-at-next-logon and a non-AD reset. Success and failure
	 * notifications and audit entries follow, with actions run as login 1.
	 */
	public static void resetPassword(Long generationId,Long scheduleId)
	{
		try
		{
			Long loginId = new Long(1);
			Long domainTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
			Boolean isCustomPwd = true;
			Long policyId = null;
			String statusMessage= "";
			Integer statusId = 1;
			Boolean isProceedSS = true;
			Criteria c = new Criteria(Column.getColumn("SchedulerConfiguration", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = DBUtil.getPersistence().get("SchedulerConfiguration", c);
			if(!obj.isEmpty())
			{
				Row r = obj.getRow("SchedulerConfiguration");
				policyId = (Long) r.get("POLICY_ID");
			}
			JSONObject hash = PolicyHandler.getPolicyInfo(policyId, SchedulerHandler.RESET_TASK_ID);
			String automatic = "0";
			JSONObject policyProps = new JSONObject();
			// With no policy info AUTOMATIC stays "0", and the method does nothing.
			if(hash.length()>0)
			{
				Row policy = (Row) hash.get("policy");
				automatic = (String) policy.get("AUTOMATIC");
				if(hash.has("policyProps")){
					policyProps = hash.getJSONObject("policyProps");
				}
			}
			if(automatic.equalsIgnoreCase("1"))
			{
				JSONArray colNames = new JSONArray();
				colNames.put("CHANGE_PWD_AFTER_ARP");
				colNames.put("UPDATE_ALL_DC");
				JSONObject generalValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPPolicyGeneral");
				String cPANLogon = generalValues.optString("CHANGE_PWD_AFTER_ARP");
				String allDC = generalValues.optString("UPDATE_ALL_DC");
				String logonName = "";
				String domainName = "";
				Connection connection = null;
				DataSet dataSet = null;
				try
				{
					Table resultTable = Table.getTable("ADSMUserReportResult");
					SelectQuery query = new SelectQueryImpl(resultTable);
					Join join = new Join(resultTable,Table.getTable("ADSMUserGeneralDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
					Join join1 = new Join(resultTable,Table.getTable("ADSMUserAccountDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
					query.addJoin(join);
					query.addJoin(join1);
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));
					query.setCriteria(new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0));
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query,connection);
					getMailFromAddress();
					while(dataSet.next())
					{
						// isProceedSS is reset per user, so one user's failure to create an
						// account does not block the next.
						isProceedSS = true;
						domainName = (String) dataSet.getValue("DOMAIN_NAME");
						String sid = (String) dataSet.getValue("SID_STRING");
						logonName = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
						JSONObject userProps = PolicyHandler.checkPermission(domainName, logonName);
						Long userPolicyId = (Long) userProps.get("policyId");
						JSONObject pwdCheckResult = new JSONObject();
						Boolean isValidPassword = true;
						// Only users governed by this schedule's policy are reset
						if(userPolicyId.equals(policyId))
						{
							String guid = (String) dataSet.getValue("OBJECT_GUID");
							String password = "";
							statusMessage = "";
							if(policyProps.optString("PWD_TYPE").equalsIgnoreCase("pwdValue"))
							{
								String pwdValue = policyProps.optString("PWD_VALUE",null);
								// A template password is built from the user's attributes, looked
								// up by objectGUID, and is not checked against the password
								// policy.
								password = FormatUtil.getNameFormats(domainName,pwdValue, guid, "objectGUID", new Hashtable());
							}
							else
							{
								// A generated password is checked against the policy; when it
								// fails, the reset below is refused with the policy's status
								// message.
								password = PasswordGenerator.generatePassword(policyId,logonName,domainName);
								isCustomPwd = false;
								pwdCheckResult = PPEHandler.validatePasswordPolicy(password, "", policyId, logonName);
								isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");
							}
							Hashtable userDetails = new Hashtable();
							userDetails.put("USER_DN", (String) dataSet.getValue("DISTINGUISHED_NAME"));
							userDetails.put("OBJECT_GUID", guid);
							userDetails.put("USER_NAME", logonName);
							userDetails.put("USER_SID", sid);
							userDetails.put("DOMAIN_NAME", domainName);
							userDetails.put("PASSWORD", password);
							userDetails.put("ENFORCE_PWD_HIS", "0");
							userDetails.put("POLICY_ID", policyId);
							JSONObject nonADStatus = new JSONObject();
							Hashtable keyPairValue = new Hashtable();
							StringBuffer resetSuccessHosts = new StringBuffer();
							StringBuffer resetFailureHosts = new StringBuffer();
							keyPairValue.put("password",password);
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
							JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1));
							keyPairValue.put("dateTime",TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(System.currentTimeMillis()), dateFormatMap, rb));
							keyPairValue.put("forceNotificationIds", new ArrayList<>(Arrays.asList(PolicyNotifications.RESET_PASSWORD_MAIL)));
							Long userloginId = 0l;
							// A user with no login account is added as a domain user under the
							// SSPR component; if that fails the user is skipped without a reset or
							// an audit entry.
							DataObject accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
							if (accountDO == null || accountDO.isEmpty())
							{
								LOGGER.log(Level.INFO, "Login id doesnt exists");
								try
								{
									userloginId = ADSSPUserHandler.addDomainUser(logonName, domainName,Integer.valueOf(LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()));
									accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
								}catch (Exception e)
								{
									isProceedSS = false;
									LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", e);
								}
							}
							else
							{
								userloginId = ADSSPUserHandler.getLoginId(logonName, domainName);
							}
							// When no login ID is found, the user ID from UserUtil is used for
							// license and non-AD calls.
							if (userloginId == null)
							{
								userloginId = UserUtil.getUserId(logonName, domainName);
							}
							if(isProceedSS)
							{
								try
								{
									try
									{
										LicenseUtil.consumeSSPRLicenseIfNot(userloginId);
									}
									catch (Exception ex)
									{
										// Any license failure is reported with the localised
										// purchase-restriction message instead of the original
										// cause.
										throw new Exception(rb.getString("adssp.exception.java.license.emfa_purchase_restrict_array"));
									}
									if(!isCustomPwd && !isValidPassword) {

										throw new Exception(pwdCheckResult.optString("statusMsg",null));

									}
									SelfServiceActionExecutor.resetPassword(loginId, userDetails, allDC, userloginId);
									statusMessage = "adssp.common.text.success";
									resetSuccessHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
									statusId = 1;
									if(cPANLogon.equals("1")) 
									{
										SelfServiceActionExecutor.changePwdAtNextLogon(domainName, loginId, logonName, sid, allDC);
									}
									nonADStatus = NonADHandler.resetPassword(logonName, policyId, (String)userDetails.get("PASSWORD"), userloginId, domainTypeId);
								}
								catch(Exception e)
								{
									try{
										String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
										// After a failure the non-AD reset still runs when nothing
										// has succeeded yet, PWD_SYNC_ON_SUCCESS is "0" and the
										// password passed validation.
										if(statusMessage.equalsIgnoreCase("") && isPSOnSuccessEnabled.equals("0") && isValidPassword){
											nonADStatus = NonADHandler.resetPassword(logonName, policyId, (String)userDetails.get("PASSWORD"), userloginId, domainTypeId);
										}
									}catch(Exception ex){
										LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", ex);
									}
									statusId = 0;
									statusMessage = e.getMessage();
									LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", e);
								}
								SelfServiceUtil.appendNonADSuccessHosts(nonADStatus, resetSuccessHosts);
								// Success notifications go out only when at least one system was
								// reset; they are sent to the user with the mail, SMS and 10L
								// notification IDs, and then to the admin.
								if(resetSuccessHosts.length()>0){
									keyPairValue.put("accounts",resetSuccessHosts.toString());
									keyPairValue.put("hostName","-");
									keyPairValue.put("ipAddress","-");
									ArrayList<Long> nIds = new ArrayList<Long>();
									nIds.add(PolicyNotifications.RESET_PASSWORD_MAIL);
									nIds.add(PolicyNotifications.RESET_PASSWORD_SMS);
									nIds.add(10L);
									PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);
									keyPairValue.put("action",rb.getString("adssp.notification.actio.reset_pwd_admin"));
									keyPairValue.put("actionPhrase",rb.getString("adssp.notification.actio.reset_pwd_admin"));
									PolicyNotifications.sendMailToAdmin(domainName,logonName,policyId,keyPairValue,"RESET_PASSWORD",true);
								}
								if(!statusMessage.equals("adssp.common.text.success")){
									resetFailureHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
								}
								SelfServiceUtil.appendNonADFailureHosts(nonADStatus, resetFailureHosts);
								// The admin failure mail is sent when the directory reset failed
								// or any non-AD system failed.
								if(!statusMessage.equals("adssp.common.text.success") || resetFailureHosts.length() > 0){
									Hashtable failureKeyPair = new Hashtable();
									failureKeyPair.put("dateTime",TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(System.currentTimeMillis()),dateFormatMap, rb));
									failureKeyPair.put("hostName","-");
									failureKeyPair.put("ipAddress","-");
									failureKeyPair.put("action",rb.getString("adssp.notification.actio.reset_pwd_admin"));
									failureKeyPair.put("actionPhrase",rb.getString("adssp.notification.actio.reset_pwd_fail_admin"));
									failureKeyPair.put("accounts",resetFailureHosts.toString());
									PolicyNotifications.sendMailToAdmin(domainName,logonName, policyId, failureKeyPair, "RESET_PASSWORD", false);
								}
								try{
									// Audit entries are written with localhost and the loopback
									// address, because the action was not started from a client.
									AuditAPI.getInstance().addAuditLog(loginId, UserUtil.getUserId(logonName, domainName),"audit.action.automatic_reset_pwd",System.currentTimeMillis(),"localhost","127.0.0.1",new Hashtable(),statusId,statusMessage);
									SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(logonName, domainName),"audit.action.automatic_reset_pwd","localhost","127.0.0.1",null,nonADStatus);
								}catch(Exception e){
									LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", e);
								}
							}
						}
					}
				}catch(Exception e){
					LOGGER.log(Level.SEVERE,"Exception in ReportHandler  resetPassword: ", e);
				}
				finally
				{
					DBUtil.closeQuietly(connection, dataSet);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception in resetPassword method :: "+e.getMessage(),e);
		}
	}

/**
 * Automatic scheduled unlock for each user in a generation. It works like resetPassword: the
 * schedule's policy must have AUTOMATIC "1", only users governed by that policy are handled, a
 * login account and license are ensured, and then the directory unlock and non-AD unlock run.
 * Notifications and audit entries follow, with actions run as login 1.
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
	  if (!obj.isEmpty()) {
		  Row r = obj.getRow("SchedulerConfiguration");
		  policyId = (Long) r.get("POLICY_ID");
      }
      JSONObject hash = PolicyHandler.getPolicyInfo(policyId, SchedulerHandler.UNLOCK_TASK_ID);
      String automatic = "0";
      // A null policy info leaves AUTOMATIC at "0", so nothing is unlocked.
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
          query.setCriteria(new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0));
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataSet = relationalAPI.executeQuery(query, connection);
          ReportHandler.getMailFromAddress();
          JSONObject nonADStatus = new JSONObject();

          while (dataSet.next())
          {
        	statusMessage = "";
            domainName = (String)dataSet.getValue("DOMAIN_NAME");
             isProceedSS = true;
            Hashtable userDetails = new Hashtable();
            userDetails.put("DOMAIN_NAME", domainName);
            userDetails.put("USER_DN", (String) dataSet.getValue("DISTINGUISHED_NAME"));
            String logonName = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
            JSONObject userProps = PolicyHandler.checkPermission(domainName, logonName);
            Long userPolicyId = (Long) userProps.get("policyId");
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
              // The unlock mail is forced unless DONT_FORCE_UNLOCK_ACC_MAIL is "true".
              if (!Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DONT_FORCE_UNLOCK_ACC_MAIL"))) {
            	  keyPairValue.put("forceNotificationIds", new ArrayList(Arrays.asList(PolicyNotifications.UNLOCK_ACCOUNT_MAIL)));
            	}
              Long userloginId = Long.valueOf(0L);
              DataObject accountDO = ADAuthHandler.getAccountDO( logonName, domainName, "SYSTEM");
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
	            	  try {
	  					LicenseUtil.consumeSSPRLicenseIfNot(userloginId);
	  				} catch (Exception e) {
	  					throw new Exception(rb.getString("adssp.exception.java.license.emfa_purchase_restrict_array"));
	  				}
	                SelfServiceActionExecutor.unlockUser(loginId, allDC, userDetails);
	                statusMessage = "adssp.common.text.success";
                    unlockSuccessHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
            		statusId = 1;
            		nonADStatus = NonADHandler.unlockUser((String)userDetails.get("USER_NAME"), policyId, userloginId, dirTypeId);
	              }
	              catch (Exception e)
	              {
	                statusMessage = e.getMessage();
	            	statusId = 0;
	            	try {
	            		String isULSOnSuccessEnabled = (String) AdvancedPolicyHandler.getRequiredPCValue( policyId, "UNLOCK_SYNC_ON_SUCCESS", "SSPPolicyGeneral" );
	            		 // The non-AD unlock after a failure runs only when the failure left an
	            		 // empty message and UNLOCK_SYNC_ON_SUCCESS is "0".
	            		 if (statusMessage.equalsIgnoreCase("") && isULSOnSuccessEnabled.equals("0")) {
	            			nonADStatus = NonADHandler.unlockUser((String)userDetails.get("USER_NAME"), policyId, userloginId, dirTypeId);
	            		 }
	            	} catch (Exception ex) {
	            		LOGGER.log(Level.SEVERE, "Exception in ReportHandler  unlockUser: ", ex);
	            	}
	            	
	                LOGGER.log(Level.SEVERE, "Exception in ReportHandler  unlockUser: ", e);
	              }
	              SelfServiceUtil.appendNonADSuccessHosts(nonADStatus, unlockSuccessHosts);

	              // Success notifications are sent with the mail, SMS and 11L notification IDs,
	              // followed by the admin success mail.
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
 * Decides whether the caller may delete the listed users. The built-in domain never allows it, and
 * an ADSSP user always may. Anyone else may, unless their own login name appears in the list,
 * compared case-sensitively; for example a technician named jdoe cannot delete ["jdoe", "asmith"].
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

/**
 * Returns the report's REPORT_FILE_NAME; any failure, such as a non-numeric ID, gives the generic
 * showAllUsersReport.xml design.
 */
public static String getExportDesignFileName(String reportID) {
	try {
		return (String) DBUtil.getColumnValue("ADSMReports", "REPORT_FILE_NAME", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), Integer.parseInt(reportID), QueryConstants.EQUAL));
	} catch (Exception e) {
		return "showAllUsersReport.xml";
	}
}

/**
 * True when the report uses the generic design, which includes every ID whose lookup failed; a
 * null file name gives false.
 */
public static boolean isDynamicExportedReport(String reportID) {
	return "showAllUsersReport.xml".equalsIgnoreCase(getExportDesignFileName(reportID));
}

/**
 * Turns a "||"-separated SEARCH_<id>=value string into column name to URL-decoded value. For
 * example "SEARCH_7=a%20b" becomes {MAIL: "a b"} when 7 maps to MAIL. URLDecoder.decode(String)
 * uses the platform charset, and a segment without "=" throws to the caller.
 */
public static JSONObject getSearchCriteriaAsJSON(JSONArray columnList, String searchString) {
	JSONObject searchCriteriaObject = new JSONObject();
	String splittedSearchString[] = searchString.split(Pattern.quote("||"));
	for(String param : splittedSearchString) {
		String[] searchArr = param.split("=",2);
		searchArr[1] = URLDecoder.decode(searchArr[1]);
		String columnName = getColumnName(columnList, searchArr[0].substring("SEARCH_".length()));
		searchCriteriaObject.put(columnName, searchArr[1]);
	}
	return searchCriteriaObject;
}

public static boolean isAuthroizedDomainForExport(String domainName, Integer reportId) {
	boolean isDomainAuthorized = PrivilegeAuthorizer.isAuthorizedDomain(domainName);
	Long loginId = AuthUtil.getUserCredential().getLoginId();
	boolean isReportAllowedForExport = ADSSPRoleHandler.isADSSPUser(loginId)&& CommonUtil.isADSSPDomain(domainName) && ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId);
	boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
	
	// Export is allowed for an authorised local-user domain only for IDs in its export list, for
	// any other authorised domain, and for an ADSSP user on the built-in domain for IDs in that
	// domain's export list.
	return (isLocalUserDomain && isDomainAuthorized && LOCAL_USER_EXPORT_AVAILABLE_REPORT_IDS.contains(reportId)) || (!isLocalUserDomain && isDomainAuthorized) || isReportAllowedForExport;
}

/**
 * Creates or updates the single SSPOuDontInheritMapping row for a login, report and domain with
 * the given inherit flag; errors are printed to standard error rather than the class logger.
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
 * True unless the domain has a stored row for this login and report with INHERIT_CHILD_OUS false;
 * with no stored row, child OUs count as inherited.
 */
public static boolean isChildOUsInherited(Long loginId, Long reportId, String domainName) throws Exception {
	ArrayList<String> configuredDomains = new ArrayList<>();
	configuredDomains.add(domainName);

	return !getDontInheritedDomains(loginId, reportId, configuredDomains).contains(domainName);
}

/**
 * Returns the domains among configuredDomains that have an INHERIT_CHILD_OUS false row for this
 * login and report, in the order the rows come back.
 */
public static ArrayList<String> getDontInheritedDomains(Long loginId, Long reportId, ArrayList<String> configuredDomains) throws Exception {
	Criteria reportIdCriteria = new Criteria(Column.getColumn("SSPOuDontInheritMapping", "REPORT_ID"), reportId,
			QueryConstants.EQUAL);
	reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "LOGIN_ID"), loginId,
			QueryConstants.EQUAL));
	reportIdCriteria = reportIdCriteria.and(new Criteria(Column.getColumn("SSPOuDontInheritMapping", "INHERIT_CHILD_OUS"), false,
			QueryConstants.EQUAL));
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

/**
 * Takes the DOMAIN_NAME of each configured domain object, null when absent, and runs the
 * list-based lookup.
 */
public static ArrayList getDontInheritedDomains(long loginId, int reportId, JSONArray configuredDomains) throws Exception {
	ArrayList<String> configuredDomainsList = new ArrayList<String>();
	for(int i=0; i<configuredDomains.length(); i++) {
		JSONObject domainProp = configuredDomains.getJSONObject(i);
		String domainName = domainProp.optString("DOMAIN_NAME", null);
		configuredDomainsList.add(domainName);
	}
	return ReportHandler.getDontInheritedDomains(Long.valueOf(loginId), Long.valueOf(reportId), configuredDomainsList);
}

}
