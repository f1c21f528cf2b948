/*
 * Reads and writes the local license state for the MSSP license feature and talks to the license
 * server. License details, the license ID, per-client allocations and key/value parameters come
 * from the license manager, the license XML file and the FwMSSP tables. Outgoing calls are built
 * from the server URL and an endpoint, both stored as parameters, and every non-register call
 * carries a cached token. That token is shared static state, renewed on demand whenever it is
 * missing or no longer valid.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.DirectoryNameConstants;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseActions;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseFileNameConstants;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseServer;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseServerAPI;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseServerConstants;
import com.calvodex.ads.fw.onpremise.mssp.license.LicenseConstants.LicenseServerResponse;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonLicenseUtils {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Shared by every caller; null until the first token request or setToken, then replaced each
	 * time createAccessToken succeeds.
	 */
	private static Token token = null;

	/**
	 * The URL is the stored server URL plus the endpoint for actionType, so an unknown action
	 * throws from getLicenseAPIEndPoint before any request is sent.
	 */
	static JSONObject postToLicenseServer(JSONObject requestParams, int actionType) throws Exception {
		String requestURL = CommonLicenseUtils.getLicenseServerURL() + LicenseServerAPI.getLicenseAPIEndPoint(actionType);
		// Registration sends only the scope, since no token exists yet. Every other action first
		// renews the token if needed, then adds its refresh token under UniqueKey and its access
		// token.
		if (actionType == LicenseActions.REGISTER) {
			requestParams.put(LicenseServerConstants.SCOPE, LicenseServerConstants.SCOPE_VALUE);
		} else {
			if (token == null || !token.isValid()) {
				createAccessToken();
			}
			// requestParams is changed in place, so the caller's object also gains these token
			// fields.
			requestParams.put(LicenseServerResponse.UNIQUE_KEY, token.getRefreshToken());
			requestParams.put(LicenseServerConstants.ACCESS_TOKEN, token.getAccessToken());
		}
		JSONObject headers = new JSONObject();
		headers.put("Content-Type", "application/json");
		HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestParams.toString(), headers, null);
		return response.getContentAsJSONObject();
	}

	static JSONObject getLicenseDetails() {
		return LicenseManager.getLicenseDetails();
	}

	/**
	 * Returns the string "Never" when the expiry field says so in any letter case, a Date parsed
	 * from the field otherwise, or an empty string if reading or parsing fails; callers must check
	 * the runtime type.
	 */
	static Object getExpiryDate() {
		String dateString = CommonLicenseUtils.getLicenseDetails().getString(LicenseConstants.EXPIRY_DATE);
		try {
			if (dateString.equalsIgnoreCase(LicenseConstants.EXPIRY_DATE_NEVER)) {
				return LicenseConstants.EXPIRY_DATE_NEVER;
			} else {
				return new Date(CommonLicenseUtils.getLicenseDetails().getString(LicenseConstants.EXPIRY_DATE));
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Error Occured in CommonLicenseUtils.getExpiryDate()");
			return "";
		}
	}

	public static JSONObject getLicenseComponentDetails() {
		return CommonLicenseUtils.getLicenseDetails().getJSONObject(LicenseConstants.COMPONENT_DETAILS);
	}

	/**
	 * The license ID is read from the license XML in the lib directory, under the entry for the
	 * current product name, and must parse as a long or a NumberFormatException is thrown.
	 */
	static long getLicenseID() throws Exception {
		File licenseFile = new File(DirectoryNameConstants.LIB_DIRECTORY + LicenseFileNameConstants.ADVENTNET_LICENSE);
		LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile.getAbsolutePath());
		String componentName = CommonUtil.getProductName();
		JSONObject licenseJSON = xmlParser.getLicenseDetails(componentName);
		return Long.parseLong(licenseJSON.getString(LicenseConstants.LICENSE_ID));
	}

	/**
	 * Builds one JSON object per FwMSSPLicenseComponents row whose SHOW_IN_UI is true; other rows
	 * are skipped, and no rows give an empty array.
	 */
	public static  JSONArray getLicenseComponentAndPropertyDetails() {

		 JSONArray licenseComponentDetails=new JSONArray();
		 JSONObject licensePropertyDetails=new JSONObject();
		 Iterator licensePropertiesItr=DBUtil.getRows("FwMSSPLicenseComponents",null,false);
		 while(licensePropertiesItr!=null && licensePropertiesItr.hasNext())
		 {
			 Row licensePropertyRow=(Row) licensePropertiesItr.next();
			 if((boolean)licensePropertyRow.get("SHOW_IN_UI"))
			 {
				 // A fresh object for each row is needed, because the array keeps a reference;
				 // reusing one would make every entry match the last row.
				 licensePropertyDetails=new JSONObject();
				 licensePropertyDetails.put("COMPONENT_NAME",licensePropertyRow.get("COMPONENT_NAME"));
				 licensePropertyDetails.put("PROPERTY_NAME",licensePropertyRow.get("PROPERTY_NAME"));
				 licensePropertyDetails.put("DISPLAY_NAME",licensePropertyRow.get("DISPLAY_NAME"));	 
				 licensePropertyDetails.put("INPUT_TYPE",licensePropertyRow.get("INPUT_TYPE"));
				 licensePropertyDetails.put("DISPLAY_GROUP_NAME",licensePropertyRow.get("DISPLAY_GROUP_NAME"));
				 licensePropertyDetails.put("PRIORITY_ID",licensePropertyRow.get("PRIORITY_ID"));
				 licensePropertyDetails.put("GROUP_ID",licensePropertyRow.get("GROUP_ID"));
				 licensePropertyDetails.put("PROPERTY_ID",licensePropertyRow.get("PROPERTY_ID"));
				 licenseComponentDetails.put(licensePropertyDetails);
			 }
			
		 }
		return licenseComponentDetails;

	}

	/**
	 * Upsert: updates the row selected by PARAM_NAME if one exists, otherwise inserts a new
	 * parameter row.
	 */
	static void setLicenseParamValue(String key, String value) {
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseParams", "PARAM_NAME"), key, 0);
		Row row = DBUtil.getFirstRow("FwMSSPLicenseParams", criteria, false);
		JSONObject rowJSON = new JSONObject();
		rowJSON.put("PARAM_NAME", key);
		rowJSON.put("PARAM_VALUE", value);
		if (row != null) {
			DBUtil.updateRow("FwMSSPLicenseParams", criteria, rowJSON);
		} else {
			DBUtil.addRow("FwMSSPLicenseParams", rowJSON);
		}
	}

	/**
	 * Returns the PARAM_VALUE of the row selected by PARAM_NAME; the server URL, endpoints and
	 * credential ID are all stored this way.
	 */
	public static String getLicenseParamValue(String key) {
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseParams", "PARAM_NAME"), key, 0);
		return (String) DBUtil.getColumnValue("FwMSSPLicenseParams", "PARAM_VALUE", criteria, false);
	}

	public static String getLicenseServerURL() {
		return CommonLicenseUtils.getLicenseParamValue(LicenseServer.LICENSE_SERVER_URL);
	}

	/**
	 * Sums ALLOCATED per PROPERTY_ID across all clients. For example, two clients with 5 and 3 on
	 * property 7 give {"7": 8}. Keys are property IDs as strings.
	 */
	static JSONObject getAllocatedComponentCount() {
		JSONObject allocatedComponentCount = new JSONObject();
		Iterator clientLicenseDetailsRows = DBUtil.getRows("FwMSSPClientLicenseSummary", null, false);
		while (clientLicenseDetailsRows != null && clientLicenseDetailsRows.hasNext()) {
			Row clientLicenseDetails = (Row) clientLicenseDetailsRows.next();
			String component = clientLicenseDetails.get("PROPERTY_ID").toString();
			long componentValue = (long) clientLicenseDetails.get("ALLOCATED");
			long count = allocatedComponentCount.optLong(component, 0);
			allocatedComponentCount.put(component, count + componentValue);
		}
		return allocatedComponentCount;
	}

	/**
	 * For one client, maps each PROPERTY_ID to its allocation. For DATE-type properties, ALLOCATED
	 * holds epoch milliseconds and is turned into a formatted date plus an expiry status; -1
	 * stands for "never".
	 */
	static JSONObject getAllocatedComponentCount(int clientID) {
		JSONObject allocatedComponentCount = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 0);
		Iterator clientLicenseDetailsRows = com.calvodex.ads.fw.common.db.DBUtil.getRows("FwMSSPClientLicenseSummary", criteria, false);
		while (clientLicenseDetailsRows != null && clientLicenseDetailsRows.hasNext()) {
			Row clientLicenseDetails = (Row) clientLicenseDetailsRows.next();
			String component = clientLicenseDetails.get("PROPERTY_ID").toString();
			// The input type is looked up once per row, so each row costs an extra query.
			String inputType = getPropertyInputType(Integer.valueOf(component));
			if (inputType.equalsIgnoreCase("DATE")) {
				try {
					JSONObject dateInfo = new JSONObject();
					if ((long) clientLicenseDetails.get("ALLOCATED") == -1) {
						dateInfo.put("DATE", "never");
						dateInfo.put("EXPIRY_STATUS", (Object) null);
					} else {
						long dateLong = (long) clientLicenseDetails.get("ALLOCATED");
						// Uses the date-only form of the user's format, so the time of day is
						// dropped.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getDefaultDateFormat(), I18NUtil.getProductLocale());
						String date = simpleDateFormat.format(new Date(dateLong));
						dateInfo.put("DATE", date);
						dateInfo.put("EXPIRY_STATUS", getExpiryStatus((long) clientLicenseDetails.get("ALLOCATED")));
					}
					allocatedComponentCount.put(component, dateInfo);
				} catch (Exception e) {
					out.log(Level.INFO, "Invalid Date Format");
				}
			} else {
				// Non-date properties keep the raw ALLOCATED number.
				allocatedComponentCount.put(component, clientLicenseDetails.get("ALLOCATED"));
			}
		}
		return allocatedComponentCount;
	}

	/**
	 * Returns null for expiries more than 30 days away. For example, 0 days gives "expires today",
	 * 1 to 30 gives "expires in days", and negative values give "expired ago". DAYS is always the
	 * absolute count.
	 */
	private static JSONObject getExpiryStatus(Long dateLong) {
		JSONObject expiryStatus = new JSONObject();
		long daysDiff = getDaysToExpire(dateLong);
		expiryStatus.put("DAYS", Math.abs(daysDiff));
		if (daysDiff == 0) {
			expiryStatus.put("MESSAGE", "ads.mssp.integration.manageclientlicense.expires_today");
		} else if (daysDiff > 0 && daysDiff <= 30) {
			expiryStatus.put("MESSAGE", "ads.mssp.integration.manageclientlicense.expires_in_days");
		} else if (daysDiff < 0) {
			expiryStatus.put("MESSAGE", "ads.mssp.integration.manageclientlicense.expired_ago_days");
		} else {
			return null;
		}
		return expiryStatus;
	}

	/**
	 * Whole days from now until dateLong, truncated. Any past instant counts at least one day
	 * back. For example, 36 hours ahead gives 1, and 12 hours ago gives |diff| of 0 days, then
	 * -(0+1) = -1. Zero therefore means within the next 24 hours.
	 */
	public static long getDaysToExpire(long dateLong) {
		Long timeStampDiff = dateLong - System.currentTimeMillis();

		Long daysDiff = TimeUnit.DAYS.convert(Math.abs(timeStampDiff), TimeUnit.MILLISECONDS);
		daysDiff = timeStampDiff < 0 ? -(daysDiff + 1) : daysDiff;
		return daysDiff;
	}

	/**
	 * Expects a component row for propertyID; a null INPUT_TYPE comes back as the string "null".
	 */
	public static String getPropertyInputType(int propertyID) {
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseComponents", "PROPERTY_ID"), propertyID, 0);
		Row row = DBUtil.getFirstRow("FwMSSPLicenseComponents", criteria, false);
		return String.valueOf(row.get("INPUT_TYPE"));
	}

	/**
	 * Loads this client's component details joined to ADSProducts on PRODUCT_ID, with all columns
	 * selected, as one DataObject.
	 */
	public static DataObject getClientComponentsDataObject(long clientID) throws DataAccessException {
		SelectQuery clientComponentLicenseStatusQuery = new SelectQueryImpl(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"));
		Join join = new Join(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"), Table.getTable("ADSProducts"), new String[] { "PRODUCT_ID" },
				new String[] { "PRODUCT_ID" }, 1);
		clientComponentLicenseStatusQuery.addJoin(join);
		clientComponentLicenseStatusQuery.addSelectColumn(Column.getColumn(null, "*"));
		clientComponentLicenseStatusQuery.setCriteria(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0));
		return DataAccess.get(clientComponentLicenseStatusQuery);
	}

	/*
	 * For eg. if the default date format from personalize settings is MM/dd/yyyy hh:mm:ss a
	 * it will return MM/dd/yyyy
	 * and is for Datepicker
	 */
	public static String getDefaultDateFormat() {
		String dateFormat = PersonalizeUtil.getDefaultSettings().optString("DATE_TIME_FORMAT");
		String[] toBeReplaced = new String[] { "HH", "hh", "mm", "ss", "a", "z", ":" };
		for (int i = 0; i < toBeReplaced.length; i++) {
			// Each token is removed wherever it occurs, and replaceAll reads it as a regex.
			// Separators between removed parts remain, so only the outer spaces are trimmed.
			dateFormat = dateFormat.replaceAll(toBeReplaced[i], "");
		}
		return dateFormat.trim();
	}
	/*
	 * For eg. if the default date format from personalize settings is MM/dd/yyyy hh:mm:ss a
	 * it will return it as is, MM/dd/yyyy hh:mm:ss a
	 * and is for displaying the expiry date in License page
	 */

	public static String getDefaultDateTimeFormat() {
		String dateFormat = PersonalizeUtil.getDefaultSettings().optString("DATE_TIME_FORMAT");
		return dateFormat;	
	}

	/**
	 * The refresh token is the current token's own when present; otherwise it is the unique key
	 * kept in the credential store. The raw response body becomes the access token.
	 */
	private static void createAccessToken() throws Exception {
		try {
			String requestURL = getLicenseServerURL() + CommonLicenseUtils.getLicenseParamValue(LicenseServerAPI.GET_ACCESS_TOKEN_API);
			JSONObject requestJSON = new JSONObject();
			String refreshToken;
			if (token != null && token.getRefreshToken() != null) {
				refreshToken = token.getRefreshToken();
			} else {
				refreshToken = LicenseCredentialHandler.getUniqueKey();
			}
			requestJSON.put(LicenseServerConstants.SCOPE, LicenseServerConstants.SCOPE_VALUE);
			requestJSON.put(LicenseConstants.LICENSE_ID, getLicenseID());
			requestJSON.put(LicenseServerConstants.REFRESH_TOKEN, refreshToken);
			JSONObject headers = new JSONObject();
			headers.put("Content-Type", "application/json");
			HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestJSON.toString(), headers, null);
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("refresh_token", refreshToken);
			responseJSON.put("access_token", response.getContent());
			// Lifetime passed to Token as 1,800,000, which is thirty minutes if read as
			// milliseconds.
			responseJSON.put("expires_in", 30 * 60 * 1000L);
			token = new Token(responseJSON);
		} catch (Exception exception) {
			out.log(Level.INFO, "Exception Occurred in createAccessToken(): ", exception);
			// Rethrown after logging, so postToLicenseServer and getToken fail rather than proceed
			// with a stale or null token.
			throw exception;
		}
	}

	public static Token getToken() throws Exception {
		if (token == null || !token.isValid()) {
			createAccessToken();
		}
		return token;
	}

	/**
	 * Replaces the shared token. Later calls use it for as long as isValid holds, then renew it
	 * from its refresh token.
	 */
	public static void setToken(Token licenseServerToken) {
		CommonLicenseUtils.token = licenseServerToken;
	}
}
