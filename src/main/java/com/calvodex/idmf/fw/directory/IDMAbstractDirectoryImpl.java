/*
 * Base class for directory types that stores, reads, deletes and lists users for one directory,
 * leaving type-specific work to hook methods that subclasses override. addDirectory,
 * updateDirectory and deleteDirectory each run a pre-step hook first. They continue only when it
 * returns null, has no errors key, or holds an empty errors array; otherwise they copy its errors
 * into the response. After writing through IDMDirectoryHandler, add and update call their post
 * hooks and push the directory to IDMAuthenticationUtil.syncDirectoryToIDMA, while delete removes
 * the scheduler before the directory row. The three user-listing methods count a subclass-built
 * SelectQuery for pagination meta, limit it to the requested page, run it on a connection from the
 * relational API and close that connection in finally.
 */
package com.calvodex.idmf.fw.directory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationHandler;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;
import com.calvodex.idmf.fw.scheduler.IDMSchedulerHandler;
import com.calvodex.idmf.fw.user.IDMManageUserHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hooks here return null or do nothing by default, and the public operations call them at fixed
 * points. Each public operation catches every exception, logs it and returns whatever response it
 * had built so far.
 */
public abstract class IDMAbstractDirectoryImpl implements IDMDirectory{

	public static Logger logger = Logger.getLogger(IDMAbstractDirectoryImpl.class.getName());

	/**
	 * Returning null counts as no errors for addDirectory; returning an object with a non-empty
	 * errors array stops the add.
	 */
	public JSONObject preAdd(JSONObject data) {
		return null;
	}

	/**
	 * A non-null result must also carry an attributes object, because updateDirectory calls
	 * getJSONObject("attributes") on it to look for DOMAIN_NAME, and a missing object throws into
	 * its catch.
	 */
	public JSONObject preUpdate(JSONObject data) {
		return null;
	}

	/**
	 * The result is stored as DIRECTORY_NAME in both the row details and the request attributes,
	 * and is also passed to syncDirectoryToIDMA.
	 */
	public String getDirectoryName(JSONObject data) {
		return null;
	}

	/**
	 * Method to add directory and its details to the database
	 *
	 * @param data - Directory Attributes
	 * @return - Added directory's info
	 */
	@Override
	public JSONObject addDirectory(JSONObject data){

		// Starting with an empty object means a failure before the handler call returns {} rather
		// than null.
		JSONObject response = new JSONObject();

		try{
			JSONObject preAdd = preAdd(data);

			// Example: {"errors": []} passes because its length is 0, while {"errors": [e1]} sends
			// control to the else branch.
			boolean canAddDirectory = preAdd == null || !preAdd.has("errors") || (preAdd.getJSONArray("errors").length() <= 0);

			if(canAddDirectory) {
				String directoryName = getDirectoryName(data);
				JSONObject relationships = data.getJSONObject("relationships");
				JSONObject directoryDetails = new JSONObject();
				directoryDetails.put("DIRECTORY_NAME", directoryName);
				// The type id comes from the JSON:API path relationships.directory-type.data.id; a
				// missing level throws, and the caller gets the empty response.
				directoryDetails.put("DIRECTORY_TYPE_ID",relationships.getJSONObject("directory-type").getJSONObject("data").getLong("id"));
				JSONObject attributes = data.getJSONObject("attributes");
				// The attributes object is the one nested inside data, so writing the name and
				// type id here makes them visible to getDirectoryParams, which receives data.
				attributes.put("DIRECTORY_NAME", directoryName);
				attributes.put("DIRECTORY_TYPE_ID", directoryDetails.getLong("DIRECTORY_TYPE_ID"));
				JSONObject directoryParams = getDirectoryParams(data,directoryDetails);
				directoryDetails.put("directory-params",directoryParams);
				response = IDMDirectoryHandler.addDirectory(directoryDetails);
				// When the handler returns null, the post steps are skipped and null is returned
				// to the caller.
				if (response != null){
					JSONObject addResponse = response.getJSONObject("data");
					// postAdd runs first so the daily scheduler exists by the time the sync
					// details are read.
					postAdd(addResponse);
					IDMDirectoryHandler.getLastDirectorySyncDetails(addResponse.getLong("id"),addResponse.getJSONObject("attributes"));
					// DIRECTORY_PROVIDER must be among the params from getDirectoryParams. The
					// true flag here and in updateDirectory contrasts with the false that
					// deleteDirectory passes.
					IDMAuthenticationUtil.syncDirectoryToIDMA(addResponse.getLong("id"),directoryName,directoryParams.getString("DIRECTORY_PROVIDER"),true);
				}
			} else{
				// preAdd cannot be null here, since a null result passes the check above.
				response.put("errors", preAdd.getJSONArray("errors"));
			}
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception occurred while adding a directory :: "+e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Method to update the directory and its params to the database
	 *
	 * @param data - Directory Info and Updated Attributes
	 * @return - Updated Directory info
	 */
	@Override
	public JSONObject updateDirectory(JSONObject data){
		JSONObject response = new JSONObject();

		try {
			JSONObject preUpdate = preUpdate(data);

			JSONObject attributes = data.getJSONObject("attributes");

			boolean canUpdateDirectory = preUpdate == null || !preUpdate.has("errors") || (preUpdate.getJSONArray("errors").length() <= 0);

			if(canUpdateDirectory) {
				// A DOMAIN_NAME the pre-step produced replaces the one in the request, so the
				// pre-step's value is the one stored.
				if(preUpdate != null && preUpdate.getJSONObject("attributes").has("DOMAIN_NAME") ){
					attributes.put("DOMAIN_NAME",preUpdate.getJSONObject("attributes").get("DOMAIN_NAME"));
				}
				Long directoryId = data.getLong("id");
				// The scheduler is changed only when an hour or a minute is sent; a missing one is
				// passed as null.
				if (attributes.has("DAILY_SYNC_TIME_HOUR") || attributes.has("DAILY_SYNC_TIME_MIN")) {
					IDMDirectoryHandler.updateScheduler(directoryId, attributes.optString("DAILY_SYNC_TIME_HOUR", null), attributes.optString
							("DAILY_SYNC_TIME_MIN", null));
					// The response set here is replaced by the getDirectoryDetails call further
					// down, so only the scheduler change itself lasts.
					response.put("data", getDirectoryDetails(directoryId));
				}
				// oldAttributes is required; if it is missing, this throws before the directory
				// row is written, though a scheduler change above has already been applied.
				JSONObject oldAttributes = data.getJSONObject("oldAttributes");
				// When no name is sent, it is loaded from the stored row, because the sync call
				// below needs one.
				if(!attributes.has("DIRECTORY_NAME")){
					attributes.put("DIRECTORY_NAME",IDMDirectoryHandler.getDirectoryName(directoryId));
				}
				String directoryName = attributes.getString("DIRECTORY_NAME");
				// The handler receives the whole request, including oldAttributes, which is
				// removed only after this write.
				IDMDirectoryHandler.updateDirectory(directoryId, data);
				data.remove("oldAttributes");
				// Re-reading from the database gives postUpdate and the caller the stored state,
				// including the params and scheduler times.
				response = getDirectoryDetails(directoryId);
				// If the directory is not found, org.json drops the null data entry, so
				// getJSONObject throws and the method ends in its catch.
				postUpdate(response.getJSONObject("data")); //No I18N
				// Unlike addDirectory, the sync here runs only when a SAML configuration exists.
				JSONObject authInfo = IDMAuthenticationHandler.getIDMSAMLConfiguration();
				if(authInfo != null) {
					IDMAuthenticationUtil.syncDirectoryToIDMA(directoryId,directoryName,oldAttributes.optString("DIRECTORY_PROVIDER"),true);
				}
			} else{
				response.put("errors", preUpdate.getJSONArray("errors"));
			}
		} catch (Exception e){
			logger.log(Level.SEVERE,"Exception :: ",e);  //No I18N
		}
		return response;
	}

	/**
	 * The result is stored under directory-params, and addDirectory reads DIRECTORY_PROVIDER from
	 * it, so an override must include that key.
	 */
	public JSONObject getDirectoryParams(JSONObject data, JSONObject directoryDetails){
		return null;
	}

	/**
	 * Creates a daily scheduler named after the directory id, using the directory type's
	 * SYNC_CLASS as the class to run. Errors are only logged, so addDirectory still returns its
	 * response.
	 */
	public void postAdd(JSONObject data) {
		logger.log(Level.INFO, " Directory Added Successfully :: {0} ", data); //No I18N
		try {
			JSONObject relationships = data.getJSONObject("relationships");
			JSONObject directoryTypeInfo = relationships.getJSONObject("directory-type").getJSONObject("data");
			// The relationship may carry only an id; in that case the type is loaded by id to
			// reach SYNC_CLASS.
			if(!directoryTypeInfo.has("attributes")) {
				directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetails(relationships.getJSONObject("directory-type").getJSONObject("data").getLong("id"));
			}
			JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
			String syncClass = typeAttrs.getString("SYNC_CLASS");
			JSONObject schedulerConfig = new JSONObject();
			schedulerConfig.put("SCHEDULER_CLASS_NAME", syncClass).put("SCHEDULER_TYPE", IDMSchedulerHandler.SCHEDULER_TYPE.DAILY.getSchedulerTypeId());
			schedulerConfig.put("SCHEDULER_NAME", "Directory Scheduler - "+data.getLong("id")); 
			// The daily time starts at 00:00; updateDirectory changes it later through
			// DAILY_SYNC_TIME_HOUR and DAILY_SYNC_TIME_MIN.
			schedulerConfig.put("HOURS", 0).put("MINUTES", 0);
			schedulerConfig.put("SCHEDULE_FREQUENCY", "DAILY");
			schedulerConfig.put("START_INSTANTLY", true);
			IDMDirectoryHandler.addScheduler(data.getLong("id"), schedulerConfig);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Only logs; the refreshed resource from getDirectoryDetails is what is passed in.
	 */
	public void postUpdate(JSONObject data) {
		logger.log(Level.INFO, " Directory Updated Successfully :: {0} ", data); //No I18N
	}

	/**
	 * Builds a JSON:API document with data and included for one directory. The directory row is
	 * left-joined with its params rows, the params are flattened into attributes by PARAM_NAME,
	 * and the scheduler times and SYNC_SETUP are added.
	 */
	@Override
	public JSONObject getDirectoryDetails(Long directoryID) {
		JSONObject resp = new JSONObject();
		JSONArray included = null;

		String TYPE = IDMResources.ResourceType.DIRECTORY.getResType(); //No I18N
		JSONObject directory = null;

		try {
			ArrayList<String> tablesList = new ArrayList<>();
			tablesList.add("IDMFDirectories");
			tablesList.add("IDMFDirectoryParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			// comparator 0 is EQUAL, 8 is IN
			Criteria directoryCriteria = new Criteria(new Column("IDMFDirectories", "DIRECTORY_ID"), directoryID, 0);
			// Only param names listed in IDMDirectoryHandler.DIRECTORY_PARAMS are fetched, so
			// other stored params never appear in the attributes.
			directoryCriteria = directoryCriteria.and(new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_NAME"), IDMDirectoryHandler.DIRECTORY_PARAMS, 8));
			SelectQuery directoryQuery = QueryConstructor.get(tablesList, isLeftJoins, directoryCriteria);
			DataObject directoryDO = CommonUtil.getPersistence().get(directoryQuery);
			if (directoryDO.containsTable("IDMFDirectories")) {
				directory = new JSONObject();
				JSONObject directoryAttrs = DBUtil.getRowAsJSON(directoryDO.getFirstRow("IDMFDirectories"));
				Iterator<Row> paramItr = directoryDO.getRows("IDMFDirectoryParams");
				while (paramItr.hasNext()) {
					Row paramRow = paramItr.next();
					// A param whose name matches a directory column replaces that column's value,
					// because put overwrites existing keys.
					directoryAttrs.put((String) paramRow.get("PARAM_NAME"), paramRow.get("PARAM_VALUE"));
				}
				JSONObject directorySchedulerConfig = IDMDirectoryHandler.getSchedulerConfig(directoryID);
				// With no scheduler row, SYNC_SETUP is false and the DAILY_SYNC_TIME fields are
				// absent.
				if(directorySchedulerConfig != null) {
					JSONObject directorySchedulerConfigAttrs = IDMSchedulerHandler.getSchedulerConfiguration(directorySchedulerConfig.getLong("SCHEDULER_CONFIG_ID"));
					// Stored TIME_OF_DAY, MIN_OF_HOUR and SEC_OF_MIN are exposed under the
					// DAILY_SYNC_TIME names that updateDirectory accepts back.
					directoryAttrs.put("DAILY_SYNC_TIME_HOUR", directorySchedulerConfigAttrs.get("TIME_OF_DAY"));
					directoryAttrs.put("DAILY_SYNC_TIME_MIN", directorySchedulerConfigAttrs.get("MIN_OF_HOUR"));
					directoryAttrs.put("DAILY_SYNC_TIME_SEC", directorySchedulerConfigAttrs.get("SEC_OF_MIN"));
					directoryAttrs.put("SYNC_SETUP", true);
					IDMDirectoryHandler.getLastDirectorySyncDetails(directoryID,directoryAttrs);

				} else {
					directoryAttrs.put("SYNC_SETUP",false);
				}
				JSONObject relationship = new JSONObject();
				included = new JSONArray();
				// The subclass hook runs before directory-type is put, so a directory-type entry
				// it adds to relationship is replaced.
				setAdditionalAttributes(directoryID,directoryAttrs,relationship,included);
				relationship.put("directory-type", JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject("directory-types", directoryAttrs.get("DIRECTORY_TYPE_ID").toString())));
				directory.put("id", directoryAttrs.get("DIRECTORY_ID"));
				directory.put("type", TYPE);
				directory.put("attributes", directoryAttrs);
				directory.put("relationships", relationship);
			}
			// With no matching row, directory stays null, which org.json drops, so the caller gets
			// an object without data.
			resp.put("data", directory);
            // included is created only when the directory was found, so it is omitted otherwise.
            if(included != null){
                resp.put("included", included);
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting directory details :: "+e.getMessage(), e); //No I18N
		}

		return resp;
	}

	/**
	 * Method to check whether the directory can be deleted - like whether the directory is being synced
	 *
	 * @param data - JSONObject containing the details of the directory that has to be deleted
	 * @return - Error Response if the directory cannot be deleted, else null
	 */
	public JSONObject preDelete(JSONObject data) throws Exception {
		JSONObject response = null;
		JSONArray errorsArr = new JSONArray();

		// A running sync for this directory blocks deletion with a localized error.
		if(IDMDirectoryHandler.isSyncRunningForDirectory(data.getLong("id"))){
			errorsArr.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString("idmf.directory.error_msg.unable_to_delete_directory_sync_running")));
		}

		// Returns null when there are no errors, which deleteDirectory treats as permission to
		// delete.
		if(null != errorsArr && errorsArr.length() > 0){
			response = new JSONObject();
			response.put("errors", errorsArr);
		}
		return response;
	}

	/**
	 * Method to perform deletion of the specified directory
	 *
	 * @param data - JSONObject containing the details of the directory that has to be deleted
	 * @return - Error Response if the deletion of the directory cant be performed, response with the deleted directory's remarks otherwise
	 */
	@Override
	public JSONObject deleteDirectory(JSONObject data){
		JSONObject response = new JSONObject();

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject preDelete = preDelete(data);

			boolean canDeleteDirectory = preDelete == null || !preDelete.has("errors") || (preDelete.getJSONArray("errors").length() <= 0);

			if(canDeleteDirectory) {
				// The directory row is read before deletion because its name and type id are still
				// needed for the remarks once the row is gone.
				DataObject dirDO = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFDirectories", "DIRECTORY_ID", data.getLong("id"));
				// TAG_NAME is read before deletion too; it is passed as the provider to
				// syncDirectoryToIDMA together with false.
				String tagName = IDMDirectoryHandler.getDirectoryTypeForDirectory(data.getLong("id")).getJSONObject("attributes").getString("TAG_NAME");
				IDMDirectoryHandler.deleteScheduler(data.getLong("id"));
				IDMDirectoryHandler.deleteDirectory(data.getLong("id"));
				JSONObject authInfo = IDMAuthenticationHandler.getIDMSAMLConfiguration();
				if(authInfo != null) {
					IDMAuthenticationUtil.syncDirectoryToIDMA(data.getLong("id"),null,tagName,false);
				}
				postDelete(data);
				long directoryTypeId = (Long) dirDO.getFirstRow("IDMFDirectories").get("DIRECTORY_TYPE_ID");
				// TYPE_DISPLAY_NAME holds a resource-bundle key, which is resolved here to the
				// localized type name.
				String directoryTypeName = rb.getString((String) ((Row) com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", directoryTypeId)).get("TYPE_DISPLAY_NAME")); //No I18N
				// remarks is a two-element array: the directory name, then the localized type
				// name.
				response.put("remarks", new String[]{(String) dirDO.getFirstRow("IDMFDirectories").get("DIRECTORY_NAME"), directoryTypeName});
			} else{
				response.put("errors", preDelete.getJSONArray("errors"));
			}
		}catch (Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Only logs; it is called inside deleteDirectory's try, so a missing id there is logged rather
	 * than thrown to the caller.
	 */
	public void postDelete(JSONObject data) throws Exception {
		logger.log(Level.INFO, " Post Delete Called for Directory ID :: {0} ", data.getLong("id")); //No I18N
	}

	/**
	 * No-op default; overrides mutate the passed attributes, relationship and included objects in
	 * place.
	 */
	@Override
	public void setAdditionalAttributes(Long directoryID, JSONObject attributes, JSONObject relationship, JSONArray included) {

	}

	/**
	 * Method to delete the users from a specific directory which are synced previously from Directory
	 *
	 * @param directoryID - ID of directory whose users are added as bulk from directory sync
	 */
	@Override
	public void deletePreviousDirectorySyncData(Long directoryID) {
		try {
			// Users with this directory id are deleted one at a time through
			// IDMManageUserHandler.deleteUser instead of by a bulk delete.
			DataObject usersDO =	com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFUsers", "DIRECTORY_ID", directoryID);
			Iterator userRows = usersDO.getRows("IDMFUsers");
			while (userRows.hasNext()){
				Row userRow = (Row) userRows.next();
				JSONObject data = new JSONObject();
				data.put("id",userRow.get("USER_ID"));
				IDMManageUserHandler.deleteUser(data);
			}
			// Rows in the subclass table named by getDirectoryTableName go next in one delete. A
			// failing user deletion above exits the loop and skips this step.
			Criteria deleteUsersCriteria = new Criteria(Column.getColumn(getDirectoryTableName(), "DIRECTORY_ID"), directoryID, 0);
			CommonUtil.getPersistence().delete(deleteUsersCriteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public JSONObject getAllUsers(String directoryTypeDisplayName, JSONObject request) {

		String TYPE = IDMResources.ResourceType.DIRECTORY_USER.getResType(); //No I18N
		// Defaults are page 1 with 25 rows and status ALL; the status goes to both the query
		// builder and addUserAttrs.
		Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
		Integer pageSize = request.optInt("PAGE_SIZE", 25);
		String selectedUserStatus = request.optString("SELECTED_USER_STATUS", "ALL");
		JSONObject resp = new JSONObject();
		JSONObject meta = new JSONObject();
		JSONArray users = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// search and filter arrive as JSON-array strings; a malformed one throws, and the
			// method returns an object without data or meta.
			JSONArray search = request.has("search") ? new JSONArray(request.getString("search")) : null;
			JSONArray filter = request.has("filter") ? new JSONArray(request.getString("filter")) : null;
			SelectQuery query = getAllUsersSelectQuery(selectedUserStatus,search,filter);

			String uniqueColumnName = getUniqueColumnName();
			Range range = com.calvodex.ads.fw.common.db.DBUtil.constructRange(pageNumber, pageSize);
			// The count is taken before setRange, so meta covers every match rather than only the
			// current page; it is cast to int.
			int totalCount = (int) DBUtilHandler.getTotalCount(query);
			JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
			query.setRange(range);

			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				JSONObject userAttributes = new JSONObject();
				JSONObject user = new JSONObject();
				int columnCount = dataSet.getColumnCount();
				// DataSet columns are 1-based. A result column named DIRECTORY_TYPE is overwritten
				// by the display name.
				for (int i = 1; i <= columnCount; i++) {
					String columnName = dataSet.getColumnName(i);
					Object columnValue = dataSet.getValue(i);
					userAttributes.put(columnName, columnValue);
					userAttributes.put("DIRECTORY_TYPE",directoryTypeDisplayName);
				}
				addUserAttrs(selectedUserStatus, userAttributes);
				// The id comes from the column named by getUniqueColumnName; a non-numeric value
				// throws and discards every row built so far.
				user.put("id", userAttributes.getLong(uniqueColumnName)); //No I18N
				user.put("type", TYPE);
				user.put("attributes", userAttributes);
				users.put(user);
			}
			resp.put("data", users).put("meta", meta);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			com.calvodex.ads.fw.common.db.DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return resp;
	}

	/**
	 * Returns the unpaged query that getAllUsers counts and then limits to one page.
	 */
	public SelectQuery getAllUsersSelectQuery(String status,JSONArray search, JSONArray filter){
		return  null;
	}

	/**
	 * Called once per result row with that row's mutable attribute object, before the id is read
	 * from it.
	 */
	public void addUserAttrs(String status,JSONObject userAttributes){

	}

	@Override
	public JSONObject updateDirectoryUser(JSONObject data) {
		return null;
	}


	/**
	 * Hook for handling a synced directory user; does nothing by default
	 * @param syncId         the syncID of the user record
	 * @param email          the user's email
	 * @param userName       the user's name
	 * @param userRow        the row of the users' Updated Details
	 */
	@Override
	public void handleSyncedUser(Long syncId,String email,String userName,Row userRow){

	}


	@Override
	public JSONObject getUnmanagedUsers(JSONObject request){
		// Same paging pattern as getAllUsers, but each row is converted whole by
		// JSONUtil.datasetToJson and typed as a licensed user.
		String TYPE = IDMResources.ResourceType.LICENSED_USER.getResType(); //No I18N
		JSONObject resp = new JSONObject();
		JSONObject meta = new JSONObject();
		JSONArray users = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
			Integer pageSize = request.optInt("PAGE_SIZE", 25);
			JSONArray search = request.has("search") ? new JSONArray(request.getString("search")) : null;
			// DIRECTORY_ID is read as a string and parsed; a missing or non-numeric value ends in
			// the catch with an empty response.
			Long directoryID = Long.parseLong(request.getString("DIRECTORY_ID"));
			SelectQuery query = getUnmanagedUsersQuery(directoryID,search);

			String uniqueColumnName = getUniqueColumnName();
			Range range = com.calvodex.ads.fw.common.db.DBUtil.constructRange(pageNumber, pageSize);
			int totalCount = (int) DBUtilHandler.getTotalCount(query);
			JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
			query.setRange(range);

			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				JSONObject userAttributes = JSONUtil.datasetToJson(dataSet);
				JSONObject user = new JSONObject();
				user.put("id", userAttributes.getLong(uniqueColumnName)); //No I18N
				user.put("type", TYPE);
				user.put("attributes", userAttributes);
				users.put(user);
			}

			resp.put("data",  users);
			resp.put("meta", meta);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			com.calvodex.ads.fw.common.db.DBUtil.safeClose(null, dataSet, null, null, connection);
		}

		return resp;

	}

	public SelectQuery getUnmanagedUsersQuery(Long directoryID,JSONArray search){
		return  null;
	}

	@Override
	public JSONObject getManagedUnmanagedUsers(JSONObject request) {
		String TYPE = IDMResources.ResourceType.LICENSED_USER.getResType(); //No I18N
		JSONObject resp = new JSONObject();
		JSONObject meta = new JSONObject();
		JSONArray users = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
			Integer pageSize = request.optInt("PAGE_SIZE", 25);
			Long directoryID = Long.parseLong(request.getString("DIRECTORY_ID"));
			// Unlike getAllUsers, filter is required here and must already be a JSON array rather
			// than a string.
			JSONArray filter = request.getJSONArray("filter");
			SelectQuery query = getManagedUnmanagedUsersQuery(directoryID,filter);

			String uniqueColumnName = getUniqueColumnName();
			Range range = com.calvodex.ads.fw.common.db.DBUtil.constructRange(pageNumber, pageSize);
			int totalCount = (int) DBUtilHandler.getTotalCount(query);
			JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
			query.setRange(range);

			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				JSONObject userAttributes = JSONUtil.datasetToJson(dataSet);
				JSONObject user = new JSONObject();
				user.put("id", userAttributes.getLong(uniqueColumnName)); //No I18N
				user.put("type", TYPE);
				user.put("attributes", userAttributes);
				users.put(user);
			}

			resp.put("data",  users);
			resp.put("meta", meta);

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			com.calvodex.ads.fw.common.db.DBUtil.safeClose(null, dataSet, null, null, connection);
		}

		return resp;
	}

	public SelectQuery getManagedUnmanagedUsersQuery(Long directoryID,JSONArray filter){
		return null;
	}


	/**
	 * The license operations below have no-op or null-returning defaults in this class.
	 */
	@Override
	public void assignLicense(Long directoryID, Long scheduleID,JSONArray assignLicenseFilter){
		return ;
	}

	@Override
	public JSONObject unassignLicense(Long directoryID,JSONArray unassignLicenseFilter){
		return null;
	}

	@Override
	public JSONObject unassignLicenseToDirectoryUsers(Long directoryID,JSONArray userIDs){
		return null;
	}

	@Override
	public JSONObject assignLicenseToAllUsers(Long directoryID){
		return null;
	}

	@Override
	public JSONObject assignLicenseToUsers(Long directoryID,JSONArray userIDs){return null;}

	@Override
	public JSONObject assignLicenseToCSVUsers(Long directoryID,JSONArray emailIDs){return null;}

	@Override
	public JSONObject unassignLicenseToCSVUsers(Long directoryID,JSONArray emailIDs){return null;}


    @Override
	public void unassignLicenseToDeletedUsers(Long directoryID){
		return;
	}

	/**
	 * Returns null rather than 0 by default.
	 */
	@Override
	public Integer getActiveUsersCount(Long directoryID) {
		return null;
	}

	@Override
	public JSONObject getMappedUserDetails(Long loginId,String logonName,ArrayList attributeList){return null;}


	/**
	 * Names the column whose value becomes each user's JSON:API id in all three listing methods;
	 * it is read with getLong, so it must hold a number.
	 */
	protected String getUniqueColumnName(){
		return "ID";
	}

	/**
	 * Used by deletePreviousDirectorySyncData to name the table whose rows for the directory are
	 * deleted.
	 */
	public String getDirectoryTableName(){
		return null;
	}
}
