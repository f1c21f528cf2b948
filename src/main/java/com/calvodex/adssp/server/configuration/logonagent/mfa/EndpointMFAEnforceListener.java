/*
 * Runs the per-machine bookkeeping for an endpoint MFA enforcement run. start launches an
 * EndpointMFAEnforceProcess for the chosen machines. Each worker task then calls updateDB to store
 * that machine's enforced flag and count it, and the session leaves the thread pool once the
 * completion check passes.
 */
package com.calvodex.adssp.server.configuration.logonagent.mfa;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentListener;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointMFAEnforceListener extends LogonAgentListener
{
	private static Logger logger = Logger.getLogger(EndpointMFAEnforceListener.class.getName());

	@Override
	public void start(String sessionId,List<Properties> selectedMachinesList,String domainName,String deploymentPolicyGuid,String customizationOption)
	{
		// The worker thread is only started after initialize has been handed it along with the
		// session and customization option.
		processorThread = new EndpointMFAEnforceProcess(sessionId,domainName,selectedMachinesList,this);
		initialize(sessionId,customizationOption,processorThread);
		processorThread.start();
	}

	/**
	 * Synchronized because AgentCustomizer tasks on pool threads call this concurrently, sharing
	 * installedCount and the completion check.
	 */
	@Override
	public synchronized void updateDB(Properties machineProps)
	{
		// The count rises before the database write and even if that write throws, for example
		// when a missing isMachineMFAEnforced key fails on unboxing.
		++installedCount;
		try
		{
			String machineGUID = (String)machineProps.getProperty("objectGUID");
			boolean isMachineMFAEnforced = (boolean) machineProps.get("isMachineMFAEnforced");
			// The handler takes an array of GUIDs, so the single machine is wrapped as a
			// one-element array.
			String[] machineGuid = new String[]{machineGUID};
			MachineMFAHandler.setEnforcedStatusDB(machineGuid, isMachineMFAEnforced);

		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"EndpointMFAEnforceListener :: updateDB :: Exception - ",e);
		}
		try
		{
			if(isCompleted())
			{
				logger.log(Level.INFO,"MFA Enforcement completed for Generation Id "+generationId);
				ServerThreadPool.getInstance().removeSessionId(sessionId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"EndpointMFAEnforceListener :: updateDB :: Exception - ",e);
		}
	}
}
