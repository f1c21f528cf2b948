/*
 * Routes row updates to per-table ObjectUpdateQueue objects by generation id. registerForUpdation
 * creates or reuses the queue for a table and links the generation id to it. add forwards rows
 * through that link, and isCompleted asks the linked queue. A generation must be registered before
 * add, since an unlinked id leaves the queue null.
 */
package com.calvodex.fap.common.server;

import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateQueue;

import java.util.Hashtable;

public class DBQueue{     
    private Hashtable queues = null;
    private Hashtable generationIdQueueMap = null;
    private static DBQueue instance = null;

    public static DBQueue getInstance() {
        if (instance == null) {
            synchronized (DBQueue.class) {
                if (instance == null) {
                    instance = new DBQueue();
                }
            }
        }
        return instance;
    }

    private DBQueue() {
         queues = new Hashtable();
         generationIdQueueMap = new Hashtable();
    }

    public void registerForUpdation(String tableName,Long generationId,Hashtable prop){
        ObjectUpdateQueue queue = null;
        if(queues.get(tableName) == null ){
            queue = new ObjectUpdateQueue();
            queues.put(tableName,queue);
        }
        else{
            queue = (ObjectUpdateQueue)queues.get(tableName);
        }
        queue.setProps(generationId,prop);
        // Only the first registration links a generation id, so a later one for a different table
        // keeps the first queue.
        if(generationIdQueueMap.get(generationId) == null){
            generationIdQueueMap.put(generationId,queue);
        }
    }

    /**
     * Removes only the link; the table's queue stays in queues for reuse.
     */
    public void deRegister(Long generationId){
        generationIdQueueMap.remove(generationId);
    }

    public void add(Long generationId,String guid ,Hashtable singleRowMap,Hashtable multiRowMap){
        ObjectUpdateQueue queue = (ObjectUpdateQueue)generationIdQueueMap.get(generationId);
        queue.addToQueue(generationId,guid,singleRowMap,multiRowMap);
    }

    public boolean isCompleted(Long generationId){
        // Unregistered or deregistered ids count as completed.
        boolean status = true;
        ObjectUpdateQueue queue = (ObjectUpdateQueue)generationIdQueueMap.get(generationId);
        if(queue != null ){
           status = queue.isCompleted(generationId);
        }
        return status;
    }
}
