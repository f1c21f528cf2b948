/*
 * Drives endpoint MFA enforcement for a list of machines on its own thread. run registers the
 * session with the shared ServerThreadPool, fills in a missing host name or IP for each machine,
 * and submits one AgentCustomizer task per machine. Each task pushes the enforce flag through
 * MachineMFAHandler, copies the status it reads back into the machine's properties, and reports to
 * the listener's updateDB. The listener must be an EndpointMFAEnforceListener, because each task
 * receives a cast of it.
 */
package com.calvodex.adssp.server.configuration.logonagent.mfa;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentProcess;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointMFAEnforceProcess extends LogonAgentProcess implements Runnable
{
	private static Logger logger= Logger.getLogger(EndpointMFAEnforceProcess.class.getName());
    private Thread process = null;
    
    public EndpointMFAEnforceProcess(String sessionId,String domainName,List<Properties> computersList,EndpointMFAEnforceListener listener)
    {
        super(sessionId,domainName,computersList,listener);
        // The thread is created here but runs only when start is called.
        process = new Thread(this);
    }
    
    public void start()
    {
        process.start();
    }

    public boolean isAlive()
    {
        return process.isAlive();
    }

    public void stop()
    {
        process.stop();
    }

    public void run()
    {
    	ServerThreadPool serverPool = ServerThreadPool.getInstance();
        AgentCustomizer agentCustomizer = null;
    	try
    	{
        	// The session is registered before any task is queued under it, and the listener
        	// removes it once its completion check passes.
        	serverPool.addSessionId(sessionId);
        	logger.log(Level.INFO,"ThreadPool Action starts");
        	for(Properties machineProp:computersList)
        	{
        		// A failure while preparing one machine is logged, and the loop moves on to the
        		// next machine.
        		try
        		{
        			String dnsHost = machineProp.getProperty("dNSHostName");
        			if(dnsHost == null)
                        machineProp.put("dNSHostName","--");
                    if(machineProp.getProperty("computerIP") == null)
                		machineProp.setProperty("computerIP",DNSIPCache.getInstance().getIP(machineProp.getProperty("sAMAccountName")));
                    String computerGuid = machineProp.getProperty("objectGUID");
                    Properties customProps = new Properties();
                    // A stored Boolean.TRUE becomes "true", while an absent key defaults to
                    // "false", so IS_MFA_ENFORCED is always set.
                    if(machineProp.containsKey("isMachineMFAEnforced"))
                    	customProps.put("IS_MFA_ENFORCED", Boolean.toString((boolean) machineProp.get("isMachineMFAEnforced")));
                    else
                    	customProps.put("IS_MFA_ENFORCED", "false");
                    agentCustomizer = new AgentCustomizer(computerGuid,machineProp,customProps,(EndpointMFAEnforceListener)listener);
                    serverPool.runTask(sessionId, agentCustomizer);
        		}
        		catch (Exception e)
        		{
        			logger.log(Level.SEVERE,"EndpointMFAEnforceProcess :: run :: Exception - ",e);
        		}
        	}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE,"EndpointMFAEnforceProcess :: run :: Exception - ",e);
    	}
    }
        
    class AgentCustomizer implements Runnable
    {
    
    	private EndpointMFAEnforceListener listener;
        Properties machineProps;
        Properties customProps;
        String computerGuid;

        AgentCustomizer(String computerGuid,Properties machineProps,Properties customProps,EndpointMFAEnforceListener listener)
        {
        	this.computerGuid = computerGuid;
          	this.machineProps = machineProps;
            this.customProps = customProps;
            this.listener = listener;
        }

        public void run()
        {
        	try
        	{
        		// This call is made before the agent call, whether or not that call later
        		// succeeds.
        		listener.setAgentInstallCallCount();
        		String status;
				MachineMFAHandler.setEnforcedStatusAgent(computerGuid, customProps);
				// customProps is read after the handler call, so whatever sits under status there
				// becomes enforcementStatus, or null if nothing does.
				status = (String)customProps.getProperty("status");
				machineProps.put("enforcementStatus",status);
	    		// If anything above throws, updateDB is skipped and the listener never counts this
	    		// machine.
	    		listener.updateDB(machineProps);
        	}
        	catch(Exception e)
        	{
        		logger.log(Level.SEVERE,"EndpointMFAEnforceProcess :: AgentCustomizer :: run :: Exception - ",e);
        	}
        }
    }
}
