/*
 * Loads the SQL templates stored for one cvId and turns them into finished report SQL or chart
 * rows. The constructor reads the DSPSQLQuery row and, when its UNION_USED flag is set, the
 * matching DSPUnionQuery row, wrapping each non-null string in a CasbQuery. Filling a main
 * template needs the union part first: the union template is expanded over the caller's TABLE_LIST
 * and stored in the caller's map, and then the main template substitutes it.
 */
package com.calvodex.dsp.casb.framework.objects.datatable.query.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.casb.framework.objects.datatable.querybuilder.sql.CasbQuery;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CasbSqlQuery {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * Only the first matching row is read. Map keys are the column names, and a key is present
	 * only when its column was non-null. An unknown cvId gives an empty map, not an exception.
	 */
	private static Map<String, CasbQuery> getSqlQuery(Long cvId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DSPSQLQuery", "CV_ID"), cvId, 0);
		Map<String, CasbQuery> queryMap = new HashMap<String, CasbQuery>();
		ArrayList<HashMap<String, Object>> cvIDSqlList = DBUtils.getTableValues("DSPSQLQuery", criteria);
		if (cvIDSqlList != null && !cvIDSqlList.isEmpty()) {
			HashMap<String, Object> cvIdMap = cvIDSqlList.get(0);
			if (cvIdMap.get("SQL_STRING")!=null) {
				queryMap.put("SQL_STRING", new CasbQuery((String) cvIdMap.get("SQL_STRING")));
			}
			if (cvIdMap.get("GRAPH_SQL_STRING")!=null) {
				queryMap.put("GRAPH_SQL_STRING", new CasbQuery((String) cvIdMap.get("GRAPH_SQL_STRING")));
			}			
			// The union row is looked up by this row's QUERY_ID, not by cvId.
			if((Boolean)cvIdMap.get("UNION_USED")){
				criteria = new Criteria(Column.getColumn("DSPUnionQuery", "QUERY_ID"), cvIdMap.get("QUERY_ID"), 0);
				ArrayList<HashMap<String, Object>> unionQueryList = DBUtils.getTableValues("DSPUnionQuery", criteria);
				if (unionQueryList != null && !unionQueryList.isEmpty()) {
					HashMap<String, Object> unionMap = unionQueryList.get(0);
					if (unionMap.get("UNION_QUERY")!=null) {
						queryMap.put("UNION_QUERY", new CasbQuery((String) unionMap.get("UNION_QUERY")));
					}
					if (unionMap.get("UNION_GRAPH_QUERY")!=null) {
						queryMap.put("UNION_GRAPH_QUERY", new CasbQuery((String) unionMap.get("UNION_GRAPH_QUERY")));
					}
				}
			}			
			
		}
		return queryMap;
	}

	private CasbQuery sqlSerachQuery = null;
	private CasbQuery sqlGraphQuery = null;
	private CasbQuery unionSerachQuery = null;
	private CasbQuery unionGraphQuery = null;	
	private Long cvId = null;

	/**
	 * Throws when the lookup found no templates at all, so every built instance holds at least one
	 * query, though any single field may still be null.
	 */
	public CasbSqlQuery(Long cvID) throws Exception {
		Map<String, CasbQuery> queryHashMap = getSqlQuery(cvID);
		this.cvId = cvID;
		if (queryHashMap != null && !queryHashMap.isEmpty()) {
			if (queryHashMap.containsKey("SQL_STRING")){
				this.sqlSerachQuery = queryHashMap.get("SQL_STRING");
			}			
			if (queryHashMap.containsKey("GRAPH_SQL_STRING")){
				this.sqlGraphQuery = queryHashMap.get("GRAPH_SQL_STRING");
			}
			if (queryHashMap.containsKey("UNION_QUERY")){
				this.unionSerachQuery = queryHashMap.get("UNION_QUERY");
			}			
			if (queryHashMap.containsKey("UNION_GRAPH_QUERY")){
				this.unionGraphQuery = queryHashMap.get("UNION_GRAPH_QUERY");
			}			
		}else{
			throw new Exception("Invalid cvid "+cvID);
		}
	}
	
	/**
	 * Needs both search templates. The expanded union SQL is put into reportConfigMap under
	 * UNION_QUERY, and getQueryString reads that entry to replace ${UNION_QUERY}. The caller's map
	 * is therefore changed, and these two steps must stay in this order.
	 */
	public String getSQLString(Map<String, Object> reportConfigMap) throws Exception {
		if(this.unionSerachQuery==null|| this.sqlSerachQuery==null){
			throw new Exception("No Report query found for the cvid ->"+this.cvId);
		}
		reportConfigMap.put("UNION_QUERY", this.unionSerachQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), reportConfigMap));
		return this.sqlSerachQuery.getQueryString(reportConfigMap);
	}
	
	/**
	 * Delegates to getGraph, which adds UNION_GRAPH_QUERY to criteriaMap as a side effect.
	 */
	public ArrayList<HashMap<String, Object>> getChartData(HashMap<String, Object> criteriaMap, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
		return getGraph(criteriaMap);
	}
	
	/**
	 * Follows the same two-step order as getSQLString for the graph templates: expand the union
	 * graph query over TABLE_LIST, store it under UNION_GRAPH_QUERY, and then let the graph
	 * template substitute it and run.
	 */
	private ArrayList<HashMap<String, Object>> getGraph(Map<String, Object> reportConfigMap) throws Exception {
		if(this.unionGraphQuery==null|| this.sqlGraphQuery==null){
			throw new Exception("No Graph query found for the cvid ->"+this.cvId);
		}
		reportConfigMap.put("UNION_GRAPH_QUERY", this.unionGraphQuery.formUnionQuery((List<String>) reportConfigMap.get("TABLE_LIST"), reportConfigMap));
		return this.sqlGraphQuery.getGraph(reportConfigMap);
	}
}
