/*
 * Reads and writes time-period definitions kept in four tables: DspTimePeriod,
 * DspCustomTimePeriod, DspTimePeriodSets and DspTimePeriodSetsMapping. It also turns a chosen
 * period into a FROM/TO map of epoch seconds for a report. saveCustomTimePeriod adds a named
 * custom period and maps it into every set. getAllSetsTimePeriods builds, per set, the JSON
 * entries that setInputValue later accepts. setInputValue resolves a selection in one of three
 * ways: from inline values, from an alias through TimeUtil, or from a stored custom row through
 * getCustomTimePeriodMap. getExportTimeHeader reuses setInputValue to format the range for
 * exports.
 */
package com.calvodex.dsp.framework.objects.reports.view.inputs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimePeriodInput extends ReportViewInput {

    public TimePeriodInput(String inputType) {
        super(inputType);
    }

    @Override
    public Object getInputMap(Long viewID) throws Exception {
    	JSONObject timePeriodObj = new JSONObject();
        Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), viewID, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("DspReportViewInputMapping", timePeriodCriteria);
        if (!dataObj.isEmpty()) {
        	Row row = dataObj.getFirstRow("DspReportViewInputMapping");
        	// DEFAULT_VALUE holds JSON text, and only the first mapping row of the view is used.
        	timePeriodObj = new JSONObject(row.get("DEFAULT_VALUE").toString());
        	if(!timePeriodObj.has("SET_ID")){
        		// Without a SET_ID in the stored default, VALUE is forced to SET_1; a view with no
        		// mapping row returns an empty JSON object.
        		timePeriodObj.put("VALUE", "SET_1");
        	}
        }
        return timePeriodObj;
    }
    
    public String removeRange(Long timePeriodId) throws Exception{
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspTimePeriod", "TIME_PERIOD_ID"), timePeriodId, 0);
    	// The localized success text is returned whatever the delete matched.
    	CommonUtil.getPersistenceLite().delete(timePeriodCriteria);
    	return rb.getString("fap.TimePeriodRange_Successfully_Removed");
    }
    
    public HashMap<Object, Object> saveCustomTimePeriod(JSONObject inputObject) throws Exception{
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
    	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
    	// Strips carriage returns, line feeds and tabs anywhere in the name, then trims; for
    	// example " Q1\n" becomes "Q1", and a name of only whitespace is rejected.
    	String customPeriodName = inputObject.get("CUSTOM_PERIOD_NAME").toString().replaceAll("(\\r|\\n|\\t)", "").trim();
    		if (customPeriodName.isEmpty()) {
    			returnListMap.put("SUCCESS", Boolean.FALSE);
    			returnListMap.put("MESSAGE", rb.getString("fap.auditing.time.save_fail"));
    			return returnListMap;
    		}
    		// The name check runs over every DspTimePeriod row, so a custom name equal to a
    		// built-in DISPLAY_NAME is refused too.
    		if (isCustomNameAlreadyExists(customPeriodName)) {
    			returnListMap.put("SUCCESS", Boolean.FALSE);
    			returnListMap.put("MESSAGE", rb.getString("fap.input_selection.notification.name_exists"));
    			return returnListMap;
    		}
    	Row timePeriodRow = new Row("DspTimePeriod");
    	timePeriodRow.set("DISPLAY_NAME", customPeriodName);
    	// IS_VISIBLE false is what later sends this period into the custom branch of
    	// getAllSetsTimePeriods.
    	timePeriodRow.set("IS_VISIBLE", Boolean.FALSE);
    	dataObj.addRow(timePeriodRow);

    	Row customTimePeriodRow = new Row("DspCustomTimePeriod");
    	// Child rows take the id held by the new DspTimePeriod row so that all three inserts point
    	// at the same period.
    	customTimePeriodRow.set("TIME_PERIOD_ID", timePeriodRow.get("TIME_PERIOD_ID"));
    	customTimePeriodRow.set("TIME_FROM", inputObject.get("FROM"));
    	// A "last N" period stores FROM plus the span TO minus FROM instead of TIME_TO. For
    	// example FROM 1000 and TO 4600 give TIME_DIFFERENCE 3600, later resolved as now minus
    	// 3600.
    	if(inputObject.has("IS_LAST_SELECTED")){
    		Long fromTime  = Long.parseLong(inputObject.get("FROM").toString());
    		Long toTime  = Long.parseLong(inputObject.get("TO").toString());
    		customTimePeriodRow.set("TIME_DIFFERENCE", toTime-fromTime);
    		customTimePeriodRow.set("IS_LAST_SELECTED", Boolean.TRUE);
    		returnListMap.put("TIME_DIFFERENCE", toTime-fromTime);
    	}else{
    		customTimePeriodRow.set("TIME_TO", inputObject.get("TO"));
    	}
    	dataObj.addRow(customTimePeriodRow);
    	
    	// The period is mapped into every set in DspTimePeriodSets, so it shows in each set's
    	// list.
    	for(Object setID : getTimePeriodSetList()){
    		Row row = new Row("DspTimePeriodSetsMapping");
    		row.set("SET_ID",setID);
    		row.set("TIME_PERIOD_ID", timePeriodRow.get("TIME_PERIOD_ID"));
    		dataObj.addRow(row);
    	}
    	// All rows go in one add call on the combined DataObject.
    	CommonUtil.getPersistence().add(dataObj);
    	long time_period_id = (Long)timePeriodRow.get("TIME_PERIOD_ID");
    	// On success the map carries TIME_PERIOD_ID and MESSAGE, plus TIME_DIFFERENCE for "last N"
    	// periods.
    	returnListMap.put("TIME_PERIOD_ID",time_period_id);
    	returnListMap.put("MESSAGE", rb.getString("fap.TimePeriod_Saved_Successfully"));
    	return returnListMap;
    	
    }
    
    private boolean isCustomNameAlreadyExists(String scheduleName) throws Exception {
		Criteria paramCri = new Criteria(Column.getColumn("DspTimePeriod", "DISPLAY_NAME"), scheduleName, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("DspTimePeriod", paramCri);
		// Returns true when the name lookup fetched any DspTimePeriod row.
		return dataObj.containsTable("DspTimePeriod");
	}
    
    private List getTimePeriodSetList() throws Exception{
    	List setIdList = new ArrayList();
    	DataObject dataObj = CommonUtil.getPersistence().get("DspTimePeriodSets", (Criteria) null);
    	Iterator<Row> timePeriodItr = dataObj.getRows("DspTimePeriodSets");
        while (timePeriodItr.hasNext()){
        	Row row = timePeriodItr.next();
        	setIdList.add(row.get("SET_ID"));
        }
        return setIdList;
    }
    
    
   
    public JSONObject getAllSetsTimePeriods() throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject timePeriodSet = new JSONObject();
        // One query joins sets to mappings, periods and custom rows; the loops below then filter
        // this result in memory instead of querying per set.
        Join join = new Join("DspTimePeriodSets", "DspTimePeriodSetsMapping", new String[]{"SET_ID"}, new String[]{"SET_ID"}, 2);
        Join maapingjoin = new Join("DspTimePeriodSetsMapping", "DspTimePeriod", new String[]{"TIME_PERIOD_ID"}, new String[]{"TIME_PERIOD_ID"}, 2);
        Join customTimejoin = new Join("DspTimePeriod", "DspCustomTimePeriod", new String[]{"TIME_PERIOD_ID"}, new String[]{"TIME_PERIOD_ID"}, 1);
        Column column = Column.getColumn(null, "*");
        SelectQuery sq = new SelectQueryImpl(new Table("DspTimePeriodSets"));
        sq.addSelectColumn(column);
        sq.addJoin(join);
        sq.addJoin(maapingjoin);
        sq.addJoin(customTimejoin);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspTimePeriodSets");
            while (iter.hasNext()) {
            	JSONArray timePeriodSetArray = new JSONArray();
                Row row = (Row) iter.next();
                // Picks this set's mapping rows out of the fetched DataObject.
                Criteria criteria = new Criteria(Column.getColumn("DspTimePeriodSetsMapping", "SET_ID"), row.get("SET_ID"), 0);
                Iterator setMappingIter = dObj.getRows("DspTimePeriodSetsMapping", criteria);
            while(setMappingIter.hasNext()){
            	Row setMapRow = (Row) setMappingIter.next();
            	criteria = new Criteria(Column.getColumn("DspTimePeriod", "TIME_PERIOD_ID"), setMapRow.get("TIME_PERIOD_ID"), 0);
            	// Mappings whose period row is absent from the result are skipped.
            	Row timePeriodRow = dObj.getRow("DspTimePeriod", criteria);
            	if(timePeriodRow != null){
            	
            	JSONObject timePeriodObj = new JSONObject(); 
            	// Visible rows are built-in periods: DISPLAY_NAME is used as a resource key, and
            	// the mapping's IS_DEFAULT marks the entry IS_SELECTED.
            	if((Boolean)timePeriodRow.get("IS_VISIBLE")){
            		if((Boolean)setMapRow.get("IS_DEFAULT")){
            			timePeriodObj.put("IS_SELECTED", Boolean.TRUE);
            		}
	            	timePeriodObj.put("DISPLAY_NAME", rb.getString((String)timePeriodRow.get("DISPLAY_NAME")));
	            	timePeriodObj.put("ALIAS_NAME", (String)timePeriodRow.get("ALIAS_NAME"));
	            	timePeriodObj.put("TIME_PERIOD_ID",timePeriodRow.get("TIME_PERIOD_ID"));
	            	timePeriodSetArray.put(timePeriodObj);
            	}else{
            		// Custom periods carry CUSTOM_TIME_PERIOD, which setInputValue checks first.
            		criteria = new Criteria(Column.getColumn("DspCustomTimePeriod", "TIME_PERIOD_ID"), setMapRow.get("TIME_PERIOD_ID"), 0);
            		Row customTimePeriodRow = dObj.getRow("DspCustomTimePeriod", criteria);
                	timePeriodObj.put("DISPLAY_NAME", rb.getString((String)timePeriodRow.get("DISPLAY_NAME")));
                	timePeriodObj.put("TIME_PERIOD_ID",customTimePeriodRow.get("TIME_PERIOD_ID"));
                	timePeriodObj.put("CUSTOM_TIME_PERIOD",Boolean.TRUE);
                	// Fixed ranges expose TIME_FROM and TIME_TO, while "last N" ranges expose FROM
                	// and TIME_DIFFERENCE; these are the key sets setInputValue reads.
                	if(!(Boolean)customTimePeriodRow.get("IS_LAST_SELECTED")){
		            	timePeriodObj.put("TIME_FROM",customTimePeriodRow.get("TIME_FROM"));
		            	timePeriodObj.put("TIME_TO",customTimePeriodRow.get("TIME_TO"));
                	}else{
                		timePeriodObj.put("IS_LAST_SELECTED",customTimePeriodRow.get("IS_LAST_SELECTED"));
                		timePeriodObj.put("FROM",customTimePeriodRow.get("TIME_FROM"));
                		timePeriodObj.put("TIME_DIFFERENCE",customTimePeriodRow.get("TIME_DIFFERENCE"));
                	}
                	timePeriodSetArray.put(timePeriodObj);
            	}
            	}
            }
            // Keyed by SET_ID as a string; a set whose mappings all lack a period row gets an
            // empty array.
            timePeriodSet.put(row.get("SET_ID").toString(), timePeriodSetArray);
            }
        }
        return timePeriodSet;
    }

    /**
     * For a "last N" row, FROM is now minus TIME_DIFFERENCE and TO is now, in seconds. For
     * example, now 10000 and a span of 3600 give FROM 6400. With no stored span it falls back to
     * TIME_FROM; fixed rows return their stored bounds.
     */
    private Map<String,Long> getCustomTimePeriodMap(Object timePeriod_id) throws Exception{
	Map<String,Long> timePeriodMap = new HashMap<String, Long>();
	Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspCustomTimePeriod", "TIME_PERIOD_ID"), timePeriod_id, 0);
    DataObject dataObj = CommonUtil.getPersistence().get("DspCustomTimePeriod", timePeriodCriteria);
    Row customObjRow = dataObj.getFirstRow("DspCustomTimePeriod");
    if((Boolean)customObjRow.get("IS_LAST_SELECTED")){
      	long currentTime = System.currentTimeMillis()/1000;
      	Long fromTime = (Long)customObjRow.get("TIME_FROM");
      	if(customObjRow.get("TIME_DIFFERENCE") != null){
            fromTime = currentTime - (Long)customObjRow.get("TIME_DIFFERENCE");
      	}
      	timePeriodMap.put("FROM", fromTime);
      	timePeriodMap.put("TO", currentTime);
    }else{
    	timePeriodMap.put("FROM", (Long)customObjRow.get("TIME_FROM"));
    	timePeriodMap.put("TO", (Long)customObjRow.get("TIME_TO"));
    }
	return timePeriodMap;
    }
        
    public Map<String, Object> getTimePeriodObject(Object timePeriod_id){
        Map<String, Object> timePeriodObj = new HashMap<String, Object>();

        try {
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Criteria timePeriodCriteria = new Criteria(Column.getColumn("DspTimePeriod", "TIME_PERIOD_ID"), timePeriod_id, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("DspTimePeriod", timePeriodCriteria);
            Iterator<Row> customTimePeriodItr = dataObj.getRows("DspTimePeriod");
            // Only the first matching period row is used; on any failure the trace is printed and
            // the map is returned with whatever was filled, possibly nothing.
            Row timePeriodRow = customTimePeriodItr.next();
            timePeriodObj.put("DISPLAY_NAME", rb.getString((String)timePeriodRow.get("DISPLAY_NAME")));
        	timePeriodObj.put("ALIAS_NAME", (String)timePeriodRow.get("ALIAS_NAME"));
        	timePeriodObj.put("TIME_PERIOD_ID",timePeriodRow.get("TIME_PERIOD_ID"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timePeriodObj;
    }

    @Override
    public void setInputValue(Object object, Map<String, Object> reportInputMap) {
	try{
	    // The object's string form is parsed, so both JSON objects and JSON text work.
	    JSONObject timeObject = new JSONObject(object.toString());
	    Map<String,Long> timePeriodMap = new HashMap<String, Long>(); 
	    // Custom entries come in three shapes: "last N" (span from now), FROM/TO, or
	    // TIME_FROM/TIME_TO.
	    if(timeObject.has("CUSTOM_TIME_PERIOD")){
		    if(timeObject.has("IS_LAST_SELECTED")){
		      	long currentTime = System.currentTimeMillis()/1000;
		      	Long fromTime = timeObject.getLong("FROM");
		      	if(timeObject.has("TIME_DIFFERENCE")){
		            fromTime = currentTime - timeObject.getLong("TIME_DIFFERENCE");
		      	}
		      	timePeriodMap.put("FROM", fromTime);
		      	timePeriodMap.put("TO", currentTime);
		    }else if(timeObject.has("FROM")){
		        timePeriodMap.put("FROM", timeObject.getLong("FROM"));
		        timePeriodMap.put("TO", timeObject.getLong("TO"));
		    }else{
		    	timePeriodMap.put("FROM", timeObject.getLong("TIME_FROM"));
		        timePeriodMap.put("TO", timeObject.getLong("TIME_TO"));
		    }
	    }else if(timeObject.has("ALIAS_NAME")){
	    	// Built-in periods are resolved by alias through TimeUtil.
	    	timePeriodMap = TimeUtil.getTimePeriod((String)timeObject.get("ALIAS_NAME"));
	    }else {
	    	// An entry with neither key is treated as a stored custom period id.
	    	timePeriodMap = getCustomTimePeriodMap(timeObject.get("TIME_PERIOD_ID"));
	    }
	    // The same map is stored under both keys.
	    reportInputMap.put("${TIME_GENERATED}", timePeriodMap);
	    reportInputMap.put("TIME_PERIOD_MAP",timePeriodMap);
	}catch (Exception ex){
	    // On failure the keys are never put, and reportInputMap stays unchanged.
	    ex.printStackTrace();
	}
    }
    
    @Override
    public void getExportTimeHeader(JSONObject inputDataMap, Map<String, Object> exportInputMap) throws Exception{
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();		
		Map<String, Object> timePeriodMap = new HashMap<String, Object>();
		setInputValue(inputDataMap, timePeriodMap);
		
		Map<String, Long> fromAndToTime = (Map) timePeriodMap.get("${TIME_GENERATED}");
		// Bounds are epoch seconds, multiplied by 1000 for formatting; for example FROM 1700000000
		// becomes 1700000000000 ms, and the two dates are joined with " to ".
		String FromTo = TimeUtil.formatDate(Long.parseLong(fromAndToTime.get("FROM").toString()) * 1000)+ " to "+(TimeUtil.formatDate(Long.parseLong(fromAndToTime.get("TO").toString()) * 1000));
		
		// The formatted range is keyed by the localized time-range label.
		exportInputMap.put( RB.getString("dsp.export_as.time_range"), FromTo);
	}
}
