/*
 * Ties a conditional access policy feature to a set of existing self-service policies. Storing
 * writes the inherited enabled flag, then adds one mapping row per chosen policy id under the
 * unique id the parent returns. Reading finds the enabled feature row for this policy and feature,
 * then joins the mapping table to the policy configuration to list the mapped ids and names,
 * limited to the caller's domain for users who are not ADSSP users. The configuration and
 * usage-statistics methods build on these reads, while policyId, featureId, logger and assignments
 * come from the parent class.
 */
package com.calvodex.adssp.server.api.idmf.cafeatures;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureAnalyzer;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPolicyFeatureAnalyzer extends CAPFeatureAnalyzer {

	public static final String SSP_CA_VS_POLICY_TABLE="SSPCAMappedPolicies";
	public static final String UNIQUE_ID="UNIQUE_ID";
	public static final String POLICY_ID="POLICY_ID";
	
	public CAPolicyFeatureAnalyzer(Object policyId,int featureId){
		super(policyId, featureId);
	}

	public JSONObject getConfigurationDetails() {
		JSONObject configDetails = new JSONObject();
		try{
			configDetails.put("POLICIES", getAllPolicies());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return configDetails;
	}
	@Override
	public Object storeFeatureDetails(DataObject dataObject,JSONObject featureDetails) throws Exception{
		// The parent receives only IS_ENABLED; the unique id it returns keys every mapping row
		// added below.
		Object uniqueId = super.storeFeatureDetails(dataObject, new JSONObject().put("IS_ENABLED", featureDetails.opt("IS_ENABLED")));
		JSONObject details = featureDetails.optJSONObject("FEATURE_BEHAVIOUR");
		JSONArray associatedPolicies = details.optJSONArray("ASSOCIATED_POLICIES");
		// With no ASSOCIATED_POLICIES array nothing is mapped, and the feature is stored with just
		// its enabled flag.
		if(associatedPolicies != null){
			ArrayList domainPolicyIds = PolicyHandler.getAllDomainPolicyIds();
			for(int i=0;i<associatedPolicies.length();i++){
				// Each id must be one of the domain policy ids, and optLong gives 0 for a
				// non-numeric entry. The first unknown id throws INVALID_POLICY, and rows already
				// added for earlier ids stay in the data object.
				if(!domainPolicyIds.contains(associatedPolicies.optLong(i))){
					throw new IDMException(IDMErrorCode.INVALID_POLICY);
				}
				Row mappingRow = new Row(SSP_CA_VS_POLICY_TABLE);
				mappingRow.set(UNIQUE_ID, uniqueId);
				mappingRow.set(POLICY_ID, associatedPolicies.optLong(i));
				dataObject.addRow(mappingRow);
			}
		}
		return uniqueId;
	}
	public JSONObject getFeatureBehaviour(){
		try{
			// Matches the row for this policy and feature only while it is enabled, so a disabled
			// or absent feature falls through to the empty object.
			Criteria criteria = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","POLICY_ID"), policyId, 0);
			criteria  = criteria.and(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","FEATURE_ID"), featureId, 0));
			criteria  = criteria.and(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","IS_ENABLED"),true,0));
			Row row = DBUtil.getRowFromTable("IDMFConditionalAccessPoliciesVsFeatures", criteria);
			if(row != null){
				return getFeatureBehaviour(row);
			}
		}
		catch(Exception ex){
			logger.log(Level.WARNING,"Exception",ex);
		}
		return new JSONObject();
	}
	@Override
	public JSONObject getFeatureBehaviour(Row policyVsFeatureRow){
		JSONObject featureDetails = super.getFeatureBehaviour(policyVsFeatureRow);
		JSONArray associatedPolicies = new JSONArray();
		JSONArray policyNames = new JSONArray();
		int uniqueId = (int) policyVsFeatureRow.get("UNIQUE_ID");
		try {
            final Credential cred = AuthUtil.getUserCredential();
            Long loggedOnLoginId = (cred != null) ? AuthUtil.getUserCredential().getLoginId() : null;
            Criteria criteria =  null;
            // No domain filter applies without a logged-on credential or for ADSSP users; any
            // other user sees only policies whose configuration lies in their own domain.
            if(loggedOnLoginId != null && !(ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))){
            	String domainName = DomainHandler.getDomainName(loggedOnLoginId);
            	criteria = new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"), domainName,0,false);
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
            // Joins policy configuration to the mapping table on POLICY_ID and keeps only the rows
            // mapped to this feature row's unique id.
            selectQuery.addJoin(new Join("PolicyConfiguration", SSP_CA_VS_POLICY_TABLE, new String[] {POLICY_ID}, new String[] {POLICY_ID},2));
            Criteria policyCrit = new Criteria(Column.getColumn(SSP_CA_VS_POLICY_TABLE,UNIQUE_ID), uniqueId, 0);
            if(criteria != null) {
                policyCrit = policyCrit.and(criteria);
            }
            selectQuery.setCriteria(policyCrit);
            selectQuery.addSelectColumn(Column.getColumn(SSP_CA_VS_POLICY_TABLE,POLICY_ID));
            selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_NAME"));
            RelationalAPI relApi = RelationalAPI.getInstance();
            try (Connection con = relApi.getConnection()) {
                DataSet ds = relApi.executeQuery(selectQuery, con);
                try {
                // Both arrays are filled in step, so index i of the ids matches index i of the
                // names used as the display value.
                while(ds.next()){
                	associatedPolicies.put(ds.getAsLong(POLICY_ID));
                	policyNames.put(ds.getAsString("POLICY_NAME"));
                }
                }
                finally {
                	if(ds!=null) {
                		ds.close();
                	}
            	}
            }
            finally {
            	// Because this runs in finally, both keys are set even when the connection or
            	// query fails, holding whatever rows were read before the failure.
            	featureDetails.put("ASSOCIATED_POLICIES", associatedPolicies);
            	featureDetails.put("FEATURE_DISPLAY_VALUE", policyNames);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return featureDetails;
	}
	
	public JSONArray getAllPolicies(){
		return getAllPolicies(null);
	}
	
	/**
	 * Reduces each policy to its name and id. org.json drops a null value, so a policy with no
	 * name has no POLICY_NAME key, and a missing POLICY_ID ends the loop through the catch,
	 * returning only the policies before it.
	 */
	public JSONArray getAllPolicies(Criteria criteria){
		JSONArray availablePolicies = new JSONArray();
		try {
			JSONArray policies = PolicyHandler.getAllPolicies(criteria);
			for(int i=0;i<policies.length();i++){
				JSONObject policy = policies.getJSONObject(i);
				JSONObject policyDetail = new JSONObject();
				policyDetail.put("POLICY_NAME", policy.optString("POLICY_NAME",null));
				policyDetail.put("POLICY_ID", policy.getInt("POLICY_ID"));
				availablePolicies.put(policyDetail);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return availablePolicies;
	}

	public Object getFeatureConfig(){
	// Null when no enabled feature row exists, since the empty fallback object has no
	// ASSOCIATED_POLICIES key.
	return getFeatureBehaviour().optJSONArray("ASSOCIATED_POLICIES");
	}

	public void setUsageStatisticsData(Properties usageProp){
		int policiesCount = 0;
		// Records 0 when the feature has no mapped policies or is not enabled.
		JSONArray policies = (JSONArray) getFeatureConfig();
		if(policies != null ) {
			policiesCount = policies.length();
		}
		usageProp.put("ASSOCIATED_POLICIES", policiesCount);
	}
	public Integer getMatchedAssignmentPriority(){
		return this.assignments.getMatchedAssignmentPriority();
	}
}
