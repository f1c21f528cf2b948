package com.calvodex.dsp.framework.component.agent.installer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * <p>
 * <b>AgentInstallerRequest</b> contains all the necessary parameters to perform an agent installation.
 * <p>
 * The request will be sent as a load to <b>AgentInstallerThread</b>
 * <p>
 * Agent Installer request contains
 * <li><b>agentID</b> - <code>Long</code> serverId  mandatory parameter
 * <li><b>action</b> - <code>Object</code> type of operation like install, uninstall, reinstall
 * <li><b>retryCount</b> - number of attempts for the operation
 * <li><b>sleepTime</b> - wait time in milliseconds after uninstalling an outdated agent
 * 
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access=AccessLevel.PRIVATE)
@Builder(builderClassName = "AgentInstallerRequestBuilder", builderMethodName = "")
public class AgentInstallerRequest {

    /**
     * This is a <code>Long</code> value used for unique identifier of an agent like serverId or id
     */
    private Long agentID;
    /**
     * This value contains an operation to be performed for an agent
     * 
     */
    private AgentAction action;
    /**
     * Upper bound on attempts in AgentInstallerThread. A merge keeps the larger of the two values.
     */
    private Long retryCount;
    /**
     * Milliseconds to wait after a successful outdated-agent uninstall before installing again.
     */
    private Long sleepTime;
    
    /**
     * Lombok's NonNull throws NullPointerException for a null ID. The empty builderMethodName
     * suppresses the no-arg builder(), so this is the only entry point. Defaults are UNDEFINED, 1
     * retry and 10000 ms.
     */
    public static AgentInstallerRequestBuilder builder(@NonNull Long agentId) {
	return new AgentInstallerRequestBuilder().agentID(agentId).action(AgentAction.UNDEFINED).retryCount(1l).sleepTime(10000l);
    }
    
    /**
     * Setters let AgentInstallManager merge into the pending request in place.
     */
    public void setAction(AgentAction action) {
    	this.action=action;
    }
    
    public void setRetryCount(Long retryCount) {
    	 this.retryCount=retryCount;
    }
    
    public void setSleepTime(Long sleepTime) {
    	this.sleepTime=sleepTime;
   }
    
}
