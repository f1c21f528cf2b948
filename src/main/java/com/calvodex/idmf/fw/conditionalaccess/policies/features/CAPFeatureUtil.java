/*
 * Provides static helpers for conditional access policy features. Feature and feature-type rows
 * are read from the IDMFConditionalAccessFeatures and IDMFConditionalAccessFeatureTypes tables. A
 * feature ID is turned into its type's IMPL_CLASS, which is instantiated as a CAPFeatureAnalyzer.
 * Storing features, reading their behaviour, building config details and collecting usage
 * statistics are all passed to that analyzer. Most lookups catch exceptions, log them, and return
 * null or an empty or partly filled result; the handler-resolution path throws instead.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.features;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPFeatureUtil {
    private static Logger logger = Logger.getLogger(CAPFeatureUtil.class.getName());

    /**
     *  This method returns the details of all the IDMFConditionalAccessFeatureTypes, keyed by FEATURE_TYPE_ID.
     * @throws DataAccessException
     */
    public static JSONObject getFeatureTypeDetails() throws DataAccessException {

        JSONObject featureTypeDetails = new JSONObject();
        try{
            // A null criteria fetches every feature-type row.
            DataObject dObj = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessFeatureTypes",(Criteria)null);
            if(!dObj.isEmpty()){
                Iterator itr = dObj.getRows("IDMFConditionalAccessFeatureTypes");
                while(itr.hasNext()){
                    Row typeRow = (Row) itr.next();
                    // The key is the string form of FEATURE_TYPE_ID, so getImplementationClass can
                    // look it up with getFeatureType(...).toString().
                    featureTypeDetails.put(typeRow.get("FEATURE_TYPE_ID").toString(), DBUtil.getRowAsJSON(typeRow));
                }
            }
        }
        catch(Exception ex){
            // Failures are logged only at INFO level, and the caller gets whatever types were
            // added before the error, so the declared DataAccessException is never thrown from
            // here.
            logger.log(Level.INFO, "", ex);
        }

        return featureTypeDetails;
    }

    /**
     * Returns the feature type of the featureID
     * @param featureId
     */
    public static Integer getFeatureType(int featureId) throws DataAccessException{
        // Returns null when no feature row has this ID; database errors are not caught and reach
        // the caller.
        Row row = (Row) com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFConditionalAccessFeatures", "FEATURE_ID", featureId);
        if(row!=null){
            // The cast requires the column to come back as an Integer; any other type raises
            // ClassCastException.
            return ((Integer) row.get("FEATURE_TYPE_ID")).intValue();
        }
        return null;
    }

    /**
     * Looks for URL mappings whose feature is enabled in a policy, and returns the feature ID only
     * when the request matches the URL and method pattern of the first row returned. Any exception
     * gives null.
     */
    public static Integer getFeatureId(HttpServletRequest request) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("IDMFConditionalAccessFeaturesURL"));
            sq.addSelectColumn(new Column("IDMFConditionalAccessFeaturesURL", "*"));
            Join featureIdJoin = new Join("IDMFConditionalAccessFeaturesURL", "IDMFConditionalAccessPoliciesVsFeatures",
                    new String[]{"FEATURE_ID"}, new String[]{"FEATURE_ID"}, 2);
            Criteria featureEnableCrit = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures", "IS_ENABLED"), true, 0);
            sq.setCriteria(featureEnableCrit);
            sq.addJoin(featureIdJoin);
            sq.setDistinct(true);
            DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
            if (dObj.isEmpty()) {
                return null;
            } else {
                Row row = dObj.getFirstRow("IDMFConditionalAccessFeaturesURL");
                String urlPattern = (String) row.get("URL");
                String methodTypePattern = (String) row.get("METHOD_TYPE");
                String reqURI = request.getRequestURI();
                // Removes every occurrence of the context path, then replaces each double slash.
                // For example, context "/app" and URI "/app//api/x" become "//api/x" and then
                // "/api/x".
                String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
                reqURI = reqURI.replace(contextPath, "");
                reqURI = reqURI.replace("//", "/");
                // Both the URL pattern and the HTTP method pattern must match. A mismatch on
                // either one returns null.
                if (!SecurityUtil.isMatches(urlPattern, reqURI) || !SecurityUtil.isMatches(methodTypePattern, request.getMethod())) {
                    return null;
                }
                return (Integer) row.get("FEATURE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
        }
        return null;
    }

    /**
     * Returns the feature Id for the given feature name.
     * @param featureName
     */
    public static Integer getFeatureId(String featureName){
        // Returns null both when no feature has this name and when the lookup fails, so callers
        // cannot tell the two cases apart.
        try {
            Row row = (Row) com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFConditionalAccessFeatures", "FEATURE_NAME", featureName);
            if(row==null){
                return null;
            }
            return (Integer) row.get("FEATURE_ID");
        }
        catch (Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
        return null;
    }

    /**
     * Returns null when the feature is absent or the lookup fails. The exception is logged at
     * WARNING.
     */
    public static String getFeatureName(int featureId) {
        try {
            Row row = (Row) com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFConditionalAccessFeatures", "FEATURE_ID", featureId);
            if(row==null){
                return null;
            }
            return (String) row.get("FEATURE_NAME");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
        }
        return null;
    }

    /**
     * Returns the CAPFeatureAnalyzer for this feature
     * @param policyId
     * @param featureId
     */
    public static CAPFeatureAnalyzer getFeatureHandler(Object policyId, int featureId) throws DataAccessException {
        // The constructor arguments (Object policyId, int featureId) match CAPFeatureAnalyzer's
        // constructor. If the loaded class is not a CAPFeatureAnalyzer, the cast fails with
        // ClassCastException.
        return (CAPFeatureAnalyzer) CAPUtil.getInstance(getImplementationClass(featureId), new Class[]{Object.class, int.class}, new Object[]{policyId, featureId});
    }

    /**
     *  This method stores the details of all features of the policy
     * @param policyId
     * @param featureDataObj
     * @param featuresDetails    feature details keyed by feature ID
     * @throws Exception
     */
    public static void storeFeatures(Object policyId, DataObject featureDataObj ,JSONObject featuresDetails) throws Exception {
        // Every key must be a numeric feature ID; a non-numeric key throws NumberFormatException
        // and stops the remaining features. Each handler only adds rows to featureDataObj, and
        // this method itself does not write that object to the database.
        Iterator iterator = featuresDetails.keys();
        while (iterator.hasNext()) {
            int featureId = Integer.parseInt(iterator.next().toString());
            // The details are read back using the re-formatted number, not the original key. A key
            // of "07" parses to 7, and the lookup of "7" then throws JSONException.
            JSONObject featureDetails = featuresDetails.getJSONObject(Integer.toString(featureId));
            // Gets the appropriate feature handler and implementation class
            getFeatureHandler(policyId, featureId).storeFeatureDetails(featureDataObj, featureDetails);
        }
    }

    /**
     * Returns the implementation class of the feature provided
     * @param featureId
     */
    public static String getImplementationClass(int featureId) throws DataAccessException {
        // Follows feature ID to type ID to type details to IMPL_CLASS, reloading the whole type
        // table on every call. An unknown feature makes getFeatureType return null, so toString
        // throws NullPointerException; an unknown type makes getJSONObject throw JSONException.
        return getFeatureTypeDetails().getJSONObject(getFeatureType(featureId).toString()).getString("IMPL_CLASS");
    }

    /**
     * Returns all the details of all the features from IDMFConditionalAccessFeatures including their configuration details
     */
    public static JSONArray getAllFeatures(){
        // An exception on any feature ends the loop, and only the features gathered so far are
        // returned.
        JSONArray featureDetails = new JSONArray();
        try{
            DataObject dObj = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessFeatures",(Criteria)null);
            for (Iterator iterator = dObj.getRows("IDMFConditionalAccessFeatures"); iterator.hasNext(); ){
                Row featureRow = (Row) iterator.next();
                JSONObject featureDetail = DBUtil.getRowAsJSON(featureRow);
                // The handler is built with a null policy ID because config details belong to the
                // feature, not to a policy. The base class returns an empty object here.
                featureDetail.put("CONFIG_DETAILS", getFeatureHandler(null, featureDetail.optInt("FEATURE_ID")).getConfigurationDetails());
                featureDetails.put(featureDetail);
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Exception", ex);
        }
        return featureDetails;
    }

    /**
     * This method returns the details of all the features of the policy
     * @param policyId
     */
    public static JSONObject getFeatureDetails(int policyId){
        // Builds an object keyed by feature ID strings that covers every known feature, plus an
        // IS_ASSIGNED flag. Errors outside the fill-in step return whatever has been built so far.
        JSONObject featureDetails = new JSONObject();
        try{
            Criteria featuresCriteria = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","POLICY_ID"), policyId, 0);
            DataObject dObj = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessPoliciesVsFeatures", featuresCriteria);
            boolean isAssigned = false;
            for (Iterator iterator = dObj.getRows("IDMFConditionalAccessPoliciesVsFeatures"); iterator.hasNext(); ){
                Row featureRow = (Row) iterator.next();
                JSONObject featureDetail = DBUtil.getRowAsJSON(featureRow);
                // The row-based overload parses the row already in hand instead of querying the
                // table again.
                JSONObject featureBehaviour = getFeatureHandler(null ,featureDetail.optInt("FEATURE_ID")).getFeatureBehaviour(featureRow);
                // An empty or unparseable behaviour falls back to {"IS_ALLOW": true}.
                featureDetail.put("FEATURE_BEHAVIOUR", featureBehaviour.length()>0 ? featureBehaviour : new JSONObject().put("IS_ALLOW", true));
                Integer featureId = featureDetail.optInt("FEATURE_ID");
                featureDetail.put("FEATURE_NAME", getFeatureName(featureId));
                // IS_ASSIGNED becomes true once at least one mapped feature of the policy is
                // enabled.
                if(!isAssigned && featureDetail.optBoolean("IS_ENABLED")){
                    isAssigned = true;
                }
                featureDetails.put(featureId.toString(), featureDetail);
            }
            try {
                // Fills in defaults for features that have no mapping row for this policy.
                // optString turns a numeric FEATURE_ID into the same string used as a key above.
                // For example, unmapped feature 5 becomes "5": {"IS_ENABLED": false,
                // "FEATURE_BEHAVIOUR": {"IS_ALLOW": true}}, with no FEATURE_NAME.
                JSONArray allFeatures = getAllFeatures();
                for (int i = 0; i < allFeatures.length(); i++) {
                    String featureId = allFeatures.optJSONObject(i).optString("FEATURE_ID");
                    if (featureDetails.opt(featureId) == null) {
                        JSONObject featuerDetail = new JSONObject();
                        featuerDetail.put("IS_ENABLED", false)
                                .put("FEATURE_BEHAVIOUR", new JSONObject().put("IS_ALLOW", true));
                        featureDetails.put(featureId, featuerDetail);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // IS_ASSIGNED shares the object with the feature-ID keys, so code that iterates the
            // keys must skip it.
            featureDetails.put(ConditionalAccessPolicy.UI_CONSTANTS.IS_ASSIGNED.toString(), isAssigned);
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Exception", ex);
        }
        return featureDetails;
    }

    /**
     * Set the usage statistics details of this feature to the properties
     * @param policyId
     * @param usageProp
     */
    public static void setUsageStatisticsData(int policyId, Properties usageProp){
        // Only the policy's enabled feature mappings are visited, and each handler adds its own
        // entry to usageProp. The first failure stops the loop, but entries already added stay in
        // place.
        try{
            Criteria featuresCriteria = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","POLICY_ID"), policyId, 0);
            featuresCriteria = featuresCriteria.and(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","IS_ENABLED"), true, 0));
            DataObject dObj = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessPoliciesVsFeatures", featuresCriteria);
            for (Iterator iterator = dObj.getRows("IDMFConditionalAccessPoliciesVsFeatures"); iterator.hasNext(); ){
                Row featureRow = (Row) iterator.next();
                JSONObject featureDetail = DBUtil.getRowAsJSON(featureRow);

                CAPFeatureAnalyzer featureAnalyzer = getFeatureHandler(policyId ,featureDetail.optInt("FEATURE_ID"));

                featureAnalyzer.setUsageStatisticsData(usageProp);
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Exception", ex);
        }
    }

    /**
     * Returns the unique ID for the Row in the Feature Mappings table based on the policy and feature IDs
     * @param policyId
     * @param featureId
     */
    public static Object getUniqueIdForMappedFeature(int policyId, int featureId){
        // Returns null when no mapping exists for this policy and feature, and also when the query
        // fails.
        try{
            Criteria cri = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","POLICY_ID"), policyId, 0);
            cri = cri.and(new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures","FEATURE_ID"), featureId, 0));
            Row row = com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFConditionalAccessPoliciesVsFeatures", cri);
            if(row==null){
                return null;
            }
            return row.get("UNIQUE_ID");
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception", e);
        }
        return null;
    }

}
