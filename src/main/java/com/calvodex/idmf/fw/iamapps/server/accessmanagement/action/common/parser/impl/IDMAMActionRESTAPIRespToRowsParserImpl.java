/*
 * Extends the REST parser by turning the extracted JSON into rows. After the superclass sets its
 * result, a successful status builds an attribute builder for the action's entity id, and
 * IDMAMAttributeHandler.getRowsFromResults converts the result. A failed status leaves everything
 * as the superclass set it.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.impl;

import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute.IDMAMAttributeHandler;

import org.json.JSONArray;

public class IDMAMActionRESTAPIRespToRowsParserImpl extends IDMAMActionRESTAPIParserImpl
{
	@Override
	public void doParse(IDMAMActionParserBean actionParserBean) throws Exception
	{
		super.doParse(actionParserBean);
		if(actionParserBean.getResultStatus())
		{
			IDMAMActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();
			IDMAMActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();
			IDMAMAttributeBuilder attributeBuilder = new IDMAMAttributeBuilder(actionInput.getAppEntityId()).build();
			// The extracted result must be a JSONArray, either the RESPONSE_STRUCTURE value or a
			// top-level array; a JSONObject here throws a ClassCastException.
			actionParserBean.setResult(IDMAMAttributeHandler.getRowsFromResults(attributeBuilder,(JSONArray) actionParserBean.getResult()));
		}
	}
}
