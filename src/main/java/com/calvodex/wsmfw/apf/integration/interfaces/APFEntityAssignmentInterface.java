package com.calvodex.wsmfw.apf.integration.interfaces;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Assignment of one kind of entity (users, groups, ...) to application configurations. Detail
 * methods answer with a JSON:API body holding data and meta.
 */
public interface APFEntityAssignmentInterface {

	JSONObject getAssignedEntityDetails(Long appConfigId, JSONObject request) throws Exception;

	JSONObject getUnassignedEntityDetails(Long appConfigId, JSONObject request) throws Exception;

	JSONObject getAllEntityDetails(JSONObject request) throws Exception;

	long getAssignedEntityCount(long appConfigId) throws Exception;

	ArrayList getMappedAppConfigIds(Long entityId) throws Exception;
}
