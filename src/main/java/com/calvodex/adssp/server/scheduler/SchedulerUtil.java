package com.calvodex.adssp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedule helpers of the product: the frequency text of a schedule, the admin status of a
 * scheduled task's inputs, the time window of audit reports and the elements of report schedules.
 */
public class SchedulerUtil extends com.adventnet.sym.adsm.common.server.scheduler.SchedulerUtil
{
	private static final Logger LOGGER = Logger.getLogger(SchedulerUtil.class.getName());

	private static final String[] DAY_KEYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	/** The frequency text of the schedule in the language of the request; "" when it cannot be made. */
	public static String getScheduledTimeFormat(HttpServletRequest request, JSONObject props)
	{
		return getScheduledTimeFormat(ResourceBundleMgr.getInstance().getBundle(request), props);
	}

	/** The frequency text of the schedule in the language of the parsed request; "" when it cannot be made. */
	public static String getScheduledTimeFormat(JSONObject requestObject, JSONObject props)
	{
		return getScheduledTimeFormat(ResourceBundleMgr.getInstance().getBundle(requestObject), props);
	}

	/**
	 * The schedule's props as fillSchedulerDetails gives them: SCHEDULE_TYPE (hourly, daily,
	 * weekly, monthly, any case), TIME_OF_DAY (or TIME_PERIOD) and MINS_OF_HOUR, DAY_OF_WEEK (1 is
	 * Sunday) or DATE_OF_MONTH; numbers may come as text.
	 */
	private static String getScheduledTimeFormat(ADSSPResourceBundle rb, JSONObject props)
	{
		try {
			String scheduleType = props.optString("SCHEDULE_TYPE", "");
			long hours = getLong(props, "TIME_OF_DAY", getLong(props, "TIME_PERIOD", 0L));
			long minutes = getLong(props, "MINS_OF_HOUR", 0L);
			if ("hourly".equalsIgnoreCase(scheduleType)) {
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.hourly_status.txt"), hours, minutes);
			}
			if ("daily".equalsIgnoreCase(scheduleType)) {
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.daily_status.txt"), hours, minutes);
			}
			if ("weekly".equalsIgnoreCase(scheduleType)) {
				int dayOfWeek = (int) getLong(props, "DAY_OF_WEEK", 0L);
				String day = dayOfWeek >= 1 && dayOfWeek <= 7 ? rb.getString("adssp.admin.common.text." + DAY_KEYS[dayOfWeek - 1]) : "";
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.weekly_status.txt"), day, hours, minutes);
			}
			if ("monthly".equalsIgnoreCase(scheduleType)) {
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.monthly_status.txt"), String.valueOf(getLong(props, "DATE_OF_MONTH", 0L)), hours, minutes);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Schedule frequency not formatted", e);
		}
		return "";
	}

	private static long getLong(JSONObject props, String key, long defaultValue)
	{
		Object value = props.opt(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null && value.toString().trim().matches("-?\\d+")) {
			return Long.parseLong(value.toString().trim());
		}
		return defaultValue;
	}

	/** The admin status (3 enabled, 4 disabled) of the task inputs of the schedule with the name; -1 when it has not exactly one. */
	public static int getTaskInputAdminStatus(String scheduleName)
	{
		return SchedulerHandler.getTaskInputAdminStatus(scheduleName);
	}

	/** Sets the admin status (3 enabled, 4 disabled) of the task input of the schedule with the name. */
	public static void setTaskInputAdminStatus(String scheduleName, int adminStatus)
	{
		SchedulerHandler.setTaskInputAdminStatus(scheduleName, adminStatus);
	}

	/**
	 * The window an audit report of a scheduled run covers: TO_TIME now, FROM_TIME the given
	 * number of days before it (a whole number of days; none or not a number means one day).
	 */
	public static JSONObject getDurationPeriod(String auditDays)
	{
		long days = auditDays != null && auditDays.trim().matches("\\d+") ? Long.parseLong(auditDays.trim()) : 1L;
		long toTime = System.currentTimeMillis();
		JSONObject period = new JSONObject();
		period.put("FROM_TIME", toTime - TimeUnit.DAYS.toMillis(days));
		period.put("TO_TIME", toTime);
		return period;
	}

	/** The resource key of the name of each report (ADSMReports.REPORT_NAME), keyed by report id. */
	public static JSONObject getReportNames(JSONArray reportIds)
	{
		JSONObject names = new JSONObject();
		try {
			List<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < reportIds.length(); i++) {
				ids.add(Integer.valueOf(reportIds.get(i).toString()));
			}
			DataObject reports = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), ids.toArray(), QueryConstants.IN));
			Iterator rows = reports.getRows("ADSMReports");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				names.put(String.valueOf(row.get("REPORT_ID")), row.get("REPORT_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Report names not read", e);
		}
		return names;
	}

	/**
	 * The schedule elements mapped to the report category in the map table
	 * (ScheduleReportElementMap or ScheduleCategoryElementMap), with their ScheduleElement rows,
	 * their attributes (ScheduleElementAttr) and the options of select elements
	 * (ScheduleSelectElementAttr).
	 */
	public static DataObject getScheduleElements(Long categoryId, String mapTable) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(mapTable));
		query.addJoin(new Join(mapTable, "ScheduleElement", new String[] {"SCHEDULE_ELEMENT_ID"}, new String[] {"SCHEDULE_ELEMENT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ScheduleElement", "ScheduleElementAttr", new String[] {"SCHEDULE_ELEMENT_ID"}, new String[] {"SCHEDULE_ELEMENT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ScheduleElement", "ScheduleSelectElementAttr", new String[] {"SCHEDULE_ELEMENT_ID"}, new String[] {"SCHEDULE_ELEMENT_ID"}, Join.LEFT_JOIN));
		for (String table : new String[] {mapTable, "ScheduleElement", "ScheduleElementAttr", "ScheduleSelectElementAttr"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn(mapTable, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		return CommonUtil.getPersistence().get(query);
	}
}
