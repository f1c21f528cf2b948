package com.calvodex.itsf.common.settings.agentadministration.agentsync.constants;

/**
 * PARTIAL is 1 and FULLUPDATE is 2. This enum has no lookup from int, so getValue is the only
 * mapping.
 */
public enum LCDataSyncType{
	PARTIAL(1),
	FULLUPDATE(2);

	private int identity = 0;
	/**
	 * \desc To get the value of LCDataSyncType
	 */
	public int getValue() {
		return identity;
	}
	/**
	 * \desc To set the value of LCDataSyncType
	 */
	private void setValue(int identity) {
		this.identity = identity;
	}
	/**
	 * \desc Sets the LCDataSyncType identity value. 
	 *  
	 * @param type - The value of the LCDataSyncType.
	 */
	LCDataSyncType(int type) {
		setValue(type);
	}
}
