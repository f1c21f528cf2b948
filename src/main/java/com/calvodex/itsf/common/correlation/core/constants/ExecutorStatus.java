package com.calvodex.itsf.common.correlation.core.constants;

/**
 * Enumeration listing various executor status.
 */
public enum ExecutorStatus {

	/**
	 * Indicates the executor has started its task
	 */
	STARTED,

	/**
	 * Indicates that the executor has successfully completed its task
	 */
	COMPLETED,

	/**
	 * Idle
	 */
	IDLE,
	
	/**
	 * indicates Queued
	 */
	QUEUED	

};
