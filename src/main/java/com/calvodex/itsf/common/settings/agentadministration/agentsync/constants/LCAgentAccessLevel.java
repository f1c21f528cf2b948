package com.calvodex.itsf.common.settings.agentadministration.agentsync.constants;

public enum LCAgentAccessLevel {
	/**
	 * The numbers are the stored values, not ordinals. Keep 2, 3, 10 and 20 if the constants are
	 * reordered.
	 */
	WAITFORADMINACTION(2),
	REJECT(3),
	NORESTRICTION(10),
	PRIVILEGEDACTION(20);
	
	private int value = 0;
	
	
	LCAgentAccessLevel(int value) {
		setValue(value);
	}


	public int getValue() {
		return value;
	}


	private void setValue(int value) {
		this.value = value;
	}


	/**
	 * An unknown value returns null, so check for null before calling showPendingRequests.
	 */
	public static LCAgentAccessLevel getLCAgentAccessLevel(int accessLevel){
		LCAgentAccessLevel[] availableLevels = LCAgentAccessLevel.class.getEnumConstants();
		for(LCAgentAccessLevel check : availableLevels){
			if(check.getValue() == accessLevel){
				return check;
			}
		}
		return null;
	}
	/*
	 *if it returns true, already added collectors will actually be displayed as pending live collectors in UI
		and it is up to admins to approve or reject them.

		if it returns false, then already added collectors will be considered as preapproved collectors and their info will already be available in ELALogCollectors table rather than in ITSPendingCollectors table.
	 */

	public boolean showPendingRequests() {
		switch (this) {
			case REJECT:
			case NORESTRICTION: return false;
			case WAITFORADMINACTION:
			case PRIVILEGEDACTION: return true;
			// No current constant reaches this branch. A new constant lands here and returns false
			// unless it is listed above.
			default: return false;//default sets to least restricted.
		}
	}
}
