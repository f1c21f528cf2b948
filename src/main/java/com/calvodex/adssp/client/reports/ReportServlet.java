/*
 * Serves report actions through one lazily created shared instance: fetching and exporting report
 * data, mailing reports, and storing each user's OU scope and column choices per report. It also
 * disenrolls offline MFA devices and FIDO credentials. Each method reads request parameters, and
 * for disenrollment the session attributes ROLES and SELECTED_USERS. It checks permission through
 * PrivilegeAuthorizer or role lookups, then hands the work to handler classes or direct
 * persistence queries. Most methods answer with a JSON or plain-text object holding a
 * resource-bundle key, under sSTATUS on success or eSTATUS on failure. Apart from the static
 * logger and the singleton reference, the methods share no mutable state.
 */
package com.calvodex.adssp.client.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.audit.MFAAuditConstants;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.audit.MFATrustReportHandler;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServlet {

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to every thread.
	 */
	private static volatile ReportServlet instance = null;

	/**
	 * Tests the field once without locking and again inside the class lock, so concurrent first
	 * calls create a single instance and later calls skip synchronization.
	 */
	public static ReportServlet getInstance() {
		if (instance == null) {
			synchronized (ReportServlet.class) {
				if (instance == null) {
					instance = new ReportServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the instance.
	 */
	private ReportServlet() {
	}

	private static Logger logger = Logger.getLogger(ReportServlet.class.getName());

	/**
	 * Writes ReportHandler.getReportData's result as plain text. On failure the exception is only
	 * logged, and this method writes nothing to the response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			JSONObject returnObj = ReportHandler.getReportData(request, response);
			CommonUtil.setResponsePlainText(request, response, returnObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
	}

	/**
	 * Returns MFATrustReportHandler's result object as plain text; failures are logged without
	 * writing any status.
	 */
	public void deleteMFATrust(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			JSONObject responseObj = MFATrustReportHandler.deleteMFATrustData(request, response);
			CommonUtil.setResponsePlainText(request, response, responseObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception in deleteMFATrust :: " + e.getMessage(), e);
		}
	}

	/**
	 * Saves the caller's OU selection for one report. DOMAIN_SELECTED_OUs is a JSON object keyed
	 * by domain name, and every key must pass isAuthorizedDomain before anything is stored, so one
	 * unauthorized domain rejects the whole request.
	 */
	public void setReportOus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = new JSONObject();
		try {
			int reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			// The mapping is stored against the login of the current authenticated credential, so
			// each user keeps an OU scope of their own.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONObject domainOUList = new JSONObject(request.getParameter("DOMAIN_SELECTED_OUs"));
			Iterator<String> keys = domainOUList.keys();
			while (keys.hasNext()) {
				if (!PrivilegeAuthorizer.isAuthorizedDomain(keys.next())) {
					throw new ADSSPException("adssp.login.permission_denied_contact_admin");
				}
			}
			boolean inheritChildOus = Boolean.parseBoolean(request.getParameter("INHERIT_CHILD_OUS"));
			ReportHandler.updateUserVsReportOUMapping(loginId, reportId, domainOUList, inheritChildOus);
			status.put("sSTATUS", "SUCCESS");
		} catch (IllegalArgumentException iae) {
			status.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "::Exception message::" + iae.getMessage(), iae);
		} catch (ADSSPException adsspException) {
			status.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
			logger.log(Level.SEVERE, "::Exception message::", adsspException);
		} catch (Exception e) {
			status.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		// Every path has put exactly one of sSTATUS or eSTATUS before this write.
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, status.toString());
	}

	public void printableView(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// Forwards the same request object, so its parameters and attributes reach the
			// printable JSP unchanged.
			request.getRequestDispatcher("/jsp/" + "reports" + "/" + "PrintableView.jsp").forward(request, response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
	}

	public void getPreviousAttempts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// On failure nothing is written from this method; only the log records it.
			JSONArray returnObj = ReportHandler.getPreviousAttempts(request, response);
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
	}

	/**
	 * Checks that the caller may operate on REPORT_ID within the report list, then parses the
	 * request's export options into exportSettings and persists them. Every failure, including a
	 * denied permission, reports the same unexpected_error key.
	 */
	public void saveExportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject statusObj = new JSONObject();
		JSONObject exportSettings = new JSONObject();
		try {
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			// The same fixed ID array is passed to getReportList here, in mailReport and in
			// exportReport, so all three permission checks use one report set.
			List reportList = ReportUtil.getReportList(new Long[] { 1l, 2l, 3l, 5l, 4l });
			if (!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList)) {
				throw new ADSSPException("adssp.login.permission_denied_contact_admin");
			}
			ReportUtil.parseExportSettings(request, reportId, exportSettings);
			ReportExportUtil.setExportSettings(exportSettings);
			statusObj.put("sSTATUS", "adssp.reports.export_save_success");
		} catch (Exception e) {
			statusObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		CommonUtil.setResponsePlainText(request, response, statusObj);
	}

	public void mailReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject statusObj = new JSONObject();
		try {
			int reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			String domainName = request.getParameter("DOMAIN_NAME");
			List reportList = ReportUtil.getReportList(new Long[] { 1l, 2l, 3l, 5l, 4l });
			// Two gates must pass: the report-operation permission, and for every report except
			// 111 the domain export check on DOMAIN_NAME.
			if (!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList) || (reportId != 111 && !ReportHandler.isAuthroizedDomainForExport(domainName, reportId))) {
				throw new ADSSPException("adssp.login.permission_denied_contact_admin");
			}
			// Callers who are not admins may not direct the stored copy to a UNC STORAGE_PATH.
			if (!ADSSPRoleHandler.isAdminUser(AuthUtil.getUserCredential().getLoginId()) && FileUtil.isUNCFilePath(request.getParameter("STORAGE_PATH"))) {
				throw new ADSSPException("adssp.reports.schedule_reports.storage_path.unc_storage_path");
			}
			statusObj.put("sSTATUS", ReportHandler.sendReportMail(request, response));
		} catch (ADSSPException e) {
			logger.log(Level.SEVERE, "::Exception message in mailReport::" + e.getMessage(), e);
			statusObj.put("eSTATUS", e.getMessage());
		} catch (Exception e) {
			statusObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "::Exception message in mailReport::" + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusObj.toString());
	}

	public void exportReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			String domainName = request.getParameter("DOMAIN_NAME");
			String uniqueGenId = request.getParameter("UNIQUE_GENERATION_ID");
			List reportList = ReportUtil.getReportList(new Long[] { 1l, 2l, 3l, 5l, 4l });
			// The domain export check is skipped for report 111, and for report 110 when
			// DOMAIN_NAME is absent but UNIQUE_GENERATION_ID is present. For example, report 110
			// with no domain and a generation id goes straight to export once the operation check
			// passes.
			if (!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList) || ((reportId != 111) && !(reportId == 110 && domainName == null && uniqueGenId != null) && !ReportHandler.isAuthroizedDomainForExport(domainName, reportId))) {
				throw new ADSSPException("adssp.login.permission_denied_contact_admin");
			}
			// The handler writes the response itself. If any step fails, this method only logs and
			// writes no status.
			ReportHandler.exportReport(request, response);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
	}

	public void getReportFilterOptions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			// If COLUMN_ID is missing or non-numeric, the response is an empty JSON object with no
			// error key.
			Long colId = Long.parseLong(request.getParameter("COLUMN_ID"));
			responseObj.put("FILTER_OPTIONS", ReportHandler.getColumnDataFilterOptions(request, colId));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Removes either one OU, named by DISTINGUISHED_NAME inside DOMAIN_REMOVED_OU, or, when
	 * REMOVE_ALL_OUS is true, every OU of SELECTED_DOMAIN from the caller's mapping for REPORT_ID.
	 */
	public void removeReportOus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = new JSONObject();
		try {
			// These defaults apply when the optional parameters are absent: no remove-all, and an
			// empty distinguished name.
			boolean removeAll = false;
			String toBeRemoveOUDN = "";
			String domainName = request.getParameter("SELECTED_DOMAIN");
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			if (null != request.getParameter("REMOVE_ALL_OUS")) {
				removeAll = Boolean.parseBoolean(request.getParameter("REMOVE_ALL_OUS"));
			}
			if (null != request.getParameter("DOMAIN_REMOVED_OU")) {
				JSONObject domainOUList = new JSONObject(request.getParameter("DOMAIN_REMOVED_OU"));
				toBeRemoveOUDN = domainOUList.optString("DISTINGUISHED_NAME", "");
			}
			try {
				ReportHandler.removeUserVsReportOUMapping(loginId, reportId, domainName, toBeRemoveOUDN, removeAll);
				// Parsed only after the removal has run, so a missing or non-numeric
				// SELECTED_OUS_COUNT reports an error even though the mapping has already changed.
				int selectedOusCount = Integer.parseInt(request.getParameter("SELECTED_OUS_COUNT"));
				// Once no OUs remain, either because all were removed or because the client
				// reports a count of zero, the domain's inherit flag is reset to true.
				if (removeAll || (selectedOusCount == 0)) {
					ReportHandler.updateReportOUInheritMapping(loginId, reportId.longValue(), domainName, true);
				}
				status.put("sSTATUS", "SUCCESS");
			} catch (IllegalArgumentException iae) {
				status.put("eSTATUS", "adssp.common.text.unexpected_error");
				logger.log(Level.SEVERE, "::Exception message::" + iae.getMessage(), iae);
			}
		} catch (Exception e) {
			// Failures outside the inner block, such as a bad REPORT_ID or malformed
			// DOMAIN_REMOVED_OU JSON, are only logged, so the response is an empty object.
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, status.toString());
	}

	public void generateSampleCSV(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		String disenrollAttribute = request.getParameter("DISENROLL_ATTRIBUTE");
		try {
			// An empty or missing DISENROLL_ATTRIBUTE yields an empty object. Otherwise the
			// generated path is prefixed with the context path, so the browser can fetch the file
			// within this web application.
			if (!StringUtil.isEmpty(disenrollAttribute)) {
				String path = EnrollmentReportHandler.generateDisenrollSampleCsv(disenrollAttribute);
				responseObject.put("CSV_PATH", request.getContextPath() + path);
			}
		} catch (Exception e) {
			responseObject.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	public void getCustomizeColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try {
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			String domainName = request.getParameter("DOMAIN_NAME");
			ArrayList viewList = ReportAttributeHandler.getInstance().getViewColumn(reportId, domainName);
			// getEditColumn is given the visible list just read, and its result is returned beside
			// that list as the available columns.
			ArrayList nonVisibleList = ReportAttributeHandler.getInstance().getEditColumn(reportId, viewList, domainName);
			responseObject.put("SELECTED_COLUMNS", viewList);
			responseObject.put("AVAILABLE_COLUMNS", nonVisibleList);
		} catch (Exception e) {
			responseObject.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	public void setCustomizeColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try {
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			JSONArray selectedColumns = new JSONArray(request.getParameter("SELECTED_COLUMNS"));
			// Saves through the server-side ReportAttributeHandler, a different class from the
			// imported one used in getCustomizeColumns. A false return becomes an exception
			// carrying the unexpected_error key.
			if (!com.calvodex.adssp.server.reports.ReportAttributeHandler.getInstance().saveCustomizeColumns(reportId, selectedColumns)) {
				throw new Exception("adssp.common.text.unexpected_error");
			}
			responseObject.put("sSTATUS", "adssp.common.text.success_update");
		} catch (Exception e) {
			// eSTATUS carries whatever message the caught exception has; it is a resource key only
			// for the exception thrown above.
			responseObject.put("eSTATUS", e.getMessage());
			logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Disenrolls offline MFA for the users in the session's SELECTED_USERS. The caller must be the
	 * default admin or hold the offline-disenroll action, and DOMAIN_NAME must be authorized.
	 */
	public void disEnrollOfflineDevices(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject resultData = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// The session and role lookups run before the try block, so a failure here leaves through
		// the throws clause and the finally block never writes a response.
		HttpSession session = request.getSession(false);
		ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");
		ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
		boolean allowDisEnroll = ADSSPRoleHandler.isDefaultAdmin() || actions.contains(TechnicianHandler.DISENROLL_OFFLINE_USER_ACTION);
		String domainName = request.getParameter("DOMAIN_NAME");
		try {
			// A denied check is reported as unexpected_error, because this method has no separate
			// catch for ADSSPException.
			if (!allowDisEnroll || !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
				throw new ADSSPException("adssp.login.permission_denied_contact_admin");
			}
			ArrayList<String> userArray = session.getAttribute("SELECTED_USERS") != null ? (ArrayList) session.getAttribute("SELECTED_USERS") : null;
			// A missing selection only logs, and the response is then an empty JSON object.
			if (userArray != null) {
				OfflineMFAHandler.disEnrollDevices(userArray, domainName);
				resultData.put("sSTATUS", "adssp.reports.offlinemfa.disenroll.success.statmsg");
				// After a successful disenrollment, one summary record with the count of selected
				// users is sent through the log forwarder.
				long currentTimeMillis = System.currentTimeMillis();
				String dateTime = com.calvodex.adssp.server.util.TimeZoneUtil.getPresentDateTime(new JSONObject(), null);
				JSONObject jsonLog = new JSONObject();
				jsonLog.put("DOMAIN_NAME", domainName);
				jsonLog.put("DISENROLLED_OFFLINE_ENROLLMENT_COUNT", userArray.size());
				jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.offline_enroll_rep.disenroll.audit.disenroll_action"));
				jsonLog.put("TIME", currentTimeMillis);
				jsonLog.put("DATE_TIME", dateTime);
				jsonLog.put("STATUS", rb.getString("adssp.reports.offlinemfa.disenroll.success.statmsg"));
				LogForwarderAPI.getInstance().sendMessage(jsonLog);
			} else {
				logger.log(Level.SEVERE, "ReportServlet :: disEnrollDevices : no data selected to disenroll");
			}
		} catch (Exception ex) {
			resultData.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "ReportServlet :: disEnrollDevices : Exception - ", ex);
		} finally {
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resultData.toString());
		}

	}

	/**
	 * Deletes the FIDO credentials whose IDs are held in the session's SELECTED_USERS. Users left
	 * with no credential are marked disenrolled and audited one by one, and a summary record is
	 * forwarded.
	 */
	public void disEnrollFIDOCredentials(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
		JSONObject resultData = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HttpSession session = httpServletRequest.getSession(false);
		String domainName = httpServletRequest.getParameter("DOMAIN_NAME");
		ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");
		ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
		boolean isDefaultAdmin = ADSSPRoleHandler.isDefaultAdmin();
		// ADSSP users pass the domain check for any domain; all other callers need
		// PrivilegeAuthorizer to approve DOMAIN_NAME.
		boolean isAuthorizedDomain = ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()) || (PrivilegeAuthorizer.isAuthorizedDomain(domainName));
		boolean isActionAllowed = isDefaultAdmin || actions.contains(TechnicianHandler.DISENROLL_FIDO_CREDENTIALS_ACTION);
		JSONObject authIdProps = MFAConfigurationHandler.getAuthenticatorDetails();
		// Audit values are computed once and reused for every user audited below. IP_ADDRESS and
		// HOST both come from getRemoteHost.
		JSONObject disEnrollData = new JSONObject();
		disEnrollData.put("MFA_ENROLLMENT_AUDIT_TYPE_ID", MFAAudit.getMFAAuditTypeId("DisEnroll"));
		disEnrollData.put("MFA_ENROLLMENT_MODULE_ID", MFAAudit.getMFAEnrollmentModuleId("ADMIN_DISENROLLMENT", MFAAudit.getMFAAccessEndPointID("PRODUCT")));
		disEnrollData.put("MFA_ENROLLMENT_ACCESS_MODE_ID", MFAAudit.getMFAAccessModeId("Desktop"));
		disEnrollData.put("USER_AGENT", httpServletRequest.getHeader("User-Agent"));
		disEnrollData.put("IP_ADDRESS", httpServletRequest.getRemoteHost());
		disEnrollData.put("HOST", httpServletRequest.getRemoteHost());
		disEnrollData.put("INITIATED_BY", AuthUtil.getUserCredential().getLoginName());
		disEnrollData.put("INITIATER_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
		ArrayList<String> notMFAEnabledUserList = new ArrayList<>();
		int maximumRecordLimit = 100;
		try {
			if (!isActionAllowed || !isAuthorizedDomain) {
				throw new ADSSPException("adssp.login.permission_denied_contact_admin");
			}
			ArrayList<String> selectedCredentials = session.getAttribute("SELECTED_USERS") != null ? (ArrayList) session.getAttribute("SELECTED_USERS") : null;
			// A selection of 100 or more entries is not processed. Like a missing session value,
			// it only logs and leaves the response empty.
			if (selectedCredentials != null && (selectedCredentials.size() < maximumRecordLimit)) {
				String[] credentialsToDelete = selectedCredentials.toArray(new String[selectedCredentials.size()]);
				// Joins enrollment rows to login and credential rows, filtered to the selected
				// credential IDs. The query serves first for the scope check, then again with new
				// criteria to collect enrollment IDs.
				SelectQuery selectQueryForUserEnrollmentIds = new SelectQueryImpl(Table.getTable("SSPFIDOUserEnrollment"));
				selectQueryForUserEnrollmentIds.addSelectColumn(Column.getColumn("SSPFIDOUserEnrollment", "USER_ENROLLMENT_ID"));
				Join fidoUsertoAaaLoginJoin = new Join(Table.getTable("SSPFIDOUserEnrollment"), Table.getTable("AaaLogin"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
				selectQueryForUserEnrollmentIds.addJoin(fidoUsertoAaaLoginJoin);
				Join userAndCredentialJoin = new Join("SSPFIDOUserEnrollment", "SSPFIDOUserEnrollmentVsCredential", new String[] { "USER_ENROLLMENT_ID" }, new String[] { "USER_ENROLLMENT_ID" }, 2);
				selectQueryForUserEnrollmentIds.addJoin(userAndCredentialJoin);
				Criteria criteriaForCredentialIds = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "CREDENTIAL_ID"), credentialsToDelete, 8, false);
				selectQueryForUserEnrollmentIds.addSelectColumn(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "CREDENTIAL_ID"));
				// Reject the request if any selected credential belongs to a user outside the caller's scope
				boolean checkPermission = false;
				// Each branch adds a login-based condition to the credential filter, chosen by
				// whether the caller is an ADSSP user and whether DOMAIN_NAME is the ADSSP domain.
				// The first branch combines the domain column with the caller's login name. The
				// second uses the fixed authentication domain with the default admin name, or the
				// caller's own name. The third uses the fixed authentication domain alone.
				if (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId())) {
					Criteria dCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 1);
					dCriteria = dCriteria.or(new Criteria(Column.getColumn("AaaLogin", "NAME"), AuthUtil.getUserCredential().getLoginName(), 0));
					selectQueryForUserEnrollmentIds.setCriteria(criteriaForCredentialIds.and(dCriteria));
					checkPermission = true;
				} else if (ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()) && CommonUtil.isADSSPDomain(domainName)) {
					Criteria dCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "ADSelfService Plus Authentication", 0);
					dCriteria = dCriteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), TechnicianUtil.getDefaultAdminName(), 0)).or(new Criteria(Column.getColumn("AaaLogin", "NAME"), AuthUtil.getUserCredential().getLoginName(), 0));
					selectQueryForUserEnrollmentIds.setCriteria(criteriaForCredentialIds.and(dCriteria));
					checkPermission = true;
				} else if (ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()) && !CommonUtil.isADSSPDomain(domainName)) {
					Criteria dCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "ADSelfService Plus Authentication", 0);
					selectQueryForUserEnrollmentIds.setCriteria(criteriaForCredentialIds.and(dCriteria));
					checkPermission = true;
				}
				if (checkPermission) {
					// Any row returned by the scoped query rejects the whole request before
					// anything is deleted.
					DataObject userEnrollmentDataObj1 = DBUtil.getPersistenceLite().get(selectQueryForUserEnrollmentIds);
					if (!userEnrollmentDataObj1.isEmpty()) {
						throw new ADSSPException("adssp.login.permission_denied_contact_admin");
					}
				}
				credentialsToDelete = selectedCredentials.toArray(new String[selectedCredentials.size()]);
				// Replaces the criteria with the credential filter alone, keeping the joins, so
				// every enrollment linked to a selected credential is collected.
				selectQueryForUserEnrollmentIds.setCriteria(new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "CREDENTIAL_ID"), credentialsToDelete, 8, false));
				DataObject userEnrollmentDataObj = DBUtil.getPersistenceLite().get(selectQueryForUserEnrollmentIds);
				List<Long> userEnrollmentIds = new ArrayList<Long>();
				if (!userEnrollmentDataObj.isEmpty()) {
					Iterator iterator = userEnrollmentDataObj.getRows("SSPFIDOUserEnrollment");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();

						userEnrollmentIds.add((Long) row.get("USER_ENROLLMENT_ID"));

					}
				}
				// Only the credential link rows are deleted; the enrollment rows themselves
				// remain.
				DeleteQuery deleteQueryForDisenrollCredentials = new DeleteQueryImpl("SSPFIDOUserEnrollmentVsCredential");
				Criteria criteriaForDisenrollCredentials = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "CREDENTIAL_ID"), credentialsToDelete, 8, false);
				deleteQueryForDisenrollCredentials.setCriteria(criteriaForDisenrollCredentials);
				DBUtil.getPersistence().delete(deleteQueryForDisenrollCredentials);
				// Rereads the remaining credential links of the affected enrollments to find which
				// of them still hold a credential.
				SelectQuery selectQueryFIDOEnrolledUser = new SelectQueryImpl(Table.getTable("SSPFIDOUserEnrollmentVsCredential"));
				selectQueryFIDOEnrolledUser.addSelectColumn(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "CREDENTIAL_ID"));
				selectQueryFIDOEnrolledUser.addSelectColumn(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "USER_ENROLLMENT_ID"));
				Criteria criteriaForFIDOEnrolledUser = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "USER_ENROLLMENT_ID"), userEnrollmentIds.toArray(new Long[userEnrollmentIds.size()]), 8, false);
				selectQueryFIDOEnrolledUser.setCriteria(criteriaForFIDOEnrolledUser);
				DataObject enrolledUserEnrollmentDataObj = DBUtil.getPersistenceLite().get(selectQueryFIDOEnrolledUser);
				List<Long> enrolledUserenrollmentIds = new ArrayList<Long>();
				if (!enrolledUserEnrollmentDataObj.isEmpty()) {
					Iterator iterator = enrolledUserEnrollmentDataObj.getRows("SSPFIDOUserEnrollmentVsCredential");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						enrolledUserenrollmentIds.add((Long) row.get("USER_ENROLLMENT_ID"));
					}
				}
				// Enrollments with no credential left are the fully disenrolled ones. Example:
				// enrollment 7 links A and B, and enrollment 9 links C and D. Selecting A, B and C
				// gives [7, 9]; D still remains under 9, so only 7 is collected.
				List<Long> unEnrolledUserEnrollmentIds = new ArrayList<Long>();
				for (Long id : userEnrollmentIds) {

					if (!enrolledUserenrollmentIds.contains(id)) {
						unEnrolledUserEnrollmentIds.add(id);

					}

				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
				selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				Join join = new Join("AaaLogin", "SSPFIDOUserEnrollment", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
				selectQuery.addJoin(join);
				// With no fully disenrolled enrollment, the property update and the per-user audit
				// are skipped, but the success status and summary log still follow.
				if (unEnrolledUserEnrollmentIds.size() > 0) {
					Criteria criteria = new Criteria(Column.getColumn("SSPFIDOUserEnrollment", "USER_ENROLLMENT_ID"), unEnrolledUserEnrollmentIds.toArray(new Long[unEnrolledUserEnrollmentIds.size()]), 8, false);
					selectQuery.setCriteria(criteria);
					// Wraps the login-ID query as a BIGINT subquery, so the enrollment-type update
					// targets exactly the logins of fully disenrolled enrollments.
					DerivedColumn loginIds = new DerivedColumn("LOGIN_ID", selectQuery);
					loginIds.setDataType("BIGINT");
					EnrollmentReportHandler.updateDisEnrollmentValue(1048576L, "SSPUserPropertyMap", "ENROLLMENT_TYPE", loginIds);

					// Added only after the update has used the subquery, which therefore selected
					// LOGIN_ID alone. The same query then reads the user names for auditing.
					selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));

					DataSet dataSet = null;
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					Connection con = null;
					try {
						con = relationalAPI.getConnection();
						dataSet = relationalAPI.executeQuery(selectQuery, con);
						// Writes one audit row per login returned, each recorded against the
						// request's DOMAIN_NAME with the FIDO authenticator and a success result.
						while (dataSet.next()) {
							String disEnrollUserName = dataSet.getAsString("NAME");
							MFAAudit.addMFAEnrollmentAudit(disEnrollUserName, domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, authIdProps.getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exceptio while get Fido disenroll user names for audit", e);
						// Rethrown as ADSSPException so its message reaches eSTATUS through the
						// outer catch, after the finally block has closed the data set and
						// connection. The link rows are already deleted by this point.
						throw new ADSSPException(e.getMessage());
					} finally {
						com.calvodex.ads.fw.util.CommonUtil.closeSilently(dataSet, con);
					}
				}
				resultData.put("sSTATUS", "adssp.common.text.success_deleted");
				// Clears the selection, so a repeated submit finds an empty list.
				session.setAttribute("SELECTED_USERS", new ArrayList<>());
				JSONObject jsonLog = new JSONObject();
				jsonLog.put("DOMAIN_NAME", domainName);
				// The count is the number of selected credentials, not the number of users
				// disenrolled.
				jsonLog.put("DISENROLLED_CREDENTIAL_ENROLLMENT_COUNT", credentialsToDelete.length);
				jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.fido.disenroll_audit_action"));
				jsonLog.put("TIME", System.currentTimeMillis());
				jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(), null));
				jsonLog.put("STATUS", rb.getString("adssp.reports.fido.disenroll_audit_action_statmsg"));
				LogForwarderAPI.getInstance().sendMessage(jsonLog);
			} else {
				logger.log(Level.SEVERE, "ReportServlet :: disenrollCredentials : no data selected to disenroll");
			}
		} catch (ADSSPException adsspException) {
			resultData.put("eSTATUS", adsspException.getMessage());
			logger.log(Level.SEVERE, "ReportServlet :: disEnrollFIDOCredentials : Exception - ", adsspException);
		} catch (Exception ex) {
			resultData.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "ReportServlet :: disEnrollFIDOCredentials : Exception - ", ex);
		} finally {
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(httpServletResponse, resultData.toString());
		}

	}

	public void migrateIDVFReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestObject = new JSONObject();
		JSONObject resultData = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);
		try {
			// Migration starts only when the stored MIGRATE_IDVF_STATE equals the yet-to-start
			// status message, ignoring case; any other state gets the permission-denied key.
			if (MFAAuditConstants.MigrationProcessStatus.YET_TO_START.getStatusMessage().equalsIgnoreCase(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"))) {
				MFAAuditConstants.MigrationProcessStatus migrationStatus = MFAAudit.startMigration();
				logger.log(Level.INFO, "Migration Initiated Status : " + migrationStatus.getStatusMessage());
				resultData.put("sSTATUS", "adssp.reports.audit_report.migration.process.initiated");
			} else {
				resultData.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
			}
		} catch (Exception e) {
			// An exception carrying the already-in-process key is passed on to the client; every
			// other failure maps to the generic error.
			resultData.put("eSTATUS", ("adssp.reports.audit_report.migration.process.already_in_process".equalsIgnoreCase(e.getMessage())) ? e.getMessage() : "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "Exception in migrateNow method ", e);
		} finally {
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resultData.toString());
		}

	}

}
