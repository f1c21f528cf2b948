/*
 * Stores, reads and uses the mail settings of a report schedule, kept as one
 * DspSchedulerMailSettings row per SCHEDULER_ID. SetMailProperties adds such a row to a DataObject
 * that already holds the DSPScheduler row, coding the sending option as 0 for attachment and 1
 * otherwise. getMailProperties maps that code back to attachment or publish. sendMail takes a
 * settings row, such as one from getScheduleMailSettingsRow, builds the map handed to the mail
 * API, and for the publish option reformats the body through formMailContent.
 */
package com.calvodex.fap.reports.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailHandler
{
    private static Logger logger = Logger.getLogger("ScheduleReportLogger");

    public static void SetMailProperties( DataObject dataObj, JSONObject scheduleData ) throws Exception
    {
        // The row is added only when mailSettingsEnabled is present and true; otherwise the
        // DataObject is unchanged. The new row copies SCHEDULER_ID from the DSPScheduler row, so
        // that row must already be in the DataObject.
        if(scheduleData.has(ScheduleConstants.mailSettingsEnabled.name()) && scheduleData.getBoolean(ScheduleConstants.mailSettingsEnabled.name())==true)
        {
            Row fapschedulerRow = dataObj.getRow("DSPScheduler");
            Row mailSchedulerRow = new Row("DspSchedulerMailSettings");
            mailSchedulerRow.set("SCHEDULER_ID", fapschedulerRow.get("SCHEDULER_ID"));
            mailSchedulerRow.set("TO_MAIL_ADDRESS", (scheduleData.get(ScheduleConstants.mailAddress.name())).toString());
            mailSchedulerRow.set("MAIL_SUBJECT", (scheduleData.get(ScheduleConstants.mailSubject.name())).toString());
            mailSchedulerRow.set("MAIL_CONTENT", (scheduleData.get(ScheduleConstants.mailContent.name())).toString());
            // Any value other than 'attachment' (case ignored) is stored as 1, so 'publish' and
            // unknown values both become 1.
            int sendingOptions = (scheduleData.get(ScheduleConstants.sendingOptions.name())).toString()
                    .equalsIgnoreCase("attachment") ? 0 : 1;
            mailSchedulerRow.set("SENDING_OPTIONS", sendingOptions);
            mailSchedulerRow.set("SEND_AS_ZIP", scheduleData.getBoolean(ScheduleConstants.isZipFile.name()));
            dataObj.addRow(mailSchedulerRow);

        }
    }

    public static Map<String, Object> getMailProperties( Object scheduler_id ) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("DspSchedulerMailSettings", "SCHEDULER_ID"), scheduler_id,
                0);
        DataObject schedulerDO = CommonUtil.getPersistence().get("DspSchedulerMailSettings", crit);
        Map<String, Object> mailSettingsMap = new HashMap<String, Object>();
        // With no settings row for the ID, the map comes back empty rather than null.
        if (!schedulerDO.isEmpty())
        {
            Row mailSchedulerRow = schedulerDO.getFirstRow("DspSchedulerMailSettings");
            mailSettingsMap.put(ScheduleConstants.mailSubject.name(), mailSchedulerRow.get("MAIL_SUBJECT"));
            mailSettingsMap.put(ScheduleConstants.mailAddress.name(), mailSchedulerRow.get("TO_MAIL_ADDRESS"));
            mailSettingsMap.put(ScheduleConstants.mailContent.name(), mailSchedulerRow.get("MAIL_CONTENT"));
            mailSettingsMap.put(ScheduleConstants.sendingOptions.name(),
                    ((Integer) mailSchedulerRow.get("SENDING_OPTIONS")) == 0 ? "attachment" : "publish");
            mailSettingsMap.put(ScheduleConstants.isZipFile.name(), mailSchedulerRow.get("SEND_AS_ZIP"));
        }
        return mailSettingsMap;
    }

    public static Row getScheduleMailSettingsRow( Object scheduler_id ) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("DspSchedulerMailSettings", "SCHEDULER_ID"), scheduler_id,
                0);
        DataObject schedulerDO = CommonUtil.getPersistence().get("DspSchedulerMailSettings", crit);
        return schedulerDO.isEmpty() ? null : schedulerDO.getFirstRow("DspSchedulerMailSettings");
    }

    public static String sendMail( Row scheduleMailSettingsRow, Row fapschedulerRow, String storagePath,
                                   Row scheduleRow, String url ) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String message = "";
        String note = " ";
        HashMap sendMailMap = new HashMap();
        String toAddress = (String) scheduleMailSettingsRow.get("TO_MAIL_ADDRESS");
        // Addresses are split on commas without trimming, so a space written after a comma stays
        // at the start of the next address.
        String[] mailingAddress = toAddress.split(",");
        sendMailMap.put("toAddress", mailingAddress);
        sendMailMap.put("subject", (String) scheduleMailSettingsRow.get("MAIL_SUBJECT") + " for "
                + (String) scheduleRow.get("SCHEDULE_NAME"));
        boolean sendMailStatus = false;
        String mailContent = (String) scheduleMailSettingsRow.get("MAIL_CONTENT");
        String linkValue = "";
        // Option 0 attaches the files at storagePath and leaves the link empty. Any other option
        // puts the localized link text and the URL in place of %link% and reformats the body.
        if (((Integer) scheduleMailSettingsRow.get("SENDING_OPTIONS")).intValue() == 0)
        {
            // Zip the report files when the schedule's mail settings ask for it
            Boolean isZipFile = (Boolean)scheduleMailSettingsRow.get("SEND_AS_ZIP");
            if(isZipFile){
                String scheduleName = (String)scheduleRow.get("SCHEDULE_NAME");
                // Spaces, commas and colons become underscores before the name is given to the zip
                // helper: 'Daily, 10:00' becomes 'Daily__10_00'.
                scheduleName = scheduleName.replaceAll(" ","_"); scheduleName = scheduleName.replaceAll(",","_"); scheduleName = scheduleName.replaceAll(":","_");
                ZipUtility.createZipFile(storagePath,scheduleName,false);
            }
            sendMailMap.put("attachment", storagePath);
        }
        else
        {
            linkValue = rb.getString("fap.ReportSchedulerHandler.URL_of_the_published_report") + url;
            mailContent = MailHandler.formMailContent(mailContent);
        }
        // For the publish option the replacement runs after formMailContent, so the link lands
        // inside the formatted body. For attachment, any %link% is simply removed.
        mailContent = mailContent.replace("%link%", linkValue);
        mailContent += note;
        sendMailMap.put("message", mailContent);
        logger.log(Level.INFO, "mailContent is " + mailContent);
        sendMailStatus = SendMailAPI.getInstance().sendMail(sendMailMap);
        // The method returns an empty string when the mail API reports failure and the localized
        // success text otherwise.
        if (sendMailStatus)
        {
            message = rb.getString("fap.ReportSchedulerHandler.Successfully_sent");
        }
        return message;
    }

    private static String formMailContent( String mailContent ) throws Exception
    {
        boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
        StringTokenizer token;
        String content = "";
        // The tokenizer splits on carriage return (byte 13), so plain mode joins the pieces
        // without them: 'a\r\nb' becomes 'a\nb'.
        token = new StringTokenizer(mailContent, new String(new byte[] { 13 }));
        if (isContentTypePlain)
        {
            while (token.hasMoreTokens())
            {
                content += token.nextToken();
            }
        }
        else
        {
            // Both \r\n and lone \n become <br /> first, which removes every carriage return
            // followed by a newline. The second tokenizer then splits only on lone carriage
            // returns, each piece getting its own table row.
            mailContent = mailContent.replaceAll("(\r\n|\n)", "<br />");
            token = new StringTokenizer(mailContent, new String(new byte[] { 13 }));
            content = "<html><body><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">";
            logger.log(Level.FINE, "total count token is " + token.countTokens());
            while (token.hasMoreTokens())
            {
                content += "<tr><td>" + token.nextToken() + "</td></tr>";
            }
            content += "</table></body></html>";
        }
        return content;
    }

}
