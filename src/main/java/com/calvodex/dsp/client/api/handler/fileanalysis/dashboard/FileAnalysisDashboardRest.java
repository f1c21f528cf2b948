/*
 * Answers a child-node request by parsing the DATA_OBJECT parameter as JSON, passing it to the
 * shared FileAnalysisJSTree instance, and writing the returned array back as JSON.
 */
package com.calvodex.dsp.client.api.handler.fileanalysis.dashboard;

import com.calvodex.dsp.fileanalysis.objects.tree.FileAnalysisJSTree;
import com.calvodex.fap.api.JsonResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAnalysisDashboardRest {
	
	/**
	 * Volatile so the double-checked lock in getInstance lets other threads see a fully built
	 * instance.
	 */
	private static volatile FileAnalysisDashboardRest instance = null;	
	public static FileAnalysisDashboardRest getInstance(){
		if(instance==null){
			synchronized (FileAnalysisDashboardRest.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if(instance ==null){
					instance = new FileAnalysisDashboardRest();
				}
			}
		}
		return instance;
	}
	
	public void listChildNodes(HttpServletRequest request, HttpServletResponse response) {
		// Malformed JSON makes this constructor throw before any response is written.
		JSONObject requestDataObjectJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
		JSONArray responseList = FileAnalysisJSTree.getInstance().getChildNodes(requestDataObjectJSON);
		JsonResponse.getInstance().sendResponse(response, responseList.toString());
	}

}
