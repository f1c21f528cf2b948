/*
 * When the configured status check passes, parses the HTTP content into JSON and stores it as the
 * result, with true as the status. The APPFwAPIValues row for the action's URL id can narrow that
 * result and supply a next-page token, which is written to the executor bean. When the check
 * fails, only the status is set to false.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserInterface;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser.IDMAMActionParserUtil;

public class IDMAMActionRESTAPIParserImpl implements IDMAMActionParserInterface
{
	@Override
	public void doParse(IDMAMActionParserBean actionParserBean) throws Exception
	{
		IDMAMActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean();
		if(IDMAMActionParserUtil.getResultStatus(actionExecutorBean))
		{
			// Without a row, the whole parsed JSON becomes the result.
			Row urlValuesRow = (Row) DBUtil.getRowFromTable("APPFwAPIValues","URL_ID",actionExecutorBean.getActionBuilderBean().getActionInput().getURLId());
			Object data = IDMAMActionParserUtil.getRESTAPIResponse(actionExecutorBean);
			if(urlValuesRow != null)
			{
				if((boolean) urlValuesRow.get("HAS_NEXT_TOKEN"))
				{
					// The value found at the token path is cast to String and stored on the
					// executor bean for the next call.
					actionExecutorBean.setNextToken((String) IDMAMActionParserUtil.getData((String) urlValuesRow.get("NEXT_TOKEN_STRUCTURE"),data));
				}
				// Without a RESPONSE_STRUCTURE the whole parsed document is kept.
				actionParserBean.setResult(urlValuesRow.get("RESPONSE_STRUCTURE") != null ? IDMAMActionParserUtil.getData((String) urlValuesRow.get("RESPONSE_STRUCTURE"),data) : data);
			}
			else
			{
				actionParserBean.setResult(data);
			}
			actionParserBean.setResultStatus(true);
		}
		else
		{
			// The result is left as it was, which is null for a fresh bean.
			actionParserBean.setResultStatus(false);
		}
	}
}
