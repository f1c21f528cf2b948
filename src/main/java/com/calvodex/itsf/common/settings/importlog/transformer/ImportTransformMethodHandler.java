/*
 * Turns raw cells of import-log table rows into display values: durations, byte sizes, dates,
 * localized status text and JSON objects for status, progress and scheduling. Each public
 * transform method receives the cell value, the whole row keyed by Column, and a conversion map
 * that supplies "conversionLocale", "clienttimezone" and the default arguments. Many methods also
 * read other cells of the same row through the static Column keys, so the row must carry those
 * columns. Status rendering goes through the two getProgressBarJSONObject overloads: the row-based
 * one pulls status, source, progress and custom message out of the row and hands them to the
 * parameter-based one. Some values need further lookups through DeviceUtil, ImportUtils,
 * ITSFFormatUtil or the import log adapter.
 */
package com.calvodex.itsf.common.settings.importlog.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public instance method shares the (value, row, conversion) signature and relies on the
 * inherited convertToDate and resolveI18N.
 */
public class ImportTransformMethodHandler extends TransformMethodHandler {

	/**
	 * Keys for reading other cells from the row map; Map.get returns null when the row lacks one
	 * of them.
	 */
	private static final Column SOURCE_ID_COLUMN = Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID");
	private static final Column IMPORT_STATUS_MSG_COLUMN = Column.getColumn("ITSImportLogConfigurations", "CUSTOM_STATUS_MSG");
	private static final Column IMPORT_STATUS_COLUMN = Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS");
	private static final Column DEVICE_ID_COLUMN = Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID");
	private static final Column IMPORT_ID_COLUMN = Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID");

	private static final Column LOG_START_TIME_COLUMN=Column.getColumn("ITSLogCollectionDetails","LOG_START_TIME");
	private static final Column LOG_END_TIME_COLUMN=Column.getColumn("ITSLogCollectionDetails","LOG_END_TIME");

	/**
	 * Null or "0" yields null; any other value must parse as a long. Units that come to zero are
	 * left out, e.g. 90061001 ms gives "1 Day(s) 1 Hr(s) 1 Min(s) 1 Sec(s) 1 ms " with a trailing
	 * space.
	 */
	public String convertMilliToTime(Object columnValue, Map<Column, Object> rowDetailsMap, Map<Object, Object> argumentsMap) {
		if(columnValue == null || columnValue.toString().equals("0")){
			return null;
		}
		long milliseconds = Long.parseLong(columnValue.toString());
		long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
		// The modulo drops the part already counted by the larger unit, so hours stay in 0..23 and
		// minutes and seconds in 0..59.
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds) % 24;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
		long mills = milliseconds % 1000;
		String runDuration = "";
		if (days > 0) {
			runDuration = days + " Day(s) ";
		}
		if (hours > 0) {
			runDuration += hours + " Hr(s) ";
		}
		if (minutes > 0) {
			runDuration += minutes + " Min(s) ";
		}
		if (seconds > 0) {
			runDuration += seconds + " Sec(s) ";
		}
		if (mills > 0) {
			runDuration += mills + " ms ";
		}
		return runDuration;
	}
	
	public String timeStampToDate(Object object, Map<Column, Object> row, Map<Object, Object> conversion) {
		if (object == null || object.toString().equals("0")) {
			return null;
		}
		// Timestamp.valueOf accepts only the JDBC form yyyy-mm-dd hh:mm:ss[.fff] and throws
		// IllegalArgumentException otherwise; its epoch millis are then formatted by
		// convertToDate.
		Timestamp timestamp = Timestamp.valueOf(object.toString());
		return TransformMethodHandler.convertToDate(timestamp.getTime(), row, conversion);
	}

	/**
	 * Uses powers of 1024 with one decimal place, e.g. 1536 gives "1.5 kB" and 5000000 gives "4.8
	 * MB"; String.format uses the default locale's decimal separator.
	 */
	public String getSize (Object value, Map<Column, Object> rowData, Map<Object, Object> conversionDetails) {
		if (value == null) {
			return null;
		}
		final int UNIT = 1024;
	    long bytes = Long.parseLong(value.toString());
	    if (bytes < UNIT){
	        return bytes + " Bytes";
	    }
	    // The exponent is floor(log base 1024 of bytes); since bytes is at least 1024 here it is
	    // at least 1, and a positive long never goes past 6, so the index into "kMGTPE" stays in
	    // range.
	    int exp = (int) (Math.log(bytes) / Math.log(UNIT));
	    char pre = ("kMGTPE").charAt(exp-1);
	    return String.format("%.1f %sB", ((double)bytes / Math.pow(UNIT, exp)), pre);
	}
	
	public Object getLogFileDirectory(Object value, Map<Column, Object> row, Map<Object, Object> conversion) {
		String importType = (String) row.get(Column.getColumn("ITSImportLogConfigurations", "IMPORT_TYPE"));
		// Local imports have no remote directory to show, and an empty value or a bare separator
		// is hidden the same way.
		if (importType.equals("LOCAL") || Strings.isNullOrEmpty(value.toString()) || ImportConstants.FILE_SEPARATORS.contains(value.toString())) {
			value = null;
		}
		return value;
	}
	
	public Object getImportProtocol(Object value, Map<Column, Object> row, Map<Object, Object> conversion) {
		String importType = (String) row.get(Column.getColumn("ITSImportLogConfigurations", "IMPORT_TYPE"));
		// The row must contain IMPORT_TYPE, since the comparison runs on it before the value is
		// checked.
		if (importType.equals("LOCAL") || Strings.isNullOrEmpty(value.toString())) {
			value = null;
		}
		return value;
	}
	
	/**
	 * The result is the same for every row: the inputs are ignored and only the fixed status key
	 * is wrapped in a response.
	 */
	public Object getReportStatus(Object object, Map<Column, Object> row, Map<Object, Object> conversion) throws JSONException {
		ResponseBuilder response = new ResponseBuilder();
		String statusMsg = "ember_import_open_report";
		response.setResponse(new JSONObject().put("STATUS_MSG", statusMsg));
		return response.getResponseJson();
	}
	
	public String getDisplayName(Object object, Map<Column, Object> row, Map<Object, Object> conversion) throws DataAccessException {
		if (object == null) {
			return null;
		}
		// The cell holds a device id; DeviceUtil loads its details and the first DISPLAY_NAME in
		// the Hosts rows is returned.
		Long deviceId = Long.parseLong(object.toString());
		String displayName = null;
		DataObject deviceDetailsDO = DeviceUtil.getDeviceDetailsDO(deviceId);
		displayName = (String) deviceDetailsDO.getFirstValue("Hosts", "DISPLAY_NAME");
		return displayName;
	}
	
	public String getAuditTableStatus(Object object, Map<Column, Object> row, Map<Object, Object> conversion) {
		Locale locale = (Locale) conversion.get("conversionLocale");
		String importStatus = null;
		// Codes are compared as strings, so the cell may hold a Long or a String. Failed and
		// not-supported share the failure text, and any other code yields null.
		if (object.toString().equals(String.valueOf(ImportStatus.SUCCESS.getStatusCode()))) {
			importStatus = resolveI18N("itsf.statuscode.displaytext.import.success", locale);
		} else if (object.toString().equals(String.valueOf(ImportStatus.FAILED.getStatusCode())) || object.toString().equals(String.valueOf(ImportStatus.IMPORT_NOT_SUPPORTED.getStatusCode()))) {
			importStatus = resolveI18N("itsf.statuscode.displaytext.import.failure", locale);
		}
		return importStatus;
	}
	
	
	public static JSONObject getProgressBarJSONObject (Object object, Locale locale, Map<Column, Object> row) throws DataAccessException, JSONException {
		Long statusId = Long.parseLong(object.toString());
		// String.valueOf turns a missing cell into "null", which NumberUtils.toLong maps to 0.
		Long sourceId = NumberUtils.toLong(String.valueOf(row.get(SOURCE_ID_COLUMN)));
		Column progressColumn = Column.getColumn("ITSImportLogDetails", "IMPORT_PROGRESS");
		Double percentage =(Double) row.get(progressColumn);
		String customStatusMsg =(String) row.get(IMPORT_STATUS_MSG_COLUMN);
		return getProgressBarJSONObject(locale, statusId, sourceId, percentage, customStatusMsg);
	}
	
	public static JSONObject getProgressBarJSONObject (Locale locale, Long statusId, Long sourceId, Double percentage, String customStatusMsg) throws DataAccessException, JSONException {
		// Defaults are a green bullet, hidden progress and no action; each status branch below
		// overrides only what it needs.
		JSONObject statusObject = new JSONObject();
		statusObject.put("ICON", "fw-icn-green-bullet-lg");
		statusObject.put("PROGRESS", new JSONObject().put("SHOW", false));
		statusObject.put("IS_ACTION", false);
		statusObject.put("STATUS_TYPE", statusId);
		if (statusId.equals(ImportStatus.IN_PROGRESS.getStatusCode()) || statusId.equals(ImportStatus.CONTINUOUS_SCANNING.getStatusCode())) {
			statusObject.put("PROGRESS", new JSONObject().put("PERCENTAGE", percentage).put("SHOW", true));
			// The percentage must be present here; intValue truncates, so 42.7 shows as "42% "
			// plus the completed text.
			statusObject.put("MESSAGE", percentage.intValue() +"% "+resolveI18N("ela.importlog.completed", locale));
		} else if (statusId.equals(ImportStatus.FAILED.getStatusCode())) {
			if (!Strings.isNullOrEmpty(customStatusMsg)) {
				// The custom status message is itself an i18n key and is resolved before it
				// becomes the tooltip.
				statusObject.put("TOOLTIP", resolveI18N(customStatusMsg, locale));
			}
			statusObject.put("MESSAGE", resolveI18N("itsf_ember_import_failure", locale));
			statusObject.put("ICON", "fw-icn-circle-red1");
		} else if (statusId.equals(ImportStatus.FORMAT_MISMATCH.getStatusCode())) {
			// Only this branch uses sourceId: it loads the mismatch details and adds the
			// "viewFormatMismatch" action with a localized details label.
			statusObject.put("FORMAT_MISMATCH_PARAMS", ImportUtils.getMisMatchFormatDetails(sourceId));
			statusObject.put("MESSAGE", resolveI18N("itsf_ember_import_format_mismatch", locale));
			statusObject.put("IS_ACTION", true);
			statusObject.put("ACTION_NAME", "viewFormatMismatch");
			statusObject.put("ACTION_KEY", resolveI18N("ads.common.text.details", locale));
			statusObject.put("ICON", "fw-icn-circle-red1");
		} else if (statusId.equals(ImportStatus.DISABLED.getStatusCode())) {
			statusObject.put("MESSAGE", resolveI18N("itsf_ember_import_disabled", locale));
			statusObject.put("ICON", "fw-icn-circle-red1");
		} else if (statusId.equals(ImportStatus.NOT_STARTED.getStatusCode()) || statusId.equals(ImportStatus.INITIAL_PROCESSING.getStatusCode())) {
			statusObject.put("MESSAGE", resolveI18N("itsf_ember_import_waiting", locale));
		} else if (statusId.equals(ImportStatus.SUCCESS.getStatusCode())) {
			statusObject.put("MESSAGE", resolveI18N("itsf_ember_import_success", locale));
		} else {
			statusObject.put("ICON", "fw-icn-circle-red1");
			// For any other code, the display-text key of the matching BaseStatusCode is resolved
			// and MessageFormat fills its {0} placeholder with "application/zip".
			statusObject.put("MESSAGE", MessageFormat.format(resolveI18N(BaseStatusCode.getBaseStatusCode(statusId).getDisplayText(), locale), "application/zip"));
		}
		return statusObject;
	}
	
	public Object getImportStatus(Object object, Map<Column, Object> row, Map<Object, Object> conversion) throws DataAccessException, JSONException {
		// A null status gives null instead of a status object.
		if (object == null) {
			return null;
		}
		Locale locale = (Locale) conversion.get("conversionLocale");
		return getProgressBarJSONObject(object, locale, row);
	}
	
	public JSONObject getFileNameJson(Object fileShareMsg, Map<Column, Object> row,
			Map<Object, Object> conversion) throws Exception {
		Long startTime = (Long) row.get(LOG_START_TIME_COLUMN);
		Long endTime = (Long) row.get(LOG_END_TIME_COLUMN);
		// A missing format id falls back to 0 before the name lookup.
		Long formatID = NumberUtils.toLong(String.valueOf(row.get(Column.getColumn("ITSImportLogConfigurations", "PARSER_FORMAT_ID"))),0L);
		Long deviceID = NumberUtils.toLong(String.valueOf(row.get(DEVICE_ID_COLUMN)),0);
		String formatName=ITSFFormatUtil.getFormatName(formatID);
		// A missing device name becomes the text "null" through String.valueOf. The time window is
		// widened by one hour on each side, e.g. a start of 7200000 becomes 3600000, and a missing
		// start or end stays null.
		JSONObject responseJson=new JSONObject().put("DEVICE_NAME", String.valueOf(row.get(Column.getColumn("Hosts", "DISPLAY_NAME"))))
		.put("DEVICE_ID", deviceID)
		.put("START_TIME_UNIX", startTime == null ? null : startTime-3600000L)
		.put("END_TIME_UNIX", endTime == null ? null : endTime+3600000L)
		.put("IS_USER_DEFINED",ITSFFormatUtil.isUserDefined(formatID))
		.put("FORMAT_NAME",formatName);	
		ResponseBuilder responseBuilder = new ResponseBuilder();
		responseBuilder.setResponse(responseJson);
		// FILE_NAME is put on the object returned by getResponseJson, next to the wrapped
		// response.
		return responseBuilder.getResponseJson().put("FILE_NAME", fileShareMsg);
	}

	public String getLogFormatName(Object object, Map<Column, Object> row, Map<Object, Object> conversion) throws DataAccessException {
		Locale locale = (Locale) conversion.get("conversionLocale");
		// "-" is shown when there is no format id or the row's IMPORT_STATUS is in the excluded
		// set.
		if (object == null || (!canShowFormatName((Long) row.get(IMPORT_STATUS_COLUMN)))) {
			return "-";
		} else {
			long formatId = Long.parseLong(object.toString());
			// A format id of -1 means the format is not resolved yet, so a localized placeholder
			// is shown instead of a description.
			if(formatId==-1){
				return resolveI18N("itsf.import.yet_to_resolve",locale);
			}else{
				return ITSFFormatUtil.getFormatDesc(Long.parseLong(object.toString()));
			}
		}
	}
	
	
	// Import status codes for which no format name is shown
	private boolean canShowFormatName(Long statusId) {
		boolean canShow = true;
		// Long.equals with boxed long literals compares values, so a Long status from the row
		// matches these codes.
		if (statusId.equals(1200014L) || statusId.equals(1200015L) || statusId.equals(1200018L)) {
			canShow = false;
		} 
		return canShow;
	}

	public Object getImportInterval(Object intervalCode, Map<Column, Object> row, Map<Object, Object> conversion) throws Exception {
		
		// Builds {"sourceId", "msg"}; when IMPORT_ID is absent, msg holds only the localized
		// import prefix.
		Long sourceId = NumberUtils.toLong(String.valueOf(row.get(SOURCE_ID_COLUMN)));
		
		Locale locale = (Locale) conversion.get("conversionLocale");
		JSONObject returnObject = new JSONObject();
		returnObject.put("sourceId", sourceId);
		StringBuilder stringBuilder = new StringBuilder(resolveI18N("itsf.import.Import", locale)+" ");
		Long importId = (Long) row.get(IMPORT_ID_COLUMN);
		if (importId != null) {
			
			JSONObject intervalJsonObject = ImportUtils.getScheduleDetails(importId, (TimeZone) conversion.get("clienttimezone"));
			
			
			// Schedule details come back in the client's time zone; a disabled schedule reads as a
			// one-time import.
			if (intervalJsonObject.optBoolean("IS_SCHEDULE_DISABLED")) {
				stringBuilder.append(resolveI18N("itsf.import.only_once", locale));
			} else {
				// optLong gives 0 when EVERY_MINUTES is absent, so 30 gives the prefix, "30" and
				// the minutes text.
				Long min = intervalJsonObject.optLong("EVERY_MINUTES");
				stringBuilder.append(min).append(" ").append(resolveI18N("itsf.import.minutes", locale));
			}
		}
		return returnObject.put("msg", stringBuilder.toString());
	}
	
	public String getNextScheduledTime(Object intervalCode, Map<Column, Object> row, Map<Object, Object> conversion) throws Exception {
		// The schedule id column is not fixed here: it is the first column in the conversion's
		// DEFAULT_ARGS.
		Column[] defaultArgs = (Column[]) conversion.get(ConversionConstants.DEFAULT_ARGS);
		Column scheduleColumn = defaultArgs[0];
		Long scheduleID = (Long)row.get(scheduleColumn);
		
		// A schedule id of -1 means there is no schedule and yields null; the Long is unboxed for
		// this comparison.
		if(scheduleID != -1){
			Long nextScheduleTime = ImportLogAdapterHandler.getImportLogAdapter().getNextScheduleTime(scheduleID);
			
			if(nextScheduleTime > System.currentTimeMillis()){
				// A future time is formatted unchanged; no row is passed to convertToDate, only
				// the conversion map.
				return TransformMethodHandler.convertToDate(nextScheduleTime, null, conversion);
			}
			else{
				//Scheduled time already passed: show it shifted by 10 minutes
				return TransformMethodHandler.convertToDate(nextScheduleTime + 10*60*1000, null, conversion);
			}
		}
		return null;
	}

}
