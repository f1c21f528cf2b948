/*
 * Backs the workflow configuration page: it reads provider actions, saved workflow configurations
 * and workflow AD questions from WorkflowConfigHandler, and saves question edits and per-provider
 * policy configurations, writing each answer as JSON through CommonUtil.setResponseJSON.
 * updateWorkFlowConfig is the core path. It parses PROVIDER_OBJECT and checks the caller's
 * privilege over every policy named in it. Then, for each provider, it clears the configurations
 * of policies whose domain the provider has not configured, saves, and sets a success, partial or
 * failure status. On any exception it clears the current provider's policy configurations, saves
 * that, and reports an error key; the response then always carries the provider list and freshly
 * read configurations.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowConfigServlet implements WFConstants {
	private static Logger logger = Logger.getLogger(WorkFlowConfigServlet.class.getName());
	/**
	 * Volatile for the double-checked locking in getInstance; the instance itself carries no
	 * state.
	 */
	private static volatile WorkFlowConfigServlet instance = null;

	public static WorkFlowConfigServlet getInstance() {
		if (instance == null) {
			synchronized (WorkFlowConfigServlet.class) {
				if (instance == null) {
					instance = new WorkFlowConfigServlet();
				}
			}
		}

		return instance;
	}

	public void getWorkFlowConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject responseObj = new JSONObject();
		JSONObject workflowProviders = WorkflowConfigHandler.getAllProviderActions();
		JSONObject workflowConfigs = WorkflowConfigHandler.getWorkflowConfiguration();
		responseObj.put("workflowProviders", workflowProviders);
		responseObj.put("workflowConfigs", workflowConfigs);
		String mailServer = ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER");
		// True only for a non-null, non-empty MAIL_SERVER value.
		responseObj.put("IS_MAIL_SERVER_CONFIGURED", (mailServer != null && !"".equals(mailServer)));
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void getWorkFlowQuestions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		responseObj.put("ALL_USER_LDAP_ATTRIBUTES", WorkflowConfigHandler.getAllUserLDAPAttribute());
		responseObj.put("WF_QUESTION_DETAILS", ADQuestionsHandler.getWorkFlowADQuestions());

		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void updateWorkFlowQuestions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		String delQId = request.getParameter("DELETED_QID");
		String modQList = request.getParameter("MODIFIED_QLIST");
		// Only DELETED_QID is URI-decoded before parsing; MODIFIED_QLIST is parsed as sent.
		JSONArray deletedQIds = new JSONArray(StringUtil.decodeURIComponent(delQId));
		JSONArray modifiedQList = new JSONArray(modQList);
		boolean status = WorkflowConfigHandler.saveWFQuestionConfig(deletedQIds, modifiedQList);
		if (status) {
			responseObj.put("sSTATUS", "adssp.config.workflow.ad_questions.saved_successfully");
		} else {
			responseObj.put("eSTATUS", "adssp.mfa.adsqa_failed_to_save");
		}

		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void updateWorkFlowConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject responseObj = new JSONObject();
		JSONObject requestObject = new JSONObject();
		com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// Fetched before the update and reused both to find each provider's class and in the final
		// response.
		JSONObject workflowProviders = WorkflowConfigHandler.getAllProviderActions();

		String providerId = null;
		JSONObject providerObject = null;

		try {
			// Boolean.valueOf is true only for "true" in any letter case, so an absent parameter
			// means false.
			Boolean isAllActionSatisified = Boolean.valueOf(request.getParameter("ALL_ACTION_SATISFIED"));
			Boolean isWorkflowEnabled = Boolean.valueOf(request.getParameter("IS_WORKFLOW_ENABLED"));
			providerObject = new JSONObject(requestObject.optString("PROVIDER_OBJECT")); // provider id mapped to its policies

			// Collected across all providers before anything is saved, so one unauthorised policy
			// stops the whole update. A policy without policyId counts as 0.
			ArrayList<Long> policyIds = new ArrayList<Long>();
			for (String providerid : providerObject.keySet()) {
				JSONArray policiesArray = providerObject.getJSONObject(providerid).getJSONArray("policies");
				for (int i = 0; i < policiesArray.length(); i++) {
					policyIds.add(Long.valueOf(policiesArray.getJSONObject(i).optLong("policyId")));
				}
			}

			// The thrown message is a resource key, not JSON, so the catch below falls back to
			// errorHandler with that key.
			if (!PrivilegeAuthorizer.isAuthorizedForPolicy(policyIds.toArray(new Long[policyIds.size()]))) {
				throw new Exception("adssp.login.permission_denied_contact_admin");
			}

			Iterator it = providerObject.keys();
			while (it.hasNext()) {
				providerId = (String) it.next();
				JSONObject obj = providerObject.getJSONObject(providerId);
				JSONArray providerArray = obj.getJSONArray("policies"); // policies configured under the given provider
				JSONObject providerObj = workflowProviders.getJSONObject(providerId);
				String providerClass = providerObj.optString("providerClass", null);
				// The provider implementation is built by reflection from providerClass in the
				// provider list. A provider id missing from that list throws here and goes to the
				// catch.
				WFProviderInterface workflowProvider = (WFProviderInterface) (Class.forName(providerClass).newInstance());
				JSONArray objectArray = null;
				int totalCount = 0;
				JSONArray exceptionArray = new JSONArray();

				for (int i = 0; i < providerArray.length(); i++) { // check each policy's domain against the provider's configured domains
					JSONObject policies = providerArray.getJSONObject(i);
					Long policyId = policies.getLong("policyId");
					String policyName = policies.optString("policyName", null);
					JSONArray configs = policies.getJSONArray("configurations");
					// Policies with no configurations are neither counted nor checked against
					// domains.
					if (configs.length() != 0) {
						totalCount++;
						// Configured domains are fetched at most once per provider, and only when
						// some policy needs them.
						if (objectArray == null) {
							objectArray = workflowProvider.getConfiguredDomains();
						}

						JSONObject domainNames = new JSONObject(APCUtil.getDomainName(policyId));
						Boolean isPresent = false;// this will check whether the domain is configured for the given provider
						for (int j = 0; j < objectArray.length(); j++) {
							// A case-insensitive match on either the DNS or the flat domain name
							// keeps the policy's configurations.
							if (objectArray.getString(j).equalsIgnoreCase(domainNames.optString("DOMAIN_DNS_NAME", null)) || objectArray.getString(j).equalsIgnoreCase(domainNames.optString("DOMAIN_FLAT_NAME", null))) {
								isPresent = true;
							}
						}

						// Unmatched policies are saved with empty configurations and reported with
						// a localised message whose %27 escapes are turned back into apostrophes.
						if (!isPresent) {
							JSONObject policyObj = providerArray.getJSONObject(i);
							policyObj.put("configurations", new JSONArray());
							providerArray.put(i, policyObj);
							JSONObject exepResult = new JSONObject();
							exepResult.put("POLICY_ID", policyId);
							exepResult.put("POLICY_NAME", policyName);
							String exceptionMsg = MessageFormat.format(rb.getString("adssp.config.admin_tools.helpdesk.domain_not_found_txt"), domainNames.optString("DOMAIN_NAME", null));
							exepResult.put("EXCEPTION", exceptionMsg.replaceAll("%27", "'"));
							exceptionArray.put(exepResult);
						}
					}
				}

				obj.put("policies", providerArray);
				providerObject.put(providerId, obj);
				// The whole providerObject is saved on each pass, including providers already
				// handled.
				WorkflowConfigHandler.updateWorkflowConfiguration(providerObject);
				// Example with three configured policies and no domain misses: success needs the
				// workflow disabled or all actions satisfied. One miss gives partial (1 of 3), and
				// three misses give failure (3 of 3). With no misses but an enabled workflow whose
				// actions are not all satisfied, zero counted policies gives failure and two give
				// partial. Keys from earlier providers are not removed, so one response can carry
				// several of sSTATUS, wSTATUS and eSTATUS.
				if (exceptionArray.length() == 0 && (!isWorkflowEnabled || (isAllActionSatisified && isWorkflowEnabled))) {
					responseObj.put("sSTATUS", "adssp.config.admin_tools.helpdesk.successfully_updated");
				} else {
					if ((totalCount == exceptionArray.length())) {
						responseObj.put("eSTATUS", "adssp.config.admin_tools.helpdesk.update_failed");
						if (exceptionArray.length() > 0) {
							responseObj.put("EXCEPTION_STATUS", exceptionArray);
						}
					} else {
						responseObj.put("wSTATUS", "adssp.config.admin_tools.helpdesk.partially_updated");
						if (exceptionArray.length() > 0) {
							responseObj.put("EXCEPTION_STATUS", exceptionArray);
						}
					}
				}
			}
		} catch (Exception e) {

			try {
				// A message that is JSON may carry an ERROR_CODE; without one, the generic
				// update-failed key is used.
				JSONObject errObj = new JSONObject(e.getMessage());
				String err = errObj.has("ERROR_CODE") ? errObj.optString("ERROR_CODE", null) : "adssp.config.admin_tools.helpdesk.update_failed";
				JSONObject obj = providerObject.getJSONObject(providerId);
				JSONArray providerArray = obj.getJSONArray("policies");

				// Every policy of the provider being handled when the failure hit loses its
				// configurations before saving, so no partly checked set is kept.
				for (int i = 0; i < providerArray.length(); i++) {
					JSONObject policyObj = providerArray.getJSONObject(i);
					policyObj.getLong("policyId");
					policyObj.put("configurations", new JSONArray());
					providerArray.put(i, policyObj);
				}

				obj.put("policies", providerArray);
				providerObject.put(providerId, obj);
				WorkflowConfigHandler.updateWorkflowConfiguration(providerObject);
				responseObj.put("eSTATUS", WorkflowConfigHandler.errorHandler(err));
			} catch (Exception ex) {
				// Reached when the message is not JSON or the cleanup itself fails, for example
				// when the failure came before any provider was reached.
				responseObj.put("eSTATUS", WorkflowConfigHandler.errorHandler(e.getMessage()));
			}
			e.printStackTrace();
		}

		// Read again after the update so the client sees what was actually saved.
		JSONObject workflowConfigs = WorkflowConfigHandler.getWorkflowConfiguration();
		responseObj.put("workflowProviders", workflowProviders);
		responseObj.put("workflowConfigs", workflowConfigs);
		String mailServer = ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER");
		responseObj.put("IS_MAIL_SERVER_CONFIGURED", (mailServer != null && !"".equals(mailServer)));
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

}
