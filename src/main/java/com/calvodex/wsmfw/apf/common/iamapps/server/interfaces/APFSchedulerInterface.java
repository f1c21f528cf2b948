package com.calvodex.wsmfw.apf.common.iamapps.server.interfaces;

/**
 * A unit of scheduled work: executeSchedule runs onInit, onExecute and onComplete in that order.
 */
public interface APFSchedulerInterface {

	void executeSchedule() throws Exception;

	void onInit() throws Exception;

	void onExecute() throws Exception;

	void onComplete();
}
