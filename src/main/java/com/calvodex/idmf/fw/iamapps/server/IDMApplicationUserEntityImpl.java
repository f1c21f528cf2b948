/*
 * Manages which users are assigned to an application config through IDMFAppUserConfig rows keyed
 * by USER_ID and APP_CONFIG_ID. The listing methods turn the assigned ids into an IN or NOT IN
 * criteria and pass it to the user handler. Assign, unassign and delete report success as a
 * boolean, returning false after logging any exception. getMappedAppConfigIds resolves a user's
 * configs through the enabled module bits. handleUserProvisioning makes SCIM create or delete
 * calls per user, collects errors, and can overwrite a failed id with -1, which the positive-id
 * check in assignEntityDetails skips.
 */
package com.calvodex.idmf.fw.iamapps.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMDefaultApplicationEntityImpl;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMAppUser;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMConstants;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMApplicationUserEntityImpl extends IDMDefaultApplicationEntityImpl {

	private static final Logger LOGGER = Logger.getLogger(IDMApplicationUserEntityImpl.class.getName());

	private static IDMApplicationUserEntityImpl instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static IDMApplicationUserEntityImpl getInstance() {
		if(instance == null) {
			instance = new IDMApplicationUserEntityImpl();
		}
		return instance;
	}
 	
	@Override
	public JSONObject  getAssignedEntityDetails(Long configId, JSONObject requestData) {
		
		ArrayList<Long> userIDS = IDMEntityMappedAppsHandler.getAssignedUserIDS(configId);
		// IN over the assigned ids selects the assigned users; getUnassignedEntityDetails uses
		// NOT_IN over the same list for the complement.
		Criteria defaultCriteria = new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), userIDS.toArray(), QueryConstants.IN);

		return IDMUserHandler.getAssignedUnassignedEntityDetails(requestData,defaultCriteria);
	}

	@Override
	public JSONObject getUnassignedEntityDetails(Long configId, JSONObject requestData) {
		ArrayList<Long> userIDS = IDMEntityMappedAppsHandler.getAssignedUserIDS(configId);
		Criteria defaultCriteria = new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), userIDS.toArray(), QueryConstants.NOT_IN);

		return IDMUserHandler.getAssignedUnassignedEntityDetails(requestData,defaultCriteria);
	}

	@Override
	public JSONObject getAllEntityDetails(JSONObject requestData) {

		try {
			// Passes no default criteria, and any exception gives null instead of propagating.
			return IDMUserHandler.getAssignedUnassignedEntityDetails(requestData,null);
		}catch (Exception e) {
			return null;
		}
	}

	public boolean assignEntityDetails(Long configID, JSONArray userIDS){
		try {
			// Rows are built only from the list this call returns, so any id it drops gets no new
			// row.
			userIDS = IDMEntityMappedAppsHandler.removeExistingUsersFromList(configID,userIDS);
			DataObject assignmentDObj = CommonUtil.getPersistence().constructDataObject();

			for (int i = 0; i < userIDS.length(); i++) {

				long userID = userIDS.getLong(i);

				// Ids of zero or below are skipped, including -1 entries written by
				// handleUserProvisioning. For [5, -1, 7] only rows for 5 and 7 are added.
				if (userID > 0) {

					Row row = new Row("IDMFAppUserConfig");
					row.set("USER_ID", userID);
					row.set("APP_CONFIG_ID", configID);
					// Records the current user's display name, not an id.
					row.set("ASSIGNED_BY", IDMCommonUtil.getCurrentUser().getDisplayName());
					row.set("ASSIGNED_TIME", System.currentTimeMillis());
					assignmentDObj.addRow(row);
				}
			}
			// All rows go in with one add call; if it throws, the method returns false.
			CommonUtil.getPersistence().add(assignmentDObj);
			return true;
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Error occured while assigning user details" + e.getMessage(), e);
		}
		return false;
	}

	public boolean unassignEntityDetails(Long configId, JSONArray selUsers){

		try {
			Object[] selUsersArr = JSONUtil.getObjectArray(selUsers);
			Criteria delCrit = new Criteria(Column.getColumn("IDMFAppUserConfig", "APP_CONFIG_ID"), configId,QueryConstants.EQUAL,false);
			// Only rows matching both the config and one of the selected users are deleted; other
			// users of the config keep their rows.
			delCrit = delCrit.and(new Criteria(Column.getColumn("IDMFAppUserConfig", "USER_ID"), selUsersArr, QueryConstants.IN,false));
			CommonUtil.getPersistence().delete(delCrit);
			return true;
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Error occured while assigning user details"+ e.getMessage(),e);
		}

		return false;
	}

	public int getAssignedEntityCount(Long configID){

		int count = 0;
		try {
			DataObject applicationAssignmentDObj = DBUtil.getDataObject("IDMFAppUserConfig", "APP_CONFIG_ID", configID);
			int rowCount = applicationAssignmentDObj.size("IDMFAppUserConfig");
			// Clamps a negative size to zero.
			count = rowCount > 0 ? rowCount : 0;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error occurred while assigned users count" + e.getMessage(), e);
		}
		return count;
	}

	public boolean deleteEntityDetail(Long configId){

		try{
			// Removes every user assignment of the config at once.
			Criteria deleteCrit = new Criteria(Column.getColumn("IDMFAppUserConfig", "APP_CONFIG_ID"), configId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(deleteCrit);
			return true;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error occurred while deleting user from application :: " + e.getMessage(),e);
		}
		return false;
	}

	/**
	 * For each config the user is assigned to, the MODULES parameter is read as a bitmask. Each
	 * module whose bits are fully set is asked whether user access is allowed. The id is added
	 * once per allowing module, so with modules {A:1, B:2}, a mask of 3 and both allowing, the
	 * same id appears twice.
	 */
	public ArrayList getMappedAppConfigIds(Long userID){
		ArrayList<Long> configIDS = new ArrayList();
		try {
			DataObject appUserConfigDO = DBUtil.getDataObject("IDMFAppUserConfig", "USER_ID", userID);
			Iterator<Row> appUserConfigItr = appUserConfigDO.getRows("IDMFAppUserConfig");

			while (appUserConfigItr.hasNext()) {
				Row appUserConfigRow = appUserConfigItr.next();
				long appConfigID = (long) appUserConfigRow.get("APP_CONFIG_ID");
				DataObject configParamDObj = DBUtil.getDataObject("IDMFAppConfigParams", "APP_CONFIG_ID", appConfigID);
				Row moduleRow = configParamDObj.getRow("IDMFAppConfigParams", new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
				if (moduleRow != null) {
					JSONObject modules = IDMAppHandler.getModulesBit();
					// PARAM_VALUE is held as a decimal string; a NumberFormatException reaches the
					// outer catch, ending the loop and returning the ids gathered so far.
					Long enabledModules = Long.valueOf((String) moduleRow.get("PARAM_VALUE"));
					Iterator<String> moduleKeys = modules.keys();
					while (moduleKeys.hasNext()) {
						String key = moduleKeys.next();
						if ((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
							IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
							boolean isUserAccessible = idmAppModuleInterface.isAppAllowedForUserAccess(appConfigID);
							if (isUserAccessible) {
								configIDS.add(appConfigID);
							}
						}
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error occurred while getting app_config_id count :: " + e.getMessage(), e);
		}
		return configIDS;
	}

	public void setAdditionalAppAttributes(Long configID, JSONObject appConfigProps) {
		try{
			Row appConfigRow = (Row)DBUtil.getRowFromTable("IDMFAppConfig","APP_CONFIG_ID",configID);
			appConfigProps.put("IS_ENABLED", appConfigRow.get("IS_ENABLED"));

			Row accessAudit = (Row)DBUtil.getRowFromTable("IDMFAppAccessAudit","APP_CONFIG_ID",configID);
			// IS_NEW_APP is set only when no access audit row exists for the config; otherwise the
			// key stays absent.
			if(accessAudit == null) {
				appConfigProps.put("IS_NEW_APP", true);
			}

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error occurred while setting custom app_config props :: " + e.getMessage(), e);
		}
	}

	@Override
	public void handleUserProvisioning(Long configID, JSONArray userIDS, Long scimOperation, JSONArray errorsArray) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// A value equal to SCIM_MODULE_FLAG means provisioning is the only enabled module,
			// which the branches below use to decide on errors and -1 marking.
			Long enabledModules = Long.parseLong(IDMAppHandler.getAppConfigParams(configID, "MODULES"));
			JSONObject scimDetails = IDMAppHandler.getConfigProps(configID);
			Boolean isEnabled = Boolean.parseBoolean(scimDetails.optString("IS_SCIM_ENABLED", "false"));
			Boolean isVerified = Boolean.parseBoolean(scimDetails.optString("IS_SCIM_VERIFIED", "false"));
			// Both flags default to "false", so unless SCIM is enabled and verified the method
			// returns without touching userIDS or errorsArray.
			if(!isEnabled || !isVerified){
				return;
			}
			for(int i=0; i<userIDS.length(); i++){
				long userID = userIDS.getLong(i);
				DataObject userDO = persistence.get("IDMFUsers", new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), userID, QueryConstants.EQUAL));
				// Ids with no IDMFUsers row are skipped without an error.
				if(userDO.containsTable("IDMFUsers")){
					Row userRow = userDO.getFirstRow("IDMFUsers");
					JSONObject directorTypeDetails = IDMDirectoryHandler.getDirectoryTypeForDirectory((Long) userRow.get("DIRECTORY_ID"));
					Long directoryTypeId = directorTypeDetails.getJSONObject("attributes").getLong("DIRECTORY_TYPE_ID");
					Criteria scimCriteria = new Criteria(Column.getColumn("IDMFUserProvisioningMapping", "APP_CONFIG_ID"), configID, QueryConstants.EQUAL);
					scimCriteria = scimCriteria.and(new Criteria(Column.getColumn("IDMFUserProvisioningMapping", "DIRECTORY_TYPE_ID"), directoryTypeId, QueryConstants.EQUAL ));
					DataObject scimDO = persistence.get("IDMFUserProvisioningMapping", scimCriteria);
					// The mapping is looked up by config and the user's directory type; a type
					// with no mapping gets no SCIM call and no error.
					if(scimDO.containsTable("IDMFUserProvisioningMapping")){
						boolean result = false;
						Row scimRow = scimDO.getFirstRow("IDMFUserProvisioningMapping");
						JSONObject userProps = fillUserProvisioningProps(userRow, directoryTypeId, configID);
						if(scimOperation == IDMSCIMHandler.SCIM_OPERATION.CREATE_USER && (Boolean) scimRow.get("IS_CREATE_ENABLED")){
							IDMSCIMAppUser provisionedUser = IDMSCIMHandler.handleCreateUser(configID, scimDetails, userProps);
							// Any status other than FAILURE counts as success.
							result = ! provisionedUser.getProvisioningStatus().equals(IDMSCIMConstants.ProvisioningStatus.FAILURE);
							if(!result) {
								errorsArray.put(JSONAPIUtil.getErrorObject(userRow.get("LOGIN_NAME").toString(), rb.getString("Unable to create user in application.")));
							}
						}else if(scimOperation == IDMSCIMHandler.SCIM_OPERATION.CREATE_USER && enabledModules.equals(IDMAppHandler.SCIM_MODULE_FLAG)){
							errorsArray.put(JSONAPIUtil.getErrorObject((String) userRow.get("LOGIN_NAME"), "idmf.applications.assignment.scim.create_not_enabled.text"));
						}
						// Checked separately from the create branch; for a create operation
						// neither delete branch runs, so result keeps the create outcome.
						if(scimOperation == IDMSCIMHandler.SCIM_OPERATION.DELETE_USER && (Boolean) scimRow.get("IS_DELETE_ENABLED")){
							result = IDMSCIMHandler.handleDeleteUser(scimDetails, userProps);
							if(!result) {
								errorsArray.put(JSONAPIUtil.getErrorObject(userRow.get("LOGIN_NAME").toString(), "Unable to delete user in application."));
							}
						}else if(scimOperation == IDMSCIMHandler.SCIM_OPERATION.DELETE_USER && enabledModules.equals(IDMAppHandler.SCIM_MODULE_FLAG)){
							errorsArray.put(JSONAPIUtil.getErrorObject((String) userRow.get("LOGIN_NAME"), "idmf.applications.assignment.scim.delete_not_enabled.text"));
						}
						// Mark the user as not assignable when provisioning is the only enabled module and it failed
						if(! result && (enabledModules.equals(IDMAppHandler.SCIM_MODULE_FLAG))){
							// Mutates the caller's array in place: for [10, 20] where 20 fails
							// under SCIM only, it becomes [10, -1].
							userIDS.put(i, -1);
						}
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error occurred while assigning user details"+ e.getMessage(),e);
		}
	}

	@Override
	public Boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
		try{
			Criteria crit = new Criteria(Column.getColumn("IDMFAppUserConfig", "USER_ID"), entityId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFAppUserConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppUserConfig", crit);
			// True if any row links the pair; an exception returns false, the same as unassigned.
			return !dataObject.isEmpty();
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error occured while checking user app permission "+e.getMessage(),e);
			return false;
		}
	}

	/**
	 * DIRECTORY_ID, LOGIN_NAME and DIRECTORY_TYPE_ID are the input that fillSCIMUserProvisioning
	 * writes into userProps. USER_ID is added afterwards, and on an exception whatever was filled
	 * so far is returned.
	 */
	public static JSONObject fillUserProvisioningProps(Row userRow, Long dirTypeId, Long appConfigId){
		JSONObject userProps = new JSONObject();
		try{
			JSONObject userValues = new JSONObject();
			userValues.put("DIRECTORY_ID", userRow.get("DIRECTORY_ID"));
			userValues.put("LOGIN_NAME", userRow.get("LOGIN_NAME"));
			userValues.put("DIRECTORY_TYPE_ID", dirTypeId);
			IDMSCIMHandler.fillSCIMUserProvisioning(appConfigId, userValues, userProps);
			userProps.put("USER_ID", userRow.get("USER_ID"));
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in fillUserProvisioningProps method"+e.getMessage(),e);
		}
		return userProps;
	}
}
