/*
 * Saves and reads risk-analysis exclusion settings for time ranges, folders and file types by
 * passing the request's DATA_OBJECT JSON to RAExclusionUtil. Each handler method gathers one map
 * per exclusion kind into a list and sends it back as a JSON array through JsonResponse.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.riskanalysis.exclusion.RAExclusionUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RAExclusionHandler {
	private static volatile RAExclusionHandler instance=null;
	public static RAExclusionHandler getInstance(){
		  if(instance==null){
			    synchronized (PolicyHandler.class) {
			    	if(instance==null){
			    		instance = new RAExclusionHandler();	
			    	}
				}
			  }
		  return instance;
	}
	
	public void saveExclusionDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ArrayList<HashMap<Object, Object>> resultMap = new ArrayList<HashMap<Object, Object>>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> tempHashMap = new HashMap<>();
		
		// The three saves run in the order time, folder, file types; an empty result is left out,
		// so if only the folder save returns data the array holds one entry and positions do not
		// identify the kind.
		tempHashMap = RAExclusionUtil.saveExclusionTimeList(jsonData);
		if(!tempHashMap.isEmpty()){
			resultMap.add(tempHashMap);
		}
		
		tempHashMap = RAExclusionUtil.saveExclusionFolderList(jsonData);
		if(!tempHashMap.isEmpty()){
			resultMap.add(tempHashMap);
		}
		
		tempHashMap = RAExclusionUtil.saveExclusionFileTypesList(jsonData);
		if(!tempHashMap.isEmpty()){
			resultMap.add(tempHashMap);
		}
		
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(resultMap).toString());
	}
	
	public void getExclusionDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ArrayList<HashMap<Object, Object>> resultMap = new ArrayList<HashMap<Object, Object>>();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		
		// Unlike the save path, all three results are added, so the array has the time list first,
		// the folder list second and the file type list third.
		resultMap.add(RAExclusionUtil.getExclusionTimeList(jsonData));
		resultMap.add(RAExclusionUtil.getExclusionFolderList(jsonData));
		resultMap.add(RAExclusionUtil.getExclusionFileTypeList(jsonData));
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(resultMap).toString());
	}
}
