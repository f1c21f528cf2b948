/*
 * Contract for executors, which read from and write results into the bean.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor;

public interface IDMAMActionExecutorInterface
{
	public void doExecute(IDMAMActionExecutorBean actionExecutorBean) throws Exception;
}
