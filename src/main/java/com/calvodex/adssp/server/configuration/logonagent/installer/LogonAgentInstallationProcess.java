/*
 * Worker thread that fans out one agent task per computer. run fetches the domain's admin
 * credentials, registers the session in ServerThreadPool, then for each computer fills in
 * defaults, generates an access key and submits an AgentRunnable. Each task raises the listener's
 * started count, installs the package with GinaUtil.installPackage and reports the result through
 * updateDB. The thread ends once every task is submitted, so the listener judges completion from
 * both the thread's state and the counts.
 */
package com.calvodex.adssp.server.configuration.logonagent.installer;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogonAgentInstallationProcess extends LogonAgentProcess implements Runnable
{
	private static Logger logger = Logger.getLogger(LogonAgentInstallationProcess.class.getName());
	private String installWith;
	private Thread process=null;
	
	public LogonAgentInstallationProcess(String sessionId, String domainName, List<Properties> computersList, LogonAgentInstallationListener listener, String installWith)
	{
		super(sessionId,domainName,computersList,listener);
		this.installWith = installWith;
		// The thread is created here but started only by start; Thread.start throws if it is
		// called a second time.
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
		try{
			// The first two elements serve as user name and password for every task; a shorter
			// list throws into the outer catch, and then no task is submitted.
			ArrayList arrList = CommonUtil.getDomainUserDetails(domainName);  
        	ServerThreadPool serverPool = ServerThreadPool.getInstance();
        	// The session is registered before any task is submitted to it.
        	serverPool.addSessionId(sessionId);
        	logger.log(Level.INFO,"ThreadPool Action starts");
	    	for(Properties machineProp : computersList)
    		{
        		try
    			{
	    			String dnsHost = machineProp.getProperty("dNSHostName");
	    			if(dnsHost == null) {
	    				machineProp.put("dNSHostName", "--");
	    			}
    				// An installWith of "2" selects the DNS host name; any other value, including
    				// null, selects sAMAccountName.
    				String installWithProp = (installWith != null && installWith.equalsIgnoreCase("2")) ? "dNSHostName" : "sAMAccountName";
    				String strComputerName = machineProp.getProperty(installWithProp);
    				// The IP is resolved through DNSIPCache only when the machine properties lack
    				// one.
    				if(machineProp.getProperty("computerIP") == null){
    					machineProp.setProperty("computerIP",DNSIPCache.getInstance().getIP(strComputerName));
    				}
    				
    				LogonAgentInstallationHandler.generateAccessKey(machineProp);
    				
    				AgentRunnable agentRunnable = new AgentRunnable(machineProp, (LogonAgentInstallationListener)listener, (String)arrList.get(0),(String)arrList.get(1) ,installWithProp);
    				serverPool.runTask(sessionId, agentRunnable);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	class AgentRunnable implements Runnable{
        private LogonAgentInstallationListener listener;
        String userName;
        String passWord;
        String installWith;
        Properties machineProp;
        AgentRunnable(Properties machineProperty, LogonAgentInstallationListener lis, String adminUser, String password, String installWith) {
            this.machineProp = machineProperty;
            this.listener = lis;
            this.userName = adminUser;
            this.passWord = password;
            this.installWith = installWith;
        }
        
        public void run() 
        {
                try 
                {
                	// Counted before the install, so a running task keeps isCompleted false until
                	// its updateDB raises installedCount.
                	listener.setAgentInstallCallCount();
                	GinaUtil.installPackage(this.machineProp,this.userName,this.passWord,this.installWith);
                	// Reports the same Properties object that installPackage was given, so any
                	// status it stored there reaches updateDB.
                	listener.updateDB(this.machineProp);
                }catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
