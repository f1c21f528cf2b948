/*
 * Defines the shared constants for collecting and uploading server logs: status words, message
 * keys, audit table name, the directory paths built from the server.home system property, and the
 * allowed file extensions. Its helpers turn a range choice into a "start end" pair of date values,
 * decide whether a log file's name-embedded date falls in that range, and map numeric logger
 * choices to category names. The numbered category list is built when the class loads, and
 * getSelectedLoggers reads that same shared array, so the numbers a caller passes must match its
 * keys. Offline mode can also push a status line to the LogsUploadGUI scanner label.
 */
package com.calvodex.adssp.server.support.utils;

import com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil;
import com.calvodex.adssp.server.support.logsupload.offlinemode.LogsUploadGUI;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsUploadUtil
{

	/**
	 * Filled at class load by getLoggers, which also assigns this field itself; getSelectedLoggers
	 * reads it by array position, so the position and the string key of each entry must stay
	 * equal.
	 */
	public static JSONArray loggersListOption = getLoggers();

	public static final String DB_AND_SERVICE = "DB and Service Logs";
	public static final String ALL_LOGS = "All Logs";
	public static final String APPLICATION_LOGS = "Application Logs";
	public static final String UPGRADE_LOGS = "Upgrade Logs";
	public static final String ACCESS_LOG = "AccessLog";
	public static final String OTHER_LOGS = "Others";

	public static final String README_URL = "README_URL";
	public static final String ESTATUS = "eSTATUS";
	public static final String SSTATUS = "sSTATUS";
	public static final String USER_CONSENT = "USER_CONSENT";
	public static final String FROM_ADDRESS = "FROM_ADDRESS";
	public static final String MAIL_CONTENT = "MAIL_CONTENT";
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String SELECTED_LOGGERS = "SELECTED_LOGGERS";
	public static final String TICKET_ID = "TICKET_ID";

	public static final String UPLOADED_FILE_NAME = "fileName";
	public static final String UPDATEMANAGER_LOG_PREFIX = "updatemanager";
	public static final String ERROR_WRITING_FILE = "adssp.support.error_writing_file";
		
	/**
	 * "wrapper" is listed here and in dbAndServiceLogs, so a wrapper file matches both categories.
	 */
	public static List<String> applicationLoggers = Arrays.asList("serverOut", "NativeLog", "ADMangLog", "catalina", "idmflog", "loadbalancerlogs", "ADSAgentInstall", "ADSyncLog", "adslog", "wrapper");
	public static List<String> dbAndServiceLogs = Arrays.asList("backup", "stop", "restore", "reinit", "wrapper", "start", "init");

	public static final String ERROR_GETTING_LOGGERSLIST = "adssp.support.error_getting_loggerslist";
	public static final String INVALID_DATA = "adssp.support.wrong_file";
	public static final String NO_LOG_FOUND = "adssp.support.no_log_found";
	public static final String UPLOAD_LOG_SUCCESS = "adssp.support.upload_log_success";
	public static final String ZIP_GEN_FAILED = "adssp.support.zip_gen_failed";
	public static final String COULD_NOT_UPLOAD = "adssp.support.could_not_upload";
	public static final String PERMISSION_DENIED = "adssp.support.permission_denied";
	public static final String UPLOAD_RUNNING_ALREADY = "adssp.support.upload_process_initiated_already";
	public static final String UPLOADING_ON_ANOTHER_SESSION = "adssp.support.upload_process_running_on_another_session";

	public static final String SEPARATOR = ":";

	public static final String COMPRESSING_STATUS = "compressing";
	public static final String UPLOADING_STATUS = "uploading";
	public static final String INITIALIZING_STATUS = "initializing";
	public static final String COMPLETED_STATUS = "completed";
	public static final String AUDIT_TABLE_NAME = "SSPLogsUploadAudit";


	public static final boolean ONLINE_MODE = true;
	public static final boolean OFFLINE_MODE = false;

	/**
	 * Parsed once at class load; if the build number string is not a plain integer,
	 * Integer.parseInt throws and the class fails to initialise.
	 */
	public static int cBUILD_NUMBER = Integer.parseInt(RoboUpdateProcessUtil.getBuildNumber());

	/**
	 * Every path below is concatenated from this value at class load; if the property is not set,
	 * getProperty returns null and the paths begin with the text "null".
	 */
	public static final String SERVER_HOME = System.getProperty("server.home");
	public static final String LOG_DIR = SERVER_HOME + File.separator + "logs";
	public static final String BIN_DIR = SERVER_HOME + File.separator + "bin";
	public static final String CONF_DIR = SERVER_HOME + File.separator + "conf";
	public static final String ARCHIVE_DIR = LOG_DIR + File.separator + "archive";
	public static final String TEMP_PATH = SERVER_HOME + File.separator + "temp";
	public static final String CUSTOMER_CONFIG_FILE = CONF_DIR + File.separator + "customer-config.xml";

	public static String dbBonitasUrl = null;
	public static String dbSupportMail = null;
	public static boolean removeSupportFile = false;


	static String extensions[] =
	{ "txt", "zip", "ezip","log", "xml", "bak" };

	public static final ArrayList<String> SELECTED_EXTENSIONS = new ArrayList<>(Arrays.asList(extensions));
	public static final String ACCESS_LOG_PREFIX = "access_log_";
	public static final String DB_PATH = SERVER_HOME + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_log";

	/**
	 * Maps a range choice to "start end" with both parts from TimeZoneUtil.getDateLong on UTC
	 * calendars: 0 today, 1 yesterday, 2 six days back to today, 3 one month back plus two days to
	 * today, 4 first of this month to today, 5 the whole previous month, 6 end today with start 0,
	 * any other index "0 0". Case 4 on the 15th adds 15+1-30 = -14, landing on the 1st. Case 5 on
	 * the 15th first adds -15, reaching the previous month's last day (end); if that is the 30th
	 * it then adds 30+1-60 = -29, reaching that month's 1st (start).
	 */
	public static String getStartAndEndTime(int index)
	{
		long startDate = 0l, endDate = 0l;
		Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calendarEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		switch (index)
		{
		case 0:
			startDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			endDate = startDate;
			break;
		case 1:
			calendarStart.add(Calendar.DATE, -1);
			startDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			endDate = startDate;
			break;
		case 2:
			calendarStart.add(Calendar.DATE, -6);
			startDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			endDate = TimeZoneUtil.getDateLong(calendarEnd.getTime().getTime());
			break;
		case 3:
			calendarStart.add(Calendar.MONTH, -1);
			calendarStart.add(Calendar.DATE, 2);
			startDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			endDate = TimeZoneUtil.getDateLong(calendarEnd.getTime().getTime());
			break;
		case 4:
			int currDate = calendarStart.get(Calendar.DATE);
			calendarStart.add(Calendar.DATE, (currDate + 1 - (currDate * 2)));
			startDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			endDate = TimeZoneUtil.getDateLong(calendarEnd.getTime().getTime());
			break;
		case 5:
			currDate = calendarStart.get(Calendar.DATE);
			calendarStart.add(Calendar.DATE, (currDate - (currDate * 2)));
			endDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			int lastDate = calendarStart.get(Calendar.DATE);
			calendarStart.add(Calendar.DATE, (lastDate + 1 - (lastDate * 2)));
			startDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
			break;
		case 6:
			// Falls through into default, which only breaks, so startDate stays 0.
			endDate = TimeZoneUtil.getDateLong(calendarStart.getTime().getTime());
		default:
			break;
		}
		return startDate + " " + endDate;
	}

	/**
	 * Returns true when no date can be read, because the exception path accepts the file; returns
	 * false when any of the three values is 0, so a range from index 6 or an unknown index rejects
	 * every dated file; otherwise it checks the date inclusively against both ends.
	 */
	public static boolean isAllowedFromDateFilter(String fileName, long startDate, long endDate)
	{
		
		long currentDateLong = 0l; 
		try 
		{
			// A name without a date gives null from getDateFromLoggerFileName; if getTime throws
			// on it, the file is accepted by the catch below.
			currentDateLong = TimeZoneUtil.getTime(getDateFromLoggerFileName(fileName));
		} 
		catch (Exception exc) 
		{
			return true; // No Date extracted
		}
		if (currentDateLong == 0l || startDate == 0l || endDate == 0l)
		{
			return false;
		}
		return (currentDateLong >= startDate && currentDateLong <= endDate);
	}

	public static void changeGUIScannerStatus(String status)
	{
		LogsUploadGUI.scanningText.setText(status);
	}

	public static String getDateFromLoggerFileName(String fileName)
	{
		// Both .+ parts must match at least one character, so a name ending right after the date
		// does not match; the first .+ is greedy, so when several "_YYYY-MM-DD" parts occur, the
		// last one that still has a character after it is captured.
		String datePattern = ".+\\_(\\d{4}-\\d{2}-\\d{2}).+";
		Pattern pattern = Pattern.compile(datePattern);
		Matcher matcher = pattern.matcher(fileName);

		if (!matcher.matches())
		{
			return null;
		}

		return matcher.group(1);
	}

	/**
	 * Rebuilds the list on every call and replaces the shared field; each entry is a one-key
	 * object whose key is its own index as a string.
	 */
	public static JSONArray getLoggers()
	{
		loggersListOption = new JSONArray();
		loggersListOption.put(new JSONObject().put("0", ALL_LOGS));
		loggersListOption.put(new JSONObject().put("1", APPLICATION_LOGS));
		loggersListOption.put(new JSONObject().put("2", UPGRADE_LOGS));
		loggersListOption.put(new JSONObject().put("3", DB_AND_SERVICE));
		loggersListOption.put(new JSONObject().put("4", ACCESS_LOG));
		loggersListOption.put(new JSONObject().put("5", OTHER_LOGS));

		return loggersListOption;
	}

	public static JSONArray getSelectedLoggers(JSONArray loggersList)
	{
		JSONArray selectedList = new JSONArray();
		for (Object listIndex : loggersList)
		{
			// Each element is cast from Object to int, which unboxes an Integer; it is used both
			// as the array position and, as a string, as the key in that entry. Input [1, 3] gives
			// ["Application Logs", "DB and Service Logs"].
			selectedList.put(loggersListOption.getJSONObject((int) listIndex).getString(String.valueOf(listIndex)));
		}
		return selectedList;
	}

}
