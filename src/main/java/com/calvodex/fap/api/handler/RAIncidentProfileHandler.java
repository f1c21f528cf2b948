/*
 * Serves the incident profile table and the details of a single profile as JSON responses. The
 * table view looks up the table configuration stored under the RA_13 ember table ID, fetches every
 * profile sorted as the client asked, and builds navigation properties from the full count plus
 * any page and sort data in the request. It then cuts the sorted list down to the requested page
 * in memory and returns the data, column config, actions and navigation together. The detail view
 * returns a stored profile when PROFILE_ID is given and a default map otherwise.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.dlp.RAIncidentProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RAIncidentProfileHandler {
	private static Logger logger = Logger.getLogger(RAIncidentProfileHandler.class.getName());
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile RAIncidentProfileHandler instance = null;

	public static RAIncidentProfileHandler getInstance() {
		if (instance == null) {
			synchronized (RAIncidentProfileHandler.class) {
				if (instance == null) {
					instance = new RAIncidentProfileHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so the handler can only be obtained through getInstance.
	 */
	private RAIncidentProfileHandler() {
	}

	/**
	 * This method is for getting master list of Profile
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getIncidentProfileTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This table ID drives the column config, actions and navigation lookups below, so they
		// all describe the same table.
		Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_13");
		Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
		String sortColumn = null;
		Boolean isAscending = true;
		// To handle sorting of data in table if sorting is possible
		if (jsonData.has("SORT_DATA")) {
			// When SORT_DATA is present both column_value and isAscSorted are required; without it
			// the sort column stays null and the order ascending.
			JSONObject sortObject = (JSONObject) jsonData.getJSONObject("SORT_DATA");
			sortColumn = (String) sortObject.get("column_value").toString();
			isAscending = (boolean) sortObject.getBoolean("isAscSorted");
		}

		// The manager returns every profile already sorted, and paging is applied to this list in
		// memory below.
		ArrayList<HashMap<String, Object>> profileList = RAIncidentProfileManager.getAllProfileDetails(sortColumn, isAscending);
		HashMap<Object, Object> returnListMap = new HashMap<>();
		// NavigationDetails
		JSONObject navigationObject = null;
		if (jsonData.has("navigationObject")) {
			navigationObject = (JSONObject) jsonData.getJSONObject("navigationObject");
		}
		FrameworkTableUtil.getActionsMethodList(tableID);
		int count = profileList.size();
		// The count given to the navigation info is the size of the full list, not of one page.
		Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
		// PAGE_CRITERIA, when sent, replaces the page size and start position set by the
		// navigation info.
		if (jsonData.has("PAGE_CRITERIA")) {
			JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
			navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
			navigationProp.put("start_value", pageData.getLong("startValue"));
		}
		// The sort choice is written into the navigation properties as well, with the order as
		// "ASC" or "DESC", so the response reports the sort it used.
		if (jsonData.has("SORT_DATA")) {
			JSONObject sortObject = (JSONObject) jsonData.getJSONObject("SORT_DATA");
			navigationProp.put("sort_column", sortObject.get("column_value").toString());
			navigationProp.put("sort_order", (boolean) sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
		}
		// This call receives the navigation properties after the page and sort values have been
		// written into them.
		FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);

		int startValue = (int) navigationProp.get("start_value");
		// The end is capped at count + 1 so the sublist never runs past the list: with 25
		// profiles, start 21 and range 10, 31 exceeds 25, so the end is 26 and rows 21 to 25 are
		// kept.
		int endPageRange = (int) ((int) navigationProp.get("start_range_value") + startValue) > count ? (int) (count + 1) : (int) ((int) navigationProp.get("start_range_value") + startValue);

		// start_value is 1-based; keep only the requested page
		if (startValue > 0) {
			// Start values are 1-based, so subList(20, 25) in the example above holds the 21st to
			// 25th profiles; copying into a new ArrayList detaches the page from the full list,
			// and a start of 0 keeps the whole list.
			profileList = new ArrayList<>(profileList.subList(startValue - 1, endPageRange - 1));
		}

		navigationProp.put("TABLE_NAME", "profileList");
		// The table row's SELECTCOLUMN value is passed with the column config to pick and shape
		// the fields of each profile.
		returnListMap.put("DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, profileList, tableRow.get("SELECTCOLUMN").toString()));
		returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
		returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
		returnListMap.put("NavigationObject", navigationProp);
		returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * This method will fetch the Profile details
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getIncidentProfileDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = null;
		Long profileID = null;
		// PROFILE_ID decides the path: with it the stored profile is fetched; without it default
		// values for a new profile are returned.
		if (jsonData.has("PROFILE_ID")) {
			profileID = jsonData.getLong("PROFILE_ID");
			resultMap = (HashMap<Object, Object>) RAIncidentProfileManager.getIncidentProfileDetails(profileID);
		} else {
			resultMap = getNewProfileDetails(jsonData);
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	
	// Returns placeholder details for a new profile
	private HashMap<Object, Object> getNewProfileDetails(JSONObject jsonData) {
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		try {
			returnListMap.put("PROFILE_NAME", "server pr name");
			returnListMap.put("PROFILE_ID", "sample id");
			returnListMap.put("DESCRIPTION", "server pr desc...");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnListMap;
	}

}
