/*
 * Logs each task the executor turns away, at INFO with its toString, and then returns, so the task
 * is dropped without an exception reaching execute's caller.
 */
package com.calvodex.dsp.framework.objects.threadpool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSPRejectedExecutionHandler implements RejectedExecutionHandler {

	private static Logger logger = Logger.getLogger("com.adventnet");
	
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		logger.log(Level.INFO, r.toString() + " is rejected");
	}

}
