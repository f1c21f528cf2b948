/*
 * Chooses the conditional-access policy that applies to one feature for the current request and
 * turns it into a permission decision. Construction loads the feature's enabled policies in policy
 * PRIORITY order and groups them under the assignment-type priority that each policy's feature
 * handler reports. getMatchedPolicy walks those groups in the order of CAPAssignments' available
 * assignment types, then the -1 group, and returns the first policy whose isMatches holds.
 * getAccessToken wraps that policy in a ConditionalAccessSpecifier, and checkPermission asks it
 * for the verdict, allowing the request when no policy matches.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.conditionalaccess.policies.assignments.CAPAssignments;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureAnalyzer;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPAnalyzer{
    private static Logger logger = java.util.logging.Logger.getLogger(CAPAnalyzer.class.getName());
    private int featureId;
    private String featureName;
    /**
     * Maps an assignment-type priority to its policies, each list in ascending policy PRIORITY.
     * The map stays empty when the feature is unlicensed, the request comes from a loopback
     * address, or loading fails.
     */
    private LinkedHashMap<Integer, List<ConditionalAccessPolicy>> mappedCAPolicies;

    private CAPAnalyzer(int featureId, String featureName){
        this.featureId = featureId;
        this.featureName = featureName;
        mappedCAPolicies = new LinkedHashMap<Integer, List<ConditionalAccessPolicy>>();
        CAPDataProviderInterface dataProvider = IDMAPIFactory.getInstance().getCAPDataProvider();
        // When loading is skipped the map stays empty, so getMatchedPolicy throws NO_CAP_MATCH,
        // getAccessToken returns null and checkPermission returns true.
        boolean isCAPLicensed = dataProvider.isFeatureLicensed(this.featureId);
        if(!isCAPLicensed){
            logger.log(Level.INFO, "CA for the feature is not licensed");
        }
        else if(!CAPUtil.isLoopBackAddress()){
            constructMappedPolicies();
        }
        else{
            logger.log(Level.INFO, "LOOP_BACK_ADDRESS - Skipping policy detection.");
        }
    }

    public CAPAnalyzer(int featureId){
        this(featureId, CAPFeatureUtil.getFeatureName(featureId));
    }

    public CAPAnalyzer(String featureName){
        this(CAPFeatureUtil.getFeatureId(featureName), featureName);
    }

    /**
     * Throws IDMException NO_CAP_MATCH when the map is empty or nothing matches. Example: with
     * groups {2: [A, B], -1: [C]} and assignment-type priorities 1 then 2, priority 1 has no
     * group, A fails, B matches and B is returned without C being checked.
     */
    private ConditionalAccessPolicy getMatchedPolicy(){
        if(!mappedCAPolicies.isEmpty()){
            JSONArray assignmentTypes = CAPAssignments.getAvailableAssignmentTypes();
            for(int i = 0; i < assignmentTypes.length(); i ++){
                JSONObject assignmentDetail = assignmentTypes.getJSONObject(i);
                int assignmentTypePriority = assignmentDetail.getInt("PRIORITY");
                if(mappedCAPolicies.containsKey(Integer.valueOf(assignmentTypePriority))){
                    List<ConditionalAccessPolicy> accessPolicies = mappedCAPolicies.get(Integer.valueOf(assignmentTypePriority));
                    for(int j = 0; j < accessPolicies.size(); j ++){
                        ConditionalAccessPolicy accessPolicy = accessPolicies.get(j);
                        if(accessPolicy.isMatches()){
                            logger.log(Level.INFO, "Current context info matches with the rule {0}", accessPolicy.getPolicyName());
                            return accessPolicy;
                        }
                    }
                }
            }
            // The -1 group is consulted only after every listed assignment type has been tried.
            if(mappedCAPolicies.containsKey(Integer.valueOf(-1))){
                List<ConditionalAccessPolicy> accessPolicies = mappedCAPolicies.get(Integer.valueOf(-1));
                for(int j = 0; j < accessPolicies.size(); j ++){
                    ConditionalAccessPolicy accessPolicy = accessPolicies.get(j);
                    if(accessPolicy.isMatches()){
                        return accessPolicy;
                    }
                }
            }
        }
        throw new IDMException(IDMErrorCode.NO_CAP_MATCH);
    }

    private void constructMappedPolicies(){
        try{
            Criteria criteria = new Criteria(Column.getColumn("IDMFConditionalAccessPolicies", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures", "FEATURE_ID"), Integer.valueOf(this.featureId), QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures", "IS_ENABLED" ), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(Arrays.asList(new String[]{"IDMFConditionalAccessPolicies", "IDMFConditionalAccessPoliciesVsFeatures"}), criteria);
            // Sorting before grouping keeps each list in ascending PRIORITY, so getMatchedPolicy
            // meets the lowest PRIORITY value first within a group.
            dataObject.sortRows("IDMFConditionalAccessPolicies", new SortColumn[] {
                new SortColumn("IDMFConditionalAccessPolicies", "PRIORITY", Boolean.TRUE)
            });
            if(!dataObject.isEmpty()){
                Iterator policiesIterator = dataObject.getRows("IDMFConditionalAccessPolicies");
                while(policiesIterator.hasNext()){
                    ConditionalAccessPolicy accessPolicy = new ConditionalAccessPolicy((Row) policiesIterator.next());
                    CAPFeatureAnalyzer featureHandler = CAPFeatureUtil.getFeatureHandler(accessPolicy.getPolicyId(), this.featureId);
                    Integer assignmentTypePriority = featureHandler.getMatchedAssignmentPriority();
                    // Policies whose handler yields a null priority are left out of every group.
                    if(assignmentTypePriority != null){
                        if(!this.mappedCAPolicies.containsKey(assignmentTypePriority)){
                            this.mappedCAPolicies.put(assignmentTypePriority, new ArrayList<ConditionalAccessPolicy>());
                        }

                        this.mappedCAPolicies.get(assignmentTypePriority).add(accessPolicy);
                    }
                }
            }
        }
        catch(Exception e){
            // A failure is logged and leaves the map with whatever groups were added before it, so
            // construction still completes.
            logger.log(Level.SEVERE, "Exception", e);
        }
    }

    public ConditionalAccessSpecifier getAccessToken(){
        try{
            logger.log(Level.INFO, CAPUtil.getParsedRequest().toString());
            return new ConditionalAccessSpecifier(featureId, featureName, getMatchedPolicy());
        }
        catch(IDMException e){
            logger.log(Level.INFO, e.getMessage());
            // Null signals that no policy matched; checkPermission treats that as allowed.
            return null;
        }
    }

    public boolean checkPermission(){
        ConditionalAccessSpecifier accessToken = getAccessToken();
        return (accessToken == null || accessToken.checkPermission());
    }

}
