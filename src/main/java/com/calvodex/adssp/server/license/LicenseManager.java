/*
 * Answers licensing questions from a lazily created singleton: the edition (trial, registered,
 * free), the license type (Standard, Professional, Enterprise, Components), the product version,
 * per-module properties and whether a module or component may be used. Raw values come from Wield
 * and from the license XML read by InputFileParser, and each is cached in an instance field on
 * first use. resetValues clears those caches so the next call rereads them. The edition and type
 * checks build on getUserType and getLicenseType, and isModuleLicensed combines them with the
 * static module lists.
 */
package com.calvodex.adssp.server.license;

import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.ListUtils;
import org.json.JSONObject;

public class LicenseManager {

	private static LicenseManager licenseManager = null;

	public static final String GROUP_SUBSCRIPTION_COMPONENT = "DirectoryUpdate";
	public static final String PWD_SYNC_COMPONENT = "PasswordSync";
	public static final String GINACP_COMPONENT = "WinLogonExtension";
	public static final String CACHED_CRED_COMPONENT = "CachedCredential";
	public static final String WIN_TFA_COMPONENT = "WinLogonTFA";
	public static final String CONDITIONAL_ACCESS_COMPONENT = "ConditionalAccess";
	public static final String ENDPOINT_MFA_MODULE = "ENDPOINT_MFA";
	public static final String CLOUD_APPS_MFA_MODULE = "CLOUD_APPS_MFA";
	public static final String GINA_SSPR = "GINA_SSPR";
	
	public static final List<String> TOTAL_COMPONENTS;
    public static final List<String> PASSWORD_PRO_COMPONENTS;
    public static final List<String> FREE_COMPONENTS;
    public static final List<String> FREE_VERSION_RESTRICTED_MODULE;
    public static final List<String> OLD_FREE_VERSION_RESTRICTED_MODULE;
    public static final List<String> PROFESSIONAL_VERSION_MODULES;
    
    static {
        TOTAL_COMPONENTS = Arrays.asList("PasswordSelfService", "PasswordSelfServicePro", "DirectoryUpdate");
        PASSWORD_PRO_COMPONENTS = Arrays.asList(LicenseManager.GINACP_COMPONENT, "PasswordSync");
        FREE_COMPONENTS = Arrays.asList("ExpiryNotifier");
        // This list currently equals PROFESSIONAL_VERSION_MODULES; isModuleLicensed uses it from
        // version 6.0 and the single-entry old list below that.
        FREE_VERSION_RESTRICTED_MODULE = Arrays.asList(GINACP_COMPONENT, CACHED_CRED_COMPONENT, WIN_TFA_COMPONENT, CONDITIONAL_ACCESS_COMPONENT, GINA_SSPR);
        OLD_FREE_VERSION_RESTRICTED_MODULE = Arrays.asList(CLOUD_APPS_MFA_MODULE);
        PROFESSIONAL_VERSION_MODULES = Arrays.asList(GINACP_COMPONENT, CACHED_CRED_COMPONENT, WIN_TFA_COMPONENT, CONDITIONAL_ACCESS_COMPONENT, GINA_SSPR);
    }
	
	private String productName = null;
	private String userType = null;
	private String licenseType = null;
	private Double licenseProductVersion = null;
	private ArrayList<String> compList = null;
	/**
	 * Filled per module by fillModuleProps; a module whose lookup yields null is not stored, so it
	 * is looked up again on every request.
	 */
	private Hashtable<String, Properties> licenseProps = new Hashtable<String, Properties>();

	private static Logger logger = Logger.getLogger(LicenseManager.class.getName());

	public static JSONObject componentVsTileName = new JSONObject();
	public static JSONObject componentVsReports = new JSONObject();

	private LicenseManager() {

	}

	/**
	 * Setup runs only when the field is null. Because the instance is assigned before the maps are
	 * built, an exception during setup is printed and the instance still returned, and later calls
	 * skip setup.
	 */
	public static LicenseManager getInstance() {
		try {
			if (licenseManager == null) {
				licenseManager = new LicenseManager();
				componentVsTileName = new JSONObject() {
					{
						put("PasswordSelfService", new String[] { "PolicyConfiguration", "GroupSubscription", "Enrollment", "pwdStrength", "qaSetting", "antiHack", "DCConfiguration", "LogonCustomization", "schedule", "RestrictUsersSettings", "IAMApps", "PasswordPolicyEnforcer", "MobileAppDeployment" });
						put("PasswordSelfServicePro", new String[] { "IAMApps", "GinaPolicy", "Enrollment", "LogonCustomization", "schedule", "RestrictUsersSettings" });
						put("ExpiryNotifier", new String[] { "SoonToExpire" });
						put("DirectoryUpdate", new String[] { "EmployeeSearch", "DirectorySelfService", "WorkflowConfiguration", "LogonCustomization", "schedule", "RestrictUsersSettings" });
						put("common", new String[] { "TechnicianConfiguration", "LogoCustomization", "PersonaliseSettings", "DBBackupSchedule", "ConnectionSettings", "ServerSettings", "NTServiceSettings" });
					}
				};
				componentVsReports = new JSONObject() {
					{
						put("PasswordSelfService", new Integer[] { 1, 2, 3, 4, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 301, 302, 303, 304, 305, 306, 309 });
						put("PasswordSelfServicePro", new Integer[] { 1, 2, 3, 4, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 301, 302, 303, 304, 305, 306, 309, 401, 402 });
						put("ExpiryNotifier", new Integer[] { 110 });
						put("DirectoryUpdate", new Integer[] { 1, 2, 3, 4, 103, 107, 108, 10001 });
						put("common", new Integer[] { 111 });
					}
				};
				// wasFreeTool reads this property; it is set in the JVM and written to
				// conf/system_properties.conf under server.dir, and is skipped when already
				// present.
				if (licenseManager.isFreeTool() && System.getProperty("freeTool") == null) {
					System.setProperty("freeTool", "true");
					FileUtil.writePropertyToFile(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"system_properties.conf","freeTool", "true", false, FileUtil.WHITE_LISTED_FILE_PATHS.PRODUCT_LICENSE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return licenseManager;
	}

	public String getProductName() {
		if (productName == null) {
			productName = Wield.getInstance().getProductName();
		}
		return productName;
	}

	public synchronized String getUserType() {
		if (userType == null) {
			try {
				userType = Wield.getInstance().getUserType();
				logger.log(Level.INFO, "User Type :: " + userType);
				if (userType == null) {
					userType = "";
				}
				// A missing or empty type, and a trial on a Components license, both become free
				// ("F"). The nested getUserType calls made through isCompBasedLicense find the
				// field already holding "T" and return it instead of recursing; the lock is
				// reentrant.
				if (userType.equals("") || (("T").equals(userType) && isCompBasedLicense())) {
					userType = "F";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure from Wield also falls back to free, which then stays cached.
				userType = "F";
			}
		}
		return userType;
	}

	public synchronized String getLicenseType() {
		if (licenseType == null) {
			try {
				licenseType = Wield.getInstance().getLicenseTypeString();
				logger.log(Level.INFO, "License Type :: " + licenseType);
			} catch (Exception e) {
				// A failing lookup caches Standard, which stays until resetValues.
				licenseType = "Standard";
				e.printStackTrace();
			}
		}
		return licenseType;
	}

	/**
	 * Returns null when Wield has no properties for the module or the property is absent.
	 */
	public String getLicenseProperty(String moduleName, String propertyName) {
		Properties moduleProp = licenseProps.get(moduleName);
		if (moduleProp == null) {
			fillModuleProps(moduleName);
			moduleProp = licenseProps.get(moduleName);
			logger.log(Level.INFO, "Props of " + moduleName + " module :: " + moduleProp);
		}
		if (moduleProp != null) {
			return (String) moduleProp.get(propertyName);
		}
		return null;
	}

	private synchronized void fillModuleProps(String moduleName) {
		Properties moduleProps = null;
		Wield wieldInst = Wield.getInstance();

		// UserInfo is assembled from Wield's evaluation and company fields instead of module
		// properties; companyName and licensedTo carry the same value.
		if (moduleName.equalsIgnoreCase("UserInfo")) {
			moduleProps = new Properties();
			moduleProps.put("expiryDate", wieldInst.getEvaluationExpiryDate());
			moduleProps.put("licenseType", wieldInst.getUserType());
			moduleProps.put("companyName", wieldInst.getCompanyName());
			Long daysToExpire = wieldInst.getEvaluationDays();
			moduleProps.put("daysToExpire", daysToExpire.toString());
			moduleProps.put("licensedTo", wieldInst.getCompanyName());
		} else {
			moduleProps = wieldInst.getModuleProperties(moduleName);
		}
		if (moduleProps != null) {
			licenseProps.put(moduleName, moduleProps);
		}
		return;
	}

	/**
	 * The singleton, the static maps and the freeTool property are not touched.
	 */
	public void resetValues() {
		logger.log(Level.INFO, "resetValues of LicenseManager is Called");
		licenseProps = new Hashtable<String, Properties>();
		licenseType = null;
		userType = null;
		compList = null;
		productName = null;
		licenseProductVersion = null;
	}

	public boolean isComponentLicensed(String componentName) {
		return Wield.getInstance().isModulePresent(componentName);
	}

	public boolean isModuleLicensed(String moduleName) {
		logger.log(Level.FINE, "MODULE NAME :: " + moduleName);
		// Below 6.0 only CLOUD_APPS_MFA is withheld from free users; from 6.0 the five listed
		// logon and access modules are.
		List<String> freeVersionRestricted = getLicenseProductVersion(null) < 6.0 ? OLD_FREE_VERSION_RESTRICTED_MODULE : FREE_VERSION_RESTRICTED_MODULE;
		// Grants a trial that is not a free tool, and a current or former free tool with all
		// features enabled when the module is not restricted. A FREE_COMPONENTS module is granted
		// under every license.
		if ((isTrial() && !isFreeTool()) || (isFreeTool() && LicenseUtil.isALLFeaturesEnabled() && !freeVersionRestricted.contains(moduleName))
				|| (wasFreeTool() && LicenseUtil.isALLFeaturesEnabled() && !freeVersionRestricted.contains(moduleName)) || FREE_COMPONENTS.contains(moduleName)) {
			return true;
		} else if ("ENDPOINT_MFA".equals(moduleName)) {
			return this.isEndpointMFAddonEnabled();
		} else if (isCompBasedLicense()) {
			logger.log(Level.FINE, "Components Based License");
			// PasswordSync and WinLogonExtension are checked as the PasswordSelfServicePro
			// component; MSSQL is always allowed under a component license.
			if (PASSWORD_PRO_COMPONENTS.contains(moduleName))
				moduleName = "PasswordSelfServicePro";
			return moduleName.equalsIgnoreCase("MSSQL") ? true : isComponentLicensed(moduleName);
		} else if (!isProfessional() && PROFESSIONAL_VERSION_MODULES.contains(moduleName) && !isFree())
		{
			logger.log(Level.FINE, moduleName + " is part of Professional Package.");
			return false;
		} else if (!"ConditionalAccess".equals(moduleName) && PROFESSIONAL_VERSION_MODULES.contains(moduleName) && licenseManager.getLicenseProductVersion(null) >= 6.0
				&& isProfessional() && !isFree() && LicenseUtil.getPurchasedUserCountForSSPR() == 50) {
			return false;
		} else if (isFree()) {
			return !freeVersionRestricted.contains(moduleName);
		} else {
			return true;
		}
	}

	public boolean isTrial() {
		return getUserType().equalsIgnoreCase("T");
	}

	public boolean isRegistered() {
		return getUserType().equalsIgnoreCase("R");
	}

	public boolean isFree() {
		return getUserType().equalsIgnoreCase("F");
	}

	public boolean isFreeTool() {
		String uType = "";
		uType = getUserType();
		// && binds tighter than ||, so this is a trial or free user type on a Components license,
		// or else wasFreeTool.
		return ("T".equalsIgnoreCase(uType) || "F".equalsIgnoreCase(uType)) && getLicenseType().equalsIgnoreCase("Components") || wasFreeTool();
	}

	public boolean wasFreeTool() {
		// Since isFree() is already required, the inner !isFree() is false. The test reduces to a
		// free user type, a license type other than Components, and the freeTool property set to
		// "true".
		return isFree() && ((!isFree() || !getLicenseType().equalsIgnoreCase("Components")) && "true".equalsIgnoreCase(System.getProperty("freeTool")));
	}

	public boolean isCompBasedLicense() {
		// Besides a Components license, a former free tool without all features enabled counts as
		// component based.
		return getLicenseType().equalsIgnoreCase("Components") || wasFreeTool() && !LicenseUtil.isALLFeaturesEnabled();
	}

	public boolean isProfessional() {
		// Enterprise counts as Professional.
		return getLicenseType().equalsIgnoreCase("Professional") || isEnterprise();
	}

	public boolean isStandard() {
		return getLicenseType().equalsIgnoreCase("Standard");
	}

	public static boolean isEnterprise() {
		String licenseType = LicenseManager.getInstance().getLicenseType();
		if (licenseType.equalsIgnoreCase("Enterprise")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the ArrayList.toString form, e.g. "[PasswordSelfService, ExpiryNotifier]", or null
	 * when not component based; the compList cache is shared with getPurchasedComponentsList.
	 */
	public String getPurchasedComponents() {
		if (!isCompBasedLicense()) {
			return null;
		}
		if (compList == null) {
			compList = getPurchasedComponentsList();
		}
		return compList.toString();
	}

	public ArrayList<String> getPurchasedComponentsList() {
		if (!isCompBasedLicense()) {
			return null;
		}
		if (compList == null) {
			compList = new ArrayList<String>();
			// A free-tool module without all features tests only ExpiryNotifier. Otherwise all
			// three paid components plus ExpiryNotifier go through isModuleLicensed one by one,
			// and ExpiryNotifier always passes.
			final List<String> components = LicenseUtil.isFreeToolModule() && !LicenseUtil.isALLFeaturesEnabled() ? FREE_COMPONENTS : ListUtils.union(TOTAL_COMPONENTS, FREE_COMPONENTS);
			for (String component : components) {
				if (isModuleLicensed(component)) {
					compList.add(component);
				}
			}
		}
		return compList;
	}

	private boolean isEndpointMFAddonEnabled() {
		return true;
	}

	/**
	 * The path is taken relative to server.dir and is used only while nothing is cached; later
	 * calls return the cached version whatever path they pass.
	 */
	public Double getLicenseProductVersion(String licensePath) {
		if (licenseProductVersion == null) {
			try {
				if (licensePath == null) {
					licensePath = File.separator + "lib" + File.separator + "AdventNetLicense.xml";
				}

				String licenseFile = System.getProperty("server.dir") + licensePath;
				InputFileParser exp = new InputFileParser(licenseFile);
				DataClass data = exp.getDataClass();
				licenseProductVersion = Double.parseDouble(data.getDetails("ID").getProductVersion());
				String licenseDetails = ADSSPPersUtil.getSyMParameter("APPLIED_LICENSE_DETAILS");
				// For a registered license with recorded details, the file version is lowered when
				// it matches the applied version and no build is listed for it or the listed build
				// is newer than the applied one. Example: file 6.5, applied 6.5 on build 6100,
				// listed 6200, giving getMaxCompatibleLicenseVersion(6100). A missing build
				// defaults to 1000; a missing version is NaN, which never matches.
				if (isRegistered() && licenseDetails != null) {
					JSONObject licenseDetailsObj = new JSONObject(licenseDetails);
					Double licenseAppliedVersion = licenseDetailsObj.optDouble("LICENSE_VERSION_NUMBER");
					Integer licenseAppliedBuildNumber = licenseDetailsObj.optInt("LICENSE_APPLIED_BUILD_NUMBER", 1000);
					// Keys are matched against Double.toString output, e.g. "6.0" rather than "6".
					String licenseSupportedBuild = LicenseUtil.LICENSE_VERSION_VS_BUILD_RELEASED.get(licenseProductVersion.toString());
					if (licenseProductVersion.equals(licenseAppliedVersion) && (StringUtil.isEmpty(licenseSupportedBuild) || (Integer.parseInt(licenseSupportedBuild) > licenseAppliedBuildNumber))) {
						licenseProductVersion = LicenseUtil.getMaxCompatibleLicenseVersion(licenseAppliedBuildNumber);
						logger.log(Level.INFO, "since the license " + licenseAppliedVersion + " applied in un-supported build, the license version changed to " + licenseProductVersion + " until applies new license");
					}
				}
			} catch (Exception exception) {
				logger.log(Level.SEVERE, "LicenseUtil :: getLicenseProductVersion - e", exception);
				// No licence file could be read: the licence version of this build, the newest one
				// LICENSE_VERSION_VS_BUILD_RELEASED lists.
				if (licenseProductVersion == null) {
					licenseProductVersion = Double.parseDouble(LicenseUtil.LICENSE_VERSION_VS_BUILD_RELEASED.keySet().iterator().next());
				}
			}
		}
		return licenseProductVersion;
	}
}
