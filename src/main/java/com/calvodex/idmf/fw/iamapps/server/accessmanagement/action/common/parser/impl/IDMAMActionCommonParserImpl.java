/*
 * Passes the raw action response through unchanged as the result and takes the status from the
 * configured check in getResultStatus. The result is stored even when that status is false.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.impl;

import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserInterface;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserUtil;

public class IDMAMActionCommonParserImpl implements IDMAMActionParserInterface
{
	@Override
	public void doParse(IDMAMActionParserBean actionParserBean) throws Exception
	{
		IDMAMActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();
		actionParserBean.setResult(actionExecutorBean.getActionResponse());
		actionParserBean.setResultStatus(IDMAMActionParserUtil.getResultStatus(actionExecutorBean));
	}
}
