/*
 * Query console actions for Elastic where every executeQuery call throws a plain Exception instead
 * of returning a result.
 */
package com.calvodex.dsp.framework.objects.dataengine.elastic;

import com.calvodex.dataengine.controller.actions.QueryConsoleViewActions;

import org.json.JSONObject;

public class ElasticQueryConsoleViewActions extends QueryConsoleViewActions {

	@Override
	public JSONObject executeQuery(String query) throws Exception{
		throw new Exception("ElasticQueryConsoleViewActions not implemeted!");
	}

}
