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

public class ReportHandler {

	private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());

	private static int[] reportIds = { 1, 2, 3 };

	public static final ArrayList<Integer> ADSSP_DOMAIN_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 104, 136, 134, 118, 110, 119));

	/**
	 * Export lists differ from view lists, for example 120 is export-only and 104 is view-only for
	 * the ADSSP domain.
	 */
	public static final ArrayList<Integer> ADSSP_DOMAIN_EXPORT_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 136, 134, 118, 120, 110, 119));

	public static final ArrayList<Integer> LOCAL_USER_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 104, 137, 134, 118, 110, 132));

	public static final ArrayList<Integer> LOCAL_USER_EXPORT_AVAILABLE_REPORT_IDS = new ArrayList<Integer>(
			Arrays.asList(131, 130, 137, 134, 118, 120, 110, 132, 401, 116));

	public static final String[] LOCAL_USER_NOT_AVAIL_FILTER_OPTIONS = { "adssp.mfa.module.reset_password",
			"adssp.mfa.module.unlock_account ", "adssp.mfa.module.adssp_login_mfa", "adssp.mfa.module.vpn_login_mfa",
			"adssp.mfa.module.owa_login_mfa", "adssp.mfa.module.sso_login_mfa", "adssp.mfa.module.unlock_account",
			"adssp.mfa.access_mode.mac_agent", "adssp.mfa.access_mode.linux_agent", "adssp.mfa.access_mode.ios_napp",
			"adssp.mfa.access_mode.android_napp", "adssp.mfa.access_mode.mobile_site",
			"adssp.mfa.access_mode.vpn_radiusapp", "adssp.mfa.module.mobile_site.dis_enrollment",
			"adssp.mfa.module.enrollment.self.dis_enrollment",
			"adssp.configuration.mfa.endpoint.vpn_mfa.arch_diag.label.primary_auth",
			"adssp.mfa.module.machine.rdp_client_mfa", "adssp.mfa.module.enrollment.self.enrollment" };
	public static final String[] LOCAL_USER_NOT_AVAILABLE_AUTH_LISTS = { "adssp.login.tfa.radius_heading",
			"adssp.enrollment.push_notification_auth.heading", "adssp.enrollment.finger_print_auth.heading",
			"adssp.enrollment.qr_code_auth.heading", "adssp.enrollment.totp_auth.heading",
			"adssp.enrollment.saml_idp_auth.heading", "adssp.enrollment.AD_questions",
			"adssp.domain_user.enrollment.smart_card.heading", "adssp.domain.enrollment.azure_nps_mfa.heading",
			"adssp.enrollment.fido_auth.heading", "adssp.domain_user.enrollment.yubikey_auth.heading" };
	public static final String[] FILTERS_OPTION_NOT_AVAIL_FOR_ADSSP = { "adssp.mfa.module.enrollment.csv_enrollment",
			"adssp.mfa.module.enrollment.db_enrollment", "adssp.mfa.module.reset_password",
			"adssp.mfa.module.unlock_account ", "adssp.mfa.module.machine_login_mfa", "adssp.mfa.module.vpn_login_mfa",
			"adssp.mfa.module.owa_login_mfa", "adssp.mfa.module.sso_login_mfa", "adssp.mfa.module.unlock_account",
			"adssp.mfa.access_mode.windows_agent", "adssp.mfa.access_mode.mac_agent",
			"adssp.mfa.access_mode.linux_agent", "adssp.mfa.access_mode.ios_napp", "adssp.mfa.access_mode.android_napp",
			"adssp.mfa.access_mode.mobile_site", "adssp.mfa.access_mode.vpn_radiusapp",
			"adssp.mfa.module.machine.uac_mfa", "adssp.mfa.module.machine.rdp_mfa",
			"adssp.mfa.module.machine.rdp_client_mfa", "adssp.mfa.module.machine.unlock_mfa" };
	public static final String[] ADSSP_NOT_AVAILABLE_AUTH_LISTS = { "adssp.login.tfa.radius_heading",
			"adssp.enrollment.push_notification_auth.heading", "adssp.enrollment.finger_print_auth.heading",
			"adssp.enrollment.qr_code_auth.heading", "adssp.enrollment.totp_auth.heading",
			"adssp.enrollment.saml_idp_auth.heading", "adssp.enrollment.AD_questions",
			"adssp.domain_user.enrollment.smart_card.heading", "adssp.domain.enrollment.azure_nps_mfa.heading" };
	public static final String[] MFA_TRUSTED_MACHINE_EXCLUDE_FITLERS = { "adssp.mfa.module.machine_login_mfa",
			"adssp.mfa.module.machine.uac_mfa", "adssp.mfa.module.machine.rdp_mfa",
			"adssp.mfa.module.machine.unlock_mfa" };

	private static final String OBJECT_GUID = "OBJECT_GUID";
	private static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";

	/**
	 * Routes a report request to the handler for its category, then adds the common response
	 * fields. REPORT_ID must be numeric or parseInt throws.
	 */
	public static JSONObject getReportData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestObject = new JSONObject();
		JSONObject reportData = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);

		HttpSession session = request.getSession();
		Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
		String reportcategory = getReportCategory(reportId);

		boolean setCommonProperties = true;
		String domainName = requestObject.optString("DOMAIN_NAME", "");

		boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
		boolean isInheritChildOUs = false;

		Long loginId = (Long) requestObject.opt("ADMP_SESSION_LOGIN_ID");
		// An empty name, or an AD domain that is no longer configured, falls back to the login's
		// default domain.
		if (domainName.isEmpty()
				|| CommonUtil.isADDomain(domainName) && !DomainHandler.isDomainExist(domainName)) {
			domainName = DomainHandler.getDefaultDomain(loginId);
		}
		if (CommonUtil.isADDomain(domainName)) {
			isInheritChildOUs = isChildOUsInherited(loginId, (long) reportId.intValue(), domainName);
			reportData.put("DONT_INHERIT_OUS", !isInheritChildOUs);
			// Also put on the request so the category handlers below can read it.
			requestObject.put("DONT_INHERIT_OUS", !isInheritChildOUs);
		}
		if ("AuditReports".equalsIgnoreCase(reportcategory)) {
			if (112 == reportId) {
				reportData = BlockedUsersReportHandler.getBlockedUsersData(request, requestObject);
				// Report 112 returns its own response, so setResponseObj is skipped.
				setCommonProperties = false;
			} else if (AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(String.valueOf(reportId))) {
				reportData = MFATrustReportHandler.getMFATrustUsersData(request, requestObject);
			} else if (120 == reportId) {
				reportData = BlockedUsersHistoryAuditReportHandler.getBlockedUserAuditData(requestObject, false);
			} else {
				// Report 106 is refused unless the MIGRATE_IDVF_STATE parameter has a value; the
				// message is a resource key.
				if (106 == reportId && StringUtil.isEmpty(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"))) {
					throw new Exception("adssp.login.permission_denied_contact_admin");
				}
				reportData = AuditReportHandler.getAuditData(requestObject, false);
			}
		} else if ("EnrollmentReports".equalsIgnoreCase(reportcategory)) {
			// Stored before dispatch, so it is kept even when the handler throws or access is
			// denied.
			session.setAttribute("ENROLLMENT_REPORT_REQUEST_DATA", requestObject);
			if (107 == reportId) {
				reportData = LicenseReportHandler.getLicensedUsersData(request, requestObject, false);
				reportData.put("LICENSE_INFO", LicenseUtil.getLicenseInfo());
			} else if (109 == reportId) {
				// Without the SQA action the response carries a no-data message instead of an
				// error, and common fields are still added.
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
				// The CSV enrolled-users action skips setResponseObj.
				if (generateAction.equalsIgnoreCase("getEnrolledUsersFromCsv")) {
					setCommonProperties = false;
				}
			}
		} else if ("AgentReports".equalsIgnoreCase(reportcategory)) {
			// Reports 403 and 404 belong to the agent category but are served by the audit
			// handler.
			if(reportId != 403 && reportId != 404) {
				reportData = AgentReportHandler.getAgentReportData(requestObject, false);
			}
			else {
				reportData = AuditReportHandler.getAuditData(requestObject, false);
			}
		} else if ("ADReports".equalsIgnoreCase(reportcategory)) {
			reportData = generateADReports(request, requestObject);
		}

		// Set after dispatch because handlers replace reportData.
		reportData.put("REPORT_CATEGORY", reportcategory);
		reportData.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME", ""));
		reportData.put("LOGGED_ON_USER_NAME", AuthUtil.getUserCredential().getLoginName());
		reportData.put("LOGIN_USER_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
		reportData.put("IS_LOCAL_USER_DOMAIN", isLocalUserDomain);
		setUIFields(request, reportId, reportcategory, reportData, requestObject);
		reportData.put("REPORT_DESCRIPTION", getReportDescription(reportId, requestObject));
		reportData.put("REPORT_ID", reportId);
		if (setCommonProperties == true) {
			setResponseObj(request, requestObject, reportData);
		}
		// Category handlers return a new JSONObject that replaces the one filled at line 119, so
		// the inherit flag is put again here or it would be lost.
		reportData.put("DONT_INHERIT_OUS", !isInheritChildOUs);
		return reportData;
	}

	/**
	 * Adds domain, export, mail and storage details to the response. Every exception is logged and
	 * swallowed, so fields put before a failure stay and later ones are missing.
	 */
	public static void setResponseObj(HttpServletRequest request, JSONObject requestObj, JSONObject responseObj) {
		try {
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			Long loginId = (Long) requestObj.opt("ADMP_SESSION_LOGIN_ID");
			String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
			String selectedDomainName = StringUtil.isEmpty(requestObj.optString("DOMAIN_NAME")) ? defaultDomainName
					: requestObj.optString("DOMAIN_NAME");
			JSONArray configuredDomains = DomainHandler.getDomainListObject();
			// Pseudo-domain entries are appended after the configured domains. Only the display
			// value is localized; the server value is a fixed string.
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
			// getInt throws if REPORT_ID is absent from the parsed request; the catch then leaves
			// every later field unset.
			responseObj.put("SELECTED_DOMAIN_OUS_PROPS", RestrictUsersHandler.setSelectedOus(loginId,
					requestObj.getInt("REPORT_ID"), DomainHandler.getDomainListObject(selectedDomainName)));
			responseObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			String domainName = (request.getParameter("DOMAIN_NAME") != null) ? request.getParameter("DOMAIN_NAME") : "";
			// Empty names and AD domains that are not configured fall back to the global default
			// domain name.
			if (domainName.isEmpty()
					|| CommonUtil.isADDomain(domainName) && !DomainHandler.isDomainExist(domainName)) {
				domainName = DomainHandler.getDefaultDomainName();
			}
			responseObj.put("SELECTED_DOMAIN", domainName);

			// Looks up the raw request parameter, not the fallback above, so SELECTED_DOMAIN and
			// SELECTED_DOMAIN_DN can refer to different domains.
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
			// ADMIN_MAIL_ID stays "" when the mail settings have no such key.
			if (mailSettings.has("ADMIN_MAIL_ID")) {
				adminMail = mailSettings.optString("ADMIN_MAIL_ID", null);
			}
			responseObj.put("ADMIN_MAIL_ID", adminMail);
			responseObj.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(FileUtil.getFolderPath("audit-data")));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in setResponseObj method :: " + e.getMessage(), e);
		}
	}

	private static JSONObject generateADReports(HttpServletRequest request, JSONObject requestObj)
			throws ServletException, IOException {
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			// Unlike getReportData, the login id is read from the session attribute, not from the
			// parsed request.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = requestObj.optString("DOMAIN_NAME", "");
			// An empty domain falls back to the global default domain, not the per-login default
			// used in getReportData.
			if (domainName.equalsIgnoreCase("")) {
				domainName = DomainHandler.getDefaultDomain();
			}
			// A missing or non-numeric REPORT_ID throws here; the outer catch logs it and an empty
			// object is returned.
			Integer reportId = Integer.parseInt(requestObj.optString("REPORT_ID", null));
			Integer previousReportId = (Integer) session.getAttribute("previousReportId");
			String previousDomainName = (String) session.getAttribute("previousDomainName");
			String action = requestObj.optString("ACTION", null) != null ? requestObj.optString("ACTION", null) : "";
			Long generationId = 0L;
			Long time = 0L;
			// OU mapping uses the resolved domain, while the DN lookup below uses the raw request
			// value, which may be empty.
			ReportUtil.setReportOUMapping(requestObj, loginId, domainName);
			String domainDN = DomainUtil.getDomainData(requestObj.optString("DOMAIN_NAME", null),
					"DEFAULT_NAMING_CONTEXT");
			String[] domainsDN = new String[] { domainDN };
			JSONObject domains = DomainHandler.getDomainsAndOUs(loginId, true, domainName);
			requestObj.put("dnDomainNameMap", domains.get("dnDomainNameMap"));
			requestObj.put("domains", domainsDN);
			// parseInt always yields a value here, so only a REPORT_ID of 0 skips report handling
			// and returns an empty object.
			if (reportId != null && reportId != 0) {
				try {
					// Switching report or domain since the last request in this session replaces
					// the session listener, so rows of the earlier report are not shown. The first
					// request has no previous values and keeps any existing listener.
					if (((previousReportId != null) && !reportId.equals(previousReportId))
							|| ((previousDomainName != null) && !domainName.equals(previousDomainName))) {
						initializeListener(request);
					}
					AbstractListener listener = (AbstractListener) request.getSession()
							.getAttribute("REPORT_LISTENER");
					if ("GENERATE".equalsIgnoreCase(action)) {
						// A missing GENERATION_ID parameter is not equal to "", so it takes the
						// resume branch just like a real id; only an explicitly empty value starts
						// a new generation.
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
					// Reached with a null listener when a STOP or other action arrives before any
					// listener exists; the resulting exception is caught below, and the previous
					// report and domain are then not recorded.
					if (listener.getGenerationId() != null) {
						generationId = listener.getGenerationId();
						ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
						String nextAction = "showList";
						listener.setReportRows(request, requestObj, attributeList, nextAction);
						if (request.getAttribute("errorMsg") != null) {
							responseObj.put("ERROR_MESSAGE", request.getAttribute("errorMsg"));
						}
						responseObj.put("RESULTLIST", (request.getAttribute("RESULT") != null)
								? (ArrayList) request.getAttribute("RESULT") : new ArrayList());
						// While generation is running the listener's live count is sent; once
						// complete, RECORDS_COUNT from the request is used, or 0 if absent.
						responseObj.put("TOTALCOUNT", (!listener.isCompletedAction()) ? (Object) listener.getResultCount()
								: (request.getAttribute("RECORDS_COUNT") != null)
										? request.getAttribute("RECORDS_COUNT") : (Object) Integer.valueOf(0));
						JSONArray columnList = new JSONArray(attributeList);
						ReportUtil.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), columnList);
						responseObj.put("COLUMN_LIST", columnList);
						int sortColAttId = -1;
						// A sort id of -1 means no column was chosen, and the listener's default
						// sort column is used instead.
						if (requestObj.has("SORT_COLUMN_ATTRIB_ID")
								&& Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) != -1) {
							sortColAttId = Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null));
						} else {
							JSONObject defSortObj = listener.getDefaultSortingObj(attributeList);
							sortColAttId = Integer.parseInt(defSortObj.optString("ATTRIB_ID", null));
						}
						responseObj.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);

						// The creation time of this generation becomes GENERATED_TIME, formatted
						// with the time zone settings from the request.
						Row r = getGeneratedReportDetails(generationId, loginId);
						time = (Long) r.get("CREATION_TIME");
						String genTime = CommonUtil
								.getLocalizedString(TimeZoneUtil.getTimeInCustomFormat(time, requestObj));
						responseObj.put("GENERATED_TIME", genTime);
						responseObj.put("INPUT_PARAMS", getReportParams(listener.getGenerationId()));
						session.setAttribute("REPORT_BEAN", requestObj);
					}
					// Recorded only after a successful pass, so a request that throws leaves the
					// older values for the next comparison at line 272.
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

}
