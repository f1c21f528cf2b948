package com.calvodex.dsp.fileanalysis.objects.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OndemandUtil {
	
	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	
	private static Long count = null;
	
	/**
	*
	* @param usersList List containing user, group or wellknown sid id's to get sids
	* @param tableName The table name to look up to
	* @param columnName column name to check against the usersList
	* @param userMap Map to hold the return values
	* @return id's are replaced with sids
	*/
	
	
	private static JSONObject convertIdtoSid(List<Object> usersList, String tableName, String columnName, JSONObject userMap) throws DataAccessException, JSONException{
			try {
				Criteria crit = new Criteria(Column.getColumn(tableName, columnName), usersList.toArray(), QueryConstants.IN);
				DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);
				Iterator<Row> iter = dobj.getRows(tableName);
				while (iter.hasNext()) {
					Row row = iter.next();
					// Keys are consecutive numbers from the shared counter, so users, groups and
					// well-known SIDs end up in one flat object. For example, a lookup that
					// returns three user rows and then one that returns two group rows gives keys
					// "1" to "5". If count is still null, unboxing throws NullPointerException,
					// which the broad catch logs, and userMap comes back unchanged.
					userMap.put((count++).toString(), row.get("SID_STRING").toString());
				}
			} catch (DataAccessException ex) {
				logger.log(Level.SEVERE, "DataAccessException while trying to convert user id to sid." + ex);
			} catch (JSONException ex) {
				logger.log(Level.SEVERE, "JSONException while trying to convert user id to sid." + ex);
			} catch(Exception ex){
				logger.log(Level.SEVERE, "Exception while trying to convert user id to sid." + ex);
			}
			return userMap;
	}
	
	/**
	*
	* @param jsonData Input from Ondemand request to convert Id to name
	* @return values changed to name from id
	*/
	
	public static JSONObject convertIdtoName (JSONObject jsonData) throws Exception {
		
		// return vars
		JSONArray folderMap = new JSONArray();
		JSONObject userMap = new JSONObject();
		// inputMap is a separate copy, but reportInputs below comes from jsonData, so the caller's
		// REPORT_INPUT object is changed as well.
		JSONObject inputMap = new JSONObject(jsonData.toString());
		try {
			logger.info(jsonData.toString());
			if (jsonData.has("REPORT_INPUT")) {
				JSONObject reportInputs = (JSONObject)jsonData.get("REPORT_INPUT");
				// CUSTOM FOLDERS is an array with only id's
				if (reportInputs.has("CUSTOMFOLDERS")) {
					List<Object> foldersList = ServerUtil.JsonObjectArrayToList((JSONArray) reportInputs.get("CUSTOMFOLDERS"));
					Criteria crit = new Criteria(Column.getColumn("DspCustomFoldersDetail", "FOLDER_ID"), foldersList.toArray(), QueryConstants.IN);
					DataObject dobj = CommonUtil.getPersistence().get("DspCustomFoldersDetail", crit);
					Iterator<Row> iter = dobj.getRows("DspCustomFoldersDetail");
					while (iter.hasNext()) {
						Row row = iter.next();
						folderMap.put((String)row.get("LOCAL_PATH"));
					}
				}
				// FOLDERS is an array with only id's
				if (reportInputs.has("FOLDERS")) {
					List<Object> foldersList = ServerUtil.JsonObjectArrayToList((JSONArray) reportInputs.get("FOLDERS"));
					Criteria crit = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), foldersList.toArray(), QueryConstants.IN);
					DataObject dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails", crit);
					Iterator<Row> iter = dobj.getRows("DspShareGeneralDetails");
					while (iter.hasNext()) {
						Row row = iter.next();
						folderMap.put((String)row.get("LOCAL_PATH"));
					}
				}
				// USERS is an object containing user, group and wellKnownSid id's as json arrays
				if (reportInputs.has("USERS")) {
					// Numbering restarts at 1 for each request. The lookups run in the order
					// users, groups, then well-known SIDs, so that is also the order of the keys.
					count = 1L;
					HashMap temp = (HashMap<String,Object>) (ServerUtil.jsonToMap(reportInputs.getJSONObject("USERS")));
						if (temp.containsKey("userObject")) {
							userMap = convertIdtoSid((List<Object>)temp.get("userObject"), "DspUserGeneralDetails", "USER_ID", userMap);
						}
						if (temp.containsKey("groupObject")) {
							userMap = convertIdtoSid((List<Object>)temp.get("groupObject"), "DspGroupGeneralDetails", "GROUP_ID", userMap);
						}
						if (temp.containsKey("wellKnownSidObject")) {
							userMap = convertIdtoSid((List<Object>)temp.get("wellKnownSidObject"), "DspWellKnownSIDDetails", "UNIQUE_ID", userMap);
						}
					// Cleared once the lookups finish. A later convertIdtoSid call must set count
					// again before its first row.
					count = null;
				}
				// FOLDERS becomes local paths, custom folders first and then shares, while
				// CUSTOMFOLDERS keeps its ids. When a key is absent, FOLDERS is still written as
				// an empty array and USERS as an empty object.
				reportInputs.put("FOLDERS", folderMap);
				reportInputs.put("USERS", userMap);
				inputMap.put("REPORT_INPUT", reportInputs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputMap;
	}

	/**
	 * Given a specific filterId for an ondemand request, this method looks up the table
	 * FaScheduleFoldersMapping to retrieve the folders list associated with an ondemand request.
	 *
	 * @args filterId --> filterId that is associated with an ondemand request.
	 * @return FOLDERS list mapped to a filterId followed by CUSTOMFOLDERS list of the filterId as one object, or null if none are mapped.
	 */
	public static HashMap<String, List<Long>> getMappedFolderList(Long filterId) {
		HashMap<String, List<Long>> returnMap = null;
		List<Long> foldersList = new ArrayList<>();
		List<Long> customFoldersList = new ArrayList<>();
		
		try{
			Criteria foldersCriteria = new Criteria(Column.getColumn("FaScheduleFoldersMapping", "OD_FILTER_ID"), filterId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("FaScheduleFoldersMapping", foldersCriteria);

			// Returns null rather than an empty map when no row matches filterId.
			if (!dobj.isEmpty()) {
				returnMap = new HashMap<>();
				Iterator<Row> iter = dobj.getRows("FaScheduleFoldersMapping");
				while (iter.hasNext()) {
					Row row = iter.next();
					// A mapping row holds either a share or a custom folder. Any row without
					// SHARE_ID counts as a custom folder, even if CUSTOM_FOLDER_ID is null as
					// well.
					if(row.get("SHARE_ID") != null){
						foldersList.add((Long) row.get("SHARE_ID"));
					}
					else{
						customFoldersList.add((Long) row.get("CUSTOM_FOLDER_ID"));
					}
				}
				returnMap.put("FOLDERS", foldersList);
				returnMap.put("CUSTOMFOLDERS", customFoldersList);
			}
		}
		catch(DataAccessException e){
			e.printStackTrace();
		}



		return returnMap;
	}

	/**
	 * Given a specific filterId for an ondemand request, this method looks up the table
	 * FaScheduleUsersMapping to retrieve the users list associated with an ondemand request.
	 *
	 * @args filterId --> filterId that is associated with an ondemand request
	 * @return USERS list mapped to a filterId, or null if none are mapped.
	 */

	public static List<Long> getMappedUserList(Long filterId) {
		List<Long> returnList = null;
		try {
			Criteria usersCriteria = new Criteria(Column.getColumn("FaScheduleUsersMapping", "OD_FILTER_ID"), filterId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("FaScheduleUsersMapping", usersCriteria);
			// Null rather than an empty list when no user is mapped.
			if (!dobj.isEmpty()) {
				returnList = new ArrayList<>();
				Iterator<Row> iter = dobj.getRows("FaScheduleUsersMapping");
				while (iter.hasNext()) {
					Row row = iter.next();
					returnList.add((Long) row.get("USER_ID"));
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

		return returnList;
	}
	
	/**
	 * An ondemand request is associated with a filterId to which Folders list and Users list are mapped.
	 * This method will extract the FOLDERS, CUSTOMFOLDERS and USERS lists from the respective tables and map them to the filterId.
	 * @args filterId --> filterId that is associated with an ondemand request
	 * @return Map : {FOLDERS : List, CUSTOMFOLDERS : List, USERS : List}
	 */
	public static Map<Object, Object> getFilterForFilterID(Long filterId) {
		Map<Object, Object> returnMap = new HashMap<>();
		try {
			Criteria crit = new Criteria(Column.getColumn("FaScheduleOndemandInputMapping", "OD_FILTER_ID"), filterId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("FaScheduleOndemandInputMapping", crit);
			Row row = dobj.getFirstRow("FaScheduleOndemandInputMapping");

			HashMap<String, List<Long>> mappedFolderList = getMappedFolderList((Long) row.get("OD_FILTER_ID"));
			if(mappedFolderList != null){
				returnMap.put("FOLDERS", getMappedFolderList((Long) row.get("OD_FILTER_ID")).get("FOLDERS"));
				returnMap.put("CUSTOMFOLDERS", getMappedFolderList((Long) row.get("OD_FILTER_ID")).get("CUSTOMFOLDERS"));
			}
			returnMap.put("USERS", getMappedUserList(filterId));
			// Drops null values, so a filter with no mapped users or folders has no key for them
			// at all.
			returnMap.values().removeAll(Arrays.asList((Object) null));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "error : getFilterForFilterID",e);
			
		}

		return returnMap;
	}

	public static List<HashMap<String, Object>> getFiltersListForReportID(Long viewId) {
		List<HashMap<String, Object>> returnMapList = new ArrayList<>();
		return returnMapList;
	}

	public static Long saveFilter(JSONObject jsonData, Long viewId, Long filterIdFromInputTable, Long serverID){
		DataObject dObj = new WritableDataObject();
		Long filterId = null;
		boolean isUpdate = false;

		try{
			Criteria filterCrit = new Criteria(Column.getColumn("FaScheduleOndemandInputMapping", "OD_FILTER_ID"), filterIdFromInputTable, QueryConstants.EQUAL);
			CommonUtil.getPersistence().get("FaScheduleOndemandInputMapping", filterCrit);

			if (jsonData.has("SUBLEVEL")) {
				Row row = new Row();
				row.set("REPORT_INPUT_ID", InputManager.getInputTypeClass("SUBLEVEL").getReportInputID());
				// Each value is parsed as a long. A non-numeric value throws
				// NumberFormatException, which is caught below, and the method returns null.
				row.set("VALUE", Long.parseLong(InputManager.getInputTypeClass("SUBLEVEL").getInputValue((JSONObject) jsonData.get("SUBLEVEL")).toString()));
				dObj.addRow(row);
			}
			if (jsonData.has("PERMISSION")) {
				Row row = new Row();
				row.set("REPORT_INPUT_ID", InputManager.getInputTypeClass("PERMISSION").getReportInputID());
				row.set("VALUE", Long.parseLong(InputManager.getInputTypeClass("PERMISSION").getInputValue((JSONObject) jsonData.get("PERMISSION")).toString()));
				dObj.addRow(row);
			}
			if (jsonData.has("MONITORTYPE")) {
				Row row = new Row();
				row.set("REPORT_INPUT_ID", InputManager.getInputTypeClass("MONITORTYPE").getReportInputID());
				row.set("VALUE", Long.parseLong(InputManager.getInputTypeClass("MONITORTYPE").getInputValue((JSONObject) jsonData.get("MONITORTYPE")).toString()));
				dObj.addRow(row);
			}
			if (isUpdate) {
				CommonUtil.getPersistence().delete(filterCrit);
				CommonUtil.getPersistence().add(dObj);
			} else {
				CommonUtil.getPersistence().add(dObj);
			}
			Row filterRow = dObj.getFirstRow("FaScheduleOndemandInputMapping");
			filterId = (Long) filterRow.get("OD_FILTER_ID");

			// Mapping rows are added only after the filter row is stored, because they carry its
			// OD_FILTER_ID.
			if(jsonData.has("FOLDERS") || jsonData.has("CUSTOMFOLDERS")) {
				updateFoldersMapping(jsonData, filterId, serverID);
			}
			if(jsonData.has("USERS")) {
				updateUsersMapping(jsonData, filterId, serverID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when saving failed before the id was read.
		return filterId;
	}

	private static void updateFoldersMapping(JSONObject jsonData, Long filterId, Long serverID){
		List<Object> foldersList = new ArrayList<>();
		DataObject dObj = new WritableDataObject();

		try {
			if(jsonData.has("FOLDERS")){
				foldersList = ServerUtil.JsonObjectArrayToList((JSONArray) jsonData.get("FOLDERS"));
				// One mapping row per id, each paired with the same filterId.
				for(Object folderId : foldersList){
					Row folderMappingRow = new Row("FaScheduleFoldersMapping");
					folderMappingRow.set("OD_FILTER_ID",filterId);
					folderMappingRow.set("SHARE_ID",folderId);
					dObj.addRow(folderMappingRow);
				}
			}

			// Custom folder rows go into the same DataObject as the share rows, so a single add
			// call stores both kinds.
			if(jsonData.has("CUSTOMFOLDERS")){
				foldersList = ServerUtil.JsonObjectArrayToList((JSONArray) jsonData.get("CUSTOMFOLDERS"));
				for(Object folderId : foldersList){
					Row folderMappingRow = new Row("FaScheduleFoldersMapping");
					folderMappingRow.set("OD_FILTER_ID",filterId);
					folderMappingRow.set("CUSTOM_FOLDER_ID",folderId);
					dObj.addRow(folderMappingRow);
				}
			}

			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "could not add folders mapping for" + filterId, e);
		}
	}
	private static void updateUsersMapping(JSONObject jsonData, Long filterId, Long serverID){
		List<Object> usersList = new ArrayList<>();
		DataObject dObj = new WritableDataObject();

		try {
			// Here USERS must be a JSON array of user ids, while convertIdtoName reads the same
			// key as an object. Any other value throws ClassCastException, which is logged below,
			// and no rows are added.
			usersList = ServerUtil.JsonObjectArrayToList((JSONArray) jsonData.get("USERS"));
			for(Object userId : usersList){
				Row folderMappingRow = new Row("FaScheduleUsersMapping");
				folderMappingRow.set("OD_FILTER_ID",filterId);
				folderMappingRow.set("USER_ID",userId);
				dObj.addRow(folderMappingRow);
			}

			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "could not add folders mapping for" + filterId, e);
		}
	}
}
