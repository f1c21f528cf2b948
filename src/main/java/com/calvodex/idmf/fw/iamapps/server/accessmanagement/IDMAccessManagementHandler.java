/*
 * Holds the database helpers for access-management apps. The features table is read into a
 * name-to-bit map. Config parameters are handed to an auth handler class, which is looked up per
 * app and created by reflection. The per-config row in APPFwAMConfigProps holds a JSON string of
 * the allowed URL properties, and it can be written and read back again.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthInterface;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMAccessManagementHandler {

	private static final Logger LOGGER = Logger.getLogger(IDMAccessManagementHandler.class.getName());
	
	/**
	 * Whitelist of property keys that are kept in the URL_KEYS column. Keys not listed here are
	 * dropped when properties are saved.
	 */
	private static final ArrayList<String> URL_KEYS = new ArrayList<>(
		Collections.singletonList(
			"INSTANCE_URL"
		)
	);
	
	/**
	 * Builds an object that maps each FEATURE_NAME to its FEATURE_BIT, across every row of the
	 * table. On any error the map built so far is returned, which is possibly empty.
	 */
	public static JSONObject getFeatures() {
		JSONObject features = new JSONObject();
		try {
			DataObject featuresDO = CommonUtil.getPersistence().get("IDMFAMFeatures", (Criteria) null);
			Iterator<Row> featuresItr = featuresDO.getRows("IDMFAMFeatures");
			while (featuresItr.hasNext()) {
				Row featureRow = featuresItr.next();
				features.put(featureRow.get("FEATURE_NAME").toString(), featureRow.get("FEATURE_BIT"));
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return features;
	}
	
	/**
	 * Goes from the config to its APP_ID, then to that app's auth credentials row. It creates the
	 * class named in HANDLER_CLASS with its no-argument constructor. A class that is missing or
	 * not an auth interface makes this method throw.
	 */
	public static void addOrUpdateAppConfigParams(Long appConfigId, JSONObject appConfigParams) throws Exception{
		Row authCredentialsRow = IDMAccessManagementAuthHandler.getAuthCredentialsRow((Long)IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID"));
		IDMAccessManagementAuthInterface authInterface = (IDMAccessManagementAuthInterface)Class.forName(String.valueOf((Object)authCredentialsRow.get("HANDLER_CLASS"))).newInstance();
		authInterface.addOrUpdateAuthConfigParams(appConfigId, appConfigParams);
	}
	
	/**
	 * Keeps only the whitelisted keys. For example, {"INSTANCE_URL":"x","OTHER":1} is stored as
	 * {"INSTANCE_URL":"x"}. It then updates the existing row for the config or adds a new one, and
	 * the single persistence.update call below writes either case.
	 */
	public static void addOrUpdateAppConfigProps(Long appConfigId, JSONObject appConfigProps) throws Exception{
		Persistence persistence = CommonUtil.getPersistence();
		JSONObject urlKeys = new JSONObject();
		Iterator<String> itr = appConfigProps.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			if (URL_KEYS.contains(key)){
				urlKeys.put(key, appConfigProps.get(key));
			}
		}
		
		DataObject appConfigParamsDO = DBUtil.getDataObject(persistence, "APPFwAMConfigProps", "APP_CONFIG_ID", appConfigId);
		if(appConfigParamsDO.containsTable("APPFwAMConfigProps")) {
			Row authParamsRow = appConfigParamsDO.getFirstRow("APPFwAMConfigProps");
			authParamsRow.set("URL_KEYS", urlKeys.length()<0?null:urlKeys.toString());
			appConfigParamsDO.updateRow(authParamsRow);
		} else {
			Row authParamsRow = new Row("APPFwAMConfigProps");
			authParamsRow.set("APP_CONFIG_ID", appConfigId);
			authParamsRow.set("URL_KEYS", urlKeys.length()<0?null:urlKeys.toString());
			appConfigParamsDO.addRow(authParamsRow);
		}
		persistence.update(appConfigParamsDO);
	}
	
	/**
	 * Returns null both when the config has no row and when its URL_KEYS column is null. Otherwise
	 * it parses the stored string back into JSON.
	 */
	public static JSONObject getURLKeys(Long appConfigId) throws Exception{
		Row configPropsRow = (Row)DBUtil.getRowFromTable("APPFwAMConfigProps", "APP_CONFIG_ID", appConfigId);
		if (configPropsRow != null) {
			Object urlKeys = configPropsRow.get("URL_KEYS");
			return urlKeys==null?null:new JSONObject(urlKeys.toString());
		}
		return null;
	}
}
