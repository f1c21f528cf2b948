/*
 * Queues user IDs for report-permission assignment and drains them with a pool of worker
 * processors sized from a configuration table. Class loading builds the shared queue, the
 * processor that reads it and the executor. The static block then adds one processor per
 * configured thread. Callers only enqueue, through the singleton.
 */
package com.calvodex.ela.server.common.config.technician;

import com.calvodex.ela.server.common.config.technician.processor.ReportsPermissionProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

public class ReportsPermissionQueueHandler {
	
	private static int maxThreads = 2;
	private static ReportsPermissionQueueHandler instance = null;
	private static CommonQueueImpl<Long> reportsPermissionCommonQueue = new CommonQueueImpl<Long>();
	private static ReportsPermissionProcessor reportsPermissionProcessor = new ReportsPermissionProcessor(reportsPermissionCommonQueue);
	/**
	 * Field initializers run before the static block, so the executor is built while maxThreads
	 * still holds 2.
	 */
	private static ProcessorPoolExecutor executor = new ProcessorPoolExecutorImpl(reportsPermissionProcessor,maxThreads);

	public static synchronized ReportsPermissionQueueHandler getInstance(){
		if(instance == null){
			instance =  new ReportsPermissionQueueHandler();
		}
		return instance;
	}
	
	static
    {
        Object threadCount = ITSFCommonUtil.getConfValueFromConfTable("ELAWorkerThreadConfiguration", "REPORTS_PERMISSION_PROVIDER_THREADS");
        if(threadCount == null) {
            maxThreads = 2;
        }
        else {
            // The stored value must be a numeric String; anything else throws during class
            // initialization.
            maxThreads = Integer.valueOf((String) threadCount);
        }
        for(int i = 0; i<maxThreads; i++) {
            try {
                executor.addProcessor();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

	public void assignReportsPermission(Long userID) {
		try {
			// Only enqueues; the pooled processors do the assignment asynchronously, and an
			// enqueue failure is printed, not rethrown.
			reportsPermissionCommonQueue.add(userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
