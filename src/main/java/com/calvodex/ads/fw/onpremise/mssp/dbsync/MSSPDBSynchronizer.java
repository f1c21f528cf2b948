/*
 * Runs an MSSP database sync, either as a scheduled task or on demand. Under the shared SYNCLOCK
 * it may force-publish modules, then fetches events for a product through the MSSP subscriber,
 * sorts them and executes them. If the fetched list was non-empty, it then asks subscribers to
 * sync, outside the lock. The task entry point logs every exception, while the on-demand overloads
 * log it and rethrow it.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSSPDBSynchronizer extends DBSynchronizer {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * Passes true, so each scheduled run force-publishes modules before fetching, and it runs for
     * no particular product.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            synchronize(null, true);
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
    }

    public JSONArray synchronize(boolean... forcePublish) throws Exception {
        return synchronize(null,forcePublish);
    }


    public JSONArray synchronize(Long productID, boolean... forcePublish) throws Exception {
        taskCompleted = false;
        JSONArray syncStatus = null;
        // Sets up the subscriber lazily; if setInstance fails, the method returns null without
        // taking the lock.
        if(subscriber==null && !setInstance()){
            out.log(Level.INFO,"Missing Subscription Configuration hence returning");
            return syncStatus;
        }
        int numberofEvents = 0;
        // The unlock sits in finally, so the lock is released even when fetching or execution
        // throws.
        SYNCLOCK.lock();
        try {
            // Only the first varargs flag counts, and a call with no flags skips force publishing.
            if (forcePublish.length >0 && forcePublish[0]) {
                out.log(Level.INFO, "Force publish started");
                DBSyncModulesContainer.forcePublishModules();
            }
            syncStatus = ((MSSPSubscriber) subscriber).fetchEvents(productID, forcePublish);
            subscriber.sortEvents();
            JSONArray events = subscriber.getEventsToExecute();
            if (events != null) {
                numberofEvents = events.length();
            }
            executeEventData(events,syncStatus);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception during dbSync", e);
            throw e;
        } finally {
            SYNCLOCK.unlock();
        }

        // A null event list counts as zero, so subscribers are only told to sync after at least
        // one event was fetched.
        if(numberofEvents>0){
            syncWithSubscribers(productID);
        }
        return postSynchronize(syncStatus);

    }

    /**
     * A null product ID falls through to the no-argument overload; otherwise it calls the
     * MSSP_SYNC_NOW REST action for that product with empty properties and logs any failure
     * instead of rethrowing it.
     */
    public static void syncWithSubscribers(Long productID) {
        if(productID==null){
            syncWithSubscribers();
            return;
        }
        Properties properties = new Properties();
        out.log(Level.INFO, "syncWithSubscribers:",productID.toString());
        try {
            out.log(Level.INFO, "Inside Sync With Subscribers:", productID);
            RestAPI restAPI = new RestAPI();
            restAPI.execute(productID, "MSSP_SYNC_NOW", properties);
        } catch (Exception e) {out.log(Level.INFO, "DBSynchronizer:syncWithSubscribers:", e.getMessage());
        }
    }

}
