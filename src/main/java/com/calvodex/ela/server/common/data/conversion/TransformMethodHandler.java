/*
 * Holds the row conversion methods that the reflective transformer calls, each taking the cell
 * value, the row keyed by column, and an argument map with default-argument columns, a locale and
 * a client time zone. Handlers read other cells of the same row through the default-argument
 * columns by fixed position, so the configured column order must match each method's indices. The
 * status and next-scan handlers derive device category, log collection status and live collection
 * from those cells, then resolve message keys through a response builder into JSON. The other
 * handlers map device types, dates, group actions and DN strings to display values.
 */
package com.calvodex.ela.server.common.data.conversion;

import com.adventnet.ds.query.Column;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;

public class TransformMethodHandler {

	private final static Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

	/**
	 * To Convert status code to its status as message
	 * 
	 * @param obj
	 *            status code
	 * @param rowData
	 *            row values; default args give the columns of log collection status,
	 *            live log collection and device type
	 * @param additionalArgs
	 *            conversion locale and default args
	 * @return status response json
	 */
	public Object convertToErrorStatusWithLink(final Object obj, final Map<Column, Object> rowData, final Map<Object,Object> additionalArgs) {
		Long statusCode;
		boolean isLiveCollection = false;
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		Column[] columns = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		LogCollectionStatus logCollectionstatus;
		DeviceCategory category;
		ResponseBuilder builder = new ResponseBuilder();
		// A null or unparsable value falls back to status code 0, so it is treated as success
		// unless an earlier check wins.
		try {
			statusCode = Long.valueOf(obj.toString());
		} 
		catch (Exception e) {
			statusCode = 0L;
			LOGGER.log(Level.FINE, "Exception in data conversion");
		}
		// Columns by position: 0 is log collection status, 1 is live collection, 2 is device type.
		logCollectionstatus = getLogcollectionStatus(rowData, columns[0]);
		category = getDeviceCategory(rowData, columns[2]);
		isLiveCollection = isLiveLogcollection(rowData, columns[1]);
		try {
			// The order of checks sets precedence: unknown device, then the disabled, scanning and
			// ping states, then the numeric code. For example, a scanning device with code 5 still
			// reports status 0 with the scanning message.
			if (category.equals(DeviceCategory.UNKNOWN)) {
				builder.setStatus(BaseStatusCode.getBaseStatusCode(9500));
			} 
			else if (logCollectionstatus == LogCollectionStatus.DISABLED) {
				builder.setStatus(BaseStatusCode.getBaseStatusCode(4097));
				builder.setCustomStatusMsg("ela.statuscode.displaytext.device.disabled");
			} 
			else if (logCollectionstatus == LogCollectionStatus.SCANNING) {
				builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				builder.setCustomStatusMsg("ela.statuscode.displaytext.devicescanning");
			} 
			else if (logCollectionstatus == LogCollectionStatus.PING) {
				builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				builder.setCustomStatusMsg("ela.statuscode.displaytext.deviceping");
			} 
			else if (statusCode == 0) {
				builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				// Status 0 reads as listening for live collection, otherwise as the success text.
				if (isLiveCollection) {
					builder.setCustomStatusMsg("ela.statuscode.displaytext.event.listening");
				} 
				else {
					builder.setCustomStatusMsg("ela.statuscode.displaytext.event.succcess");
				}
			} 
			else {
				// Any other code is passed through as its own status.
				builder.setStatus(BaseStatusCode.getBaseStatusCode(statusCode));
			}
		} 
		catch (JSONException exp) {
			LOGGER.log(Level.FINE, "Exception in status update" + exp);
		}
		// The message keys set above are resolved with the row's conversion locale before the JSON
		// is built.
		return builder.resolveStatusMsg(locale).getResponseJson();
	}

	/**
	 * To find possible actions for a device group
	 * 
	 * @param rowData
	 *            row values; first default arg is the column of GRP_ID
	 * @param additionalArgs
	 *            default args
	 * @return enabled edit, name and delete actions
	 * @throws JSONException
	 */
	public Object findDeviceGroupAction(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) throws JSONException {

		ResponseBuilder builder = new ResponseBuilder();
		Column[] columns = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		// A null GRP_ID cell or non-numeric text throws out of this method.
		long groupId = Long.parseLong(rowData.get(columns[0]).toString());
		// Default and default threat groups are fully locked. The built-in Windows and Unix groups
		// may be edited but not renamed or deleted, and any other group allows all three actions.
		if ((groupId == DeviceGroupUtil.getDefaultGroupID()) || (groupId == DeviceGroupUtil.getDefaultThreatGroupID())) {
			builder.addKeyPair("EDIT_ENABLED", Boolean.FALSE);
			builder.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
			builder.addKeyPair("NAME_ENABLED", Boolean.FALSE);
		} 
		else if ((groupId == DeviceGroupUtil.getWindowsGroupID()) || (groupId == DeviceGroupUtil.getUnixGroupID())) {
			builder.addKeyPair("EDIT_ENABLED", Boolean.TRUE);
			builder.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
			builder.addKeyPair("NAME_ENABLED", Boolean.FALSE);
		} 
		else {
			builder.addKeyPair("EDIT_ENABLED", Boolean.TRUE);
			builder.addKeyPair("NAME_ENABLED", Boolean.TRUE);
			builder.addKeyPair("DELETE_ENABLED", Boolean.TRUE);
		}
		return builder.getResponseJson();
	}

	/**
	 * To get Device count of a Group
	 * 
	 * @param rowData
	 *            row values; first default arg is the column of GRP_ID
	 * @param additionalArgs
	 *            default args
	 * @return Device count in group
	 */
	public Object getDeviceCountFromGroup(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {
		Column[] columns = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		// Passes the GRP_ID cell on; the value handed in as obj is not used.
		Object noOfDevice = (Object) rowData.get(columns[0]);
		return DeviceGroupUtil.getDeviceCount(noOfDevice);
	}

	/**
	 * To convert device_type to displayText
	 * 
	 * @param obj
	 *            device type code
	 * @return category name
	 */
	public Object convertDeviceType(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {
		if (obj == null) {
			return null;
		}
		// Extended appliance categories display under their base Windows or Syslog name, and
		// unknown codes under the unknown-category name.
		DeviceCategory category = DeviceCategory.getCategory(obj.toString());
		if(category.equals(DeviceCategory.UNKNOWN)){
			return DeviceCategory.UNKNOWNCATEGORY.getCategoryName();
		}
		if (category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) {
			return DeviceCategory.WINDOWS.getCategoryName();
		}
		if (category.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) {
			return DeviceCategory.SYSLOG.getCategoryName() ;
		}
		return category.getCategoryName();
	}

	/**
	 * @param obj
	 *            date in milliseconds
	 * @param additionalArgs
	 *            - used to store timezone
	 * @return result date
	 */
	public String convertToDate(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {
		if (obj == null) {

			return null;
		}
		long dateInMilliSec = 0;
		// A non-numeric value leaves the time at 0, so the epoch instant is formatted in the
		// client zone instead of failing.
		SimpleDateFormat sdf = getDateFormat(additionalArgs);
		try {
			dateInMilliSec = Long.parseLong(obj.toString());
		} 
		catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception in convertToDate" + e);
		}
		Date resultDate = new Date(dateInMilliSec);
		return sdf.format(resultDate);
	}

	public boolean isDeviceActive(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {

		// Only the exact text "0" means inactive; "00" or "false" count as active, and a null
		// value throws.
		return !obj.toString().equals("0");
	}

	/**
	 * Checks whether the given collector ID differs from the system event collector ID
	 * 
	 * @param obj
	 *            collector ID
	 * @return true if it is an agent
	 */
	public boolean isAgent(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {
		Long agentID = ServerDetailsBean.getInstance().getSysEvtColID();
		// Returns false when no system collector ID is known; otherwise returns true for any
		// collector ID whose text differs from it.
		return ((agentID != null ) && (!obj.toString().equals(agentID.toString())));
	}

	/**
	 * Get monitor msg from DeviceCategory and live log collection
	 * 
	 * @param obj
	 *            MONITOR_INTERVAL
	 * @param rowData
	 *            row values; default args give the columns of live log collection and device type
	 * @param additionalArgs
	 *            default args
	 * @return - returns monitor msg as string
	 */
	public String getMonitorInterval(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {
		String result = null;
		// Columns by position: 0 is live collection, 1 is device type.
		Column[] columns = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		boolean isLiveCollection = isLiveLogcollection(rowData, columns[0]);
		DeviceCategory deviceCategory = getDeviceCategory(rowData, columns[1]);
		try {
			if (deviceCategory.equals(DeviceCategory.UNKNOWN)) {
				result = ProductBundle.getInstance().getString("ela.statuscode.displaytext.device.unknown.monitorinterval");
			} 
			else if (!isLiveCollection) {
				// Polled devices show the interval with the minutes unit, so a value of 10 becomes
				// "10 " followed by the bundle's unit text.
				result = String.valueOf(obj) + " " + ProductBundle.getInstance().getString("ela.discovery.display.unit.mins");
			} 
			else {
				result = ProductBundle.getInstance().getString("ela.statuscode.displaytext.event.realtime");
			}
		} 
		catch (Exception e) {
			// A bundle lookup failure leaves the result null.
			LOGGER.log(Level.FINE, "Exception in getMonitorInterval" + e);
		}
		return result;
	}

	/**
	 * To get the next scan time status message
	 * 
	 * @param rowData
	 *            row values; default args give the columns of LAST CHECKED TIME, MONITOR_INTERVAL, EvtColID,
	 *            LIVELOGCOLLECTION, STATUS and DEVICE_TYPE
	 * @param additionalArgs
	 *            conversion locale, client timezone and default args
	 */
	public Object getNextScanTime(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) throws JSONException {
		// Columns by position: 0 last checked time, 1 monitor interval, 2 collector ID, 3 live
		// collection, 4 status, 5 device type.
		Column[] columns = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
		Locale loc = (Locale) additionalArgs.get("conversionLocale");
		ResponseBuilder builder = new ResponseBuilder();
		Object eventLogCollectorId = rowData.get(columns[2]);
		boolean isLiveCollection = isLiveLogcollection(rowData, columns[3]);
		DeviceCategory category = getDeviceCategory(rowData, columns[5]);
		LogCollectionStatus logCollectionstatus = getLogcollectionStatus(rowData, columns[4]);
		// Unknown, disabled and live devices get a fixed message, and live devices also carry
		// PINGNOW. Only polled devices get a computed time.
		if (category.equals(DeviceCategory.UNKNOWN)) {
			builder.setCustomStatusMsg("ela.statuscode.displaytext.device.unknown.getnextscantime");
		} 
		else if (logCollectionstatus == LogCollectionStatus.DISABLED) {
			builder.setCustomStatusMsg("ela.statuscode.displaytext.device.disabled.nextscan");
		} 
		else if (isLiveCollection) {
			builder.addKeyPair("PINGNOW", "true");
			builder.setCustomStatusMsg("ela.statuscode.displaytext.device.live.nextscan");
		} 
		else {
			// SCANNOW is offered only when the device is served by the system event collector.
			if (eventLogCollectorId != null && eventLogCollectorId.toString().equals(String.valueOf(ServerDetailsBean.getInstance().getSysEvtColID()))) {
				builder.addKeyPair("SCANNOW", "true");
			}
			// The calendar starts at the current time in the client zone, so if the last checked
			// time parses neither way, the next scan is counted from now.
			Calendar resultDate = getCalender(additionalArgs);
			SimpleDateFormat sdf = getDateFormat(additionalArgs);
			long dateInMilliSec;
			try {
				// The last checked time is read as epoch milliseconds first, then as text in the
				// display date format.
				dateInMilliSec = Long.parseLong(rowData.get(columns[0]).toString());
				resultDate.setTimeInMillis(dateInMilliSec);
			} 
			catch (NumberFormatException e) {
				try {
					resultDate.setTime(sdf.parse(rowData.get(columns[0]).toString()));
				} 
				catch (ParseException e1) {
					LOGGER.log(Level.FINE, "Exception while calculating next scan time");
				}
			} 
			catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception while calculating next scan time interval");
			}
			// For example, a last checked time of 1,000,000 ms with an interval of 15 gives
			// 1,000,000 + 900,000 = 1,900,000 ms. The interval cell must be integer text,
			// otherwise the NumberFormatException leaves this method.
			resultDate.add(Calendar.MINUTE, Integer.parseInt(rowData.get(columns[1]).toString()));
			try {
				// A time already reached shows the pending-scan message. A future time is
				// formatted in the client zone and set directly as the message text.
				if (resultDate.getTimeInMillis() <= System.currentTimeMillis()) {
					builder.setCustomStatusMsg("ela.statuscode.displaytext.devicenextscanstatus");
				}
				else {
					sdf.setCalendar(resultDate);
					builder.setCustomStatusMsg(sdf.format(resultDate.getTime()));
				}
			} 
			catch (Exception exp) {
				LOGGER.log(Level.FINE, "Exception while calculating next scan time status update");
			}
		}
		return builder.resolveStatusMsg(loc).getResponseJson();
	}

	public String getNameFromDN(Object obj, Map<Column, Object> rowData, Map<Object,Object> additionalArgs) {
		String distndName = obj.toString();
		String ret = null;
		try {
			// Takes the text between the first '=' and the first ',', so "CN=Admins,OU=Groups"
			// gives "Admins". With no comma, or a comma before the '=', substring throws and the
			// whole string is returned; with no '=', the text starts at index 0.
			ret = distndName.substring(distndName.indexOf("=") + 1, distndName.indexOf(","));
		} 
		catch (Exception exp) {
			LOGGER.log(Level.FINE, "Exception in DN 2 Name conversion");
			ret = distndName;
		}
		return ret;

	}

	private SimpleDateFormat getDateFormat(final Map<Object,Object> additionalArgs) {
		Object clientTimeZone = additionalArgs.get("clienttimezone");
		// A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
		// The zone is applied only when the argument is a TimeZone; otherwise the JVM default
		// applies.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
		if ((clientTimeZone != null) && (clientTimeZone instanceof TimeZone)) {
			TimeZone tz = (TimeZone) clientTimeZone;
			simpleDateFormat.setTimeZone(tz);
		}
		return simpleDateFormat;
	}
	
	private Calendar getCalender(final Map<Object,Object> additionalArgs){
		// The calendar starts at the current instant; the client zone, when given, only changes
		// how its fields are computed.
		Calendar resultDate = new GregorianCalendar();
		Object clientTimeZone = additionalArgs.get("clienttimezone");
		if ((clientTimeZone != null) && (clientTimeZone instanceof TimeZone)) {
			TimeZone tz = (TimeZone ) clientTimeZone;
			resultDate.setTimeZone(tz);
		}
		return resultDate;
	}

	/**
	 * @param rowData
	 * @param columns
	 * @return true if the column holds a numeric value
	 */
	private boolean isLiveLogcollection(final Map<Column, Object> rowData,final Column columns) {
		boolean isLiveCollection = false;
		try {
			// Any numeric text, including "0", counts as live collection. A null value,
			// non-numeric text or a lookup failure gives false.
			Object status = (Object) rowData.get(columns);
			if ((status != null) && (NumberUtils.isNumber(status.toString()))) {
				isLiveCollection = true;
			} 
		}
		catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception in parameter convertion");
		}
		return isLiveCollection;

	}

	private DeviceCategory getDeviceCategory(final Map<Column, Object> rowData, final Column columnsPosition) {
		return DeviceUtil.getDeviceCategory((Object) rowData.get(columnsPosition));
	}

	private LogCollectionStatus getLogcollectionStatus(final Map<Column, Object> rowData, final Column columnsPosition) {
		return DeviceUtil.getLogCollectionStatus((Object) rowData.get(columnsPosition));
	}

}
