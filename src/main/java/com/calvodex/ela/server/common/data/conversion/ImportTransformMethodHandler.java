/*
 * Turns raw column values from import-log list rows into display strings or JSON objects:
 * durations, sizes, dates, format names, device names, schedule text, report links and
 * progress-bar status. Every public transform takes the cell value, the whole row as a map from
 * Column to value, and the transform arguments, and reads sibling columns from the row through the
 * static Column constants below. Text comes from the product resource bundle, either through
 * resolveI18N with no locale or through ProductBundle and ResponseBuilder with the
 * "conversionLocale" argument. getImportStatus hands the numeric status to the private
 * getProgressBarJSONObject, which picks a ProgressbarTransformUtil builder by status id.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.adventnet.ds.query.Column;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.data.conversion.util.ProgressbarTransformUtil;
import com.calvodex.ela.server.common.ember.transformer.config.TransformMethodHandler;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains transform methods specific to the import log listViews
 *
 */
public class ImportTransformMethodHandler {

    /**
     * Row columns read by the transforms, so each row must carry these columns for the lookups to
     * find values.
     */
    private static final Column FORMAT_ID_COLUMN = Column.getColumn("ELAImportLogConfigurations", "FORMAT_LOCALE_MAP_ID");
    private static final Column DEVICE_ID_COLUMN = Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID");

    private static final Column LOG_START_TIME_COLUMN = Column.getColumn("ELAImportLogAudit", "LOG_START_TIME");
    private static final Column LOG_END_TIME_COLUMN = Column.getColumn("ELAImportLogAudit", "LOG_END_TIME");

    private static final Column IMPORT_STATUS_MSG_COLUMN = Column.getColumn("ELAImportLogConfigurations", "CUSTOM_STATUS_MSG");
    private static final Column IMPORT_ID_COLUMN = Column.getColumn("ELAImportLogConfigurations", "IMPORT_ID", "IMPORT_ID_PK");
    private static final Column APP_ID_COLUMN = Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID_PK");
    /**
     * The literal "00:00" in the pattern drops minutes and seconds, so every formatted time is cut
     * to the start of its hour; getFileNameJson sets its time zone on each call.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
    private static final Column SOURCE_ID_COLUMN = Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID");
    /**
     * Indexed by DAY_OF_WEEK minus one in getImportInterval, so day 1 maps to the Sunday key and
     * day 7 to the Saturday key.
     */
    private static final List<String> DAY_LIST = Arrays.asList("ela.importlog.sunday",
                                                                "ela.importlog.monday",
                                                                "ela.importlog.tuesday",
                                                                "ela.importlog.wednesday",
                                                                "ela.importlog.thursday",
                                                                "ela.importlog.friday",
                                                                "ela.importlog.saturday");
    private static final Column FILENAME_COLUMN = Column.getColumn("ELAImportSourceConfigurations", "FILE_NAME");
    private static final Logger LOGGER = Logger.getLogger(ImportTransformMethodHandler.class.getName());

    /**
     * Convert Milli seconds to Day,Hour,Minute,Seconds,Milliseconds
     * @param value
     * @param viewableData
     * @param transformArgs
     * @return
     */
    public String convertMilliToTime(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {
        // Null and the exact string "0" both give null rather than an empty duration.
        if(value != null && !value.toString().equals("0")){
            Long millis;
            try{
                millis = Long.parseLong(value.toString());
            }
            catch (NumberFormatException e){
                // A value that is not a whole number is shown as a dash instead of throwing.
                return "-";
            }
            // Each unit is the remainder after the larger units; for example 90061001 ms gives "1
            // Day(s) 1 Hr(s) 1 Min(s) 1 Sec(s) 1 ms " with a trailing space, and 1000 gives just
            // "1 Sec(s) ".
            long days = TimeUnit.MILLISECONDS.toDays(millis);
            long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
            long milliseconds = millis%1000;
            // Zero units are skipped, so a negative input, whose remainders are all negative,
            // returns an empty string.
            String result = "";
            if(days>0) result = result+days+" Day(s) ";
            if(hours>0) result = result+hours+" Hr(s) ";
            if(minutes>0) result = result+minutes+" Min(s) ";
            if(seconds>0) result = result+seconds+" Sec(s) ";
            if(milliseconds>0) result = result+milliseconds+" ms ";
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Convert timeStamp to date
     * @param value
     * @param viewableData
     * @param transformArgs
     * @return
     */
    public String timeStampToDate(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {
        // The value's string must be in java.sql.Timestamp format (yyyy-mm-dd hh:mm:ss with
        // optional fraction), or Timestamp.valueOf throws IllegalArgumentException.
        if(value != null && !value.toString().equals("0")){
            Timestamp ts = Timestamp.valueOf(value.toString());
            // Formatting is done by TransformMethodHandler.convertToDate on the epoch
            // milliseconds, with the same row and arguments passed through.
            return new TransformMethodHandler().convertToDate(ts.getTime(), viewableData, transformArgs);
        }
        else {
            return null;
        }
    }

    /**
     * Get Log Format name
     * @param value
     * @param viewableData
     * @param transformArgs
     * @return
     * @throws DataAccessException
     */
    public String getLogFormatName(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) throws DataAccessException {
        if (value == null) {
            return null;
        }
        Long formatId = Long.parseLong(value.toString());
        // A format id of -1 means the format has not been worked out yet, and this check runs
        // before the file name is read.
        if (formatId == -1L) {
            return "Yet to resolve";
        }

        // check file name if windows evtx
        String fileName = (String)viewableData.get(FILENAME_COLUMN);
        // A .evt or .evtx file name wins over the stored format id, so such files always show as
        // Windows Event Log; the row must hold a file name because it is lowercased here.
        if(fileName.toLowerCase().endsWith(".evtx") || fileName.toLowerCase().endsWith(".evt")) {
            return "Windows Event Log";
        }
        return FormatUtil.getFormatDesc(Long.parseLong(value.toString()));
    }

    /**
     * get size of importing file
     * @param value
     * @param viewableData
     * @param transformArgs
     * @return
     */
    public String getSize(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {
        if(value == null){
            return null;
        }
        // Binary units: exp is the floor of log base 1024, picking the prefix from "kMGTPE"; 1536
        // bytes gives exp 1 and "1.5 kB", 1048576 gives exp 2 and "1.0 MB".
        int unit = 1024;
        Long bytes = Long.parseLong(value.toString());
        if (bytes < unit) return bytes + " Bytes";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = ("kMGTPE").charAt(exp-1);
        // String.format uses the default locale, so the decimal separator follows the JVM locale.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp),  pre);
    }

    /**
     * Returns the directory value only when the id in the first DEFAULT_ARGS column is not -1 and
     * the value's text is non-empty; otherwise null hides it. The value must be non-null because
     * its toString is called.
     */
    public Object getLogFileDirectory(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {
        Column[] defaultArgs = (Column[]) transformArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long exportId = (Long) viewableData.get(defaultArgs[0]);
        if (exportId != -1L && !Strings.isNullOrEmpty(value.toString()))
            return value;
        else
            return null;
    }

    /**
     * Same rule as getLogFileDirectory, plus the boolean in the second DEFAULT_ARGS column must be
     * false; a missing boolean there fails on unboxing.
     */
    public Object getImportProtocol(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {
        Column[] defaultArgs = (Column[]) transformArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long exportId = (Long) viewableData.get(defaultArgs[0]);
        boolean isLinuxShare = (boolean) viewableData.get(defaultArgs[1]);
        if (exportId != -1L && isLinuxShare == false && !Strings.isNullOrEmpty(value.toString()))
            return value;
        else
            return null;
    }
    /**
     * Builds the progress-bar object for a numeric import status and tags it with the raw status
     * as STATUS_TYPE; when the builder returns null, null is passed through.
     */
    public Object getImportStatus(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {

        if (value == null) {
            return null;
        }

        Locale locale = (Locale) transformArgs.get("conversionLocale");

        JSONObject progressBarObject = getProgressBarJSONObject(value, locale,viewableData);
        try {
            if(progressBarObject!=null) {
                progressBarObject.put("STATUS_TYPE",value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return progressBarObject;
    }

    /**
     * Only the nullness of the value matters: null means a one-time import, otherwise the schedule
     * is loaded from ImportUtils by the row's import id and rendered as text. The result always
     * carries sourceId, which is 0 when the row has no parseable source id, since
     * NumberUtils.toLong turns "null" into 0.
     */
    public Object getImportInterval(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) throws JSONException, BaseStatusCode {

        Long sourceId = NumberUtils.toLong(String.valueOf(viewableData.get(SOURCE_ID_COLUMN)));
        JSONObject returnObject = new JSONObject();
        returnObject.put("sourceId", sourceId);
        if(value == null) {
            return returnObject.put("msg",resolveI18N("ela.importlog.one_time_import"));
        }

        // The text always starts with the localized "Import" word and a space; if no branch
        // matches or an exception is caught, only that prefix is returned as msg.
        StringBuilder stringBuilder = new StringBuilder(resolveI18N("ela.importlog.Import") + " ");
        try {
            Long importId = (Long) viewableData.get(IMPORT_ID_COLUMN);
            if (importId != null) {
                JSONObject intervalJsonObject = ImportUtils.getIntervalJSON(importId);
                ScheduleUtil.Frequency frequency = ScheduleUtil.Frequency.getFrequency(intervalJsonObject.getInt("FREQUENCY"));
                // An EVERY schedule whose EVERY_MINUTES is -1 is treated the same as a ONCE
                // schedule.
                if (frequency == ScheduleUtil.Frequency.ONCE || (frequency == ScheduleUtil.Frequency.EVERY && intervalJsonObject.getLong("EVERY_MINUTES") == -1L)) {
                    stringBuilder.append(resolveI18N("ela.importlog.only_once"));
                } else if (frequency == ScheduleUtil.Frequency.EVERY) {
                    stringBuilder.append(resolveI18N("ela.importlog.every")).append(" ");
                    // Hours and minutes are each added only when positive, so an interval with
                    // both set to 0 leaves just the "every" word.
                    if (intervalJsonObject.has("HOURS")) {
                        Long hour = NumberUtils.toLong(intervalJsonObject.optString("HOURS", null));
                        if (hour > 0) {
                            stringBuilder.append(hour).append(" ").append(resolveI18N("ela.importlog.hours"));
                        }
                    }
                    if (intervalJsonObject.has("EVERY_MINUTES")) {
                        Long min = NumberUtils.toLong(intervalJsonObject.optString("EVERY_MINUTES", null));
                        if (min > 0) {
                            stringBuilder.append(min).append(" ").append(resolveI18N("ela.importlog.minutes"));
                        }
                    }
                } else if (frequency == ScheduleUtil.Frequency.HOURLY) {
                    stringBuilder.append(resolveI18N("ela.importlog.hour"));
                    // HOURLY shows only the minute past the hour, padded to two digits; MINUTES 7
                    // gives the at word, then "07", then the minutes word.
                    if (intervalJsonObject.has("MINUTES")) {
                        stringBuilder.append(" ").append(resolveI18N("ela.importlog.at")).append(" ");
                        Long min = NumberUtils.toLong(intervalJsonObject.optString("MINUTES", null));
                        stringBuilder.append(String.format("%02d", min)).append(" ").append(resolveI18N("ela.importlog.minutes"));
                    }
                } else if (frequency == ScheduleUtil.Frequency.DAILY) {
                    // DAILY always prints an HH:MM clock, with a missing field shown as 00; HOURS
                    // 9 and MINUTES 5 give "09:05".
                    stringBuilder.append(resolveI18N("ela.importlog.daily_at")).append(" ");
                    if (intervalJsonObject.has("HOURS")) {
                        Long hour = NumberUtils.toLong(intervalJsonObject.optString("HOURS", null));
                        stringBuilder.append(String.format("%02d", hour)).append(":");
                    } else {
                        stringBuilder.append("00:");
                    }
                    if (intervalJsonObject.has("MINUTES")) {
                        Long min = NumberUtils.toLong(intervalJsonObject.optString("MINUTES", null));
                        stringBuilder.append(String.format("%02d", min));
                    } else {
                        stringBuilder.append("00");
                    }
                } else if (frequency == ScheduleUtil.Frequency.WEEKLY) {
                    stringBuilder.append(resolveI18N("ela.importlog.every_week")).append(" ");
                    if (intervalJsonObject.has("DAY_OF_WEEK")) {
                        // DAY_OF_WEEK is read with getLong, unlike the other fields which go
                        // through optString and NumberUtils; a value of 0 or less skips the day
                        // name, and the time is printed only when HOURS or MINUTES is present.
                        Long day = intervalJsonObject.getLong("DAY_OF_WEEK");
                        if (day > 0) {
                            stringBuilder.append(resolveI18N("ela.importlog.on")).append(" ").append(resolveI18N(DAY_LIST.get(day.intValue() - 1)));
                        }
                        if (intervalJsonObject.has("HOURS") || intervalJsonObject.has("MINUTES")) {
                            stringBuilder.append(" ").append(resolveI18N("ela.importlog.at")).append(" ");
                            if (intervalJsonObject.has("HOURS")) {
                                Long hour = NumberUtils.toLong(intervalJsonObject.optString("HOURS", null));
                                stringBuilder.append(String.format("%02d", hour)).append(":");
                            } else {
                                stringBuilder.append("00:");
                            }
                            if (intervalJsonObject.has("MINUTES")) {
                                Long min = NumberUtils.toLong(intervalJsonObject.optString("MINUTES", null));
                                stringBuilder.append(String.format("%02d", min));
                            } else {
                                stringBuilder.append("00");
                            }
                        }
                    }
                } else if (frequency == ScheduleUtil.Frequency.MONTHLY) {
                    stringBuilder.append(resolveI18N("ela.importlog.every_month")).append(" ");
                    if (intervalJsonObject.has("DATE_OF_MONTH")) {
                        // DATE_OF_MONTH is shown as a plain number after the on_day word; the time
                        // part follows the same HH:MM rule as the weekly branch.
                        Long day = NumberUtils.toLong(intervalJsonObject.optString("DATE_OF_MONTH", null));
                        if (day > 0) {
                            stringBuilder.append(resolveI18N("ela.importlog.on_day")).append(" ").append(day).append(" ");
                        }
                        if (intervalJsonObject.has("HOURS") || intervalJsonObject.has("MINUTES")) {
                            stringBuilder.append(" ").append(resolveI18N("ela.importlog.at")).append(" ");
                            if (intervalJsonObject.has("HOURS")) {
                                Long hour = NumberUtils.toLong(intervalJsonObject.optString("HOURS", null));
                                stringBuilder.append(String.format("%02d", hour)).append(":");
                            } else {
                                stringBuilder.append("00:");
                            }
                            if (intervalJsonObject.has("MINUTES")) {
                                Long min = NumberUtils.toLong(intervalJsonObject.optString("MINUTES", null));
                                stringBuilder.append(String.format("%02d", min));
                            } else {
                                stringBuilder.append("00");
                            }
                        }
                    }
                }
            }
        } catch (DataAccessException | JSONException e) {
            // Lookup or JSON errors are only printed, and whatever text was built so far is still
            // returned.
            e.printStackTrace();
        }

        return returnObject.put("msg",stringBuilder.toString());
    }

    /**
     * Looks up a report id for the row's device and log type and labels the action: the
     * open-report key when an id is found, the view-logs key when the id is 0 or -1.
     */
    public Object getReportStatus(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) throws DataAccessException {
        Locale locale = (Locale) transformArgs.get("conversionLocale");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String fileName = (String) viewableData.get(FILENAME_COLUMN);
        Long formatID = (Long)viewableData.get(FORMAT_ID_COLUMN);
        Long deviceID = (Long) viewableData.get(DEVICE_ID_COLUMN);
        // Event-log files are sent with the log type "Windows" instead of the format name from
        // FormatUtil.
        boolean isEvt = fileName.toLowerCase().endsWith(".evtx") || fileName.toLowerCase().endsWith(".evt");

        JSONObject reqJSON = new JSONObject();
        reqJSON.put("DEVICE_ID",deviceID);
        reqJSON.put("LOGTYPE",isEvt ? "Windows" : FormatUtil.getFormatName(formatID));
        // Starts at 0 so a failed lookup, which is only logged, falls into the view-logs case.
        Long reportID = 0L;
        try {
            reportID = ELAReportsUtil.getReportID(reqJSON);
        } catch (DataAccessException e) {
            LOGGER.info(e.getMessage()+" Exception occured while getting reportID.");
        }

        String statusMsg = ProductBundle.getInstance().getString(locale, "ember_import_open_report");
        if(reportID == 0 || reportID == -1) {
            statusMsg = ProductBundle.getInstance().getString(locale, "itsf_ember_view_logs");
        }

        JSONObject response = null;
        try {
            response = new JSONObject();
            response.put("STATUS_MSG", statusMsg);
            response.put("REPORT_ID", reportID);
            // The response is wrapped by ResponseBuilder, and its JSON form is what the list view
            // receives.
            responseBuilder.setResponse(response);
            return responseBuilder.getResponseJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the response JSON throws.
        return null;
    }

    public String getDisplayName(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) throws DataAccessException {
        if (value == null) {
            return null;
        }
        // The value is a device id; the result is DISPLAY_NAME from the first Hosts row of that
        // device's details.
        Long deviceId = Long.parseLong(value.toString());
        String deviceName = null;

        deviceName = (String) DeviceUtil.getDeviceDetailsDO(deviceId).getFirstValue("Hosts", "DISPLAY_NAME");
        return deviceName;
    }

    /**
     * Bundles the file name with the parameters needed to open logs for the imported time range:
     * report id, format name and description, app id, device, and start and end times both as
     * hour-truncated text in the client time zone and as epoch milliseconds.
     */
    public JSONObject getFileNameJson(Object value, Map<Column, Object> viewableData, Map<Object, Object> transformArgs) throws JSONException {

        Long  startTime = (Long)viewableData.get(LOG_START_TIME_COLUMN);
        Long endTime = (Long)viewableData.get(LOG_END_TIME_COLUMN);
        // Expected to be a java.util.TimeZone, since it is cast to one before formatting.
        Object clientTimeZone = transformArgs.get("clienttimezone");


        String fileName = (String) viewableData.get(FILENAME_COLUMN);
        // Computed before the try block, so a row without a file name fails here rather than
        // falling back.
        boolean isEvt = fileName.toLowerCase().endsWith(".evtx") || fileName.toLowerCase().endsWith(".evt");

        // The shared formatter's zone is set to the client's zone before each use, so the strings
        // show client-local hours.
        SIMPLE_DATE_FORMAT.setTimeZone((TimeZone) clientTimeZone);
        String startTimeStr = null;
        if (startTime!=null){
            startTimeStr = SIMPLE_DATE_FORMAT.format(new Date(startTime));
        }

        String endTimeStr = null;
        if (endTime!=null){
            // One hour is added before truncation, so an end time of 10:20 becomes "11:00:00" and
            // the last partial hour is covered.
            endTimeStr = SIMPLE_DATE_FORMAT.format(new Date(endTime+3600000L));
        }
        try{
            // Missing or non-numeric ids become 0 instead of throwing.
            Long formatID = NumberUtils.toLong(String.valueOf(viewableData.get(FORMAT_ID_COLUMN)),0L);
            Long deviceID = NumberUtils.toLong(String.valueOf(viewableData.get(DEVICE_ID_COLUMN)),0L);
            Long reportId = FormatUtil.getReportID(formatID);

            // The epoch fields widen the range by one hour on each side, while the START_TIME
            // string is only truncated to its hour.
            JSONObject reportParam = new JSONObject()
                    .put("FORMAT_ID",reportId)
                    .put("FORMAT_NAME",isEvt ? "Windows" : FormatUtil.getFormatName(formatID))
                    .put("FORMAT_DESC",isEvt ? "Windows Event Log" : FormatUtil.getFormatDesc(formatID))
                    .put("APP_ID",viewableData.get(APP_ID_COLUMN))
                    .put("DEVICE_NAME",(String) DeviceUtil.getDeviceDetailsDO(deviceID).getFirstValue("Hosts", "DISPLAY_NAME"))
                    .put("DEVICE_ID",deviceID)
                    .put("START_TIME",startTimeStr)
                    .put("END_TIME",endTimeStr)
                    .put("START_TIME_UNIX",startTime == null ? null : startTime-3600000L)
                    .put("END_TIME_UNIX",endTime == null ? null : endTime+3600000L);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            responseBuilder.setResponse(reportParam);

            // IS_USER_DEFINED and FILE_NAME are added on top of the ResponseBuilder JSON, not
            // inside reportParam.
            return responseBuilder.getResponseJson()
                    .put("IS_USER_DEFINED",FormatUtil.isUserDefined(formatID))
                    .put("FILE_NAME",value);
        }
        catch (Exception e){
            // Any failure in the lookups still returns the file name, with IS_USER_DEFINED set to
            // true and no report details.
            return new JSONObject()
                    .put("IS_USER_DEFINED",true)
                    .put("FILE_NAME",value);
        }
    }

    /**
     * Resolves the key with the bundle's no-locale lookup, unlike the locale-aware calls that use
     * conversionLocale.
     */
    public static String resolveI18N(String key) {
        return ProductBundle.getInstance().getString(key);
    }

    /**
     * add progress bar details in import log, based on the status message got from response builder.
     *
     * @param value
     * @param locale
     * @return
     */
    private static JSONObject getProgressBarJSONObject(Object value, Locale locale,Map<Column, Object> viewableData) {
        // A fresh ResponseBuilder per call holds the custom status key, which resolveStatusMsg
        // turns into localized text read back from STATUS_MSG.
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // A non-numeric status throws NumberFormatException to the caller, since only JSON and
            // data-access errors are caught below.
            Long statusId = Long.parseLong(value.toString());
            Long sourceId = NumberUtils.toLong(String.valueOf(viewableData.get(SOURCE_ID_COLUMN)));
            // This status returns null, so getImportStatus adds no STATUS_TYPE and the cell shows
            // no progress bar.
            if (statusId.equals(12194L)) {
                responseBuilder.setCustomStatusMsg("ember_import_waiting");
                return null;
            } else if (statusId.equals(12195L)) {
                Column contentSizeColumn = Column.getColumn("ELAImportLogAudit", "CONTENT_SIZE");
                // The percentage comes from the audit CONTENT_SIZE column and is cut to a whole
                // number in the text, e.g. 42.7 shows as "42% " plus the completed word, while the
                // bar gets the float.
                Float percentage = NumberUtils.toFloat(String.valueOf(viewableData.get(contentSizeColumn)));
                responseBuilder.setCustomStatusMsg(percentage.intValue() + "% " + resolveI18N("ela.importlog.completed"));
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                return ProgressbarTransformUtil.getImportingStatusObject(sourceId, message, percentage);
            } else if (statusId.equals(12193L)) {
                responseBuilder.setCustomStatusMsg("ember_import_disabled");
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                return ProgressbarTransformUtil.getFailureStatusObject(sourceId, message, null);
            } else if (statusId.equals(12196L)) {
                responseBuilder.setCustomStatusMsg("ember_import_success");
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                return ProgressbarTransformUtil.getSuccessStatusObject(sourceId, message, null, null);
            } else if (statusId.equals(12197L)) {
                responseBuilder.setCustomStatusMsg("ember_import_failure");
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                // A non-empty custom status message on the row is resolved as a second key and
                // used as the failure tooltip.
                String statusKeyMsg = (String)viewableData.get(IMPORT_STATUS_MSG_COLUMN);
                String tooltipTextMessage = null;
                if(!Strings.isNullOrEmpty(statusKeyMsg)){
                    responseBuilder.setCustomStatusMsg(statusKeyMsg);
                    tooltipTextMessage = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                }
                return ProgressbarTransformUtil.getFailureStatusObject(sourceId, message, tooltipTextMessage);
            } else if (statusId.equals(12145L)) {
                responseBuilder.setCustomStatusMsg("ember_import_processing");
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                return ProgressbarTransformUtil.getProcessingStatusObject(sourceId, message, message);
            } else if (statusId.equals(12033L)) {
                responseBuilder.setCustomStatusMsg("ember_import_format_mismatch");
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                // A format mismatch also attaches the mismatch details that ImportUtils finds for
                // the source id.
                return ProgressbarTransformUtil.getFormatMismatchStatusObject(sourceId, message, message).put("FORMAT_MISMATCH_PARAMS",ImportUtils.getMisMatchFormatDetails(sourceId));
            } else {
                // Any status id not matched above is shown as a failure with no tooltip.
                responseBuilder.setCustomStatusMsg("ember_import_failure");
                String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                return ProgressbarTransformUtil.getFailureStatusObject(sourceId, message, null);
            }

        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
        }
        // Reached only when a JSON or data-access error is caught.
        return null;
    }

    /**
     * Compares the value's text with the status numbers, so the value must be non-null; 12196 maps
     * to the success key, 12197 and 12200 to the failed key, and anything else to null.
     */
    public String getAuditTableStatus(Object value,Map<Column, Object> viewableData, Map<Object, Object> transformArgs) {
        if(value.toString().equals(String.valueOf(12196L))){
            return resolveI18N("ela.importlog.success");
        }
        else if(value.toString().equals(String.valueOf(12197L)) || value.toString().equals(String.valueOf(12200L))){
            return resolveI18N("ela.importlog.failed");
        }
        else {
            return null;
        }
    }
}
