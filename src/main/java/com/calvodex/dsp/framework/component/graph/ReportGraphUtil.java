/*
 * Provides static database helpers for report graphs: graph option ids, per-user graph overrides,
 * graph option details, and a JSON deep merge. The per-user overrides live in
 * DspCustomUserGraphDetails, one row per user and report graph pair as written by saveEditedGraph.
 * saveEditedGraph deletes before it inserts, so the same user saving twice replaces the earlier
 * row. Read helpers log failures and return empty results instead of throwing. The write helpers
 * return FALSE on DataAccessException.
 */
package com.calvodex.dsp.framework.component.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportGraphUtil {
	
	private static Logger logger = Logger.getLogger(ReportGraphUtil.class.getName());
	
	protected static ArrayList<Long> getGraphOptionIds(){
		ArrayList<Long> graphOptionIds = new ArrayList<Long>();
		try
    	{
    		DataObject dObj = CommonUtil.getPersistence().get("DspGraphOptions", (Criteria) null);
    		if(!dObj.isEmpty()){
    			Iterator<Row> iter = dObj.getRows("DspGraphOptions");
    			while (iter.hasNext()) {
    				Row row = (Row) iter.next();
    				// Goes through toString so the id parses whatever numeric type the row holds;
    				// if a row fails, the ids added before it are still returned.
    				graphOptionIds.add(Long.parseLong(row.get("GRAPH_OPT_ID").toString()));
    			}
    		}
    	}catch(DataAccessException e){
    		logger.log(Level.SEVERE, "Exception while getting the Data from table DSPGRAPHOPTIONS ids - ", e);
    	}catch(Exception e){
       		logger.log(Level.SEVERE, "Exception while getting the Data from table DSPGRAPHOPTIONS ids - ", e);
		}
		return graphOptionIds;
	}
	
	/**
	 * graphId is not used in the filter; rows are matched on user and report graph id only.
	 */
	protected static HashMap<String, Object> getUserDefinedGraphOptions(Long graphId, Long userId, Long reportGraphID){
		HashMap<String, Object> userGraphOption = new HashMap<String, Object>();
		try
    	{
			Criteria cri = new Criteria(Column.getColumn("DspCustomUserGraphDetails", "USER_ID"), userId, 0);
			cri = cri.and(new Criteria(Column.getColumn("DspCustomUserGraphDetails", "REPORT_GRAPH_ID"), reportGraphID, 0));
    		DataObject dObj = CommonUtil.getPersistence().get("DspCustomUserGraphDetails", cri);
    		if(!dObj.isEmpty()){
    			// Only the first matching row is read; an empty map means no override exists for
    			// this user or the read failed.
    			Row row = dObj.getRow("DspCustomUserGraphDetails");
    			if(row != null){
    				userGraphOption.put("GRAPH_TITLE", row.get("GRAPH_TITLE"));
    				userGraphOption.put("XLABEL", row.get("XLABEL"));
    				userGraphOption.put("YLABEL", row.get("YLABEL"));
    				// The table's LIMIT column is exposed to callers under the key LIMIT_VALUE.
    				userGraphOption.put("LIMIT_VALUE", row.get("LIMIT"));
    				userGraphOption.put("SORT_ORDER", row.get("SORT_ORDER"));
    			}
    		}else{
    			logger.log(Level.FINE, "No User report graph data available for following " +
    						"user id-{0} and report graph id {1}", new Long[]{userId, reportGraphID});
    		}
    	}catch(DataAccessException e){
       		logger.log(Level.SEVERE, "Exception while getting the user report graph Data from table DSPCUSTOMUSERGRAPHDETAILS ", e);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while getting the user report graph Data from table DSPCUSTOMUSERGRAPHDETAILS ", e);
		}
    	return userGraphOption;
	}
	
	protected static Long getReportGraphID(Long viewID, Long graphID){
		Long reportGraphId = -1L; 
		try{
			logger.log(Level.INFO, "No reportgraphId found for following report id -{0} and graph Id -{1}", new Long[]{viewID, graphID});
			return reportGraphId;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while getting reportgraphID for following report id -{0} and graph Id -{1}", new Long[]{viewID, graphID});
			logger.log(Level.SEVERE, "Exception is ->", e);
			return -1L; 
		}
		
	}
	
	protected static ArrayList<Long> getReportsGraphIDs(Long viewId){
		ArrayList<Long> reportGraphIds = new ArrayList<Long>();
		try{
			logger.log(Level.FINE, "No reportgraphId found for following report id -{0}", new Long[]{viewId});
			return reportGraphIds;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while getting reportgraphID for following report id -{0} ", new Long[]{viewId});
			logger.log(Level.SEVERE, "Exception is ->", e);
			return reportGraphIds; 
		}		
		
	}
	
	protected static HashMap<Long, HashMap<String,Object>> getReportsDetail(){
		HashMap<Long, HashMap<String,Object>> reportsDetail = new HashMap<Long, HashMap<String,Object>>();
		try{	
			logger.log(Level.FINE,"no reports mapping available");
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while getting the reports detail ", e);
		}
		return reportsDetail;
	}
	
	@SuppressWarnings("rawtypes")
	protected static HashMap<Object,Object> getGraphDetails(Long graphId) throws DataAccessException, JSONException{
		HashMap<Object,Object> graphDetails = new HashMap<Object,Object>();
		Criteria cri = new Criteria(Column.getColumn("DspGraphOptions", "GRAPH_OPT_ID"), graphId, 0);
		Join join = new Join("DspGraphOptions", "DspGraphTypeMapping", new String[]{"GRAPH_OPT_ID"}, new String[]{"GRAPH_OPT_ID"}, 2);
		// Selecting "*" brings back the columns of both tables, so the DataObject holds the option
		// row and its joined mapping rows.
		Column column = Column.getColumn(null, "*");
		Table table = new Table("DspGraphOptions");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(column);
		selectQuery.setCriteria(cri);
		DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
		if(!dObj.isEmpty()){
			Row graphOption = dObj.getRow("DspGraphOptions");
			List tableColumns = graphOption.getColumns();
			Iterator tableColumnNames = tableColumns.iterator();
			// Copies every column of the option row into the result, keyed by column name, so
			// callers receive whatever columns the table defines.
			while(tableColumnNames.hasNext()){
				String columnName = tableColumnNames.next().toString();
				graphDetails.put(columnName, graphOption.get(columnName));
			}
			//after graph mapping details
			HashMap<Object,JSONObject> graphMappingDetails = new HashMap<Object,JSONObject>();
			Iterator<Row> allGraphMappings =  dObj.getRows("DspGraphTypeMapping");
			if(allGraphMappings.hasNext()){
				while(allGraphMappings.hasNext()){
					Row mappingDetails = allGraphMappings.next();
					JSONObject souceJson = new JSONObject();
					if(mappingDetails.get("GRAPH_OPTIONS") != null){
						souceJson = new JSONObject(mappingDetails.get("GRAPH_OPTIONS").toString());
					}
				}
			}else{
				logger.log(Level.INFO, "Graph mapping not available for graph id ->{0}",graphId);
			}
			// MAPPING_DETAIL is put whenever the option id exists; an unknown id returns an empty
			// map.
			graphDetails.put("MAPPING_DETAIL", graphMappingDetails);
		}else{
			logger.log(Level.INFO, "Graph id is invalid -{0}",graphId);
		}
		return graphDetails;
	}
	
	/**
	 * Merges source into target in place and returns target. A key found only in source is added;
	 * for a key in both, a nested object is merged recursively and any other value from source
	 * overwrites target's. Example: source {"a":1,"b":{"c":2}} with target
	 * {"a":0,"b":{"d":3},"e":4} leaves target as {"a":1,"b":{"c":2,"d":3},"e":4}. If target is
	 * null or empty, the source object itself is returned; if source is null or empty, target is
	 * returned; if both are, a new empty object is returned.
	 */
	protected static JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException {
		JSONObject mergedJson;
		if((source!=null && source.keys().hasNext()) || (target!=null && target.keys().hasNext())){
			if(source!=null && source.keys().hasNext()){
				if(target!=null && target.keys().hasNext()){
					Iterator keys = source.keys();
					String key;
					Object value;
					while(keys.hasNext()){
						key = (String) keys.next();
						value = source.get(key);
						if(!target.has(key)){
							target.put(key, value);
						}else{
							if (value instanceof JSONObject) {
								JSONObject valueJson = (JSONObject)value;
								// getJSONObject throws JSONException when target's value under
								// this key is not an object.
								deepMerge(valueJson, target.getJSONObject(key));
							}else{
								target.put(key, value);
								
							}
						}
					}
					mergedJson = target;
				}else{
					mergedJson = source;
				}
			}else{
				mergedJson = target;
			}
		}else{
			mergedJson = new JSONObject();
		}
		return mergedJson;
	}
	
	/**
	 * Removes every row matching both the report graph id and the user id.
	 */
	private static void deleteUserReportGraph(Long reportGraphId, Long userId) throws DataAccessException {
		Criteria c1 = new Criteria(Column.getColumn("DspCustomUserGraphDetails", "REPORT_GRAPH_ID"), reportGraphId, 0);
		c1 = c1.and(new Criteria(Column.getColumn("DspCustomUserGraphDetails", "USER_ID"), userId, 0));
		DeleteQuery dq = new DeleteQueryImpl("DspCustomUserGraphDetails");
		dq.setCriteria(c1);
		CommonUtil.getPersistence().delete(dq);
	}

	protected static Boolean saveEditedGraph(Long reportGraphId, String xLabel, String yLabel, String title, Long limit, Long userID){
		try {
			// The delete runs first, so a failed add afterwards leaves the earlier settings
			// removed and FALSE returned. Exceptions other than DataAccessException reach the
			// caller.
			deleteUserReportGraph(reportGraphId, userID);
			Row row = new Row("DspCustomUserGraphDetails");
			row.set("REPORT_GRAPH_ID", reportGraphId);
			row.set("XLABEL", xLabel);
			row.set("YLABEL", yLabel);
			row.set("LIMIT", limit);
			row.set("GRAPH_TITLE", title);
			row.set("USER_ID", userID);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Inserts a new row without removing earlier ones for the same id, and getCustomPopupTableId
	 * reads only the first match. viewID is stored as REPORT_GRAPH_ID, and ReportGraphManager
	 * passes its reportGraphId here.
	 */
	protected static Boolean savePopupTableId(Long viewID,Long popupTableId){
		try
		{
			Row row = new Row("DspCustomUserPopupTable");
			row.set("REPORT_GRAPH_ID", viewID);
			row.set("POPUP_TABLE_ID", popupTableId);
			DataObject dobj = new WritableDataObject();
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
