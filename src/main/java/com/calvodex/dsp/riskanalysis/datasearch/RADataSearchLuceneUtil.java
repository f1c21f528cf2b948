/*
 * Queries the RAIncidents data repository through DE and turns the result rows into maps. Each
 * method builds a JSON-style query string quoted with single quotes and runs it. It then reads
 * "dataArray", where each row is an array of cells whose "val" comes either in select_fields order
 * or in the aggregation's term, count, sum layout. The file methods return per-file incident
 * records, getIncidentRepoRecord returns one incident's scores, and the two aggregate methods
 * return counts and average risk scores.
 */
package com.calvodex.dsp.riskanalysis.datasearch;

import com.calvodex.dataengine.controller.DE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RADataSearchLuceneUtil {
	
	public static ArrayList<HashMap<String,String>> getFileBasicRecords(String filename,String location,String policyId) throws Exception{
		ArrayList<HashMap<String,String>> allFileDetails=null;
		// Escapes Lucene special characters, then escapes spaces, then doubles every backslash so
		// the escaping survives inside the quoted query. For example, "a b" becomes "a\ b" and
		// then "a\\ b". policyId is inserted unescaped.
		String searchQuery = "(FILE_NAME : "+ org.apache.lucene.queryparser.classic.QueryParser.escape( filename ).replace( " ", "\\ " ).replace("\\", "\\\\")+" AND LOCATION : "+org.apache.lucene.queryparser.classic.QueryParser.escape( location ).replace( " ", "\\ " ).replace("\\", "\\\\")+" AND POLICY_ID : "+policyId+")";
		// Turns each ' into \', because the query is wrapped in single quotes in the request.
		searchQuery=searchQuery.replaceAll("'", "\\\\'");
		String queryString="{"+
		"	\'dr_name_list\':['RAIncidents'],"+
		"	\'query\':\'" + searchQuery +"\',"+
		"	\'action\':\'dr:/dr_search\',"+
		"	\'sort_fields\':[\'TIME_GENERATED\'],"+
		"	\'sort_orders\':[\'DESC\'],"+
		"	\'select_fields\':[\'INCIDENT_ID\', \'NO_OF_OCCURRENCES\', \'RISK_SCORE\', \'VIOLATION_SCORE\', \'POLICY_SCORE\', \'PERMISSION_SCORE\', \'AUDIT_SCORE\', \'USER_SCORE\', \'SCORE_DESCRIPTION\', \'TIME_GENERATED\', \'RULE_DETAILS_JSON\']"+
		"}";
	    // Results come newest first by TIME_GENERATED.
	    JSONObject queryResponse=DE.queryConsoleViewActions().executeQuery(queryString);
		JSONArray jArray=queryResponse.getJSONArray("dataArray");
		// Returns null rather than an empty list when nothing matches.
		if(jArray.length()!=0){
			allFileDetails = new ArrayList<HashMap<String,String>>();
			for(int i=0;i<jArray.length();i++){
				HashMap<String, String> fileDetails = new HashMap<String, String>();
				// Cell indexes 0 to 10 follow the select_fields order, so changing that list means
				// changing these indexes.
				fileDetails.put("INCIDENT_ID",jArray.getJSONArray(i).getJSONObject(0).get("val").toString());
				fileDetails.put("NO_OF_OCCURRENCES",jArray.getJSONArray(i).getJSONObject(1).get("val").toString());
				fileDetails.put("RISK_SCORE",jArray.getJSONArray(i).getJSONObject(2).get("val").toString());
				fileDetails.put("VIOLATION_SCORE",jArray.getJSONArray(i).getJSONObject(3).get("val").toString());
				fileDetails.put("POLICY_SCORE",jArray.getJSONArray(i).getJSONObject(4).get("val").toString());
				fileDetails.put("PERMISSION_SCORE",jArray.getJSONArray(i).getJSONObject(5).get("val").toString());
				fileDetails.put("AUDIT_SCORE",jArray.getJSONArray(i).getJSONObject(6).get("val").toString());
				fileDetails.put("USER_SCORE",jArray.getJSONArray(i).getJSONObject(7).get("val").toString());
				fileDetails.put("SCORE_DESCRIPTION",jArray.getJSONArray(i).getJSONObject(8).get("val").toString());
				fileDetails.put("TIME_GENERATED",jArray.getJSONArray(i).getJSONObject(9).get("val").toString());
				fileDetails.put("RULE_DETAILS_JSON",jArray.getJSONArray(i).getJSONObject(10).get("val").toString());
				allFileDetails.add(fileDetails);
			}
		}
		return allFileDetails;
	}
	
	public static HashMap<String,String> getIncidentRepoRecord(String incidentId) throws Exception{
		HashMap<String, String> incidentDetails = new HashMap<String, String>();
		// The incident ID is inserted without escaping.
		String searchQuery = "(INCIDENT_ID : "+ incidentId+")";
		String queryString="{"+
				"	\'dr_name_list\':['RAIncidents'],"+
				"	\'query\':\'" + searchQuery +"\',"+
				"	\'action\':\'dr:/dr_search\',"+
				"	\'select_fields\':[\'INCIDENT_ID\', \'RISK_SCORE\', \'VIOLATION_SCORE\', \'POLICY_SCORE\', \'PERMISSION_SCORE\', \'AUDIT_SCORE\', \'USER_SCORE\', \'SCORE_DESCRIPTION\', \'SOURCE_ID\']"+
				"}";
		JSONObject queryResponse=DE.queryConsoleViewActions().executeQuery(queryString);
		JSONArray jArray=queryResponse.getJSONArray("dataArray");
		if(jArray.length()!=0){
			// Only the first row is read, and INCIDENT_ID at index 0 is not copied. The map stays
			// empty when nothing matches.
			int i=0;
			incidentDetails.put("RISK_SCORE",jArray.getJSONArray(i).getJSONObject(1).get("val").toString());
			incidentDetails.put("VIOLATION_SCORE",jArray.getJSONArray(i).getJSONObject(2).get("val").toString());
			incidentDetails.put("POLICY_SCORE",jArray.getJSONArray(i).getJSONObject(3).get("val").toString());
			incidentDetails.put("PERMISSION_SCORE",jArray.getJSONArray(i).getJSONObject(4).get("val").toString());
			incidentDetails.put("AUDIT_SCORE",jArray.getJSONArray(i).getJSONObject(5).get("val").toString());
			incidentDetails.put("USER_SCORE",jArray.getJSONArray(i).getJSONObject(6).get("val").toString());
			incidentDetails.put("SCORE_DESCRIPTION",jArray.getJSONArray(i).getJSONObject(7).get("val").toString());
			incidentDetails.put("SOURCE_ID",jArray.getJSONArray(i).getJSONObject(8).get("val").toString());
		}
		return incidentDetails;
	}
	
	public static HashMap<String,Long> getConsolidatedOwnerDetails(String ownerName) throws Exception{
		HashMap<String, Long> resultMap = new HashMap<String, Long>();
		
		String queryString="{"+
		"	\'dr_name_list\':['RAIncidents'],"+
		"	\'query\':\'FILE_OWNER:"+ org.apache.lucene.queryparser.classic.QueryParser.escape( ownerName ).replace( " ", "\\ " ).replace("\\", "\\\\").replace("'", "\\'")+"\',"+
		"	\'action\':\'dr:/dr_search\',"+
		"	\'aggr\':{"+
		"		\'terms_stats\':{"+
		"			\'fields\':['FILE_OWNER'], "+
		"			\'count_col_alias\':\'COUNT\', "+
		"			\'stats_field\':\'RISK_SCORE\',"+
		"			\'stats_type\':\'sum\'"+
		"		}"+
		"	}"+
		"}";
		
		JSONObject queryResponse=DE.queryConsoleViewActions().executeQuery(queryString);
		JSONArray jArray=queryResponse.getJSONArray("dataArray");
		
		// An owner with no incidents gets zero for the total, the sum and the average.
		if(jArray.length()==0){
			resultMap.put("TOTAL_FILES",0l);
			resultMap.put("TOTAL_RISK_SCORE",0l);
			resultMap.put("AVG_RISK_SCORE",0l);
		}
		else{
			// In a terms_stats row, cell 0 is the term, cell 1 the count and cell 2 the RISK_SCORE
			// sum. The average uses long division, so a sum of 250 over 3 files gives 83.
			Long riskScoreSum = jArray.getJSONArray(0).getJSONObject(2).getLong("val");
			Long filesCount = jArray.getJSONArray(0).getJSONObject(1).getLong("val");
			resultMap.put("TOTAL_FILES",filesCount);
			resultMap.put("TOTAL_RISK_SCORE",riskScoreSum);
			resultMap.put("AVG_RISK_SCORE",(riskScoreSum/filesCount));
		}
		return resultMap;
	}
	
	public static ArrayList<HashMap<String,Long>> getEntitiesCount(boolean isViolated) throws Exception{
		ArrayList<HashMap<String,Long>> resultList = new ArrayList<HashMap<String,Long>>();
		String queryCriteria;
		if(isViolated){
			// Counts only incidents with a positive risk score; otherwise *:* matches every
			// incident.
			queryCriteria = "RISK_SCORE:>0";
		}
		else{
			queryCriteria = "*:*";
		}
		String queryString="{"+
		"	\'dr_name_list\':['RAIncidents'],"+
		"	\'query\':\'" + queryCriteria +"\',"+
		"	\'action\':\'dr:/dr_search\',"+
		"	\'aggr\':{"+
		"		\'terms_stats\':{"+
		"			\'fields\':['DATA_SOURCE'], "+
		"			\'count_col_alias\':\'COUNT\', "+
		"			\'stats_field\':\'RISK_SCORE\',"+
		"			\'stats_type\':\'sum\'"+
		"		}"+
		"	}"+
		"}";
		
		JSONObject queryResponse=DE.queryConsoleViewActions().executeQuery(queryString);
		JSONArray jArray=queryResponse.getJSONArray("dataArray");
		
		if(jArray.length()!=0){
			for(int i=0;i<jArray.length();i++){
				HashMap<String,Long> resultMap = new HashMap<String, Long>();
				// Each row is one DATA_SOURCE value, read as a long, and produces one map holding
				// its entity count and its average risk score by long division.
				Long dataSource = jArray.getJSONArray(i).getJSONObject(0).getLong("val");
				Long riskScoreSum = jArray.getJSONArray(i).getJSONObject(2).getLong("val");
				Long filesCount = jArray.getJSONArray(i).getJSONObject(1).getLong("val");
				resultMap.put("DATA_SOURCE",dataSource);
				resultMap.put("ENTITY_COUNT",filesCount);
				resultMap.put("AVG_RISK_SCORE",(riskScoreSum/filesCount));
				resultList.add(resultMap);
			}
		}
		return resultList;
	}
	

}
