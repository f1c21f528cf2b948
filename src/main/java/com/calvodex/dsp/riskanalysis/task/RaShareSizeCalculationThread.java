/*
 * Runs license-limit checks one at a time on one background thread fed by two single-slot queues.
 * licenseCheckInThread wraps each request in a RunnableClass and offers it to the DB-level or
 * non-DB-level queue, dropping it if that slot is already taken. run polls the DB-level queue
 * first, then the other, and sleeps three minutes when both are empty. After a non-DB-level check
 * finishes, a delete process is started. getInstance only creates the shared instance, so start
 * must be called separately before queued work runs.
 */
package com.calvodex.dsp.riskanalysis.task;

import com.calvodex.dsp.riskanalysis.RALicenseHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RaShareSizeCalculationThread extends Thread {
	
	//Sleeps for 3 min when there is no queued task
	private static Long sleepTime = 180000L;
	//Shuts down the thread
	private static boolean shutDown = false;
	
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
	
	/**
	 * Capacity 1 allows one pending request of each kind; further requests are discarded, not
	 * queued.
	 */
	private BlockingQueue dbLevelTrueQueue = new LinkedBlockingQueue(1);
	private BlockingQueue dbLevelFalseQueue = new LinkedBlockingQueue(1);
	
	/**
	 * Set when a non-DB-level task is taken and cleared after it runs; while set, new non-DB-level
	 * requests are refused.
	 */
	private boolean isDbLevelFalseCheckRunning = false;
	
	private static volatile RaShareSizeCalculationThread instance = null;
	
	public static RaShareSizeCalculationThread getInstance () {
		if (instance == null) {
			synchronized (RaShareSizeCalculationThread.class) {
				if (instance == null) {
					instance = new RaShareSizeCalculationThread();
				}
			}
		}

		return instance;
	}
	
	@Override
	public void run() {
		try {
			logger.log(Level.INFO, "RaShareSizeCalculationThread Started");
			// An exception from a task, or an interrupt during the sleep, is caught outside this
			// loop, so it ends run.
			while (!shutDown) {
				Runnable task = (Runnable)dbLevelTrueQueue.poll();
				
				if (task == null) {
					//queue empty
					task = (Runnable)dbLevelFalseQueue.poll();
					
					if (task != null) {
						isDbLevelFalseCheckRunning = true;
					}
				}
				
				if (task != null) {
					task.run();
					
					// Only a non-DB-level task triggers the delete process, and only after its
					// license check has completed.
					if (isDbLevelFalseCheckRunning) {
						isDbLevelFalseCheckRunning = false;
						RADeleteHandlerTask deleteHandler = new RADeleteHandlerTask();
						deleteHandler.startDeleteProcess();
					}
				}
				else {
					//queue is empty
					//sleep for some time
					Thread.sleep(sleepTime);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void licenseCheckInThread(String licenseLimit, boolean isDBLevelCheck) {
		if (isDBLevelCheck) {
			if (isDBLevelTrueQueueHaveSpace()) {
				getDBLevelTrueQueue().add(new RunnableClass(licenseLimit,isDBLevelCheck));
			}
		}
		else {
			if ((isDBLevelFalseQueueHaveSpace()) && !isDbLevelFalseCheckRunning()) {
				getDBLevelFalseQueue().add(new RunnableClass(licenseLimit,isDBLevelCheck));
			}
		}

	}
	
	private boolean isDBLevelTrueQueueHaveSpace() {
		// A remaining capacity of 1 means the single slot is empty.
		if (dbLevelTrueQueue.remainingCapacity() == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean isDBLevelFalseQueueHaveSpace() {
		if (dbLevelFalseQueue.remainingCapacity() == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean isDbLevelFalseCheckRunning() {
		return isDbLevelFalseCheckRunning;
	}
	
	private BlockingQueue getDBLevelTrueQueue() {
		return dbLevelTrueQueue;
	}
	
	
	private BlockingQueue getDBLevelFalseQueue() {
		return dbLevelFalseQueue;
	}
	
	/**
	 * Defers the RALicenseHandler call until the worker thread runs it, carrying the caller's
	 * arguments unchanged.
	 */
	class RunnableClass implements Runnable {
		String licenseLimit;
		boolean isDBLevelCheck;
		
		public RunnableClass(String licenseLimit, boolean isDBLevelCheck) {
			this.licenseLimit = licenseLimit;
			this.isDBLevelCheck = isDBLevelCheck;
		}

		public void run() {
			RALicenseHandler.getInstance().checkAndUpdateLicenseStatus(licenseLimit, isDBLevelCheck);			
		}
	}
}
