/*
 * Decides whether a conditional-access policy applies to a subject by looking for an
 * SSPCAMappedPolicies row that links the given policy and feature pair to one of the subject's own
 * policy IDs. isAssigned expects those IDs as an Object[] stored in subjectDetails under the
 * USER_POLICIES key, and getAssignmentDetails returns an empty JSONObject.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.assignments.CAPAssignmentInterface;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CAPPolicyAssignment implements CAPAssignmentInterface
{
    Logger logger = Logger.getLogger(CAPPolicyAssignment.class.getName());

    @Override
    public void storeAssignmentDetails(Object policyId, DataObject dataObject, JSONObject details) throws DataAccessException {
    }

    @Override
    public boolean isAssigned(int policyId, int featureId, Hashtable subjectDetails) {
        try {
            // A missing or empty USER_POLICIES entry skips the query and leads to false.
            Object[] userPolicies = (Object[]) ((Object[]) subjectDetails.get(UI_CONSTANTS.USER_POLICIES.toString()));
            if( userPolicies != null && userPolicies.length > 0)
            {
                // UNIQUE_ID is derived by CAPFeatureUtil from the policy and feature pair, and
                // POLICY_ID must be IN the subject's policies; one matching row is enough to count
                // as assigned.
                Criteria policyCriteria = new Criteria(Column.getColumn("SSPCAMappedPolicies", "UNIQUE_ID"), CAPFeatureUtil.getUniqueIdForMappedFeature(policyId, featureId), QueryConstants.EQUAL);
                policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("SSPCAMappedPolicies", "POLICY_ID"), userPolicies, QueryConstants.IN));
                DataObject dataObject = CommonUtil.getPersistenceLite().get("SSPCAMappedPolicies", policyCriteria);
                return !dataObject.isEmpty();  
            }
        } catch (Exception e) {
            // Errors, such as a USER_POLICIES value that is not an Object[], are logged and
            // treated as not assigned.
            logger.log(Level.WARNING, "Exception",e);
        }
        return false;
    }

    @Override
    public JSONObject getAssignmentDetails(int policyId) {
        return new JSONObject();
    }

    /**
     * The constant's name is the key isAssigned reads from subjectDetails.
     */
    public enum UI_CONSTANTS {
        USER_POLICIES;
    }
}
