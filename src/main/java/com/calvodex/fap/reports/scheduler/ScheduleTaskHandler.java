/*
 * Runs one execution of a report schedule and records its outcome. runSchedulerReports loads the
 * Schedule and DSPScheduler rows, creates a timestamped output folder through makeDirectory, and
 * mails the results when mail settings exist. It then writes the status and message to
 * DSPSchedulerAuditMapping through updateReportFolderDetails. getURL serves both the mail step,
 * which asks for a full link, and the audit step, which asks for a web-relative path. The success
 * texts are preset and are replaced when the main block throws.
 */
package com.calvodex.fap.reports.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.start.util.SDInstallUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleTaskHandler {

    private static Logger reportLogger = Logger.getLogger("ScheduleReportLogger");
     

    /**
     * The audit record is written after the try block. A failure while building the folder or
     * mailing therefore still ends in a row with the ERROR status and the exception's message.
     * When no Schedule row exists, nothing is mailed and storagePath stays null.
     */
    public static void runSchedulerReports(Long scheduleId, Long auditId) throws Exception {
         
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String scheduleStatus = rb.getString("fap.ReportSchedulerHandler.SUCCESS");
        String message = rb.getString("fap.ReportSchedulerHandler.Successfully_stored");
        String storagePath = null;
        Row scheduleRow = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("Schedule", criteria);
            if (!dataObject.isEmpty()) {
                scheduleRow = dataObject.getFirstRow("Schedule");
                criteria = new Criteria(Column.getColumn("DSPScheduler", "SCHEDULE_ID"), scheduleId, 0);
                dataObject = CommonUtil.getPersistence().get("DSPScheduler", criteria);
                Row audSchedulerRow = dataObject.getFirstRow("DSPScheduler");

                String scheduleName = (String) scheduleRow.get("SCHEDULE_NAME");
                // Spaces, commas and colons become underscores so the name works as a folder name:
                // 'Daily Report, 9:00' turns into 'Daily_Report__9_00'.
                scheduleName = scheduleName.replaceAll(" ", "_");
                scheduleName = scheduleName.replaceAll(",", "_");
                scheduleName = scheduleName.replaceAll(":", "_");
                 

                storagePath = (String) audSchedulerRow.get("FILE_STORAGE_PATH");
                storagePath = makeDirectory(scheduleName, (String) audSchedulerRow.get("FILE_STORAGE_PATH"));
                reportLogger.log(Level.INFO, "storagePath is " + storagePath);
                 
                // Mailing is optional; without a settings row the preset success message is kept.
                Row scheduleMailSettingsRow = MailHandler.getScheduleMailSettingsRow(audSchedulerRow.get("SCHEDULER_ID"));
                if (scheduleMailSettingsRow != null) {
                    message = MailHandler.sendMail(scheduleMailSettingsRow, audSchedulerRow, storagePath, scheduleRow, getURL(storagePath, "url"));
                }
            }
        } catch (Exception ex) {
            reportLogger.log(Level.INFO, "Exception occurred for scheduleId " + scheduleId);
            scheduleStatus = rb.getString("fap.ReportSchedulerHandler.ERROR");
            message = ex.getLocalizedMessage();
            reportLogger.info("Exception During Schedule Reports  " + CommonUtil.getStackTraceToString(ex));
        }
        // When sendMail returns null, the error-during-previous-run text is recorded while
        // scheduleStatus stays SUCCESS.
        if (message == null) {
            message = rb.getString("fap.ReportSchedulerHandler.Error_during_previous_run");
             
        }
        updateReportFolderDetails(storagePath, message, auditId, scheduleStatus);
         
    }

    /**
     * Builds fileStoragePath + scheduleName/date/time. The trimmed storage path is joined with no
     * separator, so it needs its own trailing separator for the schedule folder to sit inside it.
     * The date part is the month abbreviation, day and four-digit year. The time part is the
     * 12-hour hour, minutes, unpadded seconds and AM/PM marker, so runs in the same second share
     * one folder.
     */
    private static String makeDirectory(String scheduleName, String fileStoragePath) throws Exception {

        String dir = "";
        String directoryName;
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat formatDate;
        SimpleDateFormat formatTime;
        File file;
        fileStoragePath = fileStoragePath.trim();

        formatDate = new SimpleDateFormat("MMMddyyyy");
        String dateStr = formatDate.format(date);
        formatTime = new SimpleDateFormat("hh-mm-s-aaa");
        String timeStr = formatTime.format(date);

        dir = scheduleName + File.separator + dateStr + File.separator + timeStr;
        directoryName = fileStoragePath + dir.trim();
        file = new File(directoryName);
         

        // An existing folder is reused as it is.
        if (!file.exists()) {
            boolean isCustomDirCreated = Boolean.FALSE;
            try {
                // mkdirs is tried first and createNewFile second; if either succeeds, the custom
                // path is kept.
                isCustomDirCreated = (file.mkdirs() || file.createNewFile());
            } catch (Exception ex) {
                reportLogger.info(CommonUtil.getStackTraceToString(ex));
            }
            // fall back to the web app's schedule-reports folder
            if (!isCustomDirCreated) {
                // The fallback keeps the same schedule/date/time subpath, placed under server.dir
                // in the folder that getURL turns into a link.
                directoryName = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "fap" + File.separator + "schedule-reports" + File.separator + dir;
                file = new File(directoryName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
         

        return directoryName;
    }

    /**
     * Stores the web-relative form of storagePath from getURL. An existing mapping row for auditId
     * is updated in place; otherwise a new row is inserted.
     */
    private static void updateReportFolderDetails(String storagePath, String message, Long auditId, String scheduleStatus) throws Exception {
        String filePath = getURL(storagePath, null);
         
        Criteria criteria = new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "AUDIT_ID"), auditId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DSPSchedulerAuditMapping", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("DSPSchedulerAuditMapping");
            row.set("AUDIT_ID", auditId);
            row.set("DIRECTORY_NAME", filePath);
            row.set("MESSAGE", message);
            row.set("STATUS", scheduleStatus);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } else {
            Row row = new Row("DSPSchedulerAuditMapping");
            row.set("AUDIT_ID", auditId);
            // Only the insert branch URL-decodes the path, so a new row holds plain characters
            // where an updated row keeps the %-escapes and '+' signs from getURL.
            row.set("DIRECTORY_NAME", URLDecoder.decode(filePath, "UTF-8"));
            row.set("MESSAGE", message);
            row.set("STATUS", scheduleStatus);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
         
    }

    // Turns a folder under the web app's schedule-reports into a link (or a relative web path when urlStr is null);
    // other drive paths stay as they are, anything else becomes empty
    private static String getURL(String storagePath, String urlStr) throws Exception {
        // Paths that start with a backslash, such as network shares, are returned unchanged.
        if (!storagePath.startsWith("\\")) {
            String currentSecurityLevel = FAPPersUtil.getCurrentSecurityLevel();
            Integer portNumber = SDInstallUtil.getWebServerPort();
            String hostName = java.net.InetAddress.getLocalHost().getHostName();
            reportLogger.log(Level.FINE, "hostName is " + hostName);
            boolean enableSSL = FAPPersUtil.checkSSL();
            // With SSL on, the scheme and port switch to https and the SSL port.
            if (enableSSL) {
                portNumber = SDInstallUtil.getSSLPort();
                currentSecurityLevel = "https";
            }
            String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "fap" + File.separator + "schedule-reports";
            if (storagePath.startsWith(filePath)) {
                // Cuts everything before 'fap', so '<server.dir>/webapps/fap/schedule-reports/X/…'
                // becomes 'fap/schedule-reports/X/…'.
                int index = storagePath.indexOf("webapps" + File.separator + "fap");
                String webPath = storagePath.substring(index);
                webPath = webPath.substring(webPath.indexOf("fap"));
                webPath = webPath.replace("\\", "/");
                // Encoding escapes every character outside the URL-safe set. '%2F' is then turned
                // back into '/' so the folder levels stay separate.
                webPath = URLEncoder.encode(webPath, "UTF-8");
                webPath = webPath.replace("%2F", "/");
                if (urlStr != null) {
                    boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
                    if (isContentTypePlain) {
                        // File.separator joins host and path here; on Windows, the replace below
                        // turns that backslash into '/'.
                        storagePath = currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + File.separator + webPath;
                    } else {
                        storagePath = "<a href='";
                        storagePath = storagePath + currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + File.separator + webPath;
                        storagePath = storagePath + "'>";
                        storagePath = storagePath + currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber + File.separator + webPath;
                        storagePath = storagePath + "</a>";
                    }
                } else {
                    storagePath = webPath;
                }
                storagePath = storagePath.replace("\\", "/");
            } else {
                // The drive test reads only the second character, e.g. the ':' of 'D:' in
                // 'D:\reports'.
                if (!storagePath.substring(1, 2).equals(":")) {
                    storagePath = "";
                }
            }
        }
        return storagePath;
    }

}
