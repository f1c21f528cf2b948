package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet-facing licence upgrade. The answer is JSON text with sSTATUS on success or eSTATUS on
 * failure, each an i18n key.
 */
public class LicenseAPI {

	private static final Logger LOGGER = Logger.getLogger(LicenseAPI.class.getName());
	protected static final String UPGRADE_SUCCESS = "ads.header.tab_component.license.license_applied";
	protected static final String INVALID_LICENSE = "ads.header.tab_component.license.invalid_license";

	protected LicenseAPI() {
	}

	/**
	 * The product's adapter may refuse the upgrade; the licence is applied through
	 * LicenseHandler.upgrade, which refuses a licence the licensing engine does not accept. The
	 * status is written to the response; like the servlet methods, null is returned.
	 */
	protected String upgradeLicense(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject fileJson) throws Exception {
		JSONObject status = new JSONObject();
		LicenseAdapter adapter = getAdapter();
		try {
			if (adapter != null && !adapter.preLicenseUpgrade(requestParams)) {
				status.put("eSTATUS", INVALID_LICENSE);
			} else {
				LicenseHandler.upgrade(fileJson);
				status.put("sSTATUS", UPGRADE_SUCCESS);
				if (adapter != null) {
					adapter.postLicenseUpgrade(requestParams);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "License upgrade failed", e);
			status.put("eSTATUS", INVALID_LICENSE);
		}
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}

	private static LicenseAdapter getAdapter() {
		try {
			return (LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER");
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No license adapter", e);
			return null;
		}
	}
}
