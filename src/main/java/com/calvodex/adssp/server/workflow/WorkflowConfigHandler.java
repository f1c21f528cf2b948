package com.calvodex.adssp.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.adssp.server.api.ADSSPAPIErrorHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The help desk workflow configuration: which provider (a help desk product, SSPWFProviders)
 * approves which request action (SSPWFRequestActions) through which class
 * (SSPWFProviderVsActions), and for which policy (SSPWFConfiguration: POLICY_ID,
 * WF_PROVIDER_ACTION_ID). A policy has workflow for an action exactly when a configuration row
 * links them.
 */
public class WorkflowConfigHandler implements WFConstants
{
	private static final Logger LOGGER = Logger.getLogger(WorkflowConfigHandler.class.getName());

	public static final String SELF_UPDATE_ACTION = "adssp.config.admin_tools.helpdesk.action_self_update";

	private static final String PROVIDERS = "SSPWFProviders";
	private static final String ACTIONS = "SSPWFRequestActions";
	private static final String PROVIDER_ACTIONS = "SSPWFProviderVsActions";
	private static final String CONFIGURATION = "SSPWFConfiguration";
	private static final String QUESTIONS_MAP = "SSPWorkFlowADQuestionsMap";

	/**
	 * Every action of every provider, keyed by provider id: providerId, providerName, productName,
	 * providerClass and actions (action name to providerActionId and providerActionClass).
	 */
	public static JSONObject getAllProviderActions() throws Exception
	{
		JSONObject providers = new JSONObject();
		for (JSONObject providerAction : getProviderActions()) {
			String providerId = String.valueOf(providerAction.get("providerId"));
			JSONObject provider = providers.optJSONObject(providerId);
			if (provider == null) {
				provider = new JSONObject();
				provider.put("providerId", providerAction.get("providerId"));
				provider.put("providerName", providerAction.opt("providerName"));
				provider.put("productName", providerAction.opt("productName"));
				provider.put("providerClass", providerAction.opt("providerClass"));
				provider.put("actions", new JSONObject());
				providers.put(providerId, provider);
			}
			JSONObject action = new JSONObject();
			action.put("providerActionId", providerAction.get("providerActionId"));
			action.put("providerActionClass", providerAction.opt("providerActionClass"));
			provider.getJSONObject("actions").put(providerAction.getString("actionName"), action);
		}
		return providers;
	}

	/**
	 * The configuration of all policies, in the form updateWorkflowConfiguration takes it: by
	 * provider id, the policies (policyId, policyName) with their configurations (the configured
	 * actions: providerActionId, actionName).
	 */
	public static JSONObject getWorkflowConfiguration() throws Exception
	{
		JSONObject result = new JSONObject();
		for (JSONObject configuration : getConfigurations(null, null)) {
			String providerId = String.valueOf(configuration.get("providerId"));
			JSONObject provider = result.optJSONObject(providerId);
			if (provider == null) {
				provider = new JSONObject().put("policies", new JSONArray());
				result.put(providerId, provider);
			}
			JSONArray policies = provider.getJSONArray("policies");
			JSONObject policy = null;
			for (int i = 0; i < policies.length(); i++) {
				if (policies.getJSONObject(i).getLong("policyId") == configuration.getLong("policyId")) {
					policy = policies.getJSONObject(i);
				}
			}
			if (policy == null) {
				policy = new JSONObject();
				policy.put("policyId", configuration.getLong("policyId"));
				policy.put("policyName", PolicyHandler.getPolicyName(configuration.getLong("policyId")));
				policy.put("configurations", new JSONArray());
				policies.put(policy);
			}
			JSONObject action = new JSONObject();
			action.put("providerActionId", configuration.get("providerActionId"));
			action.put("actionName", configuration.get("actionName"));
			policy.getJSONArray("configurations").put(action);
		}
		return result;
	}

	public static JSONObject getWorkflowConfiguration(Long policyId)
	{
		return getWorkflowConfiguration(policyId, null);
	}

	/**
	 * The provider actions configured for the policy and action (any action when null) as
	 * configurations, each with providerId, providerClass, providerActionId, providerActionClass
	 * and actionName; an empty object when none is configured.
	 */
	public static JSONObject getWorkflowConfiguration(Long policyId, String actionName)
	{
		JSONObject result = new JSONObject();
		try {
			List<JSONObject> configurations = getConfigurations(policyId, actionName);
			if (!configurations.isEmpty()) {
				result.put("configurations", new JSONArray(configurations));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Workflow configuration of policy " + policyId + " not read", e);
		}
		return result;
	}

	/** True when the policy (any policy when null) has workflow for some action. */
	public static boolean isWorkflowConfigured(Long policyId)
	{
		return isWorkflowConfigured(policyId, null);
	}

	/** True when the policy (any policy when null) has workflow for the action (any action when null). */
	public static boolean isWorkflowConfigured(Long policyId, String actionName)
	{
		return getWorkflowConfiguration(policyId, actionName).has("configurations");
	}

	/** True when the policy's self updates go to a help desk for approval. */
	public static boolean isSUWorkflowEnabled(Long policyId)
	{
		return isWorkflowConfigured(policyId, SELF_UPDATE_ACTION);
	}

	/**
	 * Replaces the configuration of each policy given under each provider: the actions listed in
	 * its configurations (providerActionId) are configured, the provider's other actions no
	 * longer are.
	 */
	public static void updateWorkflowConfiguration(JSONObject providerObject) throws Exception
	{
		for (String providerId : providerObject.keySet()) {
			List<Long> providerActionIds = new ArrayList<Long>();
			for (JSONObject providerAction : getProviderActions()) {
				if (providerId.equals(String.valueOf(providerAction.get("providerId")))) {
					providerActionIds.add(providerAction.getLong("providerActionId"));
				}
			}
			JSONArray policies = providerObject.getJSONObject(providerId).getJSONArray("policies");
			for (int i = 0; i < policies.length(); i++) {
				JSONObject policy = policies.getJSONObject(i);
				Long policyId = policy.getLong("policyId");
				if (!providerActionIds.isEmpty()) {
					Criteria criteria = new Criteria(Column.getColumn(CONFIGURATION, "POLICY_ID"), policyId, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn(CONFIGURATION, "WF_PROVIDER_ACTION_ID"), providerActionIds.toArray(), QueryConstants.IN));
					CommonUtil.getPersistence().delete(criteria);
				}
				JSONArray configurations = policy.optJSONArray("configurations");
				if (configurations == null || configurations.length() == 0) {
					continue;
				}
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				List<Long> added = new ArrayList<Long>();
				for (int j = 0; j < configurations.length(); j++) {
					Long providerActionId = configurations.getJSONObject(j).getLong("providerActionId");
					if (!providerActionIds.contains(providerActionId)) {
						throw new Exception(new JSONObject().put("ERROR_CODE", "adssp.config.admin_tools.helpdesk.update_failed").toString());
					}
					if (!added.contains(providerActionId)) {
						added.add(providerActionId);
						Row row = new Row(CONFIGURATION);
						row.set("POLICY_ID", policyId);
						row.set("WF_PROVIDER_ACTION_ID", providerActionId);
						dataObject.addRow(row);
					}
				}
				CommonUtil.getPersistence().add(dataObject);
			}
		}
	}

	/** Removes the workflow of every policy, e.g. when the help desk product is no longer integrated. */
	public static void removeWorkflowConfigurations() throws Exception
	{
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(CONFIGURATION, "POLICY_ID"), null, QueryConstants.NOT_EQUAL));
	}

	/** The row of the provider action (WF_PROVIDER_ACTION_ID, WF_PROVIDER_ID, WF_ACTION_ID, WF_PROVIDER_ACTION_CLASS); null when none. */
	public static JSONObject getProviderActionDetails(String providerActionId)
	{
		try {
			if (providerActionId == null) {
				return null;
			}
			DataObject dataObject = CommonUtil.getPersistence().get(PROVIDER_ACTIONS,
					new Criteria(Column.getColumn(PROVIDER_ACTIONS, "WF_PROVIDER_ACTION_ID"), Long.valueOf(providerActionId), QueryConstants.EQUAL));
			return dataObject.isEmpty() ? null : toJSON(dataObject.getFirstRow(PROVIDER_ACTIONS));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Provider action " + providerActionId + " not read", e);
			return null;
		}
	}

	/**
	 * The provider of the provider action: its row, with the connection settings of its product
	 * (HOST, PORT, PROTOCOL); null when none.
	 */
	public static JSONObject getProviderDetail(String providerActionId)
	{
		try {
			JSONObject providerAction = getProviderActionDetails(providerActionId);
			if (providerAction == null) {
				return null;
			}
			DataObject dataObject = CommonUtil.getPersistence().get(PROVIDERS,
					new Criteria(Column.getColumn(PROVIDERS, "WF_PROVIDER_ID"), providerAction.get("WF_PROVIDER_ID"), QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return null;
			}
			JSONObject provider = toJSON(dataObject.getFirstRow(PROVIDERS));
			JSONObject productSettings = JumpToHandler.getProductSettings(provider.optString("PRODUCT_NAME", null));
			for (String productId : productSettings.keySet()) {
				JSONObject settings = productSettings.getJSONObject(productId);
				for (String key : settings.keySet()) {
					if (!provider.has(key)) {
						provider.put(key, settings.get(key));
					}
				}
			}
			return provider;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Provider of action " + providerActionId + " not read", e);
			return null;
		}
	}

	/** The id of the provider's action with the name; null when the provider has no such action. */
	public static Long getProviderActionId(Long providerId, String actionName) throws Exception
	{
		for (JSONObject providerAction : getProviderActions()) {
			if (providerId != null && providerId.longValue() == providerAction.getLong("providerId") && providerAction.getString("actionName").equals(actionName)) {
				return providerAction.getLong("providerActionId");
			}
		}
		return null;
	}

	/** The message key for a failure: an error code of the provider is looked up, a key is kept. */
	public static String errorHandler(String error)
	{
		if (error == null || error.trim().isEmpty()) {
			return "adssp.config.admin_tools.helpdesk.update_failed";
		}
		if (error.matches("\\d+")) {
			return new ADSSPAPIErrorHandler().getErrorProperties(error).getProperty("STATUS_MESSAGE");
		}
		return error;
	}

	/** The LDAP names of all user attributes, which questions of the workflow may be answered from. */
	public static List getAllUserLDAPAttribute()
	{
		return ADQuestionsAuthenticator.getAllUserAttributes();
	}

	/**
	 * Saves the questions that users answer from their directory attributes before a workflow
	 * request is raised: each modified question (QID, absent for a new one; QTEXT;
	 * ATTRIB_LDAP_NAME; IS_SELECTED) is added or updated and selected or not for the workflow,
	 * then the deleted ones are removed. False when any of it fails.
	 */
	public static boolean saveWFQuestionConfig(JSONArray deletedQIds, JSONArray modifiedQList)
	{
		try {
			for (int i = 0; i < modifiedQList.length(); i++) {
				JSONObject question = modifiedQList.getJSONObject(i);
				String qId = question.optString("QID", null);
				String qText = question.optString("QTEXT", null);
				String ldapName = question.optString("ATTRIB_LDAP_NAME", null);
				if (qText != null || ldapName != null) {
					qId = ADQuestionsAuthenticator.updateADQuestion(qId, qText, ldapName).optString("QUESTION_ID", null);
				}
				if (qId != null && question.has("IS_SELECTED")) {
					boolean selected = question.optBoolean("IS_SELECTED");
					boolean wasSelected = !CommonUtil.getPersistence().get(QUESTIONS_MAP,
							new Criteria(Column.getColumn(QUESTIONS_MAP, "QUESTION_ID"), Long.valueOf(qId), QueryConstants.EQUAL)).isEmpty();
					if (selected != wasSelected) {
						ADQuestionsAuthenticator.selectWorkFlowADQuestion(qId, String.valueOf(selected));
					}
				}
			}
			for (int i = 0; i < deletedQIds.length(); i++) {
				ADQuestionsAuthenticator.deleteADQuestion(String.valueOf(deletedQIds.get(i)));
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Workflow questions not saved", e);
			return false;
		}
	}

	/** The configured actions of the policy (all policies when null) for the action (all when null). */
	private static List<JSONObject> getConfigurations(Long policyId, String actionName) throws Exception
	{
		Criteria criteria = policyId == null ? null : new Criteria(Column.getColumn(CONFIGURATION, "POLICY_ID"), policyId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(CONFIGURATION, criteria);
		List<JSONObject> providerActions = getProviderActions();
		List<JSONObject> configurations = new ArrayList<JSONObject>();
		Iterator rows = dataObject.getRows(CONFIGURATION);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			for (JSONObject providerAction : providerActions) {
				if (((Number) row.get("WF_PROVIDER_ACTION_ID")).longValue() == providerAction.getLong("providerActionId")
						&& (actionName == null || actionName.equals(providerAction.getString("actionName")))) {
					JSONObject configuration = new JSONObject(providerAction.toString());
					configuration.put("policyId", row.get("POLICY_ID"));
					configurations.add(configuration);
				}
			}
		}
		return configurations;
	}

	/** Each provider action joined with its provider and its action name. */
	private static List<JSONObject> getProviderActions() throws Exception
	{
		DataObject providers = CommonUtil.getPersistence().get(PROVIDERS, (Criteria) null);
		DataObject actions = CommonUtil.getPersistence().get(ACTIONS, (Criteria) null);
		DataObject providerActions = CommonUtil.getPersistence().get(PROVIDER_ACTIONS, (Criteria) null);
		List<JSONObject> result = new ArrayList<JSONObject>();
		Iterator rows = providerActions.getRows(PROVIDER_ACTIONS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Row provider = providers.getRow(PROVIDERS, new Criteria(Column.getColumn(PROVIDERS, "WF_PROVIDER_ID"), row.get("WF_PROVIDER_ID"), QueryConstants.EQUAL));
			Row action = actions.getRow(ACTIONS, new Criteria(Column.getColumn(ACTIONS, "WF_ACTION_ID"), row.get("WF_ACTION_ID"), QueryConstants.EQUAL));
			if (provider == null || action == null) {
				continue;
			}
			JSONObject providerAction = new JSONObject();
			providerAction.put("providerId", provider.get("WF_PROVIDER_ID"));
			providerAction.put("providerName", provider.get("PROVIDER_NAME"));
			providerAction.put("productName", provider.get("PRODUCT_NAME"));
			providerAction.put("providerClass", provider.get("PROVIDER_CLASS"));
			providerAction.put("providerActionId", row.get("WF_PROVIDER_ACTION_ID"));
			providerAction.put("providerActionClass", row.get("WF_PROVIDER_ACTION_CLASS"));
			providerAction.put("actionId", action.get("WF_ACTION_ID"));
			providerAction.put("actionName", action.get("WF_ACTION_NAME"));
			result.add(providerAction);
		}
		return result;
	}

	private static JSONObject toJSON(Row row)
	{
		JSONObject json = new JSONObject();
		for (Object column : row.getColumns()) {
			json.put((String) column, row.get((String) column));
		}
		return json;
	}
}
