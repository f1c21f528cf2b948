package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Licence questions asked across the product, and the upgrade with an uploaded licence file.
 */
public class LicenseHandler {

	private static final Logger LOGGER = Logger.getLogger(LicenseHandler.class.getName());

	/**
	 * True for a registered licence only; a trial or an absent licence is not purchased.
	 */
	public static boolean isLicensePurchased() {
		return "R".equals(LicenseManager.getLicenseCode());
	}

	/**
	 * True when this product's licence is purchased, or when the applied licence, itself in force,
	 * registers another product's component.
	 */
	public static boolean isAnyProductLicensed() {
		if (isLicensePurchased()) {
			return true;
		}
		JSONObject components = getComponentDetails(null);
		for (String name : components.keySet()) {
			if ("Registered".equalsIgnoreCase(components.getJSONObject(name).optString("LicenseType"))) {
				return true;
			}
		}
		return false;
	}

	public static JSONObject getLicenseDetails() {
		return LicenseManager.getLicenseDetails();
	}

	/**
	 * Component name to licence details (see LicenseXMLParser.getLicenseDetails) of the components
	 * of the applied licence, or of the one named. Nothing is reported while the licence is not in
	 * force.
	 */
	public static JSONObject getComponentDetails(String componentName) {
		JSONObject components = new JSONObject();
		File appliedLicense = LicenseManager.getAppliedLicenseFile();
		if ("F".equals(LicenseManager.getLicenseCode()) || !appliedLicense.isFile()) {
			return components;
		}
		try {
			LicenseXMLParser parser = new LicenseXMLParser(appliedLicense.getAbsolutePath());
			JSONArray names = parser.getAllComponentNames();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				if (componentName == null || componentName.equals(name)) {
					components.put(name, parser.getLicenseDetails(name));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to read the applied license", e);
		}
		return components;
	}

	/**
	 * The licence details for the licence page, with IS_LICENSE_PURCHASED and PRODUCT_NAME.
	 */
	public static JSONObject processLicenseDetails(HttpServletRequest request) {
		JSONObject details = LicenseManager.getLicenseDetails();
		details.put("IS_LICENSE_PURCHASED", isLicensePurchased());
		try {
			details.putOpt("PRODUCT_NAME", CommonUtil.getProductName());
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Product name not available", e);
		}
		return details;
	}

	/**
	 * Applies the uploaded licence file (FILE) for this product: the file must hold this
	 * product's component and pass the licensing engine, otherwise nothing changes and this
	 * throws.
	 */
	public static void upgrade(JSONObject licenseFile) throws Exception {
		File file = (File) licenseFile.get("FILE");
		String productName = CommonUtil.getProductName();
		LicenseXMLParser parser = new LicenseXMLParser(file.getAbsolutePath());
		if (!parser.isComponentPresent(productName)) {
			throw new Exception("The license has no component for " + productName);
		}
		LicenseManager licenseManager = new LicenseManager(productName, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		licenseManager.applyLicense();
	}
}
