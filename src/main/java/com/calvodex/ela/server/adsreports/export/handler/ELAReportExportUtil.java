/*
 * Builds the on-disk paths for scheduled report exports, copies exported files to a save folder,
 * emails export results, and reads the working-hour and weekday filters stored for a schedule.
 * sendMail assembles mail properties from an export-details JSON and calls getMailMessage for the
 * HTML body, which reads the same USER_ID, IS_EMPTY_REPORT, EXPORTED_REPORTS, TIME_ZONE, DATE and
 * EXPORT_START_TIME fields. The attachment decision and the attachment or save-location wording
 * both depend on the EC_Attachment system property, which defaults to true. getTimeRangeFilters
 * loads a schedule's ADDITIONAL_PARAMS and hands hour parsing to getWorkingTimeRange.
 */
package com.calvodex.ela.server.adsreports.export.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.export.utils.ExportUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAReportExportUtil {

	/**
	 * Shared formatter for the timestamp suffix of export zip names, giving year, month, day,
	 * hour, minute and second joined by underscores so names sort by time.
	 */
	private static DateFormat exportNamedateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	
	private static final Logger LOGGER = Logger.getLogger(ELAReportExportUtil.class.getName());
	
	/**
	 * Root folder for scheduled exports: the ReportExportPath property if set, else server.home
	 * plus ReportHistory, in both cases followed by ScheduledReports and a trailing separator.
	 */
	public static String getReportExportLocation() {
		return System.getProperty("ReportExportPath", System.getProperty("server.home") + File.separator + "ReportHistory") + File.separator + "ScheduledReports" + File.separator;
	}
	
	/**
	 * Builds a zip path inside a per-schedule subfolder, creating that folder first; for example
	 * scheduleId 7 and display name Daily give <root>7/Daily_<stamp>.zip, so two calls within the
	 * same second yield the same path.
	 */
	public static String getReportExportLocation(Long scheduleId, Object schedule_display_name) throws Exception {
		String path = getReportExportLocation()+scheduleId+File.separator;
		File file = new File(path);
		if(!file.exists()) {
			file.mkdirs();
		}
		String finalPath = path + schedule_display_name + "_" + exportNamedateFormat.format(new Date(System.currentTimeMillis())) +".zip";
		// The path is returned only when SecurityFileUtil.isFilePathMatched accepts it against the
		// schedule folder; otherwise the status code is thrown.
		if(SecurityFileUtil.isFilePathMatched(finalPath, new String[]{ path }))
			  return finalPath;
		  else
		      throw BaseStatusCode.getBaseStatusCode(12161L);
	}
	
	
	/**
	 * Sends at most one mail, to EMAIL_ADDRESS; a missing or empty address sends nothing. Send
	 * failures are logged and swallowed, so callers never see them.
	 */
	public static void sendMail(JSONObject exportDetails, ArrayList<String> attachfiles) throws Exception {
		boolean isEmptyReports = exportDetails.getBoolean("IS_EMPTY_REPORT");
		LOGGER.log(Level.INFO, "Empty Reports mailing option :: {0}", System.getProperty("EMPTY_REPORT_MAIL_OPTIONS"));
		LOGGER.log(Level.INFO, "Mail attachment option (EC_Attachment) :: {0}", System.getProperty("EC_Attachment"));
		// Proceeds unless skipping empty-report mail is enabled and this export is empty.
		if (!ExportUtil.isSkipEmptyReportMail() || !isEmptyReports) {
			String toEmailAddress = exportDetails.optString("EMAIL_ADDRESS", null);
			
			ADSResourceBundle i18n = I18N.getInstance().getBundle(exportDetails.getLong("USER_ID"));
			
			if(toEmailAddress != null && toEmailAddress.length() > 0) {
				
				String emailSubject = exportDetails.getString("EMAIL_SUBJECT");
				// A blank subject falls back to the user's localized default.
				if (emailSubject == null || emailSubject.equals("")) {
					emailSubject = i18n.getString("reportmail.Subject");
				}
				
				JSONObject mailProperties = new JSONObject();
				mailProperties.put("TO_ADDRESSES", toEmailAddress);
				mailProperties.put("SUBJECT", emailSubject);
				String isMailAttached = System.getProperty("EC_Attachment","true");
				// Attaches only when EC_Attachment is true and the report is non-empty or empty
				// reports are set to carry attachments; only the first path in attachfiles is
				// used, so the list needs an entry on this branch, and it is split into a file
				// name and a directory with a trailing separator.
				if ("true".equals(isMailAttached) && (!isEmptyReports || ExportUtil.isEmptyReportMailAttached())) {
					String file = attachfiles.get(0);
					String fileName = file.substring((file.lastIndexOf(File.separator) + 1));
					mailProperties.put("FILE_NAME", fileName);
					mailProperties.put("DIRECTORY_PATH", FilenameUtils.getFullPathNoEndSeparator(file) + File.separator);
					mailProperties.put("ATTACHMENT_TYPE", "FILE");
				}
				// The body is built after SUBJECT is stored because getMailMessage quotes it in
				// the opening line.
				mailProperties.put("MESSAGE", getMailMessage(exportDetails, attachfiles, mailProperties));
				mailProperties.put("ENABLE_HTML_FORMAT", true);
				try {
					MailAction.sendMail(mailProperties);
					LOGGER.log(Level.INFO, "Mail sent successfully");
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while sending Mail");
				}
			}

		}
	}
	
	/**
	 * Returns an HTML body: greeting, a status line (problem text when no file was exported,
	 * otherwise attachment or save-location wording), then schedule name, generation time, covered
	 * range and the comma-joined report list.
	 */
	private static String getMailMessage(JSONObject exportDetails, ArrayList<String> files,JSONObject mailProperties) throws Exception {
		ADSResourceBundle i18n = I18N.getInstance().getBundle(exportDetails.getLong("USER_ID"));
		String dear = i18n.getString("reportmail.Dear");
		String resultOf = i18n.getString("reportmail.resultof");
		String gEngine = i18n.getString("reportmail.GE");
		String fileAttach = i18n.getString("reportmail.fileattach");
		String saveLoc = i18n.getString("reportmail.saveLoc");
		String rDetails = i18n.getString("reportmail.RD");
		String rName = i18n.getString("pdfHome_ReportName");
		String genTime = i18n.getString("reportmail.GT");
		String fromTime = i18n.getString("AddSchedule.FromTime");
		String toTime = i18n.getString("WebPage.ToTime");
		String rCycle = i18n.getString("reportmail.RC");
		String rIncluded = i18n.getString("viewAppReport.ReportsIncluded");

		StringBuilder messageB = new StringBuilder();
		StringBuilder messageC = new StringBuilder();
		StringBuilder messageD = new StringBuilder();
		StringBuilder comMessage = new StringBuilder();

		StringBuilder messageA = new StringBuilder();
		messageA.append(dear).append(" ").append(TechnicianUtil.getUserName(exportDetails.getLong("USER_ID"))).append(", <br/><br/> ");
		messageA.append(resultOf).append(" ").append(mailProperties.get("SUBJECT")).append(" ").append(gEngine);

		messageB.append(messageA);
		// No exported file means there is no name to show
		String fileName = files.isEmpty() ? "" : files.get(0).substring((files.get(0).lastIndexOf(File.separator) + 1));
		

		// Holds the file name and closing bracket, appended after an opening bracket in both
		// branches below.
		comMessage.append(fileName);
		comMessage.append("]");
		String isMailAttachment = System.getProperty("EC_Attachment", "true");
		boolean isEmptyReports = exportDetails.getBoolean("IS_EMPTY_REPORT");
		if (files.isEmpty()) {
			messageB.append(" <br/>").append(i18n.getString("Gen.Report.Problem1")).append(".[");
			messageB.append(comMessage.toString());
			messageB.append(" <br/><br/>").append(i18n.getString("Gen.Report.Problem2")).append(":");
		}
		else {
			if (isEmptyReports) messageB.append("<br/>").append(i18n.getString("ela.exportmail.body.empty_report"));
			// Mirrors the attachment condition in sendMail so the wording matches what was
			// attached.
			if (!isEmptyReports || ExportUtil.isEmptyReportMailAttached()) {
				messageB.append("<br/> [");
				messageB.append(comMessage.toString());
				if ("true".equals(isMailAttachment)) {
					messageB.append(" "+fileAttach);
				} else {
					messageB.append(" "+saveLoc);
					messageB.append(" : "+fileName);
				}
			}

			messageB.append(" <br/><br/>").append(rDetails);

		}

		JSONArray exportedReports = exportDetails.getJSONArray("EXPORTED_REPORTS");
		StringBuilder reports = null;
		// Joins report names with commas, for example A and B give "A, B".
		for (int i = 0; i < exportedReports.length(); i++) {
			if (reports == null) {
				reports = new StringBuilder(exportedReports.getString(i));
			}
			else {
				reports.append(", ").append(exportedReports.getString(i));
			}
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
		// All times are formatted in the schedule's TIME_ZONE using the display pattern from
		// DateFormatUtil.
		dateFormat.setTimeZone(TimeZone.getTimeZone(exportDetails.getString("TIME_ZONE")));
		String tabSpace = "&nbsp;&nbsp;&nbsp;&nbsp;";
		messageC.append("<br/><br/> ").append(rName).append(": " + tabSpace);
		messageC.append(exportDetails.get("SCHEDULE_DISPLAY_NAME"));
		messageC.append("<br/> ").append(genTime).append(": " + tabSpace);
		messageC.append(dateFormat.format(exportDetails.get("EXPORT_START_TIME")));

		messageC.append("<br/> ").append(fromTime).append(": " + tabSpace);
		JSONObject dateJson = exportDetails.getJSONObject("DATE");
		messageC.append(dateFormat.format(dateJson.get("startTime")));
		messageC.append("<br/> ").append(toTime).append(": " + tabSpace);
		messageC.append(dateFormat.format(dateJson.get("endTime")));

		messageC.append("<br/> <br/> ").append(rIncluded).append(" :-<br/>");
		messageC.append(reports);

		messageD.append(messageB);
		messageD.append(messageC);

		return messageD.toString();
	}
	

	
	/**
	 * Copies each file into <save root>/<scheduleName>, keeping its file name; the save root is
	 * EC_reportSavePath, or server.home/reports when that property is unset or is the literal
	 * reports.
	 */
	public static void saveReport(String scheduleName, ArrayList<String> attachfiles) throws IOException, BaseStatusCode {
		String defaultLocation = System.getProperty("server.home") + File.separator + "reports";
		String path = System.getProperty("EC_reportSavePath", defaultLocation);
		if ("reports".equals(path)) {
			path = defaultLocation;
		}
		String finalPath = path + File.separator + scheduleName;
		// Refuses to write when the schedule folder is not accepted as matching the save root,
		// throwing the same status code as getReportExportLocation.
		if (SecurityFileUtil.isFilePathMatched(finalPath, new String[]{ path })) {
			File file = new File(finalPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			for (int i = 0; i < attachfiles.size(); i++) {
				String oldURL = attachfiles.get(i);
				String fileName = oldURL.substring((oldURL.lastIndexOf(File.separator) + 1));
				FileUtils.copyFile(new File(oldURL), new File(finalPath + File.separator + fileName));
			}
		} else {
			throw BaseStatusCode.getBaseStatusCode(12161L);
		}
		
	}

	
	/**
	 * Returns workingTimeRange (possibly null) and workingDayRange (the DAYS_OF_WEEK strings, or
	 * null when absent), read from the ADDITIONAL_PARAMS JSON of the first
	 * ExportScheduleConfigurations row matching the schedule.
	 */
	public static JSONObject getTimeRangeFilters(Long scheduleId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, 0);
		JSONObject filters = new JSONObject();
		String additionalParams = (String)PersistenceDBUtil.getPersistenceLite().get("ExportScheduleConfigurations", criteria).getFirstValue("ExportScheduleConfigurations", "ADDITIONAL_PARAMS");
		JSONObject additionalParamsJson = new JSONObject(additionalParams);
		String workingTimeRange = getWorkingTimeRange(additionalParamsJson);
		String[] work_dayRange = null;
		if(additionalParamsJson.has("DAYS_OF_WEEK")) 
		{
			JSONArray daysOfWeekJSONArray = additionalParamsJson.getJSONArray("DAYS_OF_WEEK");
			work_dayRange = JSONUtil.getStringArray(daysOfWeekJSONArray);
		}
		filters.put("workingTimeRange",workingTimeRange);
		filters.put("workingDayRange", work_dayRange);
		return filters;
	}


	/**
	 * HOUR_RANGE_TYPE 1 and 2 give the comma-joined work or non-work hour lists, and 3 gives
	 * START_TIME-END_TIME, for example 9 and 17 give 9-17 while missing values give 0-0; an absent
	 * or other type returns null.
	 */
	public static String getWorkingTimeRange(JSONObject additionalParamsJSON) throws NumberFormatException, JSONException {
		String work_timeRange = null;
		if(additionalParamsJSON.has("HOUR_RANGE_TYPE")) 
		{
			// Going through String.valueOf accepts both numeric and string JSON values;
			// non-numeric text throws NumberFormatException.
			int hourType = Integer.parseInt(String.valueOf(additionalParamsJSON.get("HOUR_RANGE_TYPE")));
			if(hourType == 1) {
				work_timeRange = StringUtils.join(DepartmentUtil.getWorkHourList(), ",");
			}
			else if(hourType == 2) {
				work_timeRange = StringUtils.join(DepartmentUtil.getNonWorkHourList(), ",");
			}
			else if(hourType == 3 ) 
			{

				long startHour = additionalParamsJSON.optLong("START_TIME");
				long endHour = additionalParamsJSON.optLong("END_TIME");
				work_timeRange = startHour+"-"+endHour;
			}
			
		}
		return work_timeRange;
	}
}
