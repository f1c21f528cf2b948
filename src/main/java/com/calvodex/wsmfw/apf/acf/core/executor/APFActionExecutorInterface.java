/*
 * Contract that each executor class named in APFActionExecutors must implement.
 */
package com.calvodex.wsmfw.apf.acf.core.executor;

public interface APFActionExecutorInterface {

	public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception;

}
