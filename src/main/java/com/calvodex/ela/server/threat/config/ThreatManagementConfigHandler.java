/*
 * Static entry points behind the threat-feed settings: they test, add, edit, delete and enable or
 * disable TAXII servers and their feeds, and read or change the threat store and minimum
 * reputation. Server changes keep three things in step: the ThreatServers row, a poll schedule
 * built through the schedule classes, and the in-memory server map and tasks held by
 * ThreatManagementAPI. Each write path commits a technician audit entry. Failures are logged and
 * rethrown as BaseStatusCode values, with 7429 for most server and feed operations. A static
 * store-switch status is set by the usage check and cleared when the store is switched to memory.
 */
package com.calvodex.ela.server.threat.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.schedule.config.CalendarScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ELABaseScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.PeriodicScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.performance.cpu.RecordReaderSystemTimeUsage;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.action.taxii.TAXIIPollTask;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.constants.ThreatStoreStatus;
import com.calvodex.ela.server.threat.constants.taxii.FeedStatus;
import com.calvodex.ela.server.threat.constants.taxii.ServerStatusException;
import com.calvodex.ela.server.threat.data.ThreatManagementDataHandler;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.dae.database.DBManager;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatManagementConfigHandler {

	/**
	 * Shared by every method here; exceptions are logged at SEVERE before being mapped to a status
	 * code.
	 */
	public static final Logger LOGGER = Logger.getLogger(ThreatManagementConfigHandler.class.getName());
	/**
	 * Used as the description of every poll schedule made by createScheduleForServer.
	 */
	private static final String SERVER_SCHEDULE_DESCRIPTION = "Scheduler for polling TAXII Feeds";
	/**
	 * Null means no notice is pending. checkThreatUsage sets RECOMMEND_SWITCHING_TO_JVM when the
	 * disk store is under heavy use, and the getter and setter at the end of the class read and
	 * replace it.
	 */
	private static ThreatStoreStatus storeSwitchNotifierStatus = null;

	/**
	 * Makes a discovery request and returns nothing on success; every failure is turned into a
	 * status code, so callers only ever see BaseStatusCode.
	 */
	public static void testConnection (String serverUrl, String username, String password, float taxiiType) throws BaseStatusCode {

		try {
			// Nothing from the discovery response is kept; reaching the end of the try block is
			// the only success signal.
			ThreatManagementAPI.makeDiscoveryRequest(serverUrl, username, password, taxiiType);
		}
		catch (MalformedURLException e) {
			LOGGER.log(Level.SEVERE, "Exception: MalformedURLException for:{0} ", new Object[]{serverUrl});
			throw BaseStatusCode.getBaseStatusCode(9992);
		}
		catch (ServerStatusException e) {
			LOGGER.log(Level.SEVERE, "Exception: ServerStatusException for:{0} ", new Object[]{serverUrl});
			// The status type is upper-cased first, so "unauthorized" and "Unauthorized" both give
			// 9994. The two-word values must match with their spaces, and any unlisted type falls
			// back to the generic 7683.
			switch (e.statusType.toUpperCase()) {
			case "UNAUTHORIZED":
				// A BaseStatusCode thrown here is not caught by the catch (Exception) below,
				// because sibling catch clauses do not catch each other's throws.
				throw BaseStatusCode.getBaseStatusCode(9994);
			case "FAILURE":
			case "BAD_MESSAGE":
			case "UNSUPPORTED_MESSAGE":
				throw BaseStatusCode.getBaseStatusCode(9995);
			case "NOT ACCEPTABLE":
			case "METHOD NOT ALLOWED":
				throw BaseStatusCode.getBaseStatusCode(10014);
			default:
				throw BaseStatusCode.getBaseStatusCode(7683);
			}
		}
		catch (Exception e) {
			// Reached for anything other than the two exceptions above, runtime errors included,
			// and gives the same 7683 as an unknown status type.
			LOGGER.log(Level.SEVERE, "Exception: test Connection failed ",e);
			throw BaseStatusCode.getBaseStatusCode(7683);
		}
	}

	/**
	 * Inserts a new ThreatServers row with status DISCOVERY_RUNNING and attaches a poll schedule
	 * unless scheduleType is 3. It then registers the server in memory and queues a discovery
	 * action. lastPollTime is stored as INITIAL_POLL_TIME and also handed to the discovery action.
	 */
	public static void addServer (String userName, String password, String url, String serverName, float taxiiType, long lastPollTime, int scheduleType, int scheduleTimeMinutes, Integer scheduleDayOfWeek) throws BaseStatusCode {

		Long scheduleId = null;
		boolean isServerPredefined = false;
		ResourceBundle resourceBundle = ProductBundle.getInstance().getBundle();
		try {
			// All predefined servers are read so that the given name or URL can be matched against
			// them before the insert.
			Iterator<?> preDefinedServerRows = DBManager.executeSELECTQuery("ThreatPredefinedServers", new String[] {"ID", "URL", "DISPLAY_NAME"}, null, null);

			while (preDefinedServerRows.hasNext()) {
				Row predefinedServerRow = (Row) preDefinedServerRows.next();
				// There are two ways to match. The first is the localized display name equalling
				// serverName, because the stored DISPLAY_NAME is looked up as a resource-bundle
				// key; a missing key throws and ends as 7429. The second is an equal URL, when a
				// URL was given. On a match the predefined URL replaces the given one, so a caller
				// may pass a null url with a predefined name.
				if (resourceBundle.getString(String.valueOf(predefinedServerRow.get("DISPLAY_NAME"))).equals(serverName) || (url != null && predefinedServerRow.get("URL").equals(url))) {
					url = (String) predefinedServerRow.get("URL");
					isServerPredefined = true;
					break;
				}
			}

			Persistence persistence = PersistenceDBUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			Row serverRow = new Row("ThreatServers");

			serverRow.set("DISPLAY_NAME", serverName);
			serverRow.set("URL", url);
			serverRow.set("TAXII_TYPE", taxiiType);
			// Empty credentials are stored as null; a null userName or password throws here and is
			// reported as 7429.
			serverRow.set("USERNAME", userName.isEmpty() ? null : userName);
			serverRow.set("PASSWORD", password.isEmpty() ? null : password);
			serverRow.set("STATUS", ThreatServerStatus.DISCOVERY_RUNNING.ordinal());
			serverRow.set("INITIAL_POLL_TIME", lastPollTime);

			// The schedule is created before the insert so its ID can go into the row. scheduleId
			// stays null for type 3, and also when this call itself throws, so the cleanup in the
			// catch block only deletes a schedule that was really made.
			scheduleId = createScheduleForServer(serverName, scheduleType, scheduleTimeMinutes, scheduleDayOfWeek);
			if (scheduleId != null) {
				serverRow.set("SCHEDULE_ID", scheduleId);
			}
			dataObject.addRow(serverRow);
			persistence.add(dataObject);

			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_SERVER, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_STIX_TAXII_SERVER", serverName, "ads.technician_audit.success.message").commitEntry();

			// The ID is read from serverRow only after persistence.add has stored the row.
			ThreatManagementAPI.updateThreatServersMap((Long) serverRow.get("ID"), true);
			// schedule type 3 means the server is never polled on a schedule
			ThreatManagementAPI.addDiscoveryAction((Long) serverRow.get("ID"), lastPollTime, scheduleType != 3);

			// Marks the matched predefined entry as configured, keyed by the URL taken from that
			// entry.
			if(isServerPredefined) {
				HashMap<String, Object> criteriaMap = new HashMap<>();
				criteriaMap.put("URL", url);
				DBManager.executeUPDATEQuery("ThreatPredefinedServers", DBManager.formCriteriaMap(criteriaMap), "IS_CONFIGURED", true);
			}

		} catch (Exception e) {
			//If a schedule was already created for this server, delete it again
			if (scheduleId != null) {
				deleteSchedule(scheduleId);
			}
			LOGGER.log(Level.SEVERE, "Exception in addServer", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Builds the poll schedule that runs TAXIIPollTask, named after the server, and returns its
	 * ID, or null for type 3 where no schedule is wanted. Types 0, 1 and 2 are hourly, daily and
	 * weekly. Any other type throws 9989, and a DataAccessException while creating the schedule
	 * becomes 9988.
	 */
	private static Long createScheduleForServer(String serverName, int scheduleType, int scheduleTimeMinutes, Integer scheduleDayOfWeek) throws BaseStatusCode {

		Long scheduleId;
		try {
			// The server name goes straight into the schedule name; a server named Feeds1 gives
			// "TAXIIServerPollSchedule_Feeds1".
			String scheduleName = "TAXIIServerPollSchedule_" + serverName;
			switch (scheduleType) {

			case 0:
				PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(scheduleName, TAXIIPollTask.class.getCanonicalName(), SERVER_SCHEDULE_DESCRIPTION);
				periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.HOURS);
				periodicSchedule.setTimePeriod(1L);
				Calendar calendar = Calendar.getInstance();
				// Only the minute part of scheduleTimeMinutes counts here, so 75 gives minute 15.
				// At 10:40 the first run is 11:15:00, because 40 is past 15; at 10:10 it is
				// 10:15:00. At exactly 10:15 the hour is still advanced, since the test is >=, so
				// the start never falls in the current minute.
				if (calendar.get(Calendar.MINUTE) >= scheduleTimeMinutes % 60) {
					calendar.add(Calendar.HOUR_OF_DAY, 1);
				}
				calendar.set(Calendar.MINUTE, scheduleTimeMinutes % 60);
				calendar.set(Calendar.SECOND, 0);
				periodicSchedule.setStartDate(calendar.getTime());
				periodicSchedule.createSchedule();
				scheduleId = (Long) periodicSchedule.getScheduleId();
				break;

			case 1:
				CalendarScheduleImpl calendarDailySchedule = new CalendarScheduleImpl(scheduleName, TAXIIPollTask.class.getCanonicalName(), SERVER_SCHEDULE_DESCRIPTION);
				calendarDailySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
				calendarDailySchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
				// The time of day is passed in minutes, matching the units set on the line above.
				calendarDailySchedule.setTimeOfDay(scheduleTimeMinutes);
				calendarDailySchedule.setSkipMissedSchedule(true);
				calendarDailySchedule.createSchedule();
				scheduleId = (Long) calendarDailySchedule.getScheduleId();
				break;

			case 2:
				CalendarScheduleImpl calendarWeeklySchedule = new CalendarScheduleImpl(scheduleName, TAXIIPollTask.class.getCanonicalName(), SERVER_SCHEDULE_DESCRIPTION);
				calendarWeeklySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
				calendarWeeklySchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
				// Only the weekly case uses scheduleDayOfWeek, so it may be null for the other
				// types.
				calendarWeeklySchedule.setDayOfWeek(scheduleDayOfWeek);
				calendarWeeklySchedule.setTimeOfDay(scheduleTimeMinutes);
				calendarWeeklySchedule.setSkipMissedSchedule(true);
				calendarWeeklySchedule.createSchedule();
				scheduleId = (Long) calendarWeeklySchedule.getScheduleId();
				break;

			case 3:
				scheduleId = null;
				break;

			default:
				LOGGER.log(Level.SEVERE, "Exception: Failed to create schedule for server");
				throw BaseStatusCode.getBaseStatusCode(9989);
			}
			// Committed for types 0 to 3 alike, including type 3 where no schedule was made; the
			// default case throws before reaching it.
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_SCHEDULE", scheduleName, "ads.technician_audit.success.message").commitEntry();
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: Failed to create schedule for server ", e);
			throw BaseStatusCode.getBaseStatusCode(9988);
		}

		return scheduleId;
	}

	/**
	 * Wraps the single ID in a JSONArray because ScheduleUtil.deleteSchedule takes a list of IDs.
	 */
	private static void deleteSchedule(long scheduleId) {
		JSONArray scheduleIds = new JSONArray();
		scheduleIds.put(scheduleId);
		ScheduleUtil.deleteSchedule(scheduleIds);
	}

	/**
	 * Replaces a server's name, credentials and schedule, then starts discovery again.
	 * newServerName may be null to keep the old name. newUsername and newPassword are written
	 * exactly as given, null included, whereas addServer turns empty strings into null.
	 */
	public static void editServer (long serverId, String oldServerName, String newServerName, String newUsername, String newPassword, int scheduleType, int scheduleTimeMinutes, Integer scheduleDayOfWeek) throws BaseStatusCode {

		Long newScheduleId = null;

		try {

			// Pending tasks are removed first, so nothing runs against the old schedule while it
			// is being replaced.
			ThreatManagementAPI.removeServerTasks(serverId);

			HashMap<String, Object> serverCriteriaMap = new HashMap<>();
			serverCriteriaMap.put("ID", serverId);

			// The old schedule ID is read from the stored row rather than passed in, and that
			// schedule is deleted before the new one is made, so the two never exist together.
			Long oldScheduleId = (Long) DBManager.getSingleResult("ThreatServers", new String[] {"ID", "SCHEDULE_ID"}, DBManager.formCriteriaMap(serverCriteriaMap), null, "SCHEDULE_ID");
			if (oldScheduleId != null) {
				deleteSchedule(oldScheduleId);
			}

			// With no new name, the schedule is named after oldServerName.
			newScheduleId = createScheduleForServer(newServerName != null ? newServerName : oldServerName, scheduleType, scheduleTimeMinutes, scheduleDayOfWeek);
			HashMap<String, Object> values = new HashMap<>();
			if (newServerName != null) {
				values.put("DISPLAY_NAME", newServerName);
			}
			values.put("USERNAME", newUsername);
			values.put("PASSWORD", newPassword);
			values.put("SCHEDULE_ID", newScheduleId);
			// Status goes back to DISCOVERY_RUNNING because addReDiscoveryAction below runs
			// discovery again.
			values.put("STATUS", ThreatServerStatus.DISCOVERY_RUNNING.ordinal());

			DBManager.executeUPDATEQuery("ThreatServers", DBManager.formCriteriaMap(serverCriteriaMap), values);

			// With no new name, the audit label is read back with TAXIIServerUtils.getServerName.
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_SERVER, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_STIX_TAXII_SERVER", newServerName != null ? newServerName : TAXIIServerUtils.getServerName(serverId), "ads.technician_audit.success.message").commitEntry();

			ThreatManagementAPI.addReDiscoveryAction(serverId);

		} catch (Exception e) {

			//If a new schedule was already created for this server, delete it again
			if (newScheduleId != null) {
				deleteSchedule(newScheduleId);
			}
			LOGGER.log(Level.SEVERE, "Exception: Failed to edit server:{0} ", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Removes a server and everything tied to it: its schedule, its tasks, its entry in the
	 * in-memory map, its TAXII trees and its row. It then clears the predefined flag for its URL.
	 */
	public static void deleteServer (long serverId) throws BaseStatusCode {

		try {
			HashMap<String, Object> columnValues = new HashMap<>();
			columnValues.put("ID", serverId);

			Iterator<?> rowIterator = DBManager.executeSELECTQuery("ThreatServers", new String[] {"ID", "SCHEDULE_ID", "URL", "DISPLAY_NAME"}, DBManager.formCriteriaMap(columnValues), null);

			// Only the first row is taken. If no server has this ID, next() throws and the call
			// fails with 7429 before anything is removed.
			Row serverRow = (Row) rowIterator.next();

			// Schedule ID, name and URL are all read from this row before it is deleted, because
			// the audit entry and the predefined-flag reset need them afterwards.
			Long scheduleId = (Long) serverRow.get("SCHEDULE_ID");
			String serverName = (String) serverRow.get("DISPLAY_NAME");
			if (scheduleId != null) {
				deleteSchedule(scheduleId);
			}

			ThreatManagementAPI.removeServerTasks(serverId);
			ThreatManagementAPI.updateThreatServersMap(serverId, false);
			ThreatManagementAPI.removeTAXIITrees(serverId);

			DBManager.executeDELETEQuery("ThreatServers", DBManager.formCriteriaMap(columnValues));
			String url = (String) serverRow.get("URL");

			// The check is by URL, which still matches a predefined server that was added under
			// its localized name, since addServer stored the predefined URL for it.
			if(ThreatManagementDataHandler.isPredefinedServer(url)) {
				HashMap<String, Object> criteriaMap = new HashMap<>();
				criteriaMap.put("URL", url);
				DBManager.executeUPDATEQuery("ThreatPredefinedServers", DBManager.formCriteriaMap(criteriaMap), "IS_CONFIGURED", false);
			}

			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_SERVER, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_STIX_TAXII_SERVER", serverName, "ads.technician_audit.success.message").commitEntry();

		} catch (Exception e) {
			// Only the exception message is logged here, not the stack trace.
			LOGGER.log(Level.SEVERE, "Exception: Failed to delete server: {0}, exception : {1}", new Object[] {serverId, e.getMessage()});
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * currentEnabledState is the state before the call: true disables the server and false enables
	 * it. Both directions reset the server's active feeds to POLL_FAILED, flip IS_ENABLED, set
	 * STATUS and write an audit entry; enabling also queues a new poll task.
	 */
	public static void toggleServer (long serverId, boolean currentEnabledState) throws BaseStatusCode {

		try {
			//updating threatServersMap in memory to the new enabled state, so a disabled server doesn't execute any further polls
			ThreatManagementAPI.updateThreatServersMap(serverId, !currentEnabledState);

			//when disabling, stop the server's pending poll tasks
			if (currentEnabledState) {
				ThreatManagementAPI.removeServerPollTasks(serverId);
			}

			Persistence persistence = DBManager.getPersistence();
			UpdateQuery updateQuery = new UpdateQueryImpl("ThreatFeeds");

			// Builds (POLLING or POLL_WAITING) and SERVER_ID = serverId. The or is applied before
			// the and, so only this server's feeds are touched.
			Criteria criteria = new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), Long.valueOf(FeedStatus.POLLING.getValue()), 0);
			criteria = criteria.or(new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), Long.valueOf(FeedStatus.POLL_WAITING.getValue()), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ThreatFeeds", "SERVER_ID"), serverId, 0));

			// we are updating corresponding feeds of the server to poll failed.
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
			persistence.update(updateQuery);

			// we are updating the server row in the table to reflect new changes.
			UpdateQuery updateQuery1 = new UpdateQueryImpl("ThreatServers");
			Criteria criteria1 = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, 0);

			// set it to the negation of current enabled state
			updateQuery1.setCriteria(criteria1);
			updateQuery1.setUpdateColumn("IS_ENABLED", !currentEnabledState);

			HashMap<String, Object> serverCriteriaMap = new HashMap<>();
			serverCriteriaMap.put("ID", serverId);

			// The name is read only for the audit entries below.
			String serverName = (String) DBManager.getSingleResult("ThreatServers", new String[] {"ID", "DISPLAY_NAME"}, DBManager.formCriteriaMap(serverCriteriaMap), null, "DISPLAY_NAME");

			// The audit entry is committed before updateQuery1 runs, so it is written even when
			// that update then fails.
			if (currentEnabledState) {
				updateQuery1.setUpdateColumn("STATUS", ThreatServerStatus.DISABLED.ordinal());
				new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_SERVER, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_STIX_TAXII_SERVER", serverName, "ads.technician_audit.success.message").commitEntry();
			} else {
				updateQuery1.setUpdateColumn("STATUS", ThreatServerStatus.POLLING.ordinal());
				new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_SERVER, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_STIX_TAXII_SERVER", serverName, "ads.technician_audit.success.message").commitEntry();
			}
			persistence.update(updateQuery1);

			if (!currentEnabledState) {
				// The default server is polled through addCreatorPollTask; every other server gets
				// a poll task for the schedule ID stored with it.
				if (serverId == ThreatConstants.DEFAULT_SERVER_ID) {
					ThreatActionExecutorServiceAPI.addCreatorPollTask();
				} else {
					ThreatActionExecutorServiceAPI.addPollTaskForSchedule(TAXIIServerUtils.getScheduleID(serverId));
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: Failed to toggle server", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Sets IS_FEED_ENABLED on one feed, drops its pending poll task, and resets the feed to
	 * POLL_FAILED if it was POLLING or POLL_WAITING. The server is set to POLLING_FAILED only when
	 * four things hold: a feed is being disabled, the server is enabled, that feed was in status 0
	 * or 1, and no other feed of the server is still polling or waiting.
	 */
	public static void disableEnableFeed (long serverId, long feedId, boolean isEnabled) throws BaseStatusCode {

		try {

			ThreatManagementAPI.removeServerPollTask(serverId, feedId);

			HashMap<String, Object> columnValues = new HashMap<>();
			columnValues.put("FEEDS_ID", feedId);

			// The feed is matched by FEEDS_ID alone; serverId is used only for task removal and
			// the server lookups.
			DBManager.executeUPDATEQuery("ThreatFeeds", DBManager.formCriteriaMap(columnValues), "IS_FEED_ENABLED", isEnabled);

			Persistence persistence = DBManager.getPersistence();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatFeeds"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEED_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "NAME"));

			Criteria feedCriteria = new Criteria(Column.getColumn("ThreatFeeds", "FEEDS_ID"), feedId, 0);
			selectQuery.setCriteria(feedCriteria);

			DataObject dataObject = persistence.get(selectQuery);

			Row feedRow = dataObject.getFirstRow("ThreatFeeds");
			// Read after the enable flag is written but before the status reset below, so it holds
			// the status the feed had on entry.
			int feedStatus = Integer.parseInt(feedRow.get("FEED_STATUS").toString());
			String feedName = (String) feedRow.get("NAME");
			UpdateQuery updateQuery = new UpdateQueryImpl("ThreatFeeds");
			Criteria pollingFeedsCriteria = new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), Long.valueOf(FeedStatus.POLLING.getValue()), 0);
			pollingFeedsCriteria = pollingFeedsCriteria.or(new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), Long.valueOf(FeedStatus.POLL_WAITING.getValue()), 0));

			// Combined with feedCriteria so that only this one feed is reset, and only if it was
			// polling or waiting.
			updateQuery.setCriteria(pollingFeedsCriteria.and(feedCriteria));
			updateQuery.setUpdateColumn("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
			persistence.update(updateQuery);

			selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));

			// Joins servers to their feeds on ThreatServers.ID = ThreatFeeds.SERVER_ID, so the
			// feed-status criteria can be applied in the second query.
			selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[] {"ID"}, new String[] {"SERVER_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, 0));

			dataObject = persistence.get(selectQuery);
			// Reuses the same query with a narrower criteria. It runs after the reset above, so
			// the feed just changed no longer counts as polling or waiting.
			selectQuery.setCriteria(pollingFeedsCriteria.and(new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, 0)));
			DataObject dataObject2 = persistence.get(selectQuery);

			Row serverRow = dataObject.getFirstRow("ThreatServers");
			String serverName = (String) serverRow.get("DISPLAY_NAME");
			// A size of -1 from the second query is taken as no rows found, meaning none of the
			// server's feeds is still polling or waiting. Disabling a feed with status 1 on an
			// enabled server whose other feeds are all idle marks the server POLLING_FAILED;
			// enabling a feed never does.
			if (dataObject2.size("ThreatServers") == -1 && (feedStatus == 1 || feedStatus == 0) && !isEnabled && (boolean) serverRow.get("IS_ENABLED")) {
				serverRow.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
			}
			// The row is written back whether or not its STATUS was changed.
			dataObject.updateRow(serverRow);
			persistence.update(dataObject);

			if (isEnabled) {
				new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_FEED, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_STIX_TAXII_FEED", feedName + " - " + serverName, "ads.technician_audit.success.message").commitEntry();
			} else {
				new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.STIX_TAXII_FEED, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_ENABLE_STIX_TAXII_FEED", feedName + " - " + serverName, "ads.technician_audit.success.message").commitEntry();
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: Failed to toggle feed", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Reports "disk" only for the OffHeapDataStore class; any other store class name is reported
	 * as "memory". Failures give status code 1.
	 */
	public static JSONObject getThreatStore () throws BaseStatusCode {

		try {
			String threatStore = ThreatManagementAPI.getThreatStore();
			JSONObject serverObject = new JSONObject();
			serverObject.put("threatStore", threatStore.equals("com.calvodex.ela.server.threat.data.OffHeapDataStore") ? "disk" : "memory");
			return serverObject;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: Failed to get current threat store: ", e);
			throw BaseStatusCode.getBaseStatusCode(1);
		}
	}

	/**
	 * Wraps the current minimum reputation in a one-field JSON object; failures give status code
	 * 1.
	 */
	public static JSONObject getMinimumReputation () throws BaseStatusCode {

		try {
			long reputation = ThreatManagementAPI.getMinimumReputation();
			JSONObject serverObject = new JSONObject();
			serverObject.put("reputation", reputation);
			return serverObject;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: Failed to get minimum reputation: ", e);
			throw BaseStatusCode.getBaseStatusCode(1);
		}
	}

	/**
	 * Applies REPUTATION and THREAT_STORE from the JSON, each only if present. The reputation is
	 * changed first. If the analytics feed version reset or the store switch then fails, the old
	 * reputation is put back and 10012 is thrown.
	 */
	public static void updateThreatSettings (JSONObject jsonObject) throws BaseStatusCode {

		// -1 marks that no reputation change was made, so the store-switch failure path knows
		// whether there is anything to restore.
		long oldReputation = -1;
		if (jsonObject.has("REPUTATION")) {
			oldReputation = ThreatManagementAPI.getMinimumReputation();
			ThreatManagementAPI.updateMinimumReputation(jsonObject.getLong("REPUTATION"));
			try {
				// If this reset throws, the old reputation is restored at once, before the store
				// setting is looked at.
				L3CThreatAnalyticsUtils.resetL3CAnalyticsFeedVersion();
			} 
			catch (Exception e) {
				//resetting old minimum reputation since threat analytics feed version reset failed.
				ThreatManagementAPI.updateMinimumReputation(oldReputation);
				LOGGER.log(Level.SEVERE, "Exception occurred while resetting threat analytics feed version: "+ e);
				throw BaseStatusCode.getBaseStatusCode(10012);
			}
		}
		if (jsonObject.has("THREAT_STORE")) {
			// Any value other than "disk" selects JVMDataStore, while the notice below is cleared
			// only for the exact value "memory".
			if (!ThreatManagementAPI.updateThreatStore(jsonObject.getString("THREAT_STORE").equals("disk") ? "com.calvodex.ela.server.threat.data.OffHeapDataStore" : "com.calvodex.ela.server.threat.data.JVMDataStore")) {
				//if threat store switch fails, revert back to original reputation change
				if (oldReputation != -1) {
					ThreatManagementAPI.updateMinimumReputation(oldReputation);
				}
				throw BaseStatusCode.getBaseStatusCode(10012);
			} else {
				if (jsonObject.getString("THREAT_STORE").equals("memory") && getStoreSwitchNotifierStatus() != null) {
					storeSwitchNotifierStatus = null;
				}
			}
		} else {
			// Runs only when no store switch was requested; the argument is 30*60, that is 1800.
			ThreatManagementAPI.scheduleThreatAnalyticsPollTask(30*60);
		}
	}
	/**
	 * Refreshes storeSwitchNotifierStatus. It is set to RECOMMEND_SWITCHING_TO_JVM only when the
	 * plugin is available, the off-heap store is in use and the threat module's usage is at least
	 * 65.0; otherwise it is cleared.
	 */
	public static void checkThreatUsage() {
		LOGGER.log(Level.INFO, "Checking Threat Usage");
		if (ThreatIntegrationDataHandler.isPluginAvailable() && ThreatManagementAPI.getThreatStore().equals("com.calvodex.ela.server.threat.data.OffHeapDataStore")) {
			try {

				double threatUsage =  RecordReaderSystemTimeUsage.getModuleUsage(RecordReaderSystemTimeUsage.Module.THREAT);
				LOGGER.log(Level.INFO, "threatUsage: "+threatUsage);

				// A usage of exactly 65.0 already sets the notice; 70.2 sets it and 64.9 clears
				// it.
				if(threatUsage >= 65.0) {
					storeSwitchNotifierStatus = ThreatStoreStatus.RECOMMEND_SWITCHING_TO_JVM;
				}
				else {
					storeSwitchNotifierStatus = null;
				}
			}
			catch (Exception e) {
				// An exception leaves the previous status as it was instead of clearing it.
				LOGGER.log(Level.SEVERE, "Exception while checking threat usage and switching threat store. Info : ",e);
			}
		}
		else {
			storeSwitchNotifierStatus = null;
		}
	}
	/**
	 * Returns null when no notice is pending.
	 */
	public static ThreatStoreStatus getStoreSwitchNotifierStatus() {
		return storeSwitchNotifierStatus;
	}
	/**
	 * Lets callers set or clear the notice directly. The value is overwritten by the next
	 * checkThreatUsage run or by a switch to memory.
	 */
	public static void setStoreSwitchNotifierStatus(ThreatStoreStatus status) {
		storeSwitchNotifierStatus = status;
	}
}
