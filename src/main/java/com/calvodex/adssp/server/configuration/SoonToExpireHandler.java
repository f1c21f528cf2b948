/*
 * Manages soon-to-expire notification schedules. It reads schedule rows from SSPSTENotifications
 * joined with Schedule, together with their per-day mail templates from SSPSTEMailDetails, into
 * JSON for listing or editing, and writes them back on save. Saving settles uploaded attachment
 * folders, gets the schedule id from SchedulerHandler, adds the notification and mail rows in one
 * DataObject, and copies attachments to cluster nodes. Runtime helpers decide whether a user was
 * already notified, record delivery status and audit entries per channel, and stamp the last run.
 * Notify modes form a bit mask that is matched against the shared notifyModesObj table built by
 * the singleton constructor.
 */
package com.calvodex.adssp.server.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.audit.AuditOperation;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.common.FileAttachmentHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoonToExpireHandler {

    /**
     * Schedule type ids. The value 3 (ON_SPECIFIC_DAYS) is the one that setSTEMailDetails and
     * setNotifyMailProps check by literal, to keep one mail template per configured day instead of
     * a single template.
     */
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int ON_SPECIFIC_DAYS = 3;

    /**
     * Single-bit flags, so one NOTIFY_VIA value can combine channels: for example 5 is mail plus
     * push notification. They equal the keys 1, 2 and 4 of notifyModesObj, which the mode methods
     * parse back to ints and AND with the mask.
     */
    public static final int NOTIFY_VIA_MAIL = 0b0000000000000001;
    public static final int NOTIFY_VIA_SMS = 0b0000000000000010;
    public static final int NOTIFY_VIA_PN = 0b0000000000000100;

    /**
     * Shared mode table keyed by bit value; each entry holds a description, an attribute id, a
     * display key and an export column key. It is assigned only by the constructor, so it is null
     * until getInstance has built the instance.
     */
    public static JSONObject notifyModesObj = null;

    private static SoonToExpireHandler instance = null;
    private static Logger logger = Logger.getLogger(SoonToExpireHandler.class.getName());

    /**
     * Relative folder prefix for stored attachment folders. computeMailAttachmentDetails prepends
     * it to a folder name, and fillSTEMailDetails strips it off again to get the bare folder name
     * back.
     */
    private static final String MAIL_ATTACHMENT_PATH = "mail_attachments\\\\scheduler\\\\"; // No I18N
    /**
     * Module name written into props as SCHEDULER_MODULE before the schedule is handed to
     * SchedulerHandler.updateReportScheduler.
     */
    public static final String SOON_TO_EXPIRE_MODULE = "SoonToExpire"; // No I18N

    /**
     * Parses the mode table from single-quoted JSON, which org.json's lenient parser accepts. If
     * parsing fails, the error is only logged and notifyModesObj keeps its previous value.
     */
    private SoonToExpireHandler() {
        try {
            notifyModesObj = new JSONObject(
                    "{'1':{'DESC':'MAIL', 'ATTRIB_ID':50001,\t'DISP':'adssp.reports.audit_report.notification_delivery_report.mail',\t'EXPORT_COLUMN':'adssp.admin.policies.scheduler.soon_to_expire_delivery_status_mail'}, "
                    + "'2':{'DESC':'SMS', 'ATTRIB_ID':50002, \t'DISP':'adssp.reports.audit_report.notification_delivery_report.sms',\t'EXPORT_COLUMN':'adssp.admin.policies.scheduler.soon_to_expire_delivery_status_sms'}, "
                    + "'4':{'DESC':'PushNotification',  'ATTRIB_ID':50003,\t'DISP':'adssp.reports.audit_report.notification_delivery_report.pn','EXPORT_COLUMN':'adssp.admin.policies.scheduler.soon_to_expire_delivery_status_pn'}}");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in SoonToExpireHandler initialize ", e);
        }
    }

    /**
     * Creates the instance on first call inside a lock on the class and returns the same object
     * afterwards. Building it is also what fills notifyModesObj.
     */
    public static SoonToExpireHandler getInstance() {
        if (instance == null) {
            synchronized (SoonToExpireHandler.class) {
                instance = new SoonToExpireHandler();
            }
        }
        return instance;
    }

    /**
     * Listing variant. isEditScheduler is false, so fillSTEMailDetails creates no
     * PREVIOUS_FOLDER_PATH identifiers, and no object mapping is fetched.
     */
    public static JSONArray getSTENotificationProps(JSONObject searchDetails, JSONObject navigationDetails, JSONObject sortDetails) {
        return getSTENotificationProps(searchDetails, navigationDetails, sortDetails, false, false);
    }

    /**
     * Edit variant. isEditScheduler is true, so each stored attachment folder also gets an
     * identifier built from the login id and the folder name.
     */
    public static JSONArray getSTENotificationProps(JSONObject searchDetails, JSONObject navigationDetails, JSONObject sortDetails, boolean fetchObjectMapping) {
        return getSTENotificationProps(searchDetails, navigationDetails, sortDetails, true, fetchObjectMapping);
    }

    /**
     * Builds one JSON object per soon-to-expire schedule after search, sort, paging and domain
     * rules are applied. Each object merges the notification columns, the scheduler props from
     * SchedulerHandler and the mail templates. navigationDetails is updated in place with the
     * range and END_COUNT. Any exception is logged, and the rows gathered so far are returned,
     * possibly none.
     */
    public static JSONArray getSTENotificationProps(JSONObject searchDetails, JSONObject navigationDetails, JSONObject sortDetails, Boolean isEditScheduler, boolean fetchObjectMapping) {
        JSONArray overAllDetails = new JSONArray();
        Boolean allowedSchedule = true;
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Boolean isDefaultSchedule = false;
            // Probe query: it checks whether any notification schedule has report OU rows. Only
            // when it finds some does the domain restriction below apply.
            SelectQuery sq = new SelectQueryImpl(new Table("SSPSTENotifications"));
            sq.addJoin(new Join(new Table("SSPSTENotifications"), new Table("SSPSchedulerReportOUs"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("SSPSTENotifications", "*"));
            DataObject dO = CommonUtil.getPersistence().get(sq);
            if(!dO.isEmpty()) {
                isDefaultSchedule = true;
            }
            // The session user's login id drives the role check, the domain lookup and the date
            // format used for LAST_RUN_TIME.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            SelectQuery query = new SelectQueryImpl(new Table("SSPSTENotifications"));
            query.addJoin(new Join(new Table("SSPSTENotifications"), new Table("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            Criteria crit = null;
            // Users that isADSSPUser rejects see only schedules whose report OUs carry their own
            // domain, and only when the probe found OU rows. Otherwise crit stays null at this
            // point and no domain filter is applied.
            if(!ADSSPRoleHandler.isADSSPUser(loginId) && isDefaultSchedule) {
                String domainName = DomainHandler.getDomainName(loginId);
                query.addJoin(new Join(new Table("SSPSTENotifications"), new Table("SSPSchedulerReportOUs"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
                crit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            }
            if (searchDetails != null && searchDetails.length() != 0) {
                // Only these two search keys are read. SCHEDULE_ID is matched exactly and
                // SCHEDULE_NAME by substring, both after escaping through mickeyCriteriaEscape.
                // Empty values are skipped, so a search object without either key adds no
                // criterion.
                String[] searchColumns = {"SCHEDULE_ID", "SCHEDULE_NAME"};
                for (String column : searchColumns) {
                    String searchData = searchDetails.optString(column, "");
                    if (!searchData.equalsIgnoreCase("")) {
                        String tableName = "Schedule";
                        int queryConstant = QueryConstants.CONTAINS;
                        if (column.equalsIgnoreCase("SCHEDULE_ID")) {
                            queryConstant = QueryConstants.EQUAL;
                        }
                        Criteria searchcrit = new Criteria(Column.getColumn(tableName, column), QueryUtil.mickeyCriteriaEscape(searchData), queryConstant, false);
                        if (crit != null) {
                            // Each search term is ANDed onto the domain criterion when there is
                            // one, so a non-admin search still stays within the user's domain.
                            crit = crit.and(searchcrit);
                        } else {
                            crit = searchcrit;
                        }
                    }
                }
            }
            // With no sort details the list is ordered by name ascending. If sortDetails is given
            // but has no SCHEDULE_NAME key, no sort column is added at all.
            if (sortDetails == null || sortDetails.length() == 0) {
                query.addSortColumn(new SortColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"), true));
            } else {
                String tableName = "Schedule";
                String column = "SCHEDULE_NAME";
                if (sortDetails.has(column)) {
                    Boolean isAscending = sortDetails.getBoolean(column);
                    query.addSortColumn(new SortColumn(Column.getColumn(tableName, column), isAscending));
                }
            }
            // A null criteria here leaves the query unfiltered.
            query.setCriteria(crit);
            if (navigationDetails != null && navigationDetails.length() != 0) {
                // The total is counted before the range is set, so it spans every matching row.
                // getRangeforNavData is expected to leave START_COUNT and RECORDS_PER_PAGE in
                // navigationDetails, because getInt on the next line throws if either is absent.
                int totalRecords = QueryUtil.getQueryResultCount(query);
                CommonUtil.getRangeforNavData(navigationDetails, totalRecords);
                query.setRange(new Range(navigationDetails.getInt("START_COUNT"), navigationDetails.getInt("RECORDS_PER_PAGE")));
            }
            query.addSelectColumn(Column.getColumn("SSPSTENotifications", "*"));
            query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            int endCount = 0;
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("SSPSTENotifications");
                while (iterator.hasNext()) {
                    JSONObject props = new JSONObject();
                    Row r = (Row) iterator.next();
                    Long scheduleId = (Long) r.get("SCHEDULE_ID");
                    String notifyAdmin = (String) r.get("NOTIFY_ADMIN");
                    props.put("SCHEDULE_ID", scheduleId);
                    props.put("NOTIFY_ADMIN", notifyAdmin);
                    props.put("NOTIFY_TYPE_ID", (Long) r.get("NOTIFY_TYPE_ID"));
                    props.put("SCHEDULE_TYPE_ID", (Long) r.get("SCHEDULE_TYPE_ID"));
                    props.put("NOTIFY_ENROLLED", (String) r.get("NOTIFY_ENROLLED"));
                    props.put("EXCLUDE_DISABLED_USERS", (String) r.get("EXCLUDE_DISABLED_USERS"));
                    props.put("EXCLUDE_SMARTCARD_USERS", (String) r.get("EXCLUDE_SMARTCARD_USERS"));
                    props.put("RETRY_NOTIFICATION", (String) r.get("RETRY_NOTIFICATION"));
                    props.put("CREATED_TIME", (Long) r.get("CREATED_TIME"));
                    props.put("MODIFIED_TIME", (Long) r.get("MODIFIED_TIME"));
                    props.put("NOTIFY_MANAGER", (String) r.get("NOTIFY_MANAGER"));
                    // NOTIFY_VIA is read through toString, so whatever numeric type the column
                    // yields is parsed into the int bit mask.
                    props.put("NOTIFY_VIA", Integer.parseInt(r.get("NOTIFY_VIA").toString()));
                    props.put("NOTIFY_PWD_EXPIRED_USERS", (String) r.get("NOTIFY_PWD_EXPIRED_USERS"));

                    JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
                    Long lastRunTime = (Long) r.get("LAST_RUN_TIME");
                    props.put("LAST_RUN_TIME", lastRunTime);
                    // A LAST_RUN_TIME of 0 is shown as "-", meaning not yet run. Any other value
                    // is formatted with the user's custom date format.
                    String formattedValue = ((lastRunTime != 0) ? TimeZoneUtil.getTimeInCustomFormat(lastRunTime, customDateFormat, rb) : "-");
                    props.put("FORMATTED_LAST_RUN_TIME", formattedValue);

                    String uniqueGenId = (String) r.get("UNIQUE_GENERATION_ID");
                    props.put("UNIQUE_GENERATION_ID", uniqueGenId);

                    // Report availability is looked up in the STEP audit table by the generation
                    // id of the schedule's last run.
                    Boolean isReportAvailable = AuditOperation.getInstance(AuditOperation.AUDIT_TABLES.STEP_AUDIT.getName()).isAuditReportAvailable(uniqueGenId);
                    props.put("IS_REPORT_AVAILABLE", isReportAvailable);

                    props.put("SCHEDULER_STATUS", SchedulerHandler.getInstance().isSchedulerRunning(scheduleId.toString(), null));
                    props.put("GROUP_SELECTION", true);
                    // getSchedulerProps returns the object to keep using, so props is reassigned.
                    // fillSTEMailDetails then adds EXPIRY_MAIL_DETAILS and EXPIRED_MAIL_DETAILS to
                    // it, and SCHEDULED_DOMAINS is read from it below.
                    props = SchedulerHandler.getInstance().getSchedulerProps(scheduleId, props, fetchObjectMapping);
                    fillSTEMailDetails(scheduleId, props, isEditScheduler);
                    // In the free tool module, a non-admin user keeps a schedule only if one of
                    // its SCHEDULED_DOMAINS equals the user's domain, ignoring case. The loop
                    // breaks on the first match, with allowedSchedule set to true; every
                    // non-matching entry before that sets it to false.
                    if (LicenseUtil.isFreeToolModule() && (!ADSSPRoleHandler.isADSSPUser(loginId))) {
                        JSONArray scheduledDomains = props.getJSONArray("SCHEDULED_DOMAINS");
                        String userDomainName = DomainHandler.getDomainName(loginId);
                        for (int i = 0; i < scheduledDomains.length(); i++) {
                            if (userDomainName.equalsIgnoreCase(scheduledDomains.getString(i))) {
                                allowedSchedule = true;
                                break;
                            } else {
                                allowedSchedule = false;
                            }
                        }
                    }
                    // The storage path is shown with the installation directory masked.
                    // saveSTENotificationProps unmasks it before storing.
                    if (props.has("STORAGE_PATH")) {
                        props.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(props.getString("STORAGE_PATH")));
                    }
                    if (allowedSchedule) {
                        overAllDetails.put(props);
                    }
                    // endCount counts every row fetched for this page, whether or not the domain
                    // check kept it, and becomes the page's END_COUNT.
                    endCount++;
                }
            }
            if (navigationDetails != null) {
                CommonUtil.setEndCntForNavData(navigationDetails, endCount);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getSTENotificationProps method ", e);
        }
        return overAllDetails;
    }

    /**
     * Counts every notification row with no criterion. deleteScheduler uses this count.
     */
    public static int totalRecords() {
        int totalRecords = 0;
        try {
            Criteria crit = null;
            SelectQuery query = new SelectQueryImpl(new Table("SSPSTENotifications"));
            query.addSelectColumn(Column.getColumn("SSPSTENotifications", "*"));
            query.setCriteria(crit);
            totalRecords = QueryUtil.getQueryResultCount(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in totalRecords method ", e);
        }
        return totalRecords;

    }

    /**
     * Mail rows with NO_OF_DAYS of -1 hold the template for users whose password has already
     * expired and go into EXPIRED_MAIL_DETAILS; if there are several such rows, the last one read
     * wins. Every other row becomes one entry of EXPIRY_MAIL_DETAILS, in retrieval order. If the
     * schedule has no mail rows, props is left untouched, and errors are only logged.
     */
    public static void fillSTEMailDetails(Long scheduleId, JSONObject props, Boolean isEditScheduler) {
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Criteria crit = new Criteria(Column.getColumn("SSPSTEMailDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPSTEMailDetails", crit);
            if (!obj.isEmpty()) {
                ArrayList expiryMailDets = new ArrayList();
                JSONObject expiredMailDets = new JSONObject();
                Iterator iterator = obj.getRows("SSPSTEMailDetails");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    // "-" stands for a row with no attachment path. folderName is the stored path
                    // with the folder prefix removed: for example, the prefix followed by f1 gives
                    // f1.
                    String mailPath = ((r.get("MAIL_ATT_PATH") != null) ? (String) r.get("MAIL_ATT_PATH") : "-");
                    String folderName = !"-".equals(mailPath) ? mailPath.replace(MAIL_ATTACHMENT_PATH, "") : "";
                    Long prevFolderUniqueID = null;
                    if ((Long) r.get("NO_OF_DAYS") == -1) {
                        expiredMailDets.put("EXPIRED_MAIL_SUBJECT", (String) r.get("MAIL_SUBJECT"));
                        expiredMailDets.put("EXPIRED_MAIL_CONTENT", (String) r.get("MAIL_CONTENT"));
                        expiredMailDets.put("MAIL_PRIORITY", (String) r.get("MAIL_PRIORITY"));
                        expiredMailDets.put("UNIQUE_ID", (Long) r.get("UNIQUE_ID"));
                        // Only in edit mode: FileAttachmentHandler creates an identifier for this
                        // user and folder, and it is returned as PREVIOUS_FOLDER_PATH.
                        if (!StringUtil.isEmpty(folderName) && isEditScheduler) {
                            prevFolderUniqueID = FileAttachmentHandler.createMailAttachmentIdentifier(loginId, folderName);
                            expiredMailDets.put("PREVIOUS_FOLDER_PATH", prevFolderUniqueID);
                        }
                        setMailAttachments(expiredMailDets, mailPath);
                        // continue keeps the expired-user template out of the per-day list.
                        continue;
                    }

                    JSONObject det = new JSONObject();
                    det.put("NO_OF_DAYS", (Long) r.get("NO_OF_DAYS"));
                    det.put("MAIL_SUBJECT", (String) r.get("MAIL_SUBJECT"));
                    det.put("MAIL_CONTENT", (String) r.get("MAIL_CONTENT"));
                    det.put("MAIL_PRIORITY", (String) r.get("MAIL_PRIORITY"));
                    det.put("UNIQUE_ID", (Long) r.get("UNIQUE_ID"));
                    if (!StringUtil.isEmpty(folderName) && isEditScheduler) {
                        prevFolderUniqueID = FileAttachmentHandler.createMailAttachmentIdentifier(loginId, folderName);
                        det.put("PREVIOUS_FOLDER_PATH", prevFolderUniqueID);
                    }
                    setMailAttachments(det, mailPath);
                    expiryMailDets.add(det);
                }
                // Stored as an ArrayList of JSONObjects; org.json treats a collection value as an
                // array.
                props.put("EXPIRY_MAIL_DETAILS", expiryMailDets);
                props.put("EXPIRED_MAIL_DETAILS", expiredMailDets);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in fillSTEMailDetails method ", e);
        }
    }

    /**
     * Lists the files of a stored attachment folder into MAIL_ATT_FILES, with the same client and
     * server name and the file size for each. MAIL_ATT_FILES is always set, and it is empty when
     * the path is "-", when the folder cannot be listed, or when it has no files.
     */
    private static void setMailAttachments(JSONObject props, String mailPath) {
        try {
            JSONArray tmpFilesArray = new JSONArray();
            if (!(mailPath.equals("-"))) {
                // replaceFirst takes a regex that matches a backslash, bin, a backslash and any
                // two characters, so a server.home ending in \bin\.. becomes the webapps\adssp
                // folder followed by the stored path. Backslashes in the replacement are escapes,
                // so each doubled backslash in the stored path yields one. If server.home has no
                // such segment, the string is left unchanged.
                mailPath = (new File(System.getProperty("server.home"))).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\" + mailPath);
                try {
                    File cpFile = new File(mailPath);
                    File[] fList = cpFile.listFiles();
                    // listFiles returns null when the path is not a directory; the exception from
                    // reading its length is caught below, and the array stays empty.
                    for (int j = 0; j < fList.length; j++) {
                        JSONObject tmFiles = new JSONObject();
                        String attachName = fList[j].getName();
                        long fileSize = fList[j].length();
                        tmFiles.put("CLIENT_FILE_NAME", attachName);
                        tmFiles.put("ATTACHMENT_SIZE", fileSize);
                        tmFiles.put("SERVER_FILE_NAME", attachName);
                        // org.json drops a key that is put with a null value, so an entry carries
                        // FOLDER_NAME only if props already had one.
                        tmFiles.put("FOLDER_NAME", props.optString("FOLDER_NAME", null));
                        tmpFilesArray.put(tmFiles);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Invalid mail_attr_path ");
                }
            }
            if (tmpFilesArray.length() != 0) {
                props.put("MAIL_ATT_FILES", tmpFilesArray);
            } else {
                JSONArray attFiles = new JSONArray();
                props.put("MAIL_ATT_FILES", attFiles);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setMailAttachments method ", e);
        }
    }

    /**
     * Saves a schedule in this order: stamp the creation time, copy the admin template, set the
     * task, unmask the storage path, settle attachments, get the schedule id from
     * SchedulerHandler, add all rows in one DataObject and persist them, copy attachments to the
     * cluster, and last, clean up unused folders and consumed buffer entries. Exceptions are
     * caught and logged here rather than passed to the caller.
     */
    public static void saveSTENotificationProps(JSONObject props, HttpServletRequest request) throws Exception {
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            props.put("LOGIN_ID", loginId);
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            String isCreate = request.getParameter("IS_CREATE");
            // A create request gets CREATED_TIME set to now. On an edit, props must already carry
            // CREATED_TIME, because setSTENotifications reads it with getLong.
            if ("true".equals(isCreate)) {
                props.put("CREATED_TIME", System.currentTimeMillis());
            }
            // Both flags must be present and boolean-like, or getBoolean throws. When either is
            // set, the admin subject and content are copied into the generic MAIL_SUBJECT and
            // MAIL_CONTENT keys sent on to the scheduler.
            if (props.getBoolean("NOTIFY_ADMIN") || props.getBoolean("NOTIFY_MANAGER")) {
                props.put("MAIL_SUBJECT", props.optString("ADMIN_MAIL_SUBJECT", null));
                props.put("MAIL_CONTENT", props.optString("ADMIN_MAIL_CONTENT", null));
            }
            // The schedule is bound to the task registered under this task class name.
            props.put("TASK_ID", SchedulerHandler.getTaskID("com.calvodex.adssp.server.taskengine.SoonToExpTask"));
            props.put("DESCRIPTION", "-");
            if (props.has("STORAGE_PATH")) {
                props.put("STORAGE_PATH", FileUtil.unmaskInstallationDir(props.getString("STORAGE_PATH")));
            }
            ArrayList<String> processedBufferIDs = new ArrayList<String>();
            JSONObject attachedFiles = new JSONObject();
            JSONArray mailAttPathArray = new JSONArray();
            // Three parallel arrays are indexed together per day: MAIL_ATT_PATH[i] holds the
            // buffer id of a new upload, PREVIOUS_MAIL_ATT_PATH[i] the id of the existing folder,
            // and ATTACHED_FILES_ARRAY[i] the files kept. Both other arrays need at least as many
            // entries as MAIL_ATT_PATH, or a get call throws.
            JSONArray savedFolders = props.getJSONArray("ATTACHED_FILES_ARRAY");
            JSONArray mailAttIdArray = props.getJSONArray("MAIL_ATT_PATH");
            JSONArray prevMailAttIdArray = props.getJSONArray("PREVIOUS_MAIL_ATT_PATH");
            for (int index = 0; index < mailAttIdArray.length(); index++) {
                JSONArray savedAttArray = savedFolders.getJSONArray(index);
                String mailAttId = mailAttIdArray.getString(index);
                String prevAttId = prevMailAttIdArray.getString(index);
                mailAttPathArray.put(index, computeMailAttachmentDetails(mailAttId, prevAttId, savedAttArray, attachedFiles, processedBufferIDs, loginId));
            }
            // MAIL_ATT_PATH is replaced by the resolved relative folder paths (or "-"), which
            // setSTEMailDetails stores and copySTEAttachmentsToCluster reads.
            props.put("MAIL_ATT_PATH", mailAttPathArray);
            // The expired-user template goes through the same resolution with single values
            // instead of arrays, sharing the same attachedFiles map and buffer id list.
            JSONArray expiredAttArray = props.getJSONArray("EXPIRED_ATTACHED_FILES_ARRAY");
            String expiredAttId = props.getString("EXPIRED_MAIL_ATT_PATH");
            String prevExpiredAttId = props.getString("PREVIOUS_EXPIRED_MAIL_ATT_PATH");
            props.put("EXPIRED_MAIL_ATT_PATH", computeMailAttachmentDetails(expiredAttId, prevExpiredAttId, expiredAttArray, attachedFiles, processedBufferIDs, loginId));

            props.put("SCHEDULER_MODULE", SOON_TO_EXPIRE_MODULE);
            // updateReportScheduler returns the schedule id that keys both the notification row
            // and the mail rows, which are then saved together by one add call.
            Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, props, false);
            setSTENotifications(props, obj, schId);
            setSTEMailDetails(props, obj, schId);
            CommonUtil.getPersistence().add(obj);
            // The per-day folders are always copied. The expired template's folder is copied only
            // when that template is enabled, matching the rows that setSTEMailDetails writes.
            copySTEAttachmentsToCluster(props.getJSONArray("MAIL_ATT_PATH"));
            if (props.getBoolean("NOTIFY_PWD_EXPIRED_USERS")) {
                copySTEAttachmentsToCluster(new JSONArray().put(props.optString("EXPIRED_MAIL_ATT_PATH", null)));
            }
            // attachedFiles maps each destination folder to the files it keeps, which
            // removeUnusedMailAttachments receives for the scheduler area. The buffer ids
            // collected while resolving attachments are deleted afterwards.
            FileAttachmentHandler.removeUnusedMailAttachments("scheduler", attachedFiles);
            FileAttachmentHandler.deleteBufferEntries(processedBufferIDs, loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in saveSTENotificationProps method ", e);
        }
    }

    /**
     * Resolves two buffer ids to folder names and returns the relative folder to store. If a new
     * upload exists, its temp folder is moved into the existing folder, or into a folder of its
     * own name when there is none. Otherwise an existing folder is kept only if files remain
     * listed, and in any other case the result is "-". For example, an upload resolving to f1 with
     * no existing folder is moved to the prefix plus f1, and that path is returned.
     */
    public static String computeMailAttachmentDetails(String tempAttachmentId, String currentAttachmentFolderId, JSONArray savedFilesArray, JSONObject attachedFiles, ArrayList processedBufferIDs, Long loginId) {
        String sourcePath = "", destinationPath = "-";
        try {
            String sourceFolder = FileAttachmentHandler.getBufferTableData(tempAttachmentId, loginId);
            String destinationFolder = FileAttachmentHandler.getBufferTableData(currentAttachmentFolderId, loginId);
            if (!(StringUtil.isEmpty(sourceFolder))) {
                if (StringUtil.isEmpty(destinationFolder)) {
                    destinationFolder = sourceFolder;
                }
                // Temp uploads are stored under temp\mail_attachments, with doubled backslashes in
                // the literal as in the folder prefix.
                sourcePath = "temp\\\\mail_attachments\\\\" + sourceFolder;
                destinationPath = MAIL_ATTACHMENT_PATH + destinationFolder;
                FileAttachmentHandler.moveTempFileToMailAttachDirectory(sourcePath, destinationPath);
                // The upload's buffer id is queued so that saveSTENotificationProps deletes the
                // entry after the save.
                processedBufferIDs.add(tempAttachmentId);
            } else if (!(StringUtil.isEmpty(destinationFolder)) && !(savedFilesArray.isEmpty())) {
                destinationPath = MAIL_ATTACHMENT_PATH + destinationFolder;
            }
            if (!(savedFilesArray.isEmpty())) {
                // The kept files are recorded under the final folder name; on a new upload that is
                // the existing folder when one was found.
                attachedFiles.put(destinationFolder, savedFilesArray);
            }
            // The existing folder's id is queued for deletion too, unless it is empty or "-".
            if (!StringUtil.isEmpty(currentAttachmentFolderId) && !currentAttachmentFolderId.equals("-")) {
                processedBufferIDs.add(currentAttachmentFolderId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMailAttachmentPath method ", e);
        }
        return destinationPath;
    }

    /**
     * Maps props to one SSPSTENotifications row. NOTIFY_TYPE_ID, SCHEDULE_TYPE_ID, CREATED_TIME,
     * NOTIFY_VIA and LAST_RUN_TIME are required: if one is missing, getLong or getInt throws, the
     * error is logged, and no row is added. Flags are stored as the text optString gives, such as
     * "true", which is what readers compare against. MODIFIED_TIME is always set to now.
     */
    public static void setSTENotifications(JSONObject props, DataObject obj, Object scheduleId) {
        try {
            Row r = new Row("SSPSTENotifications");
            r.set("SCHEDULE_ID", scheduleId);
            r.set("NOTIFY_ADMIN", props.optString("NOTIFY_ADMIN", null));
            r.set("NOTIFY_TYPE_ID", props.getLong("NOTIFY_TYPE_ID"));
            r.set("SCHEDULE_TYPE_ID", props.getLong("SCHEDULE_TYPE_ID"));
            r.set("NOTIFY_ENROLLED", props.optString("NOTIFY_ENROLLED", null));
            r.set("EXCLUDE_DISABLED_USERS", props.optString("EXCLUDE_DISABLED_USERS", null));
            r.set("EXCLUDE_SMARTCARD_USERS", props.optString("EXCLUDE_SMARTCARD_USERS", null));
            r.set("RETRY_NOTIFICATION", props.optString("RETRY_NOTIFICATION", null));
            r.set("CREATED_TIME", props.getLong("CREATED_TIME"));
            r.set("MODIFIED_TIME", System.currentTimeMillis());
            r.set("NOTIFY_MANAGER", props.optString("NOTIFY_MANAGER", null));
            r.set("NOTIFY_VIA", props.getInt("NOTIFY_VIA"));
            r.set("NOTIFY_PWD_EXPIRED_USERS", props.optString("NOTIFY_PWD_EXPIRED_USERS", null));
            r.set("LAST_RUN_TIME", props.getLong("LAST_RUN_TIME"));
            r.set("UNIQUE_GENERATION_ID", props.optString("UNIQUE_GENERATION_ID", null));
            obj.addRow(r);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setSTENotifications method ", e);
        }
    }

    /**
     * For schedule type 3, one mail row is written per subject; for any other type, only index 0
     * is used. For example, type 3 with NO_OF_DAYS ["7","3","1"] gives three rows. When
     * expired-user notification is on, one more row with NO_OF_DAYS -1 is added, the marker that
     * fillSTEMailDetails and setNotifyMailProps look for.
     */
    public static void setSTEMailDetails(JSONObject props, DataObject obj, Object scheduleId) throws Exception {
        try {
            JSONArray uSubs = props.getJSONArray("USER_MAIL_SUBJECT");
            JSONArray uMsgs = props.getJSONArray("USER_MAIL_CONTENT");
            JSONArray noOfDays = props.getJSONArray("NO_OF_DAYS");
            JSONArray mailAttachmentPaths = props.getJSONArray("MAIL_ATT_PATH");
            JSONArray mailPriority = props.getJSONArray("MAIL_PRIORITY");
            Long scheduleTypeId = props.getLong("SCHEDULE_TYPE_ID");
            Integer length = (scheduleTypeId == 3) ? uSubs.length() : 1;
            for (int i = 0; i < length; i++) {
                Row r = new Row("SSPSTEMailDetails");
                r.set("SCHEDULE_ID", scheduleId);
                // NO_OF_DAYS arrives as text and is parsed to a long. A missing index gives "",
                // and parseLong then throws, which ends the loop with the earlier rows still in
                // obj.
                r.set("NO_OF_DAYS", Long.parseLong(noOfDays.optString(i)));
                r.set("MAIL_SUBJECT", uSubs.get(i));
                r.set("MAIL_CONTENT", uMsgs.get(i));
                r.set("MAIL_ATT_PATH", mailAttachmentPaths.get(i));
                r.set("MAIL_PRIORITY", mailPriority.get(i));
                obj.addRow(r);
            }
            if (props.getBoolean("NOTIFY_PWD_EXPIRED_USERS")) {
                String expSub = props.optString("EXPIRED_MAIL_SUBJECT", null);
                String expContent = props.optString("EXPIRED_MAIL_CONTENT", null);
                String expAttPath = props.optString("EXPIRED_MAIL_ATT_PATH", null);
                String expPriority = props.optString("EXPIRED_MAIL_PRIORITY", null);
                Row r = new Row("SSPSTEMailDetails");
                r.set("SCHEDULE_ID", scheduleId);
                r.set("NO_OF_DAYS", -1L);
                r.set("MAIL_SUBJECT", expSub);
                r.set("MAIL_CONTENT", expContent);
                r.set("MAIL_ATT_PATH", expAttPath);
                r.set("MAIL_PRIORITY", expPriority);
                obj.addRow(r);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setSTEMailDetails method ", e);
        }
    }

    /**
     * Removes the schedule's attachment folders first. If the schedule covers domains the user may
     * not manage, the two-argument delete is called with the user's allowed domains. Otherwise the
     * full delete runs only when more than one notification row exists in total.
     */
    public static void deleteScheduler(Long scheduleId) {
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            List<String> authorizedDomains = DomainHandler.getAllowedDomainList(loginId);
            FileAttachmentHandler.deleteUnUsedFolders("scheduler", getSavedFolders(scheduleId));
            if (SchedulerHandler.containsUnAuthorizedDomains(scheduleId)) {
                SchedulerHandler.deleteScheduler(scheduleId, authorizedDomains);
            } else if (totalRecords() > 1) {
                SchedulerHandler.deleteScheduler(scheduleId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteScheduler method ", e);
        }
    }

    /**
     * For each schedule with a report OU in the given domain, the Schedule row is deleted only
     * when that domain is its single OU row and its name is not one of the listed defaults. For
     * example, a schedule covering only this domain is removed, while one that also covers a
     * second domain is kept.
     */
    public static void deleteSTEPScheduler(String domainName) {
        try {
            // Schedule name keys that are never deleted by this method.
            String[] defaultSchedulersForDomain = {"adssp.xml.schedule.name.adupdate", "adssp.xml.schedule.name.dashboard_lockedoutuser", "adssp.xml.schedule.name.dashboard_pwdexpireduser", "adssp.xml.schedule.name.dashboard_soontoexpireuser"};
            Criteria c = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            DataObject dataObj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", c);
            if (!dataObj.isEmpty()) {
                Iterator iterator = dataObj.getRows("SSPSchedulerReportOUs");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    Long schedulerId = (Long) r.get("SCHEDULE_ID");
                    c = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL, false);
                    DataObject dO = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", c);
                    if (!dO.isEmpty() && dO.size("SSPSchedulerReportOUs") == 1) {
                        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL);
                        Criteria schCrit = crit.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), defaultSchedulersForDomain, QueryConstants.NOT_IN));
                        CommonUtil.getPersistence().delete(schCrit);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteSTEPScheduler method ", e);
        }
    }

    /**
     * Reports whether the id has a notification row, checked through the cached persistence bean.
     */
    public static boolean isSTEPSchedule(Long scheduleId) {
        Criteria criteria = new Criteria(Column.getColumn("SSPSTENotifications", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        return DBUtil.isRowExist("SSPSTENotifications", criteria, PersistenceFactory.SSPPersistenceBean.Cached);
    }

    /**
     * Fills notifyMailProps for a run of the schedule. Mail rows are sorted by NO_OF_DAYS in
     * descending order, so the first row has the largest day count and sets MAX_CONFIG_DAYS. For
     * example, days 7, 3, 1 and -1 give MAX_CONFIG_DAYS 8 and EXPIRES_TODAY_ONLY false, while a
     * largest day of 0 gives 1 and true. If the schedule has no notification row, nothing is
     * added.
     */
    public static void setNotifyMailProps(Long scheduleId, JSONObject notifyMailProps) {
        try {
            Long schTypeId = null;
            Criteria c = new Criteria(Column.getColumn("SSPSTENotifications", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject o = CommonUtil.getPersistence().get("SSPSTENotifications", c);
            if (!o.isEmpty()) {
                Row r = o.getRow("SSPSTENotifications");
                schTypeId = (Long) r.get("SCHEDULE_TYPE_ID");
                Long nTypeId = (Long) r.get("NOTIFY_TYPE_ID");
                String nAdmin = (String) r.get("NOTIFY_ADMIN");
                notifyMailProps.put("SCHEDULE_TYPE_ID", schTypeId);
                notifyMailProps.put("NOTIFY_TYPE_ID", nTypeId);
                notifyMailProps.put("NOTIFY_ADMIN", nAdmin);
                notifyMailProps.put("NOTIFY_ENROLLED", (String) r.get("NOTIFY_ENROLLED"));
                notifyMailProps.put("EXCLUDE_DISABLED_USERS", (String) r.get("EXCLUDE_DISABLED_USERS"));
                notifyMailProps.put("EXCLUDE_SMARTCARD_USERS", (String) r.get("EXCLUDE_SMARTCARD_USERS"));
                notifyMailProps.put("RETRY_NOTIFICATION", (String) r.get("RETRY_NOTIFICATION"));
                notifyMailProps.put("NOTIFY_MANAGER", (String) r.get("NOTIFY_MANAGER"));
                notifyMailProps.put("NOTIFY_VIA", Integer.parseInt(r.get("NOTIFY_VIA").toString()));
                notifyMailProps.put("NOTIFY_PWD_EXPIRED_USERS", (String) r.get("NOTIFY_PWD_EXPIRED_USERS"));
                Criteria crit = new Criteria(Column.getColumn("SSPSTEMailDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSTEMailDetails"));
                sq.addSelectColumn(Column.getColumn("SSPSTEMailDetails", "*"));
                sq.addSortColumn(new SortColumn(Column.getColumn("SSPSTEMailDetails", "NO_OF_DAYS"), false));
                sq.setCriteria(crit);
                DataObject obj = CommonUtil.getPersistence().get(sq);
                int count = 0;
                Iterator iterator = obj.getRows("SSPSTEMailDetails");
                while (iterator.hasNext()) {
                    r = (Row) iterator.next();
                    Long noOfDay = (Long) r.get("NO_OF_DAYS");
                    String sub = (String) r.get("MAIL_SUBJECT");
                    String msg = (String) r.get("MAIL_CONTENT");
                    String att = (String) r.get("MAIL_ATT_PATH");
                    // The attachment path is made absolute with the same server.home rewrite as
                    // setMailAttachments.
                    att = (new File(System.getProperty("server.home"))).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\" + att);
                    String prt = (String) r.get("MAIL_PRIORITY");
                    if (noOfDay.longValue() == -1) {
                        notifyMailProps.put("EXPIRED_MAIL_SUBJECT", (String) r.get("MAIL_SUBJECT"));
                        notifyMailProps.put("EXPIRED_MAIL_CONTENT", (String) r.get("MAIL_CONTENT"));
                        notifyMailProps.put("EXPIRED_MAIL_ATT_PATH", att);
                        notifyMailProps.put("EXPIRED_MAIL_PRIORITY", (String) r.get("MAIL_PRIORITY"));
                    } else if (schTypeId == 3) {
                        Hashtable p = new Hashtable();
                        p.put("USER_MAIL_SUBJECT", sub);
                        p.put("USER_MAIL_CONTENT", msg);
                        p.put("MAIL_ATT_PATH", att);
                        p.put("MAIL_PRIORITY", prt);
                        notifyMailProps.put(noOfDay.toString(), p);
                    } else {
                        notifyMailProps.put("NO_OF_DAYS", noOfDay);
                        notifyMailProps.put("USER_MAIL_SUBJECT", sub);
                        notifyMailProps.put("USER_MAIL_CONTENT", msg);
                        notifyMailProps.put("MAIL_ATT_PATH", att);
                        notifyMailProps.put("MAIL_PRIORITY", prt);
                    }
                    if (count == 0) {
                        if (noOfDay == 0) {
                            notifyMailProps.put("MAX_CONFIG_DAYS", 1L);
                            notifyMailProps.put("EXPIRES_TODAY_ONLY", "true");
                        } else {
                            notifyMailProps.put("MAX_CONFIG_DAYS", noOfDay + 1);
                            notifyMailProps.put("EXPIRES_TODAY_ONLY", "false");
                        }
                    }
                    count++;
                }
                // Admin and manager notification settings are added by SchedulerHandler only when
                // either flag is stored as "true".
                if (nAdmin.equals("true") || "true".equals(notifyMailProps.get("NOTIFY_MANAGER"))) {
                    SchedulerHandler.getInstance().fillSchedulerNotification(scheduleId, notifyMailProps);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setNotifyMailProps method ", e);
        }
    }

    /**
     * Returns the DESC of every mode whose bit is set in notifyMode. For example, 3 gives MAIL and
     * SMS, and 0 gives an empty list. The order follows the key iteration of the JSONObject.
     */
    public ArrayList getselectedNotifyModes(int notifyMode) {
        ArrayList notifyModes = new ArrayList();
        try {
            Iterator it = notifyModesObj.keys();
            while (it.hasNext()) {
                Object key = it.next();
                int notifyId = Integer.parseInt(key.toString());
                if ((notifyId & notifyMode) == notifyId) {
                    notifyModes.add(notifyModesObj.getJSONObject(key.toString()).optString("DESC", null));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getselectedNotifyModes method ", e);
        }
        return notifyModes;
    }

    /**
     * These wrappers differ only in the notification type key they pass. A push notification
     * counts as sent if either the iOS or the Android type has a matching record.
     */
    public static Boolean isAlreadyMailSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String actionName) {
        return isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.mail", actionName);
    }

    public static Boolean isAlreadySMSSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String actionName) {
        return isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.sms", actionName);
    }

    public static Boolean isAlreadyPNSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String actionName) {
        return (isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.ios.push_notification", actionName)
                || isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.android.push_notification", actionName));
    }

    /**
     * Looks up the delivery status row for this user, type and action. It returns true when the
     * last delivered time is not -1 and either that time plus maxExpireDay days reaches
     * mailSentTime or the formatted date reads as today. For example, a delivery at time T with
     * maxExpireDay 8 counts until T plus 691,200,000 ms. It returns false when there is no row or
     * on error.
     */
    public static Boolean isAlreadyNotificationSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String nType, String actionName) {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            String table = "SSPSTEDeliveryStatus";
            Criteria crit = new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(table, "NOTIFICATION_TYPE"), nType, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(table, "ACTION_NAME"), actionName, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(table, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow(table);
                Long lastDelTime = (Long) r.get("LAST_DELIVERED_TIME");
                // The date format is taken for login id 1, not for the session user, and the today
                // test depends on the formatter's output containing that word.
                JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1l);
                // maxExpireDay is a Long, so the product is computed in long arithmetic and does
                // not wrap for realistic day counts.
                Long calculatedTime = lastDelTime + (maxExpireDay * 24 * 60 * 60 * 1000);
                String lastDelDate = TimeZoneUtil.getTimeInCustomFormat(lastDelTime, dateFormatMap, rb);
                if (lastDelTime != -1l && (calculatedTime >= mailSentTime || lastDelDate.toLowerCase().contains("today"))) { // No I18N
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isAlreadyNotificationSent method ", e);
        }
        return false;
    }

    /**
     * Each key is a user's object GUID mapped to that user's delivery props. The
     * SSPSTEDeliveryStatus row is created or updated first. Then one audit entry and one forwarded
     * log are written per recipient group in NOTIFICATION_SENT_TO, or a single one when there is
     * none. STATUS is 1 only for the success message key.
     */
    public static void addSTEDeliveryReport(Hashtable deliveryProps) {
        try {
            String tableName = "SSPSTEMailAudit";
            Enumeration e = deliveryProps.keys();
            while (e.hasMoreElements()) {
                String objectGuid = (String) e.nextElement();
                Hashtable mailProps = (Hashtable) deliveryProps.get(objectGuid);
                //get details from hashtable
                String domainName = (String) mailProps.get("DOMAIN_NAME");
                String statusMsg = (String) mailProps.get("STATUS");
                JSONObject sentToObjects = (JSONObject) mailProps.get("NOTIFICATION_SENT_TO");
                Long mailSentTime = (Long) mailProps.get("MAIL_SENT_TIME");
                String actionName = (String) mailProps.get("ACTION_NAME");
                String nType = (String) mailProps.get("NOTIFICATION_TYPE");
                String name = (String) mailProps.get("NAME");
                Long deliveredTime = new Long(-1l);
                String uuid = (String) mailProps.get("UNIQUE_GENERATION_ID");
                String scheduleName = (String) mailProps.getOrDefault("SCHEDULE_NAME", ""); // No I18N
                if (mailProps.get("DELIVERED_TIME") != null) {
                    deliveredTime = (Long) mailProps.get("DELIVERED_TIME");
                }
                Object userUniqueId = null;
                //persist status in SSPSTEDeliveryStatus
                Criteria crit = new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "NOTIFICATION_TYPE"), nType, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
                // For a new row, LAST_DELIVERED_TIME is set only on success. USER_UNIQUE_ID is
                // read from the row and passed to the audit together with obj.
                DataObject obj = DBUtil.getPersistenceLite().get("SSPSTEDeliveryStatus", crit);
                if (obj.isEmpty()) {
                    Row r = new Row("SSPSTEDeliveryStatus");
                    r.set("OBJECT_GUID", objectGuid);
                    r.set("DOMAIN_NAME", domainName);
                    r.set("NOTIFICATION_TYPE", nType);
                    r.set("ACTION_NAME", actionName);
                    if (statusMsg.equals("adssp.common.text.success")) {
                        r.set("LAST_DELIVERED_TIME", deliveredTime);
                    }
                    obj.addRow(r);
                    userUniqueId = r.get("USER_UNIQUE_ID");
                } else {
                    Row r = obj.getRow("SSPSTEDeliveryStatus");
                    userUniqueId = r.get("USER_UNIQUE_ID");
                    // An existing row keeps its time when the status says mail or SMS was already
                    // sent, so skipped sends do not move the window that isAlreadyNotificationSent
                    // checks. A failure without DELIVERED_TIME writes -1, which that check treats
                    // as not sent.
                    if (!statusMsg.equals("adssp.reports.ste_delivery_rep_mail_already_sent") && !statusMsg.equals("adssp.reports.ste_delivery_rep_sms_already_sent")) {
                        r.set("LAST_DELIVERED_TIME", deliveredTime);
                        obj.updateRow(r);
                    }
                }
                HashMap<String, Object> steMailAuditProps = new HashMap<String, Object>();
                steMailAuditProps.put("USER_UNIQUE_ID", userUniqueId);
                steMailAuditProps.put("ACTION_NAME", actionName);
                steMailAuditProps.put("NOTIFICATION_CATEGORY", "adssp.reports.audit_report.notification_delivery_report.category.enduser");
                steMailAuditProps.put("NOTIFICATION_TYPE", nType);
                steMailAuditProps.put("DOMAIN_NAME", domainName);
                steMailAuditProps.put("OBJECT_GUID", objectGuid);
                steMailAuditProps.put("NAME", name);
                steMailAuditProps.put("TIME", mailSentTime);
                steMailAuditProps.put("DELIVERED_TIME", deliveredTime);
                steMailAuditProps.put("SCHEDULE_NAME", scheduleName);// No I18N
                steMailAuditProps.put("UNIQUE_GENERATION_ID", uuid);
                if (statusMsg.equals("adssp.common.text.success")) {
                    steMailAuditProps.put("STATUS", 1);
                } else {
                    steMailAuditProps.put("STATUS", 0);
                }
                // This raw status text is replaced by a message key before it is stored as the
                // error message.
                if (statusMsg.equalsIgnoreCase("550 5.4.6")) {
                    statusMsg = "adssp.common.text.unusual_activity";
                }
                steMailAuditProps.put("ERROR_MESSAGE", statusMsg);
                // NOTIFICATION_SENT_TO maps each status key to its list of recipients. STATUS and
                // ERROR_MESSAGE are overwritten for each key, so every audit entry reflects its
                // own group, while the forwarded log still carries the overall status.
                if (sentToObjects != null && !sentToObjects.isEmpty()) {
                    Iterator statusKey = sentToObjects.keys();
                    while (statusKey.hasNext()) {
                        String key = (String) statusKey.next();
                        ArrayList sentTo = (ArrayList) sentToObjects.get(key);
                        if (key.equals("adssp.common.text.success")) {
                            steMailAuditProps.put("STATUS", 1);
                        } else {
                            steMailAuditProps.put("STATUS", 0);
                        }
                        if (key.equalsIgnoreCase("550 5.4.6")) {
                            key = "adssp.common.text.unusual_activity";
                        }
                        steMailAuditProps.put("NOTIFICATION_SENT_TO", String.join(",", sentTo));
                        steMailAuditProps.put("ERROR_MESSAGE", StringUtil.scriptEscape(key));
                        AuditOperation.getInstance(tableName).addAudit(steMailAuditProps, obj);

                        JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps(name, domainName, actionName, nType, mailSentTime, deliveredTime, statusMsg, "", String.join(",", sentTo));
                        logger.log(Level.INFO, "calling LogForwarderAPI : " + jsonLog.toString()); // No I18N
                        LogForwarderAPI.getInstance().sendMessage(jsonLog);
                    }
                } else {
                    AuditOperation.getInstance(tableName).addAudit(steMailAuditProps, obj);
                    JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps(name, domainName, actionName, nType, mailSentTime, deliveredTime, statusMsg, "", "-");
                    logger.log(Level.INFO, "calling LogForwarderAPI : " + jsonLog.toString()); // No I18N
                    LogForwarderAPI.getInstance().sendMessage(jsonLog);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addSTEDeliveryReport method ", e);
        }
    }

    /**
     * Push variant. Keys are device tokens, and the user's GUID is looked up from name and domain.
     * Entries whose GUID cannot be found are skipped with no status or audit. Only the mail
     * already-sent status keeps an existing delivery time, and no NOTIFICATION_CATEGORY is
     * written.
     */
    public static void addSTEPushNotificationDeliveryReport(Hashtable deliveryProps) {
        try {
            String tableName = "SSPSTEMailAudit";
            Enumeration e = deliveryProps.keys();
            while (e.hasMoreElements()) {
                String deviceToken = (String) e.nextElement();
                Hashtable pnProps = (Hashtable) deliveryProps.get(deviceToken);
                //get details from hashtable
                String domainName = (String) pnProps.get("DOMAIN_NAME");
                String statusMsg = (String) pnProps.get("STATUS");
                Long mailSentTime = (Long) pnProps.get("MAIL_SENT_TIME");
                String actionName = (String) pnProps.get("ACTION_NAME");
                String nType = (String) pnProps.get("NOTIFICATION_TYPE");
                String name = (String) pnProps.get("NAME");
                Long deliveredTime = new Long(-1l);
                String uuid = (String) pnProps.get("UNIQUE_GENERATION_ID");
                JSONObject sentToObject = (JSONObject) pnProps.get("NOTIFICATION_SENT_TO");
                String scheduleName = (String) pnProps.get("SCHEDULE_NAME");
                if (pnProps.get("DELIVERED_TIME") != null) {
                    deliveredTime = (Long) pnProps.get("DELIVERED_TIME");
                }
                String objectGuid = UserUtil.getUserObjectGUIDFromName(name, domainName);
                Object userUniqueId = null;
                if (objectGuid != null) {
                    //persist status in SSPSTEDeliveryStatus
                    Criteria crit = new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "NOTIFICATION_TYPE"), nType, QueryConstants.EQUAL));
                    crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
                    DataObject obj = CommonUtil.getPersistence().get("SSPSTEDeliveryStatus", crit);
                    if (obj.isEmpty()) {
                        Row r = new Row("SSPSTEDeliveryStatus");
                        r.set("OBJECT_GUID", objectGuid);
                        r.set("DOMAIN_NAME", domainName);
                        r.set("NOTIFICATION_TYPE", nType);
                        r.set("ACTION_NAME", actionName);
                        if (statusMsg.equals("adssp.common.text.success")) {
                            r.set("LAST_DELIVERED_TIME", deliveredTime);
                        }
                        obj.addRow(r);
                        userUniqueId = r.get("USER_UNIQUE_ID");
                    } else {
                        Row r = obj.getRow("SSPSTEDeliveryStatus");
                        userUniqueId = r.get("USER_UNIQUE_ID");
                        if (!statusMsg.equals("adssp.reports.ste_delivery_rep_mail_already_sent")) {
                            r.set("LAST_DELIVERED_TIME", deliveredTime);
                            obj.updateRow(r);
                        }
                    }
                    HashMap<String, Object> steMailAuditProps = new HashMap<String, Object>();
                    steMailAuditProps.put("USER_UNIQUE_ID", userUniqueId);
                    steMailAuditProps.put("ACTION_NAME", actionName);
                    steMailAuditProps.put("NOTIFICATION_TYPE", nType);
                    steMailAuditProps.put("DOMAIN_NAME", domainName);
                    steMailAuditProps.put("OBJECT_GUID", objectGuid);
                    steMailAuditProps.put("NAME", name);
                    steMailAuditProps.put("TIME", mailSentTime);
                    steMailAuditProps.put("DELIVERED_TIME", deliveredTime);
                    steMailAuditProps.put("UNIQUE_GENERATION_ID", uuid);
                    // The recipients recorded are those listed under the entry's own status key.
                    steMailAuditProps.put("NOTIFICATION_SENT_TO", String.join(",", (ArrayList) sentToObject.opt(statusMsg)));
                    steMailAuditProps.put("SCHEDULE_NAME", scheduleName);
                    if (statusMsg.equals("adssp.common.text.success")) {
                        steMailAuditProps.put("STATUS", 1);
                    } else {
                        steMailAuditProps.put("STATUS", 0);
                    }
                    steMailAuditProps.put("ERROR_MESSAGE", statusMsg);
                    AuditOperation.getInstance(tableName).addAudit(steMailAuditProps, obj);

                    JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps(name, domainName, actionName, nType, mailSentTime, deliveredTime, statusMsg, "", "-");
                    LogForwarderAPI.getInstance().sendMessage(jsonLog);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addSTEPushNotificationDeliveryReport method ", e);
        }
    }

    /**
     * Stamps the first notification row of the schedule with the run time and the generation id of
     * this run, which getSTENotificationProps later uses to format the last run and to find its
     * report.
     */
    public static void updateLastRunTimeAndUUID(Long scheduleId, Long mailSentTime, String uuid) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPSTENotifications", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPSTENotifications", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("SSPSTENotifications");
                r.set("LAST_RUN_TIME", mailSentTime);
                r.set("UNIQUE_GENERATION_ID", uuid);
                obj.updateRow(r);
            }
            CommonUtil.getPersistence().update(obj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateLastRunTimeAndUUID method ", e);
        }
    }

    /**
     * Returns one page of delivery report rows for a run's generation id, optionally limited to
     * authorized domains, with search filters and sorting; exports skip paging. navigation is read
     * and written after the search block, so callers pass a non-null object, which is returned
     * inside the result with the updated counts.
     */
    public static JSONObject getPasswordExpReportDetails(String uuId, JSONObject navigation, String tableName, List<String> authorizedDomains) throws Exception {
        JSONObject dataModel = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        String[] columnList = null;
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, "UNIQUE_GENERATION_ID"), uuId, QueryConstants.EQUAL);
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0, selectedCount = 0;
            boolean isExport = false;
            if (authorizedDomains != null) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), authorizedDomains.toArray(), QueryConstants.IN));
            }
            if (navigation != null) {
                JSONObject searchQuery = navigation.has("SEARCH_QUERY") ? navigation.optJSONObject("SEARCH_QUERY") : null;
                // The same list names both the selected columns and the keys copied into each
                // result row.
                columnList = new String[]{"NAME", "DOMAIN_NAME", "NOTIFICATION_TYPE", "ACTION_NAME", "TIME", "DELIVERED_TIME", "ERROR_MESSAGE", "NOTIFICATION_SENT_TO", "NOTIFICATION_CATEGORY"};
                ArrayList<String> searchAllColList = new ArrayList<String>();
                searchAllColList.add("NOTIFICATION_TYPE");
                searchAllColList.add("ACTION_NAME");
                searchAllColList.add("ERROR_MESSAGE");
                if (navigation.has("IS_EXPORT")) {
                    isExport = true;
                }
                if (searchQuery != null && columnList != null) {
                    for (String column : columnList) {
                        // For NOTIFICATION_TYPE, ACTION_NAME and ERROR_MESSAGE, a search value of
                        // "-" means no filter, while other columns filter by substring even for
                        // "-". ERROR_MESSAGE matches the two success keys when the search is the
                        // success key, and every other status otherwise.
                        if (searchQuery.has(column) && !searchQuery.optString(column, null).equalsIgnoreCase("")) {
                            String searchVal = searchQuery.optString(column, null);
                            if (!searchVal.equals("-") || !searchAllColList.contains(column)) {
                                if (column.equalsIgnoreCase("ERROR_MESSAGE")) {
                                    if (searchVal.equalsIgnoreCase("adssp.common.text.success")) {
                                        crit = crit.and(new Criteria(Column.getColumn(tableName, column), new String[]{"adssp.common.text.success", "ads.push_notification.pn_sent_success_txt"}, QueryConstants.IN, false)); // No I18N
                                    } else {
                                        crit = crit.and(new Criteria(Column.getColumn(tableName, column), new String[]{"adssp.common.text.success", "ads.push_notification.pn_sent_success_txt"}, QueryConstants.NOT_IN, false)); // No I18N
                                    }
                                } else {
                                    String searchValue = QueryUtil.mickeyCriteriaEscape(searchQuery.optString(column, null));
                                    crit = crit.and(new Criteria(Column.getColumn(tableName, column), searchValue, QueryConstants.CONTAINS, false));
                                }
                            }
                        }
                    }
                }
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // The sort direction comes from IS_SORTED, and the sorted column's key is marked true
            // in navigation.
            if (navigation.has("IS_SORTED")) {
                SortColumn sortCol = new SortColumn(Column.getColumn(tableName, navigation.optString("SORT_COLUMN", null)), navigation.optBoolean("IS_SORTED"));
                query.addSortColumn(sortCol);
                navigation.put(navigation.optString("SORT_COLUMN",null), true);
            }
            query.setCriteria(crit);
            query.addSelectColumns(getSelectColumnList(tableName, columnList));
            // The total is counted before any range is set, so paging is worked out from all
            // matching rows.
            int totalUsers = QueryUtil.getQueryResultCount(query);
            if (!isExport) {
                recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : recPerPage;
                pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", null)) : pageNav;
                // For example, 60 rows at 25 per page give maxPageNav 2; a request for page 5 or
                // -1 becomes page 3 because 60 mod 25 is 10, and startCount is 1 + 75 - 25 = 51.
                // With 0 rows, pageNav becomes 0 and is then reset to 1 with startCount 0.
                int maxPageNav = totalUsers / recPerPage;
                if (pageNav == -1 || pageNav > maxPageNav) {
                    pageNav = ((totalUsers % recPerPage) == 0) ? maxPageNav : maxPageNav + 1;
                }
                startCount = 1 + ((recPerPage * pageNav) - recPerPage);
                if (pageNav <= 0) {
                    pageNav = 1;
                    startCount = 0;
                }
                query.setRange(new Range(startCount, recPerPage));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            ArrayList reports = new ArrayList();
            while (dataSet.next()) {
                JSONObject usersDetails = new JSONObject();
                for (String aColumnList : columnList) {
                    // TIME is formatted in the session user's date format, and -1 shows the
                    // not-delivered text. Other columns show "-" when null or empty, and csv,
                    // csvde, xls and xlsx exports pass values through escapeFormulaInjection.
                    if (aColumnList.equals("TIME")) {
                        Long value = (Long) dataSet.getValue(aColumnList);
                        Long loginId = AuthUtil.getUserCredential().getLoginId();
                        JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
                        String formattedValue = ((value != -1) ? TimeZoneUtil.getTimeInCustomFormat(value, customDateFormat, rb) : rb.getString("adssp.configuration.step.not_delivered"));
                        if (isExport) {
                            usersDetails.put("TIME", formattedValue);
                        } else {
                            usersDetails.put(aColumnList, formattedValue);
                        }
                    } else {
                        Object val = dataSet.getValue(aColumnList);
                        if (isExport && (navigation.get("REPORT_TYPE").equals("csv") || navigation.get("REPORT_TYPE").equals("csvde") || navigation.get("REPORT_TYPE").equals("xls") || navigation.get("REPORT_TYPE").equals("xlsx"))) {
                            usersDetails.put(aColumnList, ((val != null) && !(val.equals(""))) ? StringUtil.escapeFormulaInjection(String.valueOf((Object)dataSet.getValue(aColumnList))) : "-");
                        } else {
                            usersDetails.put(aColumnList, ((val != null) && !(val.equals(""))) ? dataSet.getValue(aColumnList) : "-");
                        }
                    }
                }
                reports.add(usersDetails);
                endCount++;
            }

            navigation.put("START_COUNT", startCount);
            // END_COUNT is the position of the last row shown: page 3 with 10 rows at 25 per page
            // gives 25*3 - 25 + 10 = 60. For exports pageNav stays 1, so it equals the number of
            // rows returned.
            navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("UNIQUE_GENERATION_ID", uuId);
            dataModel.putOpt("REPORT_DETAILS", reports);
            dataModel.put("SELECTED_COUNT", selectedCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getPasswordExpReportDetails method ", e);
        } finally {
            // The connection and the data set are closed on every path.
            QueryUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

    /**
     * Builds one Column per name, in the given order, all on the given table.
     */
    public static ArrayList<Column> getSelectColumnList(String tableName, String[] columnLists) throws Exception {

        ArrayList<Column> addSelectColumnList = new ArrayList(); //No I18N
        for (int i = 0; i < columnLists.length; i++) {
            addSelectColumnList.add(Column.getColumn(tableName, columnLists[i]));
        }
        return addSelectColumnList;
    }

    /**
     * Copies the shared table through a toString round trip, so setting SELECTED does not change
     * notifyModesObj. Each mode gets SELECTED true when its bit is set: for example, 6 selects SMS
     * and the push notification.
     */
    public JSONObject getNotifyModesObj(int notifyMode) {
        JSONObject notifyModesObject = new JSONObject();
        try {
            notifyModesObject = new JSONObject(notifyModesObj.toString());
            Iterator it = notifyModesObject.keys();
            while (it.hasNext()) {
                Object key = it.next();
                int notifyId = Integer.parseInt(key.toString());
                JSONObject obj = notifyModesObject.getJSONObject(key.toString());
                obj.put("SELECTED", false);
                if ((notifyId & notifyMode) == notifyId) {
                    obj.put("SELECTED", true);
                }
                notifyModesObject.put(key.toString(), obj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getNotifyModesObj method ", e);
        }
        return notifyModesObject;
    }

    /**
     * Does nothing unless clustering is enabled and active. Every file in each attachment folder
     * under server.dir/webapps/adssp is read whole and sent as its own UPDATE_FILES message, keyed
     * by the file's path relative to server.dir. Folders that cannot be listed are skipped.
     */
    private static void copySTEAttachmentsToCluster(JSONArray mailAttPath) {
        FileInputStream fis = null;
        byte[] bytes = null;
        try {
            if (!ClusterUtil.isClusteringEnabledAndActive()) {
                return;
            }
            for (int i = 0; i < mailAttPath.length(); i++) {
                String path = File.separator + "webapps" + File.separator + "adssp" + File.separator + mailAttPath.getString(i);
                File file = new File(System.getProperty("server.dir") + path);
                File[] files = file.listFiles();
                for (int j = 0; files != null && j < files.length; j++) {
                    fis = new FileInputStream(files[j]);
                    bytes = new byte[fis.available()];
                    fis.read(bytes);
                    fis.close();
                    HashMap<String, byte[]> filesMap = new HashMap<>();
                    filesMap.put(path + File.separator + files[j].getName(), bytes);
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("OPERATION", "UPDATE_FILES");
                    data.put("FILES", filesMap);
                    ClusterManager.getInstance().sendMessage(data, (List) null, -1l);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in copySTEAttachmentsToCluster method ", e);
        } finally {
            com.calvodex.ads.fw.util.CommonUtil.closeSilently(new AutoCloseable[]{fis});
        }
    }

    /**
     * With no schedule id the criteria stay null, so folders are collected from every mail row.
     */
    public static ArrayList<String> getSavedFolders() {
        return getSavedFolders(null);
    }

    /**
     * Returns the last path segment of each stored attachment path. Splitting on single
     * backslashes drops trailing empty strings, so the prefix followed by f1 gives f1. Rows with
     * no path are skipped.
     */
    public static ArrayList<String> getSavedFolders(Long scheduleId) {
        ArrayList<String> savedFolders = new ArrayList<String>();
        try {
            Criteria criteria = null;
            if (scheduleId != null) {
                criteria = new Criteria(Column.getColumn("SSPSTEMailDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            }
            DataObject obj = DBUtil.getPersistence().get("SSPSTEMailDetails", criteria); 
            Iterator iterator = obj.getRows("SSPSTEMailDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String path = (String) row.get("MAIL_ATT_PATH"); 
                if (path != null) {
                    String[] filePath = path.split("\\\\");
                    String folderName = filePath[filePath.length - 1];
                    savedFolders.add(folderName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getSavedFolders method ", e);
        }
        return savedFolders;
    }

    /**
     * Strips unsafe scripts from each per-day MAIL_CONTENT and returns the same array, changed in
     * place. Each entry must carry EXPIRY_MAIL_DETAILS, because getJSONArray throws otherwise and
     * nothing here catches it.
     */
    public static JSONArray removeUnsafeScriptInSTEPSchedulerProps(HttpServletRequest request, JSONArray stepSchedulerProps) {
        for (int i = 0; i < stepSchedulerProps.length(); i++) {
            JSONObject props = stepSchedulerProps.getJSONObject(i);
            JSONArray expiryMailDetails = props.getJSONArray("EXPIRY_MAIL_DETAILS");
            for (int j = 0; j < expiryMailDetails.length(); j++) {
                JSONObject expiryMailDetailsProps = expiryMailDetails.getJSONObject(j);
                expiryMailDetailsProps.put("MAIL_CONTENT", CommonUtil.removeUnsafeScripts(request, expiryMailDetailsProps.getString("MAIL_CONTENT")));
                expiryMailDetails.put(j, expiryMailDetailsProps);
            }
            props.put("EXPIRY_MAIL_DETAILS", expiryMailDetails);
            stepSchedulerProps.put(i, props);
        }
        return stepSchedulerProps;
    }
}
