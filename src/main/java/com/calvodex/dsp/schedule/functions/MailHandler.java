/*
 * Singleton that manages a schedule's mail settings and sends the report mail. createObject and
 * getObject supply default text from the resource bundle or the stored DspScheduleMailSettings
 * row. As an Observer, update adds a settings row to the DataObject being saved. sendMail builds
 * the map for SendMailAPI with the recipients, a subject suffixed with the schedule name, and
 * either an attachment taken from the storage path, zipped when enabled and the path matches, or a
 * link to the published report, formatted as plain text or HTML.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.calvodex.dsp.schedule.objects.Mail;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.exceptions.ScheduleValidationException;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MailHandler implements Handler, Observer {
    private static Logger logger = Logger.getLogger("ScheduleReportLogger");
    private static volatile MailHandler instance;

    private MailHandler() {}

    public static MailHandler getInstance() {
        if (instance == null) {
            synchronized (MailHandler.class) {
                if (instance == null) {
                    instance = new MailHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public Object createObject(Object schedule_id) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Mail mail = new Mail();
        mail.setMessage(rb.getString("fap.audit.Schedule.mailContent"));
        mail.setSubject(rb.getString("fap.audit.Schedule.mailSubject"));
        return mail;
    }

    @Override
    public Object getObject(Object dsp_schedule_id) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Mail mail = new Mail();
        Criteria paramCri = new Criteria(Column.getColumn("DspScheduleMailSettings", "DSP_SCHEDULE_ID"), dsp_schedule_id, QueryConstants.EQUAL);
        DataObject fsObj = DataAccess.get("DspScheduleMailSettings", paramCri);
        // Without a stored row, only the default message and subject are set; the mail id, zip
        // flag and sending option keep the values of a new Mail.
        if (fsObj.size("DspScheduleMailSettings") > 0) {
            Row row = fsObj.getFirstRow("DspScheduleMailSettings");
            mail.setMailId((String) row.get("MAIL_ID"));
            mail.setMessage((String) row.get("MESSAGE"));
            mail.setSubject((String) row.get("SUBJECT"));
            mail.setZipFile((Boolean) row.get("IS_ZIPFILE"));
            mail.setSending_options((Integer)row.get("SENDING_OPTIONS"));
        } else {
            mail.setMessage(rb.getString("fap.audit.Schedule.mailContent"));
            mail.setSubject(rb.getString("fap.audit.Schedule.mailSubject"));
        }
        return mail;
    }

    @Override
    public Object deleteObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public Object saveObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public Object updateObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public void update(DataObject dataObject, Object object) throws Exception {
        Mail mail = ((Schedule) object).getMail();
        // A row is added only when a mail id is present, so schedules without recipients store no
        // mail settings and later load the defaults.
        if (mail != null && mail.getMailId() != null) {
            Row row = new Row("DspScheduleMailSettings");
            // The schedule id is taken from the DspSchedule row in the same DataObject, so that
            // row must be added before this observer runs.
            Row scheduleRow = (Row) dataObject.getFirstRow("DspSchedule");
            row.set("MAIL_ID", mail.getMailId());
            row.set("SUBJECT", mail.getSubject());
            row.set("MESSAGE", mail.getMessage());
            row.set("IS_ZIPFILE", mail.isZipFile());
            row.set("SENDING_OPTIONS", mail.getSending_options());
            row.set("DSP_SCHEDULE_ID", scheduleRow.get("DSP_SCHEDULE_ID"));
            dataObject.addRow(row);
        }
    }

    public String sendMail(Schedule schedule,String url) throws Exception {
        AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
        Mail mail = schedule.getMail();
        String message = ""; 
        String note = " ";
        HashMap sendMailMap = new HashMap();
        String toAddress = schedule.getMail().getMailId();
        // The recipients are a comma-separated list; two entries give a two-element array, and
        // spaces around entries are kept.
        String[] mailingAddress = toAddress.split(",");
        sendMailMap.put("toAddress", mailingAddress);
        sendMailMap.put("subject", mail.getSubject() + " for " + schedule.getScheduleName());
        String mailContent = mail.getMessage();
        String linkValue="";
        // Sending option 1 attaches the stored report; any other value takes the link branch.
        if(mail.getSending_options()==1){
            Boolean isZipFile = mail.isZipFile();
            if (isZipFile) {
            String scheduleName = schedule.getScheduleName();
            // Spaces, commas and colons become underscores in the zip name, so "Weekly Audit,
            // 10:30" becomes "Weekly_Audit__10_30".
            scheduleName = scheduleName.replaceAll(" ", "_");
            scheduleName = scheduleName.replaceAll(",", "_");
            scheduleName = scheduleName.replaceAll(":", "_");
            // Zipping happens only when the storage path contains a backslash-separated name
            // segment, then a segment of three letters and six digits, then a time such as
            // 10-30-15-PM.
            Pattern pattern = Pattern.compile("[\\\\]{1}[a-zA-Z0-9_]+[\\\\]{1}[A-Za-z]{3}\\d{6}[\\\\]{1}[0-1]?\\d-[0-5]?\\d-[0-5]?\\d-[APMapm]{2}");  
            if (pattern.matcher(schedule.getStorage().getStoragePath()).find()) {
            ZipUtility.createZipFile(schedule.getStorage().getStoragePath(), scheduleName,Boolean.TRUE);
            }
            }
            // The attachment path is set for option 1 whether or not a zip was created.
            sendMailMap.put("attachment", schedule.getStorage().getStoragePath());
        }
        else{
                // Only in the link branch is the content reformatted and the link text built from
                // a bundle string plus the url.
                linkValue = rb.getString("fap.ReportSchedulerHandler.URL_of_the_published_report") + url; //No I18N
                mailContent = formMailContent(mailContent);
            }
        // The %link% placeholder is replaced in both branches; in the attachment branch linkValue
        // is empty, so the placeholder is simply removed.
        mailContent=mailContent.replace("%link%", linkValue);
        mailContent = mailContent + note;
        sendMailMap.put("message", mailContent);
        logger.log(Level.INFO, "mailContent is " + mailContent);	//No i18N
        boolean sendMailStatus = SendMailAPI.getInstance().sendMail(sendMailMap);
        // On success a resource key is returned rather than display text; on failure the result is
        // an empty string.
        if (sendMailStatus) {
            message = "fap.ReportSchedulerHandler.Successfully_sent";
        }
        return message;
    }

    /**
     * Splits the content on carriage returns (byte 13). Plain text just drops them, so "Hi\r\nBye"
     * becomes "Hi\nBye". HTML first turns line breaks into <br /> and wraps each remaining piece
     * in a table row, so "Hi\r\nBye" becomes one row "Hi<br />Bye".
     */
    private String formMailContent(String mailContent) throws Exception {
        boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
        String content = "";
        StringTokenizer token = new StringTokenizer(mailContent, new String(new byte[] { 13 }));
        if (isContentTypePlain) {
            while (token.hasMoreTokens()) {
                content = content + token.nextToken();
            }
        } else {
            mailContent = mailContent.replaceAll("(\r\n|\n)", "<br />");
            // The tokenizer is rebuilt because the one made above still holds the content from
            // before the replacement.
            token = new StringTokenizer(mailContent, new String(new byte[] { 13 }));
            content = "<html><body><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">";
            logger.log(Level.FINE,"total count token is " + token.countTokens());	//No i18N
            while (token.hasMoreTokens()) {
                content += "<tr><td>" + token.nextToken() + "</td></tr>";
            }
            content += "</table></body></html>";
        }
        return content;
    }

    @SuppressWarnings("unused")
    private boolean isValid(String email) throws ScheduleValidationException {
        String regex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
        return email.matches(regex);
    }
}
