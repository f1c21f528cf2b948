package com.calvodex.idmf.fw.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.reports.IDMReportsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over the AaaUser and IDMFUsers tables. Most methods log errors and return null,
 * false or an empty object instead of throwing.
 */
public class IDMUserHandler {

	private static Logger logger = Logger.getLogger(IDMUserHandler.class.getName());

	/**
	 * Resolved once at class load and shared by every call.
	 */
	private static IDMUserInterface userImpl = IDMAPIFactory.getUserImpl();

	/**
	 * This method retrieves idm user details based on given user id
	 * 
	 * @param userId
	 * @return
	 */
	public static JSONObject getIDMUser(Long userId) {
		Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);

		return getIDMUser(userCriteria);
	}

	/**
	 * This method retrieves idm user details based on given user name If there are
	 * multiple users found with the given username, then the details of the first
	 * user will be returned.
	 * 
	 * @param userName
	 * @return
	 */
	public static JSONObject getIDMUser(String userName) {
		return getIDMUser(userName, null);
	}

	/**
	 * This method retrieves detailed information of the user based on user name and
	 * app config id
	 * 
	 * @param userName
	 * @param appConfigId
	 * @return
	 */
	public static JSONObject getIDMUser(String userName, Long appConfigId) {
		Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_NAME"), userName, QueryConstants.EQUAL,
				false);
		if (appConfigId != null) {
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		}

		return getIDMUser(userCriteria);
	}

	/**
	 * This method retrieves idm user details based on the given criteria
	 * 
	 * @param userCriteria
	 * @return
	 */
	private static JSONObject getIDMUser(Criteria userCriteria) {
		try {
			DataObject idmUserDO = CommonUtil.getPersistence().get("AaaUser", userCriteria);
			// With no matching rows, the returned DataObject holds no AaaUser table.
			if (!idmUserDO.containsTable("AaaUser")) {
				return null;
			}
			// When several users match, only the first row is returned.
			return DBUtil.getRowAsJSON(idmUserDO.getFirstRow("AaaUser"));
		} catch (Exception e) {
			// Null means either "no match" or "lookup failed", and the caller cannot tell which.
			logger.log(Level.SEVERE, "Error occurred while getting IDM user details :: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * This method is to check if the given user is already exists for the current
	 * site
	 * 
	 * @param loginName
	 * @return
	 */
	public static boolean isUserExists(String loginName) {
		return isUserExists(loginName, null);
	}

	/**
	 * This method is to check if the user is already exists for the current site
	 * 
	 * @param loginName
	 * @param directoryId
	 * @return
	 */
	public static boolean isUserExists(String loginName, Long directoryId) {
		try {
			Criteria userCri = new Criteria(Column.getColumn("IDMFUsers", "LOGIN_NAME"), loginName,
					QueryConstants.EQUAL, false);
			if (directoryId != null) {
				userCri = userCri.and(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
			}
			DataObject idmUser = CommonUtil.getPersistence().get("IDMFUsers", userCri);
			if (idmUser.isEmpty()) {// user not available
				return false;
			}
			// user is already available in IDMF
			return true;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// A database error reads as "user does not exist".
			return false;
		}
	}

	/**
	 * This method can be used to update user with additional attributes like status
	 * and role
	 * 
	 * @param attributes
	 * @return
	 */
	public static JSONObject updateUser(JSONObject attributes) {

		try {
			// A missing IDM_USER_ID throws JSONException, which is caught below. The attributes
			// then come back unchanged.
			Long userId = attributes.getLong("IDM_USER_ID");
			String status = attributes.optString("STATUS", null);
			String role = attributes.optString("ROLE", null);

			IDMUser updateUser = userImpl.getUser(userId);
			if (status != null) {
				// status has given value => ACTIVE/INACTIVE
				status = !status.equalsIgnoreCase("ACTIVE") ? "INACTIVE" : "ACTIVE";
				attributes.put("STATUS", status);
			}

			// The role is only changed when the logged-in user is SUPER_ADMIN. Otherwise ROLE is
			// returned exactly as the caller sent it, and nothing is written.
			if (role != null && (getCurrentUserRole() == IDMUserRole.SUPER_ADMIN)) {
				// valueOf needs the enum name such as SUPER_ADMIN, not the stored form "Super
				// Admin". An unknown name throws IllegalArgumentException, which sits outside the
				// inner try and is not a JSONException, so it leaves this method.
				IDMUserRole userRole = IDMUserRole.valueOf(role);
				try {
					setUserRole(userRole, userImpl.getUser(userId));
					// ROLE is rewritten to display form. For example, ADMINISTRATOR becomes
					// "Administrator".
					attributes.put("ROLE", IDMUserRole.getString(userRole));
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			// Names missing from the request are filled from the stored user, so the returned
			// object always carries all three.
			attributes.put("FIRST_NAME", attributes.optString("FIRST_NAME", updateUser.getFirstName()));
			attributes.put("LAST_NAME", attributes.optString("LAST_NAME", updateUser.getLastName()));
			attributes.put("DISPLAY_NAME", attributes.optString("DISPLAY_NAME", updateUser.getDisplayName()));
		} catch (JSONException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return attributes;
	}

	/**
	 * Looks up by login name within one directory and deletes by USER_ID, passed under the key
	 * "id". Returns an empty JSONObject when nothing matches or on any error.
	 */
	public static JSONObject deleteUser(Persistence persistence,Long directoryID, String loginName) {
		JSONObject deletedUserDetails = new JSONObject();
		try {
			Criteria idmUserCri = new Criteria(Column.getColumn("IDMFUsers", "LOGIN_NAME"), loginName,
					QueryConstants.EQUAL, false);
			idmUserCri = idmUserCri.and(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL));
			DataObject idmUserDO = persistence.get("IDMFUsers", idmUserCri);
			if (idmUserDO.containsTable("IDMFUsers")) {
				Row idmUserRow = idmUserDO.getFirstRow("IDMFUsers");
				JSONObject data = new JSONObject();
				data.put("id", idmUserRow.get("USER_ID"));
				deletedUserDetails = IDMManageUserHandler.deleteUser(data);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return deletedUserDetails;
	}

	/**
	 * This method removes the specified IDM user's details from the database based
	 * on the given user id
	 * 
	 * @param userId
	 */
	public static void deleteUser(Long userId) {
		try {
			Criteria deleteUserCriteria = new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), userId,
					QueryConstants.EQUAL);
			// Removes every IDMFUsers row with this USER_ID.
			CommonUtil.getPersistence().delete(deleteUserCriteria);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	/**
	 * This method removes the specified IDM user's details from database based on
	 * the given user email address
	 * 
	 * @param emailId
	 */
	public static void deleteUser(String emailId) {
		try {
			Criteria deleteUserCriteria = new Criteria(Column.getColumn("IDMFUsers", "LOGIN_NAME"), emailId,
					QueryConstants.EQUAL);
			// Every IDMFUsers row with this LOGIN_NAME is removed, in any directory.
			CommonUtil.getPersistence().delete(deleteUserCriteria);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	/**
	 * Provides the role of the current logged in user
	 * 
	 * @return
	 * @throws IDMException
	 */
	public static String getCurrentUserRoleString() throws IDMException {
		try {
			IDMUserRole userRole = getCurrentUserRole();
			return (userRole) != null ? IDMUserRole.getString(userRole) : null;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Provides the role of the current logged in user
	 * 
	 * @return
	 */
	public static IDMUserRole getCurrentUserRole() {
		IDMUser currentUser = userImpl.getCurrentUser();
		// getRole accepts both the stored "Super Admin" form and enum names. Null means no one is
		// logged in.
		return currentUser != null ? IDMUserRole.getRole(currentUser.getRole()) : null;
	}

	/**
	 * Returns the role of the user
	 * 
	 * @param userId
	 * @return
	 */
	public static IDMUserRole getUserRole(Long userId) {
		IDMUserRole result = null;
		JSONObject userObject = userImpl.getUserDetails(userId);
		try {
			// Null or empty details leave the result null. A missing ROLE key is caught, so it
			// also yields null.
			if (userObject != null && userObject.length() > 0) {
				String role = userObject.getString("ROLE");
				result = IDMUserRole.getRole(role);

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return result;
	}

	/**
	 * Assigning role to current user
	 * 
	 * @param userRole
	 */
	public static void setCurrentUserRole(IDMUserRole userRole) {

		IDMUser user = userImpl.getCurrentUser();
		setUserRole(userRole, user);
	}
	
	
	/**
	 * This method is used to set the given role to the user in db
	 * 
	 * @param userRole
	 * @param user
	 */
	public static void setUserRole(IDMUserRole userRole, IDMUser user) {
		// The user must be non-null, because this line runs before the try. With no logged-in
		// user, setCurrentUserRole throws NullPointerException here.
		long userId = user.getUserId();
		try {
			DataObject dataObject = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFUsers", "USER_ID",
					userId);
			Row idmUserRow = dataObject.getRow("IDMFUsers");
			// The role is stored in display form, for example "Administrator", which getRole reads
			// back.
			idmUserRow.set("ROLE", IDMUserRole.getString(userRole));
			dataObject.updateRow(idmUserRow);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * This method is used to get the assigned or unassigned entity data
	 * 
	 * @param requestData
	 * @param defaultCriteria
	 * @return
	 */
	public static JSONObject getAssignedUnassignedEntityDetails(JSONObject requestData, Criteria defaultCriteria) {

		JSONObject resp = new JSONObject();
		try {

			// SEARCH_CRITERIA arrives as a JSON array encoded in a string. When it is absent, the
			// search is null.
			JSONArray searchCritArray = requestData.has("SEARCH_CRITERIA")
					? new JSONArray(requestData.getString("SEARCH_CRITERIA"))
					: null;
			String resourceName = requestData.optString("RESOURCE_NAME");
			Row dataModelRow = (Row) com.calvodex.ads.fw.common.db.DBUtil
					.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
			Long resourceId = (Long) dataModelRow.get("RESOURCE_ID");

			JSONObject requestParams = new JSONObject();
			// Defaults are page 1 with 25 rows per page.
			requestParams.put("PAGE_NUMBER", requestData.optInt("PAGE_NUMBER", 1));
			requestParams.put("PAGE_SIZE", requestData.optInt("PAGE_SIZE", 25));
			requestParams.put("search", searchCritArray);
			requestParams.put("RESOURCE_NAME", resourceName);
			requestParams.put("RESOURCE_ID", resourceId);

			DataObject columnsDO = IDMReportsHandler.getResourceColumnDO(resourceId);
			SelectQuery reportQuery = IDMReportsHandler.generateResourceQuery(columnsDO, requestParams, resourceId);

			Criteria reportCriteria = reportQuery.getCriteria();
			// defaultCriteria is ANDed on, so it can only narrow what the generated query selects.
			reportQuery.setCriteria(reportCriteria == null ? defaultCriteria : reportCriteria.and(defaultCriteria));

			resp = IDMReportsHandler.generateResourceData(reportQuery, columnsDO, requestParams);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while generating assigned user data : " + e.getMessage(), e);
		}
		return resp;
	}

	/**
	 * Adds the given user json object into DB and returns persisted user row
	 * 
	 * @param userObject
	 * @return
	 * @throws Exception
	 */
	public static Row addUserObject(JSONObject userObject) throws Exception {

		if (userObject.optString("LOGIN_NAME", null) == null) {
			throw new Exception("LOGIN_NAME should not be a NULL value");
		}
		Row idmfUserRow = null;
		try {
			idmfUserRow = JSONUtil.convertJSONToRow("IDMFUsers", userObject);
			DataObject userDO = new WritableDataObject();
			userDO.addRow(idmfUserRow);
			CommonUtil.getPersistence().add(userDO);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while adding idmf user entry :: " + e.getMessage(), e);
		}
		// An add failure is logged, not thrown. The returned row may not be persisted, and it is
		// null if the JSON-to-row conversion itself failed.
		return idmfUserRow;
	}

	/**
	 * This method is used to update idmf user object in database
	 * 
	 * @param userObject
	 * @param updateRow
	 */
	public static void updateUserObject(JSONObject userObject,Row updateRow) {

		try {
			// The caller's row is overwritten with the JSON values before it is saved.
			JSONUtil.convertJSONToRow(userObject, updateRow);
			// A fresh DataObject for the same USER_ID gives update() a base to apply the modified
			// row to.
			DataObject dObj = CommonUtil.getPersistence().get("IDMFUsers",
					new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), updateRow.get("USER_ID"), QueryConstants.EQUAL));
			dObj.updateRow(updateRow);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while adding idmf user entry :: ", e);
		}
	}
	
	/**
	 * This method is used to update IDMF user record with valid license details
	 * @param userObject
	 */
	public static void updateLicensedUserDetails(JSONObject userObject) {
		// USER_ID is required. getLong throws JSONException when it is missing, and nothing here
		// catches it.
		com.calvodex.ads.fw.common.db.DBUtil.updateRow("IDMFUsers",new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), userObject.getLong("USER_ID"), QueryConstants.EQUAL), userObject);
	}
	
	
	/**
	 * This method is used to update user last activity
	 * 
	 * @param userID
	 */
	public static void updateUserLastActivity(Long userID) {
		try {
			com.adventnet.persistence.DataObject userObj = com.calvodex.ads.fw.common.db.DBUtil
					.getDataObject("IDMFUsers", "USER_ID", userID);
			Row idmfUserRow = userObj.getFirstRow("IDMFUsers");
			// The time is stored as epoch milliseconds.
			idmfUserRow.set("LAST_ACTIVITY", System.currentTimeMillis());
			userObj.updateRow(idmfUserRow);
			CommonUtil.getPersistence().update(userObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updating last activity of the user : " + e.getMessage(), e);
		}
	}

}
