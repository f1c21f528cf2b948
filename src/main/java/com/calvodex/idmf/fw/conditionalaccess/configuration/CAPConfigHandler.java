/*
 * Reads and writes conditional access policies in the IDMFConditionalAccessPolicies table and its
 * factor, feature and assignment child tables, and returns them as JSON for listing, paging,
 * detail views and usage statistics. Create and update both go through setPolicyDetails. That
 * method checks the name inside a transaction, fills the policy row and its children, stores them,
 * and only after commit refreshes the extended column data. Listing methods share one query
 * builder, so search, enabled-only filtering, priority order and extended columns apply the same
 * way everywhere.
 */
package com.calvodex.idmf.fw.conditionalaccess.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPFactors;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy.UI_CONSTANTS;
import com.calvodex.idmf.fw.conditionalaccess.policies.assignments.CAPAssignments;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.util.expressionparser.BooleanExpressionParser;
import com.calvodex.idmf.fw.util.expressionparser.lexer.LexicalAnalyzer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPConfigHandler {

	private static Logger logger = Logger.getLogger(CAPConfigHandler.class.getName());

	/**
	 * The last argument false makes the comparison case-insensitive, so the name check below
	 * treats names differing only in case as equal.
	 */
	private static Criteria getPolicyIdCriteria(int policyId,int operator) {
		return new Criteria(Column.getColumn("IDMFConditionalAccessPolicies", "POLICY_ID"), policyId,
				operator, false);
	}

	// Operator 0 is an equality comparison
	private static Criteria getPolicyIdCriteria(int policyId) {
		return getPolicyIdCriteria(policyId,0);
	}

	private static Criteria getPolicyNameCriteria(String policyNameValue) {
		return new Criteria(Column.getColumn("IDMFConditionalAccessPolicies", "POLICY_NAME"), policyNameValue,
				0, false);
	}

	/**
	 * Returns true when another policy already has this name; passing the id of the policy being
	 * edited stops it from matching its own row. If the lookup throws, the exception propagates
	 * and the finally block still logs false.
	 */
	public static boolean isPolicyNameExists(String policyName, Integer policyId) throws DataAccessException {
		boolean retVal = false;
		try {
			Criteria policyNameCriteria = getPolicyNameCriteria(policyName);
			if (policyId != null) {
				// Exclude the policy being updated (operator 1 is not-equal)
				Criteria policyIdCriteria = getPolicyIdCriteria(policyId.intValue(),1);
				policyNameCriteria = policyNameCriteria.and(policyIdCriteria);
			}
			DataObject policyObj = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessPolicies", policyNameCriteria);
			retVal = !policyObj.isEmpty();
		} finally {
			logger.log(Level.INFO, "Conditional Access Policy name check for {0}", retVal);
		}
		return retVal;
	}

	/**
	 * Builds the shared listing query. A null params object yields every policy sorted by
	 * ascending PRIORITY, plus whatever columns the data provider adds.
	 */
	public static SelectQuery getPoliciesSelectQuery(JSONObject params) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDMFConditionalAccessPolicies"));
		if (params != null) {
			JSONObject searchParams = params.optJSONObject("SEARCH_DATA");
			// optBoolean defaults to false, so a missing key never unboxes a null below.
			Boolean enabledOnly = params.optBoolean("IS_ENABLED_ONLY");
			if (searchParams != null) {
				String policyName = searchParams.optString("POLICY_NAME");
				if (!policyName.isEmpty()) {
					// Each backslash in the search text is doubled before it goes into the
					// criteria, so a name containing a literal backslash is matched as typed.
					selectQuery.setCriteria(new Criteria(Column.getColumn("IDMFConditionalAccessPolicies", "POLICY_NAME"), policyName.replaceAll("\\\\","\\\\\\\\"), 12));
				}
			}
			if (enabledOnly) {
				selectQuery.setCriteria(new Criteria(Column.getColumn("IDMFConditionalAccessPolicies", "IS_ENABLED"), enabledOnly, 0));
			}
		}
		selectQuery.addSortColumn(new SortColumn("IDMFConditionalAccessPolicies", "PRIORITY", true));
		selectQuery.addSelectColumn(Column.getColumn("IDMFConditionalAccessPolicies", "*"));
		IDMAPIFactory.getInstance().getCAPDataProvider().constructExtendedColumnsQuery(selectQuery);
		return selectQuery;
	}

	/**
	 * When meta is given, the total is counted before the range is applied, so pagination metadata
	 * reflects all matching policies and not just the current page. For example, PAGE_SIZE 25 and
	 * PAGE_NUMBER 2 fetch the second block of 25.
	 */
	public static JSONArray getAvailablePolicies(JSONObject params, JSONObject meta) throws DataAccessException {
		SelectQuery selectQuery = getPoliciesSelectQuery(params);
		if (meta != null) {
			int pageSize = params.optInt("PAGE_SIZE", 25);
			int pageNumber = params.optInt("PAGE_NUMBER", 1);
			int totalCount = (int) DBUtilHandler.getTotalCount(selectQuery);
			JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
			Range range = DBUtil.constructRange(pageNumber, pageSize);
			selectQuery.setRange(range);
		}
		DataObject policyObj = CommonUtil.getPersistence().get(selectQuery);
		JSONArray availableRules = new JSONArray();
		if (!policyObj.isEmpty()) {
			Iterator<Row> rowsIterator = policyObj.getRows("IDMFConditionalAccessPolicies");
			while (rowsIterator.hasNext()) {
				Row policyRow = rowsIterator.next();
				JSONObject policyJSON = ConditionalAccessPolicy.getPolicyDetails(policyRow,
						true, policyObj);
				availableRules.put(policyJSON);
			}
		}
		return availableRules;
	}
	
	/**
	 * Lighter listing that returns only id and name per policy. It skips the per-row detail
	 * building done by getAvailablePolicies.
	 */
	public static JSONArray getAllPoliciesGeneralDetails(JSONObject params) throws DataAccessException {
		SelectQuery selectQuery = getPoliciesSelectQuery(params);
		DataObject policyObj = CommonUtil.getPersistence().get(selectQuery);
		JSONArray availableRules = new JSONArray();
		if (!policyObj.isEmpty()) {
			Iterator<Row> rowsIterator = policyObj.getRows("IDMFConditionalAccessPolicies");
			while (rowsIterator.hasNext()) {
				Row policyRow = rowsIterator.next();
				JSONObject policyJSON = new JSONObject();
				policyJSON.put("POLICY_ID", policyRow.get("POLICY_ID"));
				policyJSON.put("POLICY_NAME", policyRow.get("POLICY_NAME"));
				availableRules.put(policyJSON);
			}
		}
		return availableRules;
	}

	public static JSONObject getPolicyDetails(int policyId) throws DataAccessException {
		// The extended columns are fetched separately by id here, whereas the listing methods read
		// them from the same DataObject as the policy rows.
		Row policyRow = (Row) DBUtil.getRowFromTable("IDMFConditionalAccessPolicies", "POLICY_ID", policyId);
		return ConditionalAccessPolicy.getPolicyDetails(policyRow, true, IDMAPIFactory.getInstance().getCAPDataProvider().getExtendedColumnsDataObject(policyId));
	}

	/**
	 * Synchronized with createPolicy so that, within this JVM, two requests cannot both pass the
	 * name check or both take the same next priority before either commits.
	 */
	public static synchronized void updatePolicyDetails(int policyId, JSONObject policyDetailsJSON) throws Exception {
    	logger.log(Level.INFO, "Request to update Conditioinal Access Policy with id {0}", policyId);
    	setPolicyDetails(policyDetailsJSON, policyId);
	}

	public static void deletePolicy(int policyId) throws Exception {
		// The criteria targets the policies table by POLICY_ID, so only rows matching this id are
		// removed by this call.
		Criteria correlationRuleIdCriteria = getPolicyIdCriteria(policyId);
		CommonUtil.getPersistence().delete(correlationRuleIdCriteria);
	}

	public static synchronized Integer createPolicy(JSONObject policyDetailsJSON) throws Exception {
    	logger.log(Level.INFO, "Request to create Conditioinal Access Policy");
    	return setPolicyDetails(policyDetailsJSON, null);
	}

	/**
	 * Fields absent from the JSON keep their stored values on update, except IS_ENABLED, which
	 * becomes true whenever the key is missing. Child collections are replaced only when their key
	 * is present.
	 */
	@SuppressWarnings("unchecked")
	private static Integer setPolicyDetails(JSONObject policyDetailsJSON, Integer policyId) throws Exception {
        TransactionManager tm = DataAccess.getTransactionManager();
        try {
            tm.begin();
			// The duplicate-name check runs after begin, so the IDMException it throws goes
			// through the catch block and rolls the transaction back.
			if (isPolicyNameExists(policyDetailsJSON.optString("POLICY_NAME"), policyId)) {
				throw new IDMException(IDMErrorCode.POLICY_NAME_EXISTS);
			}
            DataObject policyDO;
            Row policyRow;
            if (policyId != null) {
                // The update path loads the policy together with its factor and feature rows.
                // PRIORITY keeps its stored value unless the request supplies one.
                policyDO = DataAccess.get(Arrays.asList("IDMFConditionalAccessPolicies", "IDMFConditionalAccessPoliciesVsFactors", "IDMFConditionalAccessPoliciesVsFeatures"),Arrays.asList("IDMFConditionalAccessPoliciesVsFeatures"),getPolicyIdCriteria(policyId));
                policyRow = policyDO.getFirstRow("IDMFConditionalAccessPolicies");
                policyRow.set("PRIORITY", policyDetailsJSON.optInt("PRIORITY", (int) policyRow.get("PRIORITY")));
            } else {
            	policyDO = DataAccess.constructDataObject();
            	policyRow = new Row("IDMFConditionalAccessPolicies");
            	// A new policy takes the next free priority rather than a value from the request.
            	policyRow.set("PRIORITY", ConditionalAccessPolicy.getNextAvailablePriority());
            }
			policyRow.set("POLICY_NAME", policyDetailsJSON.optString("POLICY_NAME", (String) policyRow.get("POLICY_NAME")));
			policyRow.set("IS_ENABLED", policyDetailsJSON.optBoolean("IS_ENABLED", true));
			policyRow.set("DESCRIPTION", policyDetailsJSON.optString("DESCRIPTION", (String) policyRow.get("DESCRIPTION")));
			if(policyDetailsJSON.has(UI_CONSTANTS.FACTORS.toString())) {
				if(policyId != null) {
					// Existing factor rows are deleted first so the factors built next replace the
					// old set instead of adding to it.
					DataAccess.delete(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFactors", "POLICY_ID"),policyId,0));
				}
				List<String> factorsList = CAPFactors.createFactors(policyRow.get("POLICY_ID"), policyDO, policyDetailsJSON.getJSONObject(UI_CONSTANTS.FACTORS.toString()));
				String infixSyntax = policyDetailsJSON.optString("INFIX_NOTATION", (String) policyRow.get("INFIX_NOTATION"));
				// The factor names returned by createFactors are given to the lexer with the infix
				// text, which comes from the request or, failing that, from the stored value. The
				// expression is parsed against the current factors.
				LexicalAnalyzer lexer = LexicalAnalyzer.getLexer(infixSyntax, factorsList);
				BooleanExpressionParser parser = new BooleanExpressionParser(lexer);
				parser.build();
				// Both notations are regenerated from the parsed tree. Infix tokens are joined by
				// spaces and postfix tokens by commas, so stored text is normalized whatever
				// spacing the client sent.
				policyRow.set("INFIX_NOTATION", parser.infix(" "));
				policyRow.set("POSTFIX_NOTATION", parser.postfix(","));
			}
            if(policyDetailsJSON.has(UI_CONSTANTS.FEATURES.toString())) {
                if(policyId != null) {
                	DataAccess.delete(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures", "POLICY_ID"),policyId,0));
                }
                // IS_ASSIGNED is removed from the caller's features object before storing, which
                // also changes the JSON the caller holds.
                policyDetailsJSON.getJSONObject(UI_CONSTANTS.FEATURES.toString()).remove(UI_CONSTANTS.IS_ASSIGNED.toString());
                CAPFeatureUtil.storeFeatures(policyRow.get("POLICY_ID"),policyDO,policyDetailsJSON.getJSONObject(UI_CONSTANTS.FEATURES.toString()));
            } 
            if(policyDetailsJSON.has(UI_CONSTANTS.ASSIGNMENTS.toString())) {
            	// Unlike factors and features, existing assignment rows are not deleted here
            	// before new ones are stored.
            	CAPAssignments.storeAssignments(policyRow.get("POLICY_ID"),policyDO,policyDetailsJSON.getJSONObject(UI_CONSTANTS.ASSIGNMENTS.toString()));
            }
			// CREATED_TIME is set only on create; MODIFIED_TIME is set on every save.
			setPolicyModificationDetails(policyRow, policyId == null);
			if (policyId != null) {
				policyDO.updateRow(policyRow);
				DataAccess.update(policyDO);
			} else {
				policyDO.addRow(policyRow);
				DataAccess.add(policyDO);
			}
            tm.commit();
            // Runs after commit and outside the rollback scope's effect on stored rows. If it
            // throws, the catch still calls rollback on an already committed transaction.
            IDMAPIFactory.getInstance().getCAPDataProvider().setExtendedColumnsData(policyRow.get("POLICY_ID"), policyId == null);
            return (Integer) policyRow.get("POLICY_ID");
        } catch (Exception ex) {
            tm.rollback();
			throw ex;
        }
	}
	
	@SuppressWarnings("unchecked")
	public static void reOrderPolicies(JSONObject policiesPriorityJSON) throws Exception {
		logger.log(Level.INFO, "Request to prioritize Conditioinal Access Policies");
		DataObject policyDO = CommonUtil.getPersistence().get("IDMFConditionalAccessPolicies", (Criteria)null);
		if (!policyDO.isEmpty()) {
			// The count of entries in the request is the starting point for numbering policies the
			// request leaves out, so each of them lands after all requested priorities.
			int priorityLength = policiesPriorityJSON.length();
			Iterator<Row> policiesIterator = policyDO.getRows("IDMFConditionalAccessPolicies");
			while (policiesIterator.hasNext()) {
				Row policyRow = policiesIterator.next();
				String policyId = policyRow.get("POLICY_ID").toString();
				int priority;
				if (policiesPriorityJSON.has(policyId)) {
					priority = policiesPriorityJSON.optInt(policyId);
				} else {
					// Policies missing from the request are placed after the given ones
					priority = ++priorityLength;
				}
				policyRow.set("PRIORITY", priority);
				policyDO.updateRow(policyRow);
			}
			CommonUtil.getPersistence().update(policyDO);
		}
	}

	private static void setPolicyModificationDetails(Row policyRow, boolean isCreate) throws Exception {
		if (isCreate) {
			// System.currentTimeMillis is called separately for each field, so on create the two
			// timestamps can differ slightly.
			policyRow.set("CREATED_TIME", System.currentTimeMillis());
		}
		policyRow.set("MODIFIED_TIME", System.currentTimeMillis());
	}

	/**
	 * Collects one Properties object per policy, holding the name plus factor and feature
	 * statistics. Any exception is logged and ends collection, and the vector is returned with the
	 * policies processed so far.
	 */
	public static Vector<Properties> getUsageStatistics() {
		Vector<Properties> configDataVector = new Vector<Properties>();
		try {
			JSONArray policiesDetailsJSON = getAllPoliciesGeneralDetails(null);
			for (int ruleIndex = 0; ruleIndex < policiesDetailsJSON.length(); ruleIndex++) {
				JSONObject ruleDetailJSON = policiesDetailsJSON.getJSONObject(ruleIndex);
				int policyId = ruleDetailJSON.getInt("POLICY_ID");
				Properties configProp = new Properties();
				configProp.put("CA_RULE_NAME", ruleDetailJSON.getString("POLICY_NAME"));
				CAPFactors factors =new CAPFactors(policyId);
				factors.setUsageStatisticsData(configProp);
				CAPFeatureUtil.setUsageStatisticsData(policyId,configProp);
				configDataVector.add(configProp);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception : ", ex);
		}
		return configDataVector;
	}
	
	/**
	 * Reorder is offered only when at least two policies exist. Any failure while counting yields
	 * false.
	 */
	public static boolean showReorderInUI() {
		try {
			return ((int) DBUtilHandler.getTotalCount(getPoliciesSelectQuery(null)) > 1);
		} catch(Exception ex) {
			logger.log(Level.INFO, "Exception while checking policy count.", ex);
		}
		return false;
	}
}
