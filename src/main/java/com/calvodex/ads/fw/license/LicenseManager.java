package com.calvodex.ads.fw.license;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The licence of this product. An instance holds one component's licence, written to a file of
 * its own, which is checked by the licensing engine (Wield) before it may replace the applied
 * licence, lib/AdventNetLicense.xml. The static methods describe the applied licence: an absent
 * licence file, or one the engine does not report as registered or trial, counts as the free
 * edition ("F").
 */
public class LicenseManager {

	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());
	private static final String APPLIED_LICENSE_FILE = "AdventNetLicense.xml";

	private final String componentName;
	private final String licenseFileLocation;

	/**
	 * Writes the licence content to temp/&lt;component&gt;License.xml under the server home.
	 */
	public LicenseManager(String componentName, String licenseContent) throws Exception {
		this.componentName = componentName;
		File tempDirectory = new File(getServerHome(), "temp");
		tempDirectory.mkdirs();
		File licenseFile = new File(tempDirectory, componentName.replaceAll("[^A-Za-z0-9]", "") + "License.xml");
		Files.write(licenseFile.toPath(), licenseContent.getBytes(StandardCharsets.UTF_8));
		this.licenseFileLocation = licenseFile.getAbsolutePath();
	}

	private static String getServerHome() {
		return System.getProperty("server.home", ".");
	}

	static File getAppliedLicenseFile() {
		return new File(getServerHome() + File.separator + "lib" + File.separator + APPLIED_LICENSE_FILE);
	}

	public String getLicenseFileLocation() {
		return licenseFileLocation;
	}

	public String getLicenseComponentName() {
		return componentName;
	}

	/**
	 * True only when the file holds this component and the licensing engine accepts it for the
	 * first user it lists. Any failure refuses.
	 */
	public boolean isValidateLicense() {
		try {
			LicenseXMLParser parser = new LicenseXMLParser(licenseFileLocation);
			if (!parser.isComponentPresent(componentName)) {
				LOGGER.log(Level.INFO, "License has no component {0}", componentName);
				return false;
			}
			Object user = new CMDClass().getUserList(licenseFileLocation).elementAt(0);
			return Wield.getInstance().doValidation(getServerHome(), (String) user, licenseFileLocation, false, true);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "License validation failed for " + componentName, e);
			return false;
		}
	}

	/**
	 * Replaces the applied licence with this one; refuses a licence that does not validate.
	 */
	public void applyLicense() throws Exception {
		if (!isValidateLicense()) {
			throw new Exception("Invalid license for " + componentName);
		}
		File appliedLicense = getAppliedLicenseFile();
		appliedLicense.getParentFile().mkdirs();
		Files.copy(new File(licenseFileLocation).toPath(), appliedLicense.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Wield.getInstance().reloadXmlFile();
		LOGGER.log(Level.INFO, "License applied for {0}", componentName);
	}

	/**
	 * "R" registered or "T" trial, as the licensing engine reports the applied licence; "F" when
	 * there is no applied licence, or for anything else.
	 */
	public static String getLicenseCode() {
		if (!getAppliedLicenseFile().isFile()) {
			return "F";
		}
		try {
			String userType = Wield.getInstance().getUserType();
			return "R".equals(userType) || "T".equals(userType) ? userType : "F";
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to read the license type", e);
			return "F";
		}
	}

	/**
	 * LICENSE_TYPE_CODE (see getLicenseCode), LICENSE_TYPE, LICENSE_TO, EXPIRY_DATE and
	 * DAYS_TO_EXPIRE from the licensing engine, and COMPONENT_DETAILS, the sections of this
	 * product's component. The free edition has no component details and DAYS_TO_EXPIRE -1.
	 */
	public static JSONObject getLicenseDetails() {
		JSONObject details = new JSONObject();
		String code = getLicenseCode();
		details.put("LICENSE_TYPE_CODE", code);
		details.put("COMPONENT_DETAILS", new JSONObject());
		if ("F".equals(code)) {
			details.put("LICENSE_TYPE", "Free");
			details.put("DAYS_TO_EXPIRE", -1);
			return details;
		}
		try {
			Wield wield = Wield.getInstance();
			details.putOpt("LICENSE_TYPE", wield.getLicenseTypeString());
			details.putOpt("LICENSE_TO", wield.getCompanyName());
			details.putOpt("EXPIRY_DATE", wield.getEvaluationExpiryDate());
			details.put("DAYS_TO_EXPIRE", wield.getEvaluationDays());
			details.put("COMPONENT_DETAILS", getComponentDetails());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to read the license details", e);
		}
		return details;
	}

	/**
	 * Section name to properties, of this product's component in the applied licence; empty when
	 * there is none.
	 */
	public static JSONObject getComponentDetails() {
		try {
			File appliedLicense = getAppliedLicenseFile();
			if (appliedLicense.isFile()) {
				JSONObject details = new LicenseXMLParser(appliedLicense.getAbsolutePath()).getLicenseDetails(CommonUtil.getProductName());
				return details.optJSONObject("COMPONENT_DETAILS", new JSONObject());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to read the applied license", e);
		}
		return new JSONObject();
	}

	/**
	 * A property of a section of this product's applied licence, or null.
	 */
	public static String getPropertyValue(String sectionName, String propertyName) {
		JSONObject section = getComponentDetails().optJSONObject(sectionName);
		if (section != null && section.has(propertyName)) {
			return section.get(propertyName).toString();
		}
		try {
			Properties properties = Wield.getInstance().getModuleProperties(sectionName);
			return properties != null ? properties.getProperty(propertyName) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The days before expiry on which a reminder goes out (ADSLicenseExpiration).
	 */
	public static void setLicenseExpiryDays(JSONArray expiryDays) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		persistence.delete(new Criteria(com.adventnet.ds.query.Column.getColumn("ADSLicenseExpiration", "DAYS"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL));
		DataObject expiryDO = persistence.constructDataObject();
		for (int i = 0; i < expiryDays.length(); i++) {
			Row row = new Row("ADSLicenseExpiration");
			row.set("DAYS", expiryDays.getInt(i));
			row.set("IS_ENABLED", true);
			expiryDO.addRow(row);
		}
		persistence.add(expiryDO);
	}
}
