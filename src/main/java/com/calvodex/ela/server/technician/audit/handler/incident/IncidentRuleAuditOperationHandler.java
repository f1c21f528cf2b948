/*
 * Records before-and-after values for the audit log when an incident rule is updated. Before the
 * operation it loads the rule's current details, using the INCIDENT_RULE_ID in the request's
 * INCIDENT_RULE_DATA, and stores them in the audit JSON. After the operation it loads them again
 * and compares the two snapshots field by field. Each changed field adds one change-log entry to
 * an old-values array and one to a new-values array, so the two arrays stay aligned by position.
 * The pre hook must run first, because the post hook does nothing when no old snapshot is stored.
 */
package com.calvodex.ela.server.technician.audit.handler.incident;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentRuleDataProvider;
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentRuleAuditOperationHandler implements OperationAdapter {

	public static final Logger LOGGER = Logger.getLogger(IncidentRuleAuditOperationHandler.class.getName());

	/**
	 * Both hooks act only on this operation name; any other OPERATION_NAME leaves the audit JSON
	 * and the additional params untouched.
	 */
	public static final String AUDIT_UPDATE_INCIDENT_RULE = "AUDIT_UPDATE_INCIDENT_RULE";

	@Override
	public void handlePreOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
		if (AUDIT_UPDATE_INCIDENT_RULE.equals(auditJSON.getString("OPERATION_NAME"))) {
			// The snapshot is kept in the audit JSON so the post hook can read it back after the
			// update. If the lookup returned null, org.json's put stores no key, and the post hook
			// then skips the comparison.
			auditJSON.put("OLD_INCIDENT_RULE_DETAILS", getIncidentRuleDetails(request, response));
		}
	}

	@Override
	public void handlePostOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
		if (AUDIT_UPDATE_INCIDENT_RULE.equals(auditJSON.getString("OPERATION_NAME"))) {
			JSONObject oldIncidentRuleDetails = auditJSON.optJSONObject("OLD_INCIDENT_RULE_DETAILS");
			if (oldIncidentRuleDetails != null) {
				JSONObject newIncidentRuleDetails = getIncidentRuleDetails(request, response);
				JSONArray oldValuesArray = new JSONArray();
				JSONArray newValuesArray = new JSONArray();

				// These two arrays are parallel: the key at index i is read from the details and
				// logged under the label at the same index, so INCIDENT_RULE_NAME is logged as
				// RULE_NAME.
				String[] incidentRuleKeys = new String[] {
					"INCIDENT_RULE_NAME", "INCIDENT_RULE_DESCRIPTION", "THRESHOLD_VALUE", "THRESHOLD_TIME_RANGE"
				};
				String[] incidentRuleIndexKeys = new String[] {
					"RULE_NAME", "DESCRIPTION", "THRESHOLD_VALUE", "THRESHOLD_TIME"
				};

				isFieldsUpdated(oldIncidentRuleDetails, newIncidentRuleDetails, incidentRuleKeys, incidentRuleIndexKeys, oldValuesArray, newValuesArray);

				// Assignee and severity are nested objects, so only their SERVER_VALUE is
				// compared. With no index key given, the field key itself becomes the label.
				isFieldUpdated(oldIncidentRuleDetails, newIncidentRuleDetails, "ASSIGNEE", null, oldValuesArray, newValuesArray, "SERVER_VALUE", Boolean.FALSE, "USER_NAME");

				isFieldUpdated(oldIncidentRuleDetails, newIncidentRuleDetails, "SEVERITY", null, oldValuesArray, newValuesArray, "SERVER_VALUE", Boolean.TRUE, "INCIDENT_SEVERITY");

				// Criteria are compared as whole objects, and a change is logged only as the fixed
				// value UPDATED, not as the old and new criteria.
				if (!JSONUtil.compareJSONObjects(oldIncidentRuleDetails.optJSONObject("RULE_CRITERIA"), newIncidentRuleDetails.getJSONObject("RULE_CRITERIA"))) {
					oldValuesArray.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CRITERIA", "UPDATED", true));
					newValuesArray.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CRITERIA", "UPDATED", true));
				}

				// The params are set only when at least one field changed, so an update with no
				// visible difference adds nothing.
				if (!oldValuesArray.isEmpty() || !newValuesArray.isEmpty()) {
					additionalParams.put("oldvalue", oldValuesArray);
					additionalParams.put("newvalue", newValuesArray);
				}
			}
		}
	}

	private void isFieldsUpdated(JSONObject oldIncidentRuleDetails, JSONObject newIncidentRuleDetails, String[] incidentRuleKeys, String[] incidentRuleIndexKeys, JSONArray oldValuesArray, JSONArray newValuesArray) {
		for (int i = 0; i < incidentRuleKeys.length; i++) {
			isFieldUpdated(oldIncidentRuleDetails, newIncidentRuleDetails, incidentRuleKeys[i], incidentRuleIndexKeys[i], oldValuesArray, newValuesArray, null, Boolean.FALSE, null);
		}
	}

	/**
	 * Compares one field and, on a change, appends matching entries to both arrays. With nestedKey
	 * set, the value under nestedKey inside the field's object is compared. An object that is
	 * present only in the new details counts as added, with an empty old value, while one that is
	 * missing from the new details is not logged. Without nestedKey, a value that was absent
	 * before counts as added only when the new value is non-empty.
	 */
	private void isFieldUpdated(JSONObject oldIncidentRuleDetails, JSONObject newIncidentRuleDetails, String incidentRuleKey, String incidentRuleIndexKey, JSONArray oldValuesArray, JSONArray newValuesArray, String nestedKey, Boolean isTranslationNeeded, String transformer) {
		Boolean isUpdated = Boolean.FALSE;
		Object oldValue = null;
		Object newValue = null;

		if (nestedKey != null) {
			JSONObject oldIncidentRuleObject = oldIncidentRuleDetails.optJSONObject(incidentRuleKey);
			JSONObject newIncidentRuleObject = newIncidentRuleDetails.optJSONObject(incidentRuleKey);

			if (oldIncidentRuleObject != null && newIncidentRuleObject != null) {
				oldValue = oldIncidentRuleObject.opt(nestedKey);
				newValue = newIncidentRuleObject.opt(nestedKey);
				isUpdated = !oldValue.equals(newValue);
			}
			else if (oldIncidentRuleObject == null && newIncidentRuleObject != null) { //when the nested object is added
				isUpdated = Boolean.TRUE;
				oldValue = "";
				newValue = newIncidentRuleObject.opt(nestedKey);
			}
		}
		else {
			oldValue = oldIncidentRuleDetails.opt(incidentRuleKey);
			newValue = newIncidentRuleDetails.opt(incidentRuleKey);

			if (oldIncidentRuleDetails.opt(incidentRuleKey) != null) {
				isUpdated = !oldValue.equals(newValue);
			}
			else {	//when value is added
				Object object = newIncidentRuleDetails.opt(incidentRuleKey);
				isUpdated = object != null && !object.toString().isEmpty();
				if (isUpdated) {
					oldValue = "";
				}
			}
		}
		if (isUpdated) {
			String indexKey = incidentRuleKey;
			if (incidentRuleIndexKey != null && !incidentRuleIndexKey.isEmpty()) {
				indexKey = incidentRuleIndexKey;
			}
			oldValuesArray.put(ELATechnicianAuditUtil.getChangeLogAuditObject(indexKey, oldValue, isTranslationNeeded, transformer));
			newValuesArray.put(ELATechnicianAuditUtil.getChangeLogAuditObject(indexKey, newValue, isTranslationNeeded, transformer));
		}
	}

	/**
	 * Loads the rule's details for the requesting user with that user's resource bundle; any
	 * exception is logged and null is returned.
	 */
	private JSONObject getIncidentRuleDetails(HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		// The id is 0 when the request carries no INCIDENT_RULE_ID.
		Long incidentRuleId = ((Integer)getRequestParam(requestHandler, "INCIDENT_RULE_ID", 0)).longValue();
		JSONObject incidentRuleData = null;
		try{
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getUserID());
			incidentRuleData = IncidentRuleDataProvider.getIncidentRuleDetails(requestHandler.getUserID(), incidentRuleId, resourceBundle);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting resource bundle", e);
		}
	return incidentRuleData;
}

/**
 * Parses the request parameter named request as JSON and reads param from its INCIDENT_RULE_DATA
 * object. It returns defaultValue when that object or the key is absent.
 */
private Object getRequestParam(ClientRequestHandler requestHandler, String param, Object defaultValue) {
	JSONObject requestObject = new JSONObject(requestHandler.getRequestParameter("request"));
	JSONObject incidentRuleData = requestObject.optJSONObject("INCIDENT_RULE_DATA");
	Object value = incidentRuleData != null ? incidentRuleData.opt(param) : null;
	return value != null ? value : defaultValue;
}
}
