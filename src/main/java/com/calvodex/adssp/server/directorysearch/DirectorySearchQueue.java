/*
 * Background thread that collects directory-object records from producers and writes them to the
 * database in batches. addToQueue groups entries by object class in a DirectorySearchDBObject,
 * guarded by the obj lock. The worker wakes every 500 ms, or sooner once 500 entries are pending,
 * and process swaps the whole table for an empty one before writing each group through
 * DBUtil.addOrUpdate. Report results are recorded only when tableProps holds a nonzero
 * generationId. After shutDown the loop ends with one final flush, and isCompleted and
 * checkForNextUpdate let producers wait for the queue to drain.
 */
package com.calvodex.adssp.server.directorysearch;

import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.reports.ReportHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectorySearchQueue extends Thread {
    public static Logger reportLogger = Logger.getLogger(
            DirectorySearchQueue.class.getName());
    /**
     * Set true after a worker pass that left nothing pending; addToQueue resets it to false.
     */
    private boolean isCompleted = false;
    private boolean shutDown = false;
    private Hashtable objects = null;
    /**
     * Lock guarding objects and totalCount, so producers and the worker swap and add without
     * losing entries.
     */
    private Object obj = new Object();
    /**
     * Counts addToQueue calls since the last swap; each call counts, even for a repeated GUID.
     */
    private int totalCount =0;
    private Hashtable tableProps = null;
    /**
     * Key column passed to DBUtil.addOrUpdate; subclasses may reassign it.
     */
    protected String tableKey = "OBJECT_GUID";


    public   DirectorySearchQueue() {
        objects = new Hashtable();
        reportLogger.log(Level.INFO, "Initialiazing SearchProfile Queue");
        // The worker starts inside the constructor, so tableProps may still be null for early
        // batches, which are then written without report results.
        start();
    }

    @Override
    public void run() {
        try {
            while ( !shutDown ) {
                checkAndProcess();
            }
            // Flushes entries queued between the last pass and the shutdown flag.
            process();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAndProcess() {
        waitForUpdate(500);
        process();
        // totalCount is read here without the lock; zero means nothing arrived since the swap.
        if ( totalCount == 0 ) isCompleted = true;
    }

    public synchronized void waitForUpdate(long t) {
        try {
            // Waiting on this object's monitor needs the method to be synchronized; it returns on
            // timeout, on addToQueue's notifyAll or on a spurious wakeup.
            super.wait(t);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void process() {
        try {
            int count = 0;
            Hashtable objs = null;
            // Swapping under the lock lets producers keep adding to a fresh table while the old
            // batch is written outside the lock.
            synchronized( obj ) {
                if ( totalCount == 0 )  {
                    return ;
                }
                count = totalCount;
                totalCount = 0;
                objs = objects;
                objects = new Hashtable();
            }
            String domainName = null;
            Long generationId = null;
            // Report results are recorded only when tableProps is set and its generationId is
            // nonzero.
            if ( tableProps != null && ((Long)tableProps.get("generationId")).longValue() != 0) {
                domainName = (String)tableProps.get("domainName");
                generationId = (Long)tableProps.get("generationId");
            }
            Enumeration e = objs.keys();
            while ( e.hasMoreElements() ) {
                DirectorySearchDBObject dbObject = (DirectorySearchDBObject)objs.get(e.nextElement());
                ArrayList guidList = dbObject.getGuidList();
                Hashtable tableMap = dbObject.getTableMap();
                Hashtable multipleMap = dbObject.getMultipleMap();
                String baseTableName = dbObject.getBaseTable();
                String resultTableName = dbObject.getResultTable();
                // All GUIDs of one object class go to the database in a single call.
                DBUtil.addOrUpdate(baseTableName, tableKey, guidList, tableMap, multipleMap);
                if ( generationId != null ) {
                    updateResult(generationId, resultTableName, guidList);
                }
            }
            reportLogger.log(Level.INFO,"Completing the Updation with the total count of "+count);
            return;

        }
        catch(Exception e) {
            // An exception drops the rest of the swapped batch; those entries are not queued
            // again.
            e.printStackTrace();
            return;
        }
    }

    public void updateResult(Long generationId, String resultTableName, ArrayList guids) {
        // A resultHandling value of no-update, in any case, suppresses results; a missing key or
        // any other value records them.
        if ( tableProps.containsKey("resultHandling")) {
            if ( ! ((String)tableProps.get("resultHandling")).equalsIgnoreCase("no-update")) {
                ReportHandler.addSIDReportResult(generationId, resultTableName, guids);
            }
        }
        else {
            ReportHandler.addSIDReportResult(generationId, resultTableName, guids);
        }
    }
    public boolean isCompleted() {
        // After shutDown this always reports completion; a positive count is only logged.
        if ( shutDown ) {
            if ( totalCount > 0 ) {
                reportLogger.log(Level.INFO,"BUG : It Should not happen "+totalCount);
            }
            return true;
        }
        return isCompleted;
    }

    public void shutDown() {
        shutDown = true;
    }

    public void setTableProps(Hashtable props) {
        tableProps = props;
    }
    /**
     * Takes this object's monitor and then obj, while process takes only obj; notifyAll below
     * needs the monitor on this.
     */
    public synchronized void addToQueue( String objectClass, String guid, Hashtable map, Hashtable relationalMap ) {
        isCompleted = false;
        synchronized( obj ) {            
                totalCount++;
                DirectorySearchDBObject dbObject = (DirectorySearchDBObject) objects.get(objectClass);
                if (dbObject == null) {
                    dbObject = new DirectorySearchDBObject(objectClass);
                    objects.put(objectClass, dbObject);                    
                }
                dbObject.add(guid,map,relationalMap);
            
            // Wake the worker early once a full batch is queued
            if ( totalCount >= 500 ) {                
                // Wakes the worker blocked in waitForUpdate so the batch is written before the 500
                // ms timeout.
                notifyAll();
            }
        }
    }

    /**
     * Throttles producers: with 500 or more entries pending, the caller polls every 100 ms until a
     * worker pass leaves the queue empty.
     */
    public void checkForNextUpdate() {
        if ( totalCount >= 500 ) {
            while ( !isCompleted ) {
                try {
                    Thread.sleep(100);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
