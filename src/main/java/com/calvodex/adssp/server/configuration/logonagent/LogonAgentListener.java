/*
 * Tracks one agent install or uninstall run for a session. initialize records the action, session
 * and worker process and resets the started-task counter, and subclasses' updateDB report each
 * finished machine. A run counts as complete once installedCount has caught up with
 * agentInstallCallCount and the worker thread is no longer alive. stop halts the worker and leaves
 * a background thread to wait for completion before it releases the session in ServerThreadPool.
 * initialize must run before stop, isCompleted, isStopped or getComputersList, because each of
 * them dereferences processorThread.
 */
package com.calvodex.adssp.server.configuration.logonagent;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LogonAgentListener 
{
	private static final Logger LOGGER = Logger.getLogger(LogonAgentListener.class.getName());
	/**
	 * Raised by subclasses once per reported machine result; initialize does not reset it.
	 */
	protected int installedCount;
	/**
	 * Raised by setAgentInstallCallCount as each per-machine task begins, and compared with
	 * installedCount in isCompleted.
	 */
	protected int agentInstallCallCount;
	protected String installAction;
	protected String sessionId;
	protected Long generationId;
	protected LogonAgentProcess processorThread = null;
	
	public void initialize(String sessionId, String installAction, LogonAgentProcess processorThread)
	{
		agentInstallCallCount =0;
		this.installAction = installAction;
		this.sessionId = sessionId;
		this.processorThread = processorThread;
	}
	
	public abstract void start(String sessionId, List<Properties> selectedComputers, String domainName, String installWith, String installAction);
	
	public abstract void updateDB(Properties prop);
	
	public void stop()
	{
		if(processorThread != null && processorThread.isAlive())
		{
			processorThread.stop();
			
		}
		// The wait runs on its own thread so stop returns at once, while the session id is removed
		// only after the tasks already running have reported.
		Thread stopActionThread = new Thread()
		{
			public void run()
			{
				while(!isCompleted())
				{
					try
					{
						// This is Thread.sleep, because the anonymous class extends Thread; it
						// polls once a second.
						sleep(1000);
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE,"LogonAgentListener :: stop :: Exception - ",e);
					}
				}
				ServerThreadPool.getInstance().removeSessionId(sessionId);
			}
		};
		stopActionThread.start();
		
	}

	/**
	 * @return the installAction
	 */
	public String getInstallAction() 
	{
		return installAction;
	}
	
	/**
	 * Synchronized because pool tasks call it concurrently, and an unlocked increment could lose
	 * counts.
	 */
	public synchronized void setAgentInstallCallCount() 
	{
		agentInstallCallCount = agentInstallCallCount + 1;
	}
	
	public Long getGenerationId() {
		return generationId;
	}

	/**
	 * sets the generation id to the given value
	 * @param genId
	 */
	public void setGenerationId(Long genId) {
		this.generationId = genId;
	}
	
	public List<Properties> getComputersList(){
		return this.processorThread.getComputersList();
	}
	
	public boolean isCompleted() 
	{
		// For example, 3 started and 2 reported gives false. Even 0 against 0 gives false while
		// the worker is alive, since it may still be submitting tasks.
		return (installedCount >= agentInstallCallCount && !processorThread.isAlive());
	}
	
	public int getInstalledCount() 
	{
		return installedCount;
	}

	public boolean isStopped()
	{
		return !processorThread.isAlive();
	}
	
}
