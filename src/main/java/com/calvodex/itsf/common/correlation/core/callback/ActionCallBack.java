package com.calvodex.itsf.common.correlation.core.callback;

/**
 * CallBack used when an action occurs successfully.
 */
public interface ActionCallBack {
	
	/**
	 * To register the action occurrence for action to chain as per time.
	 * @param actionID
	 */
	void register(Long actionID);
	
	/**
	 * Only the time limit is checked for occurrence.
	 * check if action needs to be skipped from verification.
	 * @param actionID
	 */
	boolean skipVerification(Long actionID);
	
	
}
