/*
 * Keeps a list of criteria rows joined by one logic code and converts it to and from JSON. getJSON
 * writes {isArr: true, crit: [row JSON...], logic}. populate reads either that shape or a single
 * bare row object, which it wraps in an AND group. CriteriaHandler holds a list of these groups.
 */
package com.calvodex.ela.server.adsreports.criteria;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaGroup {
	ArrayList<CriteriaRow>criteriaList = new ArrayList<>();
	private int logic = 111;
	
	public CriteriaGroup( int logic){
		
		this.logic = logic;
		
	}

	public void addCriteriaRow(CriteriaRow row){
		
		criteriaList.add(row);
	}
	
	/**
	 * Throws IndexOutOfBoundsException on an empty list; check isEmpty first.
	 */
	public CriteriaRow getLastCriteriaRow(){
		
		return criteriaList.get(criteriaList.size()-1);
	}
	
	/**
	 * Same empty-list rule as getLastCriteriaRow.
	 */
	public void removeLastCriteriaRow(){
		
	 criteriaList.remove(criteriaList.size()-1);
		
	}
	
	
	public JSONObject getJSON() throws JSONException{
		
		JSONObject result = new JSONObject();
		
		result.put(CriteriaConstants.ISARRAY, true);
		
		
		JSONArray rows = new JSONArray();
		
		for(int i=0;i<criteriaList.size();i++){
			
			
			CriteriaRow eachGroup =  criteriaList.get(i);
			rows.put(eachGroup.getJSON());
			
		}
		result.put(CriteriaConstants.GROUP,rows);
		
		result.put(CriteriaConstants.LOGIC, logic);
		
		return result;
		
	}

	public static CriteriaGroup populate(JSONObject group) throws JSONException{
		
		CriteriaGroup cg =  null;
		
		// An empty object gives null, and CriteriaHandler skips null groups.
		if(group.length() == 0)
		{
			return null;
		}
		// A logic key marks the group shape, and crit is then required: getJSONArray throws
		// JSONException if it is missing or not an array.
		if(group.has(CriteriaConstants.LOGIC)){
		int criteriaLogic =  group.getInt(CriteriaConstants.LOGIC);
		 cg = new CriteriaGroup(criteriaLogic);
		JSONArray rows = group.getJSONArray(CriteriaConstants.GROUP);
		
		for(int i=0;i<rows.length();i++){
			JSONObject eachGRow =  rows.getJSONObject(i);
			cg.addCriteriaRow(CriteriaRow.populate(eachGRow));
			
		}
		}
		else{
			 // Without logic the object is read as one row, e.g.
			 // {"key":"AGE","condi":12,"value":"30"} becomes an AND group holding that single row.
			 cg = new CriteriaGroup(CriteriaConstants.AND);
			 cg.addCriteriaRow(CriteriaRow.populate(group));
		}
	
		return cg;
		
	}

	public boolean isEmpty(){
		
		return criteriaList.isEmpty();
	}
	
}
