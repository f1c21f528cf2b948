/*
 * Runs one stored schedule: it makes a timestamped output folder, starts an export for every
 * selected report across the schedule's servers, categories and report groups, and then polls the
 * report collectors until every started export has finished. runSchedulerReports drives the run
 * and calls makeDirectory, ExportReport, the optional mail step with getURL, and
 * updateReportFolderDetails in that order. The result of the run is written to the
 * DSPSchedulerAuditMapping row for the audit id: the folder, a message and a status. The single
 * shared instance keeps no state between runs, and each run overwrites the storage path on its own
 * Schedule object with the new folder.
 */
package com.calvodex.dsp.schedule.functions.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.OndemandCollector;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.objects.reports.view.UndefinedViewException;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.schedule.functions.MailHandler;
import com.calvodex.dsp.schedule.functions.ScheduleHandler;
import com.calvodex.dsp.schedule.functions.StorageHandler;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.Server;
import com.calvodex.dsp.schedule.objects.reports.categories.Category;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;
import com.calvodex.dsp.schedule.objects.reports.categories.ReportGroup;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReportExporter {

    /**
     * Shared by the instance methods and the static helpers alike.
     */
    private static Logger reportLogger = Logger.getLogger("ScheduleReportLogger");
    /**
     * Declared volatile so that the double-checked initialisation in getInstance hands other
     * threads a fully constructed object.
     */
    private static volatile ScheduleReportExporter instance = null;

    private ScheduleReportExporter() {
    }

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static ScheduleReportExporter getInstance() {
        if (instance == null) {
            synchronized (ScheduleReportExporter.class) {
                if (instance == null) {
                    instance = new ScheduleReportExporter();
                }
            }
        }
        return instance;
    }

    /**
     * For each selected report it builds a JSON request and starts an export through the report's
     * view, then collects the returned generation ids and waits on them. Exceptions from
     * persistence or the view lookup reach the caller. It returns true only after every started
     * export has left status 1.
     */
    private boolean ExportReport(Schedule schedule) throws Exception {
        // Generation ids of the exports started by this call; each id is removed once its
        // collector has finished.
        ArrayList<Long> currentlyRunningScheduleReports = new ArrayList<Long>();
        Long repViewID;
        Report report;
        Category category;
        ReportGroup reportGroup;
        Server server;
        ReportView reportView;
        // A user id of 1 is used until a DspSchedule row supplies one. After the first selected
        // report sets it, the value carries over to the later reports.
        Long scheduleUserId = 1l;
        for (Iterator iterator = schedule.getServer().iterator(); iterator.hasNext();) {
            server = (Server) iterator.next();
            for (Iterator it = server.getCategories().iterator(); it.hasNext();) {
                category = (Category) it.next();
                for (Iterator it2 = category.getReportGroupList().iterator(); it2.hasNext();) {
                    reportGroup = (ReportGroup) it2.next();
                    for (Iterator it1 = reportGroup.getReportList().iterator(); it1.hasNext();) {
                        report = (Report) it1.next();
                        if (report.isSelected()) {
                            JSONObject reportObj = new JSONObject();
                            reportObj.put("FILE_FORMAT", schedule.getStorage().getStorageformat());
                            // Each server gets its own subfolder under the run folder that
                            // runSchedulerReports placed in the storage path, so the path is the
                            // run folder plus the server name.
                            File file = new File(schedule.getStorage().getStoragePath() + File.separator + server.getServerName());
                            if (!file.exists()) {
                                int i = !file.mkdirs() && !file.createNewFile() ? 0 : 1;
                            }
                            reportObj.put("STORAGE_PATH", schedule.getStorage().getStoragePath() + File.separator + server.getServerName());
                            JSONObject timPeriodObj = report.reportInputJson();
                            reportObj.put("REPORT_INPUT", timPeriodObj);
                            reportObj.put("isScheduledRun", Boolean.TRUE);
                            //getting uId for this schedule
                            DataObject dObj = CommonUtil.getPersistence().get("DspSchedule", new Criteria(Column.getColumn("DspSchedule", "SCHEDULE_ID"), schedule.getSchedule_id(), 0));
                            // The DspSchedule row is read again for each selected report, and its
                            // USER_ID becomes the owner that is passed to getReportView.
                            if (!dObj.isEmpty()) {
                                scheduleUserId = Long.valueOf(dObj.getFirstRow("DspSchedule").get("USER_ID").toString());
                            }
                            reportView = getReportView(report, server.getServerId(), scheduleUserId);
                            repViewID = reportView.getViewID();
                            reportObj.put("REPORT_ID", reportView.getReportID());
                            reportObj.put("VIEW_ID", repViewID);
                            reportObj.put("SERVER_ID", server.getServerId());
                            
                            // The call returns a generation id, or null. An export that returns
                            // null is never added to the list, so it is not waited on.
                            Long reportGenerationId = reportView.exportScheduleReport(reportObj);
                            if (reportGenerationId != null) {
                                currentlyRunningScheduleReports.add(reportGenerationId);
                            }
                            reportView.setViewReturnType(1L);
                        }
                    }
                }
            }
        }
        // Polls every 500 ms. A report counts as finished when its collector reports any status
        // other than 1, or when CollectorManager no longer holds a collector for its id. Because
        // this is a do-while loop, it sleeps once even when no export was started.
        do {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Finished ids are gathered during the scan and removed afterwards. Removing them from
            // the list inside the for-each would throw ConcurrentModificationException.
            ArrayList<Long> completedReports = new ArrayList<Long>();
            for (Long reportGenerationId : currentlyRunningScheduleReports) {
                OndemandCollector collector = (OndemandCollector) CollectorManager.getInstance().getCollector(reportGenerationId);
                if (collector != null) {
                    if (!collector.getStatus().equals(1L)) {
                        completedReports.add(reportGenerationId);
                        reportLogger.log(Level.INFO, "schedule report status for " + collector.getDisplayName() + " is " + collector.getStatus());
                    }
                } else {
                    completedReports.add(reportGenerationId);
                }
            }
            for (Long reportGenerationId : completedReports) {
                currentlyRunningScheduleReports.remove(reportGenerationId);
            }
        } while (currentlyRunningScheduleReports.size() > 0);
        // A fixed 50-second pause after all collectors finish and before control returns to
        // mailing and recording the result.
        try {
            Thread.sleep(50000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.TRUE;
    }

    /**
     * The view is found in two steps, and both use the same fallback. The audit manager is tried
     * first, and the analysis manager only when the audit manager throws UndefinedViewException.
     * Any other failure is logged and leaves the value null.
     */
    private ReportView getReportView(Report report, long serverId, Long scheduleUserId) throws Exception {
        JSONObject json = null;
        try {
            // The audit lookup passes a null server id; the analysis lookup passes the real server
            // id.
            json = FileAuditReportViewManager.getInstance().getAuditReportDetails(report.getReportId(), null);
        } catch (UndefinedViewException ex) {
            try {
                json = AnalysisReportViewManager.getInstance().getAnalysisReportDetails(report.getReportId(), serverId);
            } catch (Exception e) {
                reportLogger.log(Level.SEVERE, "Error while trying to get report views from analysis manager for report id " + report.getReportId(), e);
            }
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Error while trying to get report views from audit manager report id " + report.getReportId(), e);
        }
        JSONArray jArray = (JSONArray) json.get("TABLE_VIEW");
        Long viewId = 0l;
        // When TABLE_VIEW holds several entries, the last OBJECT_ID is the one kept. When the
        // array is empty, viewId stays 0.
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = (JSONObject) jArray.get(i);
            viewId = jObj.getLong("OBJECT_ID");
        }
        // Two view ids listed in DspReportViews are swapped for other ids from the same table
        // before the view is loaded.
        if (viewId.equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_85"))) { // No I18N
            viewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_53"); // No I18N
        }
        if (viewId.equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_27"))) { // No I18N
            viewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_76"); // No I18N
        }
        // These keys select the view, its owner and its server for getReportview.
        JSONObject viewObject = new JSONObject();
        viewObject.put("VIEW_ID", viewId);
        viewObject.put("USER_ID", scheduleUserId);
        viewObject.put("SERVER_ID", serverId);
        ReportView reportView = null;
        try {
            reportView = FileAuditReportViewManager.getInstance().getReportview(viewObject);
        } catch (UndefinedViewException ex) {
            try {
                reportView = AnalysisReportViewManager.getInstance().getReportview(viewObject);
            } catch (Exception e) {
                reportLogger.log(Level.SEVERE, "Error while trying to get report views from analysis manager for report id " + report.getReportId(), e);
            }
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Error while trying to get report views from audit manager for report id " + report.getReportId(), e);
        }
        // The result is null when neither manager returns a view.
        return reportView;
    }

    /**
     * The run defaults to success. If the schedule has no servers, it records an error with the
     * missing_server_mapping key. An exception anywhere in the export path is caught, the status
     * becomes the error text and the message becomes the exception's localized message. In every
     * one of these cases the outcome is then recorded through updateReportFolderDetails.
     */
    public void runSchedulerReports(Long scheduleId, Long auditId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        reportLogger.log(Level.INFO, "Schedule report started  for scheduleId " + scheduleId + " AuditId " + auditId);
        Schedule schedule = (Schedule) ScheduleHandler.getInstance().getObject(scheduleId);
        String scheduleStatus = rb.getString("fap.ReportSchedulerHandler.SUCCESS");       
        // The message holds a resource key and is not translated here, while the status is already
        // translated through the bundle.
        String message = "fap.ReportSchedulerHandler.Successfully_stored";
        String storagePath=null;
        if (!schedule.getServer().isEmpty()) {
            try {
                Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("Schedule", criteria);
                // When no Schedule row matches, nothing is exported and the default success values
                // stay in place.
                if (!dataObject.isEmpty()) {
                    Row scheduleRow = dataObject.getFirstRow("Schedule");
                    criteria = new Criteria(Column.getColumn("DspSchedule", "SCHEDULE_ID"), scheduleId, 0);
                    dataObject = CommonUtil.getPersistence().get("DspSchedule", criteria);
                    Row audSchedulerRow = dataObject.getFirstRow("DspSchedule");
                    String scheduleName = (String) scheduleRow.get("SCHEDULE_NAME");
                    // Spaces, commas and colons become underscores so the name can be used as a
                    // folder. For example, "Weekly, Audit: A" becomes "Weekly_,Audit:_A", then
                    // "Weekly__Audit:_A", then "Weekly__Audit__A".
                    scheduleName = scheduleName.replaceAll(" ", "_");// No I18N
                    scheduleName = scheduleName.replaceAll(",", "_");// No I18N
                    scheduleName = scheduleName.replaceAll(":", "_");// No I18N
                    storagePath = (String) audSchedulerRow.get("STORAGE_PATH");
                    storagePath = makeDirectory(scheduleName, (String) audSchedulerRow.get("STORAGE_PATH"));
                    reportLogger.log(Level.INFO, "storagePath is " + storagePath);
                    // Replacing the storage path makes ExportReport write its server subfolders
                    // under the new run folder.
                    schedule.getStorage().setStoragePath(storagePath);
                    ExportReport(schedule);
                    // Mail is sent only when a mail id is set. Whatever sendMail returns becomes
                    // the stored message, and a null return is replaced further down by
                    // Error_during_previous_run.
                    if (schedule.getMail().getMailId() != null && schedule.getMail().getMailId().length() > 0) {// Schedule with mail
                        message = MailHandler.getInstance().sendMail(schedule, getURL(storagePath, "url"));
                    }
                }
            } catch (Exception ex) {
                reportLogger.log(Level.INFO, "Exception occurred for scheduleId " + scheduleId);
                scheduleStatus = rb.getString("fap.ReportSchedulerHandler.ERROR");
                message = ex.getLocalizedMessage();
                reportLogger.info("Exception During Schedule Reports  " + CommonUtil.getStackTraceToString(ex));
            }
        } else { // no mapping
            scheduleStatus = rb.getString("fap.ReportSchedulerHandler.ERROR");
            // Here the path holds the same key as the message. In getURL the key does not start
            // with a backslash, and its second character, "a", is not a colon, so an empty
            // directory name is stored.
            storagePath= "fap.ReportSchedulerHandler.missing_server_mapping";
            message = "fap.ReportSchedulerHandler.missing_server_mapping";
        }
        if (message == null) {
            message = "fap.ReportSchedulerHandler.Error_during_previous_run";
        }
        updateReportFolderDetails(storagePath, message, auditId, scheduleStatus);
        reportLogger.log(Level.INFO, "Schedule report  for scheduleId " + scheduleId + " AuditId " + auditId + "  Finsihed Successfully");
    }

    /**
     * Builds the path as storage, then schedule name, then a date folder in MMMddyyyy form, then a
     * time folder in hh-mm-s-aaa form. The time folder uses a 12-hour clock, seconds without zero
     * padding and an AM/PM marker.
     */
    private static String makeDirectory(String scheduleName, String fileStoragePath) throws Exception {
        String dir = "";
        String directoryName = "";
        // Only one trailing separator is removed, and this check runs before the trim on the next
        // lines.
        if (fileStoragePath.endsWith(File.separator)) {
            int length = fileStoragePath.length() - 1;
            fileStoragePath = fileStoragePath.substring(0, length);
        }
        Date date = new Date(System.currentTimeMillis());
        fileStoragePath = fileStoragePath.trim();
        String dateStr = new SimpleDateFormat("MMMddyyyy").format(date);// No I18N
        String timeStr = new SimpleDateFormat("hh-mm-s-aaa").format(date); // No I18N        
        dir = scheduleName + File.separator + dateStr + File.separator + timeStr;
        directoryName = fileStoragePath + File.separator + dir.trim();
        File file = new File(directoryName);
        if (!file.exists()) {
            boolean isCustomDirCreated = Boolean.FALSE;
            try {
                // mkdirs builds the whole chain of folders. createNewFile is tried only when
                // mkdirs returns false, and it would leave an empty file at that path.
                isCustomDirCreated = file.mkdirs() || file.createNewFile();
            } catch (Exception ex) {
                reportLogger.info(CommonUtil.getStackTraceToString(ex));
            }
            // If neither call succeeded, or one of them threw, the same relative folder is created
            // under the default storage path instead.
            if (!isCustomDirCreated) {
                directoryName = StorageHandler.getInstance().getDefaultStoragePath() + File.separator + dir;
                file = new File(directoryName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
        // The path is returned whether the folder was just created or already existed.
        return directoryName;
    }

    /**
     * Updates or inserts the DSPSchedulerAuditMapping row for the audit id. The directory stored
     * is getURL's relative form, because urlStr is null. An existing row receives that value as
     * returned, while a new row stores it URL-decoded.
     */
    private static void updateReportFolderDetails(String storagePath, String message, Long auditId,String scheduleStatus)throws Exception{
        String filePath = getURL(storagePath,null);
        Criteria criteria = new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "AUDIT_ID"), auditId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DSPSchedulerAuditMapping", criteria);
        if(!dataObject.isEmpty()){
            Row row = dataObject.getFirstRow("DSPSchedulerAuditMapping");
            row.set("AUDIT_ID",auditId);
            row.set("DIRECTORY_NAME",filePath);
            row.set("MESSAGE", message);
            row.set("STATUS", scheduleStatus);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);   
        }else{
            Row row = new Row("DSPSchedulerAuditMapping");
            row.set("AUDIT_ID",auditId);
            row.set("DIRECTORY_NAME",URLDecoder.decode(filePath, "UTF-8"));
            row.set("MESSAGE", message);
            row.set("STATUS", scheduleStatus);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }        
    }
    
    /**
     * Paths that start with a backslash are returned unchanged. Paths under the default storage
     * become a relative path starting at "fap", URL-encoded with its slashes kept. When urlStr is
     * not null, that path is prefixed with scheme, host and port, either as plain text or inside
     * an HTML anchor, depending on the mail content type. Any other path is kept only if its
     * second character is a colon, and otherwise becomes empty.
     */
    private static String getURL(String storagePath,String urlStr) throws Exception{
        if (!storagePath.startsWith("\\")) {
            String currentSecurityLevel = FAPPersUtil.getCurrentSecurityLevel();
            Integer portNumber = SDInstallUtil.getWebServerPort();
            String hostName = InetAddress.getLocalHost().getHostName();
            reportLogger.log(Level.FINE, "hostName is " + hostName);
            // When SSL is on, both the port and the scheme switch to their https values.
            boolean enableSSL = FAPPersUtil.checkSSL();
            if (enableSSL) {
                portNumber = SDInstallUtil.getSSLPort();
                currentSecurityLevel = "https";// No I18N
            }
            String filePath = StorageHandler.getInstance().getDefaultStoragePath();
            if(storagePath.startsWith(filePath)){
               // For example, a path ending in webapps/fap/schedule-reports/Weekly__A becomes
               // fap/schedule-reports/Weekly__A: the first substring starts at webapps, and the
               // second starts at fap.
               int index = storagePath.indexOf("webapps" + File.separator + "fap" + File.separator + "schedule-reports");
               String storagePath2= storagePath.substring(index);
               storagePath2= storagePath2.substring(storagePath2.indexOf("fap"));
               storagePath2= storagePath2.replace("\\", "/"); //No i18N
               // Encoding turns "/" into %2F and spaces into "+", so the next line puts the
               // slashes back.
               storagePath2=URLEncoder.encode(storagePath2, "UTF-8");
               storagePath2= storagePath2.replace("%2F", "/"); //No i18N
               if ((urlStr != null)) { // Provide a URL rather than the relative path
                    boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
                    if (isContentTypePlain) {
                        storagePath = currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + File.separator + storagePath2; // No I18N
                    }else{
                        storagePath = "<a href='";
                        storagePath += currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + File.separator + storagePath2;
                        storagePath+="'>";
                        storagePath+=currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + File.separator + storagePath2;// No i18N 
                        storagePath += "</a>";
                      
                    }
               } else {
                    storagePath = storagePath2;
               }
               // Turns the backslashes added by File.separator on Windows into forward slashes.
               storagePath= storagePath.replace("\\", "/"); //No i18N
            } else if(!storagePath.substring(1, 2).equals(":")){
                storagePath="";                  
            }
        }
        return storagePath;
    }
}
