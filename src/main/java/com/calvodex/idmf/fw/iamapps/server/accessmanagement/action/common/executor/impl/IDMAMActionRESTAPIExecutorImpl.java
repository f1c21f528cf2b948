/*
 * Sends the action's HTTP request as the builder bean's API model describes it, and stores
 * HttpUtil's result as the response. The first call uses the absolute URL as already built. When
 * the bean holds a next token, the absolute URL is rebuilt from the base URL and that token, then
 * processed with the token manager's auth details.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorInterface;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.IDMAPIBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.model.IDMAPIModelBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMOAuthTokenManager;

public class IDMAMActionRESTAPIExecutorImpl implements IDMAMActionExecutorInterface
{
	@Override
	public void doExecute(IDMAMActionExecutorBean actionExecutorBean) throws Exception
	{
		IDMAPIModelBuilder apiModelBuilder = actionExecutorBean.getActionBuilderBean().getApiModelBuilder();
		IDMAPIURLBuilder urlBuilder = apiModelBuilder.getURLBuilder();
		if(actionExecutorBean.hasNext())
		{
			// Plain concatenation: the base URL followed directly by the token, with no separator
			// added.
			urlBuilder.setAbsoluteURL(urlBuilder.getBaseURL() + actionExecutorBean.getNextToken());
			IDMOAuthTokenManager tokenManager = apiModelBuilder.getTokenManager();
			urlBuilder.processBaseURL(tokenManager.getAuthDetails());
		}
		IDMAPIBuilder apiBuilder = apiModelBuilder.getApiBuilder();
		// Nothing here changes headers or body between pages, so each page sends the API builder's
		// current values.
		HttpUtil.HttpResult httpResponse = HttpUtil.processHttpRequest(urlBuilder.getAbsoluteURL(), urlBuilder.getMethod(), apiBuilder.getHeaders(), apiBuilder.getBodyContent());
		actionExecutorBean.setActionResponse(httpResponse);
	}
}
