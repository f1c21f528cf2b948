/*
 * Sends password reset, password change and account unlock requests for a user to application
 * configurations, taken either from a policy or from a given list, and gathers each
 * per-application outcome into one status JSON object. Each operation first walks the
 * configurations, resolves the user name to use in that application, writes the login id, name,
 * attribute and, where needed, the password into the configuration's properties, and queues a
 * PasswordSyncListener. A second loop then runs the queued listeners in order and passes each
 * result to getStatusObject. That second loop relies on three records built together and matched
 * by index: the listener array, a parallel list of config ids, and a status entry holding the
 * application name under each queued id. connectAccount and getUserDetails instead load the
 * application's synchronizer class by reflection and call it directly.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NonADHandler extends IDMConstants {
	
	/**
	 * Asks PasswordSyncHandler for the class name registered for the application and builds it
	 * through its public no-argument constructor. The null arguments mean an empty parameter list.
	 * A missing class or constructor surfaces as an exception, and a class that is not a
	 * PasswordSynchronizer fails at the cast.
	 */
	public static PasswordSynchronizer getPwdSyncInstance(long appId) throws Exception {
		String className = PasswordSyncHandler.getClassName(appId);
		return (PasswordSynchronizer)Class.forName(className).getConstructor(null).newInstance(null);
	}
	
	/**
	 * Turns the application name that the caller stored under configId into a HOST_NAME and
	 * replaces that entry with the synchronizer's result. A single JSONObject result goes back
	 * under configId. Each element of a JSONArray result goes under configId_index instead, so the
	 * plain key disappears. Any other status type leaves the key removed with nothing put back.
	 */
	public static void getStatusObject(JSONObject status, String configId, Object pwdsyncStatus, long loginId, String endUserName) throws Exception{
		Long appId = (Long)IDMAppHandler.getAppConfigProperty(Long.parseLong(configId), "APP_ID");
	 	String providerName = (String)IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
	 	// remove both reads the placeholder and deletes it, so the key is free for the result or
	 	// for the indexed keys below. With no placeholder, string concatenation yields "null".
	 	String hostName = (String)status.remove(configId);
	 	// The provider display name is used as a resource key in the login's bundle. For example,
	 	// if the application is named "Payroll" and the key resolves to "LDAP", HOST_NAME becomes
	 	// "Payroll[LDAP]".
	 	hostName = hostName +"["+I18N.getInstance().getBundle(loginId).getString(providerName)+"]";
		if(pwdsyncStatus instanceof JSONObject) {
			JSONObject result = (JSONObject)pwdsyncStatus;
			result.put("DOMAIN_USER_NAME", endUserName);
			result.put("HOST_NAME", hostName);
			result.put("APP_CONFIG_ID", configId);
			status.put(configId, result);
		} 
		else if(pwdsyncStatus instanceof JSONArray) {
			JSONArray statusArray = (JSONArray)pwdsyncStatus;
		
			for(int arrayCount=0; arrayCount< statusArray.length(); arrayCount++) {
				JSONObject result = (JSONObject)statusArray.get(arrayCount);
				String actualUserName = result.optString("ACTUAL_USER_NAME",null);
				// An array result can cover several accounts, so each element's own
				// ACTUAL_USER_NAME takes priority over the name the listener was given.
				result.put("DOMAIN_USER_NAME", actualUserName!=null ? actualUserName : endUserName);
				result.put("HOST_NAME", hostName);
				result.put("APP_CONFIG_ID", configId);
				// Adding a char to a String concatenates it. Config "12" with two results yields
				// keys "12_0" and "12_1".
				status.put(configId+'_'+arrayCount, result);
			}
		}
	}
	
	/**
	 * Queues a reset for every configuration mapped to the policy where password sync is enabled
	 * and the user has either an auto-linked mapping or a linked account. Configurations meeting
	 * neither condition get no status entry.
	 */
	public static JSONObject resetPassword(String tempUsername, long policyId, String password, long loginId, long dirTypeId) throws Exception {
		JSONObject status = new JSONObject();
		JSONArray mappedAppConfigIds = PasswordSyncHandler.getMappedAppConfigIds(policyId);
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONArray mappedAppUserAcc = new JSONArray();
		int mappedAppsCount = 0;
		// Sized to the number of mapped configurations as an upper bound, because skipped
		// configurations take no slot. mappedAppsCount is the next free slot and ends as the
		// number queued.
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigDetails.length()];
		// Fetched once and tested per configuration; a null list simply disables the auto-linked
		// branch.
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();

		Iterator<String> configIds = mappedAppConfigDetails.keys();		
		while(configIds.hasNext()) {
			String cId = configIds.next();
			JSONObject appConfigProps = mappedAppConfigDetails.getJSONObject(cId);
			 //Checking whether Password sync is enabled for the app or not

			 Long pwdSyncModuleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
			 // A configuration is kept only if MODULES contains every bit of the PASSWORD_SYNC
			 // value. For example, with bit 4, MODULES 6 gives 6&4=4 and is kept, while MODULES 3
			 // gives 0 and is skipped. A configuration without MODULES counts as enabled.
			 if(appConfigProps.has("MODULES") && ((appConfigProps.getLong("MODULES") & pwdSyncModuleBit) != pwdSyncModuleBit)) {
				 continue;
			 }	
				IDMAPIFactory.getInstance();
				IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
				// Computed for every configuration, but only consulted when the configuration is
				// not auto-linked, because the auto-linked branch comes first.
				Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId, Long.parseLong(cId));
				Long appConfigId = appConfigProps.getLong("APP_CONFIG_ID");
				Long appId = appConfigProps.getLong("APP_ID");
				appConfigProps.put("USER_LOGIN_ID", loginId);
				appConfigProps.put("NEW_PASSWORD", password);
				if(autoLinkedAcc!=null && autoLinkedAcc.contains(appConfigId)) {
					String mappedUsername = tempUsername;
					// Falls back to the caller's name when the mapping lookup returns null.
					String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, tempUsername);
					if(autoLinkedUserName!=null){
						mappedUsername = autoLinkedUserName;
					}
					String mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
					appConfigProps.put("END_USER_NAME", mappedUsername);
					appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
					// isUserFoundInApp receives the properties after END_USER_NAME and
					// MAPPED_APP_ATTRIBUTE are set. Configurations named "ad" (case-insensitive)
					// whose user is not found are dropped before they take a listener slot or a
					// status entry.
					if(appConfigProps.optString("APP_NAME", null).equalsIgnoreCase("ad") && !IDMEntityMappedAppsHandler.isUserFoundInApp(appConfigProps)){
					continue;
					}
					// These three lines must stay together: slot i, element i of mappedAppUserAcc
					// and the status placeholder all describe the same configuration for the run
					// loop.
					pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "resetPassword");
					mappedAppUserAcc.put(Long.parseLong(cId));
					status.put(cId, appConfigProps.get("APPLICATION_NAME"));
				}
				else if(isAccLinked) {
					String username = idmApplicationsInterface.getLinkedAccountUserName(loginId, appConfigId);
					appConfigProps.put("END_USER_NAME", username);
					String mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
					appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
					pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "resetPassword");
					mappedAppUserAcc.put(Long.parseLong(cId));
					status.put(cId, appConfigProps.get("APPLICATION_NAME"));
				}
		}
		
		// The i<mappedAppsCount bound keeps the loop off empty array slots. Listeners run one
		// after another in queue order.
		for(int i=0; i<mappedAppConfigIds.length() && i<mappedAppsCount;i++) {
			pwdsync[i].doAction();
			Object pwdsyncStatus = pwdsync[i].getStatus();
			String endUserName = (String)pwdsync[i].getDetails("END_USER_NAME");
			// optString renders the stored Long as a string, which matches the key written when
			// the listener was queued.
			String configId = mappedAppUserAcc.optString(i);
			getStatusObject(status, configId, pwdsyncStatus, loginId, endUserName);
		}
		
		
		return status;
	}
	
	/**
	 * Runs a reset on every listed configuration, with no module check and no skipping.
	 * Auto-linking comes from the account-mapping property for this config and directory type, not
	 * from the global auto-linked list.
	 */
	public static JSONObject resetPassword(String tempUsername, String password, JSONArray mappedAppConfigIds, long loginId, long dirTypeId) throws Exception {
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONObject status = new JSONObject();
		int mappedAppsCount = 0;
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigDetails.length()];
		for(int i=0;i<mappedAppConfigIds.length();i++) {
			// Each listed id must be a key in the details object, otherwise get throws.
			JSONObject appConfigProps = (JSONObject)mappedAppConfigDetails.get(mappedAppConfigIds.optString(i));
			Long appConfigId = appConfigProps.getLong("APP_CONFIG_ID");
			Long appId = appConfigProps.getLong("APP_ID");
			// The placeholder is written before any name resolution, so every listed id is
			// represented in status.
			status.put(mappedAppConfigIds.optString(i), appConfigProps.get("APPLICATION_NAME"));
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId, mappedAppConfigIds.getLong(i));
			Boolean isAutoLinked = (Boolean)IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "IS_AUTO_LINKING_ENABLED");
			// When neither branch applies, the caller's name is sent with a null attribute and an
			// empty attribute list.
			String mappedUsername = tempUsername;
			String mappedAppAttribute = null;
			JSONObject mappedAppAttributeList = new JSONObject();
			if(isAutoLinked) {
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, tempUsername);
				if(autoLinkedUserName!=null){
					mappedUsername = autoLinkedUserName;
				}
				mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
			}else if (isAccLinked){
				mappedUsername = idmApplicationsInterface.getLinkedAccountUserName(loginId, appConfigId);
				mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				// Only this path fills the attribute list; the auto-linked path leaves it empty.
				mappedAppAttributeList = IDMAttributeHandler.getDefaultAppAttributeList(appId);
			}
			appConfigProps.put("USER_LOGIN_ID", loginId);
			appConfigProps.put("END_USER_NAME", mappedUsername);
			appConfigProps.put("NEW_PASSWORD", password);
			appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
			appConfigProps.put("MAPPED_APP_ATTRIBUTE_LIST", mappedAppAttributeList);
			pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "resetPassword");
		}
		

		
		// Every listed id was queued in order, so index i of the input list matches listener i
		// without a separate id list.
		for(int i=0; i<mappedAppConfigIds.length() && i<mappedAppsCount;i++) {
			pwdsync[i].doAction();
			Object pwdsyncStatus = pwdsync[i].getStatus();
			String endUserName = (String)pwdsync[i].getDetails("END_USER_NAME");
			String configId = mappedAppConfigIds.optString(i);
			getStatusObject(status, configId, pwdsyncStatus, loginId, endUserName);
		}
		
		
		return status;
	}

	/**
	 * Follows the same selection rules as the policy-based reset, queuing "changePassword"
	 * listeners with the new password.
	 */
	public static JSONObject changePassword(Long policyId, String userName, String newPassword, long loginId, long dirTypeId) throws Exception {
		JSONObject status = new JSONObject();
		JSONArray mappedAppConfigIds = PasswordSyncHandler.getMappedAppConfigIds(policyId);
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONArray mappedAppUserAcc = new JSONArray();
		int mappedAppsCount = 0;
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigDetails.length()];
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();

		Iterator<String> configIds = mappedAppConfigDetails.keys();		
		while(configIds.hasNext()) {
			String cId = configIds.next();

			JSONObject appConfigProps = mappedAppConfigDetails.getJSONObject(cId);
		 //Checking whether Password sync is enabled for the app or not

		 Long pwdSyncModuleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
		 if(appConfigProps.has("MODULES") && ((appConfigProps.getLong("MODULES") & pwdSyncModuleBit) != pwdSyncModuleBit)) {
			 continue;
		 }	
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId, Long.parseLong(cId));
			Long appConfigId = appConfigProps.getLong("APP_CONFIG_ID");
			Long appId = appConfigProps.getLong("APP_ID");
			appConfigProps.put("USER_LOGIN_ID", loginId);
			appConfigProps.put("NEW_PASSWORD", newPassword);
			if(autoLinkedAcc!=null && autoLinkedAcc.contains(appConfigId)) {
				String mappedUsername = userName;
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, userName);
				if(autoLinkedUserName!=null){
					mappedUsername = autoLinkedUserName;
				}
				String mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUsername);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				if(appConfigProps.optString("APP_NAME", null).equalsIgnoreCase("ad") && !IDMEntityMappedAppsHandler.isUserFoundInApp(appConfigProps)){
					continue;
				}
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "changePassword");
				mappedAppUserAcc.put(Long.parseLong(cId));
				status.put(cId, appConfigProps.get("APPLICATION_NAME"));
			}
			else if(isAccLinked) {
				String mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(loginId, appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUserName);
				String mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "changePassword");
				mappedAppUserAcc.put(Long.parseLong(cId));
				status.put(cId, appConfigProps.get("APPLICATION_NAME"));
			}
		}
		

		
		for(int i=0; i<mappedAppConfigIds.length() && i<mappedAppsCount;i++) {
			pwdsync[i].doAction();
			Object pwdsyncStatus = pwdsync[i].getStatus();
			String endUserName = (String)pwdsync[i].getDetails("END_USER_NAME");
			// toString gives the same string form of the config id that was used as the status key
			// during queuing.
			String configId = mappedAppUserAcc.get(i).toString();

			getStatusObject(status, configId, pwdsyncStatus, loginId, endUserName);
		}
		
		return status;
	}
	
	
	
	/**
	 * Runs a change on the listed configurations, using the global auto-linked list and the
	 * linked-account check, but with no module check and no "ad" user lookup. Listed ids that are
	 * neither auto-linked nor linked get no status entry.
	 */
	public static JSONObject changePassword(String tempUsername, String newPassword, JSONArray mappedAppConfigIds, long loginId, long dirTypeId) throws Exception {
		
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONObject status = new JSONObject();
		JSONArray mappedAppUserAcc = new JSONArray();
		int mappedAppsCount = 0;
		// Sized by the input list, since at most one listener is queued per listed id.
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigIds.length()];
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();
		for(int i=0;i<mappedAppConfigIds.length();i++) {
			JSONObject appConfigProps = (JSONObject)mappedAppConfigDetails.get(mappedAppConfigIds.optString(i));
			Long appConfigId = appConfigProps.getLong("APP_CONFIG_ID");
			Long appId = appConfigProps.getLong("APP_ID");
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId, mappedAppConfigIds.getLong(i));
			appConfigProps.put("USER_LOGIN_ID", loginId);
			appConfigProps.put("NEW_PASSWORD", newPassword);
			if(autoLinkedAcc!=null && autoLinkedAcc.contains(appConfigId)) {
				String mappedUsername = tempUsername;
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, tempUsername);
				if(autoLinkedUserName!=null){
					mappedUsername = autoLinkedUserName;
				}
				String mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUsername);
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "changePassword");
				mappedAppUserAcc.put(mappedAppConfigIds.getLong(i));
				status.put(mappedAppConfigIds.optString(i), appConfigProps.get("APPLICATION_NAME"));
			}
			else if(isAccLinked) {
				String mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(loginId, appConfigId);
				appConfigProps.put("END_USER_NAME", mappedUserName);
				String mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "changePassword");
				// The raw element is stored, and its toString below and in the run loop produces
				// the status key.
				mappedAppUserAcc.put(mappedAppConfigIds.get(i));
				status.put(mappedAppConfigIds.get(i).toString(), appConfigProps.get("APPLICATION_NAME"));
				appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
			}
		}
		

		
		for(int i=0; i<mappedAppConfigIds.length() && i<mappedAppsCount;i++) {
			pwdsync[i].doAction();
			Object pwdsyncStatus = pwdsync[i].getStatus();
			String endUserName = (String)pwdsync[i].getDetails("END_USER_NAME");
			String configId = mappedAppUserAcc.get(i).toString();
			getStatusObject(status, configId, pwdsyncStatus, loginId, endUserName);
		}
		
		
		return status;
	}
	
	/**
	 * Unlocks the user in every policy-mapped configuration whose provider is not in the excluded
	 * list, whose password sync module is enabled, and for which a user name can be resolved. No
	 * password is written into the properties for this action.
	 */
	public static JSONObject unlockUser(String tempUsername, long policyId, long loginId, long dirTypeId) throws Exception {
		JSONObject status = new JSONObject();
		JSONArray mappedAppConfigIds = PasswordSyncHandler.getMappedAppConfigIds(policyId);
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONArray mappedAppUserAcc = new JSONArray();
		int mappedAppsCount = 0;
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigDetails.length()];

		
		Iterator<String> configIds = mappedAppConfigDetails.keys();		
		while(configIds.hasNext()) {
			String cId = configIds.next();
			JSONObject appConfigProps = mappedAppConfigDetails.getJSONObject(cId);
			//The providers listed below are skipped for unlock

			String providerName = appConfigProps.getString("PROVIDER_NAME");
			// Excluded providers fall into the empty branch, so they get neither a listener nor a
			// status entry.
			if(providerName.equals("idm.iamapps.config.google") || providerName.equals("idm.iamapps.config.office365") || providerName.equals("idm.iamapps.config.sales_force_text") || providerName.equals("idm.iamapps.config.zoho_text") || providerName.equals("idm.iamapps.config.zendesk")|| providerName.equals("idm.iamapps.config.postgres")){
			}
			else{
				Long pwdSyncModuleBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
				if(appConfigProps.has("MODULES") && ((appConfigProps.getLong("MODULES") & pwdSyncModuleBit) != pwdSyncModuleBit)) {
					continue;
				}	
				ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();
				String mappedUserName = null;
				IDMAPIFactory.getInstance();
				IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
				Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId, Long.parseLong(cId));
				Long appConfigId = appConfigProps.getLong("APP_CONFIG_ID");
				Long appId = appConfigProps.getLong("APP_ID");
				String mappedAppAttribute = null;
				
				// The auto-linked path always produces a name, falling back to the caller's name.
				// The linked-account path gives whatever the lookup returns. A configuration
				// matching neither keeps a null name and is skipped below.
				if(autoLinkedAcc!=null && autoLinkedAcc.contains(appConfigId)) {
					String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, tempUsername);
					if(autoLinkedUserName!=null){
						mappedUserName = autoLinkedUserName;
					}else{
						mappedUserName = tempUsername;
					}
					mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
				}
				else if(isAccLinked){
					mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(loginId, appConfigId);
					mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
				}
				// A null name means there is no account to unlock in that application, so nothing
				// is queued for it.
				if(mappedUserName != null) {
					appConfigProps.put("END_USER_NAME",mappedUserName);
					appConfigProps.put("MAPPED_APP_ATTRIBUTE",mappedAppAttribute);
					appConfigProps.put("USER_LOGIN_ID", loginId);
					if(appConfigProps.optString("APP_NAME", null).equalsIgnoreCase("ad") && !IDMEntityMappedAppsHandler.isUserFoundInApp(appConfigProps)){
						continue;
					}	
					pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps,"unlockUser");
					mappedAppUserAcc.put(Long.parseLong(cId));
					status.put(cId, appConfigProps.get("APPLICATION_NAME"));
				}
			}
		}
		// Bounded only by the queued count, which keeps the loop off unused slots.
		for(int i=0; i<mappedAppsCount;i++) {
			pwdsync[i].doAction();
			Object pwdsyncStatus = pwdsync[i].getStatus();
			String endUserName = (String)pwdsync[i].getDetails("END_USER_NAME");
			String configId = mappedAppUserAcc.get(i).toString();
			getStatusObject(status, configId, pwdsyncStatus, loginId, endUserName);
		}
		
		return status;
	}
	
	/**
	 * Unlocks the user in every listed configuration except the excluded providers. The name
	 * always falls back to the caller's name, so each non-excluded id is queued and gets a status
	 * placeholder.
	 */
	public static JSONObject unlockUser(String tempUsername, JSONArray mappedAppConfigIds, long loginId, long dirTypeId) throws Exception {
		JSONObject mappedAppConfigDetails = PasswordSyncHandler.getMappedAppConfigDetails(mappedAppConfigIds, dirTypeId);
		JSONObject status = new JSONObject();
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[mappedAppConfigIds.length()];
		ArrayList<Long> autoLinkedAcc = PasswordSyncHandler.getAutoLinkedAppCIds();
		JSONArray mappedAppsList =  new JSONArray();
		int mappedAppsCount = 0;
		for(int i=0;i<mappedAppConfigIds.length();i++) {
			JSONObject appConfigProps = (JSONObject)mappedAppConfigDetails.get(mappedAppConfigIds.optString(i));
			String providerName = appConfigProps.getString("PROVIDER_NAME");
			if(providerName.equals("idm.iamapps.config.google") || providerName.equals("idm.iamapps.config.office365") || providerName.equals("idm.iamapps.config.sales_force_text") || providerName.equals("idm.iamapps.config.zoho_text") || providerName.equals("idm.iamapps.config.zendesk")|| providerName.equals("idm.iamapps.config.postgres")){
			}
			else{

			status.put(mappedAppConfigIds.optString(i), appConfigProps.get("APPLICATION_NAME"));
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
			Boolean isAccLinked = idmApplicationsInterface.isAccountLinked(loginId, mappedAppConfigIds.getLong(i));
			// These direct casts need the stored values to be Long objects; getLong, used
			// elsewhere, converts other numeric forms, but a cast does not.
			Long appConfigId = (Long)appConfigProps.get("APP_CONFIG_ID");
			Long appId = (Long)appConfigProps.get("APP_ID");
			String mappedUsername = null;
			String mappedAppAttribute = null;
			if(autoLinkedAcc!=null && autoLinkedAcc.contains(appConfigId)) {
				String autoLinkedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, tempUsername);
				if(autoLinkedUserName!=null){
					mappedUsername = autoLinkedUserName;
				}
				mappedAppAttribute = IDMAttributeHandler.getMappedAttributeforApp(appConfigId);
			}else if (isAccLinked){
				mappedUsername = idmApplicationsInterface.getLinkedAccountUserName(loginId, appConfigId);
				mappedAppAttribute = IDMAttributeHandler.getDefaultAppAttribute(appId);
			}
			if(mappedUsername==null) {
				mappedUsername = tempUsername;
			}
			appConfigProps.put("USER_LOGIN_ID", loginId);
			appConfigProps.put("END_USER_NAME", mappedUsername);
			appConfigProps.put("MAPPED_APP_ATTRIBUTE", mappedAppAttribute);
			// mappedAppsList keeps the config id at the same index as its listener, because
			// excluded ids leave gaps in the input list.
			mappedAppsList.put(mappedAppConfigIds.get(i));
			pwdsync[mappedAppsCount++] = new PasswordSyncListener(appConfigProps, "unlockUser");
		}
		}
				
		for(int i=0; i<mappedAppsCount;i++) {
			pwdsync[i].doAction();
			Object pwdsyncStatus = pwdsync[i].getStatus();
			String endUserName = (String)pwdsync[i].getDetails("END_USER_NAME");
			String configId = mappedAppsList.optString(i);
			getStatusObject(status, configId, pwdsyncStatus, loginId, endUserName);
		}
		
		return status;
	}
	
	/**
	 * APP_ID must be a string, or something getString accepts, that parses as a long. The host
	 * object gains the full default attribute list, and the entry under key "1" becomes its single
	 * mapped attribute, or null if that key is absent.
	 */
	public static boolean connectAccount(JSONObject host) throws Exception{
		Long appId = Long.valueOf(host.getString("APP_ID"));
		PasswordSynchronizer pwdsync = getPwdSyncInstance(appId);
		JSONObject mappedAttributeList = IDMAttributeHandler.getDefaultAppAttributeList(appId);
		host.put("MAPPED_APP_ATTRIBUTE_LIST", mappedAttributeList);
		host.put("MAPPED_APP_ATTRIBUTE", mappedAttributeList.optString("1",null));
		return pwdsync.connectAccount(host);
	}
	
	/**
	 * getLong accepts APP_ID either as a number or as a numeric string. The default attribute is
	 * written into host before the synchronizer reads it.
	 */
	public static JSONObject getUserDetails(JSONObject host) throws Exception{
		Long appId = host.getLong("APP_ID");
		PasswordSynchronizer pwdsync = getPwdSyncInstance(appId);
		host.put("MAPPED_APP_ATTRIBUTE", IDMAttributeHandler.getDefaultAppAttribute(appId));
		return pwdsync.getUserDetails(host);
	}
	
	/**
	 * A null input is returned unchanged. Single quotes are not escaped.
	 */
	public static String htmlEscape(String str){
		if(str!=null){
			// "&" must come first. Otherwise the ampersands produced by later replacements would
			// be escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
			String[] keys = {"&",">","<","\""};
			String[] vals = {"&amp;","&gt;","&lt;","&quot;"};
			// replaceAll treats each key as a regex, but none of these characters is a regex
			// metacharacter and the replacements contain no "$" or "\", so each one is replaced
			// literally. The contains test only skips passes that would change nothing.
			for(int i = 0;i<keys.length;i++){
				String s = keys[i];
				if(str.contains(s))
					str = str.replaceAll(s, vals[i]);
			}
		}
		return str;	
	}
}
