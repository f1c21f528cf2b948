/*
 * Report view actions for Elastic. The result and chart methods return null, and the count and
 * export methods return 0, whatever parameters are given.
 */
package com.calvodex.dsp.framework.objects.dataengine.elastic;

import com.calvodex.dataengine.controller.actions.ReportViewActions;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;

public class ElasticReportViewActions extends ReportViewActions {

	@Override
	public HashMap<String, Object> getQueryResult(DEParams deParams, ArrayList<HashMap<String, Object>> queryStringArrlst) throws Exception {
		return null;
	}

	@Override
	public int getQueryResultCount(DEParams deParams) throws Exception {
		// A count of 0 comes back for any parameters, which matches the null result from
		// getQueryResult.
		return 0;
	}

	@Override
	public int export(DEParams deParams, ArrayList<HashMap<String, Object>> exportDataArrLst) throws Exception {
		return 0;
	}

	public HashMap<String, Object> getChartData(DEParams deParams, ArrayList<HashMap<String, Object>> queryStringArrlst) throws Exception
	{
		return null;
     }
}
