package com.calvodex.dsp.framework.component.agent.installer;

/**
 * <p>
 * <b>AgentAction</b> provides the list of possible operations that could happen to an Agent.
 * <p>
 * There are 5 operations are defined here.
 */
public enum AgentAction {

    /**
     * Each value is a distinct single bit, so IDs never collide and could be combined into a mask.
     * UNDEFINED is 1, not 0.
     */
    UNDEFINED(1 << 0), // 1
    // 00000001
    INSTALL(1 << 1), // 2
    // 00000010
    UNINSTALL(1 << 2), // 4
    // 00000100
    REINSTALL(1 << 3), // 8
    // 00001000
    CHECK_AND_INSTALL(1 << 4); // 16
    // 00010000
    
    private int actionID=0x00;

    AgentAction(int id) {

	this.actionID = id;
    }

    /**
     * <p>
     * This method returns the integer value corresponding to the respective operation
     * 
     * @return integer value
     */
    public int getActionID() {

	return this.actionID;
    }
}
