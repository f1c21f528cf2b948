/*
 * Represents one condition in a criteria: a field name, condition code, logic code, type code and
 * up to three string values. getJSON writes it with isArr false. populate reads it back,
 * defaulting a missing logic to AND and a missing type to STRING. CriteriaGroup stores these rows
 * and calls both methods.
 */
package com.calvodex.ela.server.adsreports.criteria;

import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaRow {
	
	/**
	 * Defaults are EQUALS, AND and STRING. The first two constructors keep type STRING, and the
	 * first also keeps logic AND.
	 */
	private int condition = 1;
	private int logic = 111;
	private int type = 102;
	private String field = null;
	private String value =  null;
	private String value1 =null;
	private String value2 =null;
	private int order = 0;
	
	
	
	/**
	 * value1 and value2 stay null here and in the next constructor. org.json's put removes a key
	 * given a null value, so getJSON then writes no value1 or value2 key.
	 */
	public CriteriaRow(String field, int condition, String value) {
		
		this.condition = condition;
		this.field = field;
		this.value = value;
	}

	public CriteriaRow(int logic, String field, int condition, String value) {
		
		this.condition = condition;
		this.field = field;
		this.value = value;
		this.logic = logic;
	}
	
	public CriteriaRow(int logic, String field, int condition, String value,String value1,String value2, int type) {
		
		this.condition = condition;
		this.field = field;
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
		this.logic = logic;
		this.type = type;
		
	}
	
	public void setLogic(int logic) {
		this.logic = logic;
	}
	
	public String getValue() {
		return value;
	}
	public int getLogic() {
		return logic;
	}

	public String getField() {
		return field;
	}
	
	public void setField(String field) {
		this.field = field;
	}
	
	public int getCondition() {
		return condition;
	}
	
	public JSONObject getJSON() throws JSONException{
		JSONObject result = new JSONObject();
		
		result.put(CriteriaConstants.LOGIC, logic);
		result.put(CriteriaConstants.FIELD, field);
		result.put(CriteriaConstants.CONDITION, condition);
		result.put(CriteriaConstants.VALUE, value);
		result.put(CriteriaConstants.VALUE1, value1);
		result.put(CriteriaConstants.VALUE2, value2);
		result.put(CriteriaConstants.ISARRAY, false);
	// Throws NullPointerException when field is null, as populate leaves it when the key is
	// absent. The SELECT override changes only the written JSON, not the stored type.
	if(this.field.equals("SEVERITY")){
		// the severity field is always reported as a select field
		result.put(CriteriaConstants.TYPE, CriteriaConstants.SELECT);}
	else
		result.put(CriteriaConstants.TYPE, type);
		
		return result;
	}
	
	public static CriteriaRow populate(JSONObject row) throws JSONException{
		// With a null default, optString returns null for an absent key. A present non-string such
		// as 5 comes back as "5".
		String field = row.optString(CriteriaConstants.FIELD,null);
		String value = row.optString(CriteriaConstants.VALUE,null);
		String value1 = row.optString(CriteriaConstants.VALUE1,null);
		String value2 = row.optString(CriteriaConstants.VALUE2,null);
		// condi is required: getInt throws JSONException if it is missing or not numeric, but
		// accepts a numeric string such as "3".
		int condition = row.getInt(CriteriaConstants.CONDITION);
		int logic = CriteriaConstants.AND;
		int type=CriteriaConstants.STRING;
		// E.g. {"key":"AGE","condi":12,"value":"30"} yields logic 111 and type 102.
		if(row.has(CriteriaConstants.LOGIC))
			logic = row.getInt(CriteriaConstants.LOGIC);
		if(row.has(CriteriaConstants.TYPE))
			type = row.getInt(CriteriaConstants.TYPE);
		CriteriaRow cr = new CriteriaRow(logic, field, condition, value, value1, value2, type);
		
		return cr;
		
	}

}
