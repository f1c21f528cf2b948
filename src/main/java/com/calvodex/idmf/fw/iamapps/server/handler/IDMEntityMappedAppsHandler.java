/*
 * Collects the app configurations mapped to an entity and builds one JSON record per app,
 * including the account name the user has in that app. The two-argument list method and
 * getMappedAppConfigIds loop over the assignment modules from the applications API and drop
 * repeated APP_CONFIG_IDs. The three-argument getEntityMappedAppList does the per-module work: it
 * loads enabled config rows, resolves the username through a manual link or getMappedUserName,
 * adds login URLs for each enabled module and host fields, and for the "ad" app asks
 * isUserFoundInApp whether to keep the record. getMappedUserAccounts filters that list for a
 * policy, and the remaining methods read or update the IDMFAppUserConfig assignment table.
 */
package com.calvodex.idmf.fw.iamapps.server.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLUtil;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the logger is the only field, so calls share no state; each call
 * reads the database or the applications API again.
 */
public class IDMEntityMappedAppsHandler extends IDMConstants {

	private static final Logger LOGGER = Logger.getLogger(IDMEntityMappedAppsHandler.class.getName());

	/**
	 * The entries of getEntityMappedAppList for every assignment module of the product, each app
	 * config listed once.
	 */
	public static JSONArray getEntityMappedAppList(Long entityID, JSONObject userDetails) {
		JSONArray mappedAppList = new JSONArray();
		ArrayList<Long> listedConfigIds = new ArrayList<Long>();
		JSONArray assignmentModules = IDMAPIFactory.getIdmApplicationsImpl().getAvailableAssignmentModules();
		for (int i = 0; i < assignmentModules.length(); i++) {
			// The overload catches its own exceptions and returns whatever it built, so a failing
			// module adds fewer or no records and the loop still goes on to the next module.
			JSONArray entityAppList = getEntityMappedAppList(entityID, assignmentModules.getString(i), userDetails);
			for (int j = 0; j < entityAppList.length(); j++) {
				JSONObject appConfigProps = entityAppList.getJSONObject(j);
				// The first module that returns a config wins. A later module's record for the
				// same APP_CONFIG_ID is dropped, including any fields its
				// setAdditionalAppAttributes added.
				if (!listedConfigIds.contains(appConfigProps.getLong("APP_CONFIG_ID"))) {
					listedConfigIds.add(appConfigProps.getLong("APP_CONFIG_ID"));
					mappedAppList.put(appConfigProps);
				}
			}
		}
		return mappedAppList;
	}

	/**
	 * The app config ids mapped to the entity through every assignment module of the product,
	 * each once.
	 */
	public static ArrayList getMappedAppConfigIds(Long entityID) {
		ArrayList<Long> mappedAppConfigIds = new ArrayList<Long>();
		IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
		JSONArray assignmentModules = idmApplicationsImpl.getAvailableAssignmentModules();
		for (int i = 0; i < assignmentModules.length(); i++) {
			IDMAppEntityInterface entityInterface = idmApplicationsImpl.getInstanceForEntity(assignmentModules.getString(i));
			// Ids keep module order and then each module's own order; the list is searched
			// linearly to skip repeats.
			for (Object appConfigId : entityInterface.getMappedAppConfigIds(entityID)) {
				if (!mappedAppConfigIds.contains(appConfigId)) {
					// The module's raw list is cast element by element, so a non-Long id throws to
					// the caller, because this method has no catch.
					mappedAppConfigIds.add((Long) appConfigId);
				}
			}
		}
		return mappedAppConfigIds;
	}

	/**
	 * Builds one record per enabled app config that the named assignment module maps to the
	 * entity. userDetails must carry DIRECTORY_TYPE_ID and LOGIN_ID, and LOGON_NAME is optional.
	 * Any exception ends the loop, is logged, and the records built so far are returned.
	 */
	public static JSONArray getEntityMappedAppList(Long entityID, String entitySelected, JSONObject userDetails)  {
		LOGGER.log(Level.INFO, "Getting Mapped app user accounts starts...");
		JSONArray mappedAppList = new JSONArray();
		try {
			int count = 0;
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();

			IDMAppEntityInterface entityInterface = idmApplicationsImpl.getInstanceForEntity(entitySelected);
			ArrayList appConfigIdList = entityInterface.getMappedAppConfigIds(entityID);
			Long[] appConfigIds = (Long[]) (appConfigIdList.toArray(new Long[appConfigIdList.size()]));

			// Limits the rows to the mapped config ids, with an added condition on IS_ENABLED
			// being true.
			Criteria appConfigCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"),
					appConfigIds, 8, false);
			appConfigCriteria = appConfigCriteria
					.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, 0));
			DataObject appConfigDO = CommonUtil.getPersistence().get("IDMFAppConfig", appConfigCriteria);

			Iterator appConfigItr = appConfigDO.getRows("IDMFAppConfig");
			while (appConfigItr.hasNext()) {

				// Stays true except on the "ad" path with auto-linking on, where a provider
				// reporting no user removes the record.
				Boolean addHost = true;

				Row appConfigRow = (Row) appConfigItr.next();
				Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
				Long appId = (Long) appConfigRow.get("APP_ID");
				String providerName = (String) IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME");
				String appName = (String) IDMAppHandler.getAppDetails(appId, "APP_NAME");

				StringBuilder configuredModules = new StringBuilder();

				// MODULES is stored as text and parsed into a bit mask. A non-numeric value throws
				// to the outer catch, which drops this config and every config after it.
				Long iamModulesConfigBit = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));
				JSONObject moduleDetails = IDMAppHandler.getModulesBit();

				JSONObject appConfigProps = new JSONObject();
				appConfigProps.put("APP_CONFIG_ID", appConfigId);
				appConfigProps.put("APP_ID", appId);
				appConfigProps.put("APP_NAME", appName);
				appConfigProps.put("PROVIDER_NAME", providerName);
				String applicationName = (String) appConfigRow.get("APPLICATION_NAME");
				appConfigProps.put("APPLICATION_NAME", applicationName);
				appConfigProps.put("ICON_STYLE", IDMAppHandler.getAppDetails(appId, "ICON_STYLE"));
				appConfigProps.put("SP_BIG_ICON", appConfigRow.get("SP_BIG_ICON"));
				appConfigProps.put("SP_SMALL_ICON", appConfigRow.get("SP_SMALL_ICON"));
				appConfigProps.put("CONFIGURED_MODULES_BIT", iamModulesConfigBit);

				// The dash remains as the name when linking is manual and no account is linked.
				String mappedUserName = "-"; // NOT AUTO LINKED(No Mandatory Mapping)
				Object isAutoLinkVal = IDMAttributeHandler.getAccMappingProperty(appConfigId,
						userDetails.getLong("DIRECTORY_TYPE_ID"), "IS_AUTO_LINKING_ENABLED");
				// A missing setting counts as auto-linking off.
				Boolean isAutoLink = (isAutoLinkVal == null ? false : (Boolean) isAutoLinkVal);
				appConfigProps.put("IS_AUTO_LINKING_ENABLED", isAutoLink);

				// Only the manual branch sets AUTH_MODE and IS_ACCOUNT_LINKED, so auto-linked
				// records lack both keys.
				if (!isAutoLink) {
					appConfigProps.put("AUTH_MODE", IDMAppHandler.getAuthMode(appId));
					IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
					Boolean isAccountLinked = idmApplicationsInterface.isAccountLinked(userDetails.getLong("LOGIN_ID"),
							appConfigId);

					if (isAccountLinked) {
						mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(userDetails.getLong("LOGIN_ID"),
								appConfigId);
					}

					appConfigProps.put("IS_ACCOUNT_LINKED", isAccountLinked);
				} else {
					// LOGIN_ID is read with optLong here, giving 0 when absent. getMappedUserName
					// may return null, which is then passed to every module's
					// constructIdpLoginUrl.
					mappedUserName = getMappedUserName(appConfigId, userDetails.optLong("LOGIN_ID"),
							userDetails.getLong("DIRECTORY_TYPE_ID"), userDetails.optString("LOGON_NAME"));
				}

				// iterate with keys
				Iterator<String> moduleKeys = moduleDetails.keys();
				while (moduleKeys.hasNext()) {
					// get the module respective IDM API;
					String key = moduleKeys.next();
					// A module counts as configured when all of its bits are set in the config
					// mask. For example, with a mask of 6, a module bit of 4 gives 4 & 6 = 4 and
					// is included, while a bit of 1 gives 0 and is skipped.
					if ((moduleDetails.getLong(key) & iamModulesConfigBit) == moduleDetails.getLong(key)) {
						// A comma goes before every key except the first, giving a list such as
						// SAML_SSO,SCIM in the JSONObject's key iteration order.
						if (!configuredModules.toString().equals("")) {
							configuredModules.append(",");
						}
						if (key.equalsIgnoreCase("SCIM")) {
							appConfigProps.put("IS_SCIM_ENABLED", true);
						}
						IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(key);
						// Each configured module's implementation adds its own login URL fields to
						// the record, using the resolved username.
						idmAppModuleInterface.constructIdpLoginUrl(appConfigId, appConfigProps, mappedUserName);
						configuredModules.append(key);
					}
				}

				appConfigProps.put("MODULES", configuredModules.toString());
				appConfigProps.put("MAPPED_USER_NAME", mappedUserName);
				appConfigProps.put("DISP_USER_NAME", mappedUserName);
				appConfigProps.put("DISP_APPLICATION_NAME", applicationName);
				

				Long suppModulesBitForApp = (Long) IDMAppHandler.getAppProperty(appId, "SUPPORTED_MODULES_BIT");

				// Host label name depends on whether the app uses a domain name or a system name
				String hostLabelName = "idm.iamapps.app_config.fields.system_name";
				String hostName;
				// Apps that support SAML_SSO, or are named "ad" or "dynamicscrm", read DOMAIN_NAME
				// under the domain label. All others read HOST_NAME under the system-name label.
				if ((suppModulesBitForApp & moduleDetails.getLong("SAML_SSO")) == moduleDetails.getLong("SAML_SSO")
						|| appName.equals("ad") || appName.equals("dynamicscrm")) {
					hostLabelName = "idm.iamapps.assign_policy.domain_name";
					hostName = IDMAppHandler.getAppConfigParams(appConfigId, "DOMAIN_NAME");
					appConfigProps.put("DOMAIN_NAME", hostName);
				} else {
					hostName = IDMAppHandler.getAppConfigParams(appConfigId, "HOST_NAME");
				}
				appConfigProps.put("HOST_LABEL_NAME", hostLabelName);
				appConfigProps.put("HOST_NAME", hostName);
				
				// Runs after all common keys are set, so the module-specific hook receives the
				// complete record.
				entityInterface.setAdditionalAppAttributes(appConfigId, appConfigProps);

				// PROVIDER_CLASS and USERNAME are set here because isUserFoundInApp reads both of
				// them.
				if (appName.equalsIgnoreCase("ad")) {
					appConfigProps.put("PROVIDER_CLASS",
							IDMAppHandler.getPasswordSyncProperty(appId, "AUTHENTICATION_CLASS"));
					appConfigProps.put("USERNAME", mappedUserName);
					if (isAutoLink) {
						if(!isUserFoundInApp(appConfigProps)) {
							addHost = false;
						}
					}
					// TARGET_USER_NAME is copied in by isUserFoundInApp when the provider supplies
					// it, and it is HTML-escaped for display.
					if (appConfigProps.has("TARGET_USER_NAME")) {
						appConfigProps.put("DISP_USER_NAME", StringUtil.htmlEscape(appConfigProps.optString("TARGET_USER_NAME",null)));
					}
				}
				if (addHost) {
					// The separate counter keeps indexes contiguous when records are skipped.
					mappedAppList.put(count++, appConfigProps);
				}

			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while getting entity mapped applications :: " + e.getMessage(), e);
		}
		LOGGER.log(Level.INFO, "Getting Mapped app user accounts ends...");
		return mappedAppList;
	}

	/**
	 * Returns the auto-linked account name built from the directory attributes mapped to the app
	 * config, or null when auto-linking is off for the directory type or any step throws. A true
	 * first forSSOSAML value turns on GUID handling and Base64 output for the "office365" app.
	 */
	public static String getMappedUserName(Long appConfigId, Long loginId, Long dirTypeId, String logonName,
			Boolean... forSSOSAML) {
		try {
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			String directoryTagName = IDMAppHandler.getDirectoryTagName(dirTypeId);
			boolean isEmptyAttributes = true;

			Object isAutoLinkedValue = IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId,
					"IS_AUTO_LINKING_ENABLED");
			boolean isAutoLinked = ((isAutoLinkedValue == null) ? false : (Boolean) isAutoLinkedValue);

			if (!isAutoLinked) {
				return null;
			}

			Long appId = (Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
			Long selModuleBit = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));
			// Mapped attributes belong to the module id that getSelModIdByPriority picks from the
			// config's bit mask, and they are sorted on PRIORITY so parts are joined in that
			// order.
			JSONArray mappedAttributes = IDMAttributeHandler.getMappedAttributeForDir(appConfigId, dirTypeId,
					IDMAppHandler.getSelModIdByPriority(selModuleBit), appId);
			JSONUtil.sortJSONArray(mappedAttributes, "PRIORITY", true);

			String[] srcAttributes = new String[0];
			ArrayList<String> srcAttribNames = new ArrayList<String>();
			JSONObject attribDetails;
			String attrName;
			// Only non-custom entries are directory attribute names to fetch. Custom entries are
			// literal text appended unchanged in the second loop.
			for (int i = 0; i < mappedAttributes.length(); i++) {
				attribDetails = mappedAttributes.getJSONObject(i);
				attrName = attribDetails.optString("ATTRIBUTE_NAME", null);
				if (!(attribDetails.getBoolean("IS_CUSTOM"))) {
					srcAttribNames.add(attrName);
				}
			}

			// The directory's default source attribute is also fetched, because the
			// empty-attribute fallback below uses it.
			srcAttribNames.add(idmApplicationsImpl.getDefaultDirSrcAttributeName(dirTypeId));
			srcAttribNames.toArray(srcAttributes);

			// Active Directory users are read through the applications API, and other directory
			// types through IDMDirectoryUtils.
			JSONObject userAttrDetails = (directoryTagName.equalsIgnoreCase("ActiveDirectory"))
					? idmApplicationsImpl.getMappedADUserDetails(loginId, logonName, srcAttribNames)
					: IDMDirectoryUtils.getDirectoryMappedUserDetails(dirTypeId, loginId, logonName, srcAttribNames);

			StringBuilder mappedUserName = new StringBuilder();
			String attribValue;
			String appName = (String) IDMAppHandler.getAppDetails(appId, "APP_NAME");

			Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));
			IDMAppHandler.getModuleBitValue("SAML_SSO");

			Boolean needsEncode = false;

			Boolean isSAMLSSO = (forSSOSAML == null) ? false : forSSOSAML.length > 0 ? forSSOSAML[0] : false;

			for (int i = 0; i < mappedAttributes.length(); i++) {
				attribDetails = mappedAttributes.getJSONObject(i);
				attrName = attribDetails.optString("ATTRIBUTE_NAME", null);
				if (!(attribDetails.getBoolean("IS_CUSTOM"))) {
					if (userAttrDetails.has(attrName)) {
						// Any non-empty fetched value clears the flag, but custom literals never
						// do. For example, with mapped parts givenName, ".", sn and both names
						// empty, the result falls back to the default attribute.
						if (String.valueOf(userAttrDetails.get(attrName)).length() != 0) {
							isEmptyAttributes = false;
						}
						attribValue = userAttrDetails.optString(attrName, null);
						if (isSAMLSSO && appName.equals("office365")) {
							needsEncode = true;
							if (directoryTagName.equalsIgnoreCase("ActiveDirectory")) {
								if (attrName.equals("objectGUID")) {
									// Keeps only the text between the first "{" and the first "}"
									// of the fetched value.
									attribValue = attribValue.substring(attribValue.indexOf("{") + 1,
											attribValue.indexOf("}"));
									// If user wants to use GUID as logon name/logon username then dont format GUID
									// and need not encode
									Object includeDomainName = IDMAttributeHandler.getAccMappingProperty(appConfigId,
											dirTypeId, "INCLUDE_DOMAIN_NAME");
									// When the GUID is the only mapped part and
									// INCLUDE_DOMAIN_NAME is explicitly false, the GUID's bytes
									// are Base64-encoded and needsEncode is cleared so the whole
									// name is not encoded a second time. Otherwise UUID parsing
									// rewrites the GUID in its lowercase canonical form.
									if (mappedAttributes.length() == 1 && includeDomainName != null
											&& (Boolean) includeDomainName == false) {
										attribValue = new String(
												Base64.getEncoder().encode((SSOSAMLUtil.asByteArray(UUID.fromString(attribValue)))));
										needsEncode = false;
									}
									else {
										attribValue = UUID.fromString(attribValue).toString();
									}
								}
							}

						}
						mappedUserName.append(attribValue);
					}
				} else {
					mappedUserName.append(attrName);
				}

			}


			// The fallback replaces the whole builder, so any custom literals are lost too.
			if (isEmptyAttributes) {
				LOGGER.log(Level.INFO, "Empty attributes found so reverting to sAMAccountName");
				mappedUserName = new StringBuilder(
						userAttrDetails.optString(idmApplicationsImpl.getDefaultDirSrcAttributeName(dirTypeId)));
			}

			JSONObject appConfigDetails = IDMAppConfigurationHandler.getAppConfigDetails(appConfigId);
			// HOST_NAME is preferred, and DOMAIN_NAME is used only when HOST_NAME is absent.
			String appendDomainName = appConfigDetails.optString("HOST_NAME", appConfigDetails.optString("DOMAIN_NAME"));
			Object includeDomainName = IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "INCLUDE_DOMAIN_NAME");
			// A missing INCLUDE_DOMAIN_NAME setting counts as include, so the suffix is appended.
			boolean excludeHostName = includeDomainName != null && (Boolean) includeDomainName == false;
			
			/* If the mapped username is already an email or the domain name is excluded,
			we should not append the host name*/
			if (!excludeHostName && !StringUtil.isValidEmail(mappedUserName.toString())) {
				// For username user1 and a host value corp that is not in URL form, the result is
				// user1@corp.
				mappedUserName.append("@").append(getEmailSuffix(appendDomainName));
			}

			if (needsEncode) {
				// Encodes the complete name, suffix included, using the platform default charset.
				mappedUserName = new StringBuilder(new String(Base64.getEncoder().encode(mappedUserName.toString().getBytes())));
			}
			return mappedUserName.toString();
		} catch (Exception e) {
			// Callers treat null as no mapped name; getMappedUserAccounts then falls back to
			// LOGON_NAME.
			LOGGER.log(Level.SEVERE, "Exception while getting mapped username :: " + e.getMessage(), e);
			return null;
		}

	}

	/**
	 * Loads the class named in PROVIDER_CLASS, creates it through its no-argument constructor, and
	 * calls its isUserFound method with a new object holding the host's fields as strings. The
	 * result starts as true, so any failure, such as an unknown class or a missing method, counts
	 * as found.
	 */
	public static Boolean isUserFoundInApp(JSONObject host) {
		Boolean isUserFoundInAd = true;
		try {
			JSONObject userDetails = new JSONObject();
			// USERNAME is preferred, and END_USER_NAME is used only when USERNAME is absent.
			String userName = host.optString("USERNAME", null );
			if(userName == null) {
				userName = host.optString("END_USER_NAME", null );
			}
			userDetails.put("END_USER_NAME", userName);
			userDetails.put("DOMAIN_NAME", host.optString("DOMAIN_NAME"));
			userDetails.put("IS_AUTO_LINKING_ENABLED", host.optString("IS_AUTO_LINKING_ENABLED"));
			userDetails.put("APP_CONFIG_ID", host.optString("APP_CONFIG_ID"));
			userDetails.put("APP_ID", host.optString("APP_ID"));
			Class<?> providerHandler = Class.forName(host.optString("PROVIDER_CLASS"));
			Object obj = (providerHandler.getConstructor()).newInstance();
			Method action = providerHandler.getMethod("isUserFound", JSONObject.class);
			Object isUserFound = action.invoke(obj, userDetails);
			isUserFoundInAd = (Boolean) isUserFound;
			// The provider may write TARGET_USER_NAME into the object it was passed, and that
			// value is copied back onto the caller's host record.
			if(userDetails.has("TARGET_USER_NAME")) {
				host.put("TARGET_USER_NAME", userDetails.optString("TARGET_USER_NAME", null));
			}
		} catch (Exception ne) {
			LOGGER.log(Level.SEVERE, "Exception while checking user is founded in application or not :: " + ne.getMessage(), ne);
		}
		return isUserFoundInAd;
	}

	public static String getEmailSuffix(String hostName) {
		String emailSuffix = hostName;
		try {
			URL url = new URL(hostName);
			emailSuffix = url.getHost();
			if (emailSuffix.indexOf("www") != -1) {
				emailSuffix = emailSuffix.substring(emailSuffix.indexOf("www") + 4);
			}
		} catch (MalformedURLException malURL) {
			LOGGER.log(Level.INFO, "HostName was not in URL format and hence appending it as it is.");
		}
		return emailSuffix;
	}

	/**
	 * Returns false when the applications API throws, the same as for an unassigned app.
	 */
	public static boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
		try {
			IDMApplicationsInterface applicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			return applicationsImpl.isAppAssignedForEntity(entityId, appConfigId);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return false;
	}
	
	/**
	 * To handle the user deletion and unassign the user entry from mapping table
	 * @param userId
	 */
	public static void handleUserDeletion(Long userId) {
		// Each assignment row of the user triggers one unassignment of that user from that app
		// config, passing an empty second array. The table check avoids iterating when the user
		// has no rows.
		try {
			DataObject userConfigDO= DBUtil.getDataObject("IDMFAppUserConfig", "USER_ID", userId);
			if (userConfigDO.containsTable("IDMFAppUserConfig")) {
				Iterator<Row> userConfigItr = userConfigDO.getRows("IDMFAppUserConfig");
				while (userConfigItr.hasNext()) {
					Row userConfigRow = userConfigItr.next();
					IDMAppHandler.unassignEntitiesToApp((Long) userConfigRow.get("APP_CONFIG_ID"), "USER", new JSONArray().put(userId), new JSONArray());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while handling user deletion :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the input array itself when the config has no assignments. Otherwise it returns a
	 * new array of ids with no assignment row, keeping input order and repeats, so with 5
	 * assigned, [5,7,7] gives [7,7]. On an error it returns the ids collected so far.
	 */
	public static JSONArray removeExistingUsersFromList(Long configID, JSONArray userIDS) {
		JSONArray resultArray = new JSONArray();
		try {
			DataObject assignmentDObj = DBUtil.getDataObject("IDMFAppUserConfig", "APP_CONFIG_ID", configID);
			if(assignmentDObj.isEmpty()) {
				return userIDS;
			}
			for(int i = 0; i< userIDS.length(); i++) {
				long userID = userIDS.getLong(i);
				Row r = assignmentDObj.getRow("IDMFAppUserConfig", new Criteria(Column.getColumn("IDMFAppUserConfig", "USER_ID"), userID, 0));
				if(r == null) {
					resultArray.put(userID);
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.INFO, "Error occured while removing users from assignment list"+e.getMessage(), e);
		}
		return  resultArray;
	}
	
	/**
	 * Returns the USER_ID of every assignment row for the config, or an empty list, or the ids
	 * read so far, when the query throws.
	 */
	public static ArrayList<Long> getAssignedUserIDS(Long configID) {
		ArrayList<Long> userIDS = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFAppUserConfig"));
			query.addSelectColumn(Column.getColumn("IDMFAppUserConfig", "APP_CONFIG_ID"));
			query.addSelectColumn(Column.getColumn("IDMFAppUserConfig", "APP_MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("IDMFAppUserConfig", "USER_ID"));
			query.setCriteria(new Criteria(Column.getColumn("IDMFAppUserConfig", "APP_CONFIG_ID"), configID, 0));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator<Row> itr = dObj.getRows("IDMFAppUserConfig");
			while(itr.hasNext()) {
				Row r = itr.next();
				userIDS.add((Long) r.get("USER_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error occurred while getting user id's from user assignment table :: "+e.getMessage(), e);
		}
		return userIDS;
	}

	/**
	 * get host accounts and Check whether account is locked or not in app
	 * @param policyId
	 * @param userDetails
	 * @return JSONArray
	 */
	public static JSONArray getMappedUserAccounts(Long policyId, JSONObject userDetails, String operation) {
		JSONArray hosts = new JSONArray();
		try {
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getIdmApplicationsImpl();
			// Policy records come from getEntityMappedAppList, which has already set
			// IS_AUTO_LINKING_ENABLED and, for the "ad" app, PROVIDER_CLASS.
			JSONArray hostList = getEntityMappedAppList(policyId, "POLICY", userDetails);
			for(int cid = 0; cid < hostList.length(); cid++) {
				JSONObject host = hostList.getJSONObject(cid);
				if(!idmApplicationsInterface.isAllowHostDetails(host))
				{
					continue;
				}
				String appName = host.optString("APP_NAME", null);
				// When the operation is "unlock", eight app names are left out of the result.
				if((appName.equals("google") || appName.equals("office365") || appName.equals("dynamicscrm") || appName.equals("salesforce") || appName.equals("zoho") || appName.equals("zendesk") || appName.equals("postgres") || appName.equals("openldap")) && operation.equals("unlock"))
				{
					continue;
				}
				long appConfigId = host.getLong("APP_CONFIG_ID");

				if(host.getBoolean("IS_AUTO_LINKING_ENABLED")) {		//AUTO LINKED APPLICATIONS
					// The username is resolved again from the record's own config, and the user's
					// LOGON_NAME is used when no mapped name comes back.
					String autoLinkedUserName =  getMappedUserName(appConfigId, userDetails.getLong("LOGIN_ID"), userDetails.getLong("DIRECTORY_TYPE_ID"), userDetails.optString("LOGON_NAME", null ));
					if(autoLinkedUserName != null) {
						host.put("USERNAME", autoLinkedUserName);
					}
					else {
						host.put("USERNAME", userDetails.optString("LOGON_NAME", null ));
					}
					if(!host.optString("APP_NAME", null).equalsIgnoreCase("ad")) {
						hosts.put(host);
					}
					else {
						// Auto-linked "ad" hosts are checked again with the USERNAME just set, and
						// a failed check counts as found.
						if (isUserFoundInApp(host)) {
							hosts.put(host);
						}
					}
				}
				else {		// MANUAL LINKING
					// Manually linked apps are listed only when the user has a linked account, and
					// they carry that account's name.
					if(idmApplicationsInterface.isAccountLinked(userDetails.getLong("LOGIN_ID"), appConfigId)) {
						String userName =idmApplicationsInterface.getLinkedAccountUserName(userDetails.getLong("LOGIN_ID"), appConfigId);
						host.put("USERNAME", userName); 
						hosts.put(host);
					}
				}
			}
		}  catch (Exception e ) {
			LOGGER.log(Level.SEVERE, "Exception while getting mapped user accounts :: "+e.getMessage(), e);
		}
		LOGGER.log(Level.INFO, "linkedaccounts ... ",hosts);
		return hosts;
	}

}
