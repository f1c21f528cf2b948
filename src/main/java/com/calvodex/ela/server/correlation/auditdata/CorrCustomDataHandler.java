/*
 * Provides static helpers for correlation screens: it buckets history end times into trend counts
 * and builds category-grouped search lists of actions and rules. It also turns numeric severities
 * into localized labels and assembles column-selection data. It fills per-row column values from
 * action logs and builds a field-based search query from one history's logs. Data is read through
 * PersistenceDBUtil and labels are translated through ProductBundle. getConfiguredColumns builds
 * the column map, and its synthetic Action<id>_Field<id> names become the keys that
 * customizeTableResults writes into each row; getConfiguredFields supplies the field names that
 * getSearchQueryBasedOnRules looks for in log entries.
 */
package com.calvodex.ela.server.correlation.auditdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.common.export.generators.MultiColumnJRXMLGenerator;
import com.calvodex.ela.server.correlation.common.constants.WindowsLogSeverityConstants;
import com.calvodex.ela.server.correlation.common.data.CommonDataHelper;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrCustomDataHandler {

	private static final Logger LOGGER = Logger.getLogger(CorrCustomDataHandler.class.getName());

	/**
	 * Counts responses per time bucket and returns how many responses were read. timeMap is owned
	 * by the caller and accumulates, so calling again with the same map adds to the existing
	 * counts. For example, two responses ending at 10:05 and 10:50 with an hourly interval leave
	 * {10:00 → 2} and return 2.
	 */
	public static long fillTrendData(List<Map<String, Object>> responseList, long interval, Map<Long, Long> timeMap){
		long totalLength=0;
		for(Map<String, Object> response:responseList){
			totalLength++;
			// The value goes through its string form, so a Long or a numeric String both parse; a
			// missing value becomes "null" and the NumberFormatException propagates to the caller.
			long insertTime = Long.valueOf(String.valueOf(response.get("HISTORY_END_TIME")));
			insertTime = getNormalizedTime(insertTime, interval);
			Long count;
			count = timeMap.get(insertTime);
			// The first hit in a bucket starts at 1; a bucket already present in the map,
			// including one from an earlier call, is incremented.
			if(count == null)
				count = 1l;
			else
				count++;
			timeMap.put(insertTime, count);
		}
		return totalLength;
	}
	/**
	 * Truncates a timestamp to the start of its bucket. The interval must equal one of the exact
	 * constants below to get calendar truncation. Joda's DateTime(long) uses the default time
	 * zone, so boundaries are local midnights and month or year starts.
	 */
	public static long getNormalizedTime(long insertTime, long interval){
		DateTime dt = new DateTime(insertTime);
		// 31536000000 ms is 365 days, and it maps to midnight on January 1 of the same year.
		if(interval == 31536000000L){
			insertTime = dt.withMonthOfYear(1).withDayOfMonth(1).withTime(0, 0, 0, 0).getMillis();
		} 
		else if(interval == 2678400000L){
			insertTime = dt.withDayOfMonth(1).withTime(0, 0, 0, 0).getMillis();
		}
		else if(interval == 86400000L){
			insertTime = dt.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
		}
		else if(interval == 3600000L){
			insertTime = dt.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
		}
		else if(interval == 60000L){
			insertTime = dt.withSecondOfMinute(0).withMillisOfSecond(0).getMillis();
		}
		else{
			insertTime = dt.withMillisOfSecond(0).getMillis();
		}
		return insertTime;
	}

	/**
	 * Searches action names and groups the matches under their categories; the result is the
	 * category-grouped JSON built by getSearchResults.
	 */
	public static JSONArray getActionSearchResults(String searchText, Locale locale) {

		Column actionIDcolumn   = Column.getColumn("CorrActionInfo", "ACTION_ID");
		Column actionNameColumn = Column.getColumn("CorrActionInfo", "DISPLAY_NAME", "ACTION_DISPLAY_NAME");
		Column categoryIDcolumn   = Column.getColumn("CorrActionCategory", "CATEGORY_ID");
		Column categoryNameColumn = Column.getColumn("CorrActionCategory", "DISPLAY_NAME");
		// The join condition ties each action to its category, and the next criteria excludes the
		// categories returned by CorrelationUtil.getDisabledActionCategories.
		Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "CATEGORY_ID"), Column.getColumn("CorrActionCategory", "CATEGORY_ID"), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("CorrActionCategory", "CATEGORY_ID"), CorrelationUtil.getDisabledActionCategories(), 9));

		return getSearchResults(actionIDcolumn, actionNameColumn, categoryIDcolumn, categoryNameColumn, criteria, 100, searchText, locale);
	}
	/**
	 * Searches rule names for a user and groups the matches under rule categories, excluding
	 * omitted rules.
	 */
	public static JSONArray getRuleSearchResults(String searchText, Locale locale, Long userID) {

		Column actionIDcolumn   = Column.getColumn("CorrRuleInfo", "RULE_ID");
		Column actionNameColumn = Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME");
		Column categoryIDcolumn   = Column.getColumn("CorrRuleCategory", "CATEGORY_ID");
		Column categoryNameColumn = Column.getColumn("CorrRuleCategory", "DISPLAY_NAME");
		Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "CATEGORY_ID"), Column.getColumn("CorrRuleCategory", "CATEGORY_ID"), 0);
		String[] userSpecificOmittedRules = CorrelationUtil.getUserSpecificOmittedRules(userID);
		// User-specific omissions are added only when the util returns an array; the global
		// omitted list is always applied.
		if(userSpecificOmittedRules != null){
			criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), userSpecificOmittedRules, 9));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), CorrelationUtil.getOmitedRules(), 9));

		return getSearchResults(actionIDcolumn, actionNameColumn, categoryIDcolumn, categoryNameColumn, criteria, 100, searchText, locale);
	}


	/**
	 * Runs a left-joined keyword search and returns a JSON array of category objects, each with
	 * ID, NAME and a LIST of matching items carrying ID and NAME. The first table supplies the
	 * items and the second table their categories.
	 */
	private static JSONArray getSearchResults(Column firstTableFirstColm, Column firstTableSecColm, Column secondTableFirstColm, Column secondTableSecColm, Criteria joinCriteria,int max, String searchText, Locale locale){
		// A LinkedHashMap keyed by category id keeps the categories in the order they first appear
		// in the search results.
		Map<Long, JSONObject> storage = new LinkedHashMap<>();
		JSONArray result = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(firstTableFirstColm.getTableAlias()));
			selectQuery.addJoin(new Join(firstTableFirstColm.getTableAlias(), secondTableFirstColm.getTableAlias(), joinCriteria, Join.LEFT_JOIN));

			// Both tables have an IS_SYSTEMGENERATED column, so distinct aliases keep both flags
			// in the same result row map.
			Column sysgenfirstTableColm = Column.getColumn(firstTableFirstColm.getTableAlias(), "IS_SYSTEMGENERATED", "SYSGEN_TABLE_1");
			Column sysgensecondTableColm = Column.getColumn(secondTableFirstColm.getTableAlias(), "IS_SYSTEMGENERATED", "SYSGEN_TABLE_2");

			selectQuery.addSelectColumn(firstTableFirstColm);
			selectQuery.addSelectColumn(firstTableSecColm);
			selectQuery.addSelectColumn(sysgenfirstTableColm);

			selectQuery.addSelectColumn(secondTableFirstColm);
			selectQuery.addSelectColumn(secondTableSecColm);
			selectQuery.addSelectColumn(sysgensecondTableColm);

			// Matches searchText against the first table's name column, passing that table's flag
			// column, the locale, and the values 1 and max; both callers pass 100 as max.
			List<HashMap<Column, Object>> searchResult = DefaultDataSource.getKeyBasedSearchResult(firstTableSecColm, searchText, selectQuery,
					sysgenfirstTableColm, locale, 1, max).getResultList();
			searchResult.forEach(element -> {
				try {
					Long categoryId = (Long)element.get(secondTableFirstColm); 
					if(!storage.containsKey(categoryId)){
						JSONObject categoryObject = new JSONObject();
						categoryObject.put("ID", categoryId);
						
						// System-generated names are resource keys and are translated for the
						// locale; other names are shown as stored. The flag is read through
						// toString, so a Boolean or a "true"/"false" string both work.
						if(!Boolean.valueOf(element.get(sysgensecondTableColm).toString()))
							categoryObject.put("NAME" , element.get(secondTableSecColm));
						else
							categoryObject.put("NAME", ProductBundle.getInstance().getString(locale, (String)element.get(secondTableSecColm)));

						categoryObject.put("LIST", new JSONArray());
						storage.put(categoryId, categoryObject);

					}
					JSONObject obj = new JSONObject();
					obj.put("ID", element.get(firstTableFirstColm));
					if(!Boolean.valueOf(element.get(sysgenfirstTableColm).toString()))
						obj.put("NAME" , element.get(firstTableSecColm));
					else
						obj.put("NAME", ProductBundle.getInstance().getString(locale, (String)element.get(firstTableSecColm)));


					((JSONArray)storage.get(categoryId).get("LIST")).put(obj);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			});
			// The category objects come out in insertion order; if the query itself throws, result
			// stays null and null is returned.
			result = new JSONArray(storage.values());
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds one page of overview rows by merging correlation and activity overview data, then
	 * renaming their keys to table column names.
	 */
	@Deprecated
	public static JSONArray getCorrelationOverviewTableData(JSONObject request, TimePack time, Locale locale, Long userID) {
		JSONArray tableData = new JSONArray();
		try {
			boolean sortAscending = true;  //default
			if(request.has("SORTTYPE")) { //No I18N
				// A SORTTYPE of 1 gives descending order, any other value gives ascending, and an
				// absent SORTTYPE keeps ascending.
				sortAscending = request.getInt("SORTTYPE") != 1; //No I18N
			}
			int startFrom = request.getInt("STARTFROM"); //No I18N
			int limit = request.getInt("LIMIT"); //No I18N
			// STARTFROM is 1-based; for example, STARTFROM 11 and LIMIT 10 give fetchLimit 20, so
			// both sources are queried from row 1 with 20, and rows at indexes 10 to 19 of the
			// merged set form the page.
			int fetchLimit = limit + startFrom - 1;
			
			Map<Long, JSONObject> corrOverviewData = null;
			Map<Long, JSONObject> activityOverviewData = null;
			
			// Each source is queried only when its flag is true; an unrequested source stays null
			// when it is passed to mergeResults.
			if( request.optBoolean("IS_CORRELATION")) { //No I18N
				corrOverviewData= CorrelationUtil.getOverviewData(time, new Range(1, fetchLimit), locale, sortAscending, userID);
			}
			
			if(request.optBoolean("IS_ACTIVITY")) { //No I18N
				activityOverviewData = ActivityUtil.getOverviewData(time, new Range(1, fetchLimit), locale, sortAscending, userID);
			}
			
			// The merge receives the inverse of sortAscending.
			Set<JSONObject> recentData = CommonDataHelper.mergeResults(corrOverviewData, activityOverviewData, !sortAscending);
			
			JSONObject[] combinedData = recentData.toArray(new JSONObject[recentData.size()]);
			// The loop also stops at the merged size, so a short result yields a partial or empty
			// page instead of an index error.
			for (int i = startFrom - 1; i < fetchLimit && i < combinedData.length; i++) {
				JSONObject data = combinedData[i];
				try {
					JSONObject resObject = new JSONObject();
					Integer type = data.getInt("TYPE"); //No I18N
					resObject.put("Common_TYPE", type); //No I18N
					resObject.put("CorrRuleSuccessHistory_RULE_ID", data.getLong("RULE_ID")); //No I18N
					resObject.put("CorrRuleInfo_COUNT", data.getLong("HITS")); //No I18N
					resObject.put("CorrRuleInfo_RULE_DISPLAY_NAME", data.optString("RULE_NAME", null)); //No I18N
					resObject.put("CorrRuleCategory_DISPLAY_NAME", data.optString("CATEGORY_NAME", null)); //No I18N
					// Rows of TYPE 2 carry two extra booleans; getBoolean throws if either is
					// missing, and the catch below then drops only that row.
					if (type == 2) {
						resObject.put("Common_IS_SYSTEMGENERATED", data.getBoolean("IS_SYSTEMGENERATED")); //No I18N
						resObject.put("Common_IS_WINDOWS_DEFAULT", data.getBoolean("IS_WINDOWS_DEFAULT")); //No I18N
					}
					tableData.put(resObject);
				} catch (Exception exp) {
					exp.printStackTrace();
				}

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return tableData;
	}   
	/**
	 * Replaces a numeric SEVERITY in the response with a localized label whose name depends on the
	 * device type. The device type comes from HOSTTYPE or is looked up by host or application id.
	 */
	public static void processCustomTextEntries(Map<String, Object> response, Locale locale) {
		Object severityText = response.get("SEVERITY"); //No I18N
		Object devicetype = response.get("HOSTTYPE"); //No I18N
		if (severityText == null) {
			return;
		} else {
			// SEVERITY is removed first, so every early return below leaves the response without
			// any SEVERITY entry.
			response.remove("SEVERITY");
		}
		// The device type is looked up only when HOSTTYPE is absent: by host when HOSTID is
		// present, otherwise through the configured log format named by APPID.
		if (devicetype == null) {
			try {
				if (response.get("HOSTID") != null) { //No I18N
					Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"),  response.get("HOST_ID"), 0); //No I18N
					DataObject dobj = PersistenceDBUtil.getPersistence().get("HostDetails", criteria); //No I18N
					Row row = dobj.getRow("HostDetails"); //No I18N
					if (row == null) {
						return;
					}
					devicetype = row.get("TYPE");
				} else {
					if (response.get("APPID") == null) { //No I18N
						return;
					}
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats")); //No I18N
					// The inner join links each configured log format's DEVICE_ID to
					// HostDetails.HOST_ID, so the host's TYPE can be read for that format.
					selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN)); //No I18N
					selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICE_ID")); //No I18N
					selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMAT_CONFIG_ID")); //No I18N
					selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE", "DEVICE_TYPE")); //No I18N

					selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"),  response.get("APPID"), 0)); //No I18N
					DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
					Row row = dobj.getRow("HostDetails"); //No I18N
					if (row == null) {
						return;
					}
					devicetype = row.get("TYPE");
				}
			} catch (Exception exp) {
				return;
			}
		}

		int severity = Integer.parseInt(severityText.toString());
		List<String> syslogSeverities = Arrays.asList(new String[] {"emergency", "alert", "critical", "error", "warning", "notice", "information", "debug"}); //No I18N

		// Matching is a case-insensitive substring test, and "windows" is tested before "ibm".
		if (((String) devicetype).toLowerCase().contains("windows")) { //No I18N
			WindowsLogSeverityConstants sev = WindowsLogSeverityConstants.getType(severity);
			// For OTHERS, severityText keeps the original numeric value, so the bundle key becomes
			// "ela.severity." followed by that number.
			if (sev != WindowsLogSeverityConstants.OTHERS) {
				severityText = sev;
			}
		} else if (((String) devicetype).toLowerCase().contains("ibm")) { //No I18N
			// Only codes 2, 3, 5 and 7 have IBM labels; any other code returns without a label.
			switch (severity) {
			case 2:
				severityText = "escape"; // No I18N
				break;
			case 3:
				severityText = "diagnostic"; // No I18N
				break;
			case 5:
				severityText = "inquiry"; // No I18N
				break;
			case 7:
				severityText = "request"; // No I18N
				break;
			default:
				return;
			}
		} else {
			// The code is an index into the list above, e.g. 3 gives "error" and the key
			// "ela.severity.error"; a code of 8 or more returns without a label.
			if (severity >= syslogSeverities.size()) {
				return;
			} else {
				severityText = syslogSeverities.get(severity);
			}

		}

		response.put("SEVERITY", ProductBundle.getInstance().getString(locale, "ela.severity.".concat(severityText.toString())));  //No I18N
	}
	

	
	/**
	 * This method is used to get corr columns which are assigned to selected rule..
	 * @param ruleID
	 * @return
	 * @throws JSONException
	 * @throws DataAccessException
	 */
	public static JSONArray getAllColumns(Long ruleID, Locale locale) throws JSONException, DataAccessException { // Used for Columns Selection Alone
		// Uses CorrTableViewConfig as the table that holds saved per-field column settings.
		DataObject dobj = CorrelationUtil.getTableViewData(ruleID, false);
		return loadColSelectionData(dobj, "CorrTableViewConfig", locale);
	}

	/**
	 * Builds one JSON object per configured action with its display name and FIELDS. All lookups
	 * are made inside dobj, which must already hold the CorrConfiguredActions, CorrActionInfo,
	 * CorrActionCondnFields, NoSqlIndexFields and tableName rows.
	 */
	public  static JSONArray loadColSelectionData(DataObject dobj, String tableName, Locale locale) throws JSONException, DataAccessException {
		//getAllColumns for column Selection alone
		//loadColSelectionData from Add Field while configuring rules alone
		//here we don't get max Column lists as they are specifically used to configure rule. 
		Iterator iter = dobj.getRows("CorrConfiguredActions");
		JSONArray columns = new JSONArray();
		// Declared outside the loop, so an action whose IS_SYSTEMGENERATED is null keeps the value
		// from the previous action.
		Boolean isSystemGenerated = null;
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Criteria correlationActionCriteria = new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), row.get("ACTION_ID"), 0); //No I18N
			Row corractionInfo = dobj.getRow("CorrActionInfo", correlationActionCriteria); //No I18N
			// DESCRIPTION is preferred as the action label, and DISPLAY_NAME is used when it is
			// null.
			String actionDisplayName = (String)(corractionInfo.get("DESCRIPTION"));
			if(actionDisplayName == null) {
				actionDisplayName = (String) corractionInfo.get("DISPLAY_NAME"); //No I18N
			}

			if(corractionInfo != null && corractionInfo.get("IS_SYSTEMGENERATED") != null) { //No I18N
				isSystemGenerated = (Boolean) corractionInfo.get("IS_SYSTEMGENERATED");
				if(isSystemGenerated) {
					// System-generated labels are translated with the server locale, not the
					// locale parameter.
					actionDisplayName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), actionDisplayName);
				}
			}
			JSONObject actionObject = new JSONObject();
			JSONArray fields = new JSONArray();
			actionObject.put("ACTION_CONFIG_ID", row.get("CONFIG_ID")); //No I18N
			actionObject.put("ACTION_DISPLAY_NAME", actionDisplayName); //No I18N
			actionObject.put("FIELDS", fields); //No I18N
			// Collects the condition field ids already listed, so that the index-field pass below
			// can exclude them.
			List<Long> fieldList = new ArrayList<Long>();
			Criteria crit = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), row.get("ACTION_ID"), 0); //No I18N
			// Only condition fields marked TABLECOLUMN_ALLOWED become selectable columns.
			crit = crit.and(new Criteria(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"), true, 0)); //No I18N
			Iterator iterator = dobj.getRows("CorrActionCondnFields", crit); //No I18N
			while (iterator.hasNext()) {
				Row innerRow = (Row) iterator.next();
				fieldList.add((Long) innerRow.get("CONDN_FIELD_ID"));
				JSONObject obj = new JSONObject();
				obj.put("FIELD_CONFIG_ID", innerRow.get("FIELD_CONFIG_ID")); //No I18N
				obj.put("FIELD_NAME", ProductBundle.getInstance().getString(locale, (String) innerRow.get("DISPLAY_NAME"))); //No I18N
				String description = (String) innerRow.get("DESCRIPTION");
				if(description != null) {
					obj.put("FIELD_DESCRIPTION", ProductBundle.getInstance().getString(locale, description));
				}
				// A saved column is found by matching both the action config id and the field
				// config id in tableName.
				Criteria innerCriteria = new Criteria(Column.getColumn(tableName, "ACTION_CONFIG_ID"), row.get("CONFIG_ID"), 0); //No I18N
				innerCriteria = innerCriteria.and(new Criteria(Column.getColumn(tableName, "FIELD_CONFIG_ID"), innerRow.get("FIELD_CONFIG_ID"), 0)); //No I18N
				Row preConfiguredRow = dobj.getRow(tableName, innerCriteria);
				// A field without a saved row gets its translated name and 0 for DISPLAY_TYPE and
				// DISPLAY_ORDER.
				if (preConfiguredRow == null) {
					obj.put("DISPLAY_NAME", ProductBundle.getInstance().getString(locale, (String) innerRow.get("DISPLAY_NAME"))); //No I18N
					obj.put("DISPLAY_TYPE", 0L); //No I18N
					obj.put("DISPLAY_ORDER", 0L); //No I18N
				} else {
					Boolean isResolveNeeded = (Boolean) preConfiguredRow.get("IS_RESOLVED");
					String dispName = (String) preConfiguredRow.get("DISPLAY_NAME");
					if(isResolveNeeded != null && isResolveNeeded) {
						dispName = ProductBundle.getInstance().getString(locale, dispName);
					}
					obj.put("DISPLAY_NAME", dispName); //No I18N
					obj.put("DISPLAY_TYPE", preConfiguredRow.get("DISPLAY_TYPE")); //No I18N
					obj.put("DISPLAY_ORDER", preConfiguredRow.get("DISPLAY_ORDER")); //No I18N
					// IS_PRE_CONF is set only for fields that have a saved row.
					obj.put("IS_PRE_CONF", true);
				}
				fields.put(obj);
			}

			// Only actions that are not system-generated also offer generic index fields as
			// columns.
			if(!isSystemGenerated) {
				Criteria fieldCriteria = null; // index fields not already listed as condition fields
				if(!fieldList.isEmpty()) {
					fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldList.toArray(), 8).negate(); //No I18N
				}

				Iterator rowIter = dobj.getRows("NoSqlIndexFields", fieldCriteria); //No I18N
				while(rowIter.hasNext()) {
					Row fieldRow = (Row)rowIter.next();
					JSONObject obj = new JSONObject();
					// Index fields have no condition config, so their FIELD_ID is used as
					// FIELD_CONFIG_ID.
					obj.put("FIELD_CONFIG_ID", fieldRow.get("FIELD_ID")); //No I18N
					obj.put("FIELD_NAME", ProductBundle.getInstance().getString(locale, (String)fieldRow.get("FIELD_DISPLAY_NAME"))); //No I18N
					obj.put("DISPLAY_NAME", ProductBundle.getInstance().getString(locale,(String)fieldRow.get("FIELD_DISPLAY_NAME"))); //No I18N
					obj.put("DISPLAY_TYPE", 0L); //No I18N
					obj.put("DISPLAY_ORDER", 0L); //No I18N
					fields.put(obj);
				}
			}
			columns.put(actionObject);
		}
		return columns;
	}



	/**
	 * Function updates the columns for selected applications in the configured rules
	 * @param request
	 * @return
	 * @throws JSONException
	 * @throws DataAccessException
	 * @throws BaseStatusCode
	 */
	public static boolean addRemColumn(JSONObject request, Locale locale) throws JSONException, DataAccessException, BaseStatusCode {
		// Applies the requested column additions and removals to a rule, then evicts the caches
		// keyed by UNIQUE_ID. It returns true whenever no exception is thrown.
		Long ruleID = request.getLong("RULE_ID");
		DataObject dataObject = CorrelationUtil.addOrRemoveColumn(ruleID, request, false, null, locale);
		// The update is written before the caches are evicted, so a rebuilt structure reads the
		// new columns.
		PersistenceDBUtil.getPersistence().update(dataObject);
		try {
			// A failure to evict the table-structure cache is only logged, and the JRXML cache is
			// evicted in either case.
			ClientTableStructureHandler.removeTableStructureFromCache(request.optString("UNIQUE_ID", null));
		}
		catch (BaseStatusCode baseStatusCode){
			LOGGER.log(Level.WARNING,"Could not remove table structure cache");
		}
		MultiColumnJRXMLGenerator.removeJRXMLCache(request.optString("UNIQUE_ID",null));
		return true;
	}

	
	/**
	 * Lists every action category with its id and raw DISPLAY_NAME, with no translation. Any
	 * failure prints the stack trace and throws status 4097.
	 */
	public static JSONArray getActionCategoryList() throws BaseStatusCode {
		try {
			JSONArray formatList = new JSONArray();
			Table table = new Table("CorrActionCategory");
			SelectQueryImpl query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("CorrActionCategory",  "CATEGORY_ID")); //No I18N
			query.addSelectColumn(Column.getColumn("CorrActionCategory", "DISPLAY_NAME")); //No I18N

			DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
			Iterator iterator = dObj.getRows("CorrActionCategory"); //No I18N
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				JSONObject catData = new JSONObject();
				catData.put("categoryID", row.get("CATEGORY_ID")); //No I18N
				catData.put("categoryName", row.get("DISPLAY_NAME")); //No I18N
				formatList.put(catData);
			}

			return formatList;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(4097);
		}
	}
	
	
	/**
	 * Lists every index field with its id and ACTUAL_DISPLAY_NAME, sorted by FIELD_ID ascending;
	 * any failure throws status 4097.
	 */
	public static JSONArray getNoSqlIndexFieldsList() throws BaseStatusCode {
		try {
			JSONArray fieldList = new JSONArray();
			Table table = new Table("NoSqlIndexFields");
			SelectQueryImpl query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("NoSqlIndexFields",  "FIELD_ID")); //No I18N
			query.addSelectColumn(Column.getColumn("NoSqlIndexFields", "ACTUAL_DISPLAY_NAME")); //No I18N
			query.addSortColumn(new SortColumn("NoSqlIndexFields", "FIELD_ID", true));

			DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
			Iterator iterator = dObj.getRows("NoSqlIndexFields"); //No I18N
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				JSONObject fieldData = new JSONObject();
				fieldData.put("fieldID", row.get("FIELD_ID")); //No I18N
				fieldData.put("fieldName", row.get("ACTUAL_DISPLAY_NAME")); //No I18N
				fieldList.put(fieldData);
			}

			return fieldList;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(4097);
		}
	}
	
	/**
	 * Adjusts schedule rows in place and returns the same array. Every row gets
	 * IS_FILTER_SUPPORTED, and only system-generated rules of TYPE 2 get true.
	 */
	public static JSONArray customizeScheduleTableResults(JSONArray result) throws BaseStatusCode{
		try {
			for(int i = 0 ; i < result.length() ; i++){
				JSONObject entry = (JSONObject) result.get(i);
				Integer ruleType = entry.getInt("CorrRuleInfo_TYPE"); //No I18N
				boolean showFilterOption = false;
				if(ruleType == 2) {
					if(entry.optBoolean("CorrRuleInfo_IS_SYSTEMGENERATED", false)) {
						showFilterOption = true;
					}
					// Rows of TYPE 2 have their rule display name replaced with the provider name
					// that ActivityUtil returns for the rule id.
					entry.put("CorrRuleInfo_RULE_DISPLAY_NAME", ActivityUtil.getProviderNameFromRule((Long)entry.get("CorrRuleInfo_RULE_ID"))); //No I18N
				}
				// A row whose Task_Input_ADMIN_STATUS is 4 is flagged with disabledRow; optInt
				// returns 0 for a missing status, so such rows are not flagged.
				if(entry.optInt("Task_Input_ADMIN_STATUS")== 4) {
					entry.put("disabledRow", true);
				}
				entry.put("IS_FILTER_SUPPORTED", showFilterOption);
			}		
		}
		catch(Exception exp) {
			// An exception partway through leaves the earlier rows already modified before status
			// 7427 is thrown.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return result;
	}
	
	/**
	 * Loads the rule's configured columns and delegates to the overload below; a failure while
	 * loading is rethrown as status 7427.
	 */
	public static JSONArray customizeTableResults(Long ruleID, JSONArray resultJsonArray, Integer limit, TimePack pack) throws BaseStatusCode{
		try {
			return customizeTableResults(getConfiguredColumns(ruleID), resultJsonArray, limit, pack);
		}
		catch(BaseStatusCode baseStatusCode){
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
				
	/**
	 * This method is used to cutomize merged action results into each configured columns.
	 * @param configuredColumns
	 * @param resultJsonArray
	 * @return
	 */
	
	public static JSONArray customizeTableResults(Map<Long, List<Map<String, Object>>> configuredColumns, JSONArray resultJsonArray, Integer limit, TimePack pack){
		try {
			if(resultJsonArray != null){
				for(int index = 0; index < resultJsonArray.length(); index++){
					JSONObject object = resultJsonArray.getJSONObject(index);
					JSONArray rules = new JSONArray(String.valueOf(object.optString("CorrRuleSuccessHistory_CORRELATION_SUCCESS_RULES", null))); //No i18n
					if(rules != null){
						// Logs are grouped by ACTION_ID in LinkedLists, so each group keeps the
						// order the logs had in the array.
						Map<Long, List<JSONObject>> ruleList = new HashMap<>();
						for(int i = 0; i < rules.length(); i++){
							JSONObject actionLog = rules.getJSONObject(i);
							Long actionId = actionLog.getLong("ACTION_ID"); //No I18N
							if(ruleList.get(actionId) == null)
								ruleList.put(actionId, new LinkedList<JSONObject>());
							ruleList.get(actionId).add(actionLog);
						}
						// Each key of the configured map is looked up among the ACTION_ID groups;
						// configured actions with no logs in this row leave their columns unset.
						configuredColumns.forEach((configuredActionId, list)->{
							List<JSONObject> actionList = ruleList.get(configuredActionId);
							if(actionList != null){
								list.forEach(map->{
									try{
										Integer occurance = (Integer)map.get("DISPLAY_TYPE"); //No I18N
										String displayName = (String)map.get("DISPLAY_NAME"); //No I18N
										String FieldName = (String)map.get("INDEX_NAME"); //No I18N
										StringBuilder builder = new StringBuilder();
										switch(occurance){
											case 0:
												// DISPLAY_TYPE 0 takes the value from the latest
												// log, scanning from the end; JSONObject.get throws
												// when a log lacks the field, and the swallowed
												// exception then leaves this column unset for the
												// row.
												for(int idx = actionList.size() - 1; idx >= 0; idx--){
													Object obj = actionList.get(idx).get(FieldName);
													if(obj != null) {
														builder.append(obj);
														break;
													}
												}
												break;
											case 1:
												// DISPLAY_TYPE 1 takes the first value in log order,
												// with the same throwing behaviour of get as case 0.
												for(int idx = 0; idx <= actionList.size() - 1; idx++){
													Object obj = actionList.get(idx).get(FieldName);
													if(obj != null){
														builder.append(obj);
														break;
													}
												}
												break;
											// DISPLAY_TYPE 2 joins all present values, using opt
											// so that missing fields are skipped. For example,
											// values A, B, C with limit 2 give "A, B,..." and,
											// after the comma removal below, "A, B...". With no
											// limit, A and B give "A, B " with a trailing space.
											case 2:
												Integer limitIndex = 0;
												for(int idx = 0; idx <= actionList.size() - 1; idx++){
													Object obj = actionList.get(idx).opt(FieldName);
													if(obj != null){
														builder.append(obj).append(",");
														limitIndex++;
														if(limit != null && limitIndex >= limit) {
															builder.append("...");
															break;
														}
														builder.append(" ");
													}
												}
												// Only the last comma is removed, whether it sits
												// before "..." or at the end.
												int commIndex = builder.lastIndexOf(",");
												if(commIndex != -1)
												builder.deleteCharAt(commIndex);
												break;
											default:
												// An unknown DISPLAY_TYPE throws, and the empty
												// catch below leaves that column unset.
												throw BaseStatusCode.getBaseStatusCode(7427);
										}
										// A column whose value stays empty is written as "-".
										object.put(displayName, (builder.length() > 0)?(builder.toString()):"-");
									}
									catch(Exception e){
									}
								});
							}
						});
					}
				}
			}
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		return resultJsonArray;
	}
	/**
	 * Builds, for a rule, a map from ACTION_CONFIG_ID to its column descriptors. The descriptors
	 * come from saved table-view rows joined through configured actions and condition fields to
	 * index fields. Any failure throws status 7427.
	 */
	public static Map<Long, List<Map<String, Object>>> getConfiguredColumns(Long ruleID) throws BaseStatusCode{
		try{
			SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("CorrTableViewConfig"));
			configuredFields.addJoin(new Join(Table.getTable("CorrTableViewConfig"), Table.getTable("CorrConfiguredActions"), new String[]{"ACTION_CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN));
			configuredFields.addJoin(new Join(Table.getTable("CorrConfiguredActions"), Table.getTable("CorrActionCondnFields"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
			configuredFields.addJoin(new Join(Table.getTable("CorrActionCondnFields"), Table.getTable("NoSqlIndexFields"), new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, 0);
			// Matching FIELD_CONFIG_ID keeps only condition fields that have a saved table-view
			// row, not every field of the action.
			criteria = criteria.and(new Criteria(Column.getColumn("CorrTableViewConfig", "FIELD_CONFIG_ID"), Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), 0));
			configuredFields.setCriteria(criteria);

			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "TABLE_VIEW_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
			configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_NAME"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_TYPE"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "FIELD_CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "ACTION_CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
			// Rows are requested in ascending DISPLAY_ORDER, and each list is filled in the order
			// the data object returns them.
			configuredFields.addSortColumn(new SortColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_ORDER"), true));
	
			DataObject dobj = PersistenceDBUtil.getPersistence().get(configuredFields);

			Iterator<?> iterator = dobj.getRows("CorrTableViewConfig");

			Map<Long, List<Map<String, Object>>> actionList = new HashMap<>();
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if(actionList.get((Long)(row.get("ACTION_CONFIG_ID"))) == null)
					actionList.put((Long)(row.get("ACTION_CONFIG_ID")), new ArrayList<>());

				List<Map<String, Object>> columnList = actionList.get((Long)(row.get("ACTION_CONFIG_ID")));
				Map<String, Object> obj = new HashMap<>();

				Criteria crit = new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), 0); //No I18N
				// The condition row is found by FIELD_CONFIG_ID and then the index row by its
				// CONDN_FIELD_ID, both from the same fetched data object.
				Row actionCondnRow = dobj.getRow("CorrActionCondnFields", crit); //No I18n

				crit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), actionCondnRow.get("CONDN_FIELD_ID"), 0); //No I18N
				Row indexRow = dobj.getRow("NoSqlIndexFields", crit); //No I18N

				// This synthetic name is the key that customizeTableResults writes, e.g.
				// ACTION_CONFIG_ID 12 and FIELD_CONFIG_ID 34 give "Action12_Field34".
				obj.put("DISPLAY_NAME", "Action" + row.get("ACTION_CONFIG_ID") + "_Field" + row.get("FIELD_CONFIG_ID")); //No I18N
				obj.put("INDEX_NAME", indexRow.get("FIELD_INDEX_NAME")); //No I18N
				obj.put("DISPLAY_TYPE", row.get("DISPLAY_TYPE")); //No I18N

				columnList.add(obj);
			}							
			return actionList;
		}
		catch(Exception exp){
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Builds a query string from the logs of one history. A field gets a clause only when every
	 * log carries it, and clauses are joined with AND. Any failure while reading logs or building
	 * the string throws status 4097.
	 */
	public static String getSearchQueryBasedOnRules(JSONObject requestInfo, TimeZone timeZone, Locale locale, TimePack timePack) throws BaseStatusCode, JSONException{
		Long ruleID = requestInfo.getLong("RULE_ID");
		String historyID = requestInfo.optString("HISTORY_ID", null);
		int uniqueFieldThreshold = 20;
		String ORCondition = "OR ";
		String ANDCondition = "AND ";
		String defaultFields[] = {"HOSTNAME", "USERNAME"};

		// The rule's configured fields come first, then HOSTNAME and USERNAME are appended if they
		// are not already there.
		ArrayList<String> queryFields = new ArrayList<>(getConfiguredFields(ruleID));
		for(String defaultField:defaultFields) {
			if(!queryFields.contains(defaultField)) {
				queryFields.add(defaultField);
			}
		}
		StringBuilder query = new StringBuilder();
		ArrayList<String> queryData= new ArrayList<>();
		try{
			JSONArray logs = CorrelationNosqlData.getCorrIndexTimeLineView(historyID, timeZone, locale, timePack);
			for(String queryField : queryFields) {
				queryData.clear();
				int repetitionCount=0;
				StringBuilder fieldQuery = new StringBuilder("(");
				for(int j=0; j<logs.length(); j++) {
					JSONArray fields =  logs.getJSONObject(j).getJSONArray("COMPLETE_DATA");
					for(int k=0;k<fields.length();k++)
					{
						// Only the first entry whose NAME matches is used per log, so each log
						// adds at most one value per field.
						if(fields.getJSONObject(k).optString("NAME", "").equals(queryField))
						{
							// Each "#" in the value becomes "*".
							String value = fields.getJSONObject(k).optString("VALUE", null).replace("#", "*");
							// A repeated value is counted rather than added again as an OR term.
							if(queryData.contains(value))
							{
								repetitionCount++;
								break;
							}
							fieldQuery.append(queryField).append("= \"").append(value).append("\" ").append(ORCondition);
							queryData.add(value);
							break;
						}
					}
				}
				// The field is used only if every log supplied it. For example, 3 logs with h1,
				// h1, h2 give 2 distinct values plus 1 repeat, which equals 3, and produce
				// (HOSTNAME= "h1" OR HOSTNAME= "h2" ).
				if((repetitionCount+queryData.size())==logs.length()) {
					// More than 20 distinct values collapse to a wildcard clause for the field.
					if(queryData.size()>uniqueFieldThreshold) {
						query.append("( ").append(queryField).append("= \"*\") ").append(ANDCondition);
					}
					else {
						// Drops the trailing "OR " before closing the parenthesis.
						query.append(fieldQuery.substring(0,fieldQuery.length()-ORCondition.length())).append(") ").append(ANDCondition);
					}
				}
			}
			// Drops the trailing "AND "; if no field qualified, an empty string is returned.
			query = new StringBuilder(query.length()>0?query.substring(0, query.length()-ANDCondition.length()):query.toString());
			return query.toString();
		}
		catch(Exception exp){
			exp.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(4097);
		}
	}

	/**
	 * Returns the FIELD_INDEX_NAME of each index field used in the rule's action conditions, found
	 * by joining through condition groups to the rule's configured actions. Any failure throws
	 * status 7427.
	 */
	public static ArrayList<String> getConfiguredFields(Long ruleID) throws BaseStatusCode {
		try {
			SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("NoSqlIndexFields"));
			configuredFields.addJoin(new Join(Table.getTable("NoSqlIndexFields"), Table.getTable("CorrActionConditions"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN)); //No I18N
			configuredFields.addJoin(new Join(Table.getTable("CorrActionConditions"), Table.getTable("CorrActionGroups"), new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, Join.INNER_JOIN)); //No I18N
			configuredFields.addJoin(new Join(Table.getTable("CorrActionGroups"), Table.getTable("CorrConfiguredActions"), new String[] {"ACTION_CONFIG_ID"}, new String[] {"CONFIG_ID"}, Join.INNER_JOIN)); //No I18N
			Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, 0); //No I18N
			configuredFields.setCriteria(criteria);

			configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID")); //No I18N
			configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME")); //No I18N
			ArrayList<String> fieldList = new ArrayList<>();
			DataObject dobj = PersistenceDBUtil.getPersistence().get(configuredFields);
			Iterator iterator = dobj.getRows("NoSqlIndexFields");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				fieldList.add((String)row.get("FIELD_INDEX_NAME"));
			}
			return fieldList;
		}
		catch(Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
