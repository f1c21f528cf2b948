/*
 * Holds the keys, codes, paths and file names used by the MSSP license code. Most strings are not
 * values themselves. They are either PARAM_NAME keys looked up in FwMSSPLicenseParams, or field
 * names in license details and in license server requests and responses. LicenseServerAPI turns an
 * action code into the stored endpoint path.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.File;

public class LicenseConstants {
	static final String LICENSE_DETAILS = "LicenseDetails";
	static final String EXPIRY_DATE = "EXPIRY_DATE";
	/**
	 * Matched case-insensitively against the expiry date field in getExpiryDate.
	 */
	static final String EXPIRY_DATE_NEVER = "Never";
	static final String COMPONENT_DETAILS = "COMPONENT_DETAILS";
	static final String LICENSE_ID = "LicenseID";
	static final String CUSTOMER_ID = "CustomerID";
	static final String FILE_ENCRYPT_DECRYPT = "FILE_ENCRYPT_DECRYPT";

	/**
	 * Action codes for postToLicenseServer; only REGISTER skips the access token.
	 */
	public static class LicenseActions{
		public static final int NEW = 1;
		public static final int UPGRADE = 2;
		public static final int REMOVE = 3;
		public static final int REGISTER = 4;
		public static final int DOWNLOAD = 5;
	}
	public static class LicenseServer{
		/**
		 * Parameter keys: this one and CREDENTIAL_ID are read and written through the license
		 * parameter table.
		 */
		public static final String LICENSE_SERVER_URL = "LICENSE_SERVER_URL";
		public static final String UNIQUE_KEY = "LICENSE_SERVER_ACCESS_KEY";
		public static final String SUB_LICENSE_ID = "SubLicenseID";
		public static final String PURCHASED_LICENSE_ID = "PurchasedLicenseID";
		public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
		public static final String LICENSE_SERVER_DATE_FORMAT = "yyyy-MM-dd";
		public static final String DEFAULT_DATEPICKER_FORMAT = "dd/MM/yyyy";
		public static final String API_KEY_FROM_DB = "LICENSE_SERVER_API_KEY";
	}
	/**
	 * Every constant here names a parameter row whose value is an endpoint path, not the path
	 * itself.
	 */
	static class LicenseServerAPI{
		public static final String REGISTER_API = "LICENSE_SERVER_REGISTER_API";
		public static final String GET_ACCESS_TOKEN_API = "LICENSE_SERVER_GET_ACCESS_TOKEN_API";
		public static final String GENERATE_SUB_LICENSE_API = "LICENSE_SERVER_GENERATE_SUB_LICENSE_API";
		public static final String UPDATE_SUB_LICENSE_API = "LICENSE_SERVER_UPDATE_SUB_LICENSE_API";
		public static final String REMOVE_SUB_LICENSE_API = "LICENSE_SERVER_REMOVE_SUB_LICENSE_API";
		public static final String GET_SUB_LICENSE_API = "LICENSE_SERVER_GET_SUB_LICENSE_API";


		/**
		 * Maps each of the five action codes to its stored endpoint, read fresh on each call; any
		 * other code throws status 9002.
		 */
		static String getLicenseAPIEndPoint(int actionType) throws BaseStatusCode{
			switch (actionType) {
			case LicenseActions.NEW:
				return CommonLicenseUtils.getLicenseParamValue(GENERATE_SUB_LICENSE_API);
			case LicenseActions.UPGRADE:
				return CommonLicenseUtils.getLicenseParamValue(UPDATE_SUB_LICENSE_API);
			case LicenseActions.REMOVE:
				return CommonLicenseUtils.getLicenseParamValue(REMOVE_SUB_LICENSE_API);
			case LicenseActions.REGISTER:
				return CommonLicenseUtils.getLicenseParamValue(REGISTER_API);
			case LicenseActions.DOWNLOAD:
				return CommonLicenseUtils.getLicenseParamValue(GET_SUB_LICENSE_API);
			default:
				throw BaseStatusCode.getBaseStatusCode(9002);
			}
		}
	}
	public static class LicenseServerResponse{
		public static final String RESPONSE_CODE = "ResponseCode";
		/**
		 * Also used as the request field that carries the refresh token on non-register calls.
		 */
		public static final String UNIQUE_KEY = "UniqueKey";
		public static final String CODE = "Code";
		public static final String EXPIRY_DATE = "ExpiryDate";
		public static final String SUB_LICENSE_ID = "SubLicenseID";
		public static final String NEW_SUB_LICENSE_ID = "NewSubLicenseID";
		public static final String DOWNLOAD_URL = "DownloadUrl";
		public static final String ERROR_MSG = "ErrorMessage";
		public static final String RESULT = "Result";
	}
	/**
	 * Status codes for a client's component license.
	 */
	public static class ClientComponentsLicenseStatus{
		public static final int TRIAL = 0;
		public static final int EXPIRED = 1;
		public static final int FAILED = 2;
		public static final int APPLIED = 3;
		public static final int REGISTERED = 4;
		public static final int COMPONENT_DOWN = 5;
	}
	public static class LicenseServerConstants{
		/**
		 * Sent as the scope on registration and on access-token requests.
		 */
		public static final String SCOPE_VALUE = "me.license.sublicense";
		static final String SCOPE = "scope";
		static final String REFRESH_TOKEN = "refreshToken";
		static final String ACCESS_TOKEN = "accessToken";
	}
	public static class DirectoryNameConstants{
		/**
		 * Built once when the class loads, from the server.home system property; if that property
		 * is unset, the path begins with "null".
		 */
		public static final String LIB_DIRECTORY = System.getProperty("server.home") + File.separator + "lib" + File.separator;
		public static final String TEMP_DIRECTORY = System.getProperty("server.home") + File.separator + "temp" + File.separator;
	}
	public static class LicenseFileNameConstants{
		public static final String FREE = "Free.xml";
		public static final String FREE_LICENSE = "FreeLicense.xml";
		public static final String CLIENT_LICENSE = "clientLicense.xml";
		/**
		 * The file that getLicenseID reads to find the license ID.
		 */
		public static final String ADVENTNET_LICENSE = "AdventNetLicense.xml";
	}
}
