/*
 * Runs after a report export finishes: it zips CSV output with the user's export password, records
 * scheduled runs in the history table, mails the result, and deletes a temporary compiled
 * template. The constructor decides once whether mail goes out. reportExportCallback then works
 * through these steps using the export parameters, the status updator's file path and start time,
 * and the totalEntries property. MailNotification is reached only for scheduled exports, and only
 * after the history row has been added.
 */
package com.calvodex.ela.server.common.export.callbacks;

import com.adventnet.la.Reports.ReportsCallback;
import com.adventnet.la.Reports.ScheduleOptions;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.export.TableExportParams;
import com.calvodex.ela.server.common.export.notifiers.MailNotification;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ScheduleCallBack implements ReportsCallback

{

	private static final String ZIP_EXTENSION = "zip";
	private static final Logger LOGGER = Logger.getLogger(ScheduleCallBack.class.getName());
	private TableExportParams exportParams = null;
	private boolean isMailNotifEnabled = false;

	public ScheduleCallBack(TableExportParams params)
	{
		this.exportParams = params;
		// Decided once, at construction. Mail is sent only if the request has an EMAIL_ADDRESS and
		// the global notification option is not FILE, so later changes to that option do not
		// affect this callback.
		isMailNotifEnabled = params.getRequest().optString("EMAIL_ADDRESS", null) != null && ScheduleOptions.getInstance().getNotifOption()!= ScheduleOptions.ScheduleNotif.FILE;
	}

	@Override
	public Object reportExportCallback(Properties args)
	{
		Boolean result = true;
		String format = exportParams.get("REPORT_FORMAT").toString();
		String exportPassword = Utils.getExportPasswordForUser((Long) exportParams.get("JSREPORTUSERID")); // No I18N
		boolean isEmptyReport = false;
		String totalEntries = args.getProperty("totalEntries");

		// A totalEntries of "0" marks the report as empty, and MailNotification uses this to skip
		// the mail or the attachment. A missing property counts as non-empty.
		if (totalEntries != null && totalEntries.equals("0"))
		{
			isEmptyReport = true;
		}

		// Only CSV exports for a user with a non-empty export password are zipped. valueOf needs
		// the format to be an exact ReportExportFormat constant name.
		if (format != null && TableExportParams.ReportExportFormat.valueOf(format) == TableExportParams.ReportExportFormat.CSV && StringUtils.isNotEmpty(exportPassword))
		{

			String csvFilePath = exportParams.getStatusUpdator().getFilePath();
			String extension = FilenameUtils.getExtension(csvFilePath);
			// Replaces the extension with the zip one: for /r/out.csv the extension is csv, the
			// prefix kept is /r/out. and the target is /r/out.zip.
			String targetFile = csvFilePath.substring(0, csvFilePath.length() - extension.length()) + ZIP_EXTENSION;
			boolean exitValue = FileHandler.compressFiles(new String[]
			{ csvFilePath }, FileHandler.CompressType.ZIP, targetFile, exportPassword);
			// The status path stays on the CSV only when the zip was written but the CSV could not
			// be deleted. Every other outcome points it at the zip path, which the history row and
			// the mail read later.
			if (exitValue && !FileHandler.deleteFile(csvFilePath))
			{
				LOGGER.log(Level.INFO, "Cant delete csvfile after creating zip : {0}", csvFilePath); // No I18N
			}
			else
			{
				exportParams.getStatusUpdator().setFilePath(targetFile);
			}
		}

		// Only scheduled exports get a history row with start time, end time and download path.
		Boolean isScheduled = exportParams.getRequest().optBoolean("IS_SCHEDULED", false);// No I18N
		if (isScheduled)
		{
			try
			{
				DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
				Row row = new Row("ELATableExportScheduleHistory");// No I18N

				row.set("EXPORT_ID", exportParams.getRequest().getLong("EXPORT_ID"));// No I18N
				row.set("EXPORT_START_TIME", exportParams.getStatusUpdator().getStartedTime());// No I18N
				row.set("EXPORT_END_TIME", System.currentTimeMillis());// NO I18N
				row.set("DOWNLOAD_PATH", exportParams.getStatusUpdator().getFilePath());// No I18N
				dataObject.addRow(row);
				PersistenceDBUtil.getPersistence().add(dataObject);
				// Mail follows the insert, so if the insert throws, no mail is sent and the result
				// becomes false.
				if (isMailNotifEnabled)
				{

					MailNotification.sendMail(exportParams, isEmptyReport);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Error occurred at reportExportCallback :{0}", e);
				result = false;
			}
		}
		// Runs whether or not the scheduled block failed, so the dynamically compiled template is
		// still removed.
		try
		{
			// Delete dynamic template
			Boolean isDynamic = (Boolean) exportParams.get("IS_DYNAMICALLY_GENERATED");
			if (isDynamic != null && isDynamic)
			{
				URL url = (URL) exportParams.get("DYNAMIC_TEMPLATE");
				File currentFile = new File(url.toURI());

				if (!FileHandler.deleteFile(currentFile))
				{
					LOGGER.log(Level.INFO, "Cant delete temporary jasper file {0}", currentFile); // No I18N
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Error occurred at reportExportCallback :{0}", e);
			result = false;
		}

		// False if either try block threw. A failed zip or a failed delete only logs and does not
		// change the result.
		return result;
	}

}
