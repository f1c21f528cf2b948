package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Report table requests on the data repositories: the rows of a page (reportList and
 * TotalCount), the count alone, and the export of every row.
 */
public abstract class ReportViewActions {

    public abstract HashMap<String, Object> getQueryResult(DEParams deParams, ArrayList<HashMap<String, Object>> columnsList) throws Exception;

    public abstract int getQueryResultCount(DEParams deParams) throws Exception;

    public abstract int export(DEParams deParams, ArrayList<HashMap<String, Object>> columnsList) throws Exception;

    public abstract HashMap<String, Object> getChartData(DEParams deParams, ArrayList<HashMap<String, Object>> columnsList) throws Exception;
}
