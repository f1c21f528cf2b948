package com.calvodex.dsp.framework.component.rules;

/**
 * Holds extra values carried with a rule; serverID stays null until it is set.
 */
public class RuleAdditionalValues { 
	private Long serverID;
	/**
	 * Returns the serverID.
	 * @return the serverID
	 */
	public Long getServerID() {
	  	  return serverID;
	}
	
	/**
	 * Sets the serverID.
	 * @param serverID the serverID to set.
	 */
	public void setServerID(Long serverID) {
	  	  this.serverID=serverID;
	}
	
}
