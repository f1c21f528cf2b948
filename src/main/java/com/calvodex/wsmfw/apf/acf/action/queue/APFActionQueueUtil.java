/*
 * Static entry points for the action queue. Every operation except the two queue-draining loops is
 * forwarded to the APFActionQueue that ObjectFactory returns for APF_ACTION_QUEUE_IMPL, looked up
 * anew on each call. processActionQueue and processRetryActionQueue read queued rows from the
 * common database and claim each one by setting it INITIATED and saving it. Each claimed row then
 * goes to scheduleAction with the matching module name. Both loops go on only while the caller's
 * lock value matches the one cached under their lock key and no stop is requested, and both return
 * the last lock value read.
 */
package com.calvodex.wsmfw.apf.acf.action.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionQueueUtil 
{
    private static final Logger LOGGER = Logger.getLogger(APFActionQueueUtil.class.getName());
    
    /**
     * Cache keys holding the value of the worker that owns each queue; the loops compare it with
     * the caller's value before claiming each row.
     */
    public static final String ACTION_QUEUE_LOCK_KEY = "ACTION_QUEUE_LOCK_KEY";
    /**
     * Module names passed to scheduleAction; RETRY_ACTION_EXECUTION is the same text the execution
     * scheduler compares with its MODULE_NAME input.
     */
    public static final String ACTION_EXECUTION = "ACTION_EXECUTION";
    public static final String ACTION_QUEUE = "ACTION_QUEUE";
    public static final String RETRY_ACTION_QUEUE_LOCK_KEY = "RETRY_ACTION_QUEUE_LOCK_KEY";
    public static final String RETRY_ACTION_EXECUTION = "RETRY_ACTION_EXECUTION";
    public static final String RETRY_ACTION_QUEUE = "RETRY_ACTION_QUEUE";

    /**
     * Plain int constants rather than an enum, so they are stored in and compared against the
     * QUEUE_STATUS column directly; in this code a row moves from QUEUED to INITIATED when a loop
     * claims it, then RUNNING when execution starts and COMPLETED after post operation.
     */
    public static class QUEUE_STATUS
    {
        public static final int QUEUED = 0;
        public static final int INITIATED = 1;
        public static final int RUNNING = 2;
        public static final int COMPLETED = 3;
        public static final int STOPPED = 4;
    }
    
    public static APFActionQueue getActionQueueImpl() throws Exception
    {
        // The factory result is cast directly, so an object of another type under that key fails
        // with ClassCastException.
        return (APFActionQueue)ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL" , new boolean[0]);
    }
    
    public static Object createActionQueueRow(Object refName) throws Exception
    {
        APFActionQueue actionQueueImpl = (APFActionQueue)ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL" , new boolean[0]);
        return actionQueueImpl.createActionQueue(refName);
    }
         
    public static void submitActionQueue(LinkedList<Object> queue) throws Exception
    {
        APFActionQueue actionQueueImpl = (APFActionQueue)ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL" , new boolean[0]);
        actionQueueImpl.submitActionQueue(queue);
    }
    
    public static void updateActionQueueStatus(Long actionQueueId , int status) throws Exception
    {
        APFActionQueue actionQueueImpl = (APFActionQueue)ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL" , new boolean[0]);
        actionQueueImpl.updateActionQueueStatus(actionQueueId, status);
    }
    
    /**
     * currentLockValue identifies the calling worker and must be non-null, since equals is called
     * on it; the caller gets back the lock value last read from the cache.
     */
    public static Object processActionQueue(String currentLockValue) throws Throwable
    {
        // This first read is returned as is only when the loop never runs, for example when no row
        // is QUEUED or a stop is already requested.
        Object lockValue = CacheHandler.get(ACTION_QUEUE_LOCK_KEY, true,false ,true);
        
        Persistence commonPersistence = APFAMCommonUtil.getCommonDBPersistence();
        
        // All QUEUED rows are loaded once up front, so rows queued later are left for the next
        // call.
        DataObject queueDO = DBUtil.getDataObject(commonPersistence, "APFExecutableActionQueue", "QUEUE_STATUS", QUEUE_STATUS.QUEUED);
        Iterator<Row> queueItr = queueDO.getRows("APFExecutableActionQueue");
        
        while(queueItr.hasNext() && !APFAMCommonUtil.stopQueue(false))
        {
            // The lock is read again before each row, so a worker that lost ownership mid-run
            // stops at its next row and returns the new holder's value.
            lockValue = CacheHandler.get(ACTION_QUEUE_LOCK_KEY, true,false ,true);
            if (!currentLockValue.equals(lockValue))
            {
                LOGGER.log(Level.SEVERE,"Action queue worker thread [ - " +currentLockValue + "] is occupied by :: " + lockValue + " at "+System.currentTimeMillis());
                return lockValue;
            }
            
            // A second stop check after the lock read lets a stop seen at this point return before
            // the row is claimed.
            if(APFAMCommonUtil.stopQueue(false))
            {
                LOGGER.log(Level.SEVERE,"Action queue worker thread [ - "+currentLockValue +"] is stopped manually with lock value :: "+lockValue + " at "+System.currentTimeMillis());
                return lockValue;
            }
            
            Row queueRow = queueItr.next();
            // The row is marked INITIATED and saved before scheduling, so a later pass, which
            // selects only QUEUED rows, does not pick it up again.
            queueRow.set("QUEUE_STATUS", QUEUE_STATUS.INITIATED);
            queueDO.updateRow(queueRow);
            commonPersistence.update(queueDO);
            String refName = (String) queueRow.get("QUEUE_REF_NAME");
            try
            {
                // The execution status for the reference is set to 1 only after scheduleAction
                // returns; an Exception is logged and the loop moves on, while a Throwable that is
                // not an Exception escapes the method.
                scheduleAction(queueRow,refName,"Action Execution Scheduler" ,"ACTION_EXECUTION");
                APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception occured during action schedule with refName : "+refName+" Queue Id : "+queueRow.get("EXECUTABLE_ACTION_QUEUE_ID"));
            }
            // The thread-local space is reset to the common space after every row, before the next
            // database update.
            ADSSaSThreadLocal.setCurrentZaaid(APFAMCommonUtil.getCommonSpaceName());
        }
        return lockValue;
    }
    
    public static Object processRetryActionQueue(String currentLockValue) throws Throwable
    {
        // As in processActionQueue, this first read is returned only when the loop body never
        // runs.
        Object lockValue = CacheHandler.get(RETRY_ACTION_QUEUE_LOCK_KEY, true, false, true);
        
        Persistence commonPersistence = APFAMCommonUtil.getCommonDBPersistence();
        
        // Only QUEUED retry rows whose NEXT_EXECUTION_TIME passes the comparison against the
        // current time are selected, and they are ordered by that column.
        Criteria retryQueueCriteria = new Criteria(Column.getColumn("APFExecutableRetryActionQueue","QUEUE_STATUS"),QUEUE_STATUS.QUEUED , 0);
        retryQueueCriteria = retryQueueCriteria.and(new Criteria(Column.getColumn("APFExecutableRetryActionQueue","NEXT_EXECUTION_TIME"),System.currentTimeMillis(), 6));
        SelectQuery retryQueueQuery = new SelectQueryImpl(Table.getTable("APFExecutableRetryActionQueue"));
        retryQueueQuery.addSortColumn(new SortColumn(Column.getColumn("APFExecutableRetryActionQueue","NEXT_EXECUTION_TIME"),false));
        retryQueueQuery.addSelectColumn(Column.getColumn("APFExecutableRetryActionQueue","*"));
        retryQueueQuery.setCriteria(retryQueueCriteria);
        DataObject retryQueueDO = commonPersistence.get(retryQueueQuery);
        Iterator<Row> retryQueueItr = retryQueueDO.getRows("APFExecutableRetryActionQueue");
        
        while(retryQueueItr.hasNext() && !APFAMCommonUtil.stopQueue(true))
        {
            lockValue = CacheHandler.get(RETRY_ACTION_QUEUE_LOCK_KEY, true, false, true);
            // Unlike processActionQueue there is no separate stop check: if a stop is already
            // requested, a lock mismatch does not return here, the current row is still claimed
            // and scheduled, and the loop condition ends the run afterwards.
            if (!currentLockValue.equals(lockValue)&& !APFAMCommonUtil.stopQueue(true))
            {
                LOGGER.log(Level.SEVERE,"Retry action queue worker thread [ - " +currentLockValue + "] is occupied by :: " + lockValue+" at "+System.currentTimeMillis());
                return lockValue;
            }
            
            Row retryQueueRow = retryQueueItr.next();
            //Update the status before using this record on action execution
            retryQueueRow.set("QUEUE_STATUS", QUEUE_STATUS.INITIATED);
            retryQueueDO.updateRow(retryQueueRow);
            // The claim is saved before scheduling for the same reason as in processActionQueue:
            // later passes select only QUEUED rows.
            commonPersistence.update(retryQueueDO);
            
            String refName = (String) retryQueueRow.get("QUEUE_REF_NAME");
            try
            {
                scheduleAction(retryQueueRow,refName,"Retry Action Execution Scheduler" ,"RETRY_ACTION_EXECUTION");
                APFActionEngineUtil.updateActionExecutionStatus(refName, 1);
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception during action schedule with refName "+refName+"Queue ID "+retryQueueRow.get("EXECUTABLE_ACTION_QUEUE_ID"));
            }
            ADSSaSThreadLocal.setCurrentZaaid(APFAMCommonUtil.getCommonSpaceName());
        }
        
        return lockValue;
    }
    
    public static void scheduleAction(Row queueRow , String refName , String scheduleName , String moduleName) throws Throwable
    {
        APFActionQueue actionQueueImpl = (APFActionQueue)ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL" , new boolean[0]);
        // The reference name is forwarded as the fileName argument of the implementation's
        // scheduleAction.
        actionQueueImpl.scheduleAction(queueRow , refName , scheduleName ,moduleName);
    }
    
    public static void initiateQueueWorker(String moduleName) throws Exception
    {
        APFActionQueue actionQueueImpl = (APFActionQueue)ObjectFactory.getInstance().getImpl("APF_ACTION_QUEUE_IMPL" , new boolean[0]);
        actionQueueImpl.initiateQueueWorker(moduleName);
    }
}
