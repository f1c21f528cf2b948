/*
 * Sends the notification mail for a finished scheduled export, attaching the output file as a zip.
 * If sending fails, it sends a second mail with no attachment and an error wording in the body.
 * sendMail decides whether to mail, zip and attach from the empty-report settings in ExportUtil.
 * getMailBody builds an HTML body from ProductBundle strings, the status updator's file path,
 * report name and start time, the schedule's display name read from ELATableExportSchedules, and
 * the request's DATE range.
 */
package com.calvodex.ela.server.common.export.notifiers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.common.export.TableExportParams;
import com.calvodex.ela.server.common.export.utils.ExportUtil;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MailNotification
{

    private static final String ZIP_EXTENSION = "zip";
    private static final Logger LOGGER = Logger.getLogger(MailNotification.class.getName());

    public static void sendMail(final TableExportParams exportParams, final Boolean isEmptyReport)
    {
        // When empty-report mails are set to be skipped, an empty report sends nothing at all.
        if (ExportUtil.isSkipEmptyReportMail() && isEmptyReport)
        {
            LOGGER.log(Level.INFO, "Mail Skipped for Empty Reports");
        }
        else
        {
            String emailAddresses = exportParams.getRequest().optString("EMAIL_ADDRESS", null);
            String emailSubject = exportParams.getRequest().optString("EMAIL_SUBJECT", null);

            Mailer mailer = new Mailer(emailAddresses, emailSubject, getMailBody(exportParams, false, isEmptyReport), true);
            String sourceFile = exportParams.getStatusUpdator().getFilePath();
            String extension = FilenameUtils.getExtension(sourceFile);

            // Zips the file unless the EC_pdfReport system property is true or the file already
            // has a zip extension; /r/out.pdf becomes /r/out.zip, with no password.
            if (!Boolean.parseBoolean(System.getProperty("EC_pdfReport", "false")) && !ZIP_EXTENSION.equalsIgnoreCase(extension))
            {
                String targetFile = sourceFile.substring(0, sourceFile.length() - extension.length()) + ZIP_EXTENSION;
                FileHandler.compressFiles(new String[]
                { sourceFile }, FileHandler.CompressType.ZIP, targetFile, null);
                // The zip is built even when the attachment is then left off for an empty report.
                if (!isEmptyReport || ExportUtil.isEmptyReportMailAttached())
                {
                    mailer.addAttachment(targetFile, "ZIP");
                }
            }
            else
            {
                // Here the file is attached unchanged but still labelled ZIP.
                if (!isEmptyReport || ExportUtil.isEmptyReportMailAttached())
                {
                    mailer.addAttachment(sourceFile, "ZIP");
                }
            }

            // On failure a new Mailer is built with no attachment and the error body, which
            // replaces the attached-file line with the large-file notice. The result of that
            // second send is not checked.
            if (!mailer.sendMail())
            {
                LOGGER.log(Level.INFO, "Mail Failed");

                new Mailer(emailAddresses, emailSubject, getMailBody(exportParams, true, isEmptyReport), true).sendMail();
            }
            else
            {
                LOGGER.log(Level.INFO, "Mail Sent Successfully");
            }
        }
    }

    private static String getMailBody(final TableExportParams params, final boolean isError, final boolean isEmptyReport)
    {
        ProductBundle instance = ProductBundle.getInstance();
        // Body parts are joined with HTML line breaks because the Mailer is created with its last
        // flag set to true.
        StringBuilder mailBody = new StringBuilder(instance.getString("ela.exportmail.body.greeting")).append("<br/><br/>");

        mailBody.append(instance.getString("ela.exportmail.body.description")).append("<br/>");

        if (isError)
        {
            mailBody.append(instance.getString("ela.exportmail.body.error")).append("<br/>");
        }

        if (!isEmptyReport || ExportUtil.isEmptyReportMailAttached())
        {
            // Shows only the name after the last separator, so /r/out.zip gives [out.zip]. It
            // appears only when the file would be attached.
            mailBody.append("[").append(params.getStatusUpdator().getFilePath().substring((params.getStatusUpdator().getFilePath().lastIndexOf(File.separator)) + 1)).append("] ");
        }

        if (isEmptyReport)
        {
            mailBody.append(instance.getString("ela.exportmail.body.empty_report")).append("<br/><br/>");
        }

        if (isError)
        {
            mailBody.append(instance.getString("ela.exportmail.body.large_file")).append("<br/><br/>");
        }
        else
        {
            if (!isEmptyReport || ExportUtil.isEmptyReportMailAttached())
            {
                mailBody.append(instance.getString("ela.exportmail.body.attched_file")).append("<br/><br/>");
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        mailBody.append(instance.getString("ela.exportmail.body.report_details")).append("<br/><br/>");
        try
        {
            // Looks up the schedule's display name by the request's SCHEDULE_ID. A JSON or
            // database error is printed and only the report-name line is left out.
            SelectQueryImpl query = new SelectQueryImpl(new Table("ELATableExportSchedules"));
            query.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"));
            query.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"));
            // 0 is the equality comparator
            Criteria crit = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), Long.valueOf(params.getRequest().getLong("SCHEDULE_ID")), 0);
            query.setCriteria(crit);

            DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

            mailBody.append(instance.getString("ela.exportmail.body.report_name")).append(": ").append(dObj.getFirstValue("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME").toString()).append("<br/>"); // No I18N
        }
        catch (JSONException | DataAccessException exp)
        {

            exp.printStackTrace();
        }
        mailBody.append(instance.getString("ela.exportmail.body.rule_name")).append(": ").append(params.getStatusUpdator().getReportName()).append("<br/>");
        // Generated-at uses the export start time in the display date format, not the time the
        // mail is sent.
        mailBody.append(instance.getString("ela.exportmail.body.generated_at")).append(": ").append(dateFormat.format(new Date(params.getStatusUpdator().getStartedTime()))).append("<br/>");

        try
        {
            // startTime and endTime are epoch milliseconds. If DATE or a key is missing, the error
            // is printed and the lines from that key onward are skipped.
            JSONObject date = params.getRequest().getJSONObject("DATE"); // No I18N
            mailBody.append(instance.getString("ela.exportmail.body.from")).append(": ").append(dateFormat.format(new Date(date.getLong("startTime")))).append("<br/>");
            mailBody.append(instance.getString("ela.exportmail.body.to")).append(": ").append(dateFormat.format(new Date(date.getLong("endTime")))).append("<br/>"); // No I18N
        }
        catch (JSONException exp)
        {
            exp.printStackTrace();
        }

        return mailBody.toString();
    }
}
