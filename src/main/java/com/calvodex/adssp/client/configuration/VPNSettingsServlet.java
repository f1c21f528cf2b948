/*
 * Serves the VPN settings page as JSON: getVPNSettings reports the licensing state, whether cached
 * credential update is on, and the provider settings taken from VPNSettingsHandler, while
 * setVPNSettings saves or removes that configuration. Both methods build one JSONObject and catch
 * every exception inside. Both always finish by writing that object with
 * CommonUtil.setResponseJSON, so the client gets a body even on failure. The class keeps no state
 * beyond its lazily created singleton.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.VPNSettingsHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNSettingsServlet {

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile VPNSettingsServlet instance = null;
	private static Logger logger = Logger.getLogger(VPNSettingsServlet.class.getName());

	public static VPNSettingsServlet getInstance() {
		if (instance == null) {
			synchronized (VPNSettingsServlet.class) {
				if (instance == null) {
					instance = new VPNSettingsServlet();
				}
			}
		}
		return instance;
	}

	public void getVPNSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException {

		JSONObject responseObject = new JSONObject();
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			LicenseManager licenseManager = LicenseManager.getInstance();
			// The module is flagged licensed only for a non-trial install that has
			// CachedCredential. Trial installs get the evaluation warning and all others the
			// standard one, each with the buy-now button text.
			if (!licenseManager.isTrial() && licenseManager.isModuleLicensed("CachedCredential")) {
				responseObject.put("IS_MODULE_LICENSED", true);
			} else {
				String licenseWarning = licenseManager.isTrial() ? rb.getString("adssp.common.text.eval_profess") : rb.getString("adssp.common.text.std_profess");
				responseObject.put("LICENSE_BUTTON_TEXT", rb.getString("adssp.common.button.buy_now"));
				responseObject.put("LICENSE_WARNING", licenseWarning);
			}

			// A null type bit means cached credential update is not configured at all. The
			// without-VPN flag is tested only once the bit is non-null, so isCCUTypeEnabled never
			// receives null.
			Long cacheUpdateTypeBit = VPNSettingsHandler.getCacheUpdateTypeBit(null);
			boolean isCCUEnabled = cacheUpdateTypeBit != null;
			responseObject.put("IS_CCU_ENABLED", isCCUEnabled);
			responseObject.put("IS_CCU_WITHOUT_VPN_ENABLED", isCCUEnabled && VPNSettingsHandler.isCCUTypeEnabled(cacheUpdateTypeBit, VPNSettingsHandler.WITHOUT_VPN_CLIENT));
			responseObject.put("VPN_PROVIDERS", VPNSettingsHandler.getVPNProviders());

			responseObject.put("VPN_PROVIDER_SETTINGS", VPNSettingsHandler.getVPNProviderSettings(false));
			responseObject.put("VPN_TYPE_VS_PARAM", VPNSettingsHandler.VPN_TYPE_VS_PARAMS);

		} catch (Exception e) {
			responseObject.put("eSTATUS", "ERROR IN FETCHING DATA");
			logger.log(Level.SEVERE, "VPNSettingsServlet :: getVPNSettings : " + "Exception - " + e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	public void setVPNSettings(HttpServletRequest request, HttpServletResponse response) {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			// Unlike the read path, trial installs may save here as well as licensed ones.
			if (LicenseManager.getInstance().isTrial() || LicenseManager.getInstance().isModuleLicensed("CachedCredential")) {
				com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
				// A missing IS_CCU_ENABLED reads as false and removes the configuration instead of
				// saving it.
				if (requestObject.optBoolean("IS_CCU_ENABLED")) {
					if (VPNSettingsHandler.preValidate(requestObject)) {
						// setCCUConfiguration is given responseObject so it can write its own
						// status; the success key is added only when it returns true.
						if (VPNSettingsHandler.setCCUConfiguration(requestObject, responseObject)) {
							responseObject.put("sSTATUS", "adssp.configuration.admin_tools.vpn_settings.sucess");
						}
					} else {
						throw new Exception("INVALID_DATA");
					}
				} else {
					VPNSettingsHandler.removeCCUConfiguration(requestObject, responseObject);
				}
			} else {
				responseObject.put("eSTATUS", ResourceBundleMgr.getInstance().getBundle(request).getString("adssp.common.text.std_profess"));
			}
		} catch (Exception e) {
			// Only the INVALID_DATA thrown above maps to a message key; every other failure is
			// just logged, and the response keeps whatever was already put.
			if (e.getMessage().equalsIgnoreCase("INVALID_DATA")) {
				responseObject.put("eSTATUS", "adssp.configuration.admin_tools.vpn_settings.mandatory_fields_error");
			}
			logger.log(Level.SEVERE, "VPNSettingsServlet :: setVPNSettings : " + "Exception - " + e.getMessage());
		}

		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
}
