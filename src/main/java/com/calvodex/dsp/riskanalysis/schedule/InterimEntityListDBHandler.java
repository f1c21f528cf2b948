package com.calvodex.dsp.riskanalysis.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*

This Class extends Thread, as it is kicked off once and will live forever, irrespective of if the executionHandler still exists or not.
it will update DB every 15 mins and call callBackFromInterimListUpdate of the registered executionHandlers

 */


public class InterimEntityListDBHandler extends Thread {

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    private Long sleepTime = (1000 * 60) * 15L;   //15 mins to refresh
    private static volatile InterimEntityListDBHandler instance = null;
    private static Object lockObj = new Object();

    //This will hold the records which are added since the last database update
    private HashMap<String,Row> toAddEntityList;

    //This will hold the records to be deleted from DB, grouped by data source
    private HashMap<Integer,ArrayList> toDelEntityList;


    /**
     * The instance is volatile, so the double-checked lock hands out a fully built object. The
     * thread is started once, inside the lock.
     */
    public static InterimEntityListDBHandler getInstance(){
        if (instance == null) {
            synchronized (InterimEntityListDBHandler.class) {
                if (instance == null) {
                    instance = new InterimEntityListDBHandler();
                    instance.start();   //first time, this Thread is kicked off, this will keep running forever.
                }
            }
        }
        return instance;
    }

    private boolean isNewDataAvailable = false;

    private InterimEntityListDBHandler(){
        toAddEntityList = new HashMap<>();
        toDelEntityList = new HashMap<>();
    }

    /**
     * The loop never exits. An exception skips the sleep, so the next cycle starts at once.
     */
    public void run(){
        while(true){
            try{
                //1. Go through the interim list
                //2. Update to DB.
                processDBBatch();

                //3. Call callBackFromInterimListUpdate() of all the registered executionHandlers
                callTheCallBackHandlers();

                //This function will stop executing until given time has elapsed.
                Thread.sleep(sleepTime);
            }catch(Exception x){
                x.printStackTrace();
            }
        }
    }

    private void callTheCallBackHandlers(){
        // Callbacks run while this monitor is held, so register and remove calls on other threads
        // wait until every callback finishes.
        synchronized (callBackHandlers){
            for(RAExecutionHandler eachExecutionHandler:callBackHandlers.values()){
                try{
                    eachExecutionHandler.callBackFromInterimListUpdate();
                }catch(Exception x){
                    x.printStackTrace();
                }
            }
        }
    }

    private void processDBBatch(){

        logger.log(Level.INFO,"processDBBatch -> ");

        if(isNewDataAvailable){
            Persistence persistence = CommonUtil.getPersistence();
            HashMap<String,Row> insertEntityList;
            HashMap<Integer,ArrayList> deleteEntityList;

            // Fresh maps are swapped in under lockObj. addEntity and deleteEntity can keep
            // queueing while this batch is written without the lock.
            synchronized(lockObj){
                isNewDataAvailable = false;
                insertEntityList = toAddEntityList;
                deleteEntityList = toDelEntityList;

                toAddEntityList = new HashMap<>();
                toDelEntityList = new HashMap<>();
            }

            //First do the deletes, that might have happened during the intervening period.
            for(Integer dataSource:deleteEntityList.keySet()){
                ArrayList deleteList = deleteEntityList.get(dataSource);
                for(Object eachObj : deleteList){
                    HashMap<String, Object> entityObject = (HashMap<String, Object>)eachObj;
                    try{
                        Criteria deleteCriteria = null;
                        // Entries for other data sources leave the queue, but nothing is deleted
                        // for them.
                        if(dataSource == RAConstants.DataSource.FILE_SERVER_SHARE){
                            // Deletes RAInterimShareList rows whose SHARE_NAME equals the entity's
                            // "shareName" value.
                            deleteCriteria = new Criteria(Column.getColumn("RAInterimShareList","SHARE_NAME"), (String)entityObject.get("shareName"), QueryConstants.EQUAL);
                            CommonUtil.getPersistence().delete(deleteCriteria);
                        }

                    }catch(Exception x){
                        x.printStackTrace();
                    }
                }
            }

            //Next do the Insert of the freshly read data, in a different transaction block
            for(Row folderEntryRow : insertEntityList.values()){
                try{
                    // Each row gets its own DataObject, so one failing insert does not stop the
                    // rest. Failures are ignored.
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                    dataObj.addRow(folderEntryRow);
                    persistence.add(dataObj);
                }catch(Exception x){
                    //Most of these are expected exceptions.
                    int i = 0;
                }
            }

        } //Nothing to do
    }

    /**
     * A later call with the same entityName replaces the queued row. Always returns true.
     */
    public boolean addEntity(String entityName, Row row){
        synchronized(lockObj){
            this.isNewDataAvailable = true;
            this.toAddEntityList.put(entityName,row);
        }
        return true;
    }

    /**
     * If the entity is still waiting to be inserted, this only cancels that insert and queues no
     * delete. Otherwise entityObject is queued under dataSource. For file server shares it needs a
     * "shareName" value.
     */
    public boolean deleteEntity(String entityName, HashMap<String, Object> entityObject, Integer dataSource){
        synchronized(lockObj){
            this.isNewDataAvailable = true;

            if(toAddEntityList.get(entityName) != null){
                this.toAddEntityList.remove(entityName);
                return true;
            }else{

                ArrayList deleteList = toDelEntityList.get(dataSource);
                if(deleteList == null){
                    deleteList = new ArrayList();
                    toDelEntityList.put(dataSource,deleteList);
                }
                deleteList.add(entityObject);
            }
        }
        return true;
    }

    /**
     * Lets callers hold the same lock that guards the pending add and delete queues.
     */
    public static Object getDBLockObj(){
        return lockObj;
    }



    /**
     * Holds all the executionHandlers that are called back after each DB update.
     * Key is ExecutionScheduleID and value is instance of the executionHandler
     */
    private static HashMap<Long,RAExecutionHandler> callBackHandlers = new HashMap<>();

    /**
     * Handlers are keyed by execution schedule id, so a second handler with the same id replaces
     * the first.
     */
    public static boolean registerCallBackHandler(RAExecutionHandler handler){
        synchronized(callBackHandlers){
            callBackHandlers.put(handler.getExecutionScheduleId(),handler);
        }
        return true;
    }

    public static boolean removeCallBackHandler(RAExecutionHandler handler){
        synchronized(callBackHandlers){
            callBackHandlers.remove(handler.getExecutionScheduleId());
        }
        return true;
    }
}
