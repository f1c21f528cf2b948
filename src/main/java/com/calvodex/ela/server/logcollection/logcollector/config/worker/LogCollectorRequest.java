/*
 * Singleton front door for log-collection requests. The first getInstance call builds a priority
 * blocking queue, shares it with one LogCollectorRequestProcessor and starts worker threads named
 * LogCollectorRequestProcessor-0 and LogCollectorRequestProcessor-1. Callers then add listeners,
 * optionally with a Priority, and the workers take them in the order the priority queue gives.
 */
package com.calvodex.ela.server.logcollection.logcollector.config.worker;

import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Use this class to collect request for Log Collection
 *
 */
public class LogCollectorRequest {
    private static final int MAX_THREADS=2;
    private static LogCollectorRequest instance = null;
    private ConcurrentQueue<PriorityQueueField<LogCollectorRequestListener>> queue = null; 
    
    private LogCollectorRequest(int MaxThreads){
        queue = new CommonQueueImpl(new PriorityBlockingQueue());
        LogCollectorRequestProcessor processor = new LogCollectorRequestProcessor(queue);
        // The loop count comes from MAX_THREADS, so two threads are started from the same
        // processor and both take from the shared queue.
        for(int i=0;i< MAX_THREADS ;i++){
            Thread thread = processor.start();
            thread.setName("LogCollectorRequestProcessor-"+i); //No I18N
        }
    }
    
    public static LogCollectorRequest getInstance(){
        if(instance == null){
            instance = new LogCollectorRequest(MAX_THREADS);
        }
        return instance;
    }
    
    public void add(LogCollectorRequestListener data) throws Exception{
        PriorityQueueField<LogCollectorRequestListener> entry = new PriorityQueueField(data);
        // Skips the add when an equal entry is already waiting, as judged by PriorityQueueField
        // equality.
        if (!queue.contains(entry)) {
            queue.add(entry);
        }
    }
    
     public void add(LogCollectorRequestListener data,Priority priority) throws Exception{
        PriorityQueueField<LogCollectorRequestListener> entry = new PriorityQueueField(data,priority);
        if (!queue.contains(entry)) {
            queue.add(entry);
        }
    }
    
}
