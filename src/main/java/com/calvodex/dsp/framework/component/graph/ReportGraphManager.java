/*
 * Acts as the shared access point for report graph settings. Saving edited graph settings and
 * popup table ids is passed on to ReportGraphUtil. The popup table id is read back from
 * DspCustomUserPopupTable, and graph objects are served as clones from a static cache keyed by
 * graph option id.
 */
package com.calvodex.dsp.framework.component.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportGraphManager {
	
	public static volatile ReportGraphManager instance;
	
	public static HashMap<Long, HashMap<String,Object>> reportDetail = new HashMap<Long, HashMap<String,Object>>();
	
	private static Logger logger = Logger.getLogger("com.adventnet");
	
	private static HashMap<Long, GraphObject> graphOptions = new HashMap<Long, GraphObject>();

	public static ReportGraphManager getInstance() {
		if(instance == null){
			synchronized (ReportGraphManager.class) {
			instance = new ReportGraphManager();
			}
		}	
		return instance;
	}
	
	public Boolean saveEditedGraph(Long graphID, String xLabel, String yLabel, String title, Long limit, Long userID) {
		return ReportGraphUtil.saveEditedGraph(graphID, xLabel, yLabel, title, limit, userID);
	}
	
	/**
	 * Returns 0 when no row matches, when the first row's POPUP_TABLE_ID is null, or when the read
	 * fails; otherwise it returns the first matching row's id.
	 */
	public Long getCustomPopupTableId(Long reportGraphID){
		Long tableId = 0L;
		Criteria cri = new Criteria(Column.getColumn("DspCustomUserPopupTable", "REPORT_GRAPH_ID"), reportGraphID, 0);
		try 
		{
			ArrayList<HashMap<String, Object>> tableValue = CommonDBUtils.getTableValues("DspCustomUserPopupTable", cri);
			if(tableValue != null && tableValue.size() > 0 )
			{
				HashMap<String, Object> value = tableValue.get(0);
				if(value.get("POPUP_TABLE_ID")!=null){
					tableId = (Long) value.get("POPUP_TABLE_ID");
				} 
			}
		}
		catch (DataAccessException e) 
		{
			e.printStackTrace();
		}
		return tableId;
	}
	
	public GraphObject getGraphObject(Long graphOptId){
	    try {
	        // The cached object is never returned itself: a hit returns a clone, and a miss or a
	        // failing clone returns null.
	        GraphObject graphObject = graphOptions.get(graphOptId);
	        if(graphObject != null){
	            GraphObject clonedObject = graphObject.clone();
	            return clonedObject;
	        }else{
	            logger.log(Level.SEVERE, "GraphObject is empty for graph Option Id -{0}", graphOptId);
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * viewId is not passed on; the row is keyed by reportGraphId alone.
	 */
	public Boolean savePopupTableId(Long reportGraphId, Long viewId, Long popupTableId){
		return ReportGraphUtil.savePopupTableId(reportGraphId, popupTableId);
	}
}
