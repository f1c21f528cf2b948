/*
 * Holds the settings of one report export job: the report handlers to run, mail recipient and
 * subject, owning user, time range, export and schedule IDs, time zone and output folder. A caller
 * fills it through setters or from a schedule row, then queues it, and ExportQueue reads it back
 * while running the export. A non-null export ID marks the job as scheduled. The output folder is
 * worked out lazily on the first getLocation call and then cached.
 */
package com.calvodex.ela.server.reports.export;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ExportDetails {

  /**
   * Declared before reportSuffix on purpose, because field initialisers run in declaration order
   * and reportSuffix formats with this object.
   */
  DateFormat dateFormat =new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
  private ArrayList<ReportExportHandler> list = new ArrayList<ReportExportHandler>();
  private String mail_to = null;
  /**
   * Replaced only by a non-empty subject passed to setMailDetails.
   */
  private String mail_subject = ProductBundle.getInstance().getString("reportmail.Subject");
  private Long userID = null;
  private String reportName = "ExportDetails.Report";
  private Long startTime=0L;
  private Long endTime = 0L;
  private Long exportId = null;
  private boolean isZip = false;
  private Long scheduleID = null;
  private String location = null;
  private TimeZone timeZone = TimeZone.getDefault();
  /**
   * Construction time in the default zone, such as yyyy_MM_dd_HH_mm_ss, later used to make zip
   * file names unique per job.
   */
  private String reportSuffix = dateFormat.format(new Date(System.currentTimeMillis()));
  /**
   * The ReportExportPath property wins. Otherwise a per-user DirectReports path is used when a
   * credential is present, and server.home/ReportHistory when not. The fallback expression is
   * evaluated even when the property is set, because Java evaluates the argument first. A trailing
   * separator is appended so file names can be concatenated directly.
   */
  private String reportStoreLocation = System.getProperty("ReportExportPath", (AuthUtil.getUserCredential() != null ? OnPremFileImpl.buildFilePath(AuthUtil.getUserCredential().getUserId(), "DirectReports") : System.getProperty("server.home")+File.separator+"ReportHistory"))+File.separator;

  public void addReport(ReportExportHandler reh){
    list.add(reh);
  }

  public void setUserID(Long userID){
    this.userID = userID;
  }


  /**
   * The recipient is always overwritten, even with null, while a null or empty subject keeps the
   * current one.
   */
  public void setMailDetails(String mail_to, String mail_subject){
    this.mail_to  = mail_to;
   if(mail_subject != null && !mail_subject.isEmpty() )
    this.mail_subject = mail_subject;
  }

  /**
   * Returns the live list, so changes made by the caller affect this job.
   */
  public ArrayList<ReportExportHandler> getReports(){
    return list;
  }

  public Long getUserID(){
    return userID;
  }

  public String getMailTo(){
    return this.mail_to;
  }

  public String getMailSubject(){
    return this.mail_subject;
  }

  public boolean isZip() {
    return isZip;
  }

  public void setStartTime(Long startTime) {
     this.startTime=startTime;
  }

  public void setEndTime(Long endTime) {
     this.endTime=endTime;
  }

  public void setReportName(String reportName) {
     this.reportName=reportName;
  }

  public String getReportName() {
    return reportName;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }


  public Long getExportID() {
    return exportId;
  }

  public void setExportID(Long exportId) {
    this.exportId=exportId;
  }

  /**
   * True exactly when an export ID has been set, for example by
   * setParamsFromELATableExportSchedules.
   */
  public boolean isScheduledExport()
  {
    if(exportId==null)
    {
      return false;
    }
    return true;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  public TimeZone getTimeZone() {
    return this.timeZone;
  }

  public Long getscheduleID(){
    return this.scheduleID;
  }

  public void setscheduleID(Long scheduleID){
     this.scheduleID = scheduleID;
  }

  public String getreportSuffix(){
          return this.reportSuffix;
  }

  /**
   * Scheduled jobs go to ReportExportPath or server.home/ReportHistory, under
   * ScheduledReports/<scheduleID>/, ignoring the per-user folder.
   */
  private void setLocation() {
   if(scheduleID == null) {
     location = reportStoreLocation;
   }
    else{
            location = System.getProperty("ReportExportPath", System.getProperty("server.home")+File.separator+"ReportHistory")+File.separator+"ScheduledReports"+File.separator+scheduleID+File.separator;
        }
  }

  /**
   * Computed once; changing scheduleID after the first call does not move the location.
   */
  public String getLocation() {
        if(location == null)
        setLocation();
    return location;
  }

  /**
   * The casts require the row to hold Long and String values, or a ClassCastException is thrown.
   * scheduleID is not set from the row.
   */
  public void setParamsFromELATableExportSchedules(Row profileRow) {


    setExportID((Long)profileRow.get("EXPORT_ID"));
    setMailDetails((String)profileRow.get("EMAIL_ADDRESS"), (String)profileRow.get("EMAIL_SUBJECT"));
    setUserID((Long)profileRow.get("AUTHOR"));
    setReportName((String) profileRow.get("SCHEDULE_DISPLAY_NAME"));

  }

} //End of class
