/*
 * Serves the JSON endpoints behind the admin pages: mail server, business hours, technician
 * accounts, personal display and login settings, archiving, alerts, server startup options,
 * privacy settings, internal audit reports, disk usage and report retention. The public methods
 * mostly parse a JSON string from a request parameter (usually DATA_OBJECT), call a settings or
 * persistence helper, record an internal-audit entry for changes, and write the reply through
 * JsonResponse, often as a map with MESSAGE and ERROR keys. The time-zone list is built once when
 * the class loads. The connection-security list is filled only when getInstance first creates the
 * shared instance, so getMailConfig depends on getInstance having run. Server settings are kept in
 * step across a client conf file, the service startup type reported by ADHandler, and stored
 * system parameters.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.authentication.mickey.ChangePasswordHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.dsp.fileaudit.utils.AlertSchedulerUtil;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.admin.DiskSpaceAnalysisManager;
import com.calvodex.dsp.framework.component.archive.ArchiveFileAPI;
import com.calvodex.dsp.framework.component.archive.RestoreArchivedEventTable;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.metracker.DspMeTrackerManager;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.component.technician.PasswordPolicyManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.objects.embertable.AutoPatchUpdateAuditHandler;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.BackupTableUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.MailServerUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.schedule.functions.ScheduleUIHandler;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.ActionManager;
import com.calvodex.fap.common.server.admin.BusinessServerSettings;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.modules.internalauditing.InternalAuditingManager;
import com.calvodex.fileauditplus.modules.scheduled_task.AutoPatchUpdateTask;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;
import com.calvodex.start.StartupUtil;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.AuthenticationFailedException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminHandler {

    private static Logger logger = Logger.getLogger(AdminHandler.class.getName());

    /**
     * Filled once by loadConnectionOptions on the first getInstance call and sent unchanged with
     * every getMailConfig reply; its last entry is the -1 "none" option added after the table
     * rows, so the page always has a way to pick no connection security.
     */
    private static JSONArray connectionSecurityOptions = new JSONArray();
    
    /**
     * Reply text for runArchivalNow, starting as a resource key; that method overwrites this
     * static field with an exception message when starting archival throws, and the field is
     * shared by all callers in the JVM, so the overwritten text is what later calls report as
     * well.
     */
    public static String archivalMessage = "fap.admin.started_Archival_Process";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to an instance whose constructor has not finished.
     */
    private volatile static AdminHandler instance = null;

    /**
     * Built once by the static initializer and sent as-is by personalizeUserSettings; each entry
     * pairs a zone ID (OBJECT_ID) with a label showing the UTC offset, the display name and the
     * ID.
     */
    private static JSONArray timeZoneArray = new JSONArray();

    static {
        // Any failure here is only printed, so timeZoneArray keeps whatever entries were added
        // before the exception and the class still loads.
        try {
            String[] allTimeZones = ZoneId.getAvailableZoneIds().toArray(new String[0]);
            // leave out the US/Pacific-New zone
            allTimeZones = Stream.of(allTimeZones).filter(zone -> !zone.equalsIgnoreCase("US/Pacific-New")).collect(Collectors.toSet()).toArray(new String[0]);
            // Collecting into a set loses the original order, so the sort restores alphabetical
            // order of the zone IDs before the entries are built.
            Arrays.sort(allTimeZones);
            for (String zoneid : allTimeZones) {
                JSONObject timeZoneObject = new JSONObject();
                timeZoneObject.put("OBJECT_ID", zoneid);
                TimeZone tt = TimeZone.getTimeZone(ZoneId.of(zoneid));
                // Offset is taken in minutes for the moment the class loads, so daylight-saving
                // changes that happen later in the JVM's life are not reflected in these labels.
                int offset = tt.getOffset(new Date().getTime()) / 1000 / 60;
                // The offset is split into hours and absolute minutes without padding, e.g. +330
                // minutes gives "( UTC 5:30)", -210 gives "( UTC -3:30)" because integer division
                // keeps the sign on the hours, and +60 gives "( UTC 1:0)".
                String displayName = "( UTC " + (offset / 60) + ":" + Math.abs(offset % 60) + ") " + tt.getDisplayName() + " (" + tt.getID() + ") ";
                timeZoneObject.put("OBJECT_NAME", displayName);
                timeZoneArray.put(timeZoneObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking: the first null check avoids taking the lock on every call, and the
     * second one inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static AdminHandler getInstance() {
        if (instance == null) {
            synchronized (AdminHandler.class) {
                if (instance == null) {
                    instance = new AdminHandler();
                    // Runs inside the lock and only for the call that creates the instance, so the
                    // shared connection-security list is appended to exactly once even under
                    // concurrent first calls.
                    loadConnectionOptions();
                }
            }
        }
        return instance;
    }

    /**
     * @param rb
     * @return default mail server settings used when none are stored
     */
    private JSONObject getDefaultValue(AdventNetResourceBundle rb) {
        // Used by getMailConfig only when no mail settings are stored; the connection-security
        // label comes from the caller's bundle so it matches the page locale, and the two flags
        // are real Booleans so they serialize as JSON true/false rather than strings.
        JSONObject mailServerConfig = new JSONObject();
        try {
            mailServerConfig.put("PORT", "25");
            mailServerConfig.put("FROM_MAIL_ID", "noreply@mailer.example");
            mailServerConfig.put("ADMIN_MAIL_ID", "");
            mailServerConfig.put("CONNECTION_SECURITY", rb.getString("fap.common.mail.none"));
            mailServerConfig.put("ENABLE_HTML_FORMAT", Boolean.TRUE);
            mailServerConfig.put("IS_AUTHENTICATION_ENABLED", Boolean.FALSE);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getDefaultValue: {0} ", ex);
        }
        return mailServerConfig;
    }

    /**
     * Reads the ADSConnectionSecurity rows into the shared option list as OBJECT_ID/OBJECT_NAME
     * pairs, using the row ID and NAME column, and then appends the -1 "none" entry.
     */
    private static void loadConnectionOptions() {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSConnectionSecurity", "CONNECTION_SECURITY_ID"), null, 1);
            DataObject ConnectionSecurityObj = CommonUtil.getPersistence().get("ADSConnectionSecurity", crit);

            Iterator<Row> iter = ConnectionSecurityObj.getRows("ADSConnectionSecurity");
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject connectionMap = new JSONObject();
                connectionMap.put("OBJECT_ID", (Long) row.get("CONNECTION_SECURITY_ID"));
                connectionMap.put("OBJECT_NAME", (String) row.get("NAME"));
                connectionSecurityOptions.put(connectionMap);
            }
            JSONObject connectionMap = new JSONObject();
            // Here the "none" entry carries the raw resource key, while getMailConfig builds its
            // selected-value entry for the same -1 ID with the localized text.
            connectionMap.put("OBJECT_NAME", "fap.common.mail.none");
            connectionMap.put("OBJECT_ID", (long) -1);
            connectionSecurityOptions.put(connectionMap);
        } catch (Exception ex) {
            // A failure leaves connectionSecurityOptions with only the rows read so far, and
            // getInstance still returns the instance normally.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored mail settings, or defaults when none exist, with the authentication flag
     * derived from USER_NAME, the selected connection security as an OBJECT_ID/OBJECT_NAME pair,
     * and the full option list.
     */
    public void getMailConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject connectionSecurityObject = MailHandler.getConnectionSecurity();
            JSONObject mailServerConfig = MailHandler.getMailSettings();

            // A null or empty settings object means nothing is stored yet, so the defaults from
            // getDefaultValue are shown instead.
            if (mailServerConfig == null || mailServerConfig.length() == 0) {
                mailServerConfig = getDefaultValue(rb);
            }
            // A user name that is JSON null, empty, or the literal string "null" (what a stored
            // null becomes once stringified) is treated as no authentication, and the password is
            // dropped along with it.
            if (mailServerConfig.isNull("USER_NAME") || mailServerConfig.get("USER_NAME").toString().equals("") || mailServerConfig.get("USER_NAME").toString().equals("null")) {
                mailServerConfig.put("IS_AUTHENTICATION_ENABLED", Boolean.FALSE);
                mailServerConfig.put("USER_NAME", "");
                mailServerConfig.remove("PASSWORD");
            } else {
                mailServerConfig.put("IS_AUTHENTICATION_ENABLED", Boolean.TRUE);
                // Logs the isNull result, which is always false inside this branch.
                logger.log(Level.INFO, "USER_NAME -> [{0}]", mailServerConfig.isNull("USER_NAME"));
            }

            // Starts as the localized "none" option with ID -1 and is replaced only when a stored
            // ID exists; the label is looked up in the connection-security map by the ID as a
            // string, e.g. a stored ID 2 is looked up under the key "2".
            JSONObject connectionMap = new JSONObject();
            connectionMap.put("OBJECT_NAME", rb.getString("fap.common.mail.none"));
            connectionMap.put("OBJECT_ID", (long) -1);
            if (mailServerConfig.has("CONNECTION_SECURITY_ID")) {
                connectionMap.put("OBJECT_NAME", connectionSecurityObject.get(Long.toString(mailServerConfig.getLong("CONNECTION_SECURITY_ID"))).toString());
                connectionMap.put("OBJECT_ID", mailServerConfig.getLong("CONNECTION_SECURITY_ID"));
            }
            mailServerConfig.put("connectionSecurityId", connectionMap);
            mailServerConfig.put("connectionSecurityOptions", connectionSecurityOptions);
            // Removed again right before sending so that no branch ever puts the stored password
            // into the reply.
            mailServerConfig.remove("PASSWORD");
            JsonResponse.getInstance().sendResponse(response, mailServerConfig.toString());
        } catch (Exception ex) {
            // Failures are only logged; no reply is written, so the page receives an empty
            // response.
            logger.log(Level.INFO, "Exception in getMailConfig: {0} ", ex);
        }
    }

    /**
     * Records an audit entry chosen from the page's test and success flags and echoes the received
     * JSON back; it writes no mail settings itself.
     */
    public void updateMailConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject mailServerConfig = null;
        ResourceBundleMgr.getInstance().getBundle();
        try {
            String mailSetingJson = request.getParameter("mailServerConfig");
            if (mailSetingJson != null) {
                mailServerConfig = new JSONObject(mailSetingJson);
                // getBoolean throws when either flag is missing, which lands in the catch below,
                // where the error is only logged and no reply is sent.
                Boolean mailTest = mailServerConfig.getBoolean("test");
                Boolean mailSuccess = mailServerConfig.getBoolean("success");
                // Four outcomes: saved and succeeded, saved and failed, test mail succeeded, test
                // mail failed; successes are logged with attention severity and failures with
                // critical severity.
                if (!mailTest) {
                    if (mailSuccess) {
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.update_mail_config_success", null, null, null, null, "DATASECURITY PLUS", request);
                    } else {
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.update_mail_config_fail", null, null, null, null, "DATASECURITY PLUS", request);
                    }
                } else {
                    if (mailSuccess) {
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.test_mail_success", null, null, null, null, "DATASECURITY PLUS", request);
                    } else {
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.test_mail_fail", null, null, null, null, "DATASECURITY PLUS", request);
                    }
                }
                // A reply is written only when the mailServerConfig parameter was present; without
                // it the method returns silently.
                JsonResponse.getInstance().sendResponse(response, mailServerConfig.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateMailConfig: {0} ", ex);
        }
    }


    /**
     * Sends the stored business-hour settings converted to a JSON string; on failure the exception
     * is printed and no reply is written.
     */
    public void getBusinessHourConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(BusinessServerSettings.getBusinessHourSettings()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the technician table payload: the role list, the logged-on user, table column and
     * action configuration for the table registered under key 14, a page of users filtered by the
     * optional search object, and the password policy.
     */
    public void getTechnicianConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

            HashMap usersMap = new HashMap();
            usersMap.put("addTechnician", false);
            usersMap.put("selectedUser", "");
            usersMap.put("password", "admin");
            usersMap.put("roleList", TechnicianHandler.getUserRoleLists());
            Credential cred = AuthUtil.getUserCredential();
            cred.getUserId();
            usersMap.put("loggedOnUserId",AuthUtil.getUserCredential().getUserId());

            // Looks up the table ID by its registered key; tableRow supplies the SELECTCOLUMN used
            // later when shaping the user rows.
            Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:14");
            Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
            JSONObject searchObject = null;
            JSONObject navigationObject = null;
            if (jsonData.has("navigationObject")) {
                navigationObject = jsonData.getJSONObject("navigationObject");
            }
            ArrayList<HashMap<String, Object>> tableConfigList;
            // The column configuration must be loaded before the search map is built, because
            // getSearchMap works against this list.
            tableConfigList = FrameworkTableUtil.getTableColumn(tableID);

            if (jsonData.has("searchObject")) {
                searchObject = jsonData.getJSONObject("searchObject");
                // getSearchMap is handed the search object together with the column list; only the
                // search object is passed on to the user count and user query below.
                FrameworkTableUtil.getSearchMap(searchObject, tableConfigList);
            }
            // Navigation properties (the page window) are computed from the total number of
            // matching users, so the count uses the same search object as the user query that
            // follows.
            Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, TechnicianHandler.getUsersCount(searchObject));
            // Fetches only the users for the page described by navigationProp.
            ArrayList usersList = TechnicianHandler.getUsers(navigationProp, searchObject);
            FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
            usersMap.put("TABLE_CONFIG_LIST", tableConfigList);
            usersMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            usersMap.put("NavigationObject", navigationProp);
            usersMap.put("TABLE_ACTIONS_LIST", FrameworkTableUtil.getDataActionsList(tableID));
            usersMap.put("NavigationActionList", false);
            // getUserPrincipal returns null for an unauthenticated request; the resulting
            // exception is caught below and no reply is sent.
            usersMap.put("loggedInUser", request.getUserPrincipal().getName());
            // Shapes the raw user list into the configured columns, keyed by the table's
            // SELECTCOLUMN value.
            usersMap.put("USERS_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, usersList, tableRow.get("SELECTCOLUMN").toString()));
            usersMap.put("securityPolicy", PasswordPolicySettingsHandler.getInstance().getSecurityPolicyDetail());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(usersMap));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Check Technician Account is LOCKED or Not
     * 
     * @param request  with name, serviceName and domainName
     * @param response sent Response
     */
    public void isTechnicianAccountLocked(HttpServletRequest request,HttpServletResponse response){
        // optString yields an empty string for any missing key, so absent fields reach
        // isAccountLocked as "" rather than null; the reply is a map with a single STATUS flag.
        try{
             JSONObject jSONObject=new JSONObject(request.getParameter("DATA_OBJECT"));
             HashMap<Object, Object> hashMap=new HashMap<>();
               String LOGIN_NAME=jSONObject.optString("name");
               String SERVICE_NAME=jSONObject.optString("serviceName");
               String DOMAIN_NAME=jSONObject.optString("domainName");
             Boolean status= AuthUtil.isAccountLocked(LOGIN_NAME,SERVICE_NAME,DOMAIN_NAME);
             hashMap.put("STATUS",status);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(hashMap));
        }
        catch(Exception exception){
          exception.printStackTrace();
        } 
    }
    /**
     * Unlock A Technician Account if it is Locked.
     * @param request with name, serviceName and domainName
     * @param response Sent Response
     * @throws  Exception
     */
    public void unlockAccount(HttpServletRequest request, HttpServletResponse response)throws Exception{
            // Parsing happens outside the try, so a missing or malformed DATA_OBJECT propagates to
            // the caller instead of producing an ERROR reply.
            HashMap<Object, Object> hashMap=new HashMap<>();
            JSONObject jSONObject=new JSONObject(request.getParameter("DATA_OBJECT"));
         String LOGIN_NAME=jSONObject.optString("name");
         String SERVICE_NAME=jSONObject.optString("serviceName");
         String DOMAIN_NAME=jSONObject.optString("domainName");
        try{
        // Argument order here is name, domain, service, unlike isAccountLocked above, which takes
        // name, service, domain.
        AuthUtil.unlockAccountForUser(LOGIN_NAME,DOMAIN_NAME,SERVICE_NAME);
        hashMap.put("ERROR",false);
       JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(hashMap));
       InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.admin.technician.user_account_unlock_success", null,LOGIN_NAME,null,DOMAIN_NAME, "DATASECURITY PLUS", request);
        }
        catch(Exception exception){
         // On failure ERROR is set to true and a critical audit entry records the login and domain
         // that could not be unlocked.
         exception.printStackTrace();
         hashMap.put("ERROR",true);
         InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL,  TechnicianActionsConstants.UPDATE, "fap.admin.technician.user_account_unlock_fail", null,LOGIN_NAME,null,DOMAIN_NAME, "DATASECURITY PLUS", request);
        }
         JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(hashMap));
    }

    /**
     * Gathers everything the personalize page needs: current date and time formats with sample
     * renderings, locales with the selected one, banner and logon-domain settings, domains, module
     * tabs, time zones, the current zone and the password policy.
     */
    public void personalizeUserSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap dataMap = new HashMap();
        try {
            // Date and time patterns are offered to the page as-is; the same index in the matching
            // *VALUE list holds the pattern rendered with the current time.
            String[] dateFormat = {"MMM dd,yyyy", "EEE, MMM d, yyyy", "EEEE, MMMM dd, yyyy",
                                    "MMMM dd, yyyy", "M/d/yy", "dd/MM/yyyy", "dd-MMM-yyyy", "MM/dd/yyyy", "yyyy/MM/dd (E)", "yyyy-MM-dd"};
            String[] timeFormat = {"hh:mm:ss a z", "hh:mm:ss a", "h:mm:ss a", "h:mm:ss", "HH:mm:ss z", "HH:mm:ss", "hh:mm a", "h:mm a", "h:mm", "HH:mm"};
            dataMap.put("loggedInUserName", request.getUserPrincipal().getName());
            dataMap.put("dateFormat", FAPPersUtil.getSyMParameter("DATE_FORMAT"));
            dataMap.put("timeFormat", FAPPersUtil.getSyMParameter("TIME_FORMAT"));
            dataMap.put("DATEFORMATLIST", Arrays.asList(dateFormat));
            dataMap.put("TIMEFORMATLIST", Arrays.asList(timeFormat));

            List<HashMap<String, Object>> localeMapList = new ArrayList<HashMap<String, Object>>();
            // The selected locale is compared with each row below, so a null here throws at the
            // first row and leaves the rest of dataMap unfilled.
            Long selectedLocaleId = LocaleSettings.getInstance().getSelectedLocaleId();

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DspLocaleDetails"));
            sq.addSelectColumn(Column.getColumn("DspLocaleDetails", "*"));
            sq.setCriteria((Criteria) null);
            // Sorted by LOCALE_ID ascending so the locale drop-down keeps a stable order.
            sq.addSortColumn(new SortColumn(Column.getColumn("DspLocaleDetails", "LOCALE_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObject.getRows("DspLocaleDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                HashMap<String, Object> localeMap = new HashMap<String, Object>();
                localeMap.put("OBJECT_NAME", (String)row.get("LOCALE_DISPLAY"));
                localeMap.put("OBJECT_ID", (Long)row.get("LOCALE_ID"));

                // The matching entry is the same map object that is also added to the list, so
                // selectedLocale equals one of the listed options.
                if (selectedLocaleId.equals((Long) row.get("LOCALE_ID"))) {
                    dataMap.put("selectedLocale", localeMap);
                }
                localeMapList.add(localeMap);
            }
            dataMap.put("LOCALE_DETAILS_LIST", localeMapList);

            SimpleDateFormat sdf = null;
            String[] timeFormatValue = new String[timeFormat.length];
            String[] dateFormatValue = new String[dateFormat.length];
            // Each pattern is formatted with the current time, e.g. "yyyy-MM-dd" shows today's
            // date, so the page can show what each choice looks like.
            for (int i = 0; i < timeFormat.length; i++) {
                sdf = new SimpleDateFormat(timeFormat[i]);
                Date date = new Date();
                timeFormatValue[i] = sdf.format(date);
            }
            for (int i = 0; i < dateFormat.length; i++) {
                sdf = new SimpleDateFormat(dateFormat[i]);
                Date date = new Date();
                dateFormatValue[i] = sdf.format(date);
            }
            dataMap.put("DATEFORMATLISTVALUE", Arrays.asList(dateFormatValue));
            dataMap.put("TIMEFORMATLISTVALUE", Arrays.asList(timeFormatValue));


            String showBanner = FAPPersUtil.getSyMParameter("SHOW_BANNER");
            // A missing SHOW_BANNER parameter is reported as the string "true", matching the
            // string values stored by changePersonalizeDetails.
            dataMap.put("SHOW_BANNER", (showBanner == null) ? "true" : showBanner);
            
            String logonDomain = FAPPersUtil.getSyMParameter("LOGON_DOMAIN");
            dataMap.put("LOGON_DOMAIN", logonDomain);
            
            HashMap privacySettings = TechnicianHandler.getPrivacyConfigurations();
            dataMap.put("isExportPassTechnicianBased", privacySettings.get("isExportPassTechnicianBased"));

            ArrayList domainList = DomainHandler.getDomainFlatNameList();
            ArrayList<HashMap> mapList = new ArrayList<HashMap>();
            // OBJECT_ID is the 1-based position in the domain list, not a stored ID, e.g. the
            // first domain gets 1, so these IDs change whenever the list order changes.
            for (int i = 0; i < domainList.size(); i++) {
                HashMap<String, Object> logonMap = new HashMap<String, Object>();
                logonMap.put("OBJECT_ID", i + 1);
                // The domain Properties is wrapped as defaults of a new Properties, and
                // getProperty falls back to those defaults, so the flat name is read from the
                // original entry.
                Properties p = new Properties((Properties) domainList.get(i));
                logonMap.put("OBJECT_NAME", p.getProperty("DOMAIN_FLAT_NAME"));
                mapList.add(logonMap);
            }
            dataMap.put("LOGON_DOMAIN_LIST", mapList);
            
            // The login ID comes from the session attribute set at login; it selects the tab list
            // and default tab for this user.
            Long loginId=(Long)request.getSession().getAttribute("FAP_SESSION_LOGIN_ID");
            HashMap<Object,Object> tabDataMap = TabsHandler.getTabDetailsForPersonalise(loginId);
            dataMap.put("modulesMapList", tabDataMap.get("modulesMapList"));
            dataMap.put("selectedModule", tabDataMap.get("selectedModule"));

            dataMap.put("timeZoneArray", timeZoneArray);
            String timeZoneId = " ";
            JSONObject timeZoneIdObject = new JSONObject();

            // A missing value or "-" means no zone was chosen, so the server's default zone is
            // used and written back; this read therefore also updates TIMEZONE_ID.
            String tzoneid = FAPPersUtil.getSyMParameter("TIMEZONE_ID");
            if (tzoneid == null || tzoneid.equals("-")) {
                timeZoneId = TimeZone.getDefault().getID();
                FAPPersUtil.updateSyMParameter("TIMEZONE_ID", timeZoneId);
            } else {
                timeZoneId = tzoneid;
            }
            TimeZone t = TimeZone.getTimeZone(timeZoneId);
            int offset = t.getOffset(new Date().getTime()) / 1000 / 60;
            // Same label format as the static initializer, so the selected zone can match an entry
            // of timeZoneArray by its text as well as its ID.
            String displayName = "( UTC " + (offset / 60) + ":" + Math.abs(offset % 60) + ") " + t.getDisplayName() + " (" + t.getID() + ") ";

            timeZoneIdObject.put("OBJECT_ID",timeZoneId);
            timeZoneIdObject.put("OBJECT_NAME",displayName);
            dataMap.put("timeZoneId", timeZoneIdObject);
            dataMap.put("securityPolicy", PasswordPolicySettingsHandler.getInstance().getSecurityPolicyDetail());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Sent even after a caught exception, so the page may receive a partly filled map rather
        // than an error.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
    }

    /**
     * Applies one tab of the personalize page, chosen by tabParam, and replies with ERROR and
     * MESSAGE; any exception in any tab turns into an error reply whose message is mapped through
     * PasswordPolicyManager, and one audit entry is written for the whole call.
     */
    public void changePersonalizeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        HashMap dataMap = new HashMap();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String message = "";
        dataMap.put("ERROR",false);
        try {
            String personaLizeDetails = request.getParameter("DATA_OBJECT");
            if (personaLizeDetails != null) {
                JSONObject personalizeJsonData = new JSONObject(personaLizeDetails);
                // get throws when tabParam is missing, which takes the error path; each block
                // below compares tabParam again, and only the block whose name matches does any
                // work.
                if (personalizeJsonData.get("tabParam").toString().equals("changePassword")) {
                    String loginName = request.getUserPrincipal().getName();
                    String serviceName = FAPPersUtil.getServiceName(loginName);
                    logger.log(Level.INFO, " DataSecurity Plus Authentication Parameter included");
                    JSONObject adminDetails = new JSONObject();
                    adminDetails.put("LOGIN_NAME", loginName)
                            .put("SERVICE_NAME", serviceName)
                            .put("OLD_PASSWORD", (personalizeJsonData).get("oldPassword").toString())
                            .put("NEW_PASSWORD", (personalizeJsonData).get("newPassword").toString())
                            .put("DOMAIN_NAME", "DataSecurityPlus Authentication");
                    // The password is changed through the local authentication domain for the
                    // logged-in user; other sessions of this user are closed only after the change
                    // succeeds, since a throw skips the rest of the block.
                    ChangePasswordHandler.changePassword(adminDetails);
                    AuthUtil.closeAllOtherSessions(request);
                    // The password-changed parameter is set only for the login named admin and
                    // only while the default-password check still reports false, so later changes
                    // do not rewrite it.
                    Boolean isPasswordChanged = ForcePasswordResetHandler.isDefaultAdminPasswordChanged();
                    logger.log(Level.FINE, "is pass changed" + isPasswordChanged);
                    if (isPasswordChanged == false && loginName.equals("admin")) {
                        FAPPersUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "true");
                    }
                    message = rb.getString("fap.Admin.personalize.password_success");
                }

                if (personalizeJsonData.get("tabParam").toString().equals("displaySettings")) {
                    String dateFormat = (String) (personalizeJsonData).get("DATE_FORMAT");
                    String dbDateFormat = (String) FAPPersUtil.getSyMParameter("DATE_FORMAT");
                    // Each display value is stored only when it differs from the stored one, and
                    // TimeUtil is told about the new pattern so formatting elsewhere follows it
                    // without a reload.
                    if (!dateFormat.equals(dbDateFormat)) {
                        FAPPersUtil.updateSyMParameter("DATE_FORMAT", dateFormat);
                        TimeUtil.setDate(dateFormat);
                    }
                    String timeFormat = (String) (personalizeJsonData).get("TIME_FORMAT");
                    String dbTimeFormat = (String) FAPPersUtil.getSyMParameter("TIME_FORMAT");
                    if (!timeFormat.equals(dbTimeFormat)) {
                        FAPPersUtil.updateSyMParameter("TIME_FORMAT", timeFormat);
                        TimeUtil.setTime(timeFormat);
                    }
                    // The locale ID is cast to Integer, so a value sent as a string or a long
                    // throws a ClassCastException and ends in the error reply.
                    Long localeSelected = Long.valueOf((Integer) (personalizeJsonData).get("LOCALE_SELECTED"));
                    Long LocaleId = LocaleSettings.getInstance().getSelectedLocaleId();
                    if (!localeSelected.equals(LocaleId)) {
                        // After switching locale the bundle is reloaded so the success message
                        // below is in the new language, and the endpoint cache and action
                        // definitions are reinitialized because they hold locale-dependent text.
                        LocaleSettings.getInstance().setSelectedLocaleId(localeSelected);
                        rb = ResourceBundleMgr.getInstance().getBundle();
                        EndpointCacheHandler.updateCacheMaps();
                        ActionManager.initialize();
                    }

                    JSONObject timeZoneJson = (JSONObject) (personalizeJsonData).get("timeZoneId");
                    String timeZoneId = timeZoneJson.getString("OBJECT_ID");
                    JSONObject statustz = null;
                    String tzonedbid = FAPPersUtil.getSyMParameter("TIMEZONE_ID");
                    // The zone is stored and applied only when it changed; when it did not,
                    // statustz stays null and the success message is used.
                    if (tzonedbid == null || !tzonedbid.equals(timeZoneId)) {
                        FAPPersUtil.updateSyMParameter("TIMEZONE_ID", timeZoneId);
                        statustz = TimeUtil.setTimeZoneId(timeZoneId);
                        
                    }
                    // Only an explicit status of false that carries a MESSAGE key counts as
                    // failure; the message value is a resource key that is localized here.
                    if (statustz != null && statustz.has("status") && statustz.has("MESSAGE") && statustz.getBoolean("status") == false ){
                            dataMap.put("ERROR", true);
                            message = rb.getString(statustz.getString("MESSAGE"));
                    } else {
                        message = rb.getString("fap.Admin.personalize.display_settings_success");
                    }
                }

                if (personalizeJsonData.get("tabParam").toString().equals("login")) {
                    String dbshowBanner = (String) FAPPersUtil.getSyMParameter("SHOW_BANNER");
                    String showBanner = (String) (personalizeJsonData).get("SHOW_BANNER");
                    // Banner and logon domain are written only when they differ from the stored
                    // values; both travel as strings.
                    if (!showBanner.equals(dbshowBanner)) {
                        FAPPersUtil.updateSyMParameter("SHOW_BANNER", showBanner);
                    }
                    String dbLogonDomain = (String) FAPPersUtil.getSyMParameter("LOGON_DOMAIN");
                    String logonDomain = (String) (personalizeJsonData).get("LOGON_DOMAIN");
                    if (!logonDomain.equals(dbLogonDomain)) {
                        FAPPersUtil.updateSyMParameter("LOGON_DOMAIN", logonDomain);
                    }
                    message = rb.getString("fap.Admin.personalize.login_page_success");
                }
                
                if(personalizeJsonData.get("tabParam").toString().equals("exportPassword")){
                    // optString with a null default means a missing newPassword reaches
                    // setTechExportPassword as null; isEditingExportPassword defaults to true when
                    // absent.
                    String exportPass = personalizeJsonData.optString("newPassword", null);
                    Boolean isEditingExportPassword = personalizeJsonData.optBoolean("isEditingExportPassword", true);

                    Long loginId = AuthUtil.getUserCredential().getUserId();
                    if(isEditingExportPassword){
                        logger.log(Level.INFO, "Export login id -- "+loginId);
                        TechnicianHandler.setTechExportPassword(loginId, exportPass);
                        // This tab's message is a resource key sent without localizing, unlike the
                        // other tabs; when isEditingExportPassword is false the message stays
                        // empty.
                        message = "dsp.admin.personalise.export_password_saved_successfully";
                    }
                }
                
                if(personalizeJsonData.get("tabParam").toString().equals("userBasedSettings")){
                    // A missing selectedDefaultModule becomes 0, which is passed on as the default
                    // tab ID for the session's login.
                    Long selectedDefaultModuleId = personalizeJsonData.optLong("selectedDefaultModule", 0);
                    Long loginId = (Long) request.getSession().getAttribute("FAP_SESSION_LOGIN_ID");
                    logger.log(Level.INFO, "FAP_SESSION_LOGIN_ID -- "+loginId+"\tselectedDefaultModuleId\t"+selectedDefaultModuleId);
                    TechnicianHandler.setUserDefaultTab(loginId, selectedDefaultModuleId);
                    message = rb.getString("dsp.admin.personalise.default_tab_saved_successfully");
                }                
            }
            // Written once after whichever block ran, including when tabParam matched no block or
            // DATA_OBJECT was absent.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.personalize_update", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Exception messages pass through PasswordPolicyManager so that password-policy
            // failures from the change-password tab reach the page as readable text.
            message = PasswordPolicyManager.getErrorMessage(ex.getMessage());
            dataMap.put("ERROR",true);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL,  TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.personalize_update_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        dataMap.put("MESSAGE",message);
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(dataMap));
    }

    /**
     * Creates a technician from the posted account details and replies with a localized success
     * message, or with ERROR and the raw exception message.
     */
    public void updateTechnicianConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap technicianMap = new HashMap();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            String technicianJsonString = request.getParameter("DATA_OBJECT");
            if (technicianJsonString != null) {
                JSONObject technicianJsonData = new JSONObject(technicianJsonString);
                 String objectClass=technicianJsonData.get("object_class").toString();
                 String objectName = technicianJsonData.get("selectedUser").toString();      
                 String domainName = technicianJsonData.get("domain_name").toString();
                 String roleName = technicianJsonData.get("roleName").toString();
                 Long domainId = -1L;
                 // Accounts in the local authentication domain (matched case-insensitively) keep
                 // domain ID -1 and need no domain_id in the request; any other domain requires
                 // domain_id.
                 boolean isDspAuthDomain = domainName.equalsIgnoreCase("DataSecurityPlus Authentication");
                 if(!isDspAuthDomain){
                    domainId =  technicianJsonData.getLong("domain_id");
                    logger.log(Level.INFO, "domain name in TechnicianConfiguration is :" + domainName);
                 }
                 // Role resource keys from the page are mapped to the stored role names; any other
                 // value is passed to createTechnician unchanged.
                 if (roleName.equals("fap.admin.technician.role.admin")) {
                     roleName = "Admin";
                 } else if (roleName.equals("fap.admin.technician.role.operator")) {
                     roleName = "Operator";
                 }
                 // The password is optional and becomes null when the request carries none.
                 TechnicianHandler.createTechnician(domainId, domainName, objectName, technicianJsonData.has("password") ? technicianJsonData.get("password").toString() : null, roleName, objectClass, false);
                 technicianMap.put("MESSAGE", rb.getString("fap.admin.technician.User_created"));
                 InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "fap.Admin.technician.user_creation_success", null, objectName, null, null, "DATASECURITY PLUS", request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            technicianMap.put("ERROR", true);
            // The exception message is sent as-is, not localized, and the failure audit does not
            // name the account.
            String message = ex.getMessage();
            technicianMap.put("MESSAGE", message);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL, "fap.Admin.technician.user_creation_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(technicianMap));
    }


    /**
     * Deletes the technician identified by USER_ID and OBJECT_CLASS and replies with a localized
     * message, or with ERROR and the raw exception message.
     */
    public void deleteTechnicianConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap technicianMap = new HashMap();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            String technicianJsonString = request.getParameter("DATA_OBJECT");
            if (technicianJsonString != null) {
                JSONObject technicianJsonData = new JSONObject(technicianJsonString);
                Long userId = Long.valueOf(technicianJsonData.getLong("USER_ID"));
                String name = technicianJsonData.get("NAME").toString();
                // NAME is read before the delete so that the success audit can still name the
                // removed account.
                TechnicianHandler.deleteUser(technicianJsonData.getLong("USER_ID"), technicianJsonData.get("OBJECT_CLASS").toString(), false);
                technicianMap.put("MESSAGE", rb.getString("fap.TechnicianConfiguration.Successfully_deleted_the_user"));
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.Admin.technician.user_deletion_success", null, name, null, null, "DATASECURITY PLUS", request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            technicianMap.put("ERROR", true);
            technicianMap.put("MESSAGE", ex.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL, "fap.Admin.technician.user_deletion_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(technicianMap));
    }

    /**
     * Sets a new password for a technician by USER_ID; policy failures are translated through
     * PasswordPolicyManager for the reply.
     */
    public void changePwdTechnicianConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap dataMap = new HashMap();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Declared outside the try so the failure audit in the catch can still name the account
        // when it was resolved.
        String loginName = null;
        try {
            String technicianJsonString = request.getParameter("DATA_OBJECT");
            if (technicianJsonString != null) {
                JSONObject technicianJsonData = new JSONObject(technicianJsonString);
                Long technicianId = technicianJsonData.getLong("USER_ID");
                try {
                    // A failed name lookup is not fatal: the name becomes "" and the password
                    // change still goes ahead.
                    loginName = TechnicianHandler.getUserName(technicianId);
                } catch (Exception ex) {
                    loginName = "";
                }
                // MESSAGE and ERROR are added to the reply only when changePassword returns true.
                if (TechnicianHandler.changePassword(technicianId, technicianJsonData.get("PASSWORD").toString())) {
                    dataMap.put("MESSAGE", rb.getString("fap.Admin.personalize.password_success"));
                    dataMap.put("ERROR", false);
                }
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.technician.user_password_change_success", null, loginName, null, null, "DATASECURITY PLUS", request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dataMap.put("ERROR", true);
            dataMap.put("MESSAGE", PasswordPolicyManager.getErrorMessage(ex.getMessage()));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.technician.user_password_change_fail", null, loginName, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
    }

    /**
     * Changes a technician's role and object class; both fields may arrive either as resource keys
     * or as localized labels, and both forms are accepted.
     */
    public void changeRoleTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap dataMap = new HashMap();
        try {
            String technicianJsonString = request.getParameter("DATA_OBJECT");
            if (technicianJsonString != null) {
                JSONObject technicianJsonData = new JSONObject(technicianJsonString);
                Long userId = technicianJsonData.getLong("USER_ID");
                String roleName = technicianJsonData.get("ROLE_NAME").toString();
                // Accepts either the role key or its text in the current locale, so the comparison
                // depends on the bundle having the same locale as the page; any other value is
                // passed to getRoleId unchanged.
                if (roleName.equals("fap.admin.technician.role.admin") || roleName.equals(rb.getString("fap.admin.technician.role.admin"))) {
                    roleName = "Admin";
                } else if (roleName.equals("fap.admin.technician.role.operator") || roleName.equals(rb.getString("fap.admin.technician.role.operator"))) {
                    roleName = "Operator";
                }
                String objectClass = technicianJsonData.get("OBJECT_CLASS").toString();
                // Localized type labels are turned back into the object class names user, group
                // and organizationalUnit; anything else is passed through unchanged.
                if (objectClass.equals(rb.getString("dsp.technician.type.user"))) {
                    objectClass = "user";
                } else if (objectClass.equals(rb.getString("dsp.technician.type.group"))) {
                    objectClass = "group";
                } else if (objectClass.equals(rb.getString("dsp.technician.type.organizationalUnit"))) {
                    objectClass = "organizationalUnit";
                }
                // A false status is reported as the "can't change role of logged on group or OU"
                // case rather than as a general failure.
                Boolean status = TechnicianHandler.updateUser(userId, TechnicianHandler.getRoleId(roleName), objectClass, false);
                 // The success text is built before the status is known, filling the user's name
                 // from the usersList array sent by the page.
                 String message = rb.handleGetObject("fap.TechnicianConfiguration.Successfully_updated_the_role",new String[]{
                 TechnicianHandler.getUserName(userId, technicianJsonData.getJSONArray("usersList"))});
                if (status) {
                    dataMap.put("MESSAGE", message);
                    dataMap.put("ERROR", false);
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.technician.user_role_change_success", roleName, TechnicianHandler.getUserName(userId), null, null, "DATASECURITY PLUS", request);
                    
                } else {
                    dataMap.put("ERROR", true);
                    dataMap.put("MESSAGE", rb.getString("dsp.admin.technician.cant_change_role_of_logged_on_grouporOU"));
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.technician.user_role_change_failure", null, TechnicianHandler.getUserName(userId), null, null, "DATASECURITY PLUS", request);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dataMap.put("ERROR", true);
            dataMap.put("MESSAGE", rb.getString("fap.TechnicianConfiguration.failed_update_the_role"));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.technician.user_role_change_failure", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
    }

    /**
     * Enables or disables a technician account and audits the change under the account's name and
     * domain.
     */
    public void updateTechnicianStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap dataMap = new HashMap();
        try {
            String technicianJsonString = request.getParameter("DATA_OBJECT");
            if (technicianJsonString != null) {
                JSONObject technicianJsonData = new JSONObject(technicianJsonString);
                String selectValue = technicianJsonData.get("USER_ID").toString();
                // USER_ID arrives as "id-class", e.g. "12-user" gives user ID 12 and object class
                // "user"; a value without a dash throws on parts[1] and ends in the failure reply,
                // with no audit entry.
                String[] parts = selectValue.split("-");
                Long userId = Long.parseLong(parts[0]);
                Boolean enableStatus = technicianJsonData.getBoolean("IS_ENABLED");
                String objectClass = parts[1];
                // Name and domain are read before the status change so they are available for the
                // audit entry whichever way the update goes.
                HashMap userDetails = TechnicianHandler.getUserDetails(userId);
                String userName = (String) userDetails.get("NAME");
                String domainName = (String) userDetails.get("DOMAINNAME");
                Boolean status = TechnicianHandler.updateUserStatus(userId, enableStatus, objectClass, false);
                String message = rb.getString("fap.TechnicianConfiguration.Successfully_updated_the_status");
                if (status) {
                    dataMap.put("MESSAGE", message);
                    dataMap.put("ERROR", false);
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, enableStatus ? "fap.admin.technician.user_account_enable_success" : "fap.admin.technician.user_account_disable_success", null, userName, null, domainName, "DATASECURITY PLUS", request);
                } else {
                    dataMap.put("ERROR", true);
                    dataMap.put("MESSAGE", rb.getString("fap.TechnicianConfiguration.failed_update_the_status"));
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, enableStatus ? "fap.admin.technician.user_account_enable_fail" : "fap.admin.technician.user_account_disable_fail", null, userName, null, domainName, "DATASECURITY PLUS", request);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dataMap.put("ERROR", true);
            dataMap.put("MESSAGE", rb.getString("fap.TechnicianConfiguration.failed_update_the_status"));
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
    }




    /**
     * Saves business-hour settings and replies with a Success flag; the reply is written before
     * the audit entry.
     */
    public void updateBusinessHourConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            String businessString = request.getParameter("businessHourValues");
            // Without the businessHourValues parameter nothing is saved and no reply is written.
            if (businessString != null) {
                JSONObject businessHourConfig = new JSONObject(businessString);
                HashMap resultMap = new HashMap();
                Boolean status = BusinessServerSettings.saveBusinessHourSettings(businessHourConfig);
                resultMap.put("Success", status);
                JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
                if (status) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.business_hour.update_success", null, null, null, null, "DATASECURITY PLUS", request);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.business_hour.update_fail", null, null, null, null, "DATASECURITY PLUS", request);

                }
            }
        } catch (Exception ex) {
            // A thrown exception is audited as a failure but no reply is sent.
            ex.printStackTrace();
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.business_hour.update_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
    }

    /**
     * Sends a test mail with the posted settings and replies with the result text from
     * MailServerUtil, or with ERROR and a message.
     */
    public void sendTestMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap dataMap = new HashMap();
        try {
            String mailSettingJson = request.getParameter("mailServerConfig");
            logger.log(Level.INFO, "Sending Test Mail");
            if (mailSettingJson != null) {
                JSONObject mailServerConfig = new JSONObject(mailSettingJson);
                Long connectionSecurityIdId = mailServerConfig.getLong("CONNECTION_SECURITY_ID");
                JSONObject mailServerProp = mailServerConfig.getJSONObject("mailConfig");
                // Long compared with an int literal unboxes to a numeric comparison; -1 means no
                // connection security, so the ID is copied into the mail properties only for a
                // real option.
                if (connectionSecurityIdId != -1) {
                    mailServerProp.put("CONNECTION_SECURITY_ID", connectionSecurityIdId);
                }
                // Both the outer request object and the inner mailConfig are handed over, the
                // inner one now carrying the connection-security ID when one was chosen.
                dataMap.put("MESSAGE", MailServerUtil.sendTestMail(mailServerConfig, mailServerProp));
                dataMap.put("ERROR", false);
                JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(dataMap));
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.test_mail_success", null, null, null, null, "DATASECURITY PLUS", request);
                
            }
        } catch (AuthenticationFailedException e) {
            dataMap.put("MESSAGE","Authentication Failed.");
            dataMap.put("ERROR",true);
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(dataMap));
            logger.log(Level.INFO, "Exception in updateMailConfig: {0} ", e);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.test_mail_fail", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
            dataMap.put("MESSAGE", ex.getMessage());
            dataMap.put("ERROR", true);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
            logger.log(Level.INFO, "Exception in updateMailConfig: {0} ", ex);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.test_mail_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
    }

    /**
     * Returns the stored backup-table settings plus the base archive directory when an archive
     * configuration row exists; on failure no reply is written.
     */
    public void getArchiveSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            HashMap backupDataMap;
            backupDataMap = BackupTableUtil.getBackUpTableSettings();
            Row row = ArchiveFileAPI.getInstance().getArchiveConfig();
            if (row != null) {
                backupDataMap.put("BASE_ARCHIVE_DIRECTORY", row.get("BASE_ARCHIVE_DIRECTORY"));
            }
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(backupDataMap));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves archiving settings, starting from the currently stored values so that any field not
     * sent keeps its stored value.
     */
    public void setArchiveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap resultDataMap = new HashMap();
        try {
            String archiveDataString = request.getParameter("DATA_OBJECT");
            HashMap updateDetailsMap = BackupTableUtil.getBackUpTableSettings();
            if (archiveDataString != null) {
                JSONObject archiveDataObject = new JSONObject(archiveDataString);
                boolean isArchivedenabled = archiveDataObject.getBoolean("IS_BACKUP");
                int days = 0;
                // The retention period is read and replaced only when archiving is enabled;
                // disabling keeps the previously stored period.
                if (isArchivedenabled) {
                    days = archiveDataObject.getInt("TIME_PERIOD");
                    updateDetailsMap.put("TIME_PERIOD", days);
                }
                String folder = archiveDataObject.get("BASE_ARCHIVE_DIRECTORY").toString();
                // The folder is checked first and the settings are stored only when the check
                // returns "Success" (any case); otherwise the check's own message is returned.
                String message = ArchiveFileAPI.getInstance().checkArchiveFolderPermission(folder);
                updateDetailsMap.put("IS_BACKUP",archiveDataObject.getBoolean("IS_BACKUP"));
                if (message.equalsIgnoreCase("Success")) {
                    BackupTableUtil.updateBackUpTableData(updateDetailsMap,folder);
                    resultDataMap.put("MESSAGE","fap.admin.archive.Settings_Successfull");
                } else {
                    resultDataMap.put("MESSAGE",message);
                }
                // ERROR is false on both the stored and the rejected-folder path, so the page
                // tells them apart by MESSAGE alone.
                resultDataMap.put("ERROR",false);
            }
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.archive_setting_update_success", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
            ex.printStackTrace();
            resultDataMap.put("ERROR",true);
            resultDataMap.put("MESSAGE", ex.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.archive_setting_update_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(resultDataMap));
    }

     /**
      * Returns the archive list through the generic table helper for the table registered under
      * key 26, driven by the paging and search data in DATA_OBJECT; on failure no reply is
      * written.
      */
     public void getArchiveList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:26");
             EmberTable et = new EmberTable((Long) tableID, jsonData);
             HashMap<Object,Object> returnListMap = et.getEmberTableDataFormat();
                     JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

      /**
       * Builds the archive filter inputs: the full time-period map, an input map that points the
       * time-period control at set SET_3, and three status options with IDs 1 to 3 for all, loaded
       * and unloaded; there is no try, so failures propagate to the caller.
       */
      public void getArchiveFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
         AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
         JSONObject returnJsonObject = new JSONObject();
         JSONObject customJsonObject1 = new JSONObject();
         JSONObject customJsonObject2 = new JSONObject();
         JSONObject customJsonObject3 = new JSONObject();
         JSONArray customJsonObject = new JSONArray();
         JSONObject timePeriodObj = new JSONObject();
         JSONObject timePeriodObj1 = new JSONObject();

            returnJsonObject.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
            timePeriodObj.put("SET_ID", "SET_3");
            timePeriodObj1.put("TIME_PERIOD",timePeriodObj);
            returnJsonObject.put("ARCHIVE_INPUT_MAP", timePeriodObj1);

            customJsonObject1.put("OBJECT_ID", 1L);
            customJsonObject1.put("OBJECT_NAME", rb.getString("fap.archive.status.all"));
            customJsonObject.put(customJsonObject1);
            customJsonObject2.put("OBJECT_ID", 2L);
            customJsonObject2.put("OBJECT_NAME", rb.getString("fap.archive.status.loaded"));
            customJsonObject.put(customJsonObject2);
             customJsonObject3.put("OBJECT_ID", 3L);
            customJsonObject3.put("OBJECT_NAME", rb.getString("fap.archive.status.unloaded"));
            customJsonObject.put(customJsonObject3);
         returnJsonObject.put("ARCHIVE_STATUS", customJsonObject);
         JsonResponse.getInstance().sendResponse(response,returnJsonObject.toString());
     }

    
       /**
        * Queues an archived file for loading or unloading and replies at once with a "started"
        * message, before the work is done.
        */
       public void loadBackupData(HttpServletRequest request, HttpServletResponse response) throws Exception {
           AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
         HashMap resultDataMap = new HashMap();
         try {
                 String backupDataString = request.getParameter("DATA_OBJECT");
                 if (backupDataString != null) {
                     JSONObject archiveDataObject = new JSONObject(backupDataString);
                     String fileName = archiveDataObject.get("fileName").toString();
                     // addToQueue returns the files that are already being processed; they are
                     // reported back only when that list is non-empty.
                     ArrayList<String> alreadyProcessingFiles = RestoreArchivedEventTable.getInstance().addToQueue(fileName,archiveDataObject.get("action").toString());
                     String messageType = "Success";
                     // Only the action "load" (any case) selects the loading message; every other
                     // action value is reported as unloading.
                     if(archiveDataObject.get("action").toString().equalsIgnoreCase("load")){
                          resultDataMap.put("MESSAGE", rb.getString("fap.RestoreBackupEventTables.Started_loading"));
                          InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.load_data_success", null, null, null, null, "DATASECURITY PLUS", request);               
                     } else{
                        resultDataMap.put("MESSAGE", rb.getString("fap.RestoreBackupEventTables.Started_un_loading"));
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.unload_data_success", null, null, null, null, "DATASECURITY PLUS", request);
                     }
                     if(alreadyProcessingFiles.size() > 0){
                         resultDataMap.put("PROCESSING_FILES", alreadyProcessingFiles);
                     }                    
                    resultDataMap.put("ERROR", false);
                }
           } catch (Exception ex) {
                ex.printStackTrace();
             resultDataMap.put("MESSAGE", ex.getMessage());
                resultDataMap.put("ERROR", true);
             InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.load_unload_data_fail", null, null, null, null, "DATASECURITY PLUS", request);
    }
          JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultDataMap));
}

       /**
        * Starts archival through an Action instance and replies with archivalMessage, which holds
        * the exception text when starting threw.
        */
       public void runArchivalNow(HttpServletRequest request, HttpServletResponse response) throws Exception {
                  HashMap resultDataMap = new HashMap();
               try {
                    Action action = new Action();
                    action.start();                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                    archivalMessage = ex.getMessage();
                }
                resultDataMap.put("MESSAGE", archivalMessage);
                 // The audit entry is written with attention severity whether or not starting
                 // succeeded.
                 InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.run_archieve", null, null, null, null, "DATASECURITY PLUS", request);
                 JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(resultDataMap));
    }

    public void getAlertConfiguration(HttpServletRequest request,HttpServletResponse response){
      try{
        // Sends the current alert-clearing schedule as a JSON map; on failure no reply is written.
        HashMap schMap = AlertSchedulerUtil.viewAlertScheduler();
     JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(schMap));
    }catch(Exception ex){
     ex.printStackTrace();
    }
   }


    /**
     * Turns the alert-clearing schedule on with a new alert life in days, or removes it.
     */
    public void modifyAlertConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object>   resultMap  = new HashMap();
     try {
            String alertDataString = request.getParameter("DATA_OBJECT");
            if (alertDataString != null) {
            // The schedule ID is found by the schedule's name key, so that name must match the
            // name under which the clearing schedule was created.
            HashMap idMap = AlertSchedulerUtil.getScheduledId("dsp.Schedule.schedule_name.Clear_Alerts");
                Long scheduleId = (Long)idMap.get("scheduleId");
                JSONObject alertDataObject = new JSONObject(alertDataString);
                HashMap  schMap =  new HashMap();
                Boolean isAlertSelected = alertDataObject.getBoolean("isAlertSelected");
                // When enabled the schedule is updated first with the alert life in days and then
                // deleteAlerts runs for that schedule ID; when disabled only the schedule row is
                // deleted.
                if(isAlertSelected) {
                schMap.put("alertLife",alertDataObject.getLong("alertLife"));
                schMap.put("scheduleId",scheduleId);
                schMap.put("units","days");
                    AlertSchedulerUtil.modifyAlertScheduler(schMap);
                    AlertSchedulerUtil.deleteAlerts(scheduleId);
                             }
                else{
                AlertSchedulerUtil.deleteAlertScheduleRow();
                    }
                // A reply is sent only when DATA_OBJECT is present; on failure the reply carries
                // the raw exception message with no ERROR key.
                resultMap.put("MESSAGE",rb.getString("fap.Admin.alert_modification_success"));
                    JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(resultMap));
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.alert_modification_success", null, null, null,null, "DATASECURITY PLUS", request);
            }
        }
        catch(Exception ex){
           resultMap.put("MESSAGE",ex.getMessage());
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(resultMap));
           InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.Admin.alert_modification_fail", null, null, null, null, "DATASECURITY PLUS", request);
            ex.printStackTrace();
           }
        }


      public void isDiskSpaceAlertNeeded(HttpServletRequest request, HttpServletResponse response) throws Exception {
          HashMap configureSetting = new HashMap();
          try{ 
              boolean diskSpaceConfigured = (Boolean)configureSetting.get("diskSPaceConfigured");
              configureSetting.remove("diskSPaceConfigured");
              configureSetting.put("diskSpaceAlert", !configureSetting.isEmpty());
              configureSetting.put("diskSPaceConfigured", diskSpaceConfigured);
          }catch(Exception ex){
            ex.printStackTrace();
          }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(configureSetting));
      }

    /**
     * Applies the server settings form: each setting is compared with its current value and
     * changed only when it differs, while retention months and the auto-patching flag are written
     * every time.
     */
    public void savefapServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
       HashMap configureSetting = new HashMap();
       AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
       try{
            StringBuffer buf = new StringBuffer();  
            String alertDataString = request.getParameter("DATA_OBJECT");
            if (alertDataString != null) {
           JSONObject alertDataObject = new JSONObject(alertDataString);
               
                boolean clientSetting = getDefaultClientSettings();
                logger.log(Level.FINE, "Current clientSetting : " + clientSetting);
                logger.log(Level.FINE, "UI clientSetting : " + ((Boolean) alertDataObject.get("LAUNCH_DEFAULT_BROWSER")).booleanValue());
                // Compares the posted browser-launch flag with the value read from the client conf
                // file and rewrites the file only when they differ.
                if(clientSetting!=((Boolean) alertDataObject.get("LAUNCH_DEFAULT_BROWSER") ).booleanValue()){  
              
                    clientSettings((Boolean) alertDataObject.get("LAUNCH_DEFAULT_BROWSER"));
                    buf.append(rb.getString("fap.ChangePasswordAction.General"));
              }
 
                // isStartServerOnBootup may itself write START_SERVER_ON_BOOTUP while reading, so
                // the stored value can change even when no new value is set.
                boolean startServerCurrVal = isStartServerOnBootup();
                boolean startServerNewVal = ((Boolean)alertDataObject.get("START_SERVER_ON_BOOTUP")).booleanValue();
                logger.log(Level.FINE, "Curr val Server start : "+startServerCurrVal+" & New value : "+startServerNewVal );
                if(startServerCurrVal != startServerNewVal) {
                    setServerStartOnBootup(startServerNewVal);
                    if(buf.length() == 0) {
                        buf.append(rb.getString("fap.ChangePasswordAction.General")); 
                    }
                }
                String oldLogLevel = FAPPersUtil.getCurrentLogLevel();
                String newLogLevel = (String)alertDataObject.get("LOG_LEVEL");
                // Log level names are compared case-insensitively, so "info" against "INFO" causes
                // no change.
                if (!oldLogLevel.equalsIgnoreCase(newLogLevel)) {
                FAPPersUtil.changeLogLevel(newLogLevel);
                    if(buf.length() == 0) {
                    buf.append(rb.getString("fap.ChangePasswordAction.Log_Level"));
                    }
                    else {
                    buf.append(", "+rb.getString("fap.ChangePasswordAction.Log_Level"));
                  }
                }
            // Retention months are stored as text, e.g. 6 becomes "6"; a missing TIME_OF_YEAR or
            // AUTO_PATCHING_ENABLED key throws and ends in the failure reply.
            FAPPersUtil.updateSyMParameter("RETAIN_LOGS_FOR_LAST_N_MONTHS", String.valueOf(alertDataObject.get("TIME_OF_YEAR")));
		FAPPersUtil.updateSyMParameter("AUTO_PATCHING_ENABLED", alertDataObject.get("AUTO_PATCHING_ENABLED").toString());
                configureSetting.put("MESSAGE",rb.getString("fap.common.Successfully_configured"));
          }
            // Also set when DATA_OBJECT is absent, so an empty request still receives the success
            // message and a success audit entry.
            configureSetting.put("MESSAGE",rb.getString("fap.common.Successfully_configured"));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.save_server_setting", null, null, null,null, "DATASECURITY PLUS", request);
      }catch(Exception e){
        e.printStackTrace();
            configureSetting.put("MESSAGE",e.getMessage());
           InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.save_server_setting_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(configureSetting));
      }

    /**
     * Returns the server settings in the shape savefapServerSettings accepts; a missing
     * auto-patching parameter reads as false through Boolean.valueOf, and a missing retention
     * value is sent as null.
     */
    public void getServerSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            HashMap configureSetting = new HashMap();
            configureSetting.put("START_SERVER_ON_BOOTUP", isStartServerOnBootup());
            configureSetting.put("LAUNCH_DEFAULT_BROWSER", getDefaultClientSettings());
            configureSetting.put("LOG_LEVEL", FAPPersUtil.getCurrentLogLevel());
            configureSetting.put("TIME_OF_YEAR", FAPPersUtil.getSyMParameter("RETAIN_LOGS_FOR_LAST_N_MONTHS"));
            configureSetting.put("AUTO_PATCHING_ENABLED", Boolean.valueOf(FAPPersUtil.getSyMParameter("AUTO_PATCHING_ENABLED")));
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(configureSetting));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	/**
	 * Launching the browser is on unless LAUNCH_BROWSER_CLIENT is exactly "false" in any case; a
	 * missing key or any other text means true, and any failure is logged and rethrown as a plain
	 * Exception with a fixed message.
	 */
	private boolean getDefaultClientSettings() throws Exception {
		// Relative path, so it resolves against the server process's working directory; the same
		// path is used by clientSettings.
		String confFile = "../conf/client_params.conf";
		try {
                Properties props = StartupUtil.getProperties(confFile);
                 logger.log(Level.FINE, "client settings prop : " + props);
                String launchBrowser = props.getProperty("LAUNCH_BROWSER_CLIENT");
                 logger.log(Level.FINE, "Launch Browser value in Conf File: " + launchBrowser);
                if(launchBrowser==null || !(launchBrowser.equalsIgnoreCase("false"))){
                    
                    return true;
                }
			return false;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting client startup settings from conf file: " + confFile, e);
			throw new Exception("Exception while getting startup settings");
		}
	}
	
	private void clientSettings(Boolean launchDefaultBrowser) throws Exception {
		String confFile = "../conf/client_params.conf";
		try {
                 logger.log(Level.FINE, "Launch Browser value from client: " + launchDefaultBrowser);
                Properties props = new Properties();
                // The Properties passed to storeProperties holds only this one key, taken from the
                // Boolean's text "true" or "false".
                props.setProperty("LAUNCH_BROWSER_CLIENT", launchDefaultBrowser.toString());
                logger.log(Level.FINE, "Launch Browser value from client: " + props + " & FILE " + confFile);
                StartupUtil.storeProperties(props, confFile);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updating launch browser client flag in conf file: " + confFile, e);
			throw new Exception("Exception while updating launch browser client");
		}
	}

    /**
     * Sets the service startup type and then records the choice; because the service is changed
     * first, a failure there leaves the stored parameter unchanged.
     */
    private void setServerStartOnBootup(boolean bool) throws Exception {


        try {
            // The Automatic/Manual text is only logged; ADHandler receives the boolean itself.
            String startupType = "Automatic";
            if (!bool) {
                startupType = "Manual";
            }
            logger.log(Level.FINE, "Going to change the startup type of service: " + "DataSecurity Plus" + " to: " + startupType);

            ADHandler.setServiceStartupType("DataSecurity Plus", bool);
            FAPPersUtil.updateSyMParameter("START_SERVER_ON_BOOTUP", String.valueOf(bool));
        } catch (Exception ex) {
            throw ex;
        }
    }

     /**
      * Returns the internal-audit report for the posted filters, scoped to the logged-in user's
      * ID, and records that the log was viewed after the reply is sent.
      */
     public void getInternalAuditing(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userID = AuthUtil.getUserCredential().getUserId();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(InternalAuditingManager.getInstance().getInternalAuditingReport(new JSONObject(request.getParameter("DATA_OBJECT")), userID)));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.READ, "fap.auditing.technician.view_log", null, null, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getMailConfig: {0} ", ex);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL,TechnicianActionsConstants.READ_FAIL, "fap.auditing.technician.view_log_fail", null, null, null, null, "DATASECURITY PLUS", request);
    
        }
    }
    
     /**
      * Adds the viewer's user ID to the filters and lets exportReport write the file straight into
      * the response; the export is audited afterwards.
      */
     public void exportInternalAuditing(HttpServletRequest request, HttpServletResponse response) {
         try{
             JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
             Long userID = AuthUtil.getUserCredential().getUserId();
             jsonData.put("viewUserID",userID);
             InternalAuditingManager internalAuditing = InternalAuditingManager.getInstance();
             internalAuditing.exportReport(request, response,jsonData);
             InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.READ, "fap.auditing.technician.view_log_export", null, null, null,null, "DATASECURITY PLUS", request);
         } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getMailConfig: {0} ", ex);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL, "fap.auditing.technician.view_log_export_fail", null, null, null, null, "DATASECURITY PLUS", request);
    
        }
     }
     
     /**
      * Offers the SET_1 group of the shared time-period map as the report's time-period input;
      * getJSONArray throws if that set is missing, and there is no try here.
      */
     public void getInternalAuditingTimePeriod(HttpServletRequest request, HttpServletResponse response) throws Exception{
        HashMap<Object, Object> tempMap = new HashMap<>();
        JSONObject timePeriodMap = InputManager.getTimePeriodMap();
        JSONObject reportInput = new JSONObject();
            reportInput.put("TIME_PERIOD", timePeriodMap.getJSONArray("SET_1"));
       
        tempMap.put("REPORT_INPUT_MAP", reportInput);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(tempMap));
    }

	/**
	 * Resolves whether the service starts on boot, in order of trust: the startup type from
	 * ADHandler, then the stored parameter, then true.
	 */
	private boolean isStartServerOnBootup() throws Exception {
		String startServerOnBootup = null;
		try {
			try {
				String startupType = ADHandler.getServiceStartupType("DataSecurity Plus");
				logger.log(Level.FINE, "Service startup type retrieved using native call is: " + startupType);
				// Only "Manual" (any case) gives false; any other type, including a null result,
				// gives true, so the stored value is consulted only when the call throws.
				if (startupType != null && startupType.equalsIgnoreCase("Manual")) {
					startServerOnBootup = "false";
				} else {
					startServerOnBootup = "true";
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Caught exception while getting service startup type from the native.", ex);
			}

			String startUpTypeFromDB = FAPPersUtil.getSyMParameter("START_SERVER_ON_BOOTUP");
			// E.g. the call throws and the stored value is "false": the result is false and the
			// stored value stays as it is.
			if (startServerOnBootup == null && startUpTypeFromDB != null) {
				startServerOnBootup = startUpTypeFromDB;
			}
			if (startServerOnBootup == null) {
				startServerOnBootup = "true";
			}
			// Writes the resolved value back whenever it differs from the stored one, e.g. service
			// Automatic with stored "false" stores "true".
			if (startUpTypeFromDB == null || !startUpTypeFromDB.equalsIgnoreCase(startServerOnBootup)) {
				startUpTypeFromDB = startServerOnBootup;
				FAPPersUtil.updateSyMParameter("START_SERVER_ON_BOOTUP", startServerOnBootup);
			}
		} catch (Exception ex) {
			throw ex;
		}
		return Boolean.valueOf(startServerOnBootup).booleanValue();
	}

	/**
	 * Sends the privacy configuration map as JSON; on failure the exception is printed and no
	 * reply is written.
	 */
	public static void getPrivacySettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			Credential cred = AuthUtil.getUserCredential();
			Long userId = cred.getUserId();
			HashMap privacySettings = TechnicianHandler.getPrivacyConfigurations();
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(privacySettings));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves privacy settings and echoes the posted object back with MESSAGE, or with ERROR when
	 * saving fails.
	 */
	public static void savePrivacySettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject ret = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			String data = request.getParameter("privacySettings");
			ret = new JSONObject(data);
			// Anonymizing is forced off before saving, whatever the page sent.
			ret.put("isAnonymizeEnabled", false);
			TechnicianHandler.updatePrivacySettings(ret);
			ret.put("MESSAGE", rb.getString("fap.common.saved_successfully"));
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.save_privacy_setting", null, null, null,null, "DATASECURITY PLUS", request);
		} catch (Exception e) {
			// When parsing failed, ret is still the empty object created above; when the save
			// failed, the reply contains the posted settings plus the error fields.
			try {
				ret.put("MESSAGE", rb.getString("dsp.sdmin.privacy_settings.error"));
				ret.put("ERROR", true);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE, "fap.auditing.save_privacy_setting_fail", null, null, null, null, "DATASECURITY PLUS", request);
			e.printStackTrace();

		}
		JsonResponse.getInstance().sendResponse(response, ret.toString());
	}

	/**
	 * Passes in-page help click data to the tracker and replies with status 1 on success or 0 on
	 * any failure.
	 */
	public static void auditInPageHelp(HttpServletRequest request, HttpServletResponse response) {
		JSONObject ret = new JSONObject();
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			DspMeTrackerManager.getInstance().updateInpageFAQClicks(jsonData);
			ret.put("status", 1);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while logging inpage help clicks-", e);
			ret.put("status", 0);
		}
		JsonResponse.getInstance().sendResponse(response, ret.toString());
	}
	
    /**
     * Returns the auto-patch update audit table for the table registered under key 1005, with the
     * search values set by AutoPatchUpdateAuditHandler on the result map before it is sent.
     */
    public static void getAutoPatchUpdateAuditData(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            
            Long tableID = (Long) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1005");
            EmberTable tableObj = new EmberTable(tableID, jsonData);
            HashMap<Object,Object> returnListMap = tableObj.getEmberTableDataFormat();

            AutoPatchUpdateAuditHandler.setSearchValue(tableObj, returnListMap);

            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    
	/**
	 * Hands AutoPatchUpdateTask to the scheduler through executeAsynchronously; status 1 reports
	 * only that the call returned without an exception, and both outcomes are audited with
	 * attention severity.
	 */
	public static void runPatchUpdateManagerTask(HttpServletRequest request, HttpServletResponse response) {
		JSONObject ret = new JSONObject();
		try {
			SchedulerBean sb = new SchedulerBean();
			sb.executeAsynchronously(AutoPatchUpdateTask.class.getName(), 0l, null, null, 0);
			
			ret.put("status", 1);
			
		    InternalAuditing.getInstance().updateInternalAuditing( AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.admin.Server_Settings.emergency_patching.run_now.audit_msg.success", null, null, null, null, "DATASECURITY PLUS", request);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while running PatchUpdater task - ", e);
			ret.put("status", 0);
			
		    InternalAuditing.getInstance().updateInternalAuditing( AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.admin.Server_Settings.emergency_patching.run_now.audit_msg.failure", null, null, null, null, "DATASECURITY PLUS", request);
		}
		JsonResponse.getInstance().sendResponse(response, ret.toString());		
	}


    /**
     * Returns the directory tree below the node given by the id parameter; on failure the empty
     * array created above is sent.
     */
    public void getDiskSpaceTreeData(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");
        JSONArray dirListArray = new JSONArray();
        try {
            dirListArray = DiskSpaceAnalysisManager.getDiskStorageTreeViewJson(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, dirListArray.toString());
    }

    /**
     * Returns disk storage information, first refreshing the stored size history when the page
     * asks for it or the data is outdated; any failure, such as a missing refresh key, leaves an
     * empty JSON object as the reply.
     */
    public void getDiskStorageInfo(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retMap = new JSONObject();
        try {
            String jsonData = request.getParameter("DATA_OBJECT");
            JSONObject getStorageSizeObject = new JSONObject(jsonData);

            Boolean isRefresh = (Boolean) getStorageSizeObject.get("refresh");
            if (isRefresh || DiskSpaceAnalysisManager.isOutdated()) {
                DiskSpaceAnalysisManager.updateSizeHistoryInDB();
            }

            retMap.put("storageInfo", DiskSpaceAnalysisManager.getDiskStorageInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonResponse.getInstance().sendResponse(response, retMap.toString());
    }

    /**
     * Returns chart data for disk usage, daily or otherwise according to isDaily, after the same
     * refresh rule as getDiskStorageInfo.
     */
    public void getDiskSpaceGraphData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject retMap = new JSONObject();
        try {
            String jsonData = request.getParameter("DATA_OBJECT");
            JSONObject getStorageSizeObject = new JSONObject(jsonData);

            Boolean isRefresh = (Boolean) getStorageSizeObject.get("refresh");
            Boolean isDaily = (Boolean) getStorageSizeObject.get("isDaily");
            if (isRefresh || DiskSpaceAnalysisManager.isOutdated()) {
                DiskSpaceAnalysisManager.updateSizeHistoryInDB();
            }
            retMap.put("chartData", DiskSpaceAnalysisManager.getDiskStorageGraphData(isDaily));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retMap.toString());
    }
	/**
	 * 
	 * @param request, response
	 *            fetches configured days in System parameters
	 */
	public void getScheduleRetentionConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			HashMap<Object, Object> schMap = new HashMap<>();
			// The presence of the cleanReports parameter row is what marks retention as selected;
			// scheduleDays is its stored value as a string.
			Criteria c1 = new Criteria(new Column("DspSystemParams", "PARAM_NAME"), "cleanReports", 0);
			DataObject d1 = CommonUtil.getPersistence().get("DspSystemParams", c1);
			if (!d1.isEmpty()) {
				Row r1 = d1.getFirstRow("DspSystemParams");
				schMap.put("scheduleDays", (String) r1.get("PARAM_VALUE"));
				schMap.put("isScheduleSelected", true);
			} else {
				schMap.put("isScheduleSelected", false);
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(schMap));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @param request, response
	 *            update configured days in System parameters
	 */
	public void editScheduleRetentionConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Creates, updates or removes the cleanReports parameter that holds the retention days for
		// generated scheduled reports.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<Object, Object> resultMap = new HashMap<>();
		try {
			JSONObject requestData = new JSONObject(request.getParameter("DATA_OBJECT"));
			// Only the presence of both keys is checked, not the value of isScheduleSelected; when
			// either key is absent the parameter row is deleted.
			if (requestData.has("isScheduleSelected") && requestData.has("scheduleDays")) {
				Criteria criteria = new Criteria(new Column("DspSystemParams", "PARAM_NAME"), "cleanReports", 0);
				DataObject dataObject = CommonUtil.getPersistence().get("DspSystemParams", criteria);
				if (dataObject.isEmpty()) {
					DataObject schDo = CommonUtil.getPersistence().constructDataObject();
					Row schRow = new Row("DspSystemParams");
					schRow.set("PARAM_NAME","cleanReports");
					// getInt also accepts a numeric string, e.g. "30" or 30 both store "30".
					schRow.set("PARAM_VALUE", Integer.toString(requestData.getInt("scheduleDays")));
					schDo.addRow(schRow);
					CommonUtil.getPersistence().add(schDo);
					logger.log(Level.INFO, "Scheduled reports deletion config set");
				} else if (!dataObject.isEmpty()) {
					UpdateQuery updateQuery = new UpdateQueryImpl("DspSystemParams");
					Criteria updateCriteria = new Criteria(new Column("DspSystemParams", "PARAM_NAME"), "cleanReports", 0);
					updateQuery.setCriteria(updateCriteria);
					// PARAM_NAME is set to the value it already has, so only PARAM_VALUE
					// effectively changes.
					updateQuery.setUpdateColumn("PARAM_NAME", "cleanReports");
					updateQuery.setUpdateColumn("PARAM_VALUE", Integer.toString(requestData.getInt("scheduleDays")));
					CommonUtil.getPersistence().update(updateQuery);
					logger.log(Level.INFO, "Scheduled reports deletion config updated");
				}
			} else {
				CommonUtil.getPersistence().delete(new Criteria(new Column("DspSystemParams", "PARAM_NAME"), "cleanReports", 0));
				logger.log(Level.INFO, "Scheduled reports deletion config deleted");
			}
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.save_scheduleRetentionConfig", null, null, null, null, "DATASECURITY PLUS", request);
			resultMap.put("MESSAGE", rb.getString("fap.Admin.Schedule_Retention.Updated_SuccessFully"));
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
		} catch (Exception ex) {
			// On failure the reply carries the raw exception message, and the audit entry uses
			// attention severity like the success entry.
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.save_scheduleRetentionConfig_fail", null, null, null, null, "DATASECURITY PLUS", request);
			resultMap.put("MESSAGE", ex.getMessage());
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
			ex.printStackTrace();
		}
    }
    
    /**
     *
     * @param request, response to delete the selected schedule files
     * @throws Exception
     */
    public void delGeneratedScheduleReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Parsing happens before the try, so a missing DATA_OBJECT, selectedList or scheduleName
        // throws to the caller without an audit entry or reply.
        JSONObject responseJSON;
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        JSONArray selectedListJSON = requestJSON.getJSONArray("selectedList");
        String scheduleName = requestJSON.getString("scheduleName");
        logger.log(Level.INFO, String.format("[ScheduledReports Manual Deletion] Manual ScheduledReports deletion started. Selected file count: %d", selectedListJSON.length()));
        try {
            responseJSON = new JSONObject();
            // With an empty selection nothing is deleted and responseJSON stays empty, so the
            // success audit is written with a count of "0".
            if (selectedListJSON.length() > 0) {
                responseJSON = ScheduleUIHandler.getInstance().deleteScheduledReports(selectedListJSON, scheduleName);
            }
            // The presence of an ERROR key decides the audit outcome, whatever its value; the
            // helper's reply is passed to the page unchanged.
            if (responseJSON.has("ERROR")) {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.delete_scheduleRetentionConfig_fail", scheduleName, null, null, null, "DATASECURITY PLUS", request);
            } else {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.delete_scheduleRetentionConfig_success", scheduleName, String.valueOf(selectedListJSON.length()), null, null, "DATASECURITY PLUS", request);
            }
            JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
        } catch (Exception exception) {
            responseJSON = new JSONObject();
            responseJSON.put("ERROR", true);
            responseJSON.put("MESSAGE", exception.getMessage());
            logger.log(Level.SEVERE, String.format("[ScheduledReports Manual Deletion]: ERROR: %s", exception.getMessage()));
            exception.printStackTrace();
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.delete_scheduleRetentionConfig_fail", scheduleName, null, null, null, "DATASECURITY PLUS", request);
            JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
        }
    }
    
}
