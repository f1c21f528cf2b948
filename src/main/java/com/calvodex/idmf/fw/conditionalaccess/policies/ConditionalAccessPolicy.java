/*
 * Represents one conditional access policy, loaded from a row of IDMFConditionalAccessPolicies or
 * given directly as infix and postfix expressions over a set of factors. Matching hands the
 * postfix expression to the CAPFactors for the policy, and feature analyzers are looked up by the
 * policy id together with a feature id. The static helpers build a JSON view of a policy row for
 * display and compute the priority for a new policy.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.conditionalaccess.policies.assignments.CAPAssignments;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureAnalyzer;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;

import org.json.JSONObject;

public class ConditionalAccessPolicy {

	private int policyId;
	private String policyName;
	private int priority;
	private String infixNotaion;
	private String postFixNotaion;
	private CAPFactors factors;

	public enum UI_CONSTANTS {
		FACTORS, ASSIGNMENTS,FEATURES, IS_ASSIGNED
	}

	/**
	 * The row must hold non-null POLICY_ID and PRIORITY values, because unboxing a null into an
	 * int field throws; factors are then loaded for that id.
	 */
	public ConditionalAccessPolicy(Row policyRow) {
		this.policyId = (Integer) policyRow.get("POLICY_ID");
		this.policyName = (String) policyRow.get("POLICY_NAME");
		this.priority = (Integer) policyRow.get("PRIORITY");
		this.infixNotaion = (String) policyRow.get("INFIX_NOTATION");
		this.postFixNotaion = (String) policyRow.get("POSTFIX_NOTATION");
		this.factors = new CAPFactors(this.policyId);
	}

	/**
	 * A built-in policy that is not stored: its expression over the given factors.
	 */
	public ConditionalAccessPolicy(String infixNotation, String postfixNotation, CAPFactors factors) {
		// The policy id and priority stay 0 and the name stays null, so getFeatureHandler looks up
		// features under policy id 0.
		this.infixNotaion = infixNotation;
		this.postFixNotaion = postfixNotation;
		this.factors = factors;
	}

	/**
	 * Fetches the row by id and hands it to the row constructor; a lookup failure surfaces as
	 * DataAccessException.
	 */
	public ConditionalAccessPolicy(int policyId) throws DataAccessException {
		this(
				(Row) DBUtil.getRowFromTable("IDMFConditionalAccessPolicies", "POLICY_ID",
				policyId));
	}

	
	/**
	 * Starts from the row's columns as JSON, and only for positive ids adds factors, assignments
	 * and features; extended data is added only when the flag is set and a data object is given.
	 * Any exception returns null rather than a partial object, so callers must check for null.
	 */
	public static JSONObject getPolicyDetails(Row policyRow,boolean getExtendedColumnsData,DataObject extendedColumnsDataObject) {
		JSONObject policyDetails = null;
		try {
			policyDetails = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(policyRow);
			int policyId = (int) policyRow.get("POLICY_ID");
			if (policyId > 0) {
				policyDetails.put(UI_CONSTANTS.FACTORS.toString(),
						CAPFactors.getFactorsDetailForPolicy(policyId));
				policyDetails.put(UI_CONSTANTS.ASSIGNMENTS.toString(),
						CAPAssignments.getAssignmentDetails(policyId));
				policyDetails.put(UI_CONSTANTS.FEATURES.toString(),
						CAPFeatureUtil.getFeatureDetails(policyId));
				if(getExtendedColumnsData && extendedColumnsDataObject!=null) {
					CAPDataProviderInterface dataProvider = IDMAPIFactory.getInstance().getCAPDataProvider();
					policyDetails.put("EXTENDED_COLUMNS_DATA", dataProvider.getExtendedColumnsData(policyId, extendedColumnsDataObject, policyDetails));
				}
			}
		} catch (Exception e) {
			return null;
		}

		return policyDetails;
	}

	public boolean isMatches() {
		// The outcome depends entirely on the factors evaluating the postfix form; the infix form
		// is not used here.
		return factors.isMatches(postFixNotaion);
	}


	/**
	 * Here CAPFeatureAnalyzer is obtained to know what kind of analyzer is
	 * configured for the feature in this policy.
	 */
	public CAPFeatureAnalyzer getFeatureHandler(int featureId)
			throws DataAccessException {
		return CAPFeatureUtil.getFeatureHandler(policyId, featureId);
	}

	public int getPolicyId() {
		return policyId;
	}
	/**
	 * Sorting by PRIORITY in descending order makes the first value the highest one: with
	 * priorities 2 and 5 stored it returns 6, and an empty table returns 1.
	 */
	public static int getNextAvailablePriority() throws DataAccessException {
		SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("IDMFConditionalAccessPolicies"));
		policyQuery.addSelectColumn(Column.getColumn("IDMFConditionalAccessPolicies", "POLICY_ID"));
		policyQuery.addSelectColumn(Column.getColumn("IDMFConditionalAccessPolicies", "PRIORITY"));
		policyQuery.addSortColumn(new SortColumn(Column.getColumn("IDMFConditionalAccessPolicies", "PRIORITY"), false));
		DataObject dataObject = CommonUtil.getPersistence().get(policyQuery);
		if (dataObject.isEmpty()) {
			return 1;
		}
		return (int)dataObject.getFirstValue("IDMFConditionalAccessPolicies","PRIORITY")+1;

	}

	public String getPolicyName() {
		return policyName;
	}
}
