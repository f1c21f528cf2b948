/*
 * Reads password sync data from the persistence tables for the applications bound to a policy.
 * getMappedAppConfigIds yields a policy's config ids in the form getMappedAppConfigDetails takes.
 * getMappedAppConfigDetails flattens each configuration and its parameters into one JSON object
 * per config, including the PROVIDER_CLASS found by getClassName. getAutoLinkedAppCIds lists the
 * configurations that have auto linking on. getClassName lets exceptions propagate, while the
 * other lookups log what they catch and return what they have.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSyncHandler {

	private static Logger logger = Logger.getLogger("IDMFLogger");

	/**
	 * method to fetch the password sync class name of an application
	 * @param appId
	 * @return password sync class name, or empty string if none is configured
	 * @throws java.lang.Exception
	 */
	public static String getClassName(long appId) throws Exception{
		Criteria pwdSyncPropsCriteria = new Criteria(Column.getColumn("IDMFPasswordSyncProps", "APP_ID"), appId, 0,false);
		DataObject pwdSyncPropsDO = CommonUtil.getPersistence().get("IDMFPasswordSyncProps", pwdSyncPropsCriteria);
		// When several rows match, only the first row's class is used. A row whose
		// PASSWORD_SYNC_CLASS is null yields null, not the empty string.
		if(pwdSyncPropsDO.containsTable("IDMFPasswordSyncProps")){
			Row pwdSyncPropRow = pwdSyncPropsDO.getFirstRow("IDMFPasswordSyncProps");
			return (String) pwdSyncPropRow.get("PASSWORD_SYNC_CLASS");
		}
		return "";
	}


	/**
	 * method to fetch App Config Ids which are mapped to the policy
	 * @param policyId
	 * @return mappedAppConfigIds
	 */

	public static JSONArray getMappedAppConfigIds(Long policyId) {

		JSONArray mappedAppConfigIds = new JSONArray();

		try {

			// getInstance is called before the static accessor, and its return value is discarded.
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			ArrayList appConfigIdList = idmApplicationsImpl.getMappedAppConfigIds("POLICY", policyId);

			for (int i = 0; i < appConfigIdList.size(); i++) {
				mappedAppConfigIds.put(appConfigIdList.get(i));
			}

		} catch (JSONException e) {
			// Only JSONException is handled here; it is logged, and any ids already copied are
			// returned.
			logger.log(Level.INFO, "Exception :: ", e);
		} 
		return mappedAppConfigIds;

	}

	/**
	 * method to fetch App Config details for the mapped App Config Ids
	 * @param mappedAppConfigIds
	 * @param dirTypeId
	 * @return mappedConfigProps
	 */
	public static JSONObject getMappedAppConfigDetails(JSONArray mappedAppConfigIds, Long dirTypeId){

		JSONObject mappedConfigProps = new JSONObject();

		try {

			Persistence persistence = CommonUtil.getPersistence();

			// The ids are copied into a Long array so they can be passed as a single criteria
			// value against APP_CONFIG_ID.
			Long[] configIds = new Long[mappedAppConfigIds.length()];
			for (int i = 0; i < mappedAppConfigIds.length(); i++) {
				configIds[i] = mappedAppConfigIds.getLong(i);
			}

			Criteria appConfigCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configIds, 8, false);
			DataObject appConfigDO = persistence.get("IDMFAppConfig", appConfigCriteria);
			Iterator appConfigItr = appConfigDO.getRows("IDMFAppConfig");

			while (appConfigItr.hasNext()) {

				Row appConfigRow = (Row) appConfigItr.next();

				Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
				Long appId = (Long) appConfigRow.get("APP_ID");
				String appName = (String) IDMAppHandler.getAppDetails(appId, "APP_NAME");
				// MODULES is stored as text and parsed as a long. A missing or non-numeric value
				// throws and ends the whole loop.
				Long iamModulesConfigBit = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));

				JSONObject appConfigProps = new JSONObject();
				appConfigProps.put("APP_CONFIG_ID", appConfigId);
				appConfigProps.put("APP_ID", appId);
				appConfigProps.put("APP_NAME", appName);
				appConfigProps.put("PROVIDER_NAME", IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME"));
				appConfigProps.put("APPLICATION_NAME", appConfigRow.get("APPLICATION_NAME"));
				appConfigProps.put("MODULES", iamModulesConfigBit);
				appConfigProps.put("PROVIDER_CLASS", PasswordSyncHandler.getClassName(appId));
				appConfigProps.put("IS_AUTO_LINKING_ENABLED", ((Boolean) IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "IS_AUTO_LINKING_ENABLED")).booleanValue());

				Criteria appConfigParamsCriteria = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0, false);
				DataObject appConfigParamsDO = persistence.get("IDMFAppConfigParams", appConfigParamsCriteria);
				Iterator appConfigParamsItr = appConfigParamsDO.getRows("IDMFAppConfigParams");

				while (appConfigParamsItr.hasNext()) {
					Row appConfigParamRow = (Row) appConfigParamsItr.next();
					// The fixed keys set above take precedence, so a parameter row named, say,
					// APP_NAME is skipped. When two parameter rows share a name, the first one
					// read wins.
					if (!appConfigProps.has((String) appConfigParamRow.get("PARAM_NAME"))) {
						appConfigProps.put((String) appConfigParamRow.get("PARAM_NAME"), appConfigParamRow.get("PARAM_VALUE"));
					}
				}
				// Entries are keyed by the config id as a string, so config 42 is stored under
				// "42".
				mappedConfigProps.put(appConfigId.toString(), appConfigProps);
			}
		} catch (Exception e) {
			// Any failure stops processing, and the configs already added are returned, so the
			// result may be partial or empty.
			logger.log(Level.SEVERE,"Exception occurred while getting mapped application configuration details :: " + e.getMessage(), e); 
		}

		return mappedConfigProps;
	}

	/**
	 * Used to fetch the application configuration ids which have auto linking enabled
	 * @return configIds
	 */
	public static ArrayList <Long> getAutoLinkedAppCIds() {
        try {
            ArrayList <Long> configIds = new ArrayList< Long >();
            Criteria accLinkingCriteria = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "IS_AUTO_LINKING_ENABLED"), true, 0);
            DataObject accLinkingDO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", accLinkingCriteria);
            // If the result holds no such table, the empty list is returned.
            if(accLinkingDO.containsTable("IDMFAppConfigAccLinkSettings")){
                Iterator accLinkingItr = accLinkingDO.getRows("IDMFAppConfigAccLinkSettings");
                while(accLinkingItr.hasNext()){
                    Row accLinkingRow = (Row) accLinkingItr.next();
                    configIds.add((Long) accLinkingRow.get("APP_CONFIG_ID"));
                }
            }
            return configIds;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting auto linked application ids :: "+e.getMessage(), e);
        }
        // A failed lookup returns null, not an empty list, so callers must check for null
        // separately from an empty result.
        return null;
    }
}
