/*
 * Builds JSON:API-style responses for a user's dashboard, with the layout and its tabs, the
 * containers of one tab, and the data of one container's component. getLayoutDetails first gives a
 * user without a layout row a copy of the layout stored under id -1, then reads it back. Container
 * and component data are fetched per request by tab id and container id. Every public method logs
 * any exception and returns null rather than throwing.
 */
package com.calvodex.idmf.fw.dashboard;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.idmf.fw.api.json.IDMResources.ResourceType;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMDashboardHandler {
	private static Logger logger = Logger.getLogger(IDMDashboardHandler.class.getName());
	
	/**
	 * serverRoot is optional: only its first element is read, and only when the user has no layout
	 * row yet.
	 */
	public static JSONObject getLayoutDetails(JSONObject request, String...serverRoot){
		JSONObject resp = null;
		try{
			JSONArray included = new JSONArray();
			JSONObject data = new JSONObject();
			long userId = IDMCommonUtil.getCurrentUserId();
			// The copy runs once per user; later calls find the row and skip straight to reading
			// it.
			if(DBUtil.getDataObject("ADSLayout", "USER_ID", userId).isEmpty()) {
				// This sets a JVM-wide property that stays set after the call, so it also applies
				// to any later copy for another user.
				System.setProperty("server.dir", serverRoot.length>0 ? serverRoot[0] : "/conf");
				CustomizationHandler.copyLayout(-1L, userId);
			}
			Row layoutRow = (Row)DBUtil.getRowFromTable("ADSLayout","USER_ID", userId);
			String layoutName = (String)layoutRow.get("LAYOUT_NAME");
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			LayoutBean layout = new LayoutBean();
			JSONObject layoutDetails = layout.getLayout(userId, layoutName);
			JSONObject tabDetails = layout.getTabs((Long)layoutRow.get("LAYOUT_ID"), rb);
			JSONArray tabRelationship = new JSONArray();
			// The names of tabDetails are used as each tab's priority, so a tab keyed "2" gets
			// PRIORITY "2".
			JSONArray tabPriority = tabDetails.names();
			for (int i = 0; i < tabPriority.length(); i++) {
				String priority = tabPriority.getString(i);
				JSONObject tab = tabDetails.getJSONObject(priority);
				tab.put("PRIORITY", tabPriority.get(i));
				// The relationship entry carries only type and id (attributes null), while the
				// matching full tab goes into included, so clients resolve tabs by that type and
				// id.
				tabRelationship.put(JSONAPIUtil.getResourceObject(ResourceType.TAB.getResType(), String.valueOf(tab.getLong("TAB_ID")), null));
				included.put(JSONAPIUtil.getResourceObject(ResourceType.TAB.getResType(), String.valueOf(tab.getLong("TAB_ID")), tab));
			}
		data.put("attributes",layoutDetails);
		data.put("relationships",new JSONObject().put("tabs", JSONAPIUtil.getResourceObject(tabRelationship)));
		data.put("type", ResourceType.LAYOUT.getResType());
		data.put("id", layoutDetails.get("LAYOUT_ID"));
		resp = new JSONObject();
		resp.put("data", data);
		resp.put("included", included);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching layoutDetails "+e.getMessage(),e);
		}
		return resp;
	}
	
	public static JSONObject getContainerDetails(JSONObject request){
		JSONObject resp = null;
		try{
		// getLong throws if TAB_ID is absent, which is caught below and yields a null response.
		long tabId = request.getLong("TAB_ID");
		LayoutBean layout = new LayoutBean();
		JSONArray containerObjects = new JSONArray();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject lhsData = layout.getTabContainerDetails(tabId, rb, false, null);
		JSONObject lhsWidgets = layout.getHeaderContainerDetails(tabId,rb);
		
		// Tab containers are appended before header containers, so the response lists them in that
		// order.
		setContainerDataParams(lhsData,containerObjects);
				
		setContainerDataParams(lhsWidgets, containerObjects);
		resp = new JSONObject();
		resp.put("data", containerObjects);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching container details: "+e.getMessage(),e);
		}
		return resp;
	}

	public static JSONObject getComponentDetails(JSONObject request) {
		JSONObject resp = null;
		try{
		long containerID = request.getLong("ID");
		LayoutBean layoutBean = new LayoutBean();
		JSONObject containerComponent = layoutBean.getContainerComponent(containerID);
		String generator = containerComponent.getString("GENERATOR_CLASS");
		// The generator class needs a public no-argument constructor for newInstance to succeed.
		Class classToInvoke = Class.forName(generator);
		Object object = classToInvoke.newInstance();
		String tableName = containerComponent.getString("MODULE_TABLE_NAME");
		String criteriaColumn = containerComponent.getString("CRITERIA_COLUMN");
		long componentID = containerComponent.getLong("COMP_ID");
		// The component's row is looked up in the table the container names, matching its criteria
		// column against COMP_ID.
		Row r = (Row) DBUtil.getRowFromTable(tableName, criteriaColumn, componentID);
		// The component's row names the data provider method to call on the generator class
		Method m = classToInvoke.getMethod((String) r.get("DATA_PROVIDER_METHOD"), JSONObject.class, Row.class);
		JSONObject data = (JSONObject)m.invoke(object, containerComponent, r);
		JSONObject componentData = new JSONObject();
		componentData.put("attributes",new JSONObject().put("CONTAINER_DATA", data));
		componentData.put("id",containerComponent.getLong("COMP_ID"));
		componentData.put("type", ResourceType.COMPONENT.getResType());
		resp = new JSONObject();
		resp.put("data", componentData);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching container details: "+e.getMessage(),e);
		}
		return resp;
		
	}
	
	/**
	 * Expects DATA as an array of arrays and flattens it: DATA [[a,b],[c]] appends three container
	 * objects a, b, c in that order. Each keeps its full parameters as attributes and its
	 * CONTAINER_ID as id.
	 */
	public static void setContainerDataParams(JSONObject containerData, JSONArray containerObjects){
		try{
			JSONArray containerDetails = containerData.getJSONArray("DATA");
			for(int i=0;i<containerDetails.length();i++){
				JSONArray containerArr = containerDetails.getJSONArray(i);
				for(int j=0;j<containerArr.length();j++){
					JSONObject containerRespData = new JSONObject();
					JSONObject containerParams = containerArr.getJSONObject(j);
					containerRespData.put("attributes", containerParams);
					containerRespData.put("id", containerParams.get("CONTAINER_ID"));
					containerRespData.put("type", ResourceType.CONTAINER.getResType());
					containerObjects.put(containerRespData);
				}
			}
		}catch (Exception e) {
			// An error part-way through leaves the objects already appended in containerObjects;
			// the caller's other call still runs.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
