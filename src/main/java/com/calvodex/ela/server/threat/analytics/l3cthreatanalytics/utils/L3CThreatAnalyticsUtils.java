/*
 * Keeps an in-memory flag for the analytics server in step with the ThreatAnalyticsServers table,
 * and adds helpers for switching trees, resetting feed versions and typing indicators. The flag is
 * filled lazily from the stored schedule the first time it is read. After that, the schedule id
 * and status updaters change it, which opens the threat and data stores or unloads the analytics
 * trees. switchActiveTree swaps the active and inactive IP and/or URL tree names held in
 * ThreatUtil. It records the new active names in the threat store properties file and logs the
 * size of each tree.
 */
package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.data.DataStore;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.database.DBManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class L3CThreatAnalyticsUtils {
	
	/**
	 * Null until the state is first worked out; the first read fills it through isScheduleEnabled.
	 */
	private static AtomicBoolean isServerEnabled = null;
	private static final Logger LOGGER = Logger.getLogger(L3CThreatAnalyticsUtils.class.getName());
	
	private static void setServerEnabled(boolean set) {
		// The first assignment is the initial load, so it neither opens the stores nor unloads the
		// trees. Every later call logs and runs those side effects, even when the value has not
		// changed.
		if(L3CThreatAnalyticsUtils.isServerEnabled == null) {
			L3CThreatAnalyticsUtils.isServerEnabled = new AtomicBoolean(set);
		}else {
			L3CThreatAnalyticsUtils.isServerEnabled.set(set);
			LOGGER.log(Level.INFO, "Advanced Threat Analytics: {0}", set);
			if (set) {
				ThreatStore.getThreatStore().onOpen();
				DataStore.getDataStore().onOpen();
			} else {
				ThreatManagementAPI.unloadThreatAnalyticsTrees();
			}
		}
	}

	public static Boolean isServerEnabled() {
		// A null flag starts a database lookup, which also sets the flag for later reads.
		return L3CThreatAnalyticsUtils.isServerEnabled == null ? isScheduleEnabled() : isServerEnabled.get();
	}
	
	public static Long getL3CAnalyticsScheduleID() throws Exception {
		HashMap<String, Object> serverCriteriaMap = new HashMap<String, Object>();
		serverCriteriaMap.put("ANALYTICS_SERVER_PROVIDER_ID", ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorId());
		// Reads ANALYTICS_SERVER_SCHEDULE_ID from the row whose provider id equals the vendor id
		// of the ThreatTPIVendors constant.
		Long schedule = (Long) DBManager.getSingleResult(
				"ThreatAnalyticsServers",
				new String[] { "ANALYTICS_SERVER_ID", "ANALYTICS_SERVER_PROVIDER_ID", "ANALYTICS_SERVER_SCHEDULE_ID" },
				DBManager.formCriteriaMap(serverCriteriaMap), null,
				"ANALYTICS_SERVER_SCHEDULE_ID");
		
		return schedule;
	}
	
	public static void updateL3CAnalyticsScheduleID(Long scheduleId) throws Exception {
		// The flag changes before the database write, so it stays changed even if the update
		// throws. A null id marks the server as disabled.
		setServerEnabled(scheduleId != null);
		Persistence persistence = DBManager.getPersistence();
		String tableName = "ThreatAnalyticsServers";
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		// Comparator 0 (equality) limits the update to the row with
		// ThreatConstants.THREAT_ANALYTICS_ROW_ID.
		updateQuery.setCriteria(
				new Criteria(Column.getColumn(tableName, "ANALYTICS_SERVER_ID"), 
						ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
		updateQuery.setUpdateColumn("ANALYTICS_SERVER_SCHEDULE_ID", scheduleId);
		persistence.update(updateQuery);
	}
	
	public static void updateL3CAnalyticsScheduleStatus(ThreatServerStatus status) throws Exception {
		// Any status other than DISABLED counts as enabled.
		setServerEnabled(status != ThreatServerStatus.DISABLED);
		Persistence persistence = DBManager.getPersistence();
		String tableName = "ThreatAnalyticsServers";
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		updateQuery.setCriteria(
				new Criteria(Column.getColumn(tableName, "ANALYTICS_SERVER_ID"), 
						ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
		// The status is stored as the enum ordinal, so reordering the ThreatServerStatus constants
		// changes what existing rows mean.
		updateQuery.setUpdateColumn("ANALYTICS_SERVER_STATUS", status.ordinal());
		persistence.update(updateQuery);
	}
	
	private static boolean isScheduleEnabled() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("ThreatAnalyticsServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers",
					"ANALYTICS_SERVER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers",
					"ANALYTICS_SERVER_SCHEDULE_ID"));
			// Null with comparator 1 selects rows whose schedule id is set, and the second
			// condition limits this to server id "1". At least one matching row means the server
			// is enabled.
			Criteria criteria = new Criteria(Column.getColumn("ThreatAnalyticsServers",
					"ANALYTICS_SERVER_SCHEDULE_ID"), null, 1);
			criteria = criteria.and(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), "1", 0));
			selectQuery.setCriteria(criteria);
			Persistence persistence = DBManager.getPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			if (dataObject.size("ThreatAnalyticsServers") > 0) {
				setServerEnabled(true);
			} else {
				setServerEnabled(false);
			}
		}catch(Exception e) {
			setServerEnabled(false);
		}
        
		return isServerEnabled.get();
		
		
	}
	
	/**
	 * Synchronized so that two calls cannot interleave the read and swap of the shared ThreatUtil
	 * tree fields.
	 */
	public static synchronized void switchActiveTree(boolean switchIP, boolean switchURL) {
		LOGGER.log(Level.INFO, "switchActiveTree method called");
		if (switchIP) {
			LOGGER.log(Level.INFO,
					"Current Active ATA IP tree: " + ThreatUtil.currentIPDataTree + " Current Inactive ATA IP Tree: " + ThreatUtil.newIPDataTree);
			// The old active tree becomes the inactive one. For example, if PRIMARY_TREE is
			// active, SECONDARY_TREE becomes active and PRIMARY_TREE inactive. Any value other
			// than PRIMARY_TREE switches to PRIMARY_TREE.
			ThreatUtil.newIPDataTree = ThreatUtil.currentIPDataTree;
			ThreatUtil.currentIPDataTree = ThreatUtil.currentIPDataTree == MapName.PRIMARY_TREE
					? MapName.SECONDARY_TREE
					: MapName.PRIMARY_TREE;
			// The new active name is written to the properties file so the choice is kept outside
			// memory.
			PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH,
					"threat.ip.active.tree", ThreatUtil.currentIPDataTree.toString());
			LOGGER.log(Level.INFO, "Updated the current ATA IP tree to " + ThreatUtil.currentIPDataTree + " from "
					+ ThreatUtil.newIPDataTree);
		}
		if (switchURL) {
			LOGGER.log(Level.INFO,
					"Current Active ATA URL tree: " + ThreatUtil.currentURLDataTree + " Current Inactive ATA URL Tree: " + ThreatUtil.newURLDataTree);
			ThreatUtil.newURLDataTree = ThreatUtil.currentURLDataTree;
			ThreatUtil.currentURLDataTree = ThreatUtil.currentURLDataTree == MapName.PRIMARY_TREE
					? MapName.SECONDARY_TREE
					: MapName.PRIMARY_TREE;
			PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH,
					"threat.url.active.tree", ThreatUtil.currentURLDataTree.toString());
			LOGGER.log(Level.INFO, "Updated the current ATA URL tree to " + ThreatUtil.currentURLDataTree + " from "
					+ ThreatUtil.newURLDataTree);
		}
		StringBuilder activeTrees = new StringBuilder();
		StringBuilder inactiveTrees = new StringBuilder();
		JSONObject stats = new JSONObject(ThreatStore.getThreatStore().getStats());
		// ThreatStore keys are grouped by IP tree name only. A key containing the active name
		// counts as active first, and a key containing neither name is left out of both lists.
		stats.keySet().forEach(t -> {
			if (t.contains(ThreatUtil.currentIPDataTree.toString())) {
				activeTrees.append("Name: " + t + " Size: " + stats.getInt(t) + "\n");
			} else if (t.contains(ThreatUtil.newIPDataTree.toString())) {
				inactiveTrees.append("Name: " + t + " Size: " + stats.getInt(t) + "\n");
			}
		});
		JSONObject dataStoreStats = new JSONObject(DataStore.getDataStore().getStats());
		dataStoreStats.keySet().forEach(t -> {
			// DataStore keys containing "URL" are matched against the URL tree names, and all
			// other keys against the IP tree names.
			if (t.contains("URL") ? t.contains(ThreatUtil.currentURLDataTree.toString()) : t.contains(ThreatUtil.currentIPDataTree.toString())) {
				activeTrees.append("Name: " + t + " Size: " + dataStoreStats.getInt(t) + "\n");
			} else if (t.contains("URL") ? t.contains(ThreatUtil.newURLDataTree.toString()) : t.contains(ThreatUtil.newIPDataTree.toString())) {
				inactiveTrees.append("Name: " + t + " Size: " + dataStoreStats.getInt(t) + "\n");
			}
		});
		LOGGER.log(Level.INFO, "Active Tree Stats ( IP: " + ThreatUtil.currentIPDataTree + ", URL: "+ ThreatUtil.currentURLDataTree +" ):\n" + activeTrees.toString());
		LOGGER.log(Level.INFO, "Inactive Tree Stats ( IP: " + ThreatUtil.newIPDataTree + ", URL: "+ ThreatUtil.newURLDataTree +" ):\n" + inactiveTrees.toString());
	}
	
	public static void resetL3CAnalyticsFeedVersion() throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("ThreatAnalyticsServers"));
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
		
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_VERSION"));
		selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
		// Joins the server row to its feed rows through ANALYTICS_FEED_SERVER_ID, filtered to the
		// analytics row id.
		selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_FEED_SERVER_ID"}, 1));
		
		selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
		
		Persistence persistence = DBManager.getPersistence();
		DataObject dataObject = persistence.get(selectQuery);
		
		// An empty result means the server row was not found, and this is reported as an
		// exception.
		if(!dataObject.isEmpty()) {
			// Zeroes both feed version columns in the fetched data and writes them back in one
			// update.
			dataObject.set("ThreatAnalyticsFeeds", "ANALYTICS_FEED_VERSION", 0);
			dataObject.set("ThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION", 0);
			
			persistence.update(dataObject);
			
			LOGGER.log(Level.INFO, "Successfully reset threat analytics feed version");
		}else {
			throw new Exception("Database is empty!");
		}
		
	}

	public static String getIndicatorType(String indicator) throws BaseStatusCode {
	    // Checks run in the order IP, URL, then DOMAIN, and use find(). The first pattern that
	    // matches any part of the indicator decides the type, and a string that matches none of
	    // them raises the status code.
	    if(ITSThreatConstants.IP_ADDRESS.matcher(indicator).find()) {
			return ThreatFeedType.IP.name();
	    }
	    if(ITSThreatConstants.URL_ADDRESS.matcher(indicator).find()) {
			return ThreatFeedType.URL.name();
	    }
	    if(ITSThreatConstants.DOMAIN_ADDRESS.matcher(indicator).find()) {
			return ThreatFeedType.DOMAIN.name();
	    }
	    throw BaseStatusCode.getBaseStatusCode(1111016);
	}

}
