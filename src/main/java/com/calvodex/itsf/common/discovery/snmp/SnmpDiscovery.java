/*
 * Contract for SNMP discovery with two entry points: one takes JSON arguments and returns a JSON
 * array, the other takes default column names and returns a list of string maps, and both report
 * failure as BaseStatusCode.
 */
package com.calvodex.itsf.common.discovery.snmp;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SnmpDiscovery {


	
	public JSONArray discover(JSONObject args) throws BaseStatusCode;
	public ArrayList<Map<String, String>> discover(ArrayList<String> defColumns) throws BaseStatusCode;	
	
	
}
