/*
 * Worker that processes each queued ExportDetails by running its report handlers in turn. For
 * scheduled jobs it then gathers the output as plain files or a single zip, password protected
 * when the user has an export password, and records one history row per delivered file. Finally it
 * saves and/or mails the output according to the EC_ReportSave system property. The mail body is
 * HTML built from localised strings, with the fields below as English fallbacks. Non-scheduled
 * jobs stop once the handlers have finished.
 */
package com.calvodex.ela.server.reports.export;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.utils.FileUtils;
import com.calvodex.ads.fw.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.export.utils.ExportUtil;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportQueue extends ConcurrentQueueProcessor<ExportDetails>{
  private static final Logger LOGGER = Logger.getLogger(ExportQueue.class.getName());

  /**
   * English defaults. getMailBody overwrites them from the bundle on each call and keeps any that
   * were set before a lookup failed.
   */
  String dear = "Dear";
  String resultOf = "This mail is the result of";
  String gEngine = "Generation Engine.";
  String fileAttach = "file is attached with this mail.";
  String saveLoc = "file is saved at location";
  String rDetails = "Report details:";
  String rName = "Report Name";
  String genTime = "Generated Time";
  String fromTime = "From";
  String toTime = "To";
  String rCriteria = "Report Criteria";
  String rIncluded = "Reports Included";
  String note = "Note";

  public ExportQueue(ConcurrentQueueImpl<ExportDetails> queue) throws IllegalArgumentException {
        super(queue);
    }

  @Override
  public void process(ExportDetails ed) {
    // Starts true and is cleared as soon as any handler reports a non-empty result; it controls
    // mail skipping and attachments.
    boolean isEmptyReports = true;
    ArrayList<String> attachfiles = new ArrayList<String>();
    try{
      LOGGER.info("Export Started for Schedule : "+ed.getReportName());
      ArrayList<ReportExportHandler> list = ed.getReports();

      String exportPassword = Utils.getExportPasswordForUser(ed.getUserID());
      if(exportPassword != null){
        LOGGER.info("Creating secured file exports.");
      }
      // Zipping is on when the EC_pdfReport configuration value reads "false".
      boolean isZip = "false".equalsIgnoreCase(ProductConfigurationManager.getProductConfiguration("EC_pdfReport").toString());
      Long exportStartTime = System.currentTimeMillis();
      ArrayList<File> files = new ArrayList<File>();
      for(int i=0; i < list.size() ; i++){
        ReportExportHandler reH = list.get(i);
        // A failing handler is logged and has its thread terminated, but the loop moves on to the
        // remaining handlers.
        try{
          reH.startExport(ed);
          if(!reH.isEmptyReport()){
            isEmptyReports = false;
          }
          String fileName = reH.getFileLocation();
          files.add(new File(fileName));
          LOGGER.info("Exported report "+reH.getReportName()+" to "+ fileName);
          // CSV output with a password forces zipping, so the password is applied through the
          // archive.
          if(exportPassword != null &&  "csv".equalsIgnoreCase(reH.getFromat())){
            isZip = true;
          }
      } catch (Exception e) {

        e.printStackTrace();
        reH.terminateThread();
      }
      }// end of for

      // No export ID means an on-demand export: the files stay where the handlers wrote them, with
      // no history rows and no mail.
      if(!ed.isScheduledExport()){
        return;
      }
      // Exactly one report, or none, with zipping off is sent as is. Two or more reports are
      // always zipped, for example two PDF handlers produce one zip.
      if(list.size() <= 1 && !isZip){
        for(File file : files){
          attachfiles.add(file.getAbsolutePath());
        }
      } else {
        LOGGER.info("Zipping reports : "+ files);
        String targetFile=null;
        // Report "Daily" produces location + "Daily_<suffix>.zip".
        targetFile = ed.getLocation() + ed.getReportName() +"_"+ed.getreportSuffix()+".zip";
        // A report name containing .. or separators that would place the zip outside the location
        // is rejected. The resulting IOException reaches the catch below, which sends a mail
        // instead.
        if(!isInsideFolder(new File(ed.getLocation()), new File(targetFile))){
          throw new IOException("Invalid report name : "+ed.getReportName());
        }
        FileHandler.compressFiles(files, FileHandler.CompressType.ZIP, targetFile, exportPassword);
        LOGGER.info("Zip created "+targetFile);
        // Only the archive remains after this, so it is the sole path recorded and attached.
        FileHandler.deleteFiles(files);
        attachfiles.add(targetFile);

      }
      // History is written before delivery, so the rows exist even if saving or mailing fails
      // later.
      updateExportHistory(ed,attachfiles,exportStartTime);
      // "save" only copies the files, "mailsave" copies and mails, and any other value only mails.
      String reportSave = System.getProperty("EC_ReportSave", "mail");
      LOGGER.info("Chosen reporting mode : "+reportSave);
      if(reportSave.equals("save")){
        saveCustomReport(ed.getReportName(), attachfiles);
      }
      else if(reportSave.equals("mailsave")){
        saveCustomReport(ed.getReportName(), attachfiles);
        sendMail(ed,attachfiles,exportStartTime,isEmptyReports);
      }
      else{
        sendMail(ed,attachfiles,exportStartTime,isEmptyReports);
      }

  } catch(IOException e){
     // Mails whatever paths were gathered so far. Passing false for isEmptyReports keeps the
     // empty-report skip from suppressing this mail, and the current time replaces the start time.
     sendMail(ed,attachfiles,System.currentTimeMillis(),false);
   e.printStackTrace();
  } catch (Exception e){
      e.printStackTrace();
  }


  }

/**
 * Copies each delivered file into <EC_reportSavePath or server.home/reports>/<scheduleName>/,
 * creating the folder when needed.
 */
private void saveCustomReport(String scheduleName, ArrayList<String>attachfiles) throws FileNotFoundException, IOException{
  String defaultLocation = System.getProperty("server.home")+File.separator+"reports";
  String path = System.getProperty("EC_reportSavePath", defaultLocation);
  // The literal value "reports" is treated as a request for the default location.
  if("reports".equals(path)){
    path = defaultLocation;
  }
  File baseFolder = new File(path);
  path = path + File.separator + scheduleName;
  File file = new File(path);
  if(!isInsideFolder(baseFolder, file)){
    throw new IOException("Invalid report name : "+scheduleName);
  }
  if(!file.exists()){
    file.mkdirs();
  }

  for(int i=0; i<attachfiles.size(); i++) {
    String oldURL = attachfiles.get(i);
    // Keeps only the part after the last separator, so the copy has the same file name as the
    // original.
    String fileName = oldURL.substring(oldURL.lastIndexOf(File.separator)+1);
       FileUtils.copyFile(oldURL, path + File.separator + fileName);
  }
}

/**
 * Canonical paths resolve .. and symbolic links. The appended separator makes "/x/reports2" fail
 * against base "/x/reports", and a target equal to the base itself also fails.
 */
private static boolean isInsideFolder(File baseFolder, File target) throws IOException{
  String basePath = baseFolder.getCanonicalPath();
  if(!basePath.endsWith(File.separator)){
    basePath = basePath + File.separator;
  }
  return target.getCanonicalPath().startsWith(basePath);
}

/**
 * Adds one row per delivered file. All rows share the export ID and start time, while each end
 * time is read as its row is built.
 */
private void updateExportHistory(ExportDetails ed, ArrayList<String>attachfiles, Long exportStartTime) throws DataAccessException{
    //persisting export history
   if(ed.isScheduledExport())
    {
        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();

        for(int i=0; i<attachfiles.size(); i++)
        {
          Row row = new Row("ELATableExportScheduleHistory");
          row.set("EXPORT_ID", ed.getExportID());
          row.set("EXPORT_START_TIME", exportStartTime);
          row.set("EXPORT_END_TIME", System.currentTimeMillis());
          row.set("DOWNLOAD_PATH", attachfiles.get(i));

          dataObject.addRow(row);
        }

       PersistenceDBUtil.getPersistence().add(dataObject);
    }
}


/**
 * Skips empty results when configured to, and does nothing without a recipient. Attachments are
 * added only when EC_Attachment is exactly "true" and the results are non-empty or empty
 * attachments are allowed.
 */
private void sendMail(ExportDetails ed,ArrayList<String> files, Long exportStartTime,  boolean isEmptyReports ){
  if(ExportUtil.isSkipEmptyReportMail() && isEmptyReports){
    LOGGER.log(Level.INFO, "Mail Skipped for Empty Reports");
    return;
  }
  String mailTo = ed.getMailTo();
  if(mailTo == null || mailTo.isEmpty()){
    return;
  }
  String subject = ed.getMailSubject();
  if(subject == null || subject.isEmpty()){
    // Fallback subject used when the job's subject is null or empty.
    subject = "Custom Subject";
  }

  String isMailAttached=System.getProperty("EC_Attachment", "true");

  Mailer mailer = new Mailer(mailTo, subject, getMailBody(ed,files,exportStartTime,isEmptyReports), true);
  if("true".equals(isMailAttached) && (!isEmptyReports || ExportUtil.isEmptyReportMailAttached())){
    for(String file : files){
      mailer.addAttachment(file, "FILE");
    }
  }
  // A false result from sendMail is not logged or reported.
  if(mailer.sendMail()){
    LOGGER.log(Level.INFO, "Mail Sent Successfully");
  }

}

/**
 * Builds the body in order: greeting with the subject, then either a generation-problem notice or
 * a disk/empty note with the file notice, then a details block with name, times, range and report
 * names.
 */
private String getMailBody(ExportDetails ed, ArrayList<String> files, Long exportStartTime, boolean isEmptyReports){
  ProductBundle i18n = ProductBundle.getInstance();
  try{
  dear = i18n.getString("reportmail.Dear");
  resultOf = i18n.getString("reportmail.resultof");
  gEngine = i18n.getString("reportmail.GE");
  fileAttach = i18n.getString("reportmail.fileattach");
  saveLoc = i18n.getString("reportmail.saveLoc");
  rDetails = i18n.getString("reportmail.RD");
  rName = i18n.getString("pdfHome_ReportName");
  genTime = i18n.getString("reportmail.GT");
  fromTime = i18n.getString("AddSchedule.FromTime");
  toTime = i18n.getString("WebPage.ToTime");
  rCriteria = i18n.getString("reportmail.RC");
  rIncluded = i18n.getString("viewAppReport.ReportsIncluded");
  }catch(Exception exp) {
      LOGGER.log(Level.WARNING,"Exception while setting the ResourceBundle ",exp);
    }

  ResourceBundle rb = ProductBundle.getInstance().getBundle();

  String diskFullMessage = "";
  String fileName = "";
  StringBuffer messageA=new StringBuffer();
  StringBuffer messageB=new StringBuffer();
  StringBuffer messageC=new StringBuffer();
  StringBuffer messageD=new StringBuffer();
  StringBuffer comMessage=new StringBuffer();

  messageA.append(dear + " ");
  messageA.append(TechnicianUtil.getUserType(ed.getUserID()));
  messageA.append(", <br/><br/>  "+ resultOf + " ");
  messageA.append(ed.getMailSubject());
  messageA.append(" " + gEngine);

  messageB.append(messageA.toString());

    // Adds a disk-full warning based on free space for the job's time range.
    if(!ArchiveManager.isFreeSpaceAvailable(ed.getStartTime(),ed.getEndTime(), "logs_")){
     diskFullMessage = "<br/>"+i18n.getString("ela.exportmail.body.disk_full");
    }

   // Only the first file is named. For example, Daily_x.zip produces "Daily_x.zip]", which follows
   // an opening "[" added below.
   if(!files.isEmpty()){
     fileName = files.get(0).substring(files.get(0).lastIndexOf(File.separator) + 1);
     comMessage.append(fileName);
    comMessage.append("]");
   }

   String isMailAttachment = System.getProperty("EC_Attachment", "true");
      if(files.isEmpty()){
        messageB.append(" <br/>"+rb.getString("Gen.Report.Problem1")+"."); //No I18N
        messageB.append(comMessage.toString());
        messageB.append(diskFullMessage);
        messageB.append(" <br/><br/>"+rb.getString("Gen.Report.Problem2")+":");
      } else {
        // A disk-full warning takes precedence over the empty-report note.
        if(!diskFullMessage.isEmpty()){
          messageB.append(diskFullMessage);
        }else if(isEmptyReports){
          messageB.append("<br/>"+i18n.getString("ela.exportmail.body.empty_report"));
        }
        if(!isEmptyReports || ExportUtil.isEmptyReportMailAttached()){
        messageB.append("<br/> [");
        messageB.append(comMessage.toString());
        // Uses the same EC_Attachment check as sendMail, so the body says "attached" only when
        // files are really attached.
        if("true".equals(isMailAttachment)){
         messageB.append(" "+fileAttach);
        } else {
          messageB.append(" "+saveLoc);
          messageB.append(" : "+ fileName);
        }
       }
           messageB.append(" <br/><br/>" + rDetails);
      }
    String reports=null;
    ArrayList<ReportExportHandler> reportList = ed.getReports();
    // Joins handler names with ", ", for example "A, B".
    for(int i=0;i<reportList.size();i++)
       {
         if(reports==null)
         {
           reports=reportList.get(i).getReportName();
         }
         else
         {
           reports = reports + ", " +reportList.get(i).getReportName();
         }
       }

    SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
    // Dates in the body use the job's time zone rather than the server's.
    dateFormat.setTimeZone(ed.getTimeZone());


    String tabSpace="&nbsp;&nbsp;&nbsp;&nbsp;";
    messageC.append( "<br/><br/> "+ rName +": " +tabSpace);
    messageC.append(ed.getReportName());
    messageC.append("<br/> "+genTime+": " + tabSpace);
    messageC.append(dateFormat.format(exportStartTime));
    messageC.append("<br/> "+fromTime+": " + tabSpace);
    messageC.append(dateFormat.format(ed.getStartTime()));
    messageC.append("<br/> "+toTime+": " + tabSpace);
    messageC.append(dateFormat.format(ed.getEndTime()));
    messageC.append("<br/> <br/> "+rIncluded+" :-<br/>");
    messageC.append(reports);

    messageD.append(messageB.toString());
    messageD.append(messageC.toString());
  return messageD.toString();

}

  /**
   * Supplies the next ExportDetails from the shared queue to the processor framework.
   */
  @Override
  protected ExportDetails getData() throws InterruptedException {
    return queue.get();
  }


}
