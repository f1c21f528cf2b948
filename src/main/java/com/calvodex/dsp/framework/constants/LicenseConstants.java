package com.calvodex.dsp.framework.constants;

/**
 * Constant class for Product Licensing
 * 
 */
public final class LicenseConstants {

	/**
	 * @value = "LicenseModDetials"
	 */
	public static final String LICENSE_MODULE_DETAILS = "LicenseModDetials";
	/**
	 * @value = "licenseType"
	 */
	public static final String LICENSE_TYPE = "licenseType";
	/**
	 * @value = "licensedTo"
	 */
	public static final String LICENSED_TO = "licensedTo";
	/**
	 * @value = "productName"
	 */
	public static final String PRODUCT_NAME = "productName";
	/**
	 * @value = "productVersion"
	 */
	public static final String PRODUCT_VERSION = "productVersion";
	/**
	 * @value = "buildNumber" 
	 */
	public static final String BUILD_NUMBER = "buildNumber";
	/**
	 * @value = "expiryDate" 
	 */
	public static final String EXPIRY_DATE = "expiryDate";
	/**
	 * @value = "moduleId" 
	 */
	public static final String MODULE_ID = "moduleId";
	/**
	 * @value = "purchasedValue" 
	 */
	public static final String PURCHASED_VALUE = "purchasedValue";
	/**
	 * @value = "usedValue" 
	 */
	public static final String USED_VALUE = "usedValue";
	/**
	 * @value = "issizebased" 
	 */
	public static final String IS_SIZE_BASED = "issizebased";
	/**
	 * @value = "isFreeOrTrailVersion" 
	 */
	public static final String IS_FREE_OR_TRAIL_VERSION = "isFreeOrTrailVersion";
	/**
	 * @value = "complementaryValue" 
	 */
	public static final String COMPLEMENTARY_VALUE = "complementaryValue";

	public static final String AMS_EXPIRY_DATE = "amsExpiryDate";
	/**
	 * This is a separate key from AMS_EXPIRY_DATE, and nothing here ties the two together.
	 */
	public static final String AMS_EXPIRED = "amsExpired";
	public static final String SUPPORT_TYPE = "supportType";
	public static final String SUPPORT_EXPIRY_DATE = "supportExpiryDate";
	
}
