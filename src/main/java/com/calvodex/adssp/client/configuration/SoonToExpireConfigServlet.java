/*
 * Serves the soon-to-expire notification schedule screens: each public method reads an HTTP
 * request, checks access where it applies, delegates to SoonToExpireHandler or SchedulerHandler,
 * and writes one JSON object back as the response. Listing, toggling, deleting and running all
 * rebuild the page the client asked for from the optional NAVIGATION_DETAILS, SEARCH_DETAILS and
 * SORTING_DETAILS JSON parameters, so the client redraws its table from the reply. Outcomes are
 * reported under sSTATUS for success and eSTATUS for failure; these hold message keys, except in
 * run, which resolves them through the request's resource bundle. Exceptions inside the try blocks
 * are caught and logged rather than passed to the caller. The single shared instance has no fields
 * of its own, so concurrent requests share no state through it.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.FIDOAuthenticator;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoonToExpireConfigServlet {

    private static Logger logger = Logger.getLogger(SoonToExpireConfigServlet.class.getName());
    /**
     * Declared volatile so that a thread passing the unsynchronized null check in getInstance sees
     * a fully constructed object, which double-checked locking needs.
     */
    private static volatile SoonToExpireConfigServlet instance = null;

    /**
     * Returns the lazily created single instance; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static SoonToExpireConfigServlet getInstance() {
        if (instance == null) {
            synchronized (SoonToExpireConfigServlet.class) {
                if (instance == null) {
                    instance = new SoonToExpireConfigServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Kept private so that getInstance is the only way to get an instance.
     */
    private SoonToExpireConfigServlet() {

    }

    /**
     * Builds the full data set for the schedule list page: the paged schedule rows plus the mail,
     * SMS, access-URL, FIDO, audit-path, LDAP-field and export settings the create and edit form
     * needs. No schedule-type check is made here; SCHEDULE_ID is optional and only narrows the
     * search.
     */
    public void getAllScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject returnObj = new JSONObject();
            JSONArray domainList = DomainHandler.getDomainListObject();
            // A missing SCHEDULE_ID gives null, which is still put into the search criteria below;
            // a non-numeric value throws NumberFormatException and ends in the catch with no
            // response written.
            Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : null;
            returnObj.put("CONFIGURED_DOMAINS", domainList);
            // Default paging when the client sends none: first page, rows 1 to 10, ten per page.
            // Any NAVIGATION_DETAILS the client sends replaces this object whole rather than
            // merging with it.
            JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
            if (request.getParameter("NAVIGATION_DETAILS") != null) {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            JSONObject searchDetails = new JSONObject();
            if (request.getParameter("SEARCH_DETAILS") != null) {
                searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            }
            JSONObject sortDetails = new JSONObject();
            if (request.getParameter("SORTING_DETAILS") != null) {
                sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
            }
            // Set after the client's search JSON is parsed, so any SCHEDULE_ID the client put
            // inside SEARCH_DETAILS is overwritten by the request parameter, or by null.
            searchDetails.put("SCHEDULE_ID", scheduleId);
            SoonToExpireHandler.getInstance();
            returnObj.put("SCHEDULE_DETAILS", SoonToExpireHandler.getSTENotificationProps(searchDetails, navigationDetails, sortDetails));
            // Called after the props lookup and without arguments, so the count is expected to
            // reflect that query; keep this order if the two calls are moved.
            returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
            returnObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
            returnObj.put("IS_SMS_CONFIGURED", SMSHandler.isSMSConfigured());
            returnObj.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
            returnObj.put("ATTACHMENT_FILES_LIMIT", ADSSPPersUtil.getSyMParameter("ATTACHMENT_FILES_LIMIT"));
            JSONObject mailSettings = MailHandler.getMailSettings();
            // When ADMIN_MAIL_ID exists its value is used, with null as the fallback if it cannot
            // be read as a string; when the key is absent the reply carries an empty string.
            String adminMail = mailSettings.has("ADMIN_MAIL_ID") ? mailSettings.optString("ADMIN_MAIL_ID", null) : "";
            returnObj.put("ADMIN_MAIL_ID", adminMail);
            JSONObject accessUrlProps = AccessURLHandler.getAccessURLProperties();
            String context = accessUrlProps.optString("CONTEXT");
            // optString gives an empty string when CONTEXT is absent, so both a missing and a
            // blank context fall back to the path read from the server XML; the next line turns a
            // null fallback into an empty string and trims whitespace.
            if (context.equals("")) {
                context = CommonUtil.getContextPathFromServerXml();
            }
            context = context != null ? context.trim() : "";
            accessUrlProps.put("CONTEXT", context);
            // The alert flag is true once at least one computer reports the logon agent as
            // INSTALLED; the message is sent as a key for the client to resolve.
            accessUrlProps.put("SHOW_HTTPS_ALERT_FOR_GINA", LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0);
            accessUrlProps.put("GINA_HTTP_ALERT_MESSAGE", "adssp.admin.connection.access_url_alert_gina_with_http");
            accessUrlProps.put("IS_FIDO_AUTH_ENABLED", FIDOAuthenticator.isAnyFIDOConfigEnabled());
            // Reads RELYING_PARTY_IDENTIFIER from SSPFIDOConfiguration with no criteria, so the
            // value comes from whatever row that lookup returns.
            accessUrlProps.put("FIDO_RP_ID", (String) DBUtil.getColumnValue("SSPFIDOConfiguration", "RELYING_PARTY_IDENTIFIER", (Criteria) null, new PersistenceFactory.SSPPersistenceBean[0]));
            returnObj.put("ACCESS_URL_PROPS", accessUrlProps);
            String auditHome = new File(System.getProperty("server.home")).getAbsolutePath();
            // The regex matches a backslash, "bin", a backslash and the two characters after it,
            // and replaces them with a backslash and "audit-data". For example "C:\App\bin\.."
            // becomes "C:\App\audit-data". Paths with forward slashes are left as they are.
            auditHome = auditHome.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
            returnObj.put("AUDIT_STORAGE_PATH", FileUtil.maskInstallationDirectory(auditHome));
            returnObj.put("CUSTOM_LDAP_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());
            // The export option is shown only when the logged-in user's role holds the reports
            // mail export action.
            returnObj.put("SHOW_EXPORT_FIELD", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.REPORTS_MAIL_EXPORT));
            returnObj.put("NAVIGATION_DETAILS", navigationDetails);
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getAllScheduleDetails method ", e);
        }

    }

    /**
     * Returns one soon-to-expire schedule for editing. It sends a smaller set of settings than
     * getAllScheduleDetails and passes the rows through removeUnsafeScriptInSTEPSchedulerProps
     * before sending them.
     */
    public void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject returnObj = new JSONObject();
            JSONArray domainList = DomainHandler.getDomainListObject();
            Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : null;
            // Rejects IDs that are not soon-to-expire schedules. The permission-denied reply is
            // written first; the exception that follows is caught by this method's own catch and
            // only logged, so it just stops the rest of the method.
            if (!SoonToExpireHandler.isSTEPSchedule(scheduleId)) {
                returnObj.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
                throw new ADSSPException("adssp.reports.schedule_reports.no_privilege_status");
            }
            returnObj.put("CONFIGURED_DOMAINS", domainList);
            JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
            if (request.getParameter("NAVIGATION_DETAILS") != null) {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            JSONObject searchDetails = new JSONObject();
            if (request.getParameter("SEARCH_DETAILS") != null) {
                searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            }
            JSONObject sortDetails = new JSONObject();
            if (request.getParameter("SORTING_DETAILS") != null) {
                sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
            }
            searchDetails.put("SCHEDULE_ID", scheduleId);
            SoonToExpireHandler.getInstance();
            // Uses the four-argument form of getSTENotificationProps with true, which the list
            // methods enableDisable and deleteSchedule do not use.
            returnObj.put("SCHEDULE_DETAILS", SoonToExpireHandler.removeUnsafeScriptInSTEPSchedulerProps(request, SoonToExpireHandler.getSTENotificationProps(searchDetails, navigationDetails, sortDetails, true)));
            returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
            returnObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
            returnObj.put("IS_SMS_CONFIGURED", SMSHandler.isSMSConfigured());
            returnObj.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
            JSONObject mailSettings = MailHandler.getMailSettings();
            String adminMail = mailSettings.has("ADMIN_MAIL_ID") ? mailSettings.optString("ADMIN_MAIL_ID", null) : "";
            returnObj.put("ADMIN_MAIL_ID", adminMail);
            JSONObject accessUrlProps = AccessURLHandler.getAccessURLProperties();
            accessUrlProps.put("SHOW_HTTPS_ALERT_FOR_GINA", LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0);
            accessUrlProps.put("GINA_HTTP_ALERT_MESSAGE", "adssp.admin.connection.access_url_alert_gina_with_http");
            returnObj.put("ACCESS_URL_PROPS", accessUrlProps);
            String auditHome = new File(System.getProperty("server.home")).getAbsolutePath();
            auditHome = auditHome.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
            returnObj.put("AUDIT_STORAGE_PATH", FileUtil.maskInstallationDirectory(auditHome));
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getScheduleDetails method ", e);
        }
    }

    /**
     * Creates or updates a schedule from the STEP_PROPS JSON. A SCHEDULE_ID of 0 marks a new
     * schedule; any other ID must already be a soon-to-expire schedule. In both cases the user
     * must be authorized for every domain listed in DOMAINS.
     */
    public void createOrUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusJson = new JSONObject();
        try {
            String isCreate = request.getParameter("IS_CREATE");
            JSONObject stepParams = new JSONObject(request.getParameter("STEP_PROPS"));
            // A missing SCHEDULE_ID makes optString return null, and Long.parseLong(null) throws
            // NumberFormatException, so the request ends with the unexpected-error status.
            Long scheduleId = Long.parseLong(stepParams.optString("SCHEDULE_ID", null));
            String scheduleName = stepParams.optString("SCHEDULE_NAME", null);
            JSONArray domains = new JSONArray(stepParams.optString("DOMAINS"));
            // The Long is unboxed for the comparison with 0. With a zero ID the isSTEPSchedule
            // lookup is skipped because of short-circuit evaluation.
            if (PrivilegeAuthorizer.isAuthorizedDomains(domains) && (scheduleId == 0 || SoonToExpireHandler.isSTEPSchedule(scheduleId))) {
                // The name check runs before saving, so a clashing name saves nothing and returns
                // the exists error.
                if (SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName)) {
                    statusJson.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
                } else {
                    SoonToExpireHandler.saveSTENotificationProps(stepParams, request);
                    String sStatus = "adssp.admin.policies.scheduler.soon_to_expire_success_updated";
                    // IS_CREATE only chooses the success message; the same save call handles both
                    // creating and updating.
                    if ("true".equals(isCreate)) {
                        sStatus = "adssp.admin.policies.scheduler.soon_to_expire_success_created";
                    }
                    statusJson.put("sSTATUS", sStatus);
                }
            } else {
                statusJson.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
            }
        } catch (Exception e) {
            statusJson.put("eSTATUS", "adssp.common.text.unexpected_error");
            logger.log(Level.SEVERE, "Exception in createOrUpdate method ", e);
        }
        // Written outside the try, so every outcome above, including the caught exception, sends
        // exactly one status object.
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusJson.toString());
    }

    /**
     * Toggles a schedule on or off, then returns the refreshed page. When the user is not
     * authorized, the list is still returned, with eSTATUS set and the toggle skipped.
     */
    public void enableDisable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject returnObj = new JSONObject();
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            List<String> authorizedDomains = DomainHandler.getAllowedDomainList(loginId);
            // The domain check runs first; isSTEPSchedule is only called when the schedule
            // contains domains the user is allowed to see.
            if (!SchedulerHandler.containsAuthorizedDomains(scheduleId, authorizedDomains) || !SoonToExpireHandler.isSTEPSchedule(scheduleId)) {
                returnObj.put("eSTATUS", "adssp.reports.schedule_reports.no_privilege_status");
            } else {
                SchedulerHandler.getInstance();
                SchedulerHandler.enableDisable(scheduleId);
            }
            JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
            if (request.getParameter("NAVIGATION_DETAILS") != null) {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            JSONObject searchDetails = new JSONObject();
            if (request.getParameter("SEARCH_DETAILS") != null) {
                searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            }
            JSONObject sortDetails = new JSONObject();
            if (request.getParameter("SORTING_DETAILS") != null) {
                sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
            }
            JSONArray steProps = SoonToExpireHandler.getSTENotificationProps(searchDetails, navigationDetails, sortDetails);
            returnObj.put("SCHEDULE_DETAILS", steProps);
            returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
            // The success message is added only when no error was recorded above, so a reply never
            // holds both keys.
            if (!returnObj.has("eSTATUS")) {
                returnObj.put("sSTATUS", "adssp.reports.schedule_reports.scheduler_status_changed");
            }
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in enableDisable method ", e);
        }

    }

    /**
     * Deletes a soon-to-expire schedule and returns the refreshed page, with the paging used
     * echoed back under NAVIGATION_DETAILS.
     */
    public void deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ResourceBundleMgr.getInstance().getBundle(request);
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            JSONObject returnObj = new JSONObject();
            // Here only the schedule type is checked, not the user's domains. The thrown exception
            // is caught below and logged after the denial has been written.
            if (!SoonToExpireHandler.isSTEPSchedule(scheduleId)) {
                returnObj.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            SoonToExpireHandler.getInstance();
            // The delete runs before the list is queried, so the returned rows and TOTAL_RECORDS
            // already leave out the removed schedule.
            SoonToExpireHandler.deleteScheduler(scheduleId);
            JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
            if (request.getParameter("NAVIGATION_DETAILS") != null) {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            JSONObject searchDetails = new JSONObject();
            if (request.getParameter("SEARCH_DETAILS") != null) {
                searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            }
            JSONObject sortDetails = new JSONObject();
            if (request.getParameter("SORTING_DETAILS") != null) {
                sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
            }
            JSONArray steProps = SoonToExpireHandler.getSTENotificationProps(searchDetails, navigationDetails, sortDetails);
            returnObj.put("SCHEDULE_DETAILS", steProps);
            returnObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
            returnObj.put("NAVIGATION_DETAILS", navigationDetails);
            returnObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteSchedule method ", e);
        }

    }

    /**
     * Runs a schedule on demand. Unlike the other methods, status values are turned into display
     * text through the request's resource bundle before they are sent.
     */
    public void run(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String status = "success";
        try {
            // A missing or non-numeric SCHEDULE_ID throws here, goes to the catch, and is reported
            // as the resolved failure text.
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            List<String> authorizedDomains = DomainHandler.getAllowedDomainList(loginId);
            // Both the schedule type and the user's allowed domains must pass. The thrown
            // exception's message is the permission key, so the catch resolves it into the
            // bundle's text for that key.
            if (!SoonToExpireHandler.isSTEPSchedule(scheduleId) || !SchedulerHandler.containsAuthorizedDomains(scheduleId, authorizedDomains)) {
                responseObj.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            // Any queued asynchronous entry for this schedule, keyed by the ID's string form, is
            // removed before the immediate run.
            SchedulerHandler.getInstance().removeAsyncSchedulerEntry(scheduleId.toString());
            // run returns a message key, which the bundle turns into the sSTATUS text.
            status = rb.getString(SchedulerHandler.getInstance().run(scheduleId));
            responseObj.put("sSTATUS", status);
            JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
            if (request.getParameter("NAVIGATION_DETAILS") != null) {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            JSONObject searchDetails = new JSONObject();
            if (request.getParameter("SEARCH_DETAILS") != null) {
                searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            }
            JSONObject sortDetails = new JSONObject();
            if (request.getParameter("SORTING_DETAILS") != null) {
                sortDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
            }
            JSONArray steProps = SoonToExpireHandler.getSTENotificationProps(searchDetails, navigationDetails, sortDetails, true);
            responseObj.put("SCHEDULE_DETAILS", steProps);
            responseObj.put("TOTAL_RECORDS", SoonToExpireHandler.totalRecords());
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
        } catch (Exception e) {
            // The exception message is looked up as a bundle key. When the lookup gives back the
            // message unchanged, ignoring case, it is taken as not being a known key and the
            // generic failure text is used instead.
            status = rb.getString(e.getMessage());
            if (status.equalsIgnoreCase(e.getMessage())) {
                status = rb.getString("adssp.common.text.failure");
            }
            responseObj.put("eSTATUS", status);
            logger.log(Level.SEVERE, "Exception in run method ", e);
        }
        // Reached after both the normal path and the catch. The object written here carries
        // whatever was put into responseObj last, including an eSTATUS set in the catch.
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Returns the audit details of one generated report run, identified by UNIQUE_GENERATION_ID,
     * read from SSPSTEMailAudit. Results are limited to the domains the logged-in user may access;
     * the list is both added to the paging JSON under AUTHORIZED_DOMAINS and passed as its own
     * argument. NAVIGATION_DETAILS has no default here, unlike the list methods.
     */
    public void getReportDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String uuId = request.getParameter("UNIQUE_GENERATION_ID");
            JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            List<String> authorizedDomains = DomainHandler.getAllowedDomainList(loginId);
            navigationDetails.put("AUTHORIZED_DOMAINS", authorizedDomains);
            JSONObject obj = SoonToExpireHandler.getPasswordExpReportDetails(uuId, navigationDetails, "SSPSTEMailAudit", authorizedDomains);
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, obj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getReportDetails method ", e);
        }
    }
}
