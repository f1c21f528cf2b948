/*
 * Serves the license-management screens for restricting and unrestricting directory users. It
 * lists restricted users, generates candidate reports through a listener kept in the session,
 * applies restrictions, exports or mails results, and manages restrict and unrestrict schedules.
 * Most request handlers parse the request into a JSONObject, check domain or report privileges,
 * call the handler classes and end by writing a JSON reply. Selection state is shared through the
 * HTTP session under SELECTED_USERS, REJECTED_USERS, SELECT_ALL and TOTAL_COUNT. generateUsers
 * stores RESTRICT_REPORT_LISTENER in the session, and exportReport, mailReport and the technician
 * check read that listener back, so a report must be generated before those calls work.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportSchedulerHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.scheduler.RestrictUsersSchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Not an HttpServlet itself: its public methods take the request and response directly and are
 * reached through getInstance.
 */
public class LicenseManagementServlet {

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile LicenseManagementServlet instance = null;
    private static Logger logger;

    static {
        logger = Logger.getLogger(LicenseManagementServlet.class.getName());
    }

    public LicenseManagementServlet() {
    }

    /**
     * Lazily creates the shared instance. The outer null check skips the lock once the instance
     * exists, and only the first caller to take the lock builds it.
     */
    public static LicenseManagementServlet getInstance() {
        if (instance == null) {
            synchronized (LicenseManagementServlet.class) {
                // while we were waiting for the lock, another thread
                // may have instantiated the object
                if (instance == null) {
                    instance = new LicenseManagementServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the restricted-users view for the fixed report id 306. It first merges the client's
     * check-box changes into the session selection. It optionally unrestricts the selected users.
     * Then it returns one page of users, their count, the column list and the shared fields from
     * setResponseObj. Errors are reported through eSTATUS rather than thrown, so the client always
     * receives a JSON body.
     */
    public void getRestrictedUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            HttpSession session = request.getSession();
            // The login id from the session drives the default domain, privilege checks and
            // setResponseObj, which reads it back from LOGIN_ID.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            requestObj.put("LOGIN_ID", loginId);
            requestObj.put("REPORT_ID", 306);
            String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
            boolean isSelectAll = Boolean.parseBoolean(requestObj.optString("SELECT_ALL"));
            boolean deSelectAll = Boolean.parseBoolean(requestObj.optString("DESELECT_ALL"));
            boolean clearAll = Boolean.parseBoolean(requestObj.optString("CLEAR_ALL_USERS"));
            // When the client sends no domain, the technician's default domain is used, and the
            // privilege check below then applies to that domain.
            if (!requestObj.has("DOMAIN_NAME")) {
                requestObj.put("DOMAIN_NAME", defaultDomainName);
            }

            String domainName = requestObj.optString("DOMAIN_NAME", null);
            if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            String action = requestObj.optString("ACTION");

            logger.log(Level.INFO, "The Action from the request is " + action);

            // With a search filter active, this collects the GUIDs of every user matching the
            // filter, not just the current page. Select-all and deselect-all then act on the
            // filtered set, and getCurrentViewSelectedObjCount later counts selections against
            // SEARCH_VIEW_OBJECTS.
            ArrayList selectedUsers = new ArrayList();
            if (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                JSONArray selectedUsersArr = RestrictUsersHandler.getUsers(true, request, requestObj);
                for (int i = 0; i < selectedUsersArr.length(); i++) {
                    JSONObject selectedUserObj = selectedUsersArr.getJSONObject(i);
                    selectedUsers.add(selectedUserObj.optString("OBJECT_GUID", null));
                }
                requestObj.put("SEARCH_VIEW_OBJECTS", selectedUsers);
            }

            // This branch covers filtered select-all or deselect-all while the session is not in
            // select-all mode. The matched GUIDs go into SELECTED_USERS or REJECTED_USERS for
            // merging, and SELECT_ALL stays false. Without a search filter, the request falls
            // through to the INIT or clear branch.
            if ((request.getSession().getAttribute("SELECT_ALL") != null) && ((Boolean) request.getSession().getAttribute("SELECT_ALL") == false) && (isSelectAll || deSelectAll) && clearAll == true && (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase(""))) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                isSelectAll = false;
            } else if (((request.getSession().getAttribute("SELECT_ALL") != null) && ((Boolean) request.getSession().getAttribute("SELECT_ALL") == true) && (isSelectAll || deSelectAll) && clearAll == true) && (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase(""))) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                isSelectAll = true;
            } else if (("INIT".equalsIgnoreCase(action)) || clearAll == true) {
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                request.getSession().setAttribute("REJECTED_USERS", new ArrayList());
                request.getSession().setAttribute("SELECT_ALL", false);
            } else {
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            }

            // In select-all mode, the session's explicit selections are extended with every
            // restricted user's GUID and the rejected ones are removed. Clearing SEARCH_CRITERIA
            // first makes the GUID lookup cover all users rather than the filtered view. Example:
            // with 10 users and 2 rejected, 8 are unrestricted.
            if ("UNRESTRICT_USERS".equalsIgnoreCase(action)) {
                ArrayList selectedUsersList = (ArrayList) (session.getAttribute("SELECTED_USERS"));
                ArrayList rejectedUsersList = (ArrayList) (session.getAttribute("REJECTED_USERS"));
                requestObj.put("SEARCH_CRITERIA", "");
                Boolean selectAll = Boolean.valueOf(requestObj.optString("SELECT_ALL", "false"));
                if (selectAll) {
                    ArrayList usersList = RestrictUsersHandler.getUsersGuidList(request, requestObj);
                    if (selectedUsersList != null) {
                        selectedUsersList.addAll(usersList);
                    } else {
                        selectedUsersList = usersList;
                    }
                    selectedUsersList.removeAll(rejectedUsersList);
                }
                RestrictUsersHandler.unRestrictUsers(selectedUsersList, requestObj.optString("DOMAIN_NAME", null));
                // The selection is emptied after unrestricting, so the refreshed list starts with
                // nothing ticked, and select-all is turned off below.
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                request.getSession().setAttribute("REJECTED_USERS", new ArrayList());
                responseObj.put("sSTATUS", rb.getString("adssp.admin.general.restricted_users.status.message"));

                isSelectAll = false;
            }
            responseObj.put("SELECTED_DOMAIN", requestObj.optString("DOMAIN_NAME", null));
            responseObj.put("DEFAULT_DOMAIN", defaultDomainName);
            responseObj.put("DEFAULT_DOMAIN_DN", DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT"));
            // The count and the page are both computed from the same requestObj, so they reflect
            // the same domain, filter and paging values.
            responseObj.put("RESULT_USERS_COUNT", RestrictUsersHandler.getUsersCount(request, requestObj));
            responseObj.put("RESULT_USERS_LIST", RestrictUsersHandler.getUsers(false, request, requestObj));
            JSONArray columnList = RestrictUsersHandler.getColumnList();
            RestrictUsersHandler.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), columnList);
            responseObj.put("COLUMN_LIST", columnList);
            // The final select-all state is written back to the session for the next request, and
            // it is also put in responseObj before setResponseObj, whose selected-count helpers
            // read it from there.
            request.getSession().setAttribute("SELECT_ALL", isSelectAll);
            // TOTAL_COUNT is refreshed only for unfiltered views. getSelectedObjCount then
            // subtracts rejections from the full population rather than from a filtered subset.
            if (requestObj.optString("SEARCH_CRITERIA").equals("")) {
                request.getSession().setAttribute("TOTAL_COUNT", responseObj.getInt("RESULT_USERS_COUNT"));
            }
            responseObj.put("SELECT_ALL", isSelectAll);
            responseObj.put("EXPORT_SETTINGS", ReportExportUtil.getExportSettings("", Integer.valueOf(306)));
            ReportUtil.updateSelectedList(request, responseObj, "RESULT_USERS_LIST", "OBJECT_GUID");
            // The logged-on technician is excluded from the select-all total when present. For
            // example, 40 result users with the technician among them gives 39.
            responseObj.put("SELECT_ALL_USERS_COUNT", (responseObj.getInt("RESULT_USERS_COUNT") - (responseObj.optBoolean("IS_TECHNICIAN_IN_RESULT", false) ? 1 : 0)));
            // A missing sort attribute, or -1, falls back to attribute id 1.
            responseObj.put("SORT_COLUMN_ATTRIB_ID", (requestObj.has("SORT_COLUMN_ATTRIB_ID") && requestObj.getInt("SORT_COLUMN_ATTRIB_ID") != -1) ? Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) : 1);
            responseObj.put("SELECT_FIELD", true);
            responseObj.put("SHOW_EXPORT_FIELD",ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.REPORTS_MAIL_EXPORT));
            setResponseObj(request, requestObj, responseObj);
        } catch (ADSSPException e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        } catch (Exception e) {
            responseObj.put("eSTATUS", rb.getString("adssp.admin.general.restricted_users.status.message_failed"));
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Builds the view of users that could be restricted, for the report id sent by the client.
     * Report 305 is read directly through RestrictUsersHandler.getDeletedUsers, and every other
     * report goes through generateUsers and its listener. Session selections are kept across pages
     * and reset when both report and domain change. The logged-on technician is then kept out of
     * the selection. Exceptions are only logged, so the reply may be a partial or empty JSON
     * object.
     */
    public void getToBeRestrictedUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            requestObj.put("LOGIN_ID", loginId);
            Hashtable userHash = ADMPUserHandler.getUser(loginId);
            String loggedOnUserName = (String) userHash.get("NAME");
            String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
            // The technician's own GUID is looked up in the default domain. The block after
            // generation uses it to keep the technician out of the selection.
            String loggedOnUserObjectGuid = UserUtil.getUserObjectGUIDFromName(loggedOnUserName, defaultDomainName);

            String reportId = requestObj.optString("REPORT_ID", null);
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            // String.valueOf turns a missing attribute into the text "null", and it lets the
            // Integer stored by generateUsers compare equal to the String report id sent in the
            // request.
            String prevReportId = String.valueOf(session.getAttribute("previousReportId"));
            String prevDomainName = (String) session.getAttribute("previousDomainName");

            boolean isSelectAll = Boolean.parseBoolean(requestObj.optString("SELECT_ALL"));
            boolean deSelectAll = Boolean.parseBoolean(requestObj.optString("DESELECT_ALL"));
            boolean clearAll = Boolean.parseBoolean(requestObj.optString("CLEAR_ALL_USERS"));

            if (!requestObj.has("DOMAIN_NAME")) {
                requestObj.put("DOMAIN_NAME", defaultDomainName);
                domainName = defaultDomainName;
            }

            // DONT_INHERIT_OUS is taken from the OU-inheritance setting of report 306 for this
            // domain, whatever report id was requested.
            requestObj.put("DONT_INHERIT_OUS", !(ReportHandler.isChildOUsInherited(loginId, Long.valueOf(306L), domainName)));

            ArrayList selectedUsers = new ArrayList();

            if (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                JSONArray selectedUsersArr = null;
                String colName = null;
                // Report 305 rows are keyed by SAM_ACCOUNT_NAME. Other reports are keyed by
                // OBJECT_GUID, so the matching column name is chosen here along with the source.
                if ("305".equalsIgnoreCase(reportId)) {
                    String usersTable = DomainUtil.getDomainUserTableName(domainName);
                    selectedUsersArr = RestrictUsersHandler.getDeletedUsers(usersTable, requestObj, true);
                    colName = "SAM_ACCOUNT_NAME";
                } else {                    
                    // IS_SELECT_ALL_ROWS asks generateUsers for every filtered row instead of one
                    // page. It is removed straight away so the real generateUsers call below pages
                    // normally. The responseObj built here is replaced by that later call.
                    requestObj.put("IS_SELECT_ALL_ROWS", true);                                       
                    responseObj = generateUsers(request, requestObj);
                    requestObj.remove("IS_SELECT_ALL_ROWS");
                    selectedUsersArr = responseObj.getJSONArray("RESULT_USERS_LIST");
                    colName = "OBJECT_GUID";
                }
                for (int i = 0; i < selectedUsersArr.length(); i++) {
                    JSONObject selectedUserObj = selectedUsersArr.getJSONObject(i);
                    selectedUsers.add(selectedUserObj.optString(colName, null));
                }
                requestObj.put("SEARCH_VIEW_OBJECTS", selectedUsers);
            }


            if ((request.getSession().getAttribute("SELECT_ALL") != null) && ((Boolean) request.getSession().getAttribute("SELECT_ALL") == false) && (isSelectAll || deSelectAll) && clearAll == true && (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase(""))) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                isSelectAll = false;
            } else if (((request.getSession().getAttribute("SELECT_ALL") != null) && ((Boolean) request.getSession().getAttribute("SELECT_ALL") == true) && (isSelectAll || deSelectAll) && clearAll == true) && (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase(""))) {
                if (isSelectAll) {
                    requestObj.put("SELECTED_USERS", selectedUsers);
                } else if (deSelectAll) {
                    requestObj.put("REJECTED_USERS", selectedUsers);
                }
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                isSelectAll = true;
            } else if ((!(reportId.equalsIgnoreCase(prevReportId)) && !(domainName.equalsIgnoreCase(prevDomainName))) || clearAll == true) {
                //report and domain changed, or clear all: reset the selected users in the session
                request.getSession().setAttribute("SELECTED_USERS", new ArrayList());
                request.getSession().setAttribute("REJECTED_USERS", new ArrayList());
                request.getSession().setAttribute("SELECT_ALL", false);
            } else {
                ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            }
            // Only the report 305 path records previousReportId and previousDomainName here. For
            // other reports, generateUsers records them itself.
            if ("305".equalsIgnoreCase(reportId)) {
                responseObj = generateDeletedUsers(request, requestObj);
                responseObj.put("SELECT_FIELD", true);
                session.setAttribute("previousReportId", reportId);
                session.setAttribute("previousDomainName", domainName);
            } else {
                responseObj = generateUsers(request, requestObj);
            }
            responseObj.put("SELECT_ALL", isSelectAll);

            // The selection is adjusted only once generation has finished (IS_GENERATING false) or
            // for report 305. While a report is still generating, the session lists stay as they
            // are.
            if ((responseObj.has("IS_GENERATING") && responseObj.getBoolean("IS_GENERATING") == false) || "305".equalsIgnoreCase(reportId)) {
                // When the technician appears in the result, their GUID is forced into
                // REJECTED_USERS and out of SELECTED_USERS, so they cannot be selected. When they
                // do not appear, a leftover rejection of their GUID is removed.
                if (responseObj.optBoolean("IS_TECHNICIAN_IN_RESULT", false)) {
                    if (session.getAttribute("REJECTED_USERS") != null && (!(((ArrayList) session.getAttribute("REJECTED_USERS")).contains(loggedOnUserObjectGuid)))) {
                        ((ArrayList) session.getAttribute("REJECTED_USERS")).add(loggedOnUserObjectGuid);
                    }
                    ((ArrayList) session.getAttribute("SELECTED_USERS")).remove(loggedOnUserObjectGuid);
                } else {
                    if (session.getAttribute("REJECTED_USERS") != null && (((ArrayList) session.getAttribute("REJECTED_USERS")).contains(loggedOnUserObjectGuid))) {
                        ((ArrayList) session.getAttribute("REJECTED_USERS")).remove(loggedOnUserObjectGuid);
                        ((ArrayList) session.getAttribute("SELECTED_USERS")).remove(loggedOnUserObjectGuid);
                    }
                }
                ReportUtil.updateSelectedList(request, responseObj, "RESULT_USERS_LIST", "305".equalsIgnoreCase(reportId) ? "SAM_ACCOUNT_NAME" : "OBJECT_GUID");
            }
            if (requestObj.optString("SEARCH_CRITERIA").equals("")) {
                request.getSession().setAttribute("TOTAL_COUNT", responseObj.getInt("RESULT_USERS_COUNT"));
            }
            // The select-all total is the result count minus one when the technician is in the
            // result, matching the exclusion applied just above.
            responseObj.put("SELECT_ALL_USERS_COUNT", (responseObj.getInt("RESULT_USERS_COUNT") - (responseObj.optBoolean("IS_TECHNICIAN_IN_RESULT", false) ? 1 : 0)));
            responseObj.put("SELECTED_DOMAIN", requestObj.optString("DOMAIN_NAME", null));
            responseObj.put("DEFAULT_DOMAIN", defaultDomainName);
            responseObj.put("DEFAULT_DOMAIN_DN", DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT"));
            responseObj.put("LOGGED_ON_USER_NAME", loggedOnUserName);
            responseObj.put("SHOW_EXPORT_FIELD", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.REPORTS_MAIL_EXPORT));
            request.getSession().setAttribute("SELECT_ALL", isSelectAll);
            setResponseObj(request, requestObj, responseObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Drives report generation through an AbstractListener kept in the session under
     * RESTRICT_REPORT_LISTENER. GENERATE either reattaches to an existing generation or starts a
     * new one, and STOP halts it. The listener's current rows, counts, columns and sort column are
     * then copied into the returned object. A report id of 0 or an empty ACTION returns an empty
     * object. Exceptions are logged and whatever fields were already set are returned.
     */
    public JSONObject generateUsers(HttpServletRequest request, JSONObject requestObj) throws Exception 
    {
        JSONObject restrictUsers = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            Integer reportId = Integer.parseInt(requestObj.optString("REPORT_ID", null));
            String action = requestObj.optString("ACTION", null);
            Long generationId = 0L;
            // The OU mapping, the one-element array of domain DNs and the DN-to-domain-name map
            // are all placed in requestObj before the listener is started, because listener.start
            // receives requestObj.
            ReportUtil.setReportOUMapping(requestObj, loginId, domainName);

            String domainDN = DomainUtil.getDomainData(requestObj.optString("DOMAIN_NAME", null), "DEFAULT_NAMING_CONTEXT");
            String[] domainsDN = {domainDN};
            JSONObject domains = DomainHandler.getDomainsAndOUs(loginId, true);
            requestObj.put("dnDomainNameMap", domains.get("dnDomainNameMap"));
            requestObj.put("domains", domainsDN);

            if ((reportId) != 0 && !("".equalsIgnoreCase(action))) {
                try {
                    AbstractListener listener = (AbstractListener) request.getSession().getAttribute("RESTRICT_REPORT_LISTENER");
                    if ("GENERATE".equalsIgnoreCase(action)) {
                        // A non-empty GENERATION_ID means the client is polling an existing
                        // generation, so the session listener only picks up that id. A missing
                        // parameter (null) is not equal to "" and also takes this branch. Only an
                        // empty value creates and starts a new listener.
                        if (!"".equals(request.getParameter("GENERATION_ID"))) {
                            listener.setGenerationId(request);
                        } else {
                            listener = initializeListener(request);
                            session.setAttribute("RESTRICT_REPORT_LISTENER", listener);
                            listener.start(reportId, request, requestObj);
                        }
                        restrictUsers.put("GENERATION_ID", listener.getGenerationId());
                        // IS_GENERATING is the inverse of the listener's completed flag.
                        // getToBeRestrictedUsers checks it before adjusting the selection.
                        restrictUsers.put("IS_GENERATING", !listener.isCompletedAction());
                    } else if ((listener != null) && "STOP".equalsIgnoreCase(action)) {
                        listener.setGenerationId(request);
                        listener.stop(request);
                        restrictUsers.put("IS_GENERATING", false);
                    }
                    // Result fields are filled only when the listener holds a generation id. The
                    // RestrictShowList action name is passed to setReportRows along with the
                    // report's view columns.
                    if (listener.getGenerationId() != null) {
                        ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                        String nextAction = "RestrictShowList";
                        listener.setReportRows(request, requestObj, attributeList, nextAction);
                        // Only report 301 also returns the listener's DC status and the
                        // inputParams map kept in the session.
                        if(reportId == 301){
                            Map inputParams = (Map) session.getAttribute("inputParams");
                            restrictUsers.put("DC_LIST", listener.getDCStatus());
                            restrictUsers.put("INPUT_PARAMS", inputParams);
                        }
                        // RESULT, errorMsg and RECORDS_COUNT are read from request attributes
                        // after setReportRows. When RESULT is absent, an empty list is returned
                        // instead.
                        restrictUsers.put("RESULT_USERS_LIST", (request.getAttribute("RESULT") != null) ? (ArrayList) request.getAttribute("RESULT") : new ArrayList());
                        if (request.getAttribute("errorMsg") != null) {
                            restrictUsers.put("ERROR_MESSAGE", request.getAttribute("errorMsg"));
                        }
                        // While generation is still running, the count comes from the listener's
                        // running result count. Once complete, it comes from RECORDS_COUNT, or 0
                        // if that attribute is absent.
                        restrictUsers.put("RESULT_USERS_COUNT", (!listener.isCompletedAction() ? (Object) listener.getResultCount() : (request.getAttribute("RECORDS_COUNT") != null) ? request.getAttribute("RECORDS_COUNT") : (Object) Integer.valueOf(0)));
                        JSONArray columnList = new JSONArray(attributeList);
                        RestrictUsersHandler.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), columnList);
                        restrictUsers.put("COLUMN_LIST", columnList);
                        restrictUsers.put("EXPORT_SETTINGS", (ReportExportUtil.getExportSettings("", reportId)));
                        int sortColAttId = -1;
                        // An explicit sort attribute other than -1 wins. Otherwise the listener's
                        // default sorting object supplies ATTRIB_ID for these view columns.
                        if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && ((Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null))) != -1)) {
                            sortColAttId = Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null));
                        } else {
                            JSONObject defSortObj = listener.getDefaultSortingObj(attributeList);
                            sortColAttId = Integer.parseInt(defSortObj.optString("ATTRIB_ID", null));
                        }
                        restrictUsers.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);
                        int resultCount = restrictUsers.getInt("RESULT_USERS_COUNT");
                        boolean isTechnicianInResult = checkIsTechnicianInReportResult(request, requestObj, listener.getGenerationId());
                        restrictUsers.put("IS_TECHNICIAN_IN_RESULT", isTechnicianInResult);
                        // The select column is offered only when there is at least one row that is
                        // not the technician. A count of 0, or a count of 1 where that row is the
                        // technician, hides it.
                        restrictUsers.put("SELECT_FIELD", (resultCount > 0) && !(resultCount == 1 && isTechnicianInResult));
                        // The request bean is kept in the session under RESTRICTED_BEAN after a
                        // successful result build.
                        session.setAttribute("RESTRICTED_BEAN", requestObj);
                    }
                    // Recording the report and domain lets getToBeRestrictedUsers detect a change
                    // on the next request. The report id is stored here as an Integer.
                    session.setAttribute("previousReportId", reportId);
                    session.setAttribute("previousDomainName", domainName);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
                }
            } 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        return  restrictUsers;
    }

    /**
     * Builds the report 305 view from the domain's user table. It returns the page of rows, the
     * total count, and a fixed one-column list keyed on SAM_ACCOUNT_NAME. On an exception, the
     * fields set before it are returned.
     */
    public JSONObject generateDeletedUsers(HttpServletRequest request, JSONObject requestObj) throws Exception {
        JSONObject deletedUsers = new JSONObject();

        try {
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            String usersTable = DomainUtil.getDomainUserTableName(domainName);
            deletedUsers.put("RESULT_USERS_LIST", RestrictUsersHandler.getDeletedUsers(usersTable, requestObj, false));
            deletedUsers.put("RESULT_USERS_COUNT", RestrictUsersHandler.getDeletedUsersCount(usersTable, requestObj));
            JSONArray attributeList = new JSONArray();
            // The single column is given ATTRIB_ID 1, so the fallback sort column below is also 1.
            JSONObject attribute = new JSONObject("{ATTRIB_ID:1,ATTRIB_COLUMN_NAME:SAM_ACCOUNT_NAME,ATTRIB_DISP_NAME:adssp.reports.common.text.sam_name,SHOW_SEARCH:true,IS_SORT_AVAIL:true}");
            attributeList.put(attribute);
            RestrictUsersHandler.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"), attributeList);
            deletedUsers.put("COLUMN_LIST", attributeList);
            int sortColAttId = -1;
            if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && ((Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null))) != -1)) {
                sortColAttId = Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null));
            } else {
                sortColAttId = 1;
            }
            deletedUsers.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }

        return deletedUsers;
    }

    /**
     * Applies a restriction to the session selection. For report 305 it calls
     * deleteUnOwnedLicenses with the selected and rejected lists. For other reports it restricts
     * the selected GUIDs, first rebuilding them from the stored generation when select-all is on.
     * The last client changes are merged first, so the session lists are current. Known
     * ADSSPException keys are returned as eSTATUS, and any other failure returns the localized
     * failure text.
     */
    public void toRestrictUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            // An empty domain is rejected before the privilege check, so isAuthorizedDomain is
            // never given an empty name here.
            if (StringUtil.isEmpty(domainName)) {
                throw new ADSSPException("adssp.common.error.inavlid_request");
            }
            if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            ArrayList selectedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
            ArrayList rejectedUsersList = (ArrayList) request.getSession().getAttribute("REJECTED_USERS");
            Integer reportId = Integer.parseInt(requestObj.optString("REPORT_ID", null));
            if(reportId.intValue() == 305){
                RestrictUsersHandler.deleteUnOwnedLicenses(selectedUsersList, rejectedUsersList, domainName);
            } else {

                // With select-all, the users come from the report generation named by
                // GENERATION_ID minus the rejected list, rather than from SELECTED_USERS.
                if(requestObj.optBoolean("SELECT_ALL")) {
                    Hashtable reportParams = new Hashtable();
                    reportParams.put("REPORT_GENERATION_ID", Long.parseLong(requestObj.optString("GENERATION_ID", null)));
                    reportParams.put("REJECTED_USERS_LIST", rejectedUsersList);
                    selectedUsersList = RestrictUsersHandler.getGeneratedUsers(reportParams);
                }
                // An empty selection skips addUserToRestrict, yet the reply still reports success.
                if (selectedUsersList.size() != 0) {
                    RestrictUsersHandler.addUserToRestrict(selectedUsersList, domainName, reportId);
                }
            }
            responseObj.put("sSTATUS", rb.getString("adssp.admin.restrict_users.restrict_users_success"));
        }
        catch (ADSSPException e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e) {
            responseObj.put("eSTATUS", rb.getString("adssp.admin.restrict_users.restrict_users_fail"));
            logger.log(Level.SEVERE, "::Exception in Restricting Users::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Adds the fields shared by the list views: license info, configured domains and OUs, paging
     * defaults, mail settings, storage path and selection counts. It needs LOGIN_ID and REPORT_ID
     * in requestObj, and SELECT_ALL and RESULT_USERS_COUNT already set in responseObj. Exceptions
     * are logged and leave the fields added so far.
     */
    public void setResponseObj(HttpServletRequest request, JSONObject requestObj, JSONObject responseObj) {
        try {
            HttpSession session = request.getSession();
            long loginId = requestObj.getLong("LOGIN_ID");
            int reportId = requestObj.getInt("REPORT_ID");
            // The alert banner shows until removeAlertInfo sets the session flag to false. A
            // missing attribute counts as show.
            responseObj.put("SHOW_ALERT_INFO", (session.getAttribute("SHOW_ALERT_INFO") == null) || ((Boolean) session.getAttribute("SHOW_ALERT_INFO")));
            responseObj.put("LICENSE_INFO", LicenseUtil.getLicenseInfo());
            JSONArray configuredDomains = DomainHandler.getDomainListObject();
            responseObj.put("CONFIGURED_DOMAINS", configuredDomains);
            responseObj.put("SELECTED_OUS", RestrictUsersHandler.setSelectedOus(loginId,reportId,configuredDomains));
            responseObj.put("SELECTED_DOMAIN_OUS", ReportHandler.getReportDomainOus(306, configuredDomains));
            responseObj.put("DONT_INHERITED_CHILD_OU_DOMAINS", ReportHandler.getDontInheritedDomains(loginId, 306, configuredDomains));
            // Paging defaults when the client sends none: FROM_INDEX 0 and RANGE 25, shown as rows
            // "1" to "25".
            responseObj.put("FROM_INDEX", requestObj.optInt("FROM_INDEX", 0));
            responseObj.put("RANGE", requestObj.optInt("RANGE", 25));
            responseObj.put("START_COUNT", requestObj.optString("START_COUNT", "1"));
            responseObj.put("END_COUNT", requestObj.optString("END_COUNT", "25"));
            responseObj.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", null));
            responseObj.put("IS_ASCENDING", requestObj.optBoolean("IS_ASCENDING", true));
            responseObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
            Properties mailProps = ServerUtil.getMailServerSettings();
            responseObj.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(FileUtil.getFolderPath("audit-data")));
            responseObj.put("ADMIN_MAIL_ID", mailProps.get("ADMIN_MAIL_ID"));
            // SELECTED_USERS_COUNT must be written before the current-view count is computed,
            // because getCurrentViewSelectedObjCount reads it back from responseObj when no filter
            // is active.
            responseObj.put("SELECTED_USERS_COUNT", getSelectedObjCount(request, responseObj));
            responseObj.put("CURRENT_VIEW_SELECTED_USERS_COUNT", getCurrentViewSelectedObjCount(request, responseObj, requestObj));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
    }

    /**
     * INIT clears both session computer lists before the client's current selection is merged. The
     * list is then built from the updated session state.
     */
    public void getComputerList(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            if ("INIT".equals(requestObj.optString("ACTION", null))) {
                request.getSession().setAttribute("REJECTED_COMPUTERS", new ArrayList());
                request.getSession().setAttribute("SELECTED_COMPUTERS", new ArrayList());
            }
            RestrictUsersHandler.checkAndSetSelectedComputers(request, requestObj);
            responseObj = RestrictUsersHandler.getComputerList(request, requestObj);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());

    }

    /**
     * Exports a report file after checking the report privilege, the license-management action and
     * the domain. The restricted-user report is handed to ReportExporter. Other reports are
     * exported by the session's restrict listener using the report's jrxml template. Both success
     * paths return without writing JSON, since the response carries the file. Only failures reach
     * the final JSON write.
     */
    public void exportReport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            // The permitted-report list is taken from ReportUtil.getReportList for the id 10002L.
            // The caller also needs the license-management action id.
            List reportList = ReportUtil.getReportList(new Long[]{10002L});
            if(!PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList) || !(ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.LICENSE_USER_MANAGEMENT_ACTION))){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            String reportIdStr = requestObj.optString("REPORT_ID", null);
            String fileFormat = requestObj.optString("REPORT_TYPE", null);
            String domainName = requestObj.optString("DOMAIN_NAME", null);
            if (StringUtil.isEmpty(domainName)) {
                throw new ADSSPException("adssp.common.error.inavlid_request");
            }
            if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            if (RestrictUsersHandler.RESTRICTED_USER_REP_ID.toString().equals(reportIdStr)) {
                ReportExporter.getInstance().generateReport(request, response, reportIdStr, fileFormat, requestObj);
                return;
            }
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Map inputParams = new HashMap();
            AbstractListener listener = (AbstractListener) session.getAttribute("RESTRICT_REPORT_LISTENER");
            // Export settings supply the logo, the description and the generation date, which is
            // formatted with the user's custom date format. The description key is replaced by its
            // localized text whenever the bundle returns one.
            if (reportId != null) {
                JSONObject exportSettings = ReportExportUtil.getExportSettings(fileFormat, reportId);
                inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
                inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
                inputParams.put("reportType", fileFormat);
                inputParams.put("date", (((SimpleDateFormat) TimeZoneUtil.getCustomDateFormat(requestObj).get("simpleDateFormat")).format(new Date(System.currentTimeMillis()))));
                String exsDescription = exportSettings.optString("EXS_DESCRIPTION", null);
                inputParams.put("EXS_DESCRIPTION", exsDescription);
                if (rb.getString(exsDescription) != null) {
                    inputParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
                }
            }
            ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            // The download name is the localized report name, an underscore and the domain. For
            // example, a name "Users" for domain "dom1" gives "Users_dom1".
            String reportName = rb.getString((String) r.get("REPORT_NAME")) + "_" + domainName;
            request.setAttribute("reportFileName", reportName);
            String reportFileName = (String) r.get("REPORT_FILE_NAME");
            // The template path is built under the web application's real root,
            // resources/jasperreports/jrxml, plus REPORT_FILE_NAME from the report row.
            String basepath = request.getSession().getServletContext().getRealPath("/");
            reportFileName = basepath + "resources" + File.separator + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            listener.exportReport(reportFileName, fileFormat, attributelist, inputParams, request, response, "true");
            return;
        } catch (ADSSPException e) {
            responseObj.put("eSTATUS", e.getMessage());
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        } catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Creates the listener named by the CLASS_NAME column of the report's ADSMReports row, by
     * reflection, and initialises it with the request and that row. The class must extend
     * AbstractListener and have a no-argument constructor. Any failure is logged and null is
     * returned.
     */
    public AbstractListener initializeListener(HttpServletRequest request) throws Exception {
        try {
            Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            DataObject dO = ReportHandler.getReportDetails(reportId);
            Row row = dO.getFirstRow("ADSMReports");
            String className = (String) row.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
            listener.init(request, row);
            return listener;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Hides the alert banner for the rest of the session by storing false, which setResponseObj
     * then reads. It replies with an empty JSON object.
     */
    public void removeAlertInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            session.setAttribute("SHOW_ALERT_INFO", false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

   
    /**
     * Table name shared by the schedule lookups and ownership checks below.
     */
    public static final String SSP_RU_SCHEDULER = "SSPRestrictUsersScheduler";
    /**
     * Returns the technician's restrict schedules, formatted for display by setAvailableList,
     * along with the configured domains and the schedule period choices.
     */
    public void getRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONArray schedulerProps = RestrictUsersSchedulerHandler.getSchedulersProps(loginId, false);
            setAvailableList(request, schedulerProps);
            responseObj.put("RESTRICT_SCHEDULE_DETAILS", schedulerProps);
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            responseObj.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Supplies the schedule form. In edit mode it loads the saved schedule, strips unsafe scripts
     * from its mail content, and resolves its selected OUs and computers. A new schedule, or any
     * schedule lacking MAIL_SUBJECT, gets default mail keys, Medium priority, an HTML file
     * attachment and the masked audit-data storage path.
     */
    public void createRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            String action = request.getParameter("ACTION");
            JSONObject restrictionSchedulerDetails = new JSONObject();
            if ("edit".equalsIgnoreCase(action)) {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(Long.parseLong(request.getParameter("SCHEDULE_ID"))) : null;
                restrictionSchedulerDetails = RestrictUsersSchedulerHandler.getSchedulerProps(scheduleId, loginId, true);

                restrictionSchedulerDetails.put("MAIL_CONTENT",
                                                CommonUtil.removeUnsafeScripts(request,
                                                                               restrictionSchedulerDetails.optString("MAIL_CONTENT",
                                                                                                                     null)));
                ReportSchedulerHandler.updateSelectedOUs(restrictionSchedulerDetails);
                RestrictUsersHandler.updateSelectedComputers(restrictionSchedulerDetails);
            }
            if (!restrictionSchedulerDetails.has("MAIL_SUBJECT")) {
                restrictionSchedulerDetails.put("MAIL_SUBJECT", "adssp.admin.license_mgmt.restrict_user.sch_mail_settings_sub");
                restrictionSchedulerDetails.put("MAIL_CONTENT", "adssp.admin.license_mgmt.restrict_user.sch_mail_settings_msg_html");
                restrictionSchedulerDetails.put("ADMIN_MAIL_PRIORITY", "Medium");
                restrictionSchedulerDetails.put("FILE_FORMAT", "HTML");
                restrictionSchedulerDetails.put("ATTACHMENT_TYPE", "FILE");
                restrictionSchedulerDetails.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(FileUtil.getFolderPath("audit-data")));
            }
            responseObj.put("SCHEDULER_PROPS", restrictionSchedulerDetails);
            Boolean isMailConfigured = MailHandler.isMailConfigured();
            responseObj.put("IS_MAIL_CONFIGURED", isMailConfigured);
            // The admin mail address is sent only when mail is configured. Otherwise EMAIL_ID is
            // an empty string.
            responseObj.put("EMAIL_ID", (isMailConfigured) ? ServerUtil.getMailServerSettings().get("ADMIN_MAIL_ID") : "");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    
    /**
     * Deletes a schedule only if its id exists in the restrict-users schedule table.
     * RestrictUsersSchedulerHandler.deleteScheduler, given the login id, reports success or no
     * privilege. The refreshed schedule list is then returned.
     */
    public void deleteRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession localHttpSession = request.getSession();
            Long loginId = (Long) localHttpSession.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long scheduleId = request.getParameter("SCHEDULE_ID") != null ? Long.valueOf(Long.parseLong(request.getParameter("SCHEDULE_ID"))) : null;
            if(!(isRestrictUsersSchedule(scheduleId))){
                responseObj.put("eSTATUS", "adssp.scheduler.common.del_sch_no_privilege");
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
                throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");
            }
            boolean isDeleted = RestrictUsersSchedulerHandler.deleteScheduler(scheduleId, loginId);
            if (isDeleted) {
                responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
            } else {
                responseObj.put("eSTATUS", "adssp.scheduler.common.del_sch_no_privilege");
            }
            JSONArray schedulerProps = RestrictUsersSchedulerHandler.getSchedulersProps(loginId,false);
            setAvailableList(request, schedulerProps);
            responseObj.put("RESTRICT_SCHEDULE_DETAILS", schedulerProps);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Toggles a restrict schedule. The id must exist in the restrict-users schedule table and,
     * unless the caller is an ADSSP user, the row must also carry the caller's LOGIN_ID. No
     * matching row is treated as permission denied.
     */
    public void enableDisableRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long scheduleId = (request.getParameter("SCHEDULE_ID") != null) ? Long.valueOf(request.getParameter("SCHEDULE_ID")) : null;
            if(!isRestrictUsersSchedule(scheduleId)){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            Criteria criteria = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
            if (!ADSSPRoleHandler.isADSSPUser(loginId)) {
                criteria = criteria.and(Column.getColumn(SSP_RU_SCHEDULER, "LOGIN_ID"), loginId, 0);
            }
            DataObject obj = DBUtil.getPersistence().get(SSP_RU_SCHEDULER, criteria);
            if (obj.isEmpty()) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            SchedulerHandler.enableDisable(scheduleId);
            responseObj.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
            JSONArray schedulerProps = RestrictUsersSchedulerHandler.getSchedulersProps(loginId,false);
            setAvailableList(request, schedulerProps);
            responseObj.put("RESTRICT_SCHEDULE_DETAILS", schedulerProps);
        }
        catch (ADSSPException e) {
            logger.log(Level.SEVERE, "::Exception in enableDisableRestrictScheduler::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            logger.log(Level.SEVERE, "::Exception message in enableDisableRestrictScheduler::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Confirms that a schedule id belongs to the restrict-users schedule table, using the cached
     * persistence bean. Callers use it to stop schedule ids from other features being edited here.
     */
    private static boolean isRestrictUsersSchedule(Long scheduleID){
        Criteria criteria = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "SCHEDULE_ID"), scheduleID, 0);
        return DBUtil.isRowExist(SSP_RU_SCHEDULER, criteria , PersistenceFactory.SSPPersistenceBean.Cached);
    }
    /**
     * Creates a schedule when SCHEDULE_ID is 0 and updates one otherwise. A duplicate schedule
     * name is reported as eSTATUS without saving.
     */
    public void saveRestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject();
            CommonUtil.parseRequest(request, requestObj);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            requestObj.put("LOGIN_ID", loginId);
            Long scheduleId = Long.parseLong(requestObj.optString("SCHEDULE_ID", null));
            String scheduleName=requestObj.optString("SCHEDULE_NAME", null);
            JSONArray domainsList = new JSONArray(requestObj.optString("DOMAINS", null));
            // An empty domain list is rejected first, which also guarantees that
            // domainsList.get(0) below has an element.
            if(domainsList.isEmpty()){
                throw new ADSSPException("adssp.common.error.inavlid_request");
            }
            // Non-ADSSP users may schedule only one domain, and it must be authorized. Any
            // non-zero id must name an existing restrict-users schedule.
            if (!(ADSSPRoleHandler.isADSSPUser(loginId) || (domainsList.length()<=1 && (PrivilegeAuthorizer.isAuthorizedDomain((String)domainsList.get(0))))) || (scheduleId != 0L) && !(isRestrictUsersSchedule(scheduleId))) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
          
            // Only admin users may point the storage path at a UNC location.
            if(!ADSSPRoleHandler.isAdminUser(AuthUtil.getUserCredential().getLoginId()) && (FileUtil.isUNCFilePath(requestObj.optString("STORAGE_PATH")))){
                throw new ADSSPException("adssp.reports.schedule_reports.storage_path.unc_storage_path");
            }
            if (SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName)) {
                responseObj.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
            } else {
                RestrictUsersSchedulerHandler.setSchedulerProps(request, requestObj);
                if (scheduleId == 0L) {
                    responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_created");
                } else {
                    responseObj.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_updated");
                }
            }
        }
        catch (ADSSPException e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    /**
     * Saves the unrestrict conditions for one authorized domain and returns the stored settings.
     */
    public void setUnrestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseObj = new JSONObject();
        try {
            String domainName = request.getParameter("DOMAIN_NAME");
            if (StringUtil.isEmpty(domainName)) {
                throw new ADSSPException("adssp.common.error.inavlid_request");
            }
            if(!(PrivilegeAuthorizer.isAuthorizedDomain(domainName))){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            // each unrestrict condition sets its own bit in the flag
            Long flag = 0L;
            // Example: ACCOUNT_ENABLED and USER_LOGGED_IN true, the others false, gives 1 + 8 = 9.
            flag = flag + ("true".equalsIgnoreCase(request.getParameter("ACCOUNT_ENABLED"))?1:0);
            flag = flag + ("true".equalsIgnoreCase(request.getParameter("SMART_CARD_USERS"))?2:0);
            flag = flag + ("true".equalsIgnoreCase(request.getParameter("ACCOUNT_EXPIRY_CHANGED"))?4:0);
            flag = flag + ("true".equalsIgnoreCase(request.getParameter("USER_LOGGED_IN"))?8:0);
            // NO_OF_DAYS defaults to 7 when absent. A non-numeric value throws and is reported as
            // update_failed.
            Long noOfDays = request.getParameter("NO_OF_DAYS") != null ? Long.parseLong(request.getParameter("NO_OF_DAYS")) : 7L;   
            RestrictUsersHandler.setUnrestrictDetails(domainName, flag, noOfDays);
            JSONObject unrestrictionSettings = RestrictUsersHandler.getUnrestrictDetails(domainName);
            responseObj.put("UNRESTRICT_SCHEDULE_DETAILS", unrestrictionSettings);
            responseObj.put("sSTATUS", "adssp.common.text.success_update");
        }catch (ADSSPException e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }catch (Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.update_failed");
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Returns the unrestrict settings for the requested domain, or the technician's default domain
     * when none is sent, after the same domain privilege check.
     */
    public void getUnrestrictScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseObj = new JSONObject();
        try {
            String domainName = request.getParameter("DOMAIN_NAME");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
            domainName = (domainName != null)?domainName:defaultDomainName;
            if(!(PrivilegeAuthorizer.isAuthorizedDomain(domainName))){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            JSONObject unrestrictionSettings = RestrictUsersHandler.getUnrestrictDetails(domainName);
            responseObj.put("UNRESTRICT_SCHEDULE_DETAILS", unrestrictionSettings);            
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            responseObj.put("SELECTED_DOMAIN", domainName);
        } catch (ADSSPException e){
            logger.log(Level.SEVERE, "::Exception in the getUnrestrictScheduler::"+e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    /**
     * Rewrites each schedule entry in place for display. An empty description becomes "-", the
     * scheduled domains are joined into one string, report ids are mapped to names, the frequency
     * becomes text, and the email is shown only when NOTIFY_ADMIN is true. The try wraps the whole
     * loop, so an exception on one entry leaves later entries unformatted.
     */
    private static void setAvailableList(HttpServletRequest request, JSONArray paramJSONArray) {
        try {
            for (int i = 0; i < paramJSONArray.length(); i++) {
                JSONObject props = (JSONObject) paramJSONArray.get(i);
                JSONObject inputParams = (props.has("inputParams")) ? (JSONObject) props.get("inputParams") : new JSONObject();
                String desciption = props.optString("DESCRIPTION", null);
                props.put("DESCRIPTION", (!desciption.equals("")) ? desciption : "-");
                String domNames = "";
                JSONArray schDs = (JSONArray) props.get("SCHEDULED_DOMAINS");
                int j = schDs.length();
                if (j > 0) {
                    domNames = "";
                    // Joins the domains with ", ". For example, ["a","b","c"] becomes "a, b, c".
                    for (int k = 0; k < j; k++) {
                        domNames = domNames + ((!domNames.equals("")) ? (", " + (String) schDs.get(k)) : (String) schDs.get(k));
                    }
                }
                JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
                JSONObject reportNames = com.calvodex.adssp.server.scheduler.SchedulerUtil.getReportNames(reportIds);
                props.put("SCHEDULED_REPORT_NAME", reportNames);
                Boolean nAdmin = Boolean.valueOf(inputParams.getBoolean("NOTIFY_ADMIN"));
                String adMail = nAdmin ? props.optString("EMAIL_ID") : "-";
                JSONObject map = new JSONObject();
                map.put("TIME_OF_DAY", props.optLong("TIME_OF_DAY"));
                map.put("SCHEDULE_TYPE", props.optString("SCHEDULE_TYPE"));
                map.put("DAY_OF_WEEK", props.optInt("DAY_OF_WEEK"));
                map.put("DATE_OF_MONTH", props.optInt("DATE_OF_MONTH"));
                // When inputParams holds MINS_OF_HOUR, both it and TIME_OF_DAY are parsed from
                // those stored strings, overriding the TIME_OF_DAY taken from props.
                if (inputParams.get("MINS_OF_HOUR") != null) {
                    map.put("MINS_OF_HOUR", Long.parseLong((String) inputParams.get("MINS_OF_HOUR")));
                    map.put("TIME_OF_DAY", Long.parseLong((String) inputParams.get("TIME_OF_DAY")));
                }
                props.put("DOMAIN_NAMES", domNames);
                props.put("SCHEDULER_FREQUENCY", com.calvodex.adssp.server.scheduler.SchedulerUtil.getScheduledTimeFormat(request, map));
                props.put("EMAIL_ADDRESS", adMail);
            } 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        } 
    }

    /**
     * Computes the total selected count. In select-all mode it is TOTAL_COUNT, falling back to
     * RESULT_USERS_COUNT, minus the rejected list. Otherwise it is the size of SELECTED_USERS.
     * Example: 120 total with 5 rejected gives 115. Returns 0 on error.
     */
    private static int getSelectedObjCount(HttpServletRequest request, JSONObject responseObj) {
        int selectedObjCount = 0;
        try {
            int totalCount = request.getSession().getAttribute("TOTAL_COUNT") != null ? (Integer) request.getSession().getAttribute("TOTAL_COUNT") : (Integer) responseObj.getInt("RESULT_USERS_COUNT");
            if (responseObj.optBoolean("SELECT_ALL", false)) {
                selectedObjCount = totalCount - (request.getSession().getAttribute("REJECTED_USERS") != null ? ((ArrayList) request.getSession().getAttribute("REJECTED_USERS")).size() : 0);
            } else {
                selectedObjCount = request.getSession().getAttribute("SELECTED_USERS") != null ? ((ArrayList) request.getSession().getAttribute("SELECTED_USERS")).size() : 0;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception in the getSelectedObjCount::" + e.getMessage());
        }
        return selectedObjCount;
    }

    /**
     * With a filter active, this counts how many of the filtered GUIDs in SEARCH_VIEW_OBJECTS are
     * selected. Without a filter, it reuses SELECTED_USERS_COUNT. Example: view [g1,g2,g3] with g2
     * selected gives 1. In select-all mode with g1 rejected, the count is 2.
     */
    private static int getCurrentViewSelectedObjCount(HttpServletRequest request, JSONObject responseObj, JSONObject requestObj) {
        int selectedObjCount = 0;
        try {
            if (!requestObj.optString("SEARCH_CRITERIA", "").equals("")) {
                JSONArray searchViewObjList = requestObj.has("SEARCH_VIEW_OBJECTS") ? requestObj.getJSONArray("SEARCH_VIEW_OBJECTS") : new JSONArray();
                if (searchViewObjList.length() > 0) {
                    if (!responseObj.optBoolean("SELECT_ALL", false)) {
                        ArrayList<String> selectedUsers = (request.getSession().getAttribute("SELECTED_USERS") != null) ? ((ArrayList) request.getSession().getAttribute("SELECTED_USERS")) : new ArrayList<String>();
                        for (int i = 0; i < searchViewObjList.length(); ++i) {
                            if (selectedUsers.contains(searchViewObjList.get(i))) {
                                ++selectedObjCount;
                            }
                        }
                    } else {
                        ArrayList<String> rejectedUsers = (request.getSession().getAttribute("REJECTED_USERS") != null) ? ((ArrayList) request.getSession().getAttribute("REJECTED_USERS")) : new ArrayList<String>();
                        for (int i = 0; i < searchViewObjList.length(); ++i) {
                            if (!(rejectedUsers.contains(searchViewObjList.get(i)))) {
                                ++selectedObjCount;
                            }
                        }
                    }
                }
            } else {
                selectedObjCount = (Integer) responseObj.get("SELECTED_USERS_COUNT");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        return selectedObjCount;
    }

    /**
     * Reports whether the logged-on technician's GUID appears in the stored results of the given
     * report generation, applying the listener's column search criteria when a filter is active.
     * It runs a COUNT(*) query joining ADSMUserReportResult to ADSMUserGeneralDetails on
     * OBJECT_GUID. Any error or missing row yields false.
     */
    public static boolean checkIsTechnicianInReportResult(HttpServletRequest request, JSONObject requestObj, Long generationId) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Hashtable userHash = ADMPUserHandler.getUser(loginId);
            String technicianName = (String) userHash.get("NAME");
            String technicianDomainName = (String) userHash.get("DOMAIN_NAME");
            Integer reportId = Integer.parseInt(requestObj.optString("REPORT_ID", null));
            // Unlike getToBeRestrictedUsers, this resolves the GUID in the technician's own
            // DOMAIN_NAME from the user record, not in the default domain.
            String objectGuid = UserUtil.getUserObjectGUIDFromName(technicianName, technicianDomainName);
            Criteria searchCrit = null;
            if(!"".equals(requestObj.optString("SEARCH_CRITERIA"))){
                ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                AbstractListener listener = (AbstractListener) request.getSession().getAttribute("RESTRICT_REPORT_LISTENER");
                // The search criteria come from the session listener, so a filtered check needs a
                // generated report in the session.
                searchCrit = listener.getColumnSearchCriteria(request, requestObj, attributelist, new ArrayList());
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMUserReportResult"));
            Column countColumn = Column.getColumn((String) null, (String) "*");
            sq.addSelectColumn(countColumn.count());
            Join join = new Join(Table.getTable("ADSMUserReportResult"), Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
            sq.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0,false);
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"), objectGuid, 0,false));
            if(searchCrit!=null){
                crit = crit.and(searchCrit);
            }
            sq.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            if (dataSet.next()) {
                Integer count = (Integer) dataSet.getValue(1);
                return count>0;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException se) {
                    logger.log(Level.SEVERE, "::Exception message::" + se.getMessage(), se);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                    logger.log(Level.SEVERE, "::Exception message::" + se.getMessage(), se);
                }
            }
        }
        return false;
    }
    /**
     * Mails the current restrict report after checking the action, the report and the domain, and
     * after blocking UNC storage paths for non-admins. Any ADSSPException key is returned as
     * eSTATUS.
     */
    public void mailReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusObj = new JSONObject();
        try {
            Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            String domainName=request.getParameter("DOMAIN_NAME");
            List reportList = ReportUtil.getReportList(new Long[]{10002L});
            if(!(ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.LICENSE_USER_MANAGEMENT_ACTION)) || !PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList) || !(PrivilegeAuthorizer.isAuthorizedDomain(domainName))){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            if(!ADSSPRoleHandler.isAdminUser(AuthUtil.getUserCredential().getLoginId()) && (FileUtil.isUNCFilePath(request.getParameter("STORAGE_PATH")))){
                throw new ADSSPException("adssp.reports.schedule_reports.storage_path.unc_storage_path");
            }
            // Stores the restrict listener under the generic REPORT_LISTENER session key before
            // ReportHandler.sendReportMail is called.
            request.getSession().setAttribute("REPORT_LISTENER", request.getSession().getAttribute("RESTRICT_REPORT_LISTENER"));
            statusObj.put("sSTATUS", ReportHandler.sendReportMail(request, response));
        }catch (ADSSPException e) {
            logger.log(Level.SEVERE, "::Exception message in mailReport::" + e.getMessage(), e);
            statusObj.put("eSTATUS", e.getMessage());
        }catch (Exception e) {
            statusObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            logger.log(Level.SEVERE, "::Exception message in mailReport::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, statusObj.toString());  
    }
    
     /**
      * Saves export settings for a permitted report. Unlike the other handlers, it replies in
      * plain text rather than as JSON, and every failure, including permission denial, is reported
      * as unexpected_error.
      */
     public void saveExportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusObj = new JSONObject();
        JSONObject exportSettings = new JSONObject();
        try {
            Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
            List reportList = ReportUtil.getReportList(new Long[]{10002L});
            if (!(ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.LICENSE_USER_MANAGEMENT_ACTION)) || !PrivilegeAuthorizer.isReportOperationAllowed(reportId, request, reportList)){
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }

            ReportUtil.parseExportSettings(request, reportId, exportSettings);
            ReportExportUtil.setExportSettings(exportSettings);
            statusObj.put("sSTATUS", "adssp.reports.export_save_success");
        } catch (Exception e) {
            statusObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        CommonUtil.setResponsePlainText(request, response,statusObj);
    }
     
}
