/*
 * Polls the manager's shared installerQueue and hands each runnable to the manager's thread pool
 * while its active count is below the parallel execution count, sleeping five seconds whenever the
 * pool is full or the queue is empty.
 */
package com.calvodex.dsp.framework.component.agent.installer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentInstallMonitor extends Thread {

    private static Logger logger = Logger.getLogger("com.adventnet");

    private AgentInstallManager agentInstaller = null;
    private Boolean isStopped = Boolean.FALSE;

    protected AgentInstallMonitor(AgentInstallManager instance) {    
    	agentInstaller = instance;
    	logger.log(Level.INFO, "Agent install Thread pool Monitor initialized");
    }
    
    @Override
    public void run() {
    	Runnable runnable;
		try {
			// destroy only sets this flag, so the loop ends at its next check, at most one
			// five-second sleep later.
			while(!isStopped) {
				if(agentInstaller.getThreadPoolExecuter().getActiveCount()<agentInstaller.getThreadPoolExecuter().getParallelExecutionCount()) {
					runnable = agentInstaller.installerQueue.poll();
					if(runnable!=null)
						agentInstaller.getThreadPoolExecuter().execute(runnable);
					else
						sleep(5000l);
				}else {
					sleep(5000l);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during either sleep leaves the loop, so the monitor stops for good.
			e.printStackTrace();
		}
    	
    }
    
public void destroy() {
	this.isStopped=true;
}
    
}
