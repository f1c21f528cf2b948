/*
 * Reads and writes an app configuration's OAuth claims and decides whether a module is on for it.
 * isModuleEnabled is also used for SAML; it checks the optional enabled flag before scanning the
 * configuration's enabled modules by name. Claims are stored as plain rows. Replacing them takes
 * flushMappedClaimAttribDetails and then setOAuthClaimAttribute, because adding never removes old
 * rows.
 */
package com.calvodex.wsmfw.apf.module.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * OAuth SSO of application configurations: whether it is on, and the claims sent to the app
 * (APFOAuthClaimAttributes, one row per claim).
 */
public class APFOAuthHandler {

	/**
	 * True when the configuration has the OAUTH_SSO module; with checkEnabled the configuration
	 * must also be enabled.
	 */
	public static boolean isOAuthSSOConfiguredForApp(Long appConfigId, boolean checkEnabled) throws Exception {
		return isModuleEnabled(appConfigId, "OAUTH_SSO", checkEnabled);
	}

	public static boolean isModuleEnabled(Long appConfigId, String moduleName, boolean checkEnabled) throws Exception {
		// Only Boolean.TRUE passes; a missing or non-boolean IS_ENABLED reads as disabled.
		if (checkEnabled && !Boolean.TRUE.equals(APFAppHandler.getAppConfigProperty(appConfigId, "IS_ENABLED"))) {
			return false;
		}
		Iterator<Row> modules = APFAppHandler.getAppConfigEnabledModulesDO(appConfigId).getRows("APFModules");
		while (modules.hasNext()) {
			// Names are compared exactly, case included.
			if (moduleName.equals(modules.next().get("MODULE_NAME"))) {
				return true;
			}
		}
		return false;
	}

	public static JSONArray getOAuthClaimAttributes(Long appConfigId) throws Exception {
		JSONArray claims = new JSONArray();
		DataObject claimsDO = CommonUtil.getPersistence().get("APFOAuthClaimAttributes", new Criteria(Column.getColumn("APFOAuthClaimAttributes", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		Iterator<Row> rows = claimsDO.getRows("APFOAuthClaimAttributes");
		while (rows.hasNext()) {
			// Claims come back in the order the rows are read, with duplicates kept; a
			// configuration with no rows gives an empty array.
			claims.put(rows.next().get("CLAIM_ATTRIBUTE"));
		}
		return claims;
	}

	public static void flushMappedClaimAttribDetails(Long appConfigId) throws Exception {
		// Deletes every claim row of the configuration.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("APFOAuthClaimAttributes", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	}

	public static void setOAuthClaimAttribute(Long appConfigId, JSONArray claimAttributes) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject claimsDO = persistence.constructDataObject();
		for (int i = 0; i < claimAttributes.length(); i++) {
			Row row = new Row("APFOAuthClaimAttributes");
			row.set("APP_CONFIG_ID", appConfigId);
			// Each entry is stored as its string form, so the number 5 is stored as "5".
			row.set("CLAIM_ATTRIBUTE", claimAttributes.get(i).toString());
			claimsDO.addRow(row);
		}
		// All rows go in with one add.
		persistence.add(claimsDO);
	}
}
