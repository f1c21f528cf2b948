package com.calvodex.itsf.onpremise.cloudsources.cloudtrail;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.CTLogStoreHandler;
import com.calvodex.itsf.onpremise.logcollection.aws.cloudtrail.AWSCloudTrailProcessingExecutor;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static registry of running CloudTrail executors, one map entry per collection config id.
 */
public class CPLExecutors
{
    private static HashMap<Long,AWSCloudTrailProcessingExecutor> executors=new HashMap<Long,AWSCloudTrailProcessingExecutor>();
    
    /**
     * This method will stop the CPLExecutor corresponding to the collectionConfigId and remove it from the HashMap.
     * The trail is then deleted from the DB.
     * @param collectionConfigId which should be used for the retrieval of CPLExecutor from the HashMap
     * @return true if the executor was stopped and the trail deleted, false otherwise
     */
    public static boolean removeExecutor(String collectionConfigId)
    {
        try
        {
        	// The trail is deleted from the DB only after the executor has stopped; if stopping
        	// fails, the DB row is kept.
        	if(stopExecutor(Long.parseLong(collectionConfigId))) {    		
        		
        		CTLogStoreHandler.getInstance().deleteTrailFromDB(collectionConfigId);
        		return true;
        	}
        	return false;
        }
        catch(DataAccessException dae){
        	Logger.getLogger("Sync").log(Level.SEVERE,"Exception while accessing the DB");
        	dae.printStackTrace();
        	return false;
        }
        catch(Exception e)
        {
        	// A non-numeric id makes Long.parseLong throw, which ends here and returns false.
        	Logger.getLogger("Sync").log(Level.SEVERE,"Exception while stopping the executor : "+e);
        	e.printStackTrace();
            return false;
        }
    }
    
    /**
     * This method will stop the CPLExecutor corresponding to the collectionConfigId and remove it from the HashMap.
     * @return true if the executor was stopped, false otherwise
     */
    public static boolean stopExecutor(long collectionConfigId)
    {
        try
        {
        	Logger.getLogger("Sync").log(Level.INFO,"Stopping the CPL Executor for the collectionConfigId, "+collectionConfigId);
            // If no executor is registered for the id, get returns null and the call falls into
            // the catch, returning false.
            AWSCloudTrailProcessingExecutor exe = executors.get(collectionConfigId);
            exe.stop();
            Logger.getLogger("Sync").log(Level.INFO,"Removing the CPL Executor for the collectionConfigId, "+collectionConfigId);

            // The entry is removed only after stop succeeds; if stop throws, it stays in the map.
            executors.remove(collectionConfigId);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.getLogger("Sync").log(Level.SEVERE,"Exception while stopping the executor : "+e);
            return false;
        }
    }
    
    /**
     * This method will add the CPLExecutor to the HashMap and start it.
     * @return true if the executor was added, false otherwise
     */
    public static boolean addExecutor(long collectionConfigId, AWSCloudTrailProcessingExecutor obj)
    {
        try
        {
            Logger.getLogger("Sync").log(Level.INFO,"Adding the CPL Executor for the uid, "+collectionConfigId);
            executors.put(collectionConfigId, obj);
            Logger.getLogger("Sync").log(Level.INFO,"Starting the CPL Executor, "+obj.toString());
            // A failure to start is only logged: the method still returns true and the executor
            // stays registered.
            try{
            	//Starting the CPL Executor
                obj.start();
            }catch(Exception ex){
            	Logger.getLogger("Sync").log(Level.SEVERE,null, ex);
            }
            return true;
        }
        catch(Exception ex)
        {
            Logger.getLogger("Sync").log(Level.SEVERE,null,ex);
            return false;
        }
    }
  
    /**
     * This method will return whether an executor exists in the executors HashMap for the collectionConfigId.
     * @param collectionConfigId
     * @return boolean
     */
    public static boolean isPresent(long collectionConfigId)
    {
        // Callers check this before stopping, since stopExecutor returns false when no executor is
        // registered.
        return executors.containsKey(collectionConfigId);
    }
}
