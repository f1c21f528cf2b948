/*
 * Handles the report-schedule screens: listing schedules, loading one for editing or a blank one
 * for creation, saving, toggling enabled state and deleting. Each handler builds a JSON reply and
 * writes it with the framework's setResponseJSON. Most handlers read the request into a JSONObject
 * with CommonUtil.parseRequest and take the login id from the ADMP_SESSION_LOGIN_ID session
 * attribute. A SCHEDULE_ID of 0 marks a schedule not yet saved, so the detail and save handlers
 * branch on it. The detail, save and toggle handlers check permission with
 * SchedulerHandler.isScheduleModificationAllowed before acting.
 */
package com.calvodex.adssp.client.reports;

import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSchedulerServlet {

  private static Logger logger = Logger.getLogger(ReportSchedulerServlet.class.getName());

  /**
   * Volatile so that a thread seeing a non-null reference in getInstance also sees a fully
   * constructed object.
   */
  private static volatile ReportSchedulerServlet instance = null;

  public static ReportSchedulerServlet getInstance() {
    if (instance == null) {
      synchronized (ReportSchedulerServlet.class) {
        if (instance == null) {
          instance = new ReportSchedulerServlet();
        }
      }
    }

    return instance;
  }

  private ReportSchedulerServlet() {
  }

  /*
  * REQUEST_PARAMS:
  * NAVIGATION_DETAILS: [START_COUNT,END_COUNT,RECORDS_PER_PAGE,PAGE_NAVIGATION], SEARCH_STRING, SORT_COLUMN_NAME, IS_ASCENDING
  */
  public void getReportSchedulers(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      JSONObject requestObject = new JSONObject();
      CommonUtil.parseRequest(request, requestObject);
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      JSONObject returnObj = new JSONObject();
      // Without NAVIGATION_DETAILS the first page of ten is served: records 1 to 10, page 1.
      JSONObject navigationDetails = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
      if (request.getParameter("NAVIGATION_DETAILS") != null) {
        navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
      }
      // The navigation object is placed in the parsed request so the handler calls below receive
      // the paging window along with the other parameters.
      requestObject.put("NAVIGATION_DETAILS", navigationDetails);
      ArrayList scheduledList = ReportSchedulerHandler.getSchedulersProps(loginId, requestObject);
      ReportSchedulerHandler.setAvailableList(request, requestObject, scheduledList);
      if (navigationDetails != null) {
        // The navigation object is adjusted with the number of schedules returned before it is
        // echoed back.
        CommonUtil.setEndCntForNavData(navigationDetails, scheduledList.size());
      }
      returnObj.put("SCHEDULED_REPORTS", scheduledList);
      returnObj.put("HEADER_DETAILS", ReportSchedulerHandler.columnHeaderNames);
      returnObj.put("NAVIGATION_DETAILS", navigationDetails);
      // Search and sort values are echoed with defaults when absent: empty search, SCHEDULE_NAME,
      // ascending.
      returnObj.put("SEARCH_STRING", requestObject.optString("SEARCH_STRING", ""));
      returnObj.put("SORT_COLUMN_NAME", requestObject.optString("SORT_COLUMN_NAME", "SCHEDULE_NAME"));
      returnObj.put("IS_ASCENDING", requestObject.optBoolean("IS_ASCENDING", true));
      com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
    } catch (Exception e) {
      // On failure only the log entry is made; no response body is written.
      logger.log(Level.SEVERE, ":: Exception in the getReportSchedulers ::" + e.getMessage(), e);
    }
  }

  /** 
  * REQUEST_PARAMS: SCHEDULE_ID
  * **/
  public void getReportSchedulerDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Created before the try so the catch block can add eSTATUS and the single write at the end
    // always sends a reply.
    JSONObject returnObj = new JSONObject();
    try {
      ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      Boolean isMailConfigured = MailHandler.isMailConfigured();
      JSONObject requestObject = new JSONObject();
      CommonUtil.parseRequest(request, requestObject);
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      JSONObject reportSchedulerDetails = new JSONObject();
      JSONArray configuredDomains = DomainHandler.getDomainListObject();
      // optLong gives 0 when SCHEDULE_ID is missing or not numeric, which selects the
      // blank-schedule branch; the permission check runs first in both cases.
      Long scheduleId = requestObject.optLong("SCHEDULE_ID");
      if (!SchedulerHandler.isScheduleModificationAllowed(scheduleId, "SSPReportsScheduler")) {
        throw new ADSSPException("adssp.login.permission_denied_contact_admin");
      }
      if (scheduleId != 0) {
        reportSchedulerDetails = ReportSchedulerHandler.getSchedulerProps(scheduleId, loginId);
        // The stored name and description are used as keys into the request's resource bundle, and
        // the bundle text is returned in their place.
        reportSchedulerDetails.put("SCHEDULE_NAME", rb.getString(reportSchedulerDetails.optString("SCHEDULE_NAME", "")));
        reportSchedulerDetails.put("DESCRIPTION", rb.getString(reportSchedulerDetails.optString("DESCRIPTION", "")));
      } else {
        // A new schedule starts with no domains, an empty OU list for each configured domain
        // (domains a and b give {"a":[],"b":[]}), and both notifications off.
        reportSchedulerDetails.put("SCHEDULED_DOMAINS", new JSONArray());
        JSONObject domainVsOus = new JSONObject();
        for (int i = 0; i < configuredDomains.length(); i++) {
          JSONObject configuredDomainsObj = configuredDomains.optJSONObject(i);
          domainVsOus.put(configuredDomainsObj.optString("DOMAIN_NAME"), new ArrayList());
        }
        reportSchedulerDetails.put("DOMAIN_VS_OUS", domainVsOus);
        JSONObject inputParams = new JSONObject();
        inputParams.put("NOTIFY_ADMIN", false);
        inputParams.put("NOTIFY_MANAGER", false);
        reportSchedulerDetails.put("inputParams", inputParams);
      }
      ReportSchedulerHandler.updateSelectedOUs(reportSchedulerDetails);
      // Defaults are filled per group: the admin mail settings only when MAIL_SUBJECT is absent,
      // the manager ones only when MANAGER_MAIL_SUBJECT is absent, so a saved schedule keeps the
      // values it has in each group.
      if (!reportSchedulerDetails.has("MAIL_SUBJECT")) {
        reportSchedulerDetails.put("MAIL_SUBJECT", "adssp.reports.schedule_reports.mail_settings_sub");
        reportSchedulerDetails.put("MAIL_CONTENT", "adssp.reports.schedule_reports.mail_settings_msg_html");
        reportSchedulerDetails.put("ADMIN_MAIL_PRIORITY", "Medium");
        reportSchedulerDetails.put("FILE_FORMAT", "HTML");
        reportSchedulerDetails.put("ATTACHMENT_TYPE", "FILE");
        reportSchedulerDetails.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(FileUtil.getFolderPath("audit-data")));
      }
      if (!reportSchedulerDetails.has("MANAGER_MAIL_SUBJECT")) {
        reportSchedulerDetails.put("MANAGER_MAIL_SUBJECT", "adssp.reports.schedule_reports.mail_settings_mgr_sub");
        reportSchedulerDetails.put("MANAGER_MAIL_CONTENT", "adssp.reports.schedule_reports.mail_settings_mgr_msg_html");
        reportSchedulerDetails.put("MANAGER_FILE_FORMAT", "HTML");
        reportSchedulerDetails.put("MANAGER_ATTACHMENT_TYPE", "FILE");
      }
      if (!reportSchedulerDetails.has("EMAIL_ID") || reportSchedulerDetails.get("EMAIL_ID") == null) {
        // The admin mail address from the mail server settings is offered only when mail is
        // configured; otherwise an empty string is used.
        reportSchedulerDetails.put("EMAIL_ID", isMailConfigured ? ServerUtil.getMailServerSettings().get("ADMIN_MAIL_ID") : "");
      }
      returnObj.put("SCHEDULE_DETAILS", reportSchedulerDetails);
      returnObj.put("CONFIGURED_DOMAINS", configuredDomains);
      JSONArray reportList = ReportSchedulerHandler.getReportList(request);
      JSONArray selectedReportList = new JSONArray();
      // Selected reports are matched only when the schedule lists at least one report id, so a new
      // schedule returns an empty selection.
      if (reportSchedulerDetails.has("SCHEDULED_REPORT_IDS") && reportSchedulerDetails.getJSONArray("SCHEDULED_REPORT_IDS").length() > 0) {
        ReportSchedulerHandler.setSelectedReports(reportList, selectedReportList, reportSchedulerDetails);
      }
      // This runs after SCHEDULE_DETAILS was put into returnObj; put keeps a reference to the same
      // JSONObject, so the cleaned mail bodies still reach the reply.
      reportSchedulerDetails.put("MAIL_CONTENT", CommonUtil.removeUnsafeScripts(request, reportSchedulerDetails.optString("MAIL_CONTENT", "")));
      reportSchedulerDetails.put("MANAGER_MAIL_CONTENT", CommonUtil.removeUnsafeScripts(request, reportSchedulerDetails.optString("MANAGER_MAIL_CONTENT", "")));
      returnObj.put("REPORT_LIST", reportList);
      returnObj.put("SELECTED_REPORT_LIST", selectedReportList);
      returnObj.put("IS_MAIL_CONFIGURED", isMailConfigured);
    } catch (Exception e) {
      logger.log(Level.SEVERE, ":: Exception in the getReportSchedulerDetails::" + e.getMessage(), e);
      // The exception message, such as the permission key thrown above, is returned as eSTATUS
      // alongside whatever was filled before the failure.
      returnObj.put("eSTATUS", e.getMessage());
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
  }
  
  /**
  * REQUEST_PARAMS:
  * SCHEDULE_ID, SCHEDULE_NAME, DOMAINS, STORAGE_PATH
  */
  public void saveReportScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject responseObj = new JSONObject();
    try {
      JSONObject requestObj = new JSONObject();
      CommonUtil.parseRequest(request, requestObj);
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      requestObj.put("LOGIN_ID", loginId);
      // parseLong throws on a missing or non-numeric SCHEDULE_ID, and DOMAINS must be JSON array
      // text; either failure ends in the catch block's unexpected-error reply.
      Long scheduleId = Long.parseLong(requestObj.optString("SCHEDULE_ID", null));
      String scheduleName = requestObj.optString("SCHEDULE_NAME", null);
      JSONArray domains = new JSONArray(requestObj.optString("DOMAINS"));
      // Saving needs all three: the id is 0 or names a report schedule, the listed domains pass
      // isAuthorizedDomains, and this login may modify the schedule; otherwise permission denied
      // is returned.
      if ((scheduleId == 0 || ReportSchedulerHandler.isReportScheduler(scheduleId)) && PrivilegeAuthorizer.isAuthorizedDomains(domains) && SchedulerHandler.isScheduleModificationAllowed(scheduleId, loginId, "SSPReportsScheduler")) {
        // Checks run in order: a name already used by another schedule, then a UNC storage path
        // from a non-admin; only when both pass are the properties saved.
        if (SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName)) {
          responseObj.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists"); //No I18N
        } else if (FileUtil.isUNCFilePath(requestObj.optString("STORAGE_PATH")) && !ADSSPRoleHandler.isAdminUser(loginId)) {
          responseObj.put("eSTATUS", "adssp.reports.schedule_reports.storage_path.unc_storage_path");
        } else {
          ReportSchedulerHandler.setSchedulerProps(request, requestObj);
          // An id of 0 means the schedule was new, so the created message is returned instead of
          // the updated one.
          if (scheduleId == 0) {
            responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_created"); //No I18N
          } else {
            responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_updated"); //No I18N
          }
        }
      } else {
        responseObj.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
      }
    } catch (Exception e) {
      responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
      logger.log(Level.SEVERE, ":: Exception in the getReportSchedulers ::" + e.getMessage(), e);
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
  }
  
  /**
  * REQUEST_PARAMS: SCHEDULE_ID
  */
  public void enableDisableReportScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject responseObj = new JSONObject();
    try {
      JSONObject requestObj = new JSONObject();
      CommonUtil.parseRequest(request, requestObj);
      Long scheduleId;
      // A missing SCHEDULE_ID gives null and a non-numeric one makes valueOf throw; the null is
      // still passed to the report-schedule and permission checks.
      scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(request.getParameter("SCHEDULE_ID")) : null;
      if (!ReportSchedulerHandler.isReportScheduler(scheduleId) || !SchedulerHandler.isScheduleModificationAllowed(scheduleId, "SSPReportsScheduler")) {
        throw new ADSSPException("adssp.login.permission_denied_contact_admin");
      }
      // After the toggle the schedule is read back so the reply carries its new next run time.
      SchedulerHandler.enableDisable(scheduleId);
      JSONObject schedulerProps = new JSONObject();
      SchedulerHandler.fillSchedulerDetails(scheduleId, schedulerProps);
      String nextRun = "-";
      // A next-run time of epoch 0 is shown as "-"; any other time is formatted by TimeZoneUtil
      // using the parsed request.
      if (((Date) schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime() != 0) {
        nextRun = TimeZoneUtil.getTimeInCustomFormat(((Date) schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime(), requestObj);
      }
      responseObj.put("NEXT_RUN_TIME", nextRun);
      responseObj.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
    } catch (Exception e) {
      responseObj.put("eSTATUS", e.getMessage());
      logger.log(Level.SEVERE, ":: Exception in the enableDisableReportScheduler::" + e.getMessage(), e);
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
  }
  
  /**
  * REQUEST_PARAMS: SCHEDULE_ID
  */
  public void deleteReportScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject responseObj = new JSONObject();
    try {
      HttpSession localHttpSession = request.getSession();
      Long loginId = (Long) localHttpSession.getAttribute("ADMP_SESSION_LOGIN_ID");
      Long scheduleId;
      boolean isDeleted = false;
      scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.parseLong(request.getParameter("SCHEDULE_ID")) : null;
      // deleteScheduler receives the login id, and its false result is reported as a missing
      // privilege rather than a generic error.
      isDeleted = ReportSchedulerHandler.deleteScheduler(scheduleId, loginId);
      if (isDeleted) {
        responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted"); //No I18N
      } else {
        responseObj.put("eSTATUS", "adssp.scheduler.common.del_sch_no_privilege");
      }
    } catch (Exception e) {
      // A non-numeric SCHEDULE_ID or a failure in deleteScheduler is only logged, and the reply is
      // an empty JSON object.
      logger.log(Level.SEVERE, ":: Exception in the deleteReportScheduler ::" + e.getMessage(), e);
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
  }
}
