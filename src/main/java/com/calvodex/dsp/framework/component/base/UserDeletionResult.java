package com.calvodex.dsp.framework.component.base;

/**
 * 
 * Enum to be used to return Success or failure in User deletion notification type of actions
 *
 */
public enum UserDeletionResult {
	/**
	 * Only FAILURE stops ModuleInitializer from notifying the remaining modules.
	 */
	SUCCESS, FAILURE;
}
