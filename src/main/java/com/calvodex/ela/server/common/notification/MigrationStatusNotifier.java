/*
 * Turns rows of the DataMigrationStatus table into progress notifications, one for each row that
 * has a non-empty NOTIFICATION_MESSAGE. isNotificationAvailable reads every row in MIGRATION_ID
 * order. For each such row it appends a one-key wrapper under "0" to a static array, holding
 * either a running-migration entry with a completed/total count or a disabled empty object.
 * getNotification flattens the wrappers and keeps only the enabled entries, so it needs an earlier
 * isNotificationAvailable call to have assigned the array.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationStatusNotifier extends ELANotifier{

	private static Logger logger = Logger.getLogger(MigrationStatusNotifier.class.getName());
	
	private static final String MIGRATION_RUNNING = "0";
	/**
	 * Static, so all instances share and overwrite the same list; it stays null until
	 * isNotificationAvailable first runs.
	 */
	private static JSONArray notificationsArray;
	
	
	@Override
	public Boolean isNotificationAvailable (Long userId) throws Exception {
		Boolean isNotificationAvailable = false;
		// This local object shadows the inherited notifications field, which this class never
		// fills.
		JSONObject notifications = new JSONObject();
		notifications.put(MIGRATION_RUNNING, new JSONObject());
		notificationsArray=new JSONArray();
		if (!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer"))) {

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
			DataObject doo = PersistenceDBUtil.getPersistence().get(query);
			
			Iterator it = doo.getRows("DataMigrationStatus");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String notificationName = r.get("MIGRATION_NAME").toString();
				String message=(String)r.get("NOTIFICATION_MESSAGE");
				// Rows with a null or empty message add nothing to the array, not even a disabled
				// entry.
				if (message!=null && !message.equals(""))
				{
				JSONObject obj = new JSONObject();
				if (isMigrationRunning(notificationName)) {
					
					// Each running row costs four more queries, because the running flag, both
					// counts and the message key are each looked up again by name.
					long completedCount = getMigratedCount(notificationName);
					long totalCount = getTotalCount(notificationName);
					
					
					String migrationStr = completedCount + "/" + totalCount;
					
					obj.put("ICON", NotificationConstants.Icon.NORMAL);
					// The stored message is a bundle key; with 40 of 100 records done, the text
					// becomes the resolved message followed by " : 40/100".
					obj.put("MESSAGE", ProductBundle.getInstance().getBundle()
							.getString(getNotificationMessage(notificationName)) + " : " + migrationStr);
					obj.put("ACTION_TEXT", "");
					obj.put("ACTION", "");
					obj.put("NOTIFICATION_NAME", notificationName);
					obj.put("NOTIFICATION_ID", Integer.parseInt(MIGRATION_RUNNING));
					obj.put("IS_DISMISSABLE", true);
					obj.put("IS_ENABLED", true);
					
					isNotificationAvailable = true;
					notifications.put(MIGRATION_RUNNING, obj);
				} else {
					notifications.getJSONObject(MIGRATION_RUNNING).put("IS_ENABLED", false);
				}
				// A fresh wrapper is made after each append so that later rows don't overwrite an
				// entry already in the array.
				notificationsArray.put(notifications);
				notifications = new JSONObject();
				notifications.put(MIGRATION_RUNNING, new JSONObject());
				}
			}
		}
		else {
			// In demo mode or on the admin server the array holds a single disabled wrapper, which
			// getNotification filters out.
			notifications.getJSONObject(MIGRATION_RUNNING).put("IS_ENABLED", false);
			notificationsArray.put(notifications);
		}
		return isNotificationAvailable;
	}
	@Override
	public JSONArray getNotification (Long userId) throws Exception {

		JSONArray arr=new JSONArray();
		for(int i=0;i<notificationsArray.length();i++){
			JSONObject job=notificationsArray.getJSONObject(i);
			Iterator it=job.keys();
			while(it.hasNext()){
				JSONObject obj=job.getJSONObject((String) it.next());
				// optBoolean yields false for the empty seed objects, which have no IS_ENABLED
				// key.
				if(obj.optBoolean("IS_ENABLED")){
					arr.put(obj);
				}
			}
		}
		return arr;
	}
	public Row getMigrationTableRow(String notificationName) throws DataAccessException {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"), notificationName,
				QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
		DataObject doo = PersistenceDBUtil.getPersistence().get(query);

		// Because of the ascending MIGRATION_ID sort, the row with the lowest id among those
		// sharing the name is used.
		Row row = doo.getFirstRow("DataMigrationStatus");
		return row;
	}
	
	public long getMigratedCount(String notificationName) throws DataAccessException {
		
		Row row = getMigrationTableRow(notificationName);
		// Unboxing to the long return type throws NullPointerException if the column is null.
		Long count = (Long) row.get("MIGRATED_COUNT");
		return count;
	}
	
	public long getTotalCount(String notificationName) throws DataAccessException {
		
		Row row = getMigrationTableRow(notificationName);
		Long count = (Long) row.get("TOTAL_COUNT");
		return count;
	}
	
	public Boolean isMigrationRunning(String notificationName) throws DataAccessException {
		
		Row row = getMigrationTableRow(notificationName);
		Boolean status=(Boolean) row.get("IS_MIGRATION_RUNNING");
		return status;
	}
	public String getNotificationMessage(String notificationName) throws DataAccessException {
		
		Row row = getMigrationTableRow(notificationName);
		String message = row.get("NOTIFICATION_MESSAGE").toString();
		return message;
	}
	
}
