package com.calvodex.ads.fw.license;

import org.json.JSONObject;

/**
 * A product's hooks around a licence upgrade (LICENSE_ADAPTER): preLicenseUpgrade may refuse it,
 * postLicenseUpgrade follows a successful one.
 */
public interface LicenseAdapter {

	boolean preLicenseUpgrade(JSONObject requestParams);

	void postLicenseUpgrade(JSONObject requestParams);
}
