/*
 * Turns stored table definitions into the maps a data-table UI is built from. Column definitions
 * come from DspTableColumnConfiguration, merged with per-user overrides from
 * DspCustomTableConfigurations, and become lists of HashMaps with lower-case keys. Those lists
 * feed the helpers that derive column strings, visible columns, search criteria, return-type maps
 * and the per-cell maps built by getConfiguredDataList. Table details and action mappings are read
 * from DspEmberTableDetails, DspTableMethodActionMapping and DspTableActions, and getUITableMap
 * combines all of this for one response. State is shared through the singleton's fromTab flag and
 * static fields on the export classes that getVisibleColumnString and getVisibleColumns write.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.dsp.framework.component.archive.RestoreArchivedEventTable;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.table.TableColumnDataTransformer;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportDynamicColumn;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.reports.DrilldownColumnValues;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.ServerUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every member is static; the singleton instance exists to carry the fromTab flag that
 * getNavigationInfo reads through getInstance().
 */
public class FrameworkTableUtil {
	private static Logger logger = Logger.getLogger(FrameworkTableUtil.class.getName());

	/**
	 * Declared volatile so that, under the double-checked locking in getInstance, another thread
	 * never sees a reference to a partly constructed instance.
	 */
	private static volatile FrameworkTableUtil instance = null;
	/**
	 * One flag for the whole process, since every caller shares the singleton. A value set for one
	 * request stays in force for later calls until someone resets it.
	 */
	private boolean fromTab = false;

	/**
	 * The first null check skips locking once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static FrameworkTableUtil getInstance() {
		if (instance == null) {
			synchronized (FrameworkTableUtil.class) {
				if (instance == null) {
					instance = new FrameworkTableUtil();
				}
			}
		}
		return instance;
	}

	/**
	 * Callers set this before getNavigationInfo runs. When true, getNavigationInfo sets
	 * start_value to 1 unless totalRows is zero.
	 */
	public void setFromTab(boolean fromTab) {
		this.fromTab = fromTab;
	}

	public boolean getFromTab() {
		return fromTab;
	}

	/**
	 * Wraps each config map's column_value in a new map under the key object_Name, in list order.
	 * Every entry is included whatever its visibility. Keys are looked up in lower case because
	 * the getTableColumn family stores them that way.
	 */
	public static ArrayList getColumnList(ArrayList<HashMap<String, Object>> tableConfigList) {
		ArrayList columnList = new ArrayList();
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap columnMap = new HashMap();
			HashMap<String, Object> tableConfig = iter.next();
			columnMap.put("object_Name", (String) tableConfig.get("COLUMN_VALUE".toLowerCase()));
			columnList.add((Object) columnMap);
		}
		return columnList;
	}

	/**
	 * Keeps only columns whose is_visible is true and returns their column_value under
	 * column_display_name. Each map must hold is_visible as a Boolean; a missing value stops the
	 * call with a NullPointerException when it is unboxed.
	 */
	public static ArrayList getVisibleColumnList(ArrayList<HashMap<String, Object>> tableConfigList) {
		ArrayList columnList = new ArrayList();
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			if (((Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())).booleanValue()) {
				HashMap columnMap = new HashMap();
				columnMap.put("column_display_name", (String) tableConfig.get("COLUMN_VALUE".toLowerCase()));
				columnList.add((Object) columnMap);
			}
		}
		return columnList;
	}

	/**
	 * Returns the column_display_name strings of the visible columns, in the order of the config
	 * list, for use as plain header labels.
	 */
	public static List<String> getColumnDisplayList(ArrayList<HashMap<String, Object>> tableConfigList) {
		List<String> columnList = new ArrayList<String>();
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			if (((Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())).booleanValue()) {
				columnList.add((String) tableConfig.get("COLUMN_DISPLAY_NAME".toLowerCase()));
			}
		}
		return columnList;
	}

	/**
	 * Returns two maps, "dynamicColumns" and "uniqueColumn", each holding parallel lists under
	 * COLUMN_DISPLAY_NAME and COLUMN_VALUE. Dynamic columns accumulate in order. A new unique list
	 * is built for every unique column and replaces the previous one, so with several unique
	 * columns only the last is kept. Every map needs Boolean is_dynamic and is_unique values.
	 */
	public static HashMap<String, HashMap<String, ArrayList<String>>> getDynamicAndUniqueColumns(ArrayList<HashMap<String, Object>> tableConfigList) {
		HashMap<String, HashMap<String, ArrayList<String>>> uniqueDynamicCols = new HashMap<String, HashMap<String, ArrayList<String>>>();
		HashMap<String, ArrayList<String>> dynamicCols = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> uniqueCols = new HashMap<String, ArrayList<String>>();
		ResourceBundleMgr.getInstance().getBundle();
		ArrayList<String> columnDisplayNameList = new ArrayList<String>();
		ArrayList<String> columnNameList = new ArrayList<String>();
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			if (((Boolean) tableConfig.get("IS_DYNAMIC".toLowerCase())).booleanValue()) {
				columnDisplayNameList.add((String) tableConfig.get("COLUMN_DISPLAY_NAME".toLowerCase()));
				columnNameList.add((String) tableConfig.get("COLUMN_VALUE".toLowerCase()));
			}
			if (((Boolean) tableConfig.get("IS_UNIQUE".toLowerCase())).booleanValue()) {
				ArrayList<String> uColDisplayNameList = new ArrayList<String>();
				ArrayList<String> uColNameList = new ArrayList<String>();
				uColDisplayNameList.add((String) tableConfig.get("COLUMN_DISPLAY_NAME".toLowerCase()));
				uColNameList.add((String) tableConfig.get("COLUMN_VALUE".toLowerCase()));
				uniqueCols.put("COLUMN_DISPLAY_NAME", uColDisplayNameList);
				uniqueCols.put("COLUMN_VALUE", uColNameList);
			}
		}
		dynamicCols.put("COLUMN_DISPLAY_NAME", columnDisplayNameList);
		dynamicCols.put("COLUMN_VALUE", columnNameList);
		uniqueDynamicCols.put("uniqueColumn", uniqueCols);
		uniqueDynamicCols.put("dynamicColumns", dynamicCols);
		return uniqueDynamicCols;
	}

	/**
	 * Returns null when the request has no SORT_DATA, so callers can tell "no sort" from a sort.
	 * For example, {"SORT_DATA":{"column_value":"NAME","isAscSorted":false}} gives sortColumn NAME
	 * and sortOrder DESC. If reading SORT_DATA fails after the map is created, the error is logged
	 * and the empty map is returned.
	 */
	public static HashMap<String, Object> getSortMap(JSONObject jsonData) {
		HashMap<String, Object> sortMap = null;
		try {
			if (jsonData.has("SORT_DATA")) {
				sortMap = new HashMap<String, Object>();
				JSONObject sortJsonObject = jsonData.getJSONObject("SORT_DATA");
				sortMap.put("sortColumn", sortJsonObject.get("column_value").toString());
				sortMap.put("sortOrder", sortJsonObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot get Data from SortMap", e);
		}
		return sortMap;
	}

	/**
	 * ANDs one pattern criterion per key of searchData against tableName. Each value is escaped by
	 * EscapeUtil and wrapped in * on both sides, so it matches anywhere in the column. For
	 * example, {"USERNAME":"bob","LOCATION":"C:"} gives USERNAME matching *bob* AND LOCATION
	 * matching *C:*. An empty searchData returns null. A JSONException is printed and the criteria
	 * built so far are returned.
	 */
	public static Criteria getSearchCriteria(JSONObject searchData, String tableName) throws DataAccessException {
		Criteria searchCiteria = null;
		Iterator<String> searchKeys = searchData.keys();
		try {
			while (searchKeys.hasNext()) {
				String searchKey = searchKeys.next();
				Criteria keyCriteria = null;
				// On the share details table a search on OBJECT_NAME also matches SHARE_NAME,
				// ORed, so either name finds the share. The OR pair is then ANDed with the other
				// keys as one unit.
				if (searchKey.equals("OBJECT_NAME") && tableName.equals("DspShareGeneralDetails")) {
					keyCriteria = new Criteria(Column.getColumn(tableName, searchKey), "*" + EscapeUtil.escSplCharsAsSQLForLikeMickey(searchData.get(searchKey)) + "*", 2);
					keyCriteria = keyCriteria.or(new Criteria(Column.getColumn(tableName, "SHARE_NAME"), "*" + EscapeUtil.escSplCharsAsSQLForLikeMickey(searchData.get(searchKey)) + "*", 2));
				} else {
					keyCriteria = new Criteria(Column.getColumn(tableName, searchKey), "*" + EscapeUtil.escSplCharsAsSQLForLikeMickey(searchData.get(searchKey)) + "*", 2);
				}
				// The first key seeds the criteria; later keys are ANDed onto it.
				if (searchCiteria == null) {
					searchCiteria = keyCriteria;
				} else {
					searchCiteria = searchCiteria.and(keyCriteria);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return searchCiteria;
	}

	/**
	 * Picks from searchData only the configured columns that have a non-empty value, keyed by
	 * column_value. It also writes each value into the matching config map as search_value, so the
	 * caller's column list carries the current search terms afterwards. Any exception is logged
	 * and null is returned instead of a partial map.
	 */
	public static HashMap<String, String> getSearchMap(JSONObject searchData, ArrayList<HashMap<String, Object>> tableConfigList) {
		HashMap<String, String> searchMap = new HashMap<String, String>();
		try {
			for (HashMap<String, Object> tableconfig : tableConfigList) {
				String column_value = tableconfig.get("COLUMN_VALUE".toLowerCase()).toString();
				if (searchData.has(column_value) && searchData.get(column_value).toString().length() > 0) {
					searchMap.put(column_value, searchData.get(column_value).toString());
					tableconfig.put("search_value", searchData.get(column_value).toString());
				}
			}
			return searchMap;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot get Data from SearchMap", e);
			return null;
		}
	}

	/**
	 * Turns an array of names into maps keyed COLUMNALIAS, one per name in array order. A null
	 * array gives an empty list, not null.
	 */
	public static ArrayList<HashMap<String, Object>> getColumeNameList(String[] columnList) {
		ArrayList<HashMap<String, Object>> columnNamesMapList = new ArrayList<HashMap<String, Object>>();
		if (columnList != null) {
			for (String name : columnList) {
				HashMap<String, Object> columnMap = new HashMap<String, Object>();
				columnMap.put("COLUMNALIAS", name);
				columnNamesMapList.add(columnMap);
			}
		}
		return columnNamesMapList;
	}

	/**
	 * Copies into filterMap only the whitelisted keys that searchData holds; other request keys
	 * are ignored. When drillDownColumn is present, its name and the same filterMap are handed to
	 * DrilldownColumnValues. Any exception is logged and null is returned, which callers must tell
	 * apart from an empty map.
	 */
	public static HashMap<String, Object> getFilterMap(JSONObject searchData) {
		HashMap<String, Object> filterMap = new HashMap<String, Object>();
		ArrayList<String> list = new ArrayList<String>();
		list.add("USER_ID");
		list.add("USERNAME");
		list.add("ACTION_ID");
		list.add("IMAGE_FILE_NAME");
		list.add("LOCATION");
		list.add("NEW_FILE_NAME");
		list.add("CLIENT_HOST");
		list.add("SHARE_ID");
		list.add("SEVERITY");
		list.add("FILETYPE_EXTENSION");
		list.add("FILE_OWNER");
		list.add("OWNER_DEPARTMENT");
		try {
			for (String key : list) {
				if (searchData.has(key) && searchData.get(key) != null) {
					Object value = searchData.get(key);
					filterMap.put(key, value);
				}
			}
			if (searchData.has("drillDownColumn") && searchData.get("drillDownColumn") != null) {
				String drilldownColumnName = searchData.get("drillDownColumn").toString();
				DrilldownColumnValues.getInstance().getColumnValues(drilldownColumnName, filterMap);
			}
			return filterMap;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot get Data from SearchMap", e);
			return null;
		}
	}

	/**
	 * Looks up the DspGraphOptions row whose GRAPH_OPT_ID equals graphID. Any exception is logged,
	 * and the caller then receives the empty Row created at the start.
	 */
	public static Row getGraphInfo(Object graphID) {
		Row graphInfoRow = new Row();
		try {
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspGraphOptions", "GRAPH_OPT_ID"), graphID, 0);
			graphInfoRow = CommonUtil.getPersistence().get("DspGraphOptions", tableIDCriteria).getFirstRow("DspGraphOptions");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Graph Info Error", e);
		}
		return graphInfoRow;
	}

	/**
	 * Same pattern as getGraphInfo for DspEmberTableDetails keyed by EMBER_TABLE_ID. Errors are
	 * logged and leave the returned Row empty.
	 */
	public static Row getTableInfo(Object tableID) {
		Row tableInfoRow = new Row();
		try {
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspEmberTableDetails", "EMBER_TABLE_ID"), tableID, 0);
			tableInfoRow = CommonUtil.getPersistence().get("DspEmberTableDetails", tableIDCriteria).getFirstRow("DspEmberTableDetails");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get TABLE Info Error", e);
		}
		return tableInfoRow;
	}

	/**
	 * Uses user ID 1L and no selection-type override, so checkbox or radio columns keep their
	 * configured kind.
	 */
	public static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID) throws Exception {
		return getTableColumn(tableID, 1L);
	}

	/**
	 * Uses user ID 1L with the given selectionType, which can switch a selection column between
	 * checkbox and radio button.
	 */
	public static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID, String selectionType) throws Exception {
		return getTableColumn(tableID, 1L, selectionType);
	}

	/**
	 * A null userID falls back to 1L rather than reaching the query, so the user criterion always
	 * has a value to compare.
	 */
	public static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID, Object userID) throws Exception {
		if (userID != null) {
			return getTableColumn(tableID, userID, null);
		}
		return getTableColumn(tableID, 1L, null);
	}

	/**
	 * Builds column configs without a database query for an aggregated report: the group-by column
	 * first, then one column per aggregated ID, then a COUNT column. For example, group-by USER_ID
	 * with aggregatedColumn X and IDs [5, 7] gives USER_ID, X_1, X_2 and COUNT. A null group-by
	 * name returns null. An exception is logged and the columns built so far are returned.
	 */
	public static ArrayList<HashMap<String, Object>> getCustomTableColumn(String groupByColumnName, String aggregatedColumn, ArrayList<Object> aggregatedColumnId) throws Exception {
		ArrayList<HashMap<String, Object>> configuredColumnList = null;
		try {
			configuredColumnList = new ArrayList<HashMap<String, Object>>();
			if (groupByColumnName == null) {
				logger.log(Level.SEVERE, "GroupByColumnName is Empty For constructing customTableColumn");
				return null;
			}
			// The "needI18N" marker makes getCustomColumnDetails treat this as the group-by
			// column: its name comes from the resource bundle and later rendering resolves its
			// values through the object cache.
			configuredColumnList.add(getCustomColumnDetails(groupByColumnName, null, "needI18N"));
			if (aggregatedColumn != null && aggregatedColumnId != null && !aggregatedColumnId.isEmpty()) {
				Iterator columnIdIter = aggregatedColumnId.iterator();
				// Suffixes start at 1 and follow the order of aggregatedColumnId. They become part
				// of the column_value key that data rows must use.
				Integer index = 1;
				while (columnIdIter.hasNext()) {
					Object columnId = columnIdIter.next();
					configuredColumnList.add(getCustomColumnDetails(aggregatedColumn, columnId.toString(), index.toString()));
					++index;
				}
				// COUNT has no ID and no index, so it keeps its bare name and its display name
				// comes from the cache lookup with a null value.
				configuredColumnList.add(getCustomColumnDetails("COUNT", null, null));
			} else {
				configuredColumnList.add(getCustomColumnDetails("COUNT", null, null));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while construction custom column", e);
		}
		return configuredColumnList;
	}

	/**
	 * Builds one column config map. An index that is neither null nor "needI18N" is appended as a
	 * suffix, so ("X","5","1") gives column_value X_1, and yColumn and yColumnValue keep the bare
	 * name and ID for links. The "needI18N" branch marks a group-by column. Any other call gets
	 * its display name from FAPObjectCacheAPI, with "-" replaced by the column name.
	 */
	private static HashMap<String, Object> getCustomColumnDetails(String columnName, String columnValue, String index) {
		HashMap<String, Object> columnProp = new HashMap<String, Object>();
		String columnDBName = columnName;
		// Only a real index adds a suffix; the "needI18N" marker and null keep column_value equal
		// to the bare name.
		if (index != null && !index.equalsIgnoreCase("needI18N")) {
			columnDBName = columnDBName + "_" + index;
		}
		columnProp.put("COLUMN_VALUE".toLowerCase(), columnDBName);
		columnProp.put("IS_SORT_ENABLED".toLowerCase(), Boolean.TRUE);
		columnProp.put("IS_SEARCH_ENABLED".toLowerCase(), Boolean.FALSE);
		columnProp.put("RETURN_TYPE".toLowerCase(), "StringValueLink");
		columnProp.put("RETURN_TYPE_COLUMN_VALUE".toLowerCase(), "");
		columnProp.put("IS_VISIBLE".toLowerCase(), Boolean.TRUE);
		columnProp.put("column_heading", Boolean.TRUE);
		columnProp.put("DEFAULT_TEXT".toLowerCase(), "-");
		columnProp.put("yColumn", columnName);
		columnProp.put("yColumnValue", columnValue);
		if (index != null && index.equalsIgnoreCase("needI18N")) {
			columnProp.put("COLUMN_DISPLAY_NAME".toLowerCase(), getCustomColumnDisplayName(columnName));
			columnProp.put("RETURN_TYPE".toLowerCase(), "String");
			columnProp.put("needI18N", Boolean.TRUE);
			// These are substring checks, so a group-by name such as OWNER_USER_ID also takes the
			// USER_ID branch. ID columns are rendered as String_id with sorting turned off; share
			// IDs are also excluded from search, user IDs are not.
			if (columnDBName.contains("SHARE_ID")) {
				columnProp.put("RETURN_TYPE".toLowerCase(), "String_id");
				columnProp.put("IS_SORT_ENABLED".toLowerCase(), Boolean.FALSE);
				columnProp.put("IS_SEARCH_ENABLED".toLowerCase(), Boolean.FALSE);
			} else if (columnDBName.contains("USER_ID")) {
				columnProp.put("RETURN_TYPE".toLowerCase(), "String_id");
				columnProp.put("IS_SORT_ENABLED".toLowerCase(), Boolean.FALSE);
				columnProp.put("IS_SEARCH_ENABLED".toLowerCase(), Boolean.TRUE);
			} else {
				columnProp.put("IS_SORT_ENABLED".toLowerCase(), Boolean.TRUE);
				columnProp.put("IS_SEARCH_ENABLED".toLowerCase(), Boolean.TRUE);
			}
		} else {
			Long value = null;
			if (columnValue != null) {
				// A non-numeric columnValue throws NumberFormatException here.
				// getCustomTableColumn catches it, logs it and returns only the columns added
				// before it.
				value = Long.parseLong(columnValue);
			}
			String displayName = FAPObjectCacheAPI.getInstance().getNameFromId(columnName, value);
			// The cache answer "-" is replaced by the raw column name, so a heading is never just
			// a dash.
			columnProp.put("COLUMN_DISPLAY_NAME".toLowerCase(), displayName.equals("-") ? columnName : displayName);
		}
		return columnProp;
	}

	/**
	 * Maps a group-by column name to a localized heading, ignoring case. USER_ID and USERNAME both
	 * give the user-name label, and LOCATION and NEW_FILE_NAME share one label. An unmatched name
	 * is returned unchanged.
	 */
	private static String getCustomColumnDisplayName(String columnName) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if (!columnName.equalsIgnoreCase("USER_ID") && !columnName.equalsIgnoreCase("USERNAME")) {
			if (columnName.equalsIgnoreCase("SHARE_ID")) {
				return rb.getString("fap.reports.share_name");
			}
			if (columnName.equalsIgnoreCase("CLIENT_HOST")) {
				return rb.getString("fap.reports.clienthostname");
			}
			if (columnName.equalsIgnoreCase("LOCATION") || columnName.equalsIgnoreCase("NEW_FILE_NAME")) {
				return rb.getString("fap.reports.Location");
			}
			if (columnName.equalsIgnoreCase("IMAGE_FILE_NAME")) {
				return rb.getString("fap.reports.process_name");
			}
			return columnName;
		}
		return rb.getString("fap.reports.user_name");
	}

	/**
	 * Builds a table's column configs for one user. A single query fetches the default rows of
	 * tableID together with matching override rows. For each default row, the override row with
	 * the same conf ID is found in the fetched result, not by a new query. The list is then sorted
	 * by the override index where there is one, else the default index. Exceptions are logged, and
	 * the list as built so far is returned, or null if the failure came before it was created.
	 */
	public static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID, Object userID, String selectionType) throws Exception {
		String internalSortKey = "INTERNAL_SORT_KEY";
		ArrayList<HashMap<String, Object>> configuredColumnList = null;
		DataObject tableColumnObject = null;
		ArrayList<HashMap<String, Object>> tableConfigList = null;
		try {
			configuredColumnList = new ArrayList<HashMap<String, Object>>();
			Table baseTable = Table.getTable("DspTableColumnConfiguration");
			Table joinTable = Table.getTable("DspCustomTableConfigurations");
			SelectQuery tableColumnQuery = new SelectQueryImpl(baseTable);
			// Override rows count when they belong to this user or have a null USER_ID, so rows
			// stored without a user apply to every user.
			Criteria userIDCriteria = new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), userID, 0).or(new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), null, 0));
			Join columnConfigJoin = new Join(baseTable, joinTable, new String[] { "FAP_COLUMN_CONF_ID" }, new String[] { "COLUMN_CONF_ID" }, 1);
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"), tableID, 0);
			// The user and table filter sits on the join condition, while tableIDCriteria is the
			// query's main criterion. The filter therefore limits which override rows attach, and
			// a column with no override can still come back with a null override row, which the
			// loop handles.
			columnConfigJoin.setCriteria(userIDCriteria.and(new Criteria(Column.getColumn("DspCustomTableConfigurations", "TABLE_ID"), tableID, 0)));
			tableColumnQuery.addJoin(columnConfigJoin);
			SortColumn tableCustomConfigSort = new SortColumn("DspCustomTableConfigurations", "COLUMN_INDEX", true);
			SortColumn tableConfigSort = new SortColumn("DspTableColumnConfiguration", "COLUMN_INDEX", true);
			tableColumnQuery.addSortColumn(tableCustomConfigSort);
			tableColumnQuery.addSortColumn(tableConfigSort);
			tableColumnQuery.setCriteria(tableIDCriteria);
			ArrayList<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "FAP_COLUMN_CONF_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_DISPLAY_NAME"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_SORT_ENABLED"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_SEARCH_ENABLED"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE_COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "DEFAULT_TEXT"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_INDEX"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_VISIBLE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_MANDATORY"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_UNIQUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_DYNAMIC"));
			columnList.add(Column.getColumn("DspCustomTableConfigurations", "*"));
			tableColumnQuery.addSelectColumns((List) columnList);
			tableColumnObject = CommonUtil.getPersistence().get(tableColumnQuery);
			tableConfigList = new ArrayList<HashMap<String, Object>>();
			if (!tableColumnObject.isEmpty()) {
				Iterator<Row> iter = tableColumnObject.getRows("DspTableColumnConfiguration");
				// containsTable is true only when at least one override row came back. Without
				// one, the per-row lookup is skipped and every column keeps its defaults.
				Boolean hasCustomColumnConfiguration = Boolean.FALSE;
				if (tableColumnObject.containsTable("DspCustomTableConfigurations")) {
					hasCustomColumnConfiguration = Boolean.TRUE;
				}
				while (iter.hasNext()) {
					Row row = iter.next();
					Row defaultColumnConfigRow = row;
					Row customColumnConfigRow = null;
					if (hasCustomColumnConfiguration.booleanValue()) {
						Long columnId = (Long) defaultColumnConfigRow.get("FAP_COLUMN_CONF_ID");
						// Finds the override for this column inside the already fetched DataObject
						// by matching its COLUMN_CONF_ID to the default row's FAP_COLUMN_CONF_ID.
						customColumnConfigRow = tableColumnObject.getRow("DspCustomTableConfigurations", new Criteria(Column.getColumn("DspCustomTableConfigurations", "COLUMN_CONF_ID"), (Object) columnId, 0));
					}
					HashMap<String, Object> prop = new HashMap<String, Object>();
					prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), (String) defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME"));
					prop.put("COLUMN_VALUE".toLowerCase(), (String) defaultColumnConfigRow.get("COLUMN_VALUE"));
					prop.put("IS_SORT_ENABLED".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_SORT_ENABLED"));
					prop.put("IS_SEARCH_ENABLED".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_SEARCH_ENABLED"));
					prop.put("RETURN_TYPE".toLowerCase(), (String) defaultColumnConfigRow.get("RETURN_TYPE"));
					// A null RETURN_TYPE_COLUMN_VALUE is stored as an empty string, so later code
					// can call string methods on it without a null check.
					prop.put("RETURN_TYPE_COLUMN_VALUE".toLowerCase(), (String) defaultColumnConfigRow.get("RETURN_TYPE_COLUMN_VALUE") == null ? "" : defaultColumnConfigRow.get("RETURN_TYPE_COLUMN_VALUE"));
					prop.put("IS_VISIBLE".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_VISIBLE"));
					prop.put("IS_MANDATORY".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_MANDATORY"));
					prop.put("COLUMN_INDEX".toLowerCase(), (Long) defaultColumnConfigRow.get("COLUMN_INDEX"));
					// The sort key starts as the default index and is replaced below when an
					// override exists. column_index itself keeps the default value, which
					// getVisibleColumns and the ID-keyed return-type map rely on.
					prop.put(internalSortKey, (Long) defaultColumnConfigRow.get("COLUMN_INDEX"));
					prop.put("IS_UNIQUE".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_UNIQUE"));
					prop.put("IS_DYNAMIC".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_DYNAMIC"));
					if (customColumnConfigRow != null) {
						prop.put(internalSortKey, (Long) customColumnConfigRow.get("COLUMN_INDEX"));
						// An override with a null IS_VISIBLE changes only the order; visibility
						// keeps the default.
						if (customColumnConfigRow.get("IS_VISIBLE") != null) {
							prop.put("IS_VISIBLE".toLowerCase(), (Boolean) customColumnConfigRow.get("IS_VISIBLE"));
						}
					}
					prop.put("DEFAULT_TEXT".toLowerCase(), (String) defaultColumnConfigRow.get("DEFAULT_TEXT"));
					// A column whose display name is RADIOBUTTON or CHECKBOX is a selection
					// column. A null selectionType keeps the configured kind. A type containing
					// RADIO or radio forces radio buttons; that test runs first, so "RADIO_CHECK"
					// gives radio. A type containing CHECK or check forces checkboxes, and
					// anything else throws. The outer catch then returns the rows built so far,
					// unsorted and still holding INTERNAL_SORT_KEY.
					if (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("RADIOBUTTON") || defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("CHECKBOX")) {
						String selectionKey;
						if (selectionType == null) {
							selectionKey = (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("CHECKBOX") ? "checkbox" : "radiobutton");
						} else if (selectionType.contains("RADIO") || selectionType.contains("radio")) {
							selectionKey = "radiobutton";
							prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), "RADIOBUTTON");
						} else {
							if (!selectionType.contains("CHECK") && !selectionType.contains("check")) {
								throw new Exception("Invalid Selection Type");
							}
							selectionKey = "checkbox";
							prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), "CHECKBOX");
						}
						// The checkbox or radiobutton key set here to true is what
						// getConfiguredDataList tests to pick the cell type.
						prop.put(selectionKey, true);
					} else if (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("ACTIONS") || defaultColumnConfigRow.get("COLUMN_VALUE").equals("ACTIONS")) {
						prop.put("actions_needed", Boolean.TRUE);
					} else {
						prop.put("column_heading", Boolean.TRUE);
					}
					// RETURN_TYPE must be non-null here, since equals is called on it. Columns of
					// type Invisible are flagged so the UI can carry their data without showing
					// it.
					if (defaultColumnConfigRow.get("RETURN_TYPE").equals("Invisible")) {
						prop.put("is_invisibleData", Boolean.TRUE);
					}
					tableConfigList.add(prop);
				}
			}
			// Order by the user's custom column index when present, else by the default index
			tableConfigList.sort((map1, map2) -> {
				Long columnIndex1 = (Long) map1.get(internalSortKey);
				Long columnIndex2 = (Long) map2.get(internalSortKey);
				// Both sort keys must be non-null Longs; an override row with a null COLUMN_INDEX
				// makes the unboxing fail, and the list comes back unsorted through the catch.
				// Example: default indexes 1, 2, 3 with an override index 0 on the third column
				// give the order third, first, second. Equal keys return 0, and since List.sort is
				// stable they keep their fetched order.
				return (columnIndex1 > columnIndex2) ? 1 : ((columnIndex1 < columnIndex2) ? -1 : 0);
			});
			// The helper key is removed so callers see only the documented column properties.
			tableConfigList.forEach(val -> val.remove(internalSortKey));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Get ConfiguredList Exception", ex);
		}
		return tableConfigList;
	}

	/**
	 * Builds the column list for an export, the same way getTableColumn does, with different
	 * visibility rules. is_visible comes from the override row if present, else from the default
	 * row. A non-null IS_EXPORTABLE then replaces it, so a column hidden on screen but marked
	 * exportable is exported, and the reverse. Errors follow getTableColumn: logged, with the list
	 * built so far returned.
	 */
	public static ArrayList<HashMap<String, Object>> getExportTableColumn(Object tableID, Object userID, String selectionType) throws Exception {
		String internalSortKey = "INTERNAL_SORT_KEY";
		DataObject tableColumnObject = null;
		ArrayList<HashMap<String, Object>> tableConfigList = null;
		try {
			Table baseTable = Table.getTable("DspTableColumnConfiguration");
			Table joinTable = Table.getTable("DspCustomTableConfigurations");
			SelectQuery tableColumnQuery = new SelectQueryImpl(baseTable);
			Criteria userIDCriteria = new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), userID, 0).or(new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), null, 0));
			Join columnConfigJoin = new Join(baseTable, joinTable, new String[] { "FAP_COLUMN_CONF_ID" }, new String[] { "COLUMN_CONF_ID" }, 1);
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"), tableID, 0);
			columnConfigJoin.setCriteria(userIDCriteria.and(new Criteria(Column.getColumn("DspCustomTableConfigurations", "TABLE_ID"), tableID, 0)));
			tableColumnQuery.addJoin(columnConfigJoin);
			SortColumn tableCustomConfigSort = new SortColumn("DspCustomTableConfigurations", "COLUMN_INDEX", true);
			SortColumn tableConfigSort = new SortColumn("DspTableColumnConfiguration", "COLUMN_INDEX", true);
			tableColumnQuery.addSortColumn(tableCustomConfigSort);
			tableColumnQuery.addSortColumn(tableConfigSort);
			tableColumnQuery.setCriteria(tableIDCriteria);
			ArrayList<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "FAP_COLUMN_CONF_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_DISPLAY_NAME"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_SORT_ENABLED"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_SEARCH_ENABLED"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE_COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "DEFAULT_TEXT"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_INDEX"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_VISIBLE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_MANDATORY"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_EXPORTABLE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_UNIQUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_DYNAMIC"));
			columnList.add(Column.getColumn("DspCustomTableConfigurations", "*"));
			tableColumnQuery.addSelectColumns((List) columnList);
			tableColumnObject = CommonUtil.getPersistence().get(tableColumnQuery);
			tableConfigList = new ArrayList<HashMap<String, Object>>();
			if (!tableColumnObject.isEmpty()) {
				Iterator<Row> iter = tableColumnObject.getRows("DspTableColumnConfiguration");
				Boolean hasCustomColumnConfiguration = Boolean.FALSE;
				if (tableColumnObject.containsTable("DspCustomTableConfigurations")) {
					hasCustomColumnConfiguration = Boolean.TRUE;
				}
				while (iter.hasNext()) {
					Row row = iter.next();
					Row defaultColumnConfigRow = row;
					Row customColumnConfigRow = null;
					if (hasCustomColumnConfiguration.booleanValue()) {
						Long columnId = (Long) defaultColumnConfigRow.get("FAP_COLUMN_CONF_ID");
						customColumnConfigRow = tableColumnObject.getRow("DspCustomTableConfigurations", new Criteria(Column.getColumn("DspCustomTableConfigurations", "COLUMN_CONF_ID"), (Object) columnId, 0));
					}
					HashMap<String, Object> prop = new HashMap<String, Object>();
					prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), (String) defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME"));
					prop.put("COLUMN_VALUE".toLowerCase(), (String) defaultColumnConfigRow.get("COLUMN_VALUE"));
					prop.put("IS_SORT_ENABLED".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_SORT_ENABLED"));
					prop.put("IS_SEARCH_ENABLED".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_SEARCH_ENABLED"));
					prop.put("RETURN_TYPE".toLowerCase(), (String) defaultColumnConfigRow.get("RETURN_TYPE"));
					prop.put("RETURN_TYPE_COLUMN_VALUE".toLowerCase(), (String) defaultColumnConfigRow.get("RETURN_TYPE_COLUMN_VALUE") == null ? "" : defaultColumnConfigRow.get("RETURN_TYPE_COLUMN_VALUE"));
					prop.put("IS_MANDATORY".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_MANDATORY"));
					prop.put("COLUMN_INDEX".toLowerCase(), (Long) defaultColumnConfigRow.get("COLUMN_INDEX"));
					prop.put(internalSortKey, (Long) defaultColumnConfigRow.get("COLUMN_INDEX"));
					prop.put("IS_UNIQUE".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_UNIQUE"));
					prop.put("IS_DYNAMIC".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_DYNAMIC"));
					// When an override exists but its IS_VISIBLE is null and IS_EXPORTABLE is also
					// null, is_visible stays unset. getVisibleColumns and getVisibleColumnString
					// then fail when they unbox it.
					if (customColumnConfigRow != null) {
						prop.put(internalSortKey, (Long) customColumnConfigRow.get("COLUMN_INDEX"));
						if (customColumnConfigRow.get("IS_VISIBLE") != null) {
							prop.put("IS_VISIBLE".toLowerCase(), (Boolean) customColumnConfigRow.get("IS_VISIBLE"));
						}
					} else {
						prop.put("IS_VISIBLE".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_VISIBLE"));
					}
					// Exportability overrides visibility for exports
					if (defaultColumnConfigRow.get("IS_EXPORTABLE") != null) {
						prop.put("IS_VISIBLE".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_EXPORTABLE"));
					}
					prop.put("DEFAULT_TEXT".toLowerCase(), (String) defaultColumnConfigRow.get("DEFAULT_TEXT"));
					if (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("RADIOBUTTON") || defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("CHECKBOX")) {
						String selectionKey;
						if (selectionType == null) {
							selectionKey = (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("CHECKBOX") ? "checkbox" : "radiobutton");
						} else if (selectionType.contains("RADIO") || selectionType.contains("radio")) {
							selectionKey = "radiobutton";
							prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), "RADIOBUTTON");
						} else {
							if (!selectionType.contains("CHECK") && !selectionType.contains("check")) {
								throw new Exception("Invalid Selection Type");
							}
							selectionKey = "checkbox";
							prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), "CHECKBOX");
						}
						prop.put(selectionKey, true);
					} else if (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("ACTIONS") || defaultColumnConfigRow.get("COLUMN_VALUE").equals("ACTIONS")) {
						prop.put("actions_needed", Boolean.TRUE);
					} else {
						prop.put("column_heading", Boolean.TRUE);
					}
					if (defaultColumnConfigRow.get("RETURN_TYPE").equals("Invisible")) {
						prop.put("is_invisibleData", Boolean.TRUE);
					}
					tableConfigList.add(prop);
				}
			}
			// Same ordering rule as getTableColumn: the override index where present, else the
			// default index, with the helper key removed afterwards.
			tableConfigList.sort((map1, map2) -> {
				Long columnIndex1 = (Long) map1.get(internalSortKey);
				Long columnIndex2 = (Long) map2.get(internalSortKey);
				return (columnIndex1 > columnIndex2) ? 1 : ((columnIndex1 < columnIndex2) ? -1 : 0);
			});
			tableConfigList.forEach(val -> val.remove(internalSortKey));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Get ConfiguredList Exception", ex);
		}
		return tableConfigList;
	}

	/**
	 * Reads the navigation-type actions mapped to tableID and turns each recognized
	 * TABLE_ACTION_NAME into a true flag in navigationProp. The results reach the caller through
	 * that Properties object, not through the returned list. Names that are not recognized are
	 * skipped. Errors are logged and the flags set so far stay in place.
	 */
	public static ArrayList<HashMap<String, String>> getNavigationActionInfo(Object tableID, Properties navigationProp) {
		ArrayList<HashMap<String, String>> tableNavigationActionList = null;
		try {
			tableNavigationActionList = new ArrayList<HashMap<String, String>>();
			Criteria navigationActionCriteria = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ID"), tableID, 0);
			Criteria navigationcri = new Criteria(Column.getColumn("DspTableActions", "ACTION_TYPE"), "navigation", 0);
			navigationActionCriteria = navigationActionCriteria.and(navigationcri);
			Table baseTable = Table.getTable("DspTableMethodActionMapping");
			Table joinTable = Table.getTable("DspTableActions");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			// A null table name with "*" selects all columns of both joined tables, so the action
			// rows and the mapping rows are both in the DataObject.
			sq.addSelectColumn(Column.getColumn((String) null, "*"));
			Join navigationactiontableJoin = new Join(baseTable, joinTable, new String[] { "TABLE_ACTION_ID" }, new String[] { "TABLE_ACTION_ID" }, 1);
			sq.addJoin(navigationactiontableJoin);
			sq.setCriteria(navigationActionCriteria);
			// Sorting by TABLE_ACTION_ID fixes the order in which flags are set. All flags set the
			// value true, so the order does not change the result.
			sq.addSortColumn(new SortColumn("DspTableActions", "TABLE_ACTION_ID", true));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if (!dataObj.isEmpty()) {
				Iterator<Row> actionIterator = dataObj.getRows("DspTableActions");
				while (actionIterator.hasNext()) {
					Row navigationActionsRow = actionIterator.next();
					if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("ENABLESELECTED")) {
						navigationProp.put("enable", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DISABLESELECTED")) {
						navigationProp.put("disable", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("QUICKSEARCH")) {
						navigationProp.put("quickSearch", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CP_ABS_NAVIGATION")) {
						navigationProp.put("cpABSStatus", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DELETESELECTED")) {
						navigationProp.put("delete", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SYNCSELECTED")) {
						navigationProp.put("sync", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("RUNSELECTED")) {
						navigationProp.put("run", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("STOPSELECTED")) {
						navigationProp.put("stop", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("UNINSTALLSELECTED")) {
						navigationProp.put("uninstall", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("FILTERTABLE")) {
						navigationProp.put("filterTable", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REFRESHTABLE")) {
						navigationProp.put("refreshTable", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CONFIGURECOLUMN")) {
						navigationProp.put("configureColumn", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("NAVIGATION")) {
						navigationProp.put("navigation", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CHANGEPASSWORD")) {
						navigationProp.put("changePassword", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SELECTEDCHANGEROLE")) {
						navigationProp.put("changeRole", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("EDITSELECTEDCOLUMN")) {
						navigationProp.put("editData", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DELETEDATA")) {
						navigationProp.put("deleteRowMethod", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REGENERATE")) {
						navigationProp.put("regenerate", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DOWNLOAD")) {
						navigationProp.put("download", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("ADDKEYWORD")) {
						navigationProp.put("addKeywordMethod", true);
					} else {
						// TABLEDATAFILTER is the last recognized name; any other action name
						// reaches continue and adds nothing.
						if (!navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TABLEDATAFILTER")) {
							continue;
						}
						navigationProp.put("tableDataFilterMethod", true);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Navigation Action Error", e);
		}
		return tableNavigationActionList;
	}

	/**
	 * Joins every column_value with commas, in list order, without checking visibility. For
	 * example, NAME and SIZE give "NAME,SIZE". An empty list gives "".
	 */
	public static String getColumnString(ArrayList<HashMap<String, Object>> tableConfigList) {
		String columnName = "";
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			columnName += (String) tableConfig.get("COLUMN_VALUE".toLowerCase());
			if (iter.hasNext()) {
				columnName += ",";
			}
		}
		return columnName;
	}

	/**
	 * Joins the column_value of every column that is visible or unique, so a hidden unique ID
	 * column is still selected. For example, visible NAME plus hidden unique ID gives "NAME,ID".
	 * When a unique column is also visible, it sets the static uniqueIDVisible flag on
	 * DspExportDynamicColumn's shared instance. That flag is never cleared here, so it stays set
	 * for later exports.
	 */
	public static String getVisibleColumnString(ArrayList<HashMap<String, Object>> tableConfigList) throws Exception {
		String columnName = "";
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			if (((Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())).booleanValue() || ((Boolean) tableConfig.get("IS_UNIQUE".toLowerCase())).booleanValue()) {
				if (!columnName.equals("")) {
					columnName += ",";
				}
				if (((Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())).booleanValue() && ((Boolean) tableConfig.get("IS_UNIQUE".toLowerCase())).booleanValue()) {
					DspExportDynamicColumn.getInstance().uniqueIDVisible = true;
				}
				columnName = columnName + (String) tableConfig.get("COLUMN_VALUE".toLowerCase());
			}
		}
		return columnName;
	}

	/**
	 * Returns, as strings, the column_index of each visible column, for the export code to select
	 * by index. Example: visible columns with index 2 and 4 plus a hidden unique column with index
	 * 1 give ["2","4"], and uniqueIDIndex becomes 1. A unique column is listed only when it is
	 * also visible.
	 */
	public static ArrayList<String> getVisibleColumns(ArrayList<HashMap<String, Object>> tableConfigList) {
		ArrayList<String> columnList = new ArrayList<String>();
		// Keep the previous unique ID index if this table has no unique column
		Long tempIndex = DspExportInterface.uniqueIDIndex;
		// The shared field is cleared first so that a unique column found in this list can be
		// detected; it is restored from tempIndex below if none is found.
		DspExportInterface.uniqueIDIndex = null;
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			if (((Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())).booleanValue() || ((Boolean) tableConfig.get("IS_UNIQUE".toLowerCase())).booleanValue()) {
				if (((Boolean) tableConfig.get("IS_UNIQUE".toLowerCase())).booleanValue()) {
					// With several unique columns each overwrites this static field, so the last
					// one in list order wins.
					DspExportInterface.uniqueIDIndex = (Long) tableConfig.get("COLUMN_INDEX".toLowerCase());
					if (((Boolean) tableConfig.get("IS_VISIBLE".toLowerCase())).booleanValue()) {
						// The (long) cast unboxes the stored Long; a column without column_index
						// throws here.
						columnList.add(Long.toString((long) tableConfig.get("COLUMN_INDEX".toLowerCase())));
					}
				} else {
					columnList.add(Long.toString((long) tableConfig.get("COLUMN_INDEX".toLowerCase())));
				}
			}
		}
		if (DspExportInterface.uniqueIDIndex == null) {
			DspExportInterface.uniqueIDIndex = tempIndex;
		}
		return columnList;
	}

	/**
	 * Maps each column_value to its return_type. If two configs share a column_value, the later
	 * one's type is kept.
	 */
	public static HashMap<String, Object> getTableColumnReturnTypeMap(ArrayList<HashMap<String, Object>> tableConfigList) {
		HashMap<String, Object> columnReturnType = new HashMap<String, Object>();
		Iterator<HashMap<String, Object>> iter = tableConfigList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> tableConfig = iter.next();
			columnReturnType.put((String) tableConfig.get("COLUMN_VALUE".toLowerCase()), (String) tableConfig.get("RETURN_TYPE".toLowerCase()));
		}
		return columnReturnType;
	}

	/**
	 * Builds the paging properties for a table. Client values from jPropObject are copied first
	 * and refreshNative is set to false. Defaults from the table row are used only when no client
	 * JSON was passed, because copying any client JSON adds refreshNative and so makes the size
	 * non-zero. Table name, ID and total_pages are always written, and start_value is then
	 * adjusted. Errors are printed and the properties gathered so far are returned.
	 */
	public static Properties getNavigationInfo(Object tableID, JSONObject jPropObject, int totalRows) {
		Properties navigationProperties = new Properties();
		try {
			if (jPropObject != null) {
				for (Iterator it = jPropObject.keys(); it.hasNext();) {
					String key = (String) it.next();
					navigationProperties.put(key, jPropObject.get(key));
				}
				navigationProperties.put("refreshNative", false);
			}
			Criteria crit = new Criteria(Column.getColumn("DspEmberTableDetails", "EMBER_TABLE_ID"), tableID, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspEmberTableDetails", crit);
			if (!dObj.isEmpty()) {
				Row r = dObj.getFirstRow("DspEmberTableDetails");
				String tableName = r.get("TABLE_NAME").toString();
				// All whitespace is removed from the stored name, so "User Report" becomes
				// "UserReport".
				tableName = tableName.replaceAll("\\s+", "");
				if (navigationProperties.size() == 0) {
					Integer pagelength = (Integer) r.get("PAGELENGTH");
					navigationProperties.put("start_range_value", (Integer) r.get("PAGELENGTH"));
					// A table with no rows starts at 0 and any other table at 1, matching the
					// final adjustments below.
					navigationProperties.put("start_value", (totalRows == 0) ? 0 : 1);
					navigationProperties.put("sort_column", r.get("SORTCOLUMN"));
					navigationProperties.put("sort_order", r.get("SORTORDER"));
					ArrayList<Properties> rangeList = new ArrayList<Properties>(4);
					// Offers five page sizes, PAGELENGTH times 2 to the power 0 through 4.
					// Math.pow returns a double, so PAGELENGTH 25 gives 25.0, 50.0, 100.0, 200.0
					// and 400.0.
					for (int i = 0; i <= 4; ++i) {
						Properties rangevalue = new Properties();
						rangevalue.put("range_value", pagelength * Math.pow(2.0, i));
						rangeList.add(rangevalue);
					}
					navigationProperties.put("range_list", rangeList);
				}
				navigationProperties.put("table_name", tableName);
				navigationProperties.put("table_id", tableID);
				// total_pages receives the row count passed in; no division by page length happens
				// here.
				navigationProperties.put("total_pages", totalRows);
				if (navigationProperties != null && navigationProperties.containsKey("start_value") && navigationProperties.get("start_value") != null && navigationProperties.get("start_value").equals(0)) {
					navigationProperties.put("start_value", 1);
				}
				if (getInstance().getFromTab()) {
					navigationProperties.put("start_value", 1);
				}
				// These overrides run in order and the last one wins. With totalRows 0,
				// start_value ends at 0 even if fromTab is set or the client sent another value.
				if (totalRows == 0) {
					navigationProperties.put("start_value", 0);
				}
			} else {
				logger.info("data object empty for table id " + tableID);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return navigationProperties;
	}

	/**
	 * Builds the list behind a column chooser. For each column it gives the conf ID, an object_ID
	 * that joins the table ID and conf ID as text (table 12 with conf 345 gives "12345"), the
	 * localized name, the builtin flag, and visibility and index taken from the user's override if
	 * present, else from the defaults. The time-modified column is marked mandatory. The list is
	 * sorted by column_Index. Errors are logged, and the connection is closed in finally.
	 */
	public static ArrayList<HashMap<String, Object>> getConfiguredColumnList(Object tableID, Object userID) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap<String, Object>> configuredColumnList = null;
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet tableColumnInfo = null;
		try {
			conn = relapi.getConnection();
			configuredColumnList = new ArrayList<HashMap<String, Object>>();
			Table baseTable = Table.getTable("DspTableColumnConfiguration");
			Table joinTable = Table.getTable("DspCustomTableConfigurations");
			SelectQuery tableColumnQuery = new SelectQueryImpl(baseTable);
			Criteria userIDCriteria = new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), userID, 0).or(new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), null, 0));
			Join columnConfigJoin = new Join(baseTable, joinTable, new String[] { "FAP_COLUMN_CONF_ID" }, new String[] { "COLUMN_CONF_ID" }, 1);
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"), tableID, 0);
			columnConfigJoin.setCriteria(userIDCriteria.and(new Criteria(Column.getColumn("DspCustomTableConfigurations", "TABLE_ID"), tableID, 0)));
			tableColumnQuery.addJoin(columnConfigJoin);
			SortColumn tableCustomConfigSort = new SortColumn("DspCustomTableConfigurations", "COLUMN_INDEX", true);
			SortColumn tableConfigSort = new SortColumn("DspTableColumnConfiguration", "COLUMN_INDEX", true);
			tableColumnQuery.addSortColumn(tableCustomConfigSort);
			tableColumnQuery.addSortColumn(tableConfigSort);
			tableColumnQuery.setCriteria(tableIDCriteria);
			ArrayList<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "FAP_COLUMN_CONF_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_DISPLAY_NAME"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_VISIBLE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_INDEX"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "IS_BUILTIN"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE"));
			columnList.add(Column.getColumn("DspCustomTableConfigurations", "*"));
			tableColumnQuery.addSelectColumns((List) columnList);
			DataObject dObj = CommonUtil.getPersistence().get(tableColumnQuery);
			if (!dObj.isEmpty()) {
				Iterator<Row> iter = dObj.getRows("DspTableColumnConfiguration");
				Boolean hasCustomRow = Boolean.FALSE;
				if (dObj.containsTable("DspCustomTableConfigurations")) {
					hasCustomRow = Boolean.TRUE;
				}
				while (iter.hasNext()) {
					Row row = iter.next();
					Row baseTableRow = row;
					Row customTableRow = null;
					if (hasCustomRow.booleanValue()) {
						Long columnId = (Long) row.get("FAP_COLUMN_CONF_ID");
						customTableRow = dObj.getRow("DspCustomTableConfigurations", new Criteria(Column.getColumn("DspCustomTableConfigurations", "COLUMN_CONF_ID"), (Object) columnId, 0));
					}
					HashMap<String, Object> configColumnHashMap = new HashMap<String, Object>();
					configColumnHashMap.put("column_conf_id", baseTableRow.get("FAP_COLUMN_CONF_ID").toString());
					configColumnHashMap.put("object_ID", baseTableRow.get("TABLE_ID").toString() + baseTableRow.get("FAP_COLUMN_CONF_ID").toString());
					// COLUMN_DISPLAY_NAME is used as a resource-bundle key here, so the stored
					// value must be a key, not display text.
					configColumnHashMap.put("object_Name", rb.getString(baseTableRow.get("COLUMN_DISPLAY_NAME").toString()));
					configColumnHashMap.put("IS_BUILTIN".toLowerCase(), baseTableRow.get("IS_BUILTIN"));
					if (baseTableRow.get("COLUMN_DISPLAY_NAME").toString().equals("fap.reports.time_modified")) {
						configColumnHashMap.put("is_mandatory_req", true);
					}
					if (customTableRow != null) {
						// These two keys have the names setConfiguredColumnList reads, so the list
						// can be edited by the client and sent back unchanged in shape.
						configColumnHashMap.put("column_Visible", customTableRow.get("IS_VISIBLE"));
						configColumnHashMap.put("column_Index", customTableRow.get("COLUMN_INDEX"));
					} else {
						configColumnHashMap.put("column_Visible", baseTableRow.get("IS_VISIBLE"));
						configColumnHashMap.put("column_Index", baseTableRow.get("COLUMN_INDEX"));
					}
					configuredColumnList.add(configColumnHashMap);
				}
			}
			configuredColumnList.sort((map1, map2) -> {
				Long columnIndex1 = (Long) map1.get("column_Index");
				Long columnIndex2 = (Long) map2.get("column_Index");
				return (columnIndex1 > columnIndex2) ? 1 : ((columnIndex1 < columnIndex2) ? -1 : 0);
			});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Get ConfiguredList Exception", ex);
		} finally {
			if (tableColumnInfo != null) {
				tableColumnInfo.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return configuredColumnList;
	}

	/**
	 * Deletes every override row stored for this table and user, leaving the user on the defaults.
	 * It returns true when the delete call completes, and false when it throws; the exception
	 * itself is not logged.
	 */
	public static boolean deleteConfiguredColumnList(Object tableID, Object userID) throws Exception {
		Boolean deleteConfiguredColumnflag = false;
		try {
			Criteria tableID_criteria = new Criteria(Column.getColumn("DspCustomTableConfigurations", "TABLE_ID"), tableID, 0);
			Criteria userID_criteria = new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), userID, 0);
			tableID_criteria = tableID_criteria.and(userID_criteria);
			final Persistence per = CommonUtil.getPersistence();
			per.delete(tableID_criteria);
			deleteConfiguredColumnflag = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "set configuration failed");
			deleteConfiguredColumnflag = false;
		}
		return deleteConfiguredColumnflag;
	}

	/**
	 * Replaces a user's column overrides. The old rows are deleted first, then one row per JSON
	 * element is added in a single persistence call. Each element must hold column_conf_id,
	 * column_Index and column_Visible. The delete and the add are separate calls, so a failure
	 * while reading the JSON or adding leaves the user with no overrides, and false is returned.
	 */
	public static boolean setConfiguredColumnList(Object tableID, Object userID, JSONArray configuredColumnList) throws Exception {
		Boolean addConfiguredColumnflag = false;
		try {
			if (deleteConfiguredColumnList(tableID, userID)) {
				final Persistence per = CommonUtil.getPersistence();
				DataObject dobj = new WritableDataObject();
				for (int i = 0; i < configuredColumnList.length(); ++i) {
					Row configuredColumnRow = new Row("DspCustomTableConfigurations");
					JSONObject configuredColumn = configuredColumnList.getJSONObject(i);
					configuredColumnRow.set("TABLE_ID", tableID);
					configuredColumnRow.set("USER_ID", userID);
					configuredColumnRow.set("COLUMN_CONF_ID", configuredColumn.getLong("column_conf_id"));
					configuredColumnRow.set("COLUMN_INDEX", configuredColumn.getLong("column_Index"));
					configuredColumnRow.set("IS_VISIBLE", configuredColumn.getBoolean("column_Visible"));
					dobj.addRow(configuredColumnRow);
				}
				per.add(dobj);
				addConfiguredColumnflag = true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "set configuration failed");
			addConfiguredColumnflag = false;
		}
		return addConfiguredColumnflag;
	}

	/**
	 * Maps each action's METHOD_NAME to its DEFAULT_METHOD_VALUE for every action mapped to
	 * tableID, whatever its action type. The matching mapping row for each action is then found in
	 * the fetched result, and a non-empty TABLE_ACTION_METHOD_NAME there replaces the default.
	 * Errors are logged and the map built so far is returned.
	 */
	public static HashMap<String, Object> getActionsMethodList(Object tableID) {
		HashMap<String, Object> tableActionsMethodList = new HashMap<String, Object>();
		try {
			Criteria navigationActionCriteria = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ID"), tableID, 0);
			Table baseTable = Table.getTable("DspTableMethodActionMapping");
			Table joinTable = Table.getTable("DspTableActions");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			Join navigationactiontableJoin = new Join(baseTable, joinTable, new String[] { "TABLE_ACTION_ID" }, new String[] { "TABLE_ACTION_ID" }, 1);
			sq.addSelectColumn(Column.getColumn((String) null, "*"));
			sq.addJoin(navigationactiontableJoin);
			sq.setCriteria(navigationActionCriteria);
			sq.addSortColumn(new SortColumn("DspTableActions", "TABLE_ACTION_ID", true));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if (!dataObj.isEmpty()) {
				Iterator<Row> actionIterator = dataObj.getRows("DspTableActions");
				while (actionIterator.hasNext()) {
					Row navigationActionsRow = actionIterator.next();
					tableActionsMethodList.put((String) navigationActionsRow.get("METHOD_NAME"), navigationActionsRow.get("DEFAULT_METHOD_VALUE"));
					Criteria action_crit = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ACTION_ID"), navigationActionsRow.get("TABLE_ACTION_ID"), 0);
					Row actionmethodmappingrow = dataObj.getRow("DspTableMethodActionMapping", action_crit);
					// A table-specific method name overrides the action's default
					if (actionmethodmappingrow.get("TABLE_ACTION_METHOD_NAME") == null || actionmethodmappingrow.get("TABLE_ACTION_METHOD_NAME").equals("")) {
						continue;
					}
					tableActionsMethodList.put((String) navigationActionsRow.get("METHOD_NAME"), actionmethodmappingrow.get("TABLE_ACTION_METHOD_NAME"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Table Action Method error", e);
		}
		return tableActionsMethodList;
	}

	/**
	 * Like getNavigationActionInfo, but for actions of type "data", and the true flags go into a
	 * new map that is returned. EDITDATA and EDITSELECTEDCOLUMN both set editData. Unrecognized
	 * names are skipped.
	 */
	public static HashMap<String, Object> getDataActionsList(Object tableID) {
		HashMap<String, Object> tableDataActionList = null;
		try {
			tableDataActionList = new HashMap<String, Object>();
			Criteria navigationActionCriteria = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ID"), tableID, 0);
			Criteria navigationcri = new Criteria(Column.getColumn("DspTableActions", "ACTION_TYPE"), "data", 0);
			navigationActionCriteria = navigationActionCriteria.and(navigationcri);
			Table baseTable = Table.getTable("DspTableMethodActionMapping");
			Table joinTable = Table.getTable("DspTableActions");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			Join navigationactiontableJoin = new Join(baseTable, joinTable, new String[] { "TABLE_ACTION_ID" }, new String[] { "TABLE_ACTION_ID" }, 1);
			sq.addSelectColumn(Column.getColumn((String) null, "*"));
			sq.addJoin(navigationactiontableJoin);
			sq.setCriteria(navigationActionCriteria);
			sq.addSortColumn(new SortColumn("DspTableActions", "TABLE_ACTION_ID", true));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if (!dataObj.isEmpty()) {
				Iterator<Row> actionIterator = dataObj.getRows("DspTableActions");
				while (actionIterator.hasNext()) {
					Row navigationActionsRow = actionIterator.next();
					if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLE")) {
						tableDataActionList.put("enable", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("ADDSHARES")) {
						tableDataActionList.put("addShares", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REMOVESHARES")) {
						tableDataActionList.put("removeShares", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("AGENTLOG")) {
						tableDataActionList.put("agentLog", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLEAGENTSTATUS")) {
						tableDataActionList.put("toggleAgentStatus", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLEAGENTINSTALLSTATUS")) {
						tableDataActionList.put("toggleInstallUninstall", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("MODIFYREPORT")) {
						tableDataActionList.put("modifyReport", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("EDITDATA")) {
						tableDataActionList.put("editData", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SETDEFAULT")) {
						tableDataActionList.put("setDefault", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REFRESHDATA")) {
						tableDataActionList.put("refreshData", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REFRESHO365DATA")) {
						tableDataActionList.put("refreshO365Data", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("RESCANSERVER")) {
						tableDataActionList.put("rescanServer", Boolean.TRUE);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CHANGEPASSWORD")) {
						tableDataActionList.put("changePassword", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SELECTEDCHANGEROLE")) {
						tableDataActionList.put("changeRole", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("EDITSELECTEDCOLUMN")) {
						tableDataActionList.put("editData", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DELETEDATA")) {
						tableDataActionList.put("deleteRowMethod", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REGENERATE")) {
						tableDataActionList.put("regenerate", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DOWNLOAD")) {
						tableDataActionList.put("download", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("LOADUNLOADDATA")) {
						tableDataActionList.put("loadUnloadTable", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SYNCTOAGENT")) {
						tableDataActionList.put("syncProfile", true);
					} else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("BROADSYNCAGENT")) {
						tableDataActionList.put("syncAgent", true);
					} else {
						// TOGGLECURRENTSTATE is the last recognized name; any other action name
						// reaches continue and adds nothing.
						if (!navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLECURRENTSTATE")) {
							continue;
						}
						tableDataActionList.put("toggleCurrentState", Boolean.TRUE);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Navigation Action Error", e);
		}
		return tableDataActionList;
	}

	/**
	 * Flattens each alert profile into one map: ID, name, a severity flag and, when email is
	 * enabled, the mail settings. Severity is compared with equals against the Integers 3, 2 and
	 * 1, so a Long or any other value sets no flag. IS_EMAIL_NOTIFY must be a non-null Boolean
	 * because it is unboxed.
	 */
	public static ArrayList<HashMap<String, Object>> getConfiguredAlertProfile(ArrayList<HashMap<String, Object>> alertConfigurations) throws Exception, JSONException {
		ArrayList<HashMap<String, Object>> alertConfiguredProfArrayList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < alertConfigurations.size(); ++i) {
			HashMap<String, Object> alertProfile = alertConfigurations.get(i);
			HashMap<String, Object> alertConfiguredProfile = new HashMap<String, Object>();
			alertConfiguredProfile.put("REPORTPROFILE_ID".toLowerCase(), alertProfile.get("REPORTPROFILE_ID"));
			alertConfiguredProfile.put("REPORTPROFILE_NAME".toLowerCase(), alertProfile.get("REPORTPROFILE_NAME"));
			HashMap<String, Object> alertProfileConnfigurations = (HashMap<String, Object>) alertProfile.get("AlertConfigurations");
			if (alertProfileConnfigurations.get("SEVERITY").equals(3)) {
				alertConfiguredProfile.put("isCritical", true);
			} else if (alertProfileConnfigurations.get("SEVERITY").equals(2)) {
				alertConfiguredProfile.put("isTrouble", true);
			} else if (alertProfileConnfigurations.get("SEVERITY").equals(1)) {
				alertConfiguredProfile.put("isAttention", true);
			}
			HashMap mailConfig = (HashMap) alertProfileConnfigurations.get("mailConfiguration");
			if ((Boolean) mailConfig.get("IS_EMAIL_NOTIFY")) {
				alertConfiguredProfile.put("isEmailNotify", mailConfig.get("IS_EMAIL_NOTIFY"));
				alertConfiguredProfile.put("displayToAddress", mailConfig.get("toAddress"));
				alertConfiguredProfile.put("subject", mailConfig.get("subject"));
				alertConfiguredProfile.put("content", mailConfig.get("content"));
				alertConfiguredProfile.put("priority", mailConfig.get("priority"));
				if (mailConfig.get("NUMBER_OF_MAILS") != null) {
					alertConfiguredProfile.put("numberOfMails", mailConfig.get("NUMBER_OF_MAILS"));
					// TIME_PERIOD is held as the text of one JSON object; wrapping it in brackets
					// and taking element 0 yields that object, so '{"a":1}' becomes the JSONObject
					// {"a":1}.
					String jsonString = '[' + (String) mailConfig.get("TIME_PERIOD") + ']';
					JSONArray valueJSON = new JSONArray(jsonString);
					alertConfiguredProfile.put("timePeriod", valueJSON.getJSONObject(0));
				}
			}
			alertConfiguredProfArrayList.add(alertConfiguredProfile);
		}
		return alertConfiguredProfArrayList;
	}

	/**
	 * Adds up fapcount per severity into attention (1), trouble (2) and critical (3); other
	 * severities are skipped. severity must be an Integer because of the unboxing cast.
	 */
	public static HashMap<String, Object> getConfiguredAlertCount(ArrayList<HashMap> alertsCount) {
		HashMap<String, Object> configuredAlertsCount = new HashMap<String, Object>();
		for (HashMap hashMap : alertsCount) {
			if ((int) hashMap.get("severity") == 1) {
				BigDecimal val = (BigDecimal) configuredAlertsCount.get("attention");
				// Attention totals are added as BigDecimal, so for severity 1 fapcount must be a
				// BigDecimal; counts 3 and 4 give 7.
				configuredAlertsCount.put("attention", (val != null) ? val.add((BigDecimal) hashMap.get("fapcount")) : hashMap.get("fapcount"));
			} else if ((int) hashMap.get("severity") == 2) {
				configuredAlertsCount.put("trouble", configuredAlertsCount.containsValue("trouble") ? Integer.valueOf((int) configuredAlertsCount.get("trouble") + (int) hashMap.get("fapcount")) : hashMap.get("fapcount"));
			} else {
				if ((int) hashMap.get("severity") != 3) {
					continue;
				}
				configuredAlertsCount.put("critical", configuredAlertsCount.containsValue("critical") ? Integer.valueOf((int) configuredAlertsCount.get("critical") + (int) hashMap.get("fapcount")) : hashMap.get("fapcount"));
			}
		}
		return configuredAlertsCount;
	}

	/**
	 * Builds the display grid: one list per data row, holding one cell map per head column in head
	 * order. Each cell starts with the raw value from the data row under column_value. A cell type
	 * key is then chosen: checkbox, radiobutton or ACTIONS for those columns, else the column's
	 * RETURN_TYPE. The transformer registered for that key then fills the cell. Any exception is
	 * printed and ends the whole loop, and only the rows already finished are returned.
	 */
	public static <T> ArrayList<ArrayList<HashMap<String, Object>>> getConfiguredDataList(ArrayList<T> tableHeadList, ArrayList<HashMap<String, Object>> tableDataList, String selectcolumn) {
		AdapterI18NBase rb = I18NUtils.getInstance();
		ArrayList<ArrayList<HashMap<String, Object>>> tableFrameworkConfigList = new ArrayList<ArrayList<HashMap<String, Object>>>();
		try {
			HashMap<String, HashMap<String, Object>> columnConverterMap = TableColumnDataTransformer.getColumnTransformerMap();
			ArrayList<HashMap<String, Object>> tableFrameworkConfigRow;
			HashMap<String, Object> tableDataRow;
			HashMap<String, Object> tableHeadRow;
			HashMap<String, Object> tableFrameworkConfigColumn;
			for (int j = 0; j < tableDataList.size(); ++j) {
				tableFrameworkConfigRow = new ArrayList<HashMap<String, Object>>();
				tableDataRow = tableDataList.get(j);
				for (int i = 0; i < tableHeadList.size(); ++i) {
					tableHeadRow = (HashMap<String, Object>) tableHeadList.get(i);
					tableFrameworkConfigColumn = new HashMap<String, Object>();
					// This writes into the caller's column maps, so after the call every head map
					// carries selectcolumn for the transformers to read.
					tableHeadRow.put("selectcolumn", selectcolumn);
					if (tableDataRow.containsKey("IS_REGENERATE_DATA")) {
						tableFrameworkConfigColumn.put("loaded", tableDataRow.get("IS_REGENERATE_DATA"));
					}
					tableFrameworkConfigColumn.put("IS_VISIBLE".toLowerCase(), tableHeadRow.get("IS_VISIBLE".toLowerCase()));
					if (tableHeadRow.get("COLUMN_VALUE".toLowerCase()).equals("USB_STATUS")) {
						tableFrameworkConfigColumn.put("block_value", tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())).toString());
						// For USB_STATUS the raw value is kept as block_value and column_value
						// holds its localized text.
						tableFrameworkConfigColumn.put("column_value", rb.getString(tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())).toString()));
					} else {
						tableFrameworkConfigColumn.put("column_value", tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())));
					}
					tableFrameworkConfigColumn.put("column_name", tableHeadRow.get("COLUMN_DISPLAY_NAME".toLowerCase()).toString());
					String key = "Text";
					if (tableHeadRow.containsKey("COLUMN_VALUE".toLowerCase())) {
						tableFrameworkConfigColumn.put("table_column_name", tableHeadRow.get("COLUMN_VALUE".toLowerCase()));
						// A missing attachment count is shown as "0" instead of an empty cell.
						if (tableFrameworkConfigColumn.get("table_column_name").equals("NO_OF_ATTACHMENTS") && tableFrameworkConfigColumn.get("column_value") == null) {
							tableFrameworkConfigColumn.put("column_value", "0");
						}
					}
					// The key starts as "Text", but every branch below replaces it. A checkbox
					// column is tested before a radio column, so a column with both flags is
					// treated as checkbox.
					if (tableHeadRow.get("checkbox") != null && (boolean) tableHeadRow.get("checkbox")) {
						key = "checkbox";
					} else if (tableHeadRow.get("radiobutton") != null && (boolean) tableHeadRow.get("radiobutton")) {
						key = "radiobutton";
					} else if (tableHeadRow.get("COLUMN_DISPLAY_NAME".toLowerCase()).toString().equals("ACTIONS") || tableHeadRow.get("COLUMN_VALUE".toLowerCase()).toString().equals("ACTIONS")) {
						key = "ACTIONS";
					} else {
						tableFrameworkConfigColumn.put("column_type", tableHeadRow.get("RETURN_TYPE".toLowerCase()).toString());
						key = tableHeadRow.get("RETURN_TYPE".toLowerCase()).toString();
					}
					if (key.equalsIgnoreCase("Invisible")) {
						tableFrameworkConfigColumn.put("is_invisibleData", Boolean.TRUE);
					}
					// The lower-case key "dsp.endpoint.emailaudit.attachment_no" is set to "0"
					// when a hyperlink column about attachments has no value in the data row.
					if (key.equalsIgnoreCase("hyperlink") && tableFrameworkConfigColumn.get("column_name").toString().contains("attachment_no") && tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())) == null) {
						tableFrameworkConfigColumn.put("dsp.endpoint.emailaudit.attachment_no", "0");
					}
					// Each column type is rendered by the transformer method registered for it
					HashMap<String, Object> columnTransformer = columnConverterMap.get(key.toLowerCase());
					if (columnTransformer != null) {
						Method executionMethod = (Method) columnTransformer.get("EMBER_METHOD_NAME");
						// The invoke target is null, so each registered method must be static. It
						// receives the column config, the whole data row and the cell map it is to
						// fill.
						executionMethod.invoke(null, tableHeadRow, tableDataRow, tableFrameworkConfigColumn);
					}
					tableFrameworkConfigRow.add(tableFrameworkConfigColumn);
				}
				tableFrameworkConfigList.add(tableFrameworkConfigRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableFrameworkConfigList;
	}

	/**
	 * Builds the same row-by-column grid as getConfiguredDataList, but renders each cell inline
	 * with a chain of return-type checks instead of the registered transformers. The cell flags
	 * set here (is_data, is_html, is_status and others) tell the template how to draw the cell. As
	 * in getConfiguredDataList, an exception escaping one cell ends the whole build, keeping only
	 * the finished rows.
	 */
	public static <T> ArrayList<ArrayList<HashMap<String, Object>>> getConfiguredDataList_Origi(ArrayList<T> tableHeadList, ArrayList<HashMap<String, Object>> tableDataList, String selectcolumn) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<ArrayList<HashMap<String, Object>>> tableFrameworkConfigList = new ArrayList<ArrayList<HashMap<String, Object>>>();
		try {
			for (int j = 0; j < tableDataList.size(); ++j) {
				ArrayList<HashMap<String, Object>> tableFrameworkConfigRow = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> tableDataRow = tableDataList.get(j);
				for (int i = 0; i < tableHeadList.size(); ++i) {
					HashMap<String, Object> tableHeadRow = (HashMap<String, Object>) tableHeadList.get(i);
					HashMap<String, Object> tableFrameworkConfigColumn = new HashMap<String, Object>();
					if (tableDataRow.containsKey("IS_REGENERATE_DATA")) {
						tableFrameworkConfigColumn.put("loaded", tableDataRow.get("IS_REGENERATE_DATA"));
					}
					tableFrameworkConfigColumn.put("IS_VISIBLE".toLowerCase(), tableHeadRow.get("IS_VISIBLE".toLowerCase()));
					tableFrameworkConfigColumn.put("column_value", tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())));
					tableFrameworkConfigColumn.put("column_name", tableHeadRow.get("COLUMN_DISPLAY_NAME".toLowerCase()).toString());
					// Columns marked needI18N by getCustomColumnDetails show the cached name for
					// the stored ID. The raw value is kept in column_original_value so links can
					// still use it.
					if (tableHeadRow.containsKey("needI18N")) {
						Object value = tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase()));
						Object columnName = tableHeadRow.get("COLUMN_VALUE".toLowerCase());
						String displayName = FAPObjectCacheAPI.getInstance().getNameFromId(columnName.toString(), (value != null) ? value.toString() : null);
						tableFrameworkConfigColumn.put("column_value", displayName);
						tableFrameworkConfigColumn.put("column_original_value", value);
					}
					if (tableHeadRow.containsKey("COLUMN_VALUE".toLowerCase())) {
						tableFrameworkConfigColumn.put("table_column_name", tableHeadRow.get("COLUMN_VALUE".toLowerCase()));
					}
					if (tableHeadRow.get("checkbox") != null && (boolean) tableHeadRow.get("checkbox")) {
						tableFrameworkConfigColumn.put("is_checkbox", Boolean.TRUE);
						tableFrameworkConfigColumn.put("is_checked", Boolean.FALSE);
					} else if (tableHeadRow.get("radiobutton") != null && (boolean) tableHeadRow.get("radiobutton")) {
						tableFrameworkConfigColumn.put("is_radiobutton", Boolean.TRUE);
					} else if (tableHeadRow.get("COLUMN_DISPLAY_NAME".toLowerCase()).toString().equals("ACTIONS") || tableHeadRow.get("COLUMN_VALUE".toLowerCase()).toString().equals("ACTIONS")) {
						tableFrameworkConfigColumn.put("is_actions", Boolean.TRUE);
						tableFrameworkConfigColumn.put("is_enabled", false);
						if (tableDataRow.containsKey("ENABLED_STATUS")) {
							tableFrameworkConfigColumn.put("is_enabled", tableDataRow.get("ENABLED_STATUS"));
						}
						if (tableDataRow.containsKey("FILE_SERVER_ID")) {
							tableFrameworkConfigColumn.put("file_server_id", tableDataRow.get("FILE_SERVER_ID"));
							tableFrameworkConfigColumn.put("file_server_name", tableDataRow.get("SERVER_NAME"));
						}
						if (tableDataRow.containsKey("INSTALL_STATUS")) {
							tableFrameworkConfigColumn.put("is_installed", tableDataRow.get("INSTALL_STATUS"));
						}
						if (tableDataRow.containsKey("AGENT_STATUS")) {
							// The agent is treated as running when its status text contains
							// "running" or "start"; a null status or any other text gives false.
							if (tableDataRow.get("AGENT_STATUS") != null && (tableDataRow.get("AGENT_STATUS").toString().contains("running") || tableDataRow.get("AGENT_STATUS").toString().contains("start"))) {
								tableFrameworkConfigColumn.put("is_running", Boolean.TRUE);
							} else {
								tableFrameworkConfigColumn.put("is_running", Boolean.FALSE);
							}
						}
						if (tableDataRow.containsKey("IS_ENABLED")) {
							tableFrameworkConfigColumn.put("is_enabled", Boolean.valueOf(tableDataRow.get("IS_ENABLED").toString()));
						}
						if (tableDataRow.containsKey("IS_DEFAULT_DOMAIN")) {
							tableFrameworkConfigColumn.put("is_default", Boolean.valueOf(tableDataRow.get("IS_DEFAULT_DOMAIN").toString()));
						}
						tableFrameworkConfigColumn.put("column_value", tableDataRow.get(selectcolumn));
					} else {
						tableFrameworkConfigColumn.put("column_type", tableHeadRow.get("RETURN_TYPE".toLowerCase()).toString());
						if (tableFrameworkConfigColumn.get("column_type").equals("ArrayList")) {
							tableFrameworkConfigColumn.put("is_array_list_type", Boolean.TRUE);
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
						} else if (tableFrameworkConfigColumn.get("column_type").equals("Domain")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
							// The stored value is replaced by the domain name DomainDetailsAPI
							// returns for it.
							tableFrameworkConfigColumn.put("column_value", DomainDetailsAPI.getDomainName(tableFrameworkConfigColumn.get("column_value")));
						} else if (tableFrameworkConfigColumn.get("column_type").equals("Severity")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
							tableFrameworkConfigColumn.put("severity", Boolean.TRUE);
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("Time")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
							// Null or zero shows the column's DEFAULT_TEXT instead of a date. A
							// non-numeric value throws and ends the whole build through the outer
							// catch.
							if (tableFrameworkConfigColumn.get("column_value") != null && Long.parseLong(tableFrameworkConfigColumn.get("column_value").toString()) != 0L) {
								Long timeInMillis = Long.parseLong(tableFrameworkConfigColumn.get("column_value").toString());
								// Fewer than 13 digits means the value is in seconds
								if (tableFrameworkConfigColumn.get("column_value").toString().length() < 13) {
									// For example, 1500000000 has 10 digits, so it is read as
									// seconds and multiplied by 1000 before formatting.
									timeInMillis = Long.parseLong(tableFrameworkConfigColumn.get("column_value").toString()) * 1000L;
								}
								tableFrameworkConfigColumn.put("column_value", TimeUtil.formatDate(timeInMillis));
							} else {
								tableFrameworkConfigColumn.put("column_value", tableHeadRow.get("DEFAULT_TEXT".toLowerCase()));
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("FileSize")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
							// Accepts whole numbers or numbers with a fractional part. The
							// fraction is dropped before conversion, so "2048.7" becomes 2048
							// bytes and shows "2.00 KB". Any other text shows DEFAULT_TEXT.
							if (tableFrameworkConfigColumn.get("column_value") != null && tableFrameworkConfigColumn.get("column_value").toString().matches("^[0-9]+?(\\.)[0-9]+$|[0-9]+$")) {
								Double fileSizeDou = Double.parseDouble(tableFrameworkConfigColumn.get("column_value").toString());
								Long fileSize = fileSizeDou.longValue();
								tableFrameworkConfigColumn.put("column_value", getFileSizeConvertedValue(fileSize));
							} else {
								tableFrameworkConfigColumn.put("column_value", tableHeadRow.get("DEFAULT_TEXT".toLowerCase()));
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("html") || tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("HyperLink")) {
							tableFrameworkConfigColumn.put("is_html", Boolean.TRUE);
							if (tableFrameworkConfigColumn.get("column_name").toString().contains("configure_email")) {
								tableFrameworkConfigColumn.put("column_display_name", rb.getString("fap.common.configure_email"));
								tableFrameworkConfigColumn.put("email_div", Boolean.TRUE);
							} else if (tableFrameworkConfigColumn.get("column_name").toString().contains("AGENT")) {
								tableFrameworkConfigColumn.put("column_display_name", rb.getString("fap.config.manage_agent"));
							} else if (tableFrameworkConfigColumn.get("column_name").toString().contains("Execution")) {
								tableFrameworkConfigColumn.put("column_display_name", rb.getString("fap.config.view_history"));
							} else if (tableFrameworkConfigColumn.get("column_name").toString().contains("log")) {
								tableFrameworkConfigColumn.put("column_display_name", rb.getString("fap.auditng.view_log"));
							} else {
								tableFrameworkConfigColumn.put("column_display_name", rb.getString("fap.common.view_reports"));
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("StringAndLink")) {
							tableFrameworkConfigColumn.put("is_string_and_link", Boolean.TRUE);
							tableFrameworkConfigColumn.put("is_link_available", Boolean.FALSE);
							String executionStatus = (String) tableDataRow.get("LAST_SCHEDULE_STATUS");
							tableFrameworkConfigColumn.put("string_text", executionStatus);
							// The link is offered only while LAST_SCHEDULE_STATUS is exactly
							// "Under Process"; it then carries the EXECUTION_SCHEDULE_ID to show.
							if ("Under Process".equals(executionStatus)) {
								tableFrameworkConfigColumn.put("is_link_available", Boolean.TRUE);
								tableFrameworkConfigColumn.put("link_text", "[More info]");
								tableFrameworkConfigColumn.put("execution_schedule_id", tableDataRow.get("EXECUTION_SCHEDULE_ID"));
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("StringAndHoverImage")) {
							tableFrameworkConfigColumn.put("is_data_hoverimg", Boolean.TRUE);
							tableFrameworkConfigColumn.put("column_display_name", "Action2");
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("status")) {
							tableFrameworkConfigColumn.put("is_status", Boolean.TRUE);
							tableFrameworkConfigColumn.put("is_progress", Boolean.FALSE);
							tableFrameworkConfigColumn.put("is_success", Boolean.FALSE);
							// is_success is set when the value contains "success". A null value
							// throws and ends the whole build through the outer catch.
							if (tableFrameworkConfigColumn.get("column_value").toString().contains("success")) {
								tableFrameworkConfigColumn.put("is_success", Boolean.TRUE);
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("DEFAULTTEXTHTML")) {
							tableFrameworkConfigColumn.put("is_html", Boolean.TRUE);
							tableFrameworkConfigColumn.put("column_display_name", rb.getString(tableHeadRow.get("DEFAULT_TEXT".toLowerCase()).toString()));
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("StringDEFAULTTEXTHTML")) {
							tableFrameworkConfigColumn.put("is_data_html", Boolean.TRUE);
							tableFrameworkConfigColumn.put("column_value_param", tableDataRow.get(selectcolumn));
							tableFrameworkConfigColumn.put("column_display_name", rb.getString(tableHeadRow.get("DEFAULT_TEXT".toLowerCase()).toString()));
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("Text")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
							if (tableFrameworkConfigColumn.get("column_value") != null) {
								tableFrameworkConfigColumn.put("column_value", tableFrameworkConfigColumn.get("column_value").toString());
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("status")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.FALSE);
							tableFrameworkConfigColumn.put("is_status", Boolean.TRUE);
							tableFrameworkConfigColumn.put("is_progress", Boolean.FALSE);
							tableFrameworkConfigColumn.put("is_success", Boolean.FALSE);
							if (tableFrameworkConfigColumn.get("column_value").toString().contains("success")) {
								tableFrameworkConfigColumn.put("is_success", Boolean.TRUE);
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("boolean")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.FALSE);
							tableFrameworkConfigColumn.put("is_boolean", Boolean.TRUE);
							tableFrameworkConfigColumn.put("is_success", Boolean.FALSE);
							// The value must be a non-null Boolean because it is unboxed.
							if ((boolean) tableFrameworkConfigColumn.get("column_value")) {
								tableFrameworkConfigColumn.put("is_success", Boolean.TRUE);
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("SeverityWithStatus")) {
							tableFrameworkConfigColumn.put("is_data", Boolean.FALSE);
							tableFrameworkConfigColumn.put("is_severity_with_status", Boolean.TRUE);
							// SEVERITY must be an Integer: 0 gives critical, 1 attention, 2
							// normal; any other value sets no flag.
							if (((int) tableDataRow.get("SEVERITY")) == 0) {
								tableFrameworkConfigColumn.put("is_critical", Boolean.TRUE);
							} else if (((int) tableDataRow.get("SEVERITY")) == 1) {
								tableFrameworkConfigColumn.put("is_attention", Boolean.TRUE);
							} else if (((int) tableDataRow.get("SEVERITY")) == 2) {
								tableFrameworkConfigColumn.put("is_normal", Boolean.TRUE);
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("PermissionsJson")) {
							try {
								tableFrameworkConfigColumn.put("is_json", Boolean.TRUE);
								// Text that does not parse as a JSON object, or a missing value,
								// shows "-".
								JSONObject jobj = new JSONObject(tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())).toString());
								tableFrameworkConfigColumn.put("column_value", jobj);
							} catch (Exception e) {
								tableFrameworkConfigColumn.put("column_value", "-");
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("OdUserPermission")) {
							try {
								tableFrameworkConfigColumn.put("is_odjson", Boolean.TRUE);
								JSONObject jobj = new JSONObject(tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase())).toString());
								tableFrameworkConfigColumn.put("column_value", jobj);
							} catch (Exception e) {
								e.printStackTrace();
								tableFrameworkConfigColumn.put("column_value", "-");
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("StringValueLink")) {
							tableFrameworkConfigColumn.put("is_data_link", Boolean.TRUE);
							// Copies the bare column name and ID that getCustomColumnDetails
							// stored, so a drill-down link knows which column and value were
							// clicked.
							tableFrameworkConfigColumn.put("yColumn", tableHeadRow.get("yColumn"));
							tableFrameworkConfigColumn.put("yColumnValue", tableHeadRow.get("yColumnValue"));
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("ServerName")) {
							try {
								// The server ID is the second "_"-separated token of the value
								String tableName = (String) tableDataRow.get(tableHeadRow.get("COLUMN_VALUE".toLowerCase()));
								// For example, "EVENTS_42_A" gives serverID "42". A value with no
								// underscore leaves serverName null, so the cell ends up with a
								// null value.
								String[] tokenizedName = tableName.split("_");
								String serverName = null;
								if (tokenizedName.length > 1) {
									String serverID = tokenizedName[1];
									Table base = new Table("DspServers");
									SelectQuery sQuery = new SelectQueryImpl(base);
									Join serverNameJoin = new Join("DspServers", "DspComputerGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
									Criteria serverIDCriteria = new Criteria(Column.getColumn("DspServers", "SERVER_ID"), (Object) serverID, 0);
									sQuery.addJoin(serverNameJoin);
									sQuery.addSelectColumn(Column.getColumn((String) null, "*"));
									sQuery.setCriteria(serverIDCriteria);
									RelationalAPI relapi = RelationalAPI.getInstance();
									try {
										Connection conn = relapi.getConnection();
										Throwable e = null;
										try {
											final DataSet dataSet = relapi.executeQuery(sQuery, conn);
											// The loop keeps the last row's value, preferring
											// COMMON_NAME and falling back to OBJECT_GUID when the
											// common name is null.
											while (dataSet.next()) {
												if (dataSet.getValue("COMMON_NAME") != null) {
													serverName = dataSet.getValue("COMMON_NAME").toString();
												} else {
													serverName = dataSet.getValue("OBJECT_GUID").toString();
												}
											}
											dataSet.close();
										} catch (Throwable t) {
											e = t;
											throw t;
										} finally {
											if (conn != null) {
												// When the query failed, an error while closing is
												// attached to that first error as suppressed, so the
												// first error is the one reported.
												if (e != null) {
													try {
														conn.close();
													} catch (Throwable t2) {
														e.addSuppressed(t2);
													}
												} else {
													conn.close();
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
								tableFrameworkConfigColumn.put("column_value", serverName);
							} catch (Exception e) {
								e.printStackTrace();
								tableFrameworkConfigColumn.put("column_value", "-");
							}
						} else if (tableFrameworkConfigColumn.get("column_type").toString().equalsIgnoreCase("RunningStatus")) {
							try {
								String status = (String) tableDataRow.get("STATUS");
								Boolean isRegeneratedData = (Boolean) tableDataRow.get("IS_REGENERATE_DATA");
								// A status without "Exception" counts as normal. A status still
								// reading Loading while the restore thread is no longer alive is
								// changed to Unloaded and written back to the log for that
								// FILE_NAME.
								if (!status.contains("Exception")) {
									if (status.equals("fap.RestoreArchivedEventTable.Loading") && !RestoreArchivedEventTable.isAlive) {
										status = "fap.RestoreArchivedEventTable.Unloaded";
										RestoreArchivedEventTable.updateDumpEventTableLogMessage(status, (String) tableDataRow.get("FILE_NAME"));
									}
									tableFrameworkConfigColumn.put("is_normal", Boolean.TRUE);
								} else if (isRegeneratedData) {
									// When a regenerated table fails only because the relation
									// already exists, the failure is shown as Loaded.
									if (status.matches(".*relation.*already.*exist.*")) {
										tableFrameworkConfigColumn.put("is_normal", Boolean.TRUE);
										tableFrameworkConfigColumn.put("is_critical", Boolean.FALSE);
										status = rb.getString("fap.RestoreArchivedEventTable.Loaded");
									} else {
										tableFrameworkConfigColumn.put("is_critical", Boolean.TRUE);
										// The message is cut at the first "at" anywhere, even
										// inside a word, and any text before a STACKTRACE marker
										// is dropped. For example, "STACKTRACEdisk full at x.y"
										// gives "disk full ". IS_REGENERATE_DATA must be non-null
										// here, or the unboxing fails and the cell shows "-".
										String[] ExceptionData = status.split("at");
										if (ExceptionData[0].contains("STACKTRACE")) {
											String[] Exception1 = ExceptionData[0].split("STACKTRACE");
											status = Exception1[1];
										} else {
											status = ExceptionData[0];
										}
										status = rb.getString("fap.RestoreArchivedEventTable.Loaded") + " :: " + status;
									}
								} else {
									status = rb.getString("fap.RestoreArchivedEventTable.Unloaded") + " :: " + status;
								}
								tableFrameworkConfigColumn.put("is_severity_with_status", Boolean.TRUE);
								tableFrameworkConfigColumn.put("column_value", rb.getString(status));
							} catch (Exception e) {
								e.printStackTrace();
								tableFrameworkConfigColumn.put("column_value", "-");
							}
						} else {
							tableFrameworkConfigColumn.put("is_data", Boolean.TRUE);
						}
					}
					tableFrameworkConfigRow.add(tableFrameworkConfigColumn);
				}
				tableFrameworkConfigList.add(tableFrameworkConfigRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableFrameworkConfigList;
	}

	/**
	 * Copies each key of the JSON into Properties with its value unchanged. A null input gives
	 * empty Properties; an exception gives null.
	 */
	public static Properties toNavigationProperties(JSONObject navigationObject) {
		Properties navigationProperties = new Properties();
		try {
			if (navigationObject != null) {
				for (Iterator it = navigationObject.keys(); it.hasNext();) {
					String key = (String) it.next();
					navigationProperties.put(key, navigationObject.get(key));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot conver JSONOBject to Properties", e);
			navigationProperties = null;
		}
		return navigationProperties;
	}

	/**
	 * Copies a table's detail row, column configs, override rows and action mappings under new IDs
	 * in one add call, and returns the new table ID. It returns 0L when the table is not found or
	 * the persistence layer throws DataAccessException.
	 */
	public static Long cloneTable(Long tableId, Long userID) {
		Table baseTable = Table.getTable("DspEmberTableDetails");
		SelectQuery sq = new SelectQueryImpl(baseTable);
		Join columnconfigJoin = new Join("DspEmberTableDetails", "DspTableColumnConfiguration", new String[] { "EMBER_TABLE_ID" }, new String[] { "TABLE_ID" }, 1);
		Join customcolumnconfigJoin = new Join("DspEmberTableDetails", "DspCustomTableConfigurations", new String[] { "EMBER_TABLE_ID" }, new String[] { "TABLE_ID" }, 1);
		Join actionconfigJoin = new Join("DspEmberTableDetails", "DspTableMethodActionMapping", new String[] { "EMBER_TABLE_ID" }, new String[] { "TABLE_ID" }, 1);
		Criteria cloneTableIdCriteria = new Criteria(Column.getColumn("DspEmberTableDetails", "EMBER_TABLE_ID"), tableId, 0);
		sq.addJoin(columnconfigJoin);
		sq.addJoin(customcolumnconfigJoin);
		sq.addJoin(actionconfigJoin);
		sq.addSelectColumn(Column.getColumn((String) null, "*"));
		sq.setCriteria(cloneTableIdCriteria);
		try {
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if (!dObj.isEmpty()) {
				DataObject insertDobj = new WritableDataObject();
				Row tableDetailRow = dObj.getFirstRow("DspEmberTableDetails");
				// A fresh row supplies a new generated ID for the cloned table
				Row newRow = new Row("DspEmberTableDetails");
				// The placeholder from the fresh row is set as the ID on every copied row, so all
				// of them point at the one table ID the add call will generate.
				UniqueValueHolder unique_table_id = (UniqueValueHolder) newRow.get("EMBER_TABLE_ID");
				tableDetailRow.set("EMBER_TABLE_ID", (Object) unique_table_id);
				insertDobj.addRow(tableDetailRow);
				Iterator<Row> tableColumnIterator = dObj.getRows("DspTableColumnConfiguration");
				while (tableColumnIterator.hasNext()) {
					Row tableColumnConfig = tableColumnIterator.next();
					Row newTempRow = new Row("DspTableColumnConfiguration");
					UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) newTempRow.get("FAP_COLUMN_CONF_ID");
					// The override is looked up by the old conf ID, so this lookup must happen
					// before the column row's FAP_COLUMN_CONF_ID is overwritten below. getRow
					// yields a single row, so at most one override per column is copied.
					Row customColumnConfig = dObj.getRow("DspCustomTableConfigurations", new Criteria(Column.getColumn("DspCustomTableConfigurations", "COLUMN_CONF_ID"), tableColumnConfig.get("FAP_COLUMN_CONF_ID"), 0));
					if (customColumnConfig != null) {
						customColumnConfig.set("COLUMN_CONF_ID", (Object) unique_columnconf_id);
						customColumnConfig.set("TABLE_ID", (Object) unique_table_id);
						insertDobj.addRow(customColumnConfig);
					}
					tableColumnConfig.set("FAP_COLUMN_CONF_ID", (Object) unique_columnconf_id);
					tableColumnConfig.set("TABLE_ID", (Object) unique_table_id);
					insertDobj.addRow(tableColumnConfig);
				}
				Iterator<Row> methodActionMapIterator = dObj.getRows("DspTableMethodActionMapping");
				while (methodActionMapIterator.hasNext()) {
					Row methodActionMapConfig = methodActionMapIterator.next();
					methodActionMapConfig.set("TABLE_ID", (Object) unique_table_id);
					insertDobj.addRow(methodActionMapConfig);
				}
				CommonUtil.getPersistence().add(insertDobj);
				// The generated ID is read from the placeholder after the add call and returned to
				// the caller.
				return (Long) unique_table_id.getValue();
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "error while getting multiple joins" + sq, e);
		}
		return 0L;
	}

	/**
	 * Re-keys the same rows as cloneTable, but returns them in a DataObject without saving, so the
	 * caller can change them before adding. Failures propagate to the caller. A table that is not
	 * found gives an empty DataObject.
	 */
	public static DataObject cloneEmberTable(Long tableId, Long userID) throws Exception {
		DataObject cloneDObj = new WritableDataObject();
		Table baseTable = Table.getTable("DspEmberTableDetails");
		SelectQuery sq = new SelectQueryImpl(baseTable);
		Join columnconfigJoin = new Join("DspEmberTableDetails", "DspTableColumnConfiguration", new String[] { "EMBER_TABLE_ID" }, new String[] { "TABLE_ID" }, 1);
		Join customcolumnconfigJoin = new Join("DspEmberTableDetails", "DspCustomTableConfigurations", new String[] { "EMBER_TABLE_ID" }, new String[] { "TABLE_ID" }, 1);
		Join actionconfigJoin = new Join("DspEmberTableDetails", "DspTableMethodActionMapping", new String[] { "EMBER_TABLE_ID" }, new String[] { "TABLE_ID" }, 1);
		Criteria cloneTableIdCriteria = new Criteria(Column.getColumn("DspEmberTableDetails", "EMBER_TABLE_ID"), tableId, 0);
		sq.addJoin(columnconfigJoin);
		sq.addJoin(customcolumnconfigJoin);
		sq.addJoin(actionconfigJoin);
		sq.addSelectColumn(Column.getColumn((String) null, "*"));
		sq.setCriteria(cloneTableIdCriteria);
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		if (!dObj.isEmpty()) {
			Row tableDetailRow = dObj.getFirstRow("DspEmberTableDetails");
			Row newRow = new Row("DspEmberTableDetails");
			UniqueValueHolder unique_table_id = (UniqueValueHolder) newRow.get("EMBER_TABLE_ID");
			tableDetailRow.set("EMBER_TABLE_ID", (Object) unique_table_id);
			cloneDObj.addRow(tableDetailRow);
			Iterator<Row> tableColumnIterator = dObj.getRows("DspTableColumnConfiguration");
			while (tableColumnIterator.hasNext()) {
				Row tableColumnConfig = tableColumnIterator.next();
				Row newTempRow = new Row("DspTableColumnConfiguration");
				UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) newTempRow.get("FAP_COLUMN_CONF_ID");
				Row customColumnConfig = dObj.getRow("DspCustomTableConfigurations", new Criteria(Column.getColumn("DspCustomTableConfigurations", "COLUMN_CONF_ID"), tableColumnConfig.get("FAP_COLUMN_CONF_ID"), 0));
				if (customColumnConfig != null) {
					customColumnConfig.set("COLUMN_CONF_ID", (Object) unique_columnconf_id);
					customColumnConfig.set("TABLE_ID", (Object) unique_table_id);
					cloneDObj.addRow(customColumnConfig);
				}
				tableColumnConfig.set("FAP_COLUMN_CONF_ID", (Object) unique_columnconf_id);
				tableColumnConfig.set("TABLE_ID", (Object) unique_table_id);
				cloneDObj.addRow(tableColumnConfig);
			}
			Iterator<Row> methodActionMapIterator = dObj.getRows("DspTableMethodActionMapping");
			while (methodActionMapIterator.hasNext()) {
				Row methodActionMapConfig = methodActionMapIterator.next();
				methodActionMapConfig.set("TABLE_ID", (Object) unique_table_id);
				cloneDObj.addRow(methodActionMapConfig);
			}
		}
		return cloneDObj;
	}

	/**
	 * SORT_ORDER true gives ASC and false gives DESC. A missing SORT_COLUMN or SORT_ORDER throws
	 * JSONException to the caller.
	 */
	public static HashMap<String, String> getOrderbyCriteriaMap(JSONObject sortData) throws Exception {
		HashMap<String, String> sortMap = new HashMap<String, String>();
		String sortColumn = sortData.get("SORT_COLUMN").toString();
		String sortOrder = sortData.getBoolean("SORT_ORDER") ? "ASC" : "DESC";
		sortMap.put("sortColumn", sortColumn);
		sortMap.put("sortOrder", sortOrder);
		return sortMap;
	}

	/**
	 * ServerUtil.jsonToMap2 does the conversion; the result is cast to the raw HashMap type.
	 */
	public static HashMap<String, String> getMultiOrderbyCriteriaMap(JSONObject sortData) throws Exception {
		return (HashMap) ServerUtil.jsonToMap2(sortData);
	}

	public static Criteria getSortCriteria(JSONObject sortData) throws JSONException {
		HashMap<String, Object> sortMap = new HashMap<String, Object>();
		sortData.get("SORT_COLUMN").toString();
		String sortOrder = sortData.getBoolean("SORT_DATA") ? "ASC" : "DESC";
		return null;
	}

	/**
	 * Overwrites the paging start and range in the caller's Properties and returns the same
	 * object. If rangeValue is missing, neither key is set; if only startValue is missing, the
	 * range is already updated. The exception is printed rather than thrown.
	 */
	public static Properties setNavigationProp(Properties navigationProp, JSONObject pageData) {
		try {
			navigationProp.put("start_range_value", pageData.getInt("rangeValue"));
			navigationProp.put("start_value", pageData.getInt("startValue"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return navigationProp;
	}

	/**
	 * Assembles one table response. clientData must hold a Row under tableRow plus tableId,
	 * tableConfigList and columnConfigList; reportHashMap must hold an Integer TOTAL_COUNT and the
	 * REPORT_DATA rows. The row grid uses the table's SELECTCOLUMN as the identifying column, and
	 * the action flags and method names are read fresh for tableId.
	 */
	public static HashMap<Object, Object> getUITableMap(JSONObject clientData, HashMap reportHashMap) throws JSONException {
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		Row tableRow = (Row) clientData.get("tableRow");
		JSONObject navigationObject = null;
		if (clientData.has("navigationObject")) {
			navigationObject = clientData.getJSONObject("navigationObject");
		}
		Properties navigationProp = getNavigationInfo(clientData.get("tableId"), navigationObject, (int) reportHashMap.get("TOTAL_COUNT"));
		returnListMap.put("DATA_LIST", getConfiguredDataList((ArrayList) clientData.get("tableConfigList"), (ArrayList) reportHashMap.get("REPORT_DATA"), tableRow.get("SELECTCOLUMN").toString()));
		returnListMap.put("TABLE_CONFIG_LIST", (ArrayList) clientData.get("tableConfigList"));
		returnListMap.put("TABLE_ACTIONS", getDataActionsList(clientData.get("tableId")));
		returnListMap.put("TABLE_METHOD", getActionsMethodList(clientData.get("tableId")));
		returnListMap.put("Column_Config_List", (ArrayList) clientData.get("columnConfigList"));
		returnListMap.put("NavigationObject", navigationProp);
		return returnListMap;
	}

	/**
	 * Picks the largest unit the size fills at least once, using integer division, and formats
	 * with two decimals. 1536 gives "1.50 KB", 1073741824 gives "1.00 GB", and 500 gives "500
	 * Bytes" without decimals. A null size throws when unboxed.
	 */
	public static String getFileSizeConvertedValue(Long fileSize) throws Exception {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "0";
		long oneMb = 1048576L;
		long oneKb = 1024L;
		long oneGb = 1073741824L;
		String append = null;
		double value;
		if (fileSize / oneGb > 0L) {
			value = fileSize.doubleValue() / oneGb;
			fileSizeString = df.format(value);
			append = " GB";
		} else if (fileSize / oneMb > 0L) {
			value = fileSize.doubleValue() / oneMb;
			fileSizeString = df.format(value);
			append = " MB";
		} else if (fileSize / oneKb > 0L) {
			value = fileSize.doubleValue() / oneKb;
			fileSizeString = df.format(value);
			append = " KB";
		} else {
			fileSizeString = fileSize + "";
			append = " Bytes";
		}
		return fileSizeString + append;
	}

	/**
	 * Maps COLUMN_VALUE to RETURN_TYPE for each default column row of tableID. The map is filled
	 * from the default rows alone, so userID and selectionType change neither its keys nor its
	 * values. Errors are logged and the map built so far is returned.
	 */
	public static Map<String, Object> getTableColumnReturnTypeMap(Object tableID, Object userID, String selectionType) throws Exception {
		Map<String, Object> columnReturnMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> configuredColumnList = null;
		DataObject tableColumnObject = null;
		ArrayList<HashMap<String, Object>> tableConfigList = null;
		try {
			configuredColumnList = new ArrayList<HashMap<String, Object>>();
			Table baseTable = Table.getTable("DspTableColumnConfiguration");
			Table joinTable = Table.getTable("DspCustomTableConfigurations");
			SelectQuery tableColumnQuery = new SelectQueryImpl(baseTable);
			Join columnConfigJoin = new Join(baseTable, joinTable, new String[] { "FAP_COLUMN_CONF_ID" }, new String[] { "COLUMN_CONF_ID" }, 1);
			tableColumnQuery.addJoin(columnConfigJoin);
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"), tableID, 0);
			SortColumn customtableConfigSort = new SortColumn("DspCustomTableConfigurations", "COLUMN_INDEX", true);
			SortColumn tableConfigSort = new SortColumn("DspTableColumnConfiguration", "COLUMN_INDEX", true);
			tableColumnQuery.addSortColumn(customtableConfigSort);
			tableColumnQuery.addSortColumn(tableConfigSort);
			tableColumnQuery.setCriteria(tableIDCriteria);
			ArrayList<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "FAP_COLUMN_CONF_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE_COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspCustomTableConfigurations", "*"));
			tableColumnQuery.addSelectColumns((List) columnList);
			tableColumnObject = CommonUtil.getPersistence().get(tableColumnQuery);
			tableConfigList = new ArrayList<HashMap<String, Object>>();
			if (!tableColumnObject.isEmpty()) {
				Iterator<Row> defaultTableColumnConfig = tableColumnObject.getRows("DspTableColumnConfiguration");
				Criteria userIDCriteria = new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), userID, 0);
				userIDCriteria = userIDCriteria.or(new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), null, 0));
				Iterator<Row> customTableColumnConfig = tableColumnObject.getRows("DspCustomTableConfigurations", userIDCriteria);
				while (defaultTableColumnConfig.hasNext()) {
					Row defaultColumnConfigRow = defaultTableColumnConfig.next();
					Row customColumnConfigRow = null;
					if (customTableColumnConfig.hasNext()) {
						customColumnConfigRow = customTableColumnConfig.next();
					}
					columnReturnMap.put((String) defaultColumnConfigRow.get("COLUMN_VALUE"), (String) defaultColumnConfigRow.get("RETURN_TYPE"));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Get ConfiguredList Exception", ex);
		}
		return columnReturnMap;
	}

	/**
	 * Maps each default column's COLUMN_INDEX, as a string, to its RETURN_TYPE. Those are the same
	 * strings getVisibleColumns returns, so an export can look up a type by index. A duplicate
	 * index keeps the later row's type, and a null COLUMN_INDEX throws and is logged.
	 */
	public static Map<String, Object> getTableColumnIDReturnTypeMap(Object tableID, Object userID, String selectionType) throws Exception {
		Map<String, Object> columnReturnMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> configuredColumnList = null;
		DataObject tableColumnObject = null;
		ArrayList<HashMap<String, Object>> tableConfigList = null;
		try {
			configuredColumnList = new ArrayList<HashMap<String, Object>>();
			Table baseTable = Table.getTable("DspTableColumnConfiguration");
			Table joinTable = Table.getTable("DspCustomTableConfigurations");
			SelectQuery tableColumnQuery = new SelectQueryImpl(baseTable);
			Join columnConfigJoin = new Join(baseTable, joinTable, new String[] { "FAP_COLUMN_CONF_ID" }, new String[] { "COLUMN_CONF_ID" }, 1);
			tableColumnQuery.addJoin(columnConfigJoin);
			Criteria tableIDCriteria = new Criteria(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"), tableID, 0);
			SortColumn customtableConfigSort = new SortColumn("DspCustomTableConfigurations", "COLUMN_INDEX", true);
			SortColumn tableConfigSort = new SortColumn("DspTableColumnConfiguration", "COLUMN_INDEX", true);
			tableColumnQuery.addSortColumn(customtableConfigSort);
			tableColumnQuery.addSortColumn(tableConfigSort);
			tableColumnQuery.setCriteria(tableIDCriteria);
			ArrayList<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "FAP_COLUMN_CONF_ID"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_DISPLAY_NAME"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "COLUMN_INDEX"));
			columnList.add(Column.getColumn("DspTableColumnConfiguration", "RETURN_TYPE_COLUMN_VALUE"));
			columnList.add(Column.getColumn("DspCustomTableConfigurations", "*"));
			tableColumnQuery.addSelectColumns((List) columnList);
			tableColumnObject = CommonUtil.getPersistence().get(tableColumnQuery);
			tableConfigList = new ArrayList<HashMap<String, Object>>();
			if (!tableColumnObject.isEmpty()) {
				Iterator<Row> defaultTableColumnConfig = tableColumnObject.getRows("DspTableColumnConfiguration");
				while (defaultTableColumnConfig.hasNext()) {
					Row defaultColumnConfigRow = defaultTableColumnConfig.next();
					columnReturnMap.put(Long.toString((long) defaultColumnConfigRow.get("COLUMN_INDEX")), (String) defaultColumnConfigRow.get("RETURN_TYPE"));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Get ConfiguredList Exception", ex);
		}
		return columnReturnMap;
	}
}
