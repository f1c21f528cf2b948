package com.calvodex.adssp.server.selfservice.passwordsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSPSelfServiceQueueHandler {
    
    public static final String OPERATION_QUEUE_TABLE = "SSPSelfServiceQueue";
    
    public static final String QUEUE_ID = "QUEUE_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String OPERATION_NAME = "OPERATION_NAME";
    public static final String OPERATION_ID = "OPERATION_ID";
    public static final String SSP_OPERATION_TABLE = "SSPSelfServiceOperation";
    
    private static Hashtable selfServiceOperationDetails = null;
    
    private static Logger logger = Logger.getLogger(SSPSelfServiceQueueHandler.class.getName());

    /**
     * Add self service operation to operation Queue.
     * @param userName
     * @param domainName
     * @param operation
     * @return the queue id of the added row
     */
    public static Object addOperationToQueue(String userName,String domainName,String operation) {
        Object queueId = null;
        try {
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            Row row = new Row(OPERATION_QUEUE_TABLE);
            row.set(USER_NAME, userName);
            row.set(DOMAIN_NAME, domainName);
            row.set(OPERATION_ID, getOperationId(operation));
            queueId = row.get(QUEUE_ID);
            dataObject.addRow(row);
            DBUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "addOperationToQueue Exception :-", ex.getMessage());
        }
        return queueId;
    }

    /**
     * Check whether any self-service operation is exist in the operation Queue for the specified user.
     * @param userName
     * @param domainName
     * @param operations
     */
    public static boolean isOperationExistForUser(String userName,String domainName,List<String> operations) {
        Criteria criteria = new Criteria(Column.getColumn(OPERATION_QUEUE_TABLE, USER_NAME), userName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(OPERATION_QUEUE_TABLE, DOMAIN_NAME), domainName, 0));
        List<Long> operationIds = new ArrayList<Long>();
        for(String operationName : operations){
            operationIds.add(getOperationId(operationName));
        }
        criteria = criteria.and(new Criteria(Column.getColumn(OPERATION_QUEUE_TABLE, OPERATION_ID), operationIds.toArray(), 8));
        return isOperationExistForUser(criteria);
    }

    /**
     * Check whether any self-service operation is exist in the operation Queue for the specified user.
     * @param userName
     * @param domainName
     * @param operation
     */
    public static boolean isOperationExistForUser(String userName,String domainName,String operation) {
        return isOperationExistForUser(getCriteria(userName, domainName, operation));
    }

    /**
     * Check whether any self-service operation is exist in the operation Queue for the specified user.
     * @param criteria
     */
    public static boolean isOperationExistForUser(Criteria criteria) {
        try {
            DataObject dataObject = DBUtil.getDataObject(OPERATION_QUEUE_TABLE, criteria);
            return !dataObject.isEmpty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "isOperationExistForUser Exception :-", ex.getMessage());
        }
        return false;
    }

    /**
     * Delete the operation from the Operation Queue once the operation completed.
     * @param userName
     * @param domainName
     * @param operation
     */
    public static void deleteFromSelfServiceQueue(String userName,String domainName,String operation) {
        try {
            DBUtil.getPersistence().delete(getCriteria(userName, domainName, operation));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "deleteFromSelfServiceQueue Exception :-", ex.getMessage());
        }
    }

    /**
     * Clear all data from Operation Queue.
     */
    public static void clearSelfServiceQueue(){
        try {
            DBUtil.getPersistence().delete(new DeleteQueryImpl(OPERATION_QUEUE_TABLE));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "clearSelfServiceQueue Exception :-", ex.getMessage());
        }
    }

    private static Criteria getCriteria(String userName,String domainName,String operation){
        Criteria criteria = new Criteria(Column.getColumn(OPERATION_QUEUE_TABLE, USER_NAME), userName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(OPERATION_QUEUE_TABLE, DOMAIN_NAME), domainName, 0));
        criteria = criteria.and(new Criteria(Column.getColumn(OPERATION_QUEUE_TABLE, OPERATION_ID), getOperationId(operation), 0));
        return criteria;
    }

    /**
     * Get Operation id for the operation name.
     * @param operationName
     */
    public static Long getOperationId(String operationName){
        if(selfServiceOperationDetails == null){
            getSelfServiceOperationDetails();
        }
        return ((Long)selfServiceOperationDetails.get(operationName));
    }

    /**
     * Get self-service operation details from DB.
     */
    public static Hashtable getSelfServiceOperationDetails(){
        try {
            selfServiceOperationDetails = new Hashtable();
            DataObject dataObject = DBUtil.getPersistenceLite().get(SSP_OPERATION_TABLE, (Criteria)null);
            Row row;
            for(Iterator iterator = dataObject.getRows(SSP_OPERATION_TABLE); iterator.hasNext();) {
                row = (Row)iterator.next();
                selfServiceOperationDetails.put((String)row.get(OPERATION_NAME), (Long)row.get(OPERATION_ID));
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "getSelfServiceOperationDetails Exception :-", ex.getMessage());
        }
        return selfServiceOperationDetails;
    }

}
