package com.calvodex.dsp.framework.component.agent.installer;

import com.calvodex.dsp.framework.component.agent.installer.conf.AgentInstallerConfigurationManager;
import com.calvodex.dsp.framework.objects.threadpool.DSPThreadPoolExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>AgentInstallManager</b> class serves as a common gateway for initiating agent based operations in order to
 * prevent an Agent empting for an operation at a time
 * <p>
 * Initially each Agent installation request will be added in hash map called as {@link AgentInstallManager#installerRequestMap} which act as a cache and contains all incoming agent
 * request. Once the request is consumed by {@link AgentInstallerThread}, the entry is removed from the map.
 * <p>
 * <b>AgentInstallManager</b> maintains a pool of Threads each could serve an agent operation. New requests are added to the queue maintained by <b>AgentInstallManager</b>.
 * <p>
 * <li><b>AgentInstallerThread</b> - which executes the Agent based operation like install, uninstall, reinstall
 * <li><b>AgentInstallMonitor</b> - which hands queued requests to the thread pool when a parallel execution slot is free
 * <P>
 * If agent request is already in the hash map which is not yet process then following rule will take into account
 * <li> Retry count and sleep time will be maximum of incoming request and present request
 * <li> Action Rule :
 * <ul>
 * <li> If incoming action is UNINSTALL then UNINSTALL will be take into account
 * <li> If present action is UNINSTALL and incoming is INSTALL, CHECK_AND_INSTALL or REINSTALL then REINSTALL will be take into account
 * <li> If present request Action is CHECK_AND_INSTALL and incoming is INSTALL or REINSTALL then incoming action will be take into account
 * <li> If present action is UNDEFINED then incoming action will be take into account
 * </ul>
 *
 */

public class AgentInstallManager {
	/**
	 * volatile so that the unlocked null test in getInstance sees a fully assigned instance from
	 * other threads.
	 */
	private static volatile AgentInstallManager instance = null;

	private static Logger logger = Logger.getLogger("com.adventnet");

	private DSPThreadPoolExecutor executor = null;

	/**
	 * Filled by execute and drained by AgentInstallMonitor. A task is added only when its agent ID
	 * was newly put into installerRequestMap.
	 */
	protected LinkedList<Runnable> installerQueue = new LinkedList<Runnable>();
	
	/**
	 * Holds at most one pending request per agent ID; later requests are merged into it. Read and
	 * written only while holding installerRequestLock.
	 */
	private HashMap<Long,AgentInstallerRequest> installerRequestMap = new HashMap<Long, AgentInstallerRequest>();
	private Object installerRequestLock = new Object();
	/**
	 * Returns an object of <b>AgentInstallManager</b>
	 * <p>
	 * 
	 * A Thread which monitors an agent installation load and execute an queue request when parallel execution slot is free 
	 * 
	 */
	public static AgentInstallManager getInstance() {
		AgentInstallMonitor installMonitor = null;
		if (instance == null) {
			synchronized (AgentInstallManager.class) {
				if (instance == null) {
					instance = new AgentInstallManager();
					// The monitor needs the instance, so the instance is built first. The executor
					// must be assigned before the two size setters below, because they dereference
					// it.
					installMonitor = new AgentInstallMonitor(instance);
					instance.executor = DSPThreadPoolExecutor.getInstance("agent-install", null, false, installMonitor);
					// Core and maximum pool size both come from the same parallel install count.
					instance.setMaximumCoreSize(AgentInstallerConfigurationManager.getInstance().getParallelInstallcount());
					instance.setMaximumPoolSize(AgentInstallerConfigurationManager.getInstance().getParallelInstallcount());
					instance.executor.startExecutor();
				}
			}
		}
		return instance;
	}
	
	private AgentInstallManager(){
		
	}

	/**
	 * <p>
	 * This method returns {@link DSPThreadPoolExecutor} Object
	 * 
	 * <p>
	 * 
	 * 
	 * @return
	 *     DSPThreadPoolExecutor object
	 */

	protected DSPThreadPoolExecutor getThreadPoolExecuter() {
		return this.executor;
	}

	/**
	 * <p>
	 * This method sets the maximum core size of the {@link DSPThreadPoolExecutor} Object
	 * <p>
	 * 
	 * @param coreSize Parallel installation count
	 * 
	 */
	
	public void setMaximumCoreSize(Integer coreSize) {
		this.executor.setMaximumCoreSize(coreSize);
	}

	/**
	 * <p>
	 * This method sets the maximum pool size of the {@link DSPThreadPoolExecutor} Object
	 * 
	 * <p>
	 * 
	 * @param poolSize Parallel Installer pool size
	 * 
	 */
	
	public void setMaximumPoolSize(Integer poolSize) {
		this.executor.setMaximumPoolSize(poolSize);
	}

	/**
	 * <p>
	 * This method add the incoming request to internal agent installer cache i.e to hashmap
	 * 
	 * <p>
	 * Rule for adding a request to internal mapper are:
	 * <ul>
	 * <li>if agent id with one of the request is alreay in the queue then merge the request considering following rule
	 * <li>action : merged as explained in {@link AgentInstallManager}
	 * <li>retry count : the larger of the incoming and present retry count is kept
	 * <li>sleep time : the larger of the incoming and present sleep time is kept
	 * <li> else just add to queue map
	 * 
	 * @return true if the request was not already in the map
	 */
	
	public Boolean addRequest(AgentInstallerRequest request) throws Exception{
	    
		AgentInstallerRequest requestInQueue = null;
		Boolean isNewRequest = Boolean.FALSE;
		// A null request is rejected before the map is touched.
		if(request==null) {
		    throw new Exception("AgentInstallerRequest is Empty.");
		}else if((request.getRetryCount()<1 && request.getRetryCount()>5)) {
		    throw new Exception("AgentInstallerRequest contain invalid retry count. value must be between 1 to 5");
		}else if(request.getSleepTime()<1000 && request.getSleepTime()>(2l * 60l * 1000)) {
		    throw new Exception("AgentInstallerRequest contain invalid sleep time");
		}else {
		    synchronized (installerRequestLock) {
				
			if(installerRequestMap.containsKey(request.getAgentID())) {
				requestInQueue = installerRequestMap.get(request.getAgentID());
			}
			// A new request is stored as the caller's own object, so later merges change that
			// object in place.
			if(requestInQueue == null) {
				requestInQueue=request;
				isNewRequest=Boolean.TRUE;
			}else {
			    AgentAction incomingAction= request.getAction();
			    AgentAction presentAction= requestInQueue.getAction();
			    // An incoming UNINSTALL always replaces whatever action is pending.
			    if(incomingAction.equals(AgentAction.UNINSTALL)) {
				requestInQueue.setAction(AgentAction.UNINSTALL);
			    }else if(presentAction.equals(AgentAction.UNINSTALL) && 
				    (incomingAction.equals(AgentAction.INSTALL) || incomingAction.equals(AgentAction.CHECK_AND_INSTALL) ||  incomingAction.equals(AgentAction.REINSTALL))) {  
				// A pending uninstall followed by any install kind becomes REINSTALL.
				requestInQueue.setAction(AgentAction.REINSTALL);
			    }else if(presentAction.equals(AgentAction.CHECK_AND_INSTALL) && 
				    (incomingAction.equals(AgentAction.INSTALL) || incomingAction.equals(AgentAction.REINSTALL))) {
				requestInQueue.setAction(incomingAction);
			    }else if(presentAction.equals(AgentAction.UNDEFINED)) {
				requestInQueue.setAction(incomingAction);
			    }
			    // The larger values are kept. Pending retry 1 and sleep 10000 merged with incoming
			    // retry 3 and sleep 5000 gives retry 3 and sleep 10000.
			    if(request.getRetryCount()>requestInQueue.getRetryCount()) {
				requestInQueue.setRetryCount(request.getRetryCount());
			    }
			    if(request.getSleepTime()>requestInQueue.getSleepTime()) {
				requestInQueue.setSleepTime(request.getSleepTime());
			    }
			}
			logger.log(Level.INFO, "New agent request is -"+requestInQueue.toString());
			// For a merged request this puts back the same object; it matters only for a new
			// entry.
			installerRequestMap.put(request.getAgentID(), requestInQueue);
		}
		}
		// TRUE only when no request was pending for this agent ID. execute uses this to decide
		// whether to queue a task.
		return isNewRequest;
	}
	/**
	 * <p>
	 * This method removes an installer request from agent installer cache i.e from installerRequestMap
	 * 
	 */
	public AgentInstallerRequest removeRequest(Long agentID) {
		// Returns null when nothing is pending, which the installer thread reads as already
		// processed.
		AgentInstallerRequest request = null ;
		synchronized (installerRequestLock) {
			if(installerRequestMap.containsKey(agentID)) {
				request = installerRequestMap.remove(agentID);
			}
		}
		return request;
	}
	/**
	 * <p>
	 * This method adds an incoming request and, if it is new, queues an {@link AgentInstallerThread} for it, which
	 * serves one of the agent operation like install, uninstall, reinstall
	 * 
	 * @param request the request contains agent ID and operation to be performed.
	 * 
	 */
	
	  public Boolean execute(AgentInstallerRequest request) throws Exception
	  { 
		  // A merged request queues no second task. The task already queued looks the request up
		  // by agent ID, so it runs the merged version.
		  Boolean isNewRequest = addRequest(request);
		  if(isNewRequest) {
			  Runnable installerThread = new AgentInstallerThread(request.getAgentID());
			  logger.log(Level.INFO, "Thread pool executer queue "+request.toString());
			  installerQueue.add(installerThread); 
		  }
		  // Returns true whether or not a task was queued.
		  return true; 
	  }
	  
	  /**
	   * Runs on the caller's thread. If a queued task exists for the same agent, whichever removes
	   * the request first runs it, and the other logs it as already processed. Always returns
	   * false.
	   */
	  public Boolean run(AgentInstallerRequest request)  throws Exception {
		  addRequest(request);
		  AgentInstallerThread agentInstaller = new AgentInstallerThread(request.getAgentID());
		  agentInstaller.run();
		 return false;
	  }
	  
	
	  
	  /**
	   * Fixed at 3, independent of any request's retryCount.
	   */
	  public  Long getRetryCount(){
		  return 3l;
	  }
	 
	  
	}
