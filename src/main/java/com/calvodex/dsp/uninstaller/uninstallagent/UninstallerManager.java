/*
 * Holds one lazily created manager that owns a thread pool named agent-uninstall and a queue of
 * uninstall tasks. getInstance builds the pool with a monitor thread that is given the manager,
 * sets core and maximum sizes to 10, and starts the pool. execute wraps each request map in an
 * uninstall task and appends it to the queue.
 */
package com.calvodex.dsp.uninstaller.uninstallagent;

import com.calvodex.dsp.framework.objects.threadpool.DSPThreadPoolExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UninstallerManager {
	
	private static volatile UninstallerManager instance = null;
	private static Logger logger =Logger.getLogger("com.adventnet");
	private DSPThreadPoolExecutor executor=null;
	protected LinkedList<Runnable> installerQueue = new LinkedList<Runnable>();
	private static Object uninstalllerObject =new Object();
	private int maxThreadSize =10;

	public static UninstallerManager getInstance() {
		if (instance == null) {
			synchronized (UninstallerManager.class) {
				// The second check inside the lock stops two threads that both saw null from
				// creating two managers.
				if (instance == null) {
					instance = new UninstallerManager();// Instantiate Singleton
					                                    // Class.
					Thread monitorThread = new UninstallerThreadMonitor(
							instance);
					instance.executor = DSPThreadPoolExecutor.getInstance("agent-uninstall", null,false,monitorThread);

					// These setters forward to executor, so executor has to be assigned on the
					// line above first.
					instance.setMaximumCoreSize(10);
					instance.setMaximumPoolSize(10);
					
					instance.executor.startExecutor();
				}
			}
		}
		return instance;
	}

	private UninstallerManager() {

	}

	protected DSPThreadPoolExecutor getThreadPoolExecuter() {
		return executor;
	}

	public void setMaximumCoreSize(Integer coreSize) {

		executor.setMaximumCoreSize(coreSize);
	}

	public void setMaximumPoolSize(Integer poolSize) {

		executor.setMaximumPoolSize(poolSize);
	}
	
	/**
	 * Does not run the task itself: it logs the whole map at INFO, appends the task to
	 * installerQueue in arrival order and always returns true.
	 */
	public Boolean execute(HashMap<String,Object>dataMap)
	{
		Runnable installerThread = new UninstallerThread(dataMap);
		logger.log(Level.INFO, "Thread pool executer queue "+dataMap.toString());
		installerQueue.add(installerThread);
	  return true;	
	}
}
