package com.calvodex.idmf.fw.iamapps.server.interfaces;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *This interface is used to implement the all policy / profiles functionalities that can be assigned to resource/application
 */

public interface IDMAppEntityInterface
{
	/**
	 * This method is used to provide the Count of application assigned for the given object based on object ID
	 * @param appConfigId
	 */
	public int getAssignedEntityCount(Long appConfigId);
   
	
	/**
	 * This method is used to provide the object's name assigned for the given application based on application id
	 * @param appConfigID
	 * @param params
	 */
	public JSONObject getAssignedEntityDetails(Long appConfigID, JSONObject params) throws Exception;
	
	
	/**
	 * This method is used to provide the  details of objects which can be assigned for the given application based on application ID
	 * @param appConfigID
	 * @param params
	 */
	public JSONObject getUnassignedEntityDetails(Long appConfigID, JSONObject params) throws Exception;
	
	
	/**
	 * This method is used to provide the all object of details 
	 * @param params
	 */
	public JSONObject getAllEntityDetails(JSONObject params) throws Exception;
	
	
	
	/**
	 * This method is used to assign the objects for the given applications
	 * @param appConfigID
	 * @param profileDatas
	 */
	public boolean assignEntityDetails(Long appConfigID, JSONArray profileDatas) throws Exception;

	/**
	 * Assigns the objects of the request (SELECTED_ENTITY_IDS, or a select-all with its
	 * deselections) to the given application
	 * @param appConfigID
	 * @param requestData
	 */
	public boolean assignEntityDetails(Long appConfigID, JSONObject requestData) throws Exception;
	
	
    /**
     * This method is used to unassign the objects for the given applications
     * @param appConfigID
     * @param profileDatas
     */
	public boolean unassignEntityDetails(Long appConfigID, JSONArray profileDatas) throws Exception;

	/**
	 * Unassigns the objects of the request from the given application
	 * @param appConfigID
	 * @param requestData
	 */
	public boolean unassignEntityDetails(Long appConfigID, JSONObject requestData) throws Exception;
	
	
	/**
	 * This method is used to delete the associate object of entry for the given application
	 * @param appConfigID
	 */
	
	public boolean deleteEntityDetail(Long appConfigID);
	
	/** 
	 * This method is used to get the associated object id for the given application entry
	 * @param appConfigID
	 * @param existingAppConfigIDs 
	 */
	public ArrayList getEntityMappedAppConfigIds(Long appConfigID,ArrayList existingAppConfigIDs);
	
	
	/**
     * This method is used to get the associated object id for the given application entry
     * @param appConfigId
     */
	
	public ArrayList getMappedAppConfigIds(Long appConfigId);
	
	/**
	 * This method is used to setting the additional app attributes to appconfig params
	 */
	public void setAdditionalAppAttributes(Long appConfigId, JSONObject appConfigProps);
    
	/**
     * This method process the scim based user provisioning related operation 
     * @param appConfigID
     * @param profileDatas
     * @param scimOperation
     * @param errorsArray
     */
	
	public void handleUserProvisioning(Long appConfigID, JSONArray profileDatas, Long scimOperation,JSONArray errorsArray);

    /**
     * Returns a boxed Boolean, unlike the primitive boolean of the same-named method in
     * IDMApplicationsInterface. A caller that unboxes the result must guard against null from an
     * implementation. The first argument is the entity id and the second the app config id. The
     * default implementation returns true for every pair, so callers cannot rely on it to restrict
     * access.
     */
    public Boolean isAppAssignedForEntity(Long profileId, Long appConfigId);

    /**
     * The same check for an entity given by its details (for example LOGIN_ID or POLICY_ID).
     */
    public Boolean isAppAssignedForEntity(JSONObject entityDetails, Long appConfigId);

}
