/*
 * A placeholder entity implementation that holds no state and looks nothing up. Counts are 0,
 * detail lookups return an empty object or null, assign, unassign and delete return false, both
 * assignment checks return true, mapped-id lookups return new empty lists, and the two hooks do
 * nothing. The array overloads of assign and unassign put the ids under SELECTED_ENTITY_IDS in a
 * new request object and call the object overload, so both forms return false.
 */
package com.calvodex.idmf.fw.iamapps.server.impl;

import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMDefaultApplicationEntityImpl implements IDMAppEntityInterface {

    @Override
    public int getAssignedEntityCount(Long configId) {
        return 0;
    }

    @Override
    public JSONObject getAssignedEntityDetails(Long configId, JSONObject requestData) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject getUnassignedEntityDetails(Long configId, JSONObject requestData) throws Exception {
        // This returns null rather than the empty object that the assigned lookup gives, so a
        // caller that reads keys from the result without a null check would throw.
        return null;
    }

    @Override
    public JSONObject getAllEntityDetails(JSONObject requestData) throws Exception {
        return null;
    }

    /**
     * Hands the ids on to the request form, as SELECTED_ENTITY_IDS.
     */
    @Override
    public boolean assignEntityDetails(Long configId, JSONArray selPolicies) throws Exception {
        return assignEntityDetails(configId, new JSONObject().put("SELECTED_ENTITY_IDS", selPolicies));
    }

    @Override
    public boolean assignEntityDetails(Long configId, JSONObject requestData) throws Exception {
        return false;
    }

    @Override
    public boolean unassignEntityDetails(Long configId, JSONArray selPolicies) throws Exception {
        // The array is wrapped the same way as in the assign overload, and the object form then
        // returns false.
        return unassignEntityDetails(configId, new JSONObject().put("SELECTED_ENTITY_IDS", selPolicies));
    }

    @Override
    public boolean unassignEntityDetails(Long configId, JSONObject requestData) throws Exception {
        return false;
    }

    @Override
    public boolean deleteEntityDetail(Long configId) {
        return false;
    }

    @Override
    public Boolean isAppAssignedForEntity(Long entityId, Long appConfigId){
        return true;
    }

    @Override
    public Boolean isAppAssignedForEntity(JSONObject entityDetails, Long appConfigId){
        // Like the id form, every entity counts as assigned.
        return true;
    }

    /**
     * This is not declared on IDMAppEntityInterface, so callers reach it only through this class
     * type.
     */
    public JSONObject getSummaryViewData(JSONObject requestData) throws Exception {
        return new JSONObject();
    }


    @Override
    public ArrayList getEntityMappedAppConfigIds(Long entityID, ArrayList appConfigIds) {
        return new ArrayList();
    }

    @Override
    public ArrayList getMappedAppConfigIds(Long entityID) {
        return new ArrayList();
    }
    @Override
    public void setAdditionalAppAttributes(Long configID, JSONObject appConfigProps) {

    }

    @Override
    public void handleUserProvisioning(Long configID, JSONArray selEntities,Long scimOperation,JSONArray errorsArray) {
    }

}
