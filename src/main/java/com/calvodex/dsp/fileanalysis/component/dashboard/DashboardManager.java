/*
 * Holds one Dashboard object per dashboard name, built by reflection from the
 * FileAnalysisDashboard table on the first getInstance call, and routes requests to it. Each
 * request names its dashboard under DASHBOARD_NAME or through FileAnalysisDashboardUtil, and every
 * lookup resolves the name that way before using the map. The map is filled once and not reloaded.
 */
package com.calvodex.dsp.fileanalysis.component.dashboard;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.objects.dashboard.Dashboard;
import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages dashboards. It reads the dashboard information from DB and loads them in the memory. When a request comes, it uses the same dashboard objects to serve requests
 *
 */

public class DashboardManager{
	private static volatile DashboardManager dashboardManager = null;
	/**
	 * Keyed by DASHBOARD_NAME; a later row with the same name replaces the earlier object.
	 */
	private HashMap<String,Dashboard> prototypeMap = new HashMap<>();
	
	public static DashboardManager getInstance() {
		if(dashboardManager == null){
			synchronized(DashboardManager.class){
				if(dashboardManager == null) {
					dashboardManager=new DashboardManager();
					dashboardManager.loadDashboards();
				}
			}
		}

		return dashboardManager;
	}
    
    private void loadDashboards() {
    	try {
			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisDashboard", (Criteria)null);
			Iterator<Row> iter = dObj.getRows("FileAnalysisDashboard");
			while(iter.hasNext()) {
				Row row = iter.next();
				// JAVA_CLASS_NAME must name a Dashboard class with a public constructor taking the
				// Row; the try wraps the whole loop, so a failure on one row stops loading of all
				// rows after it and is only printed.
				Class cl = Class.forName((String)row.get("JAVA_CLASS_NAME"));
				Constructor c = cl.getConstructor(new Class[]{Row.class});
				Dashboard dashboard = (Dashboard)c.newInstance(new Object[]{row});
				prototypeMap.put((String)row.get("DASHBOARD_NAME"),dashboard);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }


    
    public String getDashboardName(JSONObject json) throws JSONException {

        String dashboardName = null;
        // An explicit DASHBOARD_NAME key wins over the derived name; its value must be a String or
        // the cast throws.
        if(json.has(DashboardConstants.DASHBOARD_NAME)){

                dashboardName = (String)json.get(DashboardConstants.DASHBOARD_NAME);
        }
        else {
        	
        	dashboardName=FileAnalysisDashboardUtil.getDashboardName(json);

        }
        return dashboardName;
    }
    
    public ArrayList<Long> getDashboardViews(JSONObject json) throws Exception{
    	ArrayList<Long> returnObj=null;
		String dashboardName=getDashboardName(json);
    	
    	// An unknown name or a missing tab_type returns null rather than an empty list.
    	if(prototypeMap.containsKey(dashboardName) && json.has(DashboardConstants.TAB_TYPE)){
    		Dashboard dashboard = prototypeMap.get(dashboardName);
    		returnObj=dashboard.getDashboardViewIds(json.getLong(DashboardConstants.TAB_TYPE));
    	}
    	return returnObj;
    	
    }

	public HashMap<String, Object> getDashboardObjectAndTabType(JSONObject jsonObject) {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		String dashboardName = getDashboardName(jsonObject);
		// There is no containsKey check here, so an unknown name stores null under
		// DASHBOARD_OBJECT, while a missing tab_type makes getLong throw.
		returnMap.put(DashboardConstants.DASHBOARD_OBJECT, prototypeMap.get(dashboardName));
		returnMap.put(DashboardConstants.TAB_TYPE, jsonObject.getLong(DashboardConstants.TAB_TYPE));	
		return returnMap;
	}
    
    public JSONObject getDashboardData(JSONObject json) throws Exception{
    	
    	JSONObject returnObj=null;
    	String dashboardName=getDashboardName(json);
    	if(prototypeMap.containsKey(dashboardName)){
    		Dashboard dashboard = prototypeMap.get(dashboardName);
    		returnObj=dashboard.getDashboardData(json);
    	}
    	return returnObj;
    	
    }
}
