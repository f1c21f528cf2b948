/*
 * Carries out one agent operation. It takes the merged request for its agent ID out of
 * AgentInstallManager's map, loads the agent from AgentManager and runs the request's action up to
 * retryCount times until an attempt succeeds. An install, uninstall or reinstall counts as a
 * success only when the returned JSON holds a true "STATUS". Instances are queued by
 * AgentInstallManager.execute or run inline by AgentInstallManager.run.
 */
package com.calvodex.dsp.framework.component.agent.installer;

import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentInstallerThread implements Runnable {

	/**
	 * Only the ID is kept; the request is read at run time, so every merge addRequest made while
	 * this task waited in the queue is included.
	 */
	private Long agentID=null;
	private static Logger logger = Logger.getLogger("com.adventnet");
	public AgentInstallerThread(Long agentID) {
		super();
		this.agentID = agentID;
	}
	/**
	 * <p>
	 * This method executes agent installer request and serves one of the agent operation like install, uninstall, reinstall
	 * <ul>
	 * AgentInstallerThread ---
	 * <li>Checks if the auto  installation enabled for the agent,Installation skip for the agent not configured in modules...
	 * <li>Executes the operation based-on the AgentAction{@link AgentInstallerRequest}
	 * <li>Agent Install / Uninstall of agent operation will be tried till the retry count of the request is reached
	 * <li>Retry count and sleep interval for an operation get included in {@link AgentInstallerRequest} object
	 * 
	 */
	@Override
	public void run() {
		AgentInstallerRequest request = null;
		int count=0;
		Long startTime=System.currentTimeMillis();
		logger.log(Level.INFO, "Started Installing Agent For Server Id {0} on time {1}", new Object[] { this.agentID, TimeUtil.formatDate(startTime) });
		try {
			// Removing claims the request: from here on, addRequest for the same agent creates a
			// new entry, and execute queues a new task for it.
			request = AgentInstallManager.getInstance().removeRequest(this.agentID);
			// Null when another task for the same agent already removed the entry, for example one
			// started by AgentInstallManager.run.
			if(request == null) {
				logger.log(Level.INFO, "Agent Request already processed for agent-"+this.agentID);
				return;
			}
			AgentObject agentObject = AgentManager.getInstance().getAgentObject(request.getAgentID());
			Boolean hasModule=agentObject.hasModule();
			logger.log(Level.INFO, "Agent Name - {0}, Request is - {1}", new Object[] {agentObject.getAgentName(),request.toString()});
			if(!hasModule && !request.getAction().equals(AgentAction.UNINSTALL)) { //Uninstall still runs for an agent not configured in any module
				logger.log(Level.INFO, " {0} Agent not configured in any of the module. So, Skipping agent install check.", new Object[] {agentObject.getAgentName()});
				return;
			}
			// The auto-install setting gates only INSTALL and REINSTALL here. UNINSTALL,
			// CHECK_AND_INSTALL and UNDEFINED pass regardless, and CHECK_AND_INSTALL checks the
			// setting itself before installing.
			if(!(request.getAction().equals(AgentAction.INSTALL) || request.getAction().equals(AgentAction.REINSTALL)) || agentObject.getIsAutoInstallEnabled()) {
			// With the builder default retryCount of 1 there is a single attempt, and with 3 there
			// are up to three. Install, uninstall and reinstall attempts follow each other with no
			// pause.
			for (count=0;count<request.getRetryCount();count++) {
				// Reset on each attempt; if it stays false, the loop tries again.
				Boolean canExit = Boolean.FALSE;
				JSONObject status = new JSONObject();
				switch (request.getAction()) {
				case UNDEFINED:
					logger.log(Level.INFO, "No Specified action defined in this request");
					canExit = Boolean.TRUE;
					break;
				case INSTALL:

					status = agentObject.installAgent();
					logger.log(Level.INFO, "Agent Installation Status - {0}", new Object[] { status.toString() });
					// A missing STATUS key or a false value counts as a failure and leads to
					// another attempt.
					if (status!=null && status.has("STATUS") && status.getBoolean("STATUS")) {
						logger.log(Level.INFO, "Agent successfully installed for server - {0}", new Object[] {request.getAgentID()});
						canExit = Boolean.TRUE;
					}
					break;

				case UNINSTALL:

					status = agentObject.unInstallAgent();
					logger.log(Level.INFO, "Agent UnInstallation Status - {0}", new Object[] { status.toString() });
					if (status!=null && status.has("STATUS") && status.getBoolean("STATUS")) {
						logger.log(Level.INFO, "Agent successfully uninstalled for server - {0}", new Object[] {request.getAgentID()});
						canExit = Boolean.TRUE;
					}
					break;
				case REINSTALL:
					
					// REINSTALL calls the same installAgent as INSTALL and does no uninstall of
					// its own.
					status = agentObject.installAgent();
					logger.log(Level.INFO, "Agent ReInstallation Status - {0}", new Object[] { status.toString() });
					if (status!=null && status.has("STATUS") && status.getBoolean("STATUS")) {
						logger.log(Level.INFO, "Agent successfully reinstalled for server - {0}", new Object[] {request.getAgentID()});
						canExit = Boolean.TRUE;
					}
					break;
				case CHECK_AND_INSTALL:
					// A failed refresh is only printed, and the version check below uses whatever
					// values the object already holds.
					try {
						agentObject.updateAgentDriverStatus();
						agentObject.refreshRegEditData();
					} catch (Exception e) {
						e.printStackTrace();
					}
					logger.info("installed agent version - "+agentObject.getInstalledVersion());
					logger.info("ServerREBuildNumber - "+agentObject.getServerREBuildNumber());
					// The agent counts as up to date only when the installed version is non-null,
					// its string equals the server build number and the agent is marked installed.
					// Otherwise it is uninstalled and then installed.
					if(agentObject.getInstalledVersion()!=null && agentObject.getServerREBuildNumber().equals(agentObject.getInstalledVersion().toString())&& agentObject.getIsAgentInstalled()) {
						logger.log(Level.INFO, "Agent is already installed for agent-"+agentObject.getAgentName()+" and the build number is "+agentObject.getInstalledVersion());
						logger.log(Level.INFO, "no need to install");
						canExit = Boolean.TRUE;
					}else {
						logger.log(Level.INFO, "Outdated Agent installed on - "+agentObject.getAgentName()+" and the build number is "+agentObject.getInstalledVersion());
						logger.log(Level.INFO, "Uninstalling outdated agent installed on - {0} using default installer",agentObject.getAgentName());
						status=agentObject.unInstallAgent();
						if (status.has("STATUS") && status.getBoolean("STATUS")) {
								logger.log(Level.INFO, "Uninstalling outdated agent success on - {0} using default installer",agentObject.getAgentName());
								Long sleepTime = request.getSleepTime();
								// When the installed version equals 6032, the wait is six times
								// the request's sleep time, so the builder default of 10000 ms
								// becomes 60000 ms.
								if(agentObject.getInstalledVersion()==6032l){
									sleepTime=sleepTime*6;
								}
								logger.log(Level.INFO, "Uninstall success sleep starting for {0} seconds", (sleepTime/1000l));
								Thread.sleep(sleepTime);
								logger.log(Level.INFO, "Uninstall success sleep end");
						}else{
								// A failed uninstall skips the wait but still goes on to the
								// install attempt below.
								logger.log(Level.INFO, "Uninstalling outdated agent failure on - {0} using default installer",agentObject.getAgentName());
						}
						if(agentObject.getIsAutoInstallEnabled()){
											status = agentObject.installAgent();
											logger.log(Level.INFO, "Agent Installation Status - {0}", new Object[] { status.toString() });
											if (status!=null && status.has("STATUS") && status.getBoolean("STATUS")) {
												logger.log(Level.INFO, "Agent successfully installed for server - {0}", new Object[] {request.getAgentID()});
												canExit = Boolean.TRUE;
											}
						}else{
							logger.log(Level.INFO, "Cannot install the {0} agent beacause the auto installation is disabled", new Object[] { agentObject.getAgentName() });
							// Ending here leaves the agent uninstalled if the uninstall above
							// succeeded.
							canExit = Boolean.TRUE;
						}
					}
					break;
				default:
					logger.log(Level.INFO, "Invalid agent action");
					canExit = Boolean.TRUE;
					break;
				}
				// This break leaves the retry loop, not just the switch.
				if(canExit) {
					logger.log(Level.INFO, "Exiting from the retry block");
					break;
				}
			}
			// Logged after the retries end, whether or not any attempt succeeded.
			logger.log(Level.INFO, "Finished Agent Installation For Server Id {0} on time -{1} and total timeTaken is -{2} Sec.", new Object[] { request.getAgentID(), System.currentTimeMillis(), (System.currentTimeMillis() - startTime) / 1000l });
		}
			else{
				// Reached only by INSTALL or REINSTALL with auto-install disabled, and the
				// request, already removed from the map, is dropped.
				logger.log(Level.INFO, "Cannot install the {0} agent beacause the auto installation is disabled", new Object[] { agentObject.getAgentName() });}					
			
			
		} catch (Exception e) {
			// Any exception, including an interrupted sleep or a failed agent lookup, ends the
			// task, and the removed request is not put back.
			logger.log(Level.SEVERE, "Error while installling/ uninstalling agent", e);
		}
	}

}
