/*
 * Holds one lazily created handler that owns a fixed-size thread pool for parse and pattern-match
 * search tasks. The pool's bounded queue holds 250 tasks, and callers poll it for spare room
 * before they submit. The thread count comes from DLPScheduleUtil when the handler is built and
 * can be changed later. Static flags record whether an audit or a share scan is running. A static
 * thread-to-domain map decides when a worker must impersonate again, and all callers share these
 * flags and the map.
 */
package com.calvodex.dsp.riskanalysis.datasearch;

import com.calvodex.fap.common.server.datasearch.SearchTask;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutionThreadHandler {
	
	private static ExecutionThreadHandler singletonInstance=null;
	private static Logger logger = Logger.getLogger("RAScanLogger");
	private ThreadPoolExecutor parseAndPatternMatchExecutor;
	private BlockingQueue parseAndPatternMatchQueue;
	
	private ThreadPoolExecutor copyEntityExecutor;
	private BlockingQueue copyEntityQueue;
	private BlockingQueue reExecuteQueue;
	
	private static final String EXCLUDE_TIME_INTERRUPT = "excludeTimeInterrupt";
	private static final String STOP_EXECUTION_INTERRUPT = "stopExecutionInterrupt";
	
	private Integer no_of_threads = 2;
	private static final Integer THREAD_POOL_QUEUE_SIZE = 250;
	private static final Integer QUEUE_THREAD_WAITING_TIME = 3000;
	private static boolean isAudit = false;
	private static boolean isShareScan = false;
	/**
	 * Maps a thread ID to the domain ID that thread last impersonated. It is a plain static
	 * HashMap that every caller shares.
	 */
	private static HashMap<Long,Long> threadDomainMapping = new HashMap<Long,Long>();
	
	/**
	 * Creates the instance on first use and checks again inside the class lock, so that two racing
	 * callers don't both construct one.
	 */
	public static ExecutionThreadHandler getHandler(){
		if(singletonInstance==null){
			synchronized(ExecutionThreadHandler.class){
				if(singletonInstance==null){
					singletonInstance=new ExecutionThreadHandler();
				}
			}
		}
		return singletonInstance;
	}
	
	private ExecutionThreadHandler(){
		no_of_threads = DLPScheduleUtil.getScanThreadCount();
		// Core and maximum size are equal, so the pool keeps exactly no_of_threads workers and the
		// 4000 ms keep-alive never applies. Once the 250-slot queue is full, execute uses the
		// default abort policy and throws RejectedExecutionException.
		parseAndPatternMatchExecutor = new ThreadPoolExecutor(no_of_threads,no_of_threads,4000,TimeUnit.MILLISECONDS,new LinkedBlockingQueue(THREAD_POOL_QUEUE_SIZE));
		
		// Keeps the pool's own work queue, so capacity checks see the real backlog.
		parseAndPatternMatchQueue = parseAndPatternMatchExecutor.getQueue();
		reExecuteQueue=new LinkedBlockingQueue(12);
		
	}
	
	public void updateNoOfThreadsCount(int count){
		
		no_of_threads=count;
		if(parseAndPatternMatchExecutor!=null){
			parseAndPatternMatchExecutor.setCorePoolSize(count);
			parseAndPatternMatchExecutor.setMaximumPoolSize(count);
		}
		
	}
	
	public Integer getTotalNoOfThreads(){
		return no_of_threads;
	}
	
	/**
	 * Returns true whenever execute returns; a rejection surfaces as an exception instead.
	 */
	public boolean submitTaskForPatternMatch(SearchTask task){
		parseAndPatternMatchExecutor.execute(task);
		
		return true;
	}
	
	public boolean isPatternMatchQueueHaveSpace(){
		// Keeps headroom equal to the thread count. With 2 threads and 250 slots, the method turns
		// false once 248 tasks are queued, because only 2 slots remain.
		if(parseAndPatternMatchQueue.remainingCapacity()<=no_of_threads){
			return false;
		}
		return true;
	}
	
	public boolean isAuditTaskExecuting(){
		return isAudit;
	}
	
	public boolean isShareScanExecuting(){
		return isShareScan;
	}
	
	
	public void setAuditTask(boolean isAudit){
		ExecutionThreadHandler.isAudit = isAudit;
	}
	
	public void setShareScan(boolean isShareScan){
		ExecutionThreadHandler.isShareScan = isShareScan;
	}
	
	public BlockingQueue getExecutionQueue(){
		return parseAndPatternMatchQueue;
	}
	
	public boolean submitTaskForCopyEntity(RAFileCopyTask task){
		copyEntityExecutor.execute(task);
		
		return true;
	}
	
	public boolean isCopyEntityQueueHaveSpace(){
		// Turns false once 6 or fewer free slots remain.
		if(copyEntityQueue.remainingCapacity()<=6){
			return false;
		}
		return true;
	}
	
	public BlockingQueue getCopyEntityQueue(){
		return copyEntityQueue;
	}
	
	public void addThreadDomainMapping(Long threadId,Long domainId){
		threadDomainMapping.put(threadId,domainId);
	}
	
	/**
	 * Replaces the whole map instead of removing entries, so every thread impersonates again on
	 * its next check.
	 */
	public void removeThreadDomainMapping(Long domainId){
		try{
			// Any thread bound to the modified domain clears all mappings.
			if(threadDomainMapping.containsValue(domainId)){
				threadDomainMapping = new HashMap<Long,Long>();
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Unable to remove impersonation for modified domain - "+domainId);
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Returns false only when the thread is already mapped to this exact domain, compared by
	 * value. A thread with no mapping, or with another domain, gets true.
	 */
	public boolean needImpersonateForThread(Long threadId , Long domainId){
		if(threadDomainMapping.containsKey(threadId)&&threadDomainMapping.get(threadId).equals(domainId)){
			return false;
		}
		return true;
	}
}
