package com.calvodex.dsp.framework.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotification;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotification.DspPolicyNotificationStatus;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotificationEnum.PolicyAffirmationEnums;
import com.calvodex.dsp.framework.policy.notification.DspPolicyNotificationEnum.PolicyNotificationEnums;
import com.calvodex.dsp.framework.policy.objects.DspPolicy;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyManager {

	private static Logger logger = Logger.getLogger(DspPolicyManager.class.getName());

	/**
	 * Maps each profile mapped to the policy to its IS_DEFAULT flag. The map is empty when nothing
	 * is mapped. IS_DEFAULT must be non-null, or unboxing fails. If a profile id repeats, the
	 * later row wins.
	 */
	public static HashMap<Long, Boolean> getMappedProfileIdMap(Long policy_id) throws DataAccessException {
		HashMap<Long, Boolean> profileConfiguration = new HashMap<Long, Boolean>();

		Criteria mapCriteria = new Criteria(Column.getColumn("DspPolicyToProfileMapping", "POLICY_ID"), policy_id, QueryConstants.EQUAL);
		DataObject dataObjectMap = CommonUtil.getPersistence().get("DspPolicyToProfileMapping", mapCriteria);
		Stream<Row> rowStream = dataObjectMap.getRowsAsStream("DspPolicyToProfileMapping");

		rowStream.forEachOrdered(row -> {
			Long profileId = (Long) row.get("PROFILE_ID");
			boolean isDefault = (Boolean) row.get("IS_DEFAULT");
			profileConfiguration.put(profileId, isDefault);
		});

		return profileConfiguration;
	}

	/**
	 * 
	 * @param requestJson Input JSON
	 * @throws Exception
	 */
	public static void savePolicyConfiguration(JSONObject requestJson) throws Exception {

		// requestJson must hold a "policyConfig" object and a "policy_id". The keys are lower
		// case: "POLICY_ID".toLowerCase() is "policy_id".
		JSONObject policyConfig =  (JSONObject) requestJson.get("policyConfig");
		DspPolicy policy;

		if(isNewPolicy(requestJson)) {
			policy = DspPolicy.newPolicy();
		}
		else {
			// The id must arrive as a string, either "new" or a decimal number such as "42". A
			// JSON number fails the String cast.
			Long policy_id = Long.parseLong((String)requestJson.get("POLICY_ID".toLowerCase()));
			policy = DspPolicy.getFromDB(policy_id);
		}
		// Default policies are refused before any field is read or changed, so nothing is saved
		// for them.
		if(policy.isDefault()) {
			throw new Exception(I18NUtils.getInstance().getString("dsp.admin.config.policy.default_policy_cannot_be_changed"));
		}
		String policyName        = (String) policyConfig.get("POLICY_NAME".toLowerCase());
		String policyDescription = (String) policyConfig.get("POLICY_DESCRIPTION".toLowerCase());
		
		// An absent list is handled exactly like an empty one. Duplicate ids collapse into a
		// single entry in the set.
		JSONArray configuredProfileJson = policyConfig.has("configured_profiles")? policyConfig.getJSONArray("configured_profiles") : new JSONArray();

		Set<Long> configuredProfiles = new HashSet<>();

		for(int i=0;i<configuredProfileJson.length();i++) {
			configuredProfiles.add(configuredProfileJson.getLong(i));
		}

		policy.setPolicyName(policyName);
		policy.setPolicyDescription(policyDescription);
		policy.setPolicyToProfileMap(configuredProfiles);

		policy.save();
	}

	/**
	 * True when DspWgServerConfig has at least one row.
	 */
	public static boolean isGatewayServerConfigured() throws DataAccessException {

		return CommonDBUtils.optDataFirstRow("DspWgServerConfig", null)!=null;
	}

	/**
	 * A missing "policy_id" makes get() throw JSONException. A numeric value never equals "new".
	 */
	public static boolean isNewPolicy(JSONObject requestJson) {
		return (requestJson.get("POLICY_ID".toLowerCase()).equals("new"));
	}

	/**
	 * 	Enables or disables a given list of policy based on the given boolean flag.Calls all the modules to notify
	 *  on policy state change. Modules may perform some activity according to notification.
	 * @param policyIdJsonArray list of policy id to be enabled or disabled
	 * @param enable to be enabled or disabled. true for enable
	 * @throws Exception
	 */
	public static void enableOrDisablePolicies(JSONArray policyIdJsonArray, Boolean enable) throws Exception {

		// Each policy is changed and stored one at a time. A failure part way through leaves the
		// earlier policies changed and sends no notification.
		ArrayList<Long> policyIdArray = new ArrayList<>();
		for(Object policy_id : policyIdJsonArray) {
			DspPolicy policy = DspPolicy.getFromDB(Long.parseLong(policy_id.toString()));
			policy.enableOrDisablePolicy(enable);
		}

		PolicyNotificationEnums enableOrDisable = enable ? PolicyNotificationEnums.POLICY_ENABLED : PolicyNotificationEnums.POLICY_DISABLED;

		// Ids are parsed through toString(), so both 12 and "12" are accepted.
		policyIdJsonArray.forEach(id -> policyIdArray.add(Long.parseLong(id.toString())));

		// Modules are told only after every policy has been changed.
		DspPolicyNotification.getInstance().notifyModules(enableOrDisable, policyIdArray);
	}

	/**
	 * 	Deletes a given list of policy, if no default policy is within the given list. After deleting policy,
	 *  notifies all modules,which uses policy .
	 *  
	 *  But, before deleting give ability to modules,which uses policy, to decide on this policy deletion,
	 *   whether it can be done or not.
	 * @param policyIdJsonArray  list of policy id's
	 * @throws Exception
	 */
	public static void deletePolicies(JSONArray policyIdJsonArray) throws Exception {

		final String SPACE = " ";
		final String COMMA = ",";
		final String ETC   = "...";

		ArrayList<Long> policyIdArray = new ArrayList<>();
		ArrayList<DspPolicy> policyList = new ArrayList<>();
		AdapterI18NBase rb = I18NUtils.getInstance();


		StringBuilder stringBuilder = new StringBuilder();
		int defaultPolicyCount = 0;
		// Every id is loaded first, and nothing is deleted while any default policy is present in
		// the list.
		for(Object object : policyIdJsonArray) {
			DspPolicy policy = DspPolicy.getFromDB(Long.parseLong(object.toString()));
			if(policy.isDefault()) {
				defaultPolicyCount++;

				// The message names at most two default policies. Example: defaults A, B and C
				// give "(A, B, ...)".
				if(defaultPolicyCount==1) {
					stringBuilder.append(policy.getName());
				}

				if(defaultPolicyCount==2) {
					stringBuilder.append(COMMA+SPACE);
					stringBuilder.append(policy.getName());
				}

				if(defaultPolicyCount>2) {
					stringBuilder.append(COMMA+SPACE+ETC);
					// Stopping early is harmless, because any default policy leads to the
					// exception below.
					break;
				}
			}

			policyList.add(policy);    
		}

		if(defaultPolicyCount>0) {  //throw exception with x number of policy list and ...
			// Appends with x number of Policy list , if exists otherwise ...
			String exceptionMessage = I18NUtils.getInstance().getString("dsp.admin.config.policy.cannot_delete_default_policy_generic")+" "+"("+stringBuilder.toString()+")";
			throw new Exception(exceptionMessage);
		}

		policyIdJsonArray.forEach(id -> policyIdArray.add(Long.parseLong(id.toString())));


		//affirm with modules, whether the policy can be deleted or not
		DspPolicyNotificationStatus status = DspPolicyNotification.getInstance().getAffirmationFromModules(PolicyAffirmationEnums.POLICY_TO_BE_DELETED, policyIdArray);

		boolean overallStatus = status.overallStatus;

		if(!overallStatus) {
			throw new Exception(rb.getString("dsp.admin.config.policy.cannot_delete_policy"));
		}

		// Deletion happens only after both checks pass. If one delete fails, the earlier ones stay
		// deleted and no notification is sent.
		for(DspPolicy policy : policyList) {
			policy.delete();
		}
		DspPolicyNotification.getInstance().notifyModules(PolicyNotificationEnums.POLICY_DELETED,policyIdArray);
	}

}
