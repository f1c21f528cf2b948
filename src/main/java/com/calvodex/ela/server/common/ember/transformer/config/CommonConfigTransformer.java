/*
 * Turns raw cell values from table and search-result rows into display values: localized labels,
 * formatted dates, durations, user names and JSON status objects for the UI. Every public method
 * takes the same three arguments (the cell value, the row map, and an argument map) and finds the
 * columns or field keys it reads in the argument map under ConversionConstants.DEFAULT_ARGS, along
 * with "conversionLocale", "clienttimezone" and "dateFormat". Rows keyed by Column are read
 * directly, while rows keyed by FieldInfo are scanned for a matching field key. The class has no
 * fields, so its methods share no state and can be called in any order.
 */
package com.calvodex.ela.server.common.ember.transformer.config;

import com.adventnet.ds.query.Column;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.data.conversion.ConversionConstants;
import com.calvodex.ela.server.correlation.session.util.ActivityDataTransformUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.threat.util.ThreatManagementAlertUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.zoho.za.dae.elastic.Node;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonConfigTransformer {

	/**
	 * Reads the user id from the first default-arg column and returns whatever TechnicianUtil
	 * reports as that user's group count, unchanged.
	 */
	public Object getGroupCountForTechnician(Object obj, Map<Column, Object> row,
			Map<Object, Object> additionalArgs) throws Exception {
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Object groupCount;
		Object userID = row.get(defaultArgs[0]);
		groupCount = TechnicianUtil.getGroupCount(userID);
		return groupCount;
	}

	public Object convertTechnicianStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs)
			throws Exception {
		String status = null;
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		ResponseBuilder builder = new ResponseBuilder();
		// A null cell throws inside toString; the catch leaves status null, which then falls to
		// the inactive branch below.
		try {
			status = obj.toString();
		} catch (Exception e) {
			status = null;
		}
		// The match ignores case, so "active" and "Active" also take this branch, and only this
		// branch adds STATUS_CODE 0; every other value, null included, gets status 7953 with no
		// STATUS_CODE key.
		if ("ACTIVE".equalsIgnoreCase(status)) {
			builder.setStatus(BaseStatusCode.getBaseStatusCode(7952));
			builder.addKeyPair("STATUS_CODE", 0);
		} else {
			builder.setStatus(BaseStatusCode.getBaseStatusCode(7953));
		}
		// The message for the chosen status code is resolved in the conversion locale before the
		// builder is turned into JSON.
		return builder.resolveStatusMsg(locale).getResponseJson();
	}

	/**
	 * Same pattern as the group count: the schedule history id from the first default-arg column
	 * goes to TechnicianUtil, and its result is returned as-is.
	 */
	public Object getImportedTechnicianCount(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs)
			throws Exception {
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Object importedcount;
		Object schedulehistoryID = row.get(defaultArgs[0]);
		importedcount = TechnicianUtil.getImportedTechnicianCount(schedulehistoryID);
		return importedcount;
	}
	
	public Object convertHoursToDays(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		// The cell is parsed from its string form, so Integer and numeric String cells both work,
		// and integer division drops partial days: 50 hours gives 2, 23 hours gives 0.
		Integer days = (Integer.parseInt(row.get(defaultArgs[0]).toString())) / 24;
		// For 50 hours the result is "2 " followed by the localized days unit.
		return days +" "+  ProductBundle.getInstance().getString(locale, "ela.discovery.display.unit.days");
	}

	public String convertAlertStatus(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Integer statusId = null;
		// Field keys are compared to args[0] ignoring case; if several fields match, the last one
		// read wins.
		for (FieldInfo<String> field : row.keySet()) {
			if (field.getFieldKey().equalsIgnoreCase(args[0])) {
				statusId = Integer.parseInt(row.get(field).toString());
			}
		}
		ADSResourceBundle resourceBundle;
		try {
			resourceBundle = I18N.getInstance().getBundle(locale);
		}catch (Exception e){
			// If the resource bundle cannot be loaded, the raw numeric status id is shown instead
			// of its label.
			return statusId.toString();
		}
		return AlertUtil.getStatusValue(statusId,resourceBundle);
	}

	public String getAlertSource(Object source, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Long type = null;
		for (FieldInfo<String> field : row.keySet()) {
			if (field.getFieldKey().equalsIgnoreCase(args[0])) {
				type = Long.parseLong(row.get(field).toString());
			}
		}
        // Only profile type -1002 is replaced by the localized correlation-rule label; any other
        // type shows the cell's own text.
        if(type==-1002) {
            Locale locale = (Locale)additionalArgs.get("conversionLocale");
            ProductBundle i18n = ProductBundle.getInstance();
            return i18n.getString(locale,"ela.alert.filter.based_on_correlation_rule");
        }
		return source.toString();
	}

	/**
	 * Maps the profile type in defaultArgs[0] to a localized label, and each branch falls back to
	 * a fixed English string if the bundle lookup throws. Only type -1 also reads the notification
	 * id in defaultArgs[1], to tell AS400 profiles apart from custom ones.
	 */
	public String convertAlertType(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		ProductBundle i18n = ProductBundle.getInstance();
		String result = "";
		// The cast unboxes through Long, so the type column has to hold a Long value.
		long type = (long)row.get(defaultArgs[0]);
		Object notifID = row.get(defaultArgs[1]);
		NotificationManager nfManager = NotificationManager.getInstance();
		if(type == -1000L){
			try {
				result = i18n.getString(locale,"Alerts.DefaultThreat");
			} catch(Exception e){
				result = "Default Threat";
			}
		}
		else if(type == -1002L){
			try {
				result = i18n.getString(locale,"Alert.CorrelationThreat");
			} catch(Exception e){
				result = "Correlation Profile";
			}
		}
		 else if(type == 257L) {
			try {
				result = i18n.getString(locale,"Alert.Profile.Predefined");
			} catch(Exception e){
				result = "Predefined";
			}
		}
		 else if(type == 256L) {
			try {
				result = i18n.getString(locale,"Alert.Profile.FIM");
			} catch(Exception e){
				result = "FIM";
			}
		}
		 else if(type == 1L) {
			try {
				result = i18n.getString(locale,"Alert.Profile.Compliance");
			} catch (Exception e) {
				result = "Compliance";
			}
		}
		 else if(type == -1L){
			// The notification id is cast to Long and checked by NotificationManager; profiles
			// that are not AS400 get the same custom label as unknown types.
			if(nfManager.isAS400Profile((Long) notifID)) {
				try {
					result = i18n.getString(locale,"Alert.Profile.AS400");
				} catch(Exception e){
					result = "AS400";
				}
			}
			else {
				try {
					result = i18n.getString(locale,"Alert.Profile.Custom");
				} catch(Exception e){
					result = "Custom";
				}
			}
		}
         else if(type == -1004L){
			 try {
				 result = i18n.getString(locale, "Alert.Profile.Default");
			 }catch (Exception e){
				 result = "Default Profile";
			 }
		 }
		 else if(type == -1006L){
             try {
                 result = i18n.getString(locale, "Alert.Profile.Sigma");
             }catch (Exception e){
                 result = "Sigma";
             }
         }
        else{
			// Any type not listed above, for example 5, is labelled as a custom profile.
			try {
				result = i18n.getString(locale,"Alert.Profile.Custom");
			} catch(Exception e){
				result = "Custom";
			}
		}
		return result;
	}

	public String convertAlertDevice(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);

		// containsKey lets rows that were queried without the profile-type column skip the
		// correlation check and go straight to the device list.
		if (row.containsKey(defaultArgs[1])) {
			Long profileType = (Long) row.get(defaultArgs[1]);
			// The Long is unboxed for the comparison, so a profile type of -1002 returns the
			// correlation-rule label in place of a device list.
			if (profileType == -1002L){
				return ProductBundle.getInstance().getString(locale,"ela.alert.filter.based_on_correlation_rule");
			}
		}

		// The device cell in defaultArgs[0] is passed to AlertUtil, and its result is cast to
		// String.
		Object type = AlertUtil.getDeviceList(row.get(defaultArgs[0]));
		return (String)type;
	}

	public String getNotificationType(Object obj, Map<Column, Object> row,Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		// The notification type label comes from AlertUtil for the value in defaultArgs[0], cast
		// to String.
		Object notifType = AlertUtil.getNotificationType(row.get(defaultArgs[0]));
		return (String)notifType;
	}

	public String getNotificationName(Object obj, Map<Column, Object> row,Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		try {
			// When the flag column in defaultArgs[1] is present and true, the name in
			// defaultArgs[0] is treated as a bundle key. Any exception on this path, such as a
			// flag that is not a Boolean, returns the "profile unavailable" label.
			if ((row.containsKey(defaultArgs[1])) && ((Boolean) row.get(defaultArgs[1]) == true)) {
				return ProductBundle.getInstance().getString(locale, row.get(defaultArgs[0]).toString());
			}
		} catch(Exception e) {
			return ProductBundle.getInstance().getString(locale, "Alert.ProfileUnavailable");
		}
		// With no flag column, or a false flag, the stored name is returned as plain text.
		return row.get(defaultArgs[0]).toString();
	}

	public String getNotificationNameForAlertHomePage(Object obj, Map<FieldInfo<String>, Object> row,Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		// The row is flattened by exact field key, unlike the case-insensitive scans elsewhere in
		// this class; duplicate keys keep the last value.
		Map<String, Object> fieldMap = new HashMap<>();
		for (FieldInfo<String> field : row.keySet()){
			fieldMap.put(field.getFieldKey(), row.get(field));
		}
		try {
			// The flag is parsed from its string form, so the String "true" in any case counts as
			// true, and any other text counts as false.
			if ((fieldMap.containsKey(args[1])) && (Boolean.parseBoolean(fieldMap.get(args[1]).toString()) == true)) {
				return ProductBundle.getInstance().getString(locale, fieldMap.get(args[0]).toString());
			}
		} catch(Exception e) {
			return ProductBundle.getInstance().getString(locale, "Alert.ProfileUnavailable");
		}
		return fieldMap.get(args[0]).toString();
	}
	
	public String getModifiedReportName(Object obj, Map<Column, Object> row,Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		try {
				// The stored report name is tried as a bundle key; only an exception from the
				// lookup falls back to the raw name.
				return ProductBundle.getInstance().getString(locale, row.get(defaultArgs[0]).toString());
		} catch(Exception e) {
				return row.get(defaultArgs[0]).toString();
		}
	}

	public Object getIsDocSearchEnabled(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		try {
			// The INCIDENT_WORKBENCH permission of the current user is checked before the row is
			// read, so users without it get false without any lookup.
			if (!UserAccessResource.getUserAccessResource(UserHandler.getUserId()).isValidAction("INCIDENT_WORKBENCH")) {
				return Boolean.FALSE;
			}
			String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
			Long nfId = null;
			for (FieldInfo<String> field : row.keySet()) {
				if (field.getFieldKey().equalsIgnoreCase(args[0])) {
					nfId = Long.parseLong(row.get(field).toString());
				}
			}
			String val = ThreatManagementAlertUtil.getAnalysisField(nfId);
			// Callers get either Boolean false or the analysis field's String value, so the return
			// type is Object; any exception above also yields false.
			return val == null ? Boolean.valueOf(false) : val;
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	public String getFormattedMessage(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Long nfid = null;
		String indexId = "";
		// args[0] names the notification id field and args[2] names a combined "index###docId"
		// field. Because of else-if, a field that matches args[0] is never also tested against
		// args[2].
		for (FieldInfo<String> field : row.keySet()) {
			if (field.getFieldKey().equalsIgnoreCase(args[0])) {
				nfid = Long.parseLong(row.get(field).toString());
			}
			else if(field.getFieldKey().equalsIgnoreCase(args[2])){
				indexId = row.get(field).toString();
			}
		}
		// For an id such as "idx1###42", index is "idx1" and docId is "42".
		String index = indexId.split("###")[0];
		String docId = indexId.split("###")[1];
		// The stored log document is fetched with type "logs", and actionGet blocks until the
		// search node answers.
		Map log = Node.getClient().prepareGet(index, "logs", docId).execute().actionGet().getSource();
        try {
            return AlertEditAndUpdateHandler.getFormattedAlertMessage(nfid, log);
        }
        catch (DataAccessException e){
            return log.get("MESSAGE").toString();
        }
	}

	public String getAlertAssignee(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		Long assignee = null;
		for (FieldInfo<String> field : row.keySet()) {
			if (field.getFieldKey().equalsIgnoreCase(args[0])) {
				assignee = Long.parseLong(row.get(field).toString());
			}
		}
		// TechnicianUtil returns "-" for the assignee id when it gives no name, and that value is
		// replaced by the localized "unassigned" label below.
		String name = TechnicianUtil.getUserName(assignee);
		ProductBundle i18n = ProductBundle.getInstance();
		if (name.equalsIgnoreCase("-"))
			return i18n.getString(locale, "ela.alert.technicians.unassigned");
		else
			return name;
	}

	public String getResolvedSeverity(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		// Starts empty, so a row without the severity field is resolved as an empty severity.
		String severity = "";
		for (FieldInfo<String> field : row.keySet()) {
			if (field.getFieldKey().equalsIgnoreCase(args[0])) {
				severity = row.get(field).toString();
			}

		}
		ADSResourceBundle resourceBundle;
		try {
			resourceBundle = I18N.getInstance().getBundle(locale);
		}catch (Exception e) {
			// If the bundle cannot be loaded, the raw severity text is returned untranslated.
			return severity;
		}
		return AlertUtil.getSeverityValue(severity,resourceBundle);
	}

	public String getAlertNotes(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) {
		String[] args = (String[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		String indexId = "";
		for (FieldInfo<String> field : row.keySet()) {
			// Only the combined "index###docId" field in args[2] is read; it is split and fetched
			// the same way as in getFormattedMessage.
			if (field.getFieldKey().equalsIgnoreCase(args[2])) {
				indexId = row.get(field).toString();
			}
		}
		String index = indexId.split("###")[0];
		String docId = indexId.split("###")[1];
		Map log = Node.getClient().prepareGet(index, "logs", docId).execute().actionGet().getSource();
		try{
			Object clientTimeZone = additionalArgs.get("clienttimezone");
			TimeZone tz = null;
			// A client time zone is used only when the argument really is a TimeZone; otherwise
			// null is passed on to the comment formatter.
			if(clientTimeZone != null && clientTimeZone instanceof TimeZone){
				tz = (TimeZone) clientTimeZone;
			}
			JSONArray notes = AlertEditAndUpdateHandler.getAlertComment(log,tz, DateFormatUtil.getDisplayDateformat());
			return notes.toString();
		}catch (Exception e) {
			// Any failure while building the notes JSON falls back to the log's raw COMMENT field.
			return log.get("COMMENT").toString();
		}
	}

	/**
	 * Because the key string we have to be showing as the result string.
	 * example Syslogs are consuming from the directory.
	 * Instead we need to show "Syslogs are consuming from the directory" in UI.
	 * then give 'Alerts.SearchModel.ConsumingFromDirectory' key to convert that in actual required string.
	 * @param obj
	 * @param row
	 * @param additionalArgs
	 * @return comverted string foramt
	 */
	public String findLocaleString(Object obj, Map<Column, Object> row,
                                    Map<Object, Object> additionalArgs) {

		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		// The cell value in defaultArgs[0] is itself the bundle key looked up in the conversion
		// locale.
		return ProductBundle.getInstance().getString(locale,row.get(defaultArgs[0]).toString());
	}
	
	/**
	 * Because the key string we have to be showing as the result string.
	 * 
	 * For correlation we should the user defined message instead of the list.
	 * 
	 * @param obj
	 * @param row
	 * @param additionalArgs
	 */
	public String findCorrelationLocaleString(Object obj, Map<Column, Object> row,
			Map<Object, Object> additionalArgs) {
		
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		// The flag in defaultArgs[1] must be present and true for the text to be localized; a
		// missing column or a false flag returns the stored user-defined message. The cast needs a
		// Boolean.
		return row.containsKey(defaultArgs[1]) && (boolean)row.get(defaultArgs[1]) ? findLocaleString(obj, row, additionalArgs) : (String)row.get(defaultArgs[0]);
	}

	public Object findRuleTableAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
	    ResponseBuilder builder = new ResponseBuilder();
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        // Argument layout: [0] marks the rule as editable, [1] is its status, [2] blocks editing
        // when true, and [3] is the id of the author.
        Long author = (Long)row.get(defaultArgs[3]);
        Long userId = UserHandler.getUserId();
        // Short-circuit evaluation means the administrator check runs only when [0] is true and
        // [2] is false. For example, with author 5 and non-admin user 7, the result is false.
        Boolean isActionEditable = (Boolean)row.get(defaultArgs[0]) && !(Boolean)row.get(defaultArgs[2]) && (TechnicianUtil.isAdministrator(userId) || author.equals(userId));
        Long status = (Long)row.get(defaultArgs[1]);
        builder.addKeyPair("EDIT_ENABLED",isActionEditable);
		// Delete permission always matches edit permission.
		builder.addKeyPair("DELETE_ENABLED",isActionEditable);
		// The Long status is unboxed, so only a status of exactly 1 shows the rule as enabled.
		builder.addKeyPair("RULE_ENABLED",status==1);
		return builder.getResponseJson();
	}

	public String convertCustomAlertTimeFormat(Object obj, Map<Column, Object> row,
											   Map<Object, Object> additionalArgs) {
		// A null cell stays null, so empty cells show no date.
		if(obj == null){
			return null;
		}

		long dateInMilliSec = 0L;
		try {
			// An unparseable value logs its stack trace and leaves 0, so the epoch instant is
			// formatted.
			dateInMilliSec = Long.parseLong(obj.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
		return getFormatedDate(additionalArgs, dateInMilliSec);
	}


	public String convertScheduleTimeFormat(Object obj, Map<Column, Object> row,
											 Map<Object, Object> additionalArgs) {
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		if(obj == null){
			// A null next-run time shows the localized "schedule completed" text in place of a
			// date.
			return ProductBundle.getInstance().getString(locale,"ela.schedule.completed");
		}

		long dateInMilliSec = 0L;
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
			// has no zone set, so the text is read in the JVM default time zone, and a parse
			// failure leaves 0.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			Date date = dateFormat.parse(obj.toString());
			dateInMilliSec = date.getTime();
		}catch (Exception e){
			e.printStackTrace();
		}
		return getFormatedDate(additionalArgs, dateInMilliSec);
	}

	public String findExportFrequency(Object obj,Map<Column, Object> row,Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale =  (Locale) additionalArgs.get("conversionLocale");
		Integer  exportType = (Integer) row.get(defaultArgs[0]);
		// Export types 0 to 4 map to once, hourly, daily, weekly and monthly labels; any other
		// value returns null.
		switch (exportType) {
			case 0: return ProductBundle.getInstance().getString(locale, "ela.table.export.onlyonce");
			case 1: return ProductBundle.getInstance().getString(locale ,"ela.table.export.everyhour");
			case 2: return ProductBundle.getInstance().getString(locale , "ela.table.export.everyday");
			case 3: return ProductBundle.getInstance().getString(locale , "ela.table.export.everyweek");
			case 4: return ProductBundle.getInstance().getString(locale , "ela.table.export.everymonth");
		}
		return null;
	}

	public String convertMillitoTimeFormat(Object obj, Map<Column, Object> row,
										   Map<Object, Object> additionalArgs) {
		// Same handling as convertCustomAlertTimeFormat: null gives null, and unparseable text
		// formats as 0.
		if(obj == null){
			return null;
		}

		long dateInMilliSec = 0L;
		try {
			dateInMilliSec = Long.parseLong(obj.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
		return getFormatedDate(additionalArgs, dateInMilliSec);
	}
	
	/**
	 * Shared by all three time converters: the "dateFormat" argument overrides the default display
	 * format, and a time zone that is missing or not a TimeZone is passed on as null.
	 */
	private String getFormatedDate(Map<Object, Object> additionalArgs, long date) {
		Object clientTimeZone = additionalArgs.get("clienttimezone");
		TimeZone tz = null;
		if (clientTimeZone != null && clientTimeZone instanceof TimeZone) {
			tz = (TimeZone) clientTimeZone;
		}
		String format = (String) additionalArgs.get("dateFormat");
		if (format == null) {
			format = DateFormatUtil.getDisplayDateformat();
		}
		return DateFormatUtil.getDisplayDateString(new Date(date), tz, format);
	}

	public String findDuration(Object obj, Map<FieldInfo<String>, Object> row,
			Map<Object, Object> additionalArgs) throws JSONException {
		// defaultArgs holds FieldInfo keys here: [0] is the start time and [1] is the end time,
		// both in epoch milliseconds.
		FieldInfo<String>[] defaultArgs = (FieldInfo<String>[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Long activityStartTime = (Long) row.get(defaultArgs[0]);
		if(row.get(defaultArgs[1]) != null) {
			Long activityEndTime = (Long) row.get(defaultArgs[1]);
			// For a 3,725,000 ms difference, hours is 1, minutes is 62 − 60 = 2 and seconds is
			// 3725 − 3720 = 5, giving "01 hrs : 02 min : 05 sec". Hours do not wrap at 24, so 100
			// hours shows as "100".
			Long millis = activityEndTime - activityStartTime;
			return (String.format("%02d hrs : %02d min : %02d sec",
					TimeUnit.MILLISECONDS.toHours(millis),
					TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
					TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
			));
		}
		else {
			// An activity with no end time is still running and shows "-".
			return "-";
		}
	}

	public Object getCorrelationStatusObject(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		// Correlation rules and activities share one status layout, read from the status in
		// defaultArgs[0].
		return getStatusObject(obj,row,additionalArgs);
	}

	public Object getActivityStatusObject(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		return getStatusObject(obj,row,additionalArgs);
	}

	private Object getStatusObject(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale locale = (Locale)additionalArgs.get("conversionLocale");
		Long ruleStatus = (Long)row.get(defaultArgs[0]);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Status 0 gets the inactive message, a red dot, half opacity, STATUS_CODE -1 and an
		// enableRule action. Any other value gets the active layout with disableRule and no
		// STATUS_CODE key.
		if(ruleStatus==0){
			responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(locale,"ela.table.202.corrruleinfo.inactive"));
			responseBuilder.addKeyPair("ICON_CLASS","icn-dot-red-sm");
			responseBuilder.addKeyPair("STATUS_CLASS","opacity-50");
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			// The action name uses the getString overload without a locale, unlike the status
			// message above.
			action.put("NAME",ProductBundle.getInstance().getString("ela.activate"));
			action.put("ACTION","enableRule");
			responseBuilder.addKeyPair("STATUS_CODE",-1);
			actions.put(action);
			responseBuilder.addKeyPair("ACTIONS",actions);
		}
		else {
			responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(locale, "ela.table.202.corrruleinfo.active"));
			responseBuilder.addKeyPair("ICON_CLASS", "icn-dot-green-sm");
			responseBuilder.addKeyPair("STATUS_CLASS", "opacity-100");
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			action.put("NAME", ProductBundle.getInstance().getString("ela.deactivate"));
			action.put("ACTION", "disableRule");
			actions.put(action);
			responseBuilder.addKeyPair("ACTIONS", actions);
		}
		return responseBuilder.getResponseJson();
	}

	public Object getActivityUserDuration(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			String aggregatedHistoryIDs = null;
			for (FieldInfo<String> field : row.keySet()) {
				// The HISTORY_ID field is looked up by a fixed key rather than from DEFAULT_ARGS,
				// and holds several session ids joined by ", ".
				if (field.getFieldKey().equalsIgnoreCase("HISTORY_ID")) {
					aggregatedHistoryIDs = row.get(field).toString();
				}
			}
			// The split is on comma-plus-space: "11, 12, 13" gives three ids, while "11,12" stays
			// one element.
			String[] historyIDs = aggregatedHistoryIDs.split(", ");
			// DURATION combines the ActivityUtil totals for completed and for active sessions. Any
			// exception above, including a missing HISTORY_ID field, makes it "-".
			responseBuilder.addKeyPair("DURATION", ActivityUtil.getCompletedSessionTotalLogonTime(historyIDs) + ActivityUtil.getActiveSessionTotalLogonTime(historyIDs));
		}
		catch (Exception exp){
			responseBuilder.addKeyPair("DURATION","-");
		}
		return responseBuilder.getResponseJson();
	}

	public Object getActivityUserStatus(Object obj, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
		String aggregatedHistoryIDs = null;
		for (FieldInfo<String> field : row.keySet()) {
			if (field.getFieldKey().equalsIgnoreCase("HISTORY_ID")) {
				aggregatedHistoryIDs = row.get(field).toString();
			}
		}
		// Unlike the duration method there is no catch here, so a failure to split or look up the
		// ids propagates to the caller.
		return ActivityDataTransformUtil.prepareStatusObject(ActivityUtil.getCombinedSessionStatus(aggregatedHistoryIDs.split(", ")));
	}

	// Was made for removed users
	public String getUserName(Object userName, Map<FieldInfo<String>, Object> row, Map<Object, Object> additionalArgs)
			throws Exception {
		FieldInfo<String>[] defaultArgs = (FieldInfo<String>[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Long userId = (Long) row.get(defaultArgs[0]);
		// A null display name means the id no longer resolves to a user.
		String obtainedUserName = UserHandler.getUserDisplayName(userId);
		if(obtainedUserName==null) {
			// The cell value is kept and followed by the localized deleted-user note in
			// parentheses, taken from the bundle that I18N selects for that user id.
			obtainedUserName = userName +  " (" + I18N.getInstance().getBundle(userId).getString("ads.technician.audit.deleted_user") +")";
		}
		return obtainedUserName;
	}

}
