package com.calvodex.idmf.fw.conditionalaccess.policies.features;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.assignments.CAPAssignments;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *  This class is responsible for storing and retrieving the details of a specific feature. You can override this class to implement new features
 *
 */
public class CAPFeatureAnalyzer{

    protected static Logger logger = Logger.getLogger(CAPFeatureAnalyzer.class.getName());

    protected Object                policyId;
    protected int                   featureId;
    protected CAPAssignments      assignments;

    public CAPFeatureAnalyzer(Object policyId, int featureId){
        this.policyId   = policyId;
        this.featureId  = featureId;
        this.assignments = new CAPAssignments(featureId, policyId);
    }

    /**
     * This method will be invoked by the framework to store the specific feature config
     * @param dataObject  To add the row in the IDMFConditionalAccessPoliciesVsFeatures table
     * @param details  featureDetails from the UI
     * @return the UNIQUE_ID of the added row
     * @throws Exception
     */
    public Object storeFeatureDetails(DataObject dataObject, JSONObject details) throws Exception {
        // A missing FEATURE_BEHAVIOUR key is stored as "{}", so the column always holds JSON that
        // getFeatureBehaviour can parse.
        JSONObject featureBehaviour = details.opt("FEATURE_BEHAVIOUR")!=null?details.optJSONObject("FEATURE_BEHAVIOUR"):new JSONObject();
        Row row = new Row("IDMFConditionalAccessPoliciesVsFeatures");
        row.set("POLICY_ID", this.policyId);
        row.set("FEATURE_ID", this.featureId);
        row.set("FEATURE_BEHAVIOUR", featureBehaviour.toString());
        // If IS_ENABLED is missing or not a boolean, false is stored.
        row.set("IS_ENABLED", details.optBoolean("IS_ENABLED"));
        dataObject.addRow(row);
        return row.get("UNIQUE_ID");
    }

    public boolean isAllowed(){
        // Denies by default: a missing mapping row, unparsable JSON or absent IS_ALLOW all give
        // false.
        return getFeatureBehaviour().optBoolean("IS_ALLOW");
    }

    /**
     * Returns the Feature Behaviour of this feature
     */
    public JSONObject getFeatureBehaviour(){
        // Looks up the single mapping row for this policy and feature. A missing row and a failed
        // query both return an empty object, so callers cannot tell them apart.
        try{
            Criteria cri = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","POLICY_ID"), this.policyId, 0);
            cri = cri.and(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","FEATURE_ID"), this.featureId, 0));
            Row res = DBUtil.getRowFromTable("IDMFConditionalAccessPoliciesVsFeatures", cri);
            if(res!=null){
                return new JSONObject(res.get("FEATURE_BEHAVIOUR").toString());
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"Exception",ex);
        }
        return new JSONObject();
    }

    /**
     * Parses a row the caller already fetched, so no query runs. It is safe to call on a handler
     * built with a null policy ID.
     */
    protected JSONObject getFeatureBehaviour(Row policyVsFeatureRow) {
        try {
            if(policyVsFeatureRow!=null){
                return new JSONObject(policyVsFeatureRow.get("FEATURE_BEHAVIOUR").toString());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
        }
        return new JSONObject();
    }

    public Integer getMatchedAssignmentPriority(){
        
        // Base features match no assignment; -1 is the value meaning none.
        return -1;
    }
    
    /**
     * Returns the available config details of this feature
     */
    public JSONObject getConfigurationDetails(){
        return new JSONObject();
    }

    /** Returns the feature config of this feature
     */
    public Object getFeatureConfig(){
        return getFeatureBehaviour();
    }

    /**
     * Set the usage statistics details for this feature to the properties
     * @param usageProp
     */
    public void setUsageStatisticsData(Properties usageProp){
        // The key is the feature name. If the name lookup returns null, Properties.put throws
        // NullPointerException.
        usageProp.put(CAPFeatureUtil.getFeatureName(this.featureId), true);
    }
}
