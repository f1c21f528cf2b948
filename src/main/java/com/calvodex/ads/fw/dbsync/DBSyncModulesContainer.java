package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DB sync modules of this product and the sync state with other products.
 * <p>
 * A module (ADSDBSyncModules) names a table; its columns (ADSDBSyncModuleColumns) say under which
 * name each table column travels, which columns identify a row (IS_UNIQUE), and, for a column
 * holding an id of another table, which column of that table travels instead (REFERENCE_TABLE,
 * REFERENCE_COLUMN, REFERENCE_VALUE_COLUMN). ADSDBSyncSubscriptions holds the last event fetched
 * from each product this one subscribes to; ADSDBSyncDistributions the last event each
 * subscribing product has read from this one.
 * <p>
 * The publisher, subscriber, distributor and executor classes are the product params
 * DBSYNC_PUBLISHER_CLASS, DBSYNC_SUBSCRIBER_CLASS, DBSYNC_DISTRIBUTOR_CLASS and
 * DBSYNC_EXECUTOR_CLASS, each defaulting to the framework's own implementation.
 */
public class DBSyncModulesContainer {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");
	private static final int EXISTING_DATA_BATCH_SIZE = 500;

	private static Map<String, String> tableModuleMap = null;
	private static Map<String, String> moduleTableMap = null;
	private static Map<String, JSONObject> moduleDetails = null;
	private static Map<String, List<JSONObject>> moduleColumns = null;
	private static Subscriber subscriber = null;
	private static Distributor distributor = null;

	private static synchronized void loadModules() {
		if (tableModuleMap != null) {
			return;
		}
		Map<String, String> tables = new HashMap<>();
		Map<String, String> modules = new HashMap<>();
		Map<String, JSONObject> details = new HashMap<>();
		Map<String, List<JSONObject>> columns = new HashMap<>();
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject modulesDO = persistence.get("ADSDBSyncModules", (Criteria) null);
			DataObject columnsDO = persistence.get("ADSDBSyncModuleColumns", (Criteria) null);
			Iterator<?> moduleRows = modulesDO.getRows("ADSDBSyncModules");
			while (moduleRows.hasNext()) {
				Row moduleRow = (Row) moduleRows.next();
				String moduleName = (String) moduleRow.get("MODULE_NAME");
				String tableName = (String) moduleRow.get("TABLE_NAME");
				JSONObject module = new JSONObject();
				module.put("MODULE_NAME", moduleName);
				module.put("TABLE_NAME", tableName);
				module.put("IS_PUBLISH_ENABLED", !Boolean.FALSE.equals(moduleRow.get("IS_PUBLISH_ENABLED")));
				module.put("IS_SUBSCRIBE_ENABLED", !Boolean.FALSE.equals(moduleRow.get("IS_SUBSCRIBE_ENABLED")));
				details.put(moduleName, module);
				if (tableName != null) {
					tables.put(tableName, moduleName);
					modules.put(moduleName, tableName);
				}
				List<JSONObject> moduleColumnList = new ArrayList<>();
				Iterator<?> columnRows = columnsDO.getRows("ADSDBSyncModuleColumns", new Criteria(Column.getColumn("ADSDBSyncModuleColumns", "MODULE_ID"), moduleRow.get("MODULE_ID"), QueryConstants.EQUAL));
				while (columnRows.hasNext()) {
					Row columnRow = (Row) columnRows.next();
					JSONObject column = new JSONObject();
					column.put("MODULE_NAME", moduleName);
					column.put("TABLE_NAME", tableName);
					column.put("COLUMN_NAME", columnRow.get("COLUMN_NAME"));
					column.put("MODULE_COLUMN_NAME", columnRow.get("MODULE_COLUMN_NAME") != null ? columnRow.get("MODULE_COLUMN_NAME") : columnRow.get("COLUMN_NAME"));
					column.put("IS_UNIQUE", Boolean.TRUE.equals(columnRow.get("IS_UNIQUE")));
					column.putOpt("REFERENCE_TABLE", columnRow.get("REFERENCE_TABLE"));
					column.putOpt("REFERENCE_COLUMN", columnRow.get("REFERENCE_COLUMN"));
					column.putOpt("REFERENCE_VALUE_COLUMN", columnRow.get("REFERENCE_VALUE_COLUMN"));
					moduleColumnList.add(column);
				}
				columns.put(moduleName, moduleColumnList);
			}
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "Unable to load the DB sync modules", e);
		}
		moduleTableMap = modules;
		moduleDetails = details;
		moduleColumns = columns;
		tableModuleMap = tables;
	}

	/**
	 * Drops the loaded modules, so the next call reads them again.
	 */
	public static synchronized void reloadModules() {
		tableModuleMap = null;
	}

	/**
	 * Table name to module name.
	 */
	public static Map<String, String> getTableModuleMap() {
		loadModules();
		return tableModuleMap;
	}

	public static String getTableName(String moduleName) {
		loadModules();
		return moduleTableMap.get(moduleName);
	}

	public static boolean isPublishEnabled(String moduleName) {
		loadModules();
		JSONObject module = moduleDetails.get(moduleName);
		return module != null && module.getBoolean("IS_PUBLISH_ENABLED");
	}

	public static boolean isSubscribeEnabled(String moduleName) {
		loadModules();
		JSONObject module = moduleDetails.get(moduleName);
		return module != null && module.getBoolean("IS_SUBSCRIBE_ENABLED");
	}

	public static List<JSONObject> getModuleColumns(String moduleName) {
		loadModules();
		List<JSONObject> columns = moduleColumns.get(moduleName);
		return columns != null ? columns : new ArrayList<JSONObject>();
	}

	/**
	 * The mapping of one table column, or null when the column does not travel.
	 */
	public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
		String moduleName = getTableModuleMap().get(tableName);
		for (JSONObject column : getModuleColumns(moduleName)) {
			if (column.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * The table columns that identify a row of the module.
	 */
	public static List<String> getUniqueTableColumnsForModule(String moduleName) {
		List<String> uniqueColumns = new ArrayList<>();
		for (JSONObject column : getModuleColumns(moduleName)) {
			if (column.getBoolean("IS_UNIQUE")) {
				uniqueColumns.add(column.getString("COLUMN_NAME"));
			}
		}
		return uniqueColumns;
	}

	/**
	 * The names under which the identifying columns travel.
	 */
	public static List<String> getUniqueModuleColumnsForModule(String moduleName) {
		List<String> uniqueColumns = new ArrayList<>();
		for (JSONObject column : getModuleColumns(moduleName)) {
			if (column.getBoolean("IS_UNIQUE")) {
				uniqueColumns.add(column.getString("MODULE_COLUMN_NAME"));
			}
		}
		return uniqueColumns;
	}

	/**
	 * The value that travels for a column: for a reference column, the referenced row's value
	 * column (an id becomes a name, which means the same on every product); otherwise the value
	 * itself. A reference that finds no row travels as it is.
	 */
	public static Object getColumnValue(String tableName, String columnName, String value, JSONObject columnSyncDetails) {
		if (value == null || columnSyncDetails == null || !columnSyncDetails.has("REFERENCE_TABLE")) {
			return value;
		}
		Object referenced = lookup(columnSyncDetails.getString("REFERENCE_TABLE"), columnSyncDetails.getString("REFERENCE_COLUMN"), value, columnSyncDetails.getString("REFERENCE_VALUE_COLUMN"));
		return referenced != null ? referenced : value;
	}

	/**
	 * The reverse of getColumnValue, used when a row is applied: the local id of the referenced
	 * value.
	 */
	public static Object getLocalColumnValue(JSONObject columnSyncDetails, String value) {
		if (value == null || !columnSyncDetails.has("REFERENCE_TABLE")) {
			return value;
		}
		Object local = lookup(columnSyncDetails.getString("REFERENCE_TABLE"), columnSyncDetails.getString("REFERENCE_VALUE_COLUMN"), value, columnSyncDetails.getString("REFERENCE_COLUMN"));
		return local != null ? local : value;
	}

	private static Object lookup(String tableName, String keyColumn, String keyValue, String valueColumn) {
		try {
			Row probe = new Row(tableName);
			Object key = com.adventnet.db.persistence.metadata.util.MetaDataUtil.convert(keyValue, probe.getColumnType(keyColumn));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), key, QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow(tableName);
			return row != null ? row.get(valueColumn) : null;
		} catch (Exception e) {
			OUT.log(Level.INFO, "Unable to resolve " + tableName + "." + keyColumn + " = " + keyValue, e);
			return null;
		}
	}

	private static Object newInstance(String paramName, Class<?> defaultClass) {
		String className = null;
		try {
			className = CommonUtil.getProductParamValue(paramName);
		} catch (Exception e) {
			OUT.log(Level.FINE, "No product param " + paramName, e);
		}
		try {
			return (className == null || className.trim().isEmpty() ? defaultClass : Class.forName(className.trim())).newInstance();
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "Unable to create " + className + ", using " + defaultClass.getName(), e);
			try {
				return defaultClass.newInstance();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	/**
	 * A new publisher; each one builds its own event.
	 */
	public static Publisher getPublisher() {
		return (Publisher) newInstance("DBSYNC_PUBLISHER_CLASS", PublisherImpl.class);
	}

	public static synchronized Subscriber getSubscriber() {
		if (subscriber == null) {
			subscriber = (Subscriber) newInstance("DBSYNC_SUBSCRIBER_CLASS", SubscriberImpl.class);
		}
		return subscriber;
	}

	public static synchronized Distributor getDistributor() {
		if (distributor == null) {
			distributor = (Distributor) newInstance("DBSYNC_DISTRIBUTOR_CLASS", DistributorImpl.class);
		}
		return distributor;
	}

	public static ExecutorImpl getExecutor() {
		return (ExecutorImpl) newInstance("DBSYNC_EXECUTOR_CLASS", ExecutorImpl.class);
	}

	// ------------------------------------------------------------------ existing data

	/**
	 * The events that carry every row of the modules (all publishable modules when none are
	 * named), without logging them. Unknown modules are skipped.
	 */
	public static JSONArray getExistingEvents(String[] moduleNames) throws Exception {
		return buildExistingEvents(null, moduleNames);
	}

	private static JSONArray buildExistingEvents(Long productId, String[] moduleNames) throws Exception {
		loadModules();
		List<String> modules = moduleNames == null || moduleNames.length == 0 ? new ArrayList<>(moduleTableMap.keySet()) : Arrays.asList(moduleNames);
		String publishedFor = productId != null ? CommonUtil.getProductName(productId) : null;
		JSONArray events = new JSONArray();
		for (String moduleName : modules) {
			String tableName = moduleTableMap.get(moduleName);
			if (tableName == null || !isPublishEnabled(moduleName)) {
				continue;
			}
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			Iterator<?> rows = dataObject.getRows(tableName);
			Publisher publisher = getPublisher();
			int count = 0;
			while (rows.hasNext()) {
				publisher.addRow((Row) rows.next());
				if (++count % EXISTING_DATA_BATCH_SIZE == 0) {
					addEvent(events, publisher.getEventToPublish(), publishedFor);
				}
			}
			addEvent(events, publisher.getEventToPublish(), publishedFor);
		}
		return events;
	}

	private static void addEvent(JSONArray events, JSONObject event, String publishedFor) {
		if (event != null) {
			event.putOpt("PUBLISHED_FOR", publishedFor);
			events.put(event);
		}
	}

	/**
	 * Publishes every row of the modules (all publishable modules when none are named), so that
	 * subscribers get the data they missed. A failure is logged.
	 */
	public static void publishExistingData(String... moduleNames) {
		try {
			publishExistingData(null, moduleNames);
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "Unable to publish the existing data of " + Arrays.toString(moduleNames), e);
		}
	}

	/**
	 * Publishes the rows for one product only; other products skip these events.
	 */
	public static void publishExistingData(Long productId, String[] moduleNames) throws Exception {
		JSONArray events = buildExistingEvents(productId, moduleNames);
		for (int i = 0; i < events.length(); i++) {
			DBSyncLogHandler.addEvent(events.getJSONObject(i));
		}
	}

	public static void forcePublishModules() throws Exception {
		publishExistingData();
	}

	/**
	 * Runs one sync with the products this one subscribes to.
	 */
	public static JSONArray synchronizeNow() {
		try {
			return new DBSynchronizer().synchronize();
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "DB sync failed", e);
			return null;
		}
	}

	// ------------------------------------------------------------------ sync state

	public static JSONObject getLogFileConfiguration() {
		JSONObject configuration = new JSONObject();
		configuration.put("LOG_FILE_PATH", System.getProperty("server.home", ".") + File.separator + "dbsync");
		configuration.put("LOG_FILE_NAME", "dbsync_events_");
		configuration.put("MAX_FILE_SIZE", 5L * 1024 * 1024);
		return configuration;
	}

	public static void addNewSubscriber(Long productId) throws DataAccessException {
		addState("ADSDBSyncSubscriptions", productId);
	}

	public static void addNewDistributor(Long productId) throws DataAccessException {
		addState("ADSDBSyncDistributions", productId);
	}

	public static void resetSubscription(ArrayList<Long> productIds) throws DataAccessException {
		deleteState("ADSDBSyncSubscriptions", productIds);
	}

	public static void resetDistribution(ArrayList<Long> productIds) throws DataAccessException {
		deleteState("ADSDBSyncDistributions", productIds);
	}

	/**
	 * Records the last event fetched from the product; "0" starts over from its first event.
	 */
	public static void storeSubscriptionDetails(String productId, String lastEventId) throws DataAccessException {
		storeState("ADSDBSyncSubscriptions", Long.valueOf(productId), lastEventId);
	}

	public static void storeDistributionDetails(Long productId, String lastEventId) throws DataAccessException {
		storeState("ADSDBSyncDistributions", productId, lastEventId);
	}

	/**
	 * Product id to the last event fetched from it, for every product this one subscribes to.
	 */
	public static Map<String, String> getLastSubscriptionDetails() throws DataAccessException {
		return readState("ADSDBSyncSubscriptions");
	}

	public static Map<String, String> getLastDistributionDetails() throws DataAccessException {
		return readState("ADSDBSyncDistributions");
	}

	/**
	 * The last event each subscribing product has read, "0" for none.
	 */
	public static List<String> getDistributedEventIdList() throws DataAccessException {
		return new ArrayList<>(readState("ADSDBSyncDistributions").values());
	}

	private static void addState(String tableName, Long productId) throws DataAccessException {
		if (productId == null || !readState(tableName).containsKey(productId.toString())) {
			storeState(tableName, productId, "0");
		}
	}

	private static void storeState(String tableName, Long productId, String lastEventId) throws DataAccessException {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject stateDO = persistence.get(tableName, new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		Row stateRow = stateDO.getFirstRow(tableName);
		if (stateRow == null) {
			stateRow = new Row(tableName);
			stateRow.set("PRODUCT_ID", productId);
			stateRow.set("LAST_EVENT_ID", lastEventId == null ? "0" : lastEventId);
			stateDO.addRow(stateRow);
			persistence.add(stateDO);
		} else {
			stateRow.set("LAST_EVENT_ID", lastEventId == null ? "0" : lastEventId);
			stateDO.updateRow(stateRow);
			persistence.update(stateDO);
		}
	}

	private static void deleteState(String tableName, List<Long> productIds) throws DataAccessException {
		if (productIds == null || productIds.isEmpty()) {
			return;
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productIds.toArray(), QueryConstants.IN));
	}

	private static Map<String, String> readState(String tableName) throws DataAccessException {
		Map<String, String> state = new LinkedHashMap<>();
		DataObject stateDO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
		Iterator<?> rows = stateDO.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object lastEventId = row.get("LAST_EVENT_ID");
			state.put(row.get("PRODUCT_ID").toString(), lastEventId == null ? "0" : lastEventId.toString());
		}
		return state;
	}
}
