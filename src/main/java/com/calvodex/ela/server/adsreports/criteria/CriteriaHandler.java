/*
 * Forms the top of a criteria tree as a list of CriteriaGroup objects, serialized as {isArr: true,
 * crit: [group JSON...], logic: AND}. populate builds a handler from such JSON. If that fails, it
 * retries with the first element of crit, so one extra level of nesting is accepted. Parse errors
 * are logged rather than thrown, leaving a handler that may be partial or empty.
 */
package com.calvodex.ela.server.adsreports.criteria;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaHandler {
	
	ArrayList<CriteriaGroup> groupList = new ArrayList<>();
	private static final Logger LOGGER = Logger.getLogger(CriteriaHandler.class.getName());
	public void addCriteriaGroup(CriteriaGroup group){
		
		groupList.add(group);
	}
	
	public CriteriaGroup getLastCriteriaGroup(){
		
		// Throws IndexOutOfBoundsException when no group has been added.
		return groupList.get(groupList.size()-1);
	}
	
	public JSONObject getJSON() throws JSONException{
		
		JSONObject result = new JSONObject();
		
		result.put(CriteriaConstants.ISARRAY, true);
		
		JSONArray groups = new JSONArray();
		
		for(int i=0;i<groupList.size();i++){
			
			
			CriteriaGroup eachGroup =  groupList.get(i);
			groups.put(eachGroup.getJSON());
			
		}
		result.put(CriteriaConstants.GROUP,groups);
		
		// always using group with AND criteria as on now
		result.put(CriteriaConstants.LOGIC, CriteriaConstants.AND);
		return result;
		
	}
	
	private static void populate(CriteriaHandler ch, JSONObject criteria) throws JSONException{
		// optJSONArray gives null when crit is absent or not an array, so groups.length() throws
		// NullPointerException, which the public populate catches and answers with the fallback.
		JSONArray groups = criteria.optJSONArray(CriteriaConstants.GROUP);
		
		for(int i=0;i<groups.length();i++){
			
			
			JSONObject eachGroup =  groups.getJSONObject(i);
			CriteriaGroup cg = CriteriaGroup.populate(eachGroup);
			if(cg!= null){
			ch.addCriteriaGroup(cg);}
			
		}

	}
	
	public static CriteriaHandler populate(JSONObject criteria) throws JSONException{
		CriteriaHandler ch = new CriteriaHandler();
		
		try{
			populate(ch, criteria);
		}catch(Exception e){
			
			try{
				
				// Fall back to the first nested criteria object
				criteria = criteria.getJSONArray(CriteriaConstants.GROUP).getJSONObject(0);
				
				// ch is reused, so groups added before the first failure stay and the retry
				// appends after them.
				populate(ch, criteria);
			}catch(Exception ex){
				
				// Logs the nested object if the fallback got as far as reassigning criteria,
				// otherwise the original.
				LOGGER.log(Level.INFO, "Exception occurred while parsing criteria :: {0}",criteria.toString());
				ex.printStackTrace();
				
			}
			
		}
		
		// Returned even when both attempts failed; callers can test isEmpty.
		return ch;
	}

	
	public boolean isEmpty() {
		
		return groupList.isEmpty();
	}
	
		
}
