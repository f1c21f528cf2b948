/*
 * Serves the rule screens over HTTP: each public handler parses the JSON text in the DATA_OBJECT
 * request parameter, reads or writes the RARules and RATempKeywordSet tables through the
 * persistence layer or DLPRulesUtil, and writes a JSON reply through JsonResponse. Table listings
 * combine stored table configuration from FrameworkTableUtil with client search, sort, paging and
 * tag-filter data before fetching a page of rules. Adding and deleting rules write an
 * internal-audit entry for both success and failure. One shared instance is handed out by
 * getInstance, and the handlers keep no per-request state in fields.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.tags.RaTagManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.dlp.DLPRulesUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DLPRulesHandler {
	private static Logger logger = Logger.getLogger(DLPRulesHandler.class.getName());

	/**
	 * Declared volatile so that the double-checked locking in getInstance cannot let another
	 * thread see a reference to an object whose construction has not finished.
	 */
	private static volatile DLPRulesHandler instance = null;

	/**
	 * The outer null check skips locking once the instance exists; the inner check, made while
	 * holding the class lock, stops two threads that both saw null from each creating their own
	 * instance.
	 */
	public static DLPRulesHandler getInstance() {
		if (instance == null) {
			synchronized (DLPRulesHandler.class) {
				if (instance == null) {
					instance = new DLPRulesHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain the handler.
	 */
	private DLPRulesHandler() {
	}

	/**
	 * Sends the details of an existing rule, or the default values for a new
	 * rule when no RULE_ID is given.
	 */
	public void getRuleDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Malformed JSON text makes this constructor throw a JSONException, which leaves the
		// method before any response is written.
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		Map<Object, Object> resultMap = null;
		Long ruleID = null;
		// Whether RULE_ID is present, not its value, chooses between loading a stored rule and
		// returning blank defaults; a value that cannot be read as a number makes getLong throw.
		if (jsonData.has("RULE_ID")) {
			ruleID = jsonData.getLong("RULE_ID");
			resultMap = DLPRulesUtil.getRuleDetails(ruleID);
		} else {
			resultMap = this.getNewRuleDetails(jsonData);
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	/**
	 * Supplies the blank form for a new rule: empty name, ID and description, the match type
	 * preset to keywordsSet, and a regular expression of a single space.
	 */
	private HashMap<Object, Object> getNewRuleDetails(JSONObject jsonData) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		try {
			returnListMap.put("RULE_NAME", "");
			returnListMap.put("RULE_ID", "");
			returnListMap.put("DESCRIPTION", "");
			returnListMap.put("MATCH_TYPE", "keywordsSet");
			returnListMap.put("REGULAR_EXPRESSION", " ");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnListMap;
	}

	/**
	 * Adds a keyword to a temporary keyword set.
	 */
	public void addKeywordForRule(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		HashMap<Object, Object> resultMap = new HashMap<Object, Object>();

		// Both keys are required: getLong throws when KEYWORD_SET_ID is missing or not numeric,
		// and the cast throws ClassCastException when KEYWORD_VALUE holds a JSON number rather
		// than a string.
		Long keywordSetID = jsonData.getLong("KEYWORD_SET_ID");
		String keywordValue = (String) jsonData.get("KEYWORD_VALUE");

		// The new row is added to an empty data object, so the update call only has to persist
		// this one row.
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row tempRow = new Row("RATempKeywordSet");
		tempRow.set("KEYWORD_VALUE", keywordValue);
		tempRow.set("KEYWORD_SET_ID", keywordSetID);
		dataObject.addRow(tempRow);

		CommonUtil.getPersistence().update(dataObject);

		HashMap<Object, Object> ruleDetailsMap = this.getNewRuleDetails(jsonData);

		resultMap.put("KEYWORDS_TABLE", ruleDetailsMap.get("KEYWORDS_TABLE"));

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	private Long getKeywordSetID() throws Exception {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row tempRow = new Row("RATempKeywordSet");
			tempRow.set("KEYWORD_VALUE", "");
			dataObject.addRow(tempRow);

			CommonUtil.getPersistence().update(dataObject);

			return (Long) tempRow.get("KEYWORD_SET_ID");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Lists the keyword rows stored under one temporary keyword set. A null keywordSetID returns
	 * an empty list without querying, and any exception is printed and the rows collected so far
	 * are returned.
	 */
	public static ArrayList<HashMap<String, Object>> getKeywordsList(Long ruleID, Long keywordSetID, int start,
			int limit) {
		ArrayList ret = new ArrayList();

		try {
			if(keywordSetID!=null) {
				
			Table baseTable = Table.getTable("RATempKeywordSet");
			SelectQuery sq = new SelectQueryImpl(baseTable);

			Criteria crit = new Criteria(Column.getColumn("RATempKeywordSet",
					"KEYWORD_SET_ID"), keywordSetID, 0);
			// The two conditions are joined with and, so a row must satisfy both the set-ID
			// condition and the condition on the empty keyword value.
			crit = crit.and(new Criteria(Column.getColumn("RATempKeywordSet",
					"KEYWORD_VALUE"), "", 1));
			sq.setCriteria(crit);
			// Selecting "*" makes each returned row carry KEYWORD_VALUE, which the loop reads.
			sq.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows("RATempKeywordSet");

			while (it.hasNext()) {
				HashMap<String, Object> p = new HashMap<String, Object>();
				Row r = (Row) it.next();
				String keywordValue = (String) r.get("KEYWORD_VALUE");
				// KEYWORD_ID holds the set ID rather than a per-row ID, so every entry in the
				// returned list has the same KEYWORD_ID.
				p.put("KEYWORD_ID", keywordSetID);
				p.put("KEYWORD_TYPE", "TempValue");
				p.put("KEYWORD_VALUE", keywordValue);
				ret.add(p);
			}

		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void loadCSVFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	private static Properties validateCSVHeader(Vector headerVector, AdventNetResourceBundle rb) throws Exception {
		Properties prop = new Properties();
		boolean header = false;
		boolean keyHeader = false;

		String[] keyLdapNames = { "samAccountName", "userPrincipalName", "distinguishedName", "DN", "cn", "name",
				"givenName", "sn", "displayName", "canonicalName", "profilePath", "scriptPath" };
		String keyLdapName = null;
		Vector attributeList = new Vector();

		for (int j = 0; j < headerVector.size(); j++) {
			String s = (String) headerVector.get(j);
			for (int i = 0; i < keyLdapNames.length; i++) {
				String s1 = keyLdapNames[i];
				if (s1.equalsIgnoreCase(s)) {
					header = true;
					if (i <= 5) {
						if (keyLdapName == null) {
							prop.put("keyPos", new Integer(attributeList.size()));
							keyLdapName = s;
						}
						keyHeader = true;
						attributeList.add(s);
					}
				}
			}
			if (s.equalsIgnoreCase("DN") || s.equalsIgnoreCase("distinguishedName"))
				prop.put("dnPos", j);
			else if (s.equalsIgnoreCase("cn") || s.equalsIgnoreCase("name"))
				prop.put("cnPos", j);
		}
		if (!header) {
			int dnPos = -1;
			for (int i = 0; i < headerVector.size(); i++) {
				String s = headerVector.get(i).toString().toLowerCase();
				if (s.indexOf("cn=") == 0 || s.indexOf("dc=") == 0)
					continue;
				prop.put("keyPos", i);
				keyLdapName = "distinguishedName";
				dnPos = i;
				prop.put("dnPos", i);
				break;
			}

			if (dnPos == -1) {
				throw new Exception(rb.getString(
						"admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
			}
		} else if (!keyHeader) {
			throw new Exception(rb.getString(
					"admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
		} else {
			prop.put("attributeList", attributeList);
		}
		prop.put("keyLdapName", keyLdapName);
		prop.put("header", String.valueOf(header));

		return prop;
	}

	public void getAllRulesTable(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Both listing handlers look up a table ID under a different unique-value key and share
		// getRulesTable, so they differ only in the stored configuration (columns, default sort,
		// actions) that ID points to.
		Object tableId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_3");
		this.getRulesTable(request, response, tableId);

	}

	public void getRulesTableForPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Object tableId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_10");
		this.getRulesTable(request, response, tableId);
	}

	/**
	 * Works in two modes: with RULE_ID in the request it replies with just that rule under
	 * RULE_DETAILS and returns early; otherwise it builds one page of the rule list with its
	 * column configuration, actions and navigation data.
	 */
	public void getRulesTable(HttpServletRequest request, HttpServletResponse response, Object tableID)

			throws Exception {

		// The table row supplies the default SORTCOLUMN and SORTORDER and the SELECTCOLUMN used
		// later; toString is called on each directly, so each must be set for this table ID.
		Row tableRow = FrameworkTableUtil.getTableInfo(tableID);

		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
		Long ruleID = null;

		if (jsonData.has("RULE_ID")) {
			ruleID = jsonData.getLong("RULE_ID");
		}

		// search
		Criteria searchCriteria = null;
		JSONObject searchData = null;
		if (jsonData.has("SEARCH_DATA")) {
			searchData = jsonData.getJSONObject("SEARCH_DATA");
			// Search criteria are built against the RARules table and later passed along to the
			// page query.
			searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "RARules");
			FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
		}

		// Sort
		String sortColumn = tableRow.get("SORTCOLUMN").toString();
		String sortOrder = tableRow.get("SORTORDER").toString();
		// Only ASC, in any letter case, gives ascending order by default; any other stored value
		// gives descending. SORT_DATA, when present, replaces both the column and the direction.
		Boolean isAscending = sortOrder.equalsIgnoreCase("ASC") ? true : false;
		if (jsonData.has("SORT_DATA")) {
			JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
			sortColumn = sortObject.get("column_value").toString();
			isAscending = sortObject.getBoolean("isAscSorted");
		}

		// total count of all rules
		int totalIncidentsCount = DLPRulesUtil.getAllRulesTableCount(null);
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		// Single-rule mode skips navigation, sorting and table configuration entirely.
		if (ruleID != null) {
			ArrayList<HashMap<String, Object>> rulesList = this.getAllRulesList(ruleID);
			returnListMap.put("RULE_DETAILS", rulesList);
			
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
			return;
		}

		else {

			JSONObject navigationObject = null;
			if (jsonData.has("navigationObject")) {
				navigationObject = jsonData.getJSONObject("navigationObject");
			}
			Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject,
					totalIncidentsCount);

			// The client's start_range_value and start_value replace whatever getNavigationInfo
			// put under those keys; without a navigationObject the page starts at 1 with a range
			// of 25.
			if (jsonData.has("navigationObject")) {
				JSONObject pageData = jsonData.getJSONObject("navigationObject");

				navigationProp.put("start_range_value", pageData.getInt("start_range_value"));
				navigationProp.put("start_value", pageData.getInt("start_value"));
			} else {
				navigationProp.put("start_range_value", 25);
				navigationProp.put("start_value", 1);
			}

			// The start values are read from navigationProp only after this call, so they reflect
			// the properties as this call leaves them.
			FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);

			// The casts unbox the stored Integer values; a value of another type under these keys
			// would make the cast throw ClassCastException.
			int startValue = (int) navigationProp.get("start_value");
			int pageRange = (int) navigationProp.get("start_range_value");

			Criteria tagFilterCriteria = null;
			JSONObject tagFilterData = null;
			if (jsonData.has("TAG_FILTER_DATA")) {
				tagFilterData = jsonData.getJSONObject("TAG_FILTER_DATA");
				// Either criteria argument can still be null here, when the request had no
				// TAG_FILTER_DATA or no SEARCH_DATA.
				tagFilterCriteria = DLPRulesUtil.getTagFilterCriteria(tagFilterData);
			}

			ArrayList<HashMap<String, Object>> rulesList = DLPRulesUtil.getAllRulesTableData(tagFilterCriteria, searchCriteria,
					sortColumn, isAscending, startValue, pageRange, navigationProp);
			int ruleListCount = rulesList.size();
			FrameworkTableUtil.getActionsMethodList(tableID);

			// The sort actually used is echoed back to the client, with the boolean flag turned
			// into ASC or DESC.
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				navigationProp.put("sort_column", sortObject.get("column_value").toString());
				navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
			}

			navigationProp.put("TABLE_NAME", "RulesList");

			

			// getConfiguredDataList shapes the fetched rows according to the table's column
			// configuration and its SELECTCOLUMN value.
			returnListMap.put("RULES_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList,
					rulesList, tableRow.get("SELECTCOLUMN").toString()));

			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);

			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));

			returnListMap.put("NavigationObject", navigationProp);
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

		}
	}

	/**
	 * With a ruleID the query joins RARulesKeywordSet on RULE_ID, filters to that rule and stops
	 * after the first RARules row, so the list holds at most one entry; with null it returns every
	 * rule without the join. Name, description and type are stored as resource-bundle keys and
	 * translated through the bundle.
	 */
	public static ArrayList<HashMap<String, Object>> getAllRulesList(Long ruleID) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Table baseTable = Table.getTable("RARules");
		Table joinTable = Table.getTable("RARulesKeywordSet");
		ArrayList ret = new ArrayList();
		try {
			Properties logonUserProps = null;
			SelectQuery sq = new SelectQueryImpl(baseTable);

			if (ruleID != null) {
				Join join = new Join(baseTable, joinTable, new String[] { "RULE_ID" },
						new String[] { "RULE_ID" }, 1);
				sq.addJoin(join);

				Criteria crit = new Criteria(
						Column.getColumn("RARules", "RULE_ID"), ruleID,
						0);
				sq.setCriteria(crit);
			}

			sq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows("RARules");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String ruleName = rb.getString(r.get("RULE_NAME").toString());
				long ruleId = (Long) r.get("RULE_ID");
				HashMap<String, Object> p = new HashMap<String, Object>();
				p.put("RULE_ID", ruleId);
				// A description or type key that the bundle returns as null is sent as an empty
				// string, so the client always receives a string.
				if (rb.getString(r.get("RULE_DESCRIPTION").toString()) != null) {
					p.put("RULE_DESCRIPTION",
							rb.getString(r.get("RULE_DESCRIPTION").toString()));
				} else {
					p.put("RULE_DESCRIPTION", "");
				}
				if (rb.getString(r.get("RULE_TYPE").toString()) != null) {
					p.put("RULE_TYPE", rb.getString(r.get("RULE_TYPE").toString()));
				} else {
					p.put("RULE_TYPE", "");
				}
				p.put("RULE_NAME", ruleName);
				p.put("DETAILS", "Temporary details value for testing..");
				// OCCURRENCE_FROM must be non-null: otherwise toString throws, the catch below
				// ends the loop, and the caller gets only the rules read before it. For a value of
				// 3, the first {0} in the threshold template becomes 3.
				Integer occurrenceFrom = (Integer) r.get("OCCURRENCE_FROM");
				p.put("OCCURRENCE_FROM", occurrenceFrom);
				p.put("THRESHOLD", rb.getString("dsp.risk_analysis.rule_table.threshold").replace("{0}",
						occurrenceFrom.toString()));

				ret.add(p);

				if (ruleID != null) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Replies with the rules whose IDs are in SELECTED_LIST; a missing or empty list leaves the
	 * criteria null for the table read.
	 */
	public void getRulesObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		Criteria criteria = null;
		if (jsonData.has("SELECTED_LIST")) {
			JSONArray ruleArray = (JSONArray) jsonData.get("SELECTED_LIST");
			if (ruleArray.length() > 0) {
				ArrayList<Long> ruleList = new ArrayList<Long>();
				for (int i = 0; i < ruleArray.length(); i++) {
					// Each ID is cast to Integer, so an element that org.json parsed as a Long or
					// as a string throws ClassCastException here, outside the try block, and no
					// response is written.
					Long toAddRuleId = new Long((Integer) ruleArray.get(i));
					ruleList.add(toAddRuleId);
				}
				criteria = new Criteria(Column.getColumn("RARules", "RULE_ID"),
						ruleList.toArray(), 8);
			}
		}

		ArrayList<HashMap<String, Object>> rulesList = new ArrayList<HashMap<String, Object>>();
		try {
			// Any failure inside this block is printed, and the reply is still sent but without a
			// RULE_DETAILS key.
			DataObject rulesDataObj = CommonUtil.getPersistence().get("RARules", criteria);
			Iterator rulesIter = rulesDataObj.getRows("RARules");

			while (rulesIter.hasNext()) {
				Row row = (Row) rulesIter.next();
				HashMap<String, Object> rule = new HashMap<String, Object>();
				rule.put("RULE_ID", row.getLong("RULE_ID"));
				rule.put("RULE_DESCRIPTION",
						rb.getString(row.getString("RULE_DESCRIPTION")));
				rule.put("RULE_NAME", rb.getString(row.getString("RULE_NAME")));
				rule.put("RULE_NAME", rb.getString(row.getString("RULE_NAME")));
				rule.put("RULE_TYPE", rb.getString(row.getString("RULE_TYPE")));
				Integer occurrenceFrom = (Integer) row.get("OCCURRENCE_FROM");
				// The threshold text is built the same way as in getAllRulesList, with the same
				// need for a non-null OCCURRENCE_FROM.
				rule.put("THRESHOLD", rb.getString("dsp.risk_analysis.rule_table.threshold").replace("{0}",
						occurrenceFrom.toString()));

				rulesList.add(rule);
			}

			returnListMap.put("RULE_DETAILS", rulesList);

		} catch (Exception e) {
			e.printStackTrace();
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Adds or updates a rule and records the action in the internal audit.
	 */
	public void addRule(HttpServletRequest request, HttpServletResponse response) throws Exception {

		HashMap<Object, Object> dataObject = new HashMap<Object, Object>();

		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
		try {
			// The database call runs first, so a success audit entry is written only after it
			// returns, and its returned string becomes the statusMessage. The two audit calls
			// below differ only in the message key chosen by isUpdateRule.
			String resultStatus = DLPRulesUtil.addRuleToDB(jsonData);
			String ruleName = jsonData.get("RULE_NAME").toString();
			if (jsonData.has("isUpdateRule") && jsonData.getBoolean("isUpdateRule")) {
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE,
						InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE,
						"fap.auditing.risk.rule_update", null, ruleName, null, null, "DATASECURITY PLUS", request);
			} else {
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE,
						InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE,
						"fap.auditing.risk.rule_create", null, ruleName, null, null, "DATASECURITY PLUS", request);
			}
			resultMap.put("ExecutionStatus", "SUCCESS");
			resultMap.put("statusMessage", resultStatus);
		} catch (Exception e) {
			e.printStackTrace();
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE,
					InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL,
					"fap.auditing.risk.rule_create_fail", null, null, null, null, "DATASECURITY PLUS", request);
			resultMap.put("ExecutionStatus", "FAILURE");
			resultMap.put("statusMessage", e.getMessage());
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	/**
	 * Deletes a rule and records the action in the internal audit.
	 */
	public void deleteRule(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
		try {
			// The cast to Integer runs inside the try, so a RULE_ID that is missing or is not an
			// Integer produces a FAILURE reply and a failure audit entry rather than an uncaught
			// error.
			Long ruleId = new Long((Integer) jsonData.get("RULE_ID"));
			String resultStatus = DLPRulesUtil.deleteRule(ruleId);
			resultMap.put("ExecutionStatus", "SUCCESS");
			resultMap.put("statusMessage", resultStatus);

			// The delete is audited only after deleteRule returns, and no rule name is passed to
			// the audit entry.
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE,
					InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE,
					"fap.auditing.risk.rule_delete", null, null, null, null, "DATASECURITY PLUS", request);

		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("ExecutionStatus", "FAILURE");
			resultMap.put("statusMessage", e.getMessage());
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE,
					InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL,
					"fap.auditing.risk.rule_delete_fail", null, null, null, null, "DATASECURITY PLUS", request);

		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));

	}
	/**
	 * Sends the tag filter data used by the rules view.
	 */
	public void getViewInputData(HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		JSONObject returnJsonObject = new JSONObject();
		// This reply is built straight from a JSONObject and its toString, unlike the other
		// handlers, which send a map through mapToJSONString.
		org.json.JSONObject tagFilterData = RaTagManager.getTagFilterData();
		returnJsonObject.put("TAG_FILTER", tagFilterData);
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}
}
