/*
 * Evaluates, stores and reads policy assignments by fanning each call out to the assignment types
 * listed in IDMFConditionalAccessAssignmentTypes, one implementation per type.
 * getAvailableAssignmentTypes loads those rows once, sorted by ascending PRIORITY, and caches them
 * in a static array that the other three methods iterate. For each row, the class named in
 * IMPL_CLASS is obtained through CAPUtil.getInstance and called as a CAPAssignmentInterface.
 * Instances carry a feature id and policy id so getMatchedAssignmentPriority can test the current
 * user against each type in priority order.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.assignments;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPAssignments {
    private static Logger logger = Logger.getLogger(CAPAssignments.class.getName());
    int featureId;
    Object policyId;
    /**
     * Static cache shared by all instances, filled on first use by getAvailableAssignmentTypes.
     */
    private static JSONArray assignmentTypeDetails;
    
    public CAPAssignments(int featureId,Object policyId){
        this.featureId = featureId;
        this.policyId = policyId;
    }
    
    /**
     * The assignmentDetails object is keyed by the assignment type id as a string, for example
     * type 2 reads key "2". A type with no entry gets null from optJSONObject, so each
     * implementation must accept a null detail object.
     */
    public static void storeAssignments(Object policyId,DataObject dobj, JSONObject assignmentDetails) throws DataAccessException{
        JSONArray assignmentTypeDetails = getAvailableAssignmentTypes();
        for(int i=0; i<assignmentTypeDetails.length(); i++){
            JSONObject assignmentTypeDetail = assignmentTypeDetails.getJSONObject(i);
            CAPAssignmentInterface assignObj = (CAPAssignmentInterface) CAPUtil.getInstance(assignmentTypeDetail.getString("IMPL_CLASS"));
            int assignmentTypeId = assignmentTypeDetail.getInt("ASSIGNMENT_TYPE_ID");
            assignObj.storeAssignmentDetails(policyId, dobj, assignmentDetails.optJSONObject(Integer.toString(assignmentTypeId)));
        }
    }
    
    /**
     * Returns -1 when no assignment types are configured, null when none match or any exception
     * occurs, otherwise the PRIORITY of the first matching type. Because the list is sorted
     * ascending, a user matched by types with priorities 1 and 3 gets 1.
     */
    public Integer getMatchedAssignmentPriority(){
        try{
            JSONArray assignmentTypeDetails = getAvailableAssignmentTypes();
            if(assignmentTypeDetails.length() == 0){
                return -1;
            }
            for(int i=0; i<assignmentTypeDetails.length(); i++){
                JSONObject assignmentTypeDetail = assignmentTypeDetails.getJSONObject(i);
                CAPAssignmentInterface assignObj = (CAPAssignmentInterface) CAPUtil.getInstance(assignmentTypeDetail.getString("IMPL_CLASS"));
                if(assignObj.isAssigned((Integer)policyId, featureId, CAPUtil.getUserDetails())){
                    return assignmentTypeDetail.getInt("PRIORITY");
                }
            }
            return null;
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception during assignment check : ",ex);
            return null;
        }
    }
    
    public static JSONObject getAssignmentDetails(int policyId){
        JSONObject assignmentDetails = new JSONObject();
        JSONArray assignmentTypeDetails = getAvailableAssignmentTypes();
        for(int i=0; i<assignmentTypeDetails.length(); i++){
            JSONObject assignmentTypeDetail = assignmentTypeDetails.getJSONObject(i);
            // optInt yields 0 when ASSIGNMENT_TYPE_ID is absent, so such a row is reported under
            // key "0".
            int assignmentId = assignmentTypeDetail.optInt("ASSIGNMENT_TYPE_ID");
            CAPAssignmentInterface assignObj = (CAPAssignmentInterface) CAPUtil.getInstance(assignmentTypeDetail.getString("IMPL_CLASS"));
            // The result mirrors the input shape of storeAssignments, one entry per type id
            // string.
            assignmentDetails.put(Integer.toString(assignmentId), assignObj.getAssignmentDetails(policyId));
        }
        return assignmentDetails;
    }
    
    /**
     * The field is assigned before the query runs, so after a failed load the empty or partly
     * filled array is what every later call returns, and no reload is attempted.
     */
    public static JSONArray getAvailableAssignmentTypes(){
        if(assignmentTypeDetails == null){
            try{
                assignmentTypeDetails = new JSONArray();
                DataObject assignmentTypesDO = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessAssignmentTypes", (Criteria)null);
                assignmentTypesDO.sortRows("IDMFConditionalAccessAssignmentTypes", new SortColumn[]{new SortColumn("IDMFConditionalAccessAssignmentTypes", "PRIORITY", true)});
                Iterator rowsIterator = assignmentTypesDO.getRows("IDMFConditionalAccessAssignmentTypes");
                while(rowsIterator.hasNext()){
                    JSONObject assignmentTypeDetail = DBUtil.getRowAsJSON((Row)rowsIterator.next());
                    assignmentTypeDetails.put(assignmentTypeDetail);
                }
            }catch(Exception ex){
                logger.log(Level.WARNING, "Exception", ex);
            }
        }
        return assignmentTypeDetails;
    }
    
}
