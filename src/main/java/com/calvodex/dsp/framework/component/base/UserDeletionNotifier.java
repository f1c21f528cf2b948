package com.calvodex.dsp.framework.component.base;

/**
 * 
 * 
 * Interface to be implemented that wants to get notification of user deletion.
 *
 */
public interface UserDeletionNotifier {
	/**
	 * Deletes the corresponding user related entry.
	 * 
	 * @param userID
	 * @return
	 */
	UserDeletionResult deleteUserReference(Long userID);
}
