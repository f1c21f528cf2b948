/*
 * License adapter for MSSP that always allows a license upgrade to proceed and does nothing after
 * one.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.license.LicenseAdapter;

import org.json.JSONObject;

public class MSSPLicenseAdapterImpl implements LicenseAdapter{

	@Override
	public boolean preLicenseUpgrade(JSONObject requestParams) {
		return true;
	}

	@Override
	public void postLicenseUpgrade(JSONObject requestParams) {

	}

}
