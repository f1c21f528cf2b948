package com.calvodex.idmf.fw.conditionalaccess.policies.assignments;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Implemented once per assignment type. CAPAssignments creates the class named in IMPL_CLASS and
 * calls it for every type row, in ascending PRIORITY order.
 */
public interface CAPAssignmentInterface {

    
    /**
     * stores assignment details
     * @param policyId
     * @param dobj
     * @param selectedAuthDetails
     * @throws DataAccessException 
     */
    public void storeAssignmentDetails(Object policyId, DataObject dobj, JSONObject selectedAuthDetails) throws DataAccessException;
    
    /**
     * this method returns whether the assignment matches or not.
     * @return 
     */
    public boolean isAssigned(int policyId,int featureId,Hashtable userDetails);
    
    /**
     * returns assignment details
     * @param policyId
     * @return 
     */
    public JSONObject getAssignmentDetails(int policyId);
    
}
