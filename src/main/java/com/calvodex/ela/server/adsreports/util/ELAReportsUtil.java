/*
 * Builds the report navigation data for the reports UI and answers per-user report permission
 * questions by querying and updating the FwReports* tables through the persistence layer. Modules,
 * categories, groups and reports form a hierarchy: getReportsModules and getReportsCategories
 * query the upper levels, getReportsGroupsandReportDO loads one category's groups and reports into
 * a single DataObject, and getReportsGroups and getReports then walk that DataObject in memory.
 * The add...Criteria helpers add user-mapping joins and filters to a caller's query and AND them
 * with any criteria already set. Other helpers shape chart JSON from table results, apply device
 * and filter criteria to an ELAReports instance, and map report formats to the permissions a user
 * needs.
 */
package com.calvodex.ela.server.adsreports.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;
import com.calvodex.ads.fw.common.reports.impl.DefaultPromotionImpl;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.adsreports.handler.ReportsPermissionHandler;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.compliance.LocaleBasedComplianceHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAReportsUtil {

	private static final Logger LOGGER = Logger.getLogger(ELAReportsUtil.class.getName());
	/**
	 * Category names that isreportIDMitreReport matches a report's category name against, by exact
	 * string equality, so spelling and case must agree with FwReportsCategories.CATEGORY_NAME.
	 */
	public static HashSet<String> mitreReportsFormatsKeys = new HashSet<String>();
	/**
	 * Country name, as returned by LocaleBasedComplianceHandler.getCountryName, to the category
	 * names that localeBasedReportsChanges enables for that country; a country without an entry
	 * causes no change.
	 */
	public static HashMap<String,String[]> countryVsCategoryMap = new HashMap<>();
	
	static {
		// Twelve entries in all; only membership is ever tested, so the HashSet's lack of order
		// does not matter.
		mitreReportsFormatsKeys.add("Initial Access");
		mitreReportsFormatsKeys.add("Execution");
		mitreReportsFormatsKeys.add("Persistence");
		mitreReportsFormatsKeys.add("Privilege Escalation");
		mitreReportsFormatsKeys.add("Defense Evasion");
		mitreReportsFormatsKeys.add("Credential Access");
		mitreReportsFormatsKeys.add("Discovery");
		mitreReportsFormatsKeys.add("Lateral Movement");
		mitreReportsFormatsKeys.add("Collection");
		mitreReportsFormatsKeys.add("Exfiltration");
		mitreReportsFormatsKeys.add("Command and Control");
		mitreReportsFormatsKeys.add("Impact");
		// The only map entry; its array becomes the value list of an IN criteria, so each name
		// must equal a stored CATEGORY_NAME exactly.
		countryVsCategoryMap.put("China", new String[]{"Topsec","Sangfor"});
	}

	/**
	 * Returns modules that are both visible and enabled, in ascending PRIORITY order, further
	 * limited to the module ids ReportsUtil.getVisibleModules gives for the user. Each entry
	 * carries ID, NAME and a TITLE translated with the user's resource bundle.
	 */
	public static JSONArray getReportsModules(Long userID) throws Exception {

		JSONArray modules = new JSONArray();

		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsModules", "PRIORITY"), true));
		Criteria crit = new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), Boolean.TRUE,
				QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsModules", "IS_ENABLED"), Boolean.TRUE,
				QueryConstants.EQUAL));
		query.setCriteria(crit);

		Iterator<?> it = PersistenceDBUtil.getPersistence().get(query).getRows("FwReportsModules");
		// Fetched once before the loop and checked per row with List.contains, so each module
		// costs a linear scan of this list.
		List<Long> visibleModulesList = ReportsUtil.getVisibleModules(userID);

		while (it.hasNext()) {
			Row row = (Row) it.next();
			String moduleName = (String) row.get("MODULE_NAME");
			String title = (String) row.get("DISPLAY_NAME");
			// DISPLAY_NAME is used when set; otherwise the raw MODULE_NAME becomes the bundle key,
			// so a module named X with no display name is looked up under key X.
			title = title == null ? moduleName : title;
			JSONObject module = new JSONObject();
			Long moduleId = (Long) row.get("MODULE_ID");

			// Modules missing from the user's visible list are skipped after their row is read and
			// add nothing to the result.
			if(!visibleModulesList.contains(moduleId)) {
				continue;
			}

			module.put("ID", moduleId);
			module.put("NAME", moduleName);
			module.put("TITLE",I18N.getInstance().getBundle(userID).getString(title));
			modules.put(module);
		}
		return modules;
	}

	/**
	 * Lists one module's categories that are visible and enabled for the user, ordered by that
	 * user's category PRIORITY. Each entry carries ID, NAME, a translated TITLE, IS_PREDEFINED and
	 * ICON.
	 */
	public static JSONArray getReportsCategories(long moduleId, long userID) throws Exception {

		JSONArray categories = new JSONArray();

		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleId,
				QueryConstants.EQUAL);
		query.setCriteria(crit);

		// Must come after setCriteria: addReportCategoryUserCriteria ANDs its user filter with the
		// criteria already on the query, so calling it first would let setCriteria overwrite the
		// user filter.
		addReportCategoryUserCriteria(query, userID);  

		Iterator<?> it = PersistenceDBUtil.getPersistence().get(query).getRows("FwReportsCategories");

		while (it.hasNext()) {
			Row row = (Row) it.next();
			String categoryName = (String) row.get("CATEGORY_NAME");
			String title = (String) row.get("DISPLAY_NAME");
			title = title == null ? categoryName : title;
			JSONObject category = new JSONObject();

			category.put("ID", row.get("CATEGORY_ID"));
			category.put("NAME", categoryName);
			category.put("TITLE",I18N.getInstance().getBundle(Long.valueOf(userID)).getString(title));
			category.put("IS_PREDEFINED", row.get("IS_PREDEFINED"));
			category.put("ICON", row.get("ICON"));
			categories.put(category);
		}
		return categories;
	}


	/**
	 * Loads, in one DataObject, the groups of the category together with the reports the user may
	 * see, with each report's type row joined in. Groups are inner-joined to reports, so a group
	 * without any matching report is absent; the type table is left-joined so a report with no
	 * type still comes back.
	 */
	public static DataObject getReportsGroupsandReportDO(long categoryId, long userID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("FwReportsGroups", "FwReports", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" },
				Join.INNER_JOIN));
		query.addJoin(new Join("FwReports", "FwReportsTypes", new String[] { "REPORT_TYPE_ID" },
				new String[] { "REPORT_TYPE_ID" }, Join.LEFT_JOIN));

		// Adds the user-mapping joins and always sets a non-null criteria, which the next step
		// relies on when it reads query.getCriteria() and extends it.
		addReportsUserCriteria(query, userID);

		Criteria crit = query.getCriteria();
		crit = crit.and(
				new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		// Excludes reports flagged IS_ADREPORT unless the IS_SERVERREPORTS_SHOW system property is
		// true; see getADReportsCriteria.
		crit = crit.and(getADReportsCriteria());
		query.setCriteria(crit);
		DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
		return dObj;
	}
	
	/**
	 * Turns the DataObject from getReportsGroupsandReportDO into a JSON array of groups in
	 * ascending group PRIORITY, each with ID, NAME and a LIST of its reports built by getReports.
	 */
	public static JSONArray getReportsGroups(DataObject dObj,long userID) throws Exception {
		JSONArray groups = new JSONArray();

		// Sorts the rows inside the DataObject itself, so the new order remains for later readers
		// of the same object.
		dObj.sortRows("FwReportsGroups",
				new SortColumn[] { new SortColumn(Column.getColumn("FwReportsGroups", "PRIORITY"), true) });
		// Iteration is filtered on the IS_ENABLED column of the group's user mapping, so groups
		// disabled for the user are left out.
		Iterator<?> it = dObj.getRows("FwReportsGroups",new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));

		while (it.hasNext()) {
			Row row = (Row) it.next();
			String title = (String) row.get("DISPLAY_NAME");
			JSONObject group = new JSONObject();
			long groupId = (long) row.get("GROUP_ID");

			group.put("ID", groupId);

			// A DISPLAY_NAME is a bundle key and is translated; without one, the stored GROUP_NAME
			// is shown as text and is HTML-encoded since it comes straight from the row.
			if (title != null) {
				group.put("NAME", I18N.getInstance().getBundle(Long.valueOf(userID)).getString(title));

			} else {
				title = (String) row.get("GROUP_NAME");
				group.put("NAME", IAMEncoder.encodeHTML(title));
			}

			group.put("LIST", getReports(dObj, groupId, userID));
			groups.put(group);

		}
		return groups;
	}

	/**
	 * Builds one group's report list from the shared DataObject in ascending report PRIORITY,
	 * skipping reports whose FwReportsVsUsers row is not enabled. getReportsGroupsandReportDO
	 * limits that table to a single user, so the DataObject holds one mapping row per report.
	 */
	public static JSONArray getReports(DataObject dObj, Long groupId, long userID) throws Exception {
		JSONArray reports = new JSONArray();

		dObj.sortRows("FwReports",
				new SortColumn[] { new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true) });
		Iterator<?> it = dObj.getRows("FwReports", new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupId, QueryConstants.EQUAL));

		while (it.hasNext()) {
			Row row = (Row) it.next();
			Object reportId = row.get("REPORT_ID");
			Criteria reportCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			// getRow returns the first mapping row matching the report id; with only one user's
			// rows loaded, that is the user's own row.
			Row reportUsersRow = dObj.getRow("FwReportsVsUsers", reportCriteria);
			boolean isEnabled = (Boolean)reportUsersRow.get("IS_ENABLED");
			if(!isEnabled) {	//report is disabled for this user
				continue;
			}
			String title = (String) row.get("DISPLAY_NAME");

			// Same fallback as for modules and groups: DISPLAY_NAME, else REPORT_NAME, and either
			// value is passed to the bundle as a key.
			title = (title == null) ? (String) row.get("REPORT_NAME") : title;

			// Resolves the type name from the left-joined FwReportsTypes rows using this report's
			// REPORT_TYPE_ID.
			String rep_type = (String) dObj.getValue("FwReportsTypes", "REPORT_TYPE",
					new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE_ID"), row.get("REPORT_TYPE_ID"),
							QueryConstants.EQUAL));
			JSONObject report = new JSONObject();

			// Only quick-link reports, matched case-insensitively on the type name, get
			// REDIRECT_ID, taken from QL_REFERENCE_REPORT_ID.
			if (rep_type.equalsIgnoreCase("quicklink")) {
				report.put("REDIRECT_ID", row.get("QL_REFERENCE_REPORT_ID"));
			}

			report.put("ID", reportId);
			report.put("NAME", I18N.getInstance().getBundle(Long.valueOf(userID)).getString(title));
			report.put("REPORT_TYPE", rep_type);
			reports.put(report);

		}
		return reports;
	}

	/**
	 * Converts a tabular result into a single-series chart definition: each table row becomes one
	 * point array holding every cell's VALUE in column order, then the first cell's categoryValue.
	 * For example a row with cell values host1 and 12 becomes [host1, 12] plus any categoryValue.
	 * ROWS must hold at least one row, because the clickable check reads the first cell of row 0.
	 */
	public static JSONObject getGraphFromResult(ADSResourceBundle i18n, JSONObject table, String column)
			throws Exception {
		JSONObject graph = new JSONObject();
		graph.put("TITLE", i18n.getString("ela.common.chart"));
		graph.put("TYPE", "CHART");

		graph.put("ID", 1);

		// Custom field names mapped to their display names; the series name prefers this mapping
		// over translating the column key.
		Map<String, String> customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();

		JSONArray data = new JSONArray();
		JSONArray rows = table.getJSONArray("ROWS");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			JSONArray eachData = new JSONArray();

			for (int j = 0; j < row.length(); j++) {
				eachData.put(((JSONObject) row.get(j)).get("VALUE"));
			}
			// categoryValue is read from the first cell only and appended through JSONUtil.putOpt
			// after all VALUEs, so a row of n cells can give a point of n+1 entries.
			JSONUtil.putOpt(eachData, ((JSONObject) row.get(0)).opt("categoryValue"));
			data.put(eachData);
		}

		JSONObject seriesChild = new JSONObject();
		seriesChild.put("data", data);
		// i18n.getString(column) is evaluated even when the map holds a display name, because
		// getOrDefault takes its default argument eagerly.
		seriesChild.put("name", customADSFieldsNameMap.getOrDefault(column, i18n.getString(column))); // translation
		// FIELD is set only when the first cell of the first row is not flagged ISNONCLICKABLE;
		// that one flag decides for the whole series.
		if (!rows.getJSONArray(0).getJSONObject(0).optBoolean("ISNONCLICKABLE")) {// checking if chart is clickable
			seriesChild.put("FIELD", column); // RAW column
		}

		// series child gets over

		JSONArray series = new JSONArray();
		series.put(seriesChild);

		JSONObject graphData = new JSONObject();
		graphData.put("series", series);

		// geeting available charts & default chart
		JSONArray availableChartType = new JSONArray().put("line").put("bar").put("pie").put("column").put("area");
		// line is the preselected type among the five offered; pie is offered here but not by
		// getMatrixGraphFromResult.
		String selChartType = "line";
		graphData.put("availableChartType", availableChartType);
		graphData.put("selChartType", selChartType);
		// available charts gets over

		graph.put("DATA", graphData);
		return graph;
	}

	/**
	 * Builds a multi-series chart from a table whose column 0 holds the category label and every
	 * later column a numeric series. Series i takes its name from COLUMNS[i] and gets one
	 * [category, value] pair per row, so a table of 3 columns and 4 rows yields two series of four
	 * points each.
	 */
	public static JSONObject getMatrixGraphFromResult(ADSResourceBundle i18n, JSONObject table) {
		JSONObject graph = new JSONObject();
		graph.put("TITLE", i18n.getString("ela.common.chart"));
		graph.put("TYPE", "CHART");
		graph.put("ID", 1);

		JSONObject graphData = new JSONObject();
		// geeting available charts & default chart
		JSONArray availableChartType = new JSONArray().put("line").put("bar").put("column").put("area");
		String selChartType = "line";
		// available charts gets over

		JSONArray columns = table.getJSONArray("COLUMNS");

		JSONArray rows = table.getJSONArray("ROWS");
		JSONObject columnProps = table.optJSONObject("COLUMN_PROPS");
		// COLOR is optional; when present, its entry i-1 colours series i.
		JSONArray colors = columnProps != null && columnProps.has("COLOR") ? columnProps.getJSONArray("COLOR") : null;
		// Seventeen fallback colours, picked below with (i - 1) % 17.
		JSONArray defaultColors = new JSONArray().put("#0091CC").put("#AA24F1").put("#FFB738").put("#00D0A1")
				.put("#ED3DBB").put("#08AC3F").put("#DB3E45").put("#A5D8FC").put("#00CCE9").put("#FFA412")
				.put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158")
				.put("#484848");
		JSONArray series = new JSONArray();

		for (int i = 1; i < columns.length(); i++) { // 0th is always category
			JSONObject seriesData = new JSONObject();
			seriesData.put("name", columns.get(i)); // category name
			JSONArray data = new JSONArray();
			for (int j = 0; j < rows.length(); j++) {
				JSONArray eachCategory = (JSONArray) rows.get(j);

				JSONArray categoryEntry = new JSONArray();
				categoryEntry.put(eachCategory.getJSONObject(0).optString("VALUE"));
				// Each non-category cell must hold an integer string: optString gives an empty
				// string for a missing VALUE, and Integer.parseInt then throws
				// NumberFormatException, as it does for decimals.
				categoryEntry.put(Integer.parseInt(eachCategory.getJSONObject(i).optString("VALUE")));

				data.put(categoryEntry);
			}
			seriesData.put("data", data); // category values

			// isNull is also true for an index past the end of COLOR, so a short COLOR array falls
			// back to the defaults for the remaining series. The modulo wraps the defaults: series
			// 18 has i - 1 = 17, and 17 % 17 = 0 reuses the first colour.
			if (colors == null || colors.isNull(i - 1)) {
				seriesData.put("color", defaultColors.get((i - 1) % 17));
			} else {
				seriesData.put("color", colors.get(i - 1));
			}

			series.put(seriesData);
		}

		graphData.put("series", series);
		graphData.put("availableChartType", availableChartType);
		graphData.put("selChartType", selChartType);

		graph.put("DATA", graphData);
		return graph;
	}

	/**
	 * Collects every key named in the filterCriteria tree of a saved criteria JSON string, depth
	 * first. Malformed JSON or a missing filterCriteria is logged and yields an empty list; a
	 * filterCriteria lacking isArr yields null, because getFields returns null for it.
	 */
	public static ArrayList<String> getHighlightFields(String criteriaValue) {

		ArrayList<String> highlightFields = new ArrayList<>();
		try {
			JSONObject cri = new JSONObject(criteriaValue);
			highlightFields = getFields(cri.getJSONObject("filterCriteria"), highlightFields);
		} catch (JSONException e) {
			LOGGER.info("Error Occured While Getting highlighter Fields");
		}

		return highlightFields;
	}

	/**
	 * Walks one criteria node: isArr true recurses into each entry of crit, isArr false adds the
	 * node's key. Results accumulate in the list passed in and nested return values are ignored,
	 * so a child without isArr is just skipped. A JSONException is caught in the node where it
	 * arises, ending that node's work while keeping keys already added.
	 */
	private static ArrayList<String> getFields(JSONObject cri, ArrayList<String> highlightFields) {
		try {
			if (!cri.has("isArr")) {
				return null;
			}

			boolean isArr = cri.getBoolean("isArr");
			if (isArr) {
				JSONArray critArr = cri.getJSONArray("crit");
				for (int i = 0; i < critArr.length(); i++) {
					getFields(critArr.getJSONObject(i), highlightFields);
				}
			} else {
				String field = cri.getString("key");
				highlightFields.add(field);
			}
		} catch (JSONException e) {
			LOGGER.info("Error Occured While Getting highlighter Fields");
		}
		return highlightFields;
	}

	/**
	 * Returns the id of the custom (non-predefined) group with the given name. When none exists it
	 * returns -1 if isCreateIfNoExist is false; otherwise it creates the group under the default
	 * custom report category, persists it, grants every user access and returns the new id. If
	 * several custom groups share the name, the first row's id is used.
	 */
	public static long getCustomGroupId(String customGroupName, boolean isCreateIfNoExist) throws DataAccessException, JSONException {
		Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), Boolean.FALSE,
				QueryConstants.EQUAL);
		crit = crit
				.and(new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), customGroupName, QueryConstants.EQUAL));
		DataObject dObj = PersistenceDBUtil.getPersistence().get("FwReportsGroups", crit);

		if (dObj.isEmpty()) {

			if(!isCreateIfNoExist) {
				return -1;
			}
			Row groupRow = new Row("FwReportsGroups");
			groupRow.set("CATEGORY_ID", ReportsUtil.getDefaultCustomReportCategoryId());
			groupRow.set("GROUP_NAME", customGroupName);
			groupRow.set("IS_PREDEFINED", false);
			dObj.addRow(groupRow);
			// Reassigned because the GROUP_ID read below is taken from the object that update
			// returns.
			dObj = PersistenceDBUtil.getPersistence().update(dObj);

			// Access goes to all users only at creation; an existing group's access is left as it
			// is.
			ReportsPermissionHandler.assignGroupAccess(
					(Long) dObj
					.getFirstValue("FwReportsGroups", "GROUP_ID"),
					(Long[]) ReportsPermissionHandler.getAllUsers().toArray(new Long[0]));

		}
		return (long) dObj.getFirstValue("FwReportsGroups", "GROUP_ID");
	}
	
	/**
	 * Adds seven FwReportsVsEla columns to a query that already joins that table, so its rows,
	 * including IS_ADREPORT, are loaded into the resulting DataObject.
	 */
	public static void selectReportsVsELAColumns(SelectQuery query) {
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "UNIQUE_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "REPORT_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "IS_ADREPORT"));
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "SPLIT_EXPORT_REPORT"));
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "IS_COMPARISON_ENABLED"));
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "COMPARISON_RANGE"));
		query.addSelectColumn(Column.getColumn("FwReportsVsEla", "COMPLIANCE_REPORT_REDIRECTION"));
	}

	/**
	 * Builds the category, group and report tree with route entries. With no user ids every
	 * visible report is considered; with ids, the category, group and report must each have a
	 * mapping row for one of them. Categories whose query returns nothing are left out, groups
	 * whose reports are all filtered are left out, and quick-link reports are never listed.
	 */
	public static JSONArray getReportTreeForLog360(ADSResourceBundle resourceBundle, Long... userId) throws Exception {

		SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
		// Left joins let a query without user ids return rows lacking mappings; with ids, the IN
		// criteria on the joined USER_ID columns drops those rows again.
		selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwReports", "FwReportsVsEla", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN));
		
		selectReportsVsELAColumns(selectQuery);

		Criteria userCriteria = null;
		if(userId.length != 0) {
			userCriteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.IN);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userId, QueryConstants.IN));
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.IN));
		}

		// Categories come from a separate lookup; the joined query below then runs once per
		// category with that category's id.
		DataObject reportsCategoryDo = ReportsUtil.getReportCategoryDO();

		JSONArray resultArray = new JSONArray();

		if(!reportsCategoryDo.isEmpty()) {
			Iterator<?> reportCategoryIt = reportsCategoryDo.getRows("FwReportsCategories");
			while(reportCategoryIt.hasNext()) {
				JSONObject categoryObject = new JSONObject();
				Row reportCategoryRow = (Row) reportCategoryIt.next();
				Object categoryId = reportCategoryRow.get("CATEGORY_ID");
				categoryObject.put("NAME", ReportsUtil.getDisplayName(reportCategoryRow, "CATEGORY_NAME", resourceBundle));

				Criteria finalCriteria = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
				if(userCriteria != null) {
					finalCriteria = userCriteria.and(finalCriteria);
				}
				finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL));
				// The same SelectQuery is reused and its criteria replaced on each iteration, so
				// nothing from the previous category carries over.
				selectQuery.setCriteria(finalCriteria);

				DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

				if(!dataObject.isEmpty()) {

					JSONArray reportGroupList = new JSONArray();

					Iterator<?> reportGroupIt = dataObject.getRows("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));

					while(reportGroupIt.hasNext()) {
						JSONObject reportGroupObject = new JSONObject();
						Row reportGroupRow = (Row) reportGroupIt.next();
						Object groupId = reportGroupRow.get("GROUP_ID");
						Object groupName = ReportsUtil.getDisplayName(reportGroupRow, "GROUP_NAME", resourceBundle);

						Iterator<?> reportsIt = dataObject.getRows("FwReports", new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupId, QueryConstants.EQUAL));

						JSONArray reportList = new JSONArray();

						while(reportsIt.hasNext()) {

							Row reportsRow = (Row) reportsIt.next();
							Object reportId = reportsRow.get("REPORT_ID");
							Iterator<?> reportsVsElaIt = dataObject.getRows("FwReportsVsEla", new Criteria(Column.getColumn("FwReportsVsEla", "REPORT_ID"), reportId, QueryConstants.EQUAL));
							
							boolean showReport = true;
							
							while(reportsVsElaIt.hasNext()) {
								Row reportVsElaRow = (Row) reportsVsElaIt.next();
								// A report may have several FwReportsVsEla rows; any one flagged
								// IS_ADREPORT hides it unless the property is true. An unset
								// property parses as false, so such reports are hidden by default.
								boolean isAdReport = (boolean) reportVsElaRow.get("IS_ADREPORT");
								if(isAdReport && !Boolean.parseBoolean(System.getProperty("IS_SERVERREPORTS_SHOW"))){
									showReport = false;
								}
							}
							
							// Reports with QL_REFERENCE_REPORT_ID set are quick links and are not
							// listed in the tree.
							if(reportsRow.get("QL_REFERENCE_REPORT_ID") == null && showReport) {
								JSONObject reportsObject = new JSONObject();
								reportsObject.put("NAME",ReportsUtil.getDisplayName(reportsRow, "REPORT_NAME", resourceBundle));
								reportsObject.put("REPORT_ID",reportId);
								reportsObject.put("ROUTE","adsfreports");
								reportList.put(reportsObject);
							}
						}
						// skip report groups without any report to show
						if(reportList.length() > 0) {
							reportGroupObject.put("NAME", groupName);
							reportGroupObject.put("LIST", reportList);
							reportGroupList.put(reportGroupObject);
						}
					}
					// A category whose reports were all filtered still gets an entry with an empty
					// LIST, because only a completely empty query result skips it.
					categoryObject.put("LIST", reportGroupList);
					resultArray.put(categoryObject);
				}

			}
		}

		return resultArray;
	}

	/**
	 * Maps every FwReports id, as a string key, to its client route with no user or visibility
	 * filter; report 42 gives the entry 42 -> #/adsfreports/42.
	 */
	public static JSONObject getReportsURLForLog360() throws DataAccessException, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

		JSONObject reportIdVsUrl = new JSONObject();
		if(!dataObject.isEmpty()) {
			Iterator<?> reportsIt = dataObject.getRows("FwReports");
			while(reportsIt.hasNext()) {
				Row reportRow = (Row) reportsIt.next();
				Object reportId = reportRow.get("REPORT_ID");
				reportIdVsUrl.put(String.valueOf(reportId), "#/adsfreports/" + reportId);
			}
		}
		return reportIdVsUrl;
	}

	public static Long getModuleIDforCatgoryID(long catogoryID) throws DataAccessException {

		DataObject doo = PersistenceDBUtil.getPersistence().get("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), catogoryID, QueryConstants.EQUAL));

		return (Long)doo.getFirstValue("FwReportsCategories", "MODULE_ID");
	}

	/**
	 * Stores the id boxed as a Long under LAST_VIEWED_REPORT, which is the type
	 * getReportIdFromSession casts it back to.
	 */
	public static void setReportIdInSession(HttpSession session, long reportId) {
		session.setAttribute("LAST_VIEWED_REPORT", reportId);
	}

	/**
	 * Returns null when no report id was stored in this session.
	 */
	public static Long getReportIdFromSession(HttpSession session) {
		return (Long) session.getAttribute("LAST_VIEWED_REPORT");
	}

	/**
	 * Looks up the promotion mapped to the request's CATEGORY_ID and returns what that promotion's
	 * adapter produces from an object holding PROMOTION_ID; with no mapping it returns an empty
	 * object. A missing or non-numeric CATEGORY_ID makes Long.valueOf throw NumberFormatException.
	 */
	public static JSONObject getPromotions(JSONObject promotionDetails) throws Exception {

		Long categoryID = Long.valueOf(promotionDetails.optString("CATEGORY_ID", null));
		DataObject reportGroupDataObject = PersistenceDBUtil.getPersistence().get("FwCategoriesToPromotionMapping",
				new Criteria(new Column("FwCategoriesToPromotionMapping", "MAPPING_CRITERIA"), categoryID,
						QueryConstants.EQUAL));
		JSONObject promotionResult = new JSONObject();
		if (!reportGroupDataObject.isEmpty()) {
			// If several mapping rows match the category, only one row is used.
			Row row = reportGroupDataObject.getRow("FwCategoriesToPromotionMapping");
			Long promotionId = (Long) row.get("PROMOTION_ID");
			promotionResult.put("PROMOTION_ID", promotionId);

			DefaultPromotionAdapter promotionAdapter = DefaultPromotionImpl.getInstance(promotionId);
			return promotionAdapter.getPromotionDetails(promotionResult);
		}

		return promotionResult;
	}

	/**
	 * Sets host ids and their distinct app ids on the report, taken from the request's
	 * deviceCriteria or, without one, from the devices saved for the report id, both narrowed to
	 * what the user's access map allows. A saved selection with IS_AVAILABLE false, or any source
	 * that yields no host id, leaves the report unchanged.
	 */
	public static void addDeviceFilter(JSONObject filter, ELAReports reports) throws Exception {
		Set<Long> hostIds = new HashSet<Long>();
		// GROUPID holds allowed group ids as strings and HOSTID allowed host ids;
		// getHostIdsFromCriteria reads a null group collection as no group restriction and a null
		// host collection as no hosts allowed.
		Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(reports.getUserID());
		Collection<?> allowedGroups = accessMap.get("GROUPID");
		Collection<?> allowedHosts = accessMap.get("HOSTID");

		if (filter != null && filter.has("deviceCriteria")) {
			JSONObject devices = filter.getJSONObject("deviceCriteria");
			hostIds = getHostIdsFromCriteria(devices, allowedGroups, allowedHosts);
		} else {
			JSONObject devices = ReportsDeviceHandler.getSelectedDevices(reports.getReportId(),
					filter == null ? null : filter.optJSONArray("ALLOWED_GROUPS"));
			if (devices.getBoolean("IS_AVAILABLE")) {
				hostIds = getHostIdsFromCriteria(devices, allowedGroups, allowedHosts);
			}
		}
		if (!hostIds.isEmpty()) {
			reports.setHostIds(hostIds);
			reports.setAppIds(LaUtil.getDistinctAppIDsFor(hostIds));
		}
	}

	/**
	 * Resolves a device selection to host ids: selected groups the user may use are expanded to
	 * their device ids, and individually selected hosts are added when allowed. Both the
	 * SELECTED_* and the selected* key spellings are accepted, the upper-case key first.
	 */
	private static Set<Long> getHostIdsFromCriteria(JSONObject devices, Collection<?> allowedGroups, Collection<?> allowedHosts)
			throws DataAccessException {
		Set<Long> hostIds = new HashSet<Long>();

		JSONArray selectedGroups = new JSONArray();
		JSONArray selectedGroupArray = devices.optJSONArray("SELECTED_GROUPS");
		selectedGroups = selectedGroupArray == null ? devices.optJSONArray("selectedGroups") : selectedGroupArray;

		if (selectedGroups.length() > 0) {

			// Walks backwards so remove(i) never shifts entries not yet checked. With allowed
			// groups 3 and 5 and a selection of 3, 4, 5, index 1 (group 4) is removed and 3, 5
			// remain.
			for (int i = selectedGroups.length() - 1; i >= 0; i--) {
				// Allowed group ids are strings, so each selected id is converted with
				// String.valueOf before contains.
				if (allowedGroups != null && !allowedGroups.contains(String.valueOf(selectedGroups.optLong(i)))) {
					selectedGroups.remove(i);
				}
			}
			if (selectedGroups.length() > 0) {
				// The expanded set replaces the empty initial set; hosts from selected elements
				// are then added into it.
				hostIds = Arrays.stream(DeviceGroupUtil.collectDeviceIDList(selectedGroups))
						.collect(Collectors.toSet());
			}
		}

		JSONArray selectedElementsArray = devices.optJSONArray("SELECTED_ELEMENTS");
		JSONArray selectedElements = selectedElementsArray == null ? devices.optJSONArray("selectedElements")
				: selectedElementsArray;
		// With allowedHosts null no selected host is added; with allowedGroups null and an empty
		// allowedHosts every selected host is added; in any other case only hosts contained in
		// allowedHosts are kept.
		for (int i = 0; i < selectedElements.length(); i++) {

			Long selectedElement = selectedElements.getLong(i);
			//a selected host is taken when it is in the allowed hosts, or when neither groups nor hosts are restricted
			if (allowedHosts != null
					&& ((allowedGroups == null && allowedHosts.size() == 0) || allowedHosts.contains(selectedElement))) {
				hostIds.add(selectedElement);
			}
		}
		return hostIds;
	}

	/**
	 * When the filter carries filterCriteria, converts it with ReportsQueryBuilder using the
	 * report's Windows flag and appends the result with AND; otherwise the report is untouched.
	 */
	public static void addCriteriaFilter(JSONObject filter, ELAReports reports) throws JSONException {

		if (filter != null && filter.has("filterCriteria")) {
			JSONObject criteriaJSON = filter.getJSONObject("filterCriteria");
			reports.addCriteria(" AND ",
					ReportsQueryBuilder.convertReportJSONToCriteria(criteriaJSON, reports.isWindows()));
		}
	}
	
	/**
	 * Ids of every report flagged IS_ADREPORT, which getADReportsCriteria turns into an exclusion
	 * list.
	 */
	public static ArrayList<Long> getADReportIds() throws DataAccessException{

		ArrayList<Long> adReportIds = new ArrayList<Long>();
		Criteria crit = new Criteria(Column.getColumn("FwReportsVsEla", "IS_ADREPORT"), Boolean.TRUE, QueryConstants.EQUAL);
		Iterator<?> it = PersistenceDBUtil.getPersistence().get("FwReportsVsEla", crit).getRows("FwReportsVsEla");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			adReportIds.add((Long)row.get("REPORT_ID"));
		}
		
		return adReportIds;
	}

	/**
	 * Uses a comma as the separator.
	 */
	public static String getTimeFilterString(int timeFilter) {
		return getTimeFilterString(timeFilter, ",");
	}
	
	/**
	 * Joins the department work-hour list (1) or non-work-hour list (2) with the separator, so
	 * hours 9, 10 and 11 with a comma give 9,10,11; any other filter value returns null.
	 */
	public static String getTimeFilterString(int timeFilter, String separator) {

		switch(timeFilter) {
		case 1: // work hours
			return StringUtils.join(DepartmentUtil.getWorkHourList(), separator );
		case 2: // non-work hours
			return StringUtils.join(DepartmentUtil.getNonWorkHourList(), separator);
		default:
			return null;
		}
	}

	/**
	 * Returns the client's raw offset minus the server's, in milliseconds, with daylight saving
	 * ignored because getRawOffset is used. A server at UTC and a client at UTC+05:30 give
	 * 19800000 - 0 = 19800000; equal offsets give 0.
	 */
	public static int getTimeZoneoffset(ELAReports reports) {

		int serverTimeZoneOffSet = TimeZone.getDefault().getRawOffset();

		int clientTimeZoneOffSet = reports.getTimeZone().getRawOffset();

		return (serverTimeZoneOffSet == clientTimeZoneOffSet) ? 0 : (clientTimeZoneOffSet - serverTimeZoneOffSet);
	}

	/**
	 * Maps the MESSAGE key to MSGFIELD and returns every other key unchanged; a null key throws
	 * NullPointerException from equals.
	 */
	public static String getFieldName(String fieldKey) {
		String fieldName = fieldKey;

		if (fieldKey.equals("MESSAGE")) {
			fieldName = "MSGFIELD";
		}

		return fieldName;
	}


	/**
	 * Returns the configuration for the device picker: the data endpoint, the operation names for
	 * groups, devices and display names, checkbox selection starting with no devices or groups
	 * chosen, and the label and empty-selection message keys. A new object is built on every call,
	 * so callers may change it freely.
	 */
	public static JSONObject getGroupElementData() throws Exception {

		//Element Properties
		JSONObject groupElementData = new JSONObject();
		groupElementData.put("URL","/ReportDeviceData");

		JSONObject groupElementDataOperations = new JSONObject();
		groupElementDataOperations.put("GET_ELEMENTS_GROUP", "GET_DEVICE_GROUPS");
		groupElementDataOperations.put("GET_ELEMENTS", "GET_DEVICES");
		groupElementDataOperations.put("GET_ELEMENTS_DISPLAY_NAME", "GET_DEVICES_DISPLAY_NAME");

		groupElementData.put("OPERATIONS", groupElementDataOperations);


		JSONObject groupElementProperties = new JSONObject();
		groupElementProperties.put("type", "checkbox");
		groupElementProperties.put("showSuggestion", false);

		//Selected Element Properties
		JSONObject selectedElement = new JSONObject();
		selectedElement.put("isAS400", false);
		selectedElement.put("isFim", false);
		selectedElement.put("selectedElements", new JSONArray());
		selectedElement.put("selectedGroups", new JSONArray());
		groupElementProperties.put("selectedElement", selectedElement);
		groupElementProperties.put("selectedGroup", new JSONObject());
		groupElementProperties.put("saveSelectedElement", "saveSelectedElement");
		JSONObject ajax = new JSONObject();
		ajax.put("addCsrf", true);
		ajax.put("url",new JSONObject().put("groupElementApi", "/ReportDeviceData"));
		groupElementProperties.put("ajax", ajax);

		groupElementData.put("PROPERTIES", groupElementProperties);

		//Element data
		groupElementData.put("LABEL", "ember_selected_device");
		groupElementData.put("NO_ELEMENT_SELECTED_MESSAGE", "ads.reports.error.select_atleast_one_device");

		return groupElementData;
	}

	/**
	 * Returns the COMPLIANCE_REPORT_REDIRECTION value of the report's FwReportsVsEla row, or null
	 * when there is no row or the column is empty.
	 */
	public static String getComplianceURL(Long reportID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsEla"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("FwReportsVsEla", "REPORT_ID"), reportID, QueryConstants.EQUAL);
		query.setCriteria(crit);

		String url = null;
		Row row = PersistenceDBUtil.getPersistence().get(query).getRow("FwReportsVsEla");
		if (row != null) {
			url = (String) row.get("COMPLIANCE_REPORT_REDIRECTION");
		}
		return url;
	}


	/**
	 * True when the user's mapping row for the report is flagged IS_OWNER.
	 */
	public static boolean isReportOwner(Long reportID, Long userId) throws DataAccessException {

		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
		query.setCriteria((new Criteria(new Column("FwReportsVsUsers", "REPORT_ID"), reportID, QueryConstants.EQUAL))
				.and(new Criteria(new Column("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL))
				.and(new Criteria(new Column("FwReportsVsUsers", "IS_OWNER"), true, QueryConstants.EQUAL)));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject doo = PersistenceDBUtil.getPersistence().get(query);
		return !doo.isEmpty() && doo.size("FwReportsVsUsers") > 0;
	}

	/**
	 * Checks that every given report is a custom, non-predefined report mapped to the user and,
	 * for non-administrators, owned by them. Matching mapping rows are counted, and the result is
	 * true only when the count equals the number of ids passed, so a single failing id makes the
	 * whole call false.
	 */
	public static boolean isValidAction(Long userId, Long... reportID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
		query.addJoin(new Join("FwReportsVsUsers", "FwReports", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN));
		Criteria criteria = ((new Criteria(new Column("FwReportsVsUsers", "REPORT_ID"), reportID, QueryConstants.IN)).and(new Criteria(new Column("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL)));
		if(!TechnicianUtil.isAdministrator(userId)) {
			criteria = criteria.and(new Criteria(new Column("FwReportsVsUsers", "IS_OWNER"), true, QueryConstants.EQUAL));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("FwReports", "IS_PREDEFINED"), false, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REPORT_ID"));
		Long count = DBUtil.getCount(query);
		return count.longValue() == reportID.length;
	}
	
	/**
	 * True when any mapping row exists for the user and report, enabled or not; isReportEnabled
	 * additionally requires IS_ENABLED.
	 */
	public static boolean hasReportAccess(long userId,long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(new Column("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL)
							.and(new Criteria(new Column("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL)));
		return !PersistenceDBUtil.getPersistence().get(query).isEmpty();
	}

	/**
	 * Picks a default report for a request: with a non-empty LOGTYPE, from the first visible
	 * category mapped to that log type, otherwise from the module named by MODULE. Returns -1 when
	 * no category or module matches, and 0 when one matches but getReportIdFromId finds no report
	 * in it.
	 */
	public static Long getReportID(JSONObject reqJsonObject) throws DataAccessException, JSONException {

		String logType = reqJsonObject.optString("LOGTYPE");
		String module = reqJsonObject.optString("MODULE");
		Long reportId = -1L;

		// optString returns an empty string for a missing key, so the isEmpty test is what routes
		// requests without LOGTYPE to the module branch.
		if (logType != null && !logType.isEmpty()) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategoriesToDeviceTypeMapping"));
			Join join1 = new Join(Table.getTable("FwReportsCategoriesToDeviceTypeMapping"),
					Table.getTable("FwReportsCategories"), new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" },
					Join.LEFT_JOIN);
			query.addJoin(join1);
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit1 = new Criteria(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE"), logType,
					QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, QueryConstants.EQUAL);
			Criteria crit = crit1.and(crit2);
			query.setCriteria(crit);
			DataObject doo = PersistenceDBUtil.getPersistence().get(query);

			if (!doo.isEmpty()) {
				// If the log type maps to several visible categories, only the first category is
				// used.
				Long categoryID = (Long) doo.getFirstValue("FwReportsCategories", "CATEGORY_ID");
				reportId = getReportIdFromId(categoryID, false);
			}

		} else {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
			query.addSelectColumn(Column.getColumn("FwReportsModules", "*"));
			Criteria crit = new Criteria(Column.getColumn("FwReportsModules", "MODULE_NAME"), module, QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject doo = PersistenceDBUtil.getPersistence().get(query);

			if (!doo.isEmpty()) {
				Long moduleId = (Long) doo.getFirstValue("FwReportsModules", "MODULE_ID");
				reportId = getReportIdFromId(moduleId, true);
			}
		}

		return reportId;
	}

	/**
	 * Returns the first report by ascending report PRIORITY among visible reports in predefined
	 * groups of the given module (moduleID true) or category (moduleID false), or 0 if there is
	 * none.
	 */
	private static Long getReportIdFromId(Long idValue, boolean moduleID) throws DataAccessException, JSONException {

		Long reportId = 0L;

		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		Join join1 = new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsGroups"),
				new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN);
		Join join2 = new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReports"),
				new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.LEFT_JOIN);
		query.addJoin(join1);
		query.addJoin(join2);
		query.addSelectColumn(Column.getColumn("FwReportsGroups", "*"));
		query.addSelectColumn(Column.getColumn("FwReports", "*"));

		SortColumn sort = new SortColumn("FwReportsGroups", "PRIORITY", true);
		query.addSortColumn(sort);

		Criteria crit1;

		if (moduleID) {
			crit1 = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), idValue, QueryConstants.EQUAL);
		} else {
			crit1 = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), idValue, QueryConstants.EQUAL);
		}

		Criteria crit2 = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), true, QueryConstants.EQUAL);
		Criteria crit3 = new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, QueryConstants.EQUAL);
		Criteria crit = crit1.and(crit2).and(crit3);

		query.setCriteria(crit);
		DataObject doo = PersistenceDBUtil.getPersistence().get(query);

		// This in-memory sort orders all fetched reports by their own PRIORITY across groups, so
		// the group PRIORITY sort in the query does not decide which report is picked.
		doo.sortRows("FwReports", new SortColumn[] { new SortColumn("FwReports", "PRIORITY", true) });

		if (!doo.isEmpty() && doo.containsTable("FwReports")) {
			reportId = (Long) doo.getFirstValue("FwReports", "REPORT_ID");
		}

		return reportId;
	}

	/**
	 * Returns the options array that LogtypeFieldUtil resolves for the field, or null when its
	 * result has no options array.
	 */
	public static JSONArray getFieldValue(String fieldName, DataObject dataObject) throws Exception {
		JSONObject fieldtypeOption = LogtypeFieldUtil.getFieldTypeAndOptions(dataObject, fieldName);
		return fieldtypeOption.optJSONArray("options");
	}

	/**
	 * Returns the id of the first group named grpName, predefined or custom, or -1 when none
	 * exists.
	 */
	public static long getGroupId(String grpName) throws DataAccessException {
		DataObject dobj = PersistenceDBUtil.getPersistence().get("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), grpName, QueryConstants.EQUAL));
		if (dobj != null && !dobj.isEmpty()) {
			return (long) dobj.getFirstValue("FwReportsGroups", "GROUP_ID");
		}
		return -1;
	}

	/**
	 * Inner-joins the group and report user-mapping tables onto a query that already includes
	 * FwReportsGroups and FwReports, keeping only visible groups and reports whose mappings for
	 * userId are enabled, sorted by the user's group PRIORITY and then report PRIORITY. Criteria
	 * already on the query is ANDed in, but a later setCriteria by the caller would replace this
	 * filter.
	 */
	public static void addReportsUserCriteria(SelectQuery selectQuery, long userId) {
		selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsGroupsVsUsers", "PRIORITY"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsUsers", "PRIORITY"), true));
		Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), Long.valueOf(userId), QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), Long.valueOf(userId), QueryConstants.EQUAL));
		Criteria existingCrit = selectQuery.getCriteria();
		if (existingCrit != null)
			selectQuery.setCriteria(crit.and(existingCrit));
		else {
			selectQuery.setCriteria(crit);
		}
	}
	
	/**
	 * Returns a NOT IN criteria over all IS_ADREPORT report ids, or null when
	 * IS_SERVERREPORTS_SHOW is true or no such report exists. An unset property parses as false,
	 * so these reports are excluded by default.
	 */
	public static Criteria getADReportsCriteria() throws DataAccessException {
		Criteria cri = null;
		if (!Boolean.parseBoolean(System.getProperty("IS_SERVERREPORTS_SHOW"))) {
			ArrayList<Long> adReportIds = getADReportIds();
			if (adReportIds.size() > 0) {
				cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), adReportIds.toArray(new Long[0]),
						QueryConstants.NOT_IN);
			}
		}
		return cri;
	}
	
	/**
	 * Restricts a query on FwReportsCategories to visible categories whose mapping for userId is
	 * enabled, sorted by that user's category PRIORITY, ANDed with any criteria already set.
	 */
	public static void addReportCategoryUserCriteria(SelectQuery query, Long userId) {
		query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.INNER_JOIN));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategoriesVsUsers", "PRIORITY"), true));
		Criteria crit = new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		Criteria existingCrit = query.getCriteria();
		if(existingCrit != null) {
			query.setCriteria(crit.and(existingCrit));
		}
		else {
			query.setCriteria(crit);
		}
	}

	private static DataObject getUserReportMappingDO(Criteria criteria) throws DataAccessException {
		return PersistenceDBUtil.getPersistence().get("FwReportsVsUsers", criteria);
	}

	private static Criteria getUserReportMappingCriteria(Long reportId, Long userId) {
		Criteria userMappingCriteria = (new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		return userMappingCriteria;
	}

	/**
	 * True when the user has no enabled mapping row for the report, covering both a missing row
	 * and a row with IS_ENABLED false.
	 */
	public static boolean isReportNotDelegated(Long reportId, Long userId) throws DataAccessException {
		Criteria reportCriteria = getUserReportMappingCriteria(reportId, userId);
		reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), true, QueryConstants.EQUAL));
		DataObject dataObject = getUserReportMappingDO(reportCriteria);
		return dataObject.isEmpty();
	}
	
	/**
	 * True when the user may create and manage custom reports under either the full or the guest
	 * variant of the permission.
	 */
	public static boolean isUserhasManageReportAccess(Long userId) throws DataAccessException, BaseStatusCode {
		UserAccessResource accessResource = UserAccessResource.getUserAccessResource((userId));
		return (accessResource.isValidAction("CREATE_MANAGE_CUSTOM_REPORT") || accessResource.isValidAction("CREATE_MANAGE_CUSTOM_REPORT_FOR_GUEST"));
	}

	/**
	 * Any exception while loading the user's access resource is printed and treated as no access.
	 */
	public static boolean hasReportViewAccess(Long userId) {
		try {
			return hasReportViewAccess(UserAccessResource.getUserAccessResource((userId)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Either the full or the guest view permission grants access; an exception from the check also
	 * yields false.
	 */
	public static boolean hasReportViewAccess(UserAccessResource accessResource) {
		try {
			return (accessResource.isValidAction("VIEW_REPORTS") || accessResource.isValidAction("VIEW_REPORTS_FOR_GUEST"));
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the stored REPORT_NAME without translation, or null when the report id is unknown;
	 * reads through DBHandler's persistence object rather than PersistenceDBUtil.
	 */
	public static String getReportNameWithoutI18N(final Long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReports","REPORT_ID"), reportId, QueryConstants.EQUAL));

		DataObject dobj= DBHandler.getPersistenceObject().get(query);

		if (!dobj.isEmpty()) {
			final Row row = dobj.getFirstRow("FwReports");

			final String reportName = (String) row.get("REPORT_NAME");
			return reportName;
		}
		return null;
	}
	
	/**
	 * Returns the map of ADS report id vs ELA report id
	 * @throws DataAccessException
	 */
	public static Map<Object,Object> getADSToELAReportId() throws DataAccessException, SQLException, QueryConstructionException  {
		
		// Keys are FwReports REPORT_ID and values EventLogReports IMPID, both read as Long from
		// each row of getELAtoADSReportSQ; a later row with the same REPORT_ID replaces the
		// earlier value.
		Map<Object,Object> elaToADSReportId = new HashMap<>();

		SelectQuery selectQuery = getELAtoADSReportSQ();
		
		RelationalAPI relApi = RelationalAPI.getInstance();
		// The finally block closes the connection, and try-with-resources closes the DataSet
		// before that block runs, so results are released before their connection.
		Connection conn=relApi.getConnection();
		try (DataSet ds = relApi.executeQuery(selectQuery, conn)) {
			
			while (ds.next()) {
				elaToADSReportId.put(ds.getAsLong("REPORT_ID"), ds.getAsLong("IMPID") );
			}
		} finally {
			if(conn!=null) {
				conn.close();
			}
		}
		return elaToADSReportId;
	}
	
	/**
	 * DB query to get all reportId's which are mapped between ELA and ADS DB
	 * @throws DataAccessException
	 */
	public static SelectQuery getELAtoADSReportSQ() throws DataAccessException {
		
		//Category, group and report tables of ADS and of ELA, in the same order.
		List<String> adsTableList = Arrays.asList("FwReportsCategories","FwReportsGroups","FwReports");
		List<String> elaTableList = Arrays.asList("ReportsFormats","EventLogReportGroups","EventLogReports");
		
		/*
		 * Name columns used to match the ELA tables with the ADS tables.
		 * The First Element must be ELA and Second Element must be ADS.
		 */
		List<String[]> tableJoinColumns = new ArrayList<>();
		tableJoinColumns.add(new String[]{"NAME","CATEGORY_NAME"});
		tableJoinColumns.add(new String[]{"IMP_GROUP_NAME","GROUP_NAME"});
		tableJoinColumns.add(new String[]{"IMP_REPORTNAME","REPORT_NAME"});

		
		// Rows chain the ELA format to its groups (inner join) and reports (left join), then match
		// the ADS category by name, the ADS group by category id plus group name, and the ADS
		// report by group id plus report name. The final left join keeps a matched group even when
		// no ADS report has the same name, leaving REPORT_ID null in that row.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportsFormats"));
		
		selectQuery.addJoin(new Join("ReportsFormats", "EventLogReportGroups",new String[]{"FORMAT_ID"},new String[]{"FORMAT_ID"},Join.INNER_JOIN));
		
		selectQuery.addJoin(new Join("EventLogReportGroups", "EventLogReports",new String[]{"IMPGROUPID"},new String[]{"IMPGROUPID"},Join.LEFT_JOIN));
		
		//Join between ReportsFormats and its ads Table - Here join upon name
		selectQuery.addJoin(new Join(elaTableList.get(0),adsTableList.get(0),new String[]{tableJoinColumns.get(0)[0]},new String[]{tableJoinColumns.get(0)[1]},Join.INNER_JOIN));

		//Join between ELA and its ads Table - Here join upon name
		Criteria adsJoinCrit1 = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"),Column.getColumn("FwReportsGroups", "CATEGORY_ID"), QueryConstants.EQUAL);
		// The group match needs both the category link and the ELA group name, so a same-named
		// group under another category is not paired.
		adsJoinCrit1 = adsJoinCrit1.and((new Criteria(Column.getColumn("EventLogReportGroups", "IMP_GROUP_NAME"),Column.getColumn("FwReportsGroups", "GROUP_NAME"), QueryConstants.EQUAL)));
		selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsGroups",adsJoinCrit1,Join.INNER_JOIN));

		Criteria adsJoinCrit2 = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"),Column.getColumn("FwReports", "GROUP_ID"), QueryConstants.EQUAL);
		// Likewise, the report must belong to the matched group and share the ELA report name.
		adsJoinCrit2 = adsJoinCrit2.and((new Criteria(Column.getColumn("EventLogReports", "IMP_REPORTNAME"),Column.getColumn("FwReports", "REPORT_NAME"), QueryConstants.EQUAL)));
		selectQuery.addJoin(new Join("FwReportsGroups", "FwReports",adsJoinCrit2,Join.LEFT_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("ReportsFormats","FORMAT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories","CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EventLogReportGroups","IMPGROUPID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups","GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EventLogReports","IMPID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReports","REPORT_ID"));
		
		return selectQuery;
	}
	/**
	 * True only when the user's mapping for the report exists and is enabled.
	 */
	public static boolean isReportEnabled(long userId,long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(new Column("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL)
							.and(new Criteria(new Column("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL))
							.and(new Criteria(new Column("FwReportsVsUsers", "IS_ENABLED"), true, QueryConstants.EQUAL)));
		return !PersistenceDBUtil.getPersistence().get(query).isEmpty();
	}
	
	/**
	 * Maps a report format name to the permission needed to add that kind of source and checks it
	 * for the user; unknown formats give false. A null format makes the string switch throw
	 * NullPointerException, which the catch logs as a warning and turns into false, as it does for
	 * any failure to load the user's access.
	 */
	public static boolean hasAddAccess(String reportFormat, Long userId) {
		
		boolean hasAddAccess = false;

		try {
			UserAccessResource accessResource = UserAccessResource.getUserAccessResource(userId);
			switch (reportFormat) {

			case "Windows":
			case "Hyper-V":
			case "WKS":
				hasAddAccess = accessResource.isValidAction("WINDOWS_DEVICES");
				break;

			case "MSSQL":
				hasAddAccess = accessResource.isValidAction("SQL_SERVERS");
				break;
				
			case "mysql_logs":
				hasAddAccess = accessResource.isValidAction("MYSQL_SERVERS");
				break;

			case "FIM":
			case "Windows_FIM":
			case "Linux_FIM":
				hasAddAccess = accessResource.isValidAction("FIM_CONFIG");
				break;

			case "Unix":
			case "Barracuda Device":
			case "CheckPoint Device":
			case "Cisco Device":
			case "F5 Device":
			case "FirePower Device":
			case "Fortinet Device":
			case "H3C Device":
			case "HP Device":
			case "Huawei Device":
			case "Juniper Device":
			case "Meraki Device":
			case "NetScreen Device":
			case "PaloAlto Device":
			case "SonicWall Device":
			case "Sophos Device":
			case "pfSense Device":
			case "WatchGuard Device":
			case "Stormshield Device":
			case "ForcePoint Device":
			case "Dell Device":
			case "Topsec Device":
			case "Sangfor Device":
			case "Arista Device":
				hasAddAccess = accessResource.isValidAction("SYSLOG_DEVICES");
				break;

				
			case "Terminal":
			case "Sysmon":
			case "PrintServer":
			case "Oracle":
				hasAddAccess = accessResource.isValidAction("OTHER_APPS");
				break;

			case "AWS":
			case "SALESFORCE":
				hasAddAccess = accessResource.isValidAction("CLOUD_ACCOUNTS");
				break;

			case "vCenter":
				hasAddAccess = accessResource.isValidAction("VM_MANAGEMENT");
				break;

			case "SNMP Trap":
				hasAddAccess = accessResource.isValidAction("LISTENER_PORTS");
				break;

			case "OpenVas":
			case "Nessus":
			case "Nexpose":
			case "Qualys":
			case "NMAP":
				hasAddAccess = accessResource.isValidAction("VULNERABILITY_APPS");
				break;

			case "ADMP":
			case "ADSSP":
			case "ADAP":
			case "OPM":
			case "UEM" :
				hasAddAccess = accessResource.isValidAction("ME_APPS");
				break;

			case "Hypervisor" :
			case "IBM AS/400":
				hasAddAccess = accessResource.isValidAction("OTHER_DEVICES");
				break;
				
			case "sap_erp_audit_logs":
				hasAddAccess = accessResource.isValidAction("MANAGE_LOG_IMPORTS");
				break;
				
			case "iis_w3cftp":
			case "iis_w3cweb":
				// IIS formats need IIS_SERVERS on a Windows server and the log-import permission
				// on any other.
				if (ServerDetailsBean.getInstance().isWindows()) {
					hasAddAccess = accessResource.isValidAction("IIS_SERVERS");
				} else  {
					hasAddAccess = accessResource.isValidAction("MANAGE_LOG_IMPORTS");
				}
				break;
				
			case "apache_logs":
			case "db2_logs":
			case "pgsql_logs":
			case "dhcp_linux":
			case "dhcp_windows":
				hasAddAccess = accessResource.isValidAction("MANAGE_LOG_IMPORTS");
				break;
				
			case "CEF Format":
			case "Trend Micro":
			case "FireEye":
			case "Symantec":
			case "SYMANTEC_DLP":
			case "Malwarebytes":
			case "McAfee":
				hasAddAccess = accessResource.isValidAction("SECURITY_APPS");
				break;

			default:
				break;
			}
		}
		catch(Exception e){
			Logger.getLogger(ELAReportsUtil.class.getName()).log(Level.WARNING, "Unable to get access detail for {0} {1}",
					new Object[] { userId, reportFormat });
		}
		return hasAddAccess;
	}
	
	/**
	 * True when the report's category name is one of mitreReportsFormatsKeys; a
	 * DataAccessException is printed and, like a null category name, yields false.
	 */
	public static boolean isreportIDMitreReport(Long reportID) {
		String categoryName = null;
		try {
			categoryName = ReportsUtil.getCategoryName(ReportsUtil.getCategoryId(reportID));
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		if(categoryName != null) {
			if(mitreReportsFormatsKeys.contains(categoryName)) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * For a country listed in countryVsCategoryMap, sets IS_ENABLED true on its visible
	 * FwReportsCategories rows whose names are in that country's list. Nothing happens when the
	 * country is null or unlisted, and repeated calls leave the same state.
	 */
	public static void localeBasedReportsChanges() throws DataAccessException {
		String countryName = LocaleBasedComplianceHandler.getCountryName();
		if(countryName!=null) {
			if(countryVsCategoryMap.containsKey(countryName)) {
				UpdateQuery updateQuery=new UpdateQueryImpl("FwReportsCategories");
				updateQuery.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"),true, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"),countryVsCategoryMap.get(countryName), QueryConstants.IN)));
				updateQuery.setUpdateColumn("IS_ENABLED", true);
				PersistenceDBUtil.getPersistence().update(updateQuery);
			}
		}
	}
}
