/*
 * Declares the pluggable queue backend that APFActionQueueUtil loads by the key
 * APF_ACTION_QUEUE_IMPL and delegates to: building and submitting queue rows, updating normal and
 * retry queue statuses, scheduling one claimed row, and starting a worker per scheduler name.
 */
package com.calvodex.wsmfw.apf.acf.action.queue;

import java.util.LinkedList;

/**
 * Interface to hold the APF action queue related methods
 */
public interface APFActionQueue 
{
    public Object createActionQueue(Object refName);
    
    public void submitActionQueue(LinkedList<Object> queue) throws Exception;
    
    public void updateActionQueueStatus(Long actionQueueId , int status) throws Exception;
    
    public void createRetryActionQueueRow(String refName , Long exeId) throws Exception;
    
    public void updateRetryActionQueueStatus(Long exeId , int status) throws Exception;
    
    public void scheduleAction(Object row , String fileName , String taskName, String schedulerName) throws Throwable;
    
    public void initiateQueueWorker(String schedulerName) throws Exception;
}
