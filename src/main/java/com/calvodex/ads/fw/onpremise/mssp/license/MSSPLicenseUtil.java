/*
 * Allocates sub-licenses of the purchased license to managed clients, using a remote license
 * server, RestAPI calls to each client and several local tables. registerWithLicenseServer stores
 * the server's UniqueKey as a credential and as the current Token, which downloadClientLicense and
 * disableLicense later send. The request from generateLicenseRequestParams goes to the server,
 * downloadClientLicense fetches the resulting license text, and applyClientLicense pushes it to
 * the client. applyClientLicense returns PRODUCT_ID and LICENSE_STATUS entries in the shape
 * updateClientLicenseStatus(long, JSONArray) reads. Availability checks compare purchased counts
 * cached under LICENSE_DETAILS with allocations summed from FwMSSPClientLicenseSummary.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.mssp.util.MSSPClientUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.util.ServerHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MSSPLicenseUtil
{
	
	/**
	 * Shared logger; most failures below are logged and then either swallowed or turned into a
	 * BaseStatusCode.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Description: This function is used to Register Product with MSSP License Server.
	 *
	 * @param licenseID
	 * @param customerID
	 * @param license
	 * @throws Exception
	 */
	static void registerWithLicenseServer(String licenseID, String customerID, String license) throws Exception {

		// Request keys are those the license server reads: customerID travels as UniqueNumber and
		// the full license XML as xmlstring; getLocalHost may throw UnknownHostException, which
		// propagates to the caller.
		JSONObject requestParams = new JSONObject();

		requestParams.put("LicenseID", licenseID);
		requestParams.put("UniqueNumber", customerID);
		requestParams.put("HostName", InetAddress.getLocalHost().getHostName());
		requestParams.put("PortNumber", ServerHandler.getWebServerPort());
		// Protocol falls back to HTTP when the product details have no value under the key read
		// here.
		requestParams.put("Protocol", CommonUtil.getADSProductDetails(CommonUtil.getProductName()).optString("PROTOCOl", "HTTP"));
		requestParams.put("BuildNumber", CommonUtil.getBuildNumber());

		requestParams.put("xmlstring", license);
		// Posts through CommonLicenseUtils with endpoint selector 4; processResponse then throws
		// unless Code is 1 and keeps the returned UniqueKey.
		JSONObject response = CommonLicenseUtils.postToLicenseServer(requestParams, 4);
		processResponse(response);
	}

	/**
	 * Description: Format the in-use and purchased components count for provided clientID
	 *
	 * @param allocatedDetails
	 * @param purchasedComponentDetails
	 * @return
	 */
	static JSONArray formatComponentDetails(JSONObject allocatedDetails, JSONObject purchasedComponentDetails) {

		// Builds one display row per license property: TEXT is the display name, INUSE the
		// allocated amount and PURCHASED the licensed amount. Properties whose input type is
		// SELECT or DATE get no row.
		JSONArray licenseComponentAndPropertyDetails = CommonLicenseUtils.getLicenseComponentAndPropertyDetails();

		JSONArray componentsDetails = new JSONArray();

		try
		{
			for (Object properties : licenseComponentAndPropertyDetails)
			{
				JSONObject licenseProperty = (JSONObject) properties;
				String inputType = CommonLicenseUtils.getPropertyInputType(licenseProperty.getInt("PROPERTY_ID"));

				if (!inputType.equalsIgnoreCase("SELECT") && !inputType.equalsIgnoreCase("DATE"))
				{
					JSONObject componentDetails = new JSONObject();
					componentDetails.put("TEXT", licenseProperty.getString("DISPLAY_NAME"));

					// The MSSP component's in-use figure comes from the used technician count, not
					// from allocatedDetails, and it also gets tooltip text from the resource
					// bundle.
					if (licenseProperty.get("COMPONENT_NAME").equals("MSSP")) {
						componentDetails.put("INUSE", OnPremMSSPTechnicianUtil.getUsedTechniciansCount());
						componentDetails.put("INFO", I18N.getInstance().getBundle().getString("ads.mssp.manageclientlicense.property_tooltip_text.mssp_info"));
					}
					else {
						// allocatedDetails is keyed by PROPERTY_ID as a string, the form
						// getInUseLicenseDetails produces; a property with no allocation shows 0.
						componentDetails.put("INUSE", allocatedDetails.optInt(licenseProperty.get("PROPERTY_ID").toString(), 0));
					}

					// Each component's purchased details are a JSON string keyed by component
					// name; a missing component parses as {} so PURCHASED is 0. Example: MSSP
					// mapped to the string of an object with NumberOfTechnicians 10, read with
					// PROPERTY_NAME NumberOfTechnicians, gives PURCHASED 10.
					String purchasedComponent = purchasedComponentDetails.optString(licenseProperty.getString("COMPONENT_NAME"), "{}");

					int purchasedCount = new JSONObject(purchasedComponent).optInt(licenseProperty.getString("PROPERTY_NAME"), 0);
					componentDetails.put("PURCHASED", purchasedCount);

					componentsDetails.put(componentDetails);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a property without DISPLAY_NAME or PROPERTY_ID, ends the loop;
			// the rows built so far are returned instead of an exception.
			out.log(Level.INFO, "Error occured in MSSPLicenseUtil.formatComponentDetails()");
		}
		return componentsDetails;
	}

	/**
	 * Processes the response obtained from successfully registration of Product with License Server.
	 *
	 * @param response
	 * @throws BaseStatusCode
	 */
	private static void processResponse(JSONObject response) throws BaseStatusCode {
		// Code is compared as a string, so only "1" counts as success; anything else raises status
		// 70014. getString throws if Code or UniqueKey is absent.
		String statusCode = response.getString("Code");
		if (!statusCode.equalsIgnoreCase("1")) {
			throw BaseStatusCode.getBaseStatusCode(70014);
		}

		String uniqueKey = response.getString("UniqueKey");

		// The key is kept both as the stored credential and inside a new Token set as the current
		// token; later calls send that token's refresh and access tokens.
		LicenseCredentialHandler.setUniqueKey(uniqueKey);
		CommonLicenseUtils.setToken(new Token(null, uniqueKey, 0L));
	}

	/**
	 * Fetches the allocated Component Details of all Clients other than the given Client
	 * (of all Clients when clientID is null) and places them in form of JSON
	 *
	 * @param clientID - Integer
	 * @return JSONObject containing License allocated details
	 */
	public static JSONObject getInUseLicenseDetails(Integer clientID) {

		// Sums ALLOCATED per PROPERTY_ID over the selected summary rows; a null clientID applies
		// no filter, so every client's rows count. Example: rows (property 5, 2) and (property 5,
		// 3) give {"5":5}.
		JSONObject allocatedComponentCount = new JSONObject();

		Criteria criteria = (clientID == null) ? null : new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 1);

		Iterator clientLicenseDetailsRows = DBUtil.getRows("FwMSSPClientLicenseSummary", criteria, false);

		// A null iterator is treated as no rows and yields an empty object.
		while (clientLicenseDetailsRows != null && clientLicenseDetailsRows.hasNext()) {

			Row clientLicenseDetails = (Row) clientLicenseDetailsRows.next();
			String component = clientLicenseDetails.get("PROPERTY_ID").toString();
			// ALLOCATED is cast to Long, so the column must hold a long; a null value here throws
			// NullPointerException.
			long componentValue = (Long) clientLicenseDetails.get("ALLOCATED");
			long count = allocatedComponentCount.optInt(component, 0);
			allocatedComponentCount.put(component, count + componentValue);
		}
		return allocatedComponentCount;
	}

	/**
	 * Processes and generates JSON Object of the note for allocating resources request
	 *
	 * @param clientID
	 * @param componentRequirementDetails
	 * @return JSON Object containing Request Parameters to Request License Resources
	 */

	static JSONObject generateLicenseRequestParams(int clientID, JSONObject componentRequirementDetails, int actionType) throws Exception {

		// The body holds ExpiryDate in yyyy-MM-dd, the purchased license ID and GroupDetails with
		// only groups that request something; the product data provider then adds its own fields
		// for the client.
		JSONObject requestJSON = new JSONObject();

		String expiryDate = getExpiryDateFromRequest(componentRequirementDetails);

		// The expiry text is parsed with the product's default pattern and re-formatted for the
		// server; text that does not match the pattern throws ParseException out of this method.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat());
		SimpleDateFormat simpleDateFormatToLicenseServer = new SimpleDateFormat("yyyy-MM-dd", I18NUtil.getProductLocale());

		requestJSON.put("ExpiryDate", simpleDateFormatToLicenseServer.format(simpleDateFormat.parse(expiryDate)));
		requestJSON.put("PurchasedLicenseID", CommonLicenseUtils.getLicenseID());
		requestJSON.put("GroupDetails", getGroupDetail(componentRequirementDetails));

		((MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl()).generateNewLicenseRequestParams(requestJSON, clientID);

		// Action type 2 also attaches the client's existing SubLicenseID; 1 and every other value
		// leave the request as built.
		switch (actionType) {

			case 1:
				break;
			case 2:
				requestJSON = generateUpdateLicenseRequestParams(clientID, requestJSON);
				break;
			default:
				break;
		}
		return requestJSON;
	}

	/**
	 * Fetches Expiry Date Values from Component Requirement Details
	 *
	 * @param componentRequirementDetails
	 * @return Expiry date as a string
	 */
	private static String getExpiryDateFromRequest(JSONObject componentRequirementDetails) {

		// Scans each license group of the current product for the property named ExpiryDate and
		// returns the caller's value for that property ID as a string; the first group that yields
		// a value wins.
		JSONArray groupDetails = getGroupDetailsJSON(CommonUtil.getProductId().intValue());
		Iterator iterator = groupDetails.iterator();

		while (iterator.hasNext()) {

			JSONObject groupDetail = (JSONObject) iterator.next();

			JSONObject groupPropertyDetails = getGroupLicensePropertyDetails(groupDetail.getInt("GroupID"));

            try
            {
                for( String componentID : groupPropertyDetails.keySet())
                {
					if (groupPropertyDetails.getJSONObject(componentID).getString("PROPERTY_NAME").equals("ExpiryDate")) {
						// If the request has no value for this property, get throws, and the catch
						// below moves on to the next group.
						return String.valueOf(componentRequirementDetails.get(componentID));
					}
                }
            }
            catch( Exception e )
            {
                out.log( Level.INFO , "Not a valid Date Format - MSSPLicenseUtil.getExpiryDateFromRequest()" );
            }
        }

		// With no date from the request, fall back to the main license expiry: a Date is formatted
		// with the default pattern and product locale, any other object is used via toString, and
		// a null expiry throws NullPointerException.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat(), I18NUtil.getProductLocale());
		Object dateObject = CommonLicenseUtils.getExpiryDate();

		if (dateObject instanceof Date) {
			dateObject = simpleDateFormat.format(dateObject);
		}

		return dateObject.toString();
	}

	/**
	 * Retrieves group details
	 * @param componentRequirementDetails
	 * @return Group details as a JSONArray
	 * @throws DataAccessException
	 */
	private static JSONArray getGroupDetail(JSONObject componentRequirementDetails) throws DataAccessException {

		// Returns one entry per license group (GroupID, LicenseType, LicenseCategory and
		// PropertyDetails), kept only if at least one non-SELECT property has a requested value
		// above zero. SELECT properties are not sent as properties; their matching option replaces
		// LicenseCategory instead.
		JSONArray groupDetailsArray = new JSONArray();

		Criteria criteria = new Criteria(new Column("FwMSSPLicenseGroupDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 1);

		DataObject dataObject = DataAccess.get("FwMSSPLicenseGroupDetails",criteria);
		Iterator iterator = dataObject.getRows("FwMSSPLicenseGroupDetails");

		while ((iterator.hasNext())) {

			Row row = (Row) iterator.next();

			// For every row read, the groups of that row's PRODUCT_ID are loaded and walked.
			int productID = Integer.parseInt(String.valueOf(row.get("PRODUCT_ID")));

			JSONArray groupDetails = getGroupDetailsJSON(productID);

			if (groupDetails.isEmpty()) {
				continue;
			}

			Iterator groupIterator = groupDetails.iterator();

			while (groupIterator.hasNext()) {

				JSONObject groupDetail = (JSONObject) groupIterator.next();

				JSONArray propertyRequirementDetails = new JSONArray();

				int groupID = groupDetail.getInt("GroupID");
				JSONObject groupPropertyDetails = getGroupLicensePropertyDetails(groupID);

                // Becomes true on the first non-SELECT property with a positive value; groups
                // where every value is 0 or missing are dropped even though their PropertyDetails
                // were built.
                boolean includeProduct = false;
				Iterator<String> keys = groupPropertyDetails.keySet().iterator();

				while (keys.hasNext()) {

					String componentID = keys.next();
					String inputType = CommonLicenseUtils.getPropertyInputType(Integer.valueOf(componentID));
					// Missing requirements count as 0; the key is the string PROPERTY_ID used in
					// groupPropertyDetails.
					int requirementCount = componentRequirementDetails.optInt(componentID, 0);

					if(!inputType.equalsIgnoreCase("SELECT") && requirementCount > 0){
                        includeProduct = true;
                    }
					if (inputType.equalsIgnoreCase("SELECT")) {
						try {

							MSSPProductDataProvider productDataProvider = (MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl();

							if(productDataProvider != null) {

								JSONArray licenseComponentAndPropertyDetails = productDataProvider.addAdditionalLicensePropertyOptions();

								// The provider's array is indexed by the numeric property ID, so
								// it must have an object at that position; a missing slot or
								// OPTIONS leads to an exception that the catch below logs, leaving
								// the category unchanged.
								JSONArray options = licenseComponentAndPropertyDetails.optJSONObject(Integer.parseInt(componentID)).optJSONArray("OPTIONS");

								for (int i = 0; i < options.length(); i++) {

									JSONObject option = options.getJSONObject(i);
									// Example: a requested value 2 selects the option with
									// SERVER_VALUE 2, and its CLIENT_VALUE becomes the group's
									// LicenseCategory; with no match the category from the table
									// stays.
									if (option.getInt("SERVER_VALUE") == requirementCount) {

										groupDetail.put("LicenseCategory", option.getString("CLIENT_VALUE"));
									}
								}
							}
						}
						catch (Exception exception) {
							out.log(Level.INFO, "Exception occured in MSSPLicenseUtil.getGroupDetail()", exception);
						}
					}
					else {

						JSONObject propertyRequirementDetail = new JSONObject();
						// Joins component and property names with a plus sign, for example
						// MSSP+NumberOfTechnicians.
						String propertyName = groupPropertyDetails.optJSONObject(componentID).optString("COMPONENT_NAME") + "+" + groupPropertyDetails.optJSONObject
						(componentID).optString("PROPERTY_NAME");

						propertyRequirementDetail.put("PropertyName", propertyName);

						// BOOLEAN properties send "true" only for a requested value of exactly 1;
						// 0, 2 or any other value send "false". Other types send the value as a
						// decimal string.
						if (inputType.equalsIgnoreCase("BOOLEAN")) {
							propertyRequirementDetail.put("PropertyValue", String.valueOf(requirementCount == 1));
						}
						else {
							propertyRequirementDetail.put("PropertyValue", String.valueOf(requirementCount));
						}
						propertyRequirementDetails.put(propertyRequirementDetail);
					}
				}
				groupDetail.put("PropertyDetails", propertyRequirementDetails);
                if(includeProduct) {
                    groupDetailsArray.put(groupDetail);
                }
			}
		}
		return groupDetailsArray;
	}

	/**
	 * Description: This Function fetches the group details for the product
	 *
	 * @param productID
	 * @return
	 */
	static JSONArray getGroupDetailsJSON(int productID) {

		// Lists each group row of the product as GroupID (a string, read back with getInt by
		// callers), LicenseType and LicenseCategory; a null row still adds an empty object, so the
		// array length equals the number of rows.
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseGroupDetails", "PRODUCT_ID"), productID, 0);

		JSONArray groupDetails = new JSONArray();
		Iterator<?> iterator = DBUtil.getRows("FwMSSPLicenseGroupDetails", criteria, false);

		while (iterator.hasNext()) {

			Row row = (Row) iterator.next();
			JSONObject groupDetail = new JSONObject();

			if (row != null) {
				groupDetail.put("GroupID", String.valueOf(row.get("GROUP_ID")));
				groupDetail.put("LicenseType", row.get("LICENSE_TYPE"));
				groupDetail.put("LicenseCategory", row.get("CATEGORY"));
			}
			groupDetails.put(groupDetail);
		}
		return groupDetails;
	}

	/**
	 * Description: This Function fetches the component details for the group
	 *
	 * @param groupID
	 * @return
	 */
	private static JSONObject getGroupLicensePropertyDetails(int groupID) {

		// Maps each component row of the group by its PROPERTY_ID string to COMPONENT_NAME,
		// PROPERTY_NAME and DISPLAY_NAME; callers treat the keys as property IDs and parse them
		// with Integer.valueOf. A group without rows gives an empty object.
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseComponents", "GROUP_ID"), groupID, 0);

		Iterator componentsRows = DBUtil.getRows("FwMSSPLicenseComponents", criteria);

		JSONObject subComponentDetails = new JSONObject();

		while (componentsRows != null && componentsRows.hasNext()) {

			Row componentRow = (Row) componentsRows.next();

			JSONObject propertyDetails = new JSONObject();

			propertyDetails.put("COMPONENT_NAME", componentRow.get("COMPONENT_NAME"));
			propertyDetails.put("PROPERTY_NAME", componentRow.get("PROPERTY_NAME"));
			propertyDetails.put("DISPLAY_NAME", componentRow.get("DISPLAY_NAME"));

			subComponentDetails.put(String.valueOf(componentRow.get("PROPERTY_ID")), propertyDetails);
		}
		return subComponentDetails;
	}


	/**
	 * Description: This Function add subLicenseID in request params
	 *
	 * @param clientID
	 * @param requestJSON
	 * @return
	 */

	private static JSONObject generateUpdateLicenseRequestParams(int clientID, JSONObject requestJSON) {

		// A failed lookup is only logged, leaving licenseId null; org.json's put with a null value
		// removes the key, so the request then carries no SubLicenseID.
		Long licenseId = null;
		try {
			licenseId = getClientLicenseID(clientID);
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Error in getting License ID from DB");
		}
		requestJSON.put("SubLicenseID", licenseId);
		return requestJSON;
	}

	/**
	 * Fetches client license id
	 *
	 * @param clientID
	 * @return
	 */

	private static Long getClientLicenseID(int clientID) {

		// LICENSE_ID is stored as text and parsed to long; a null value or non-numeric text throws
		// NumberFormatException, which disableLicense handles as nothing allocated.
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "CLIENT_ID"), clientID, 0);
		return Long.parseLong((String) DBUtil.getColumnValue("FwMSSPClientLicenseDetails", "LICENSE_ID", criteria, false));
	}

	/**
	 * Description: Post the License request from the server and downloads the client License.
	 *
	 * @param clientID
	 * @return
	 * @throws BaseStatusCode
	 * @throws DataAccessException
	 */
	static String downloadClientLicense(long clientID) throws BaseStatusCode, DataAccessException {

		// Returns null without contacting the server when the client has no license details row.
		// Otherwise it posts the token and purchased license ID to endpoint 5 with SubLicenseID in
		// the query string and returns the response body as the license text.
		String license = null;
		JSONObject requestJSON = new JSONObject();

		Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "CLIENT_ID"), clientID, 0);
		Row row = DBUtil.getFirstRow("FwMSSPClientLicenseDetails", criteria, false);

		if (row != null)
		{
			try
			{
				long licenseID = Long.parseLong((String) row.get("LICENSE_ID"));

				String requestURL = CommonLicenseUtils.getLicenseServerURL() + LicenseConstants.LicenseServerAPI.getLicenseAPIEndPoint(5) + "?" +  "SubLicenseID" + "=" + licenseID;

				Token token = CommonLicenseUtils.getToken();

				requestJSON.put("UniqueKey", token.getRefreshToken());
				requestJSON.put("accessToken", token.getAccessToken());
				requestJSON.put("PurchasedLicenseID", CommonLicenseUtils.getLicenseID());

				JSONObject headers = new JSONObject();
				headers.put("Content-Type", "application/json");

				HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestJSON.toString(), headers, null);

				license = response.getContent();
			}
			catch (Exception e) {
				// Any failure, including a non-numeric LICENSE_ID, first sets every component of
				// the client to status 2 (the failed_to_allocate message) and then raises 70008;
				// that status update can itself throw DataAccessException instead.
				out.log(Level.SEVERE, "MSSPLicenseUtil.downloadClientLicense() - Failed to Download Client License");
				updateClientLicenseStatus(clientID, 2);
				throw BaseStatusCode.getBaseStatusCode(70008);
			}
		}
		return license;
	}

	/**
	 * Description: Applies the client License to ADS Client
	 *
	 * @param clientID
	 * @param license
	 * @return
	 * @throws Exception
	 */
	public static JSONArray applyClientLicense(long clientID, String license) throws Exception
	{
		// Sends the license encrypted, along with the product IDs from getNonAllocatedComponents,
		// through the APPLY_MSSP_CLIENT_LICENSE call. The plain license is parsed locally for its
		// component names, which handleApplyLicenseResponse uses to map the client's reply to
		// status entries.
		try {

			Properties headerParams = new Properties();
			headerParams.put("ENCRYPTED_LICENSE", CryptoUtil.encrypt(license, "FILE_ENCRYPT_DECRYPT"));
			headerParams.put("NON_ALLOCATED_COMPONENTS", getNonAllocatedComponents(clientID));

			RestAPI restAPI = new RestAPI();
			restAPI.execute(clientID, "APPLY_MSSP_CLIENT_LICENSE", headerParams);

			JSONArray licensingComponents = getComponentsFromLicenseString(license);

			return handleApplyLicenseResponse(clientID, restAPI.getResponseJSON(), licensingComponents);
		}
		catch (Exception e) {
			// Every failure, including a reply that maps to no entries, sets all the client's
			// components to status 2 and raises 70009; the original exception is not passed on or
			// logged.
			out.log(Level.SEVERE, "MSSPLicenseUtil.applyClientLicense() - Error Applying Client License");
			updateClientLicenseStatus(clientID, 2);
			throw BaseStatusCode.getBaseStatusCode(70009);
		}
	}

	/**
	 * Description: Get all the components present in the license file
	 *
	 * @param license
	 * @return
	 */
	private static JSONArray getComponentsFromLicenseString(String license) {

		// The XML parser reads from a path, so the license is written to a fixed file name in the
		// temp directory, parsed and then deleted. On failure the exception is logged and the
		// array is returned as it stood, empty if parsing did not finish, and the file may remain.
		JSONArray licensingComponents = new JSONArray();

		try {
			File tempFile = new File(LicenseConstants.DirectoryNameConstants.TEMP_DIRECTORY + "clientLicense.xml");
			// getBytes encodes with the platform default charset.
			Files.write(tempFile.toPath(), license.getBytes());
			LicenseXMLParser xmlParser = new LicenseXMLParser(tempFile.getAbsolutePath());
			licensingComponents = xmlParser.getAllComponentNames();

			if (Files.exists(tempFile.toPath())) {
				Files.delete(tempFile.toPath());
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Excpetion Occured while fetching Licensing Components", e);
		}
		return licensingComponents;
	}

	/**
	 * Description: Get all the Active non-allocatedComponents
	 *
	 * @return
	 * @throws DataAccessException
	 */

	private static JSONArray getNonAllocatedComponents(long clientID) throws DataAccessException
	{
		// Collects PRODUCT_IDs of the client's component rows, filtered on LICENSE_STATUS against
		// the values 3 and 2, then selects products by two criteria built from that list and from
		// MSSPClientUtil's client ID list, and returns the PRODUCT_IDs found.
		JSONArray allocatedComponents = new JSONArray();
		JSONArray nonAllocatedComponents = new JSONArray();

		Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "LICENSE_STATUS"), new int[]{3, 2}, 8));
		Iterator<?> iterator = DBUtil.getRows("FwMSSPCLIENTCOMPONENTDETAILS", criteria);

		if (iterator != null) {
			while (iterator.hasNext()) {

				Row componentRow = (Row) iterator.next();
				allocatedComponents.put(componentRow.get("PRODUCT_ID"));
			}
		}

		List<Long> clientList = MSSPClientUtil.getClientsIDList();

		Criteria productCriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), allocatedComponents.toList().toArray(), 9);
		// Both criteria are joined with and, so a product row must satisfy each of them.
		productCriteria = productCriteria.and(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), clientList.toArray(), 9));
		Iterator<?> iter = DBUtil.getRows("ADSProducts", productCriteria);

		if (iter != null)
		{
			while (iter.hasNext())
			{
				Row row = (Row) iter.next();
				nonAllocatedComponents.put(row.get("PRODUCT_ID"));
			}
		}

		return nonAllocatedComponents;
	}


	/**
	 * Description: Format the API Response received from the Client
	 *
	 * @param apiResponse
	 * @param licensingComponents
	 * @return
	 * @throws Exception
	 */
	private static JSONArray handleApplyLicenseResponse(Long clientID, JSONObject apiResponse, JSONArray licensingComponents) throws Exception
	{
		// Builds {PRODUCT_ID, LICENSE_STATUS} entries from the client reply; three independent
		// sections can each add entries, so one product may appear more than once. sSTATUS gives
		// status 3 to stored components named in the license, SUCCESS_COMPONENTS adds status 3 and
		// LICENSE_NOT_APPLIED adds status 2, both looked up by display name.
		JSONArray clientLicenseDetails = new JSONArray();
		JSONObject clientComponentLicenseDetails;
		if (apiResponse.has("sSTATUS"))
		{
			Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0);
			try
			{
				DataObject dataObject = DataAccess.get("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
				Iterator it = dataObject.getRows("FwMSSPCLIENTCOMPONENTDETAILS");

				while (it.hasNext())
				{
					Row row = (Row) it.next();
					row.getValues();
					String productID = String.valueOf(row.get("PRODUCT_ID"));
					// A stored component matches when the product name for its ID equals one of
					// the component names parsed from the license XML.
					if (licensingComponents.toList().contains(CommonUtil.getProductName(productID)))
					{
						clientComponentLicenseDetails = new JSONObject();
						clientComponentLicenseDetails.put("PRODUCT_ID", productID);
						clientComponentLicenseDetails.put("LICENSE_STATUS", 3);
						clientLicenseDetails.put(clientComponentLicenseDetails);
					}
				}
			}
			catch (DataAccessException e)
			{
				// A read failure is rethrown unchecked; applyClientLicense catches it and reports
				// 70009.
				out.log(Level.INFO, "Error Occured in CommonLicenseUtils.computeResponseObject()");
				throw new RuntimeException(e);
			}
		}
		if (apiResponse.has("SUCCESS_COMPONENTS"))
		{
			JSONArray successComponents = apiResponse.getJSONArray("SUCCESS_COMPONENTS");
			for (int i = 0; i < successComponents.length(); i++)
			{
				clientComponentLicenseDetails = new JSONObject();
				String successComponent = successComponents.getString(i);
				Criteria displayNameCriteria = new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME"), successComponent, 0);
				// Names that are not a product display name are compared with the current
				// product's tag name, which maps to the current product ID; names matching neither
				// are ignored.
				Row adsProductRow = DBUtil.getFirstRow("ADSProducts", displayNameCriteria, false);
				if (adsProductRow != null)
				{
					clientComponentLicenseDetails.put("PRODUCT_ID", adsProductRow.get("PRODUCT_ID"));
					clientComponentLicenseDetails.put("LICENSE_STATUS", 3);
					clientLicenseDetails.put(clientComponentLicenseDetails);
				}
				else if(successComponent.equalsIgnoreCase(CommonUtil.getProductTagName(CommonUtil.getProductId()))) {
					clientComponentLicenseDetails.put("PRODUCT_ID", CommonUtil.getProductId());
					clientComponentLicenseDetails.put("LICENSE_STATUS", 3);
					clientLicenseDetails.put(clientComponentLicenseDetails);
				}
			}
		}
		if (apiResponse.has("LICENSE_NOT_APPLIED"))
		{
			JSONArray failedComponents = apiResponse.getJSONArray("LICENSE_NOT_APPLIED");
			for (int i = 0; i < failedComponents.length(); i++)
			{
				clientComponentLicenseDetails = new JSONObject();
				JSONObject failedComponentStatus = failedComponents.getJSONObject(i);
				// Each failure entry is an object whose first key is the component name; its value
				// is not read, and an empty object throws NoSuchElementException.
				String failedComponent = (String) failedComponentStatus.keys().next();
				Criteria displayNameCriteria = new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME"), failedComponent, 0);
				Row adsProductRow = DBUtil.getFirstRow("ADSProducts", displayNameCriteria, false);
				if (adsProductRow != null)
				{
					clientComponentLicenseDetails.put("PRODUCT_ID", adsProductRow.get("PRODUCT_ID"));
					clientComponentLicenseDetails.put("LICENSE_STATUS", 2);
					clientLicenseDetails.put(clientComponentLicenseDetails);
				}
				else  if(failedComponent.equalsIgnoreCase(CommonUtil.getProductTagName(CommonUtil.getProductId()))) {
					clientComponentLicenseDetails.put("PRODUCT_ID", CommonUtil.getProductId());
					clientComponentLicenseDetails.put("LICENSE_STATUS", 2);
					clientLicenseDetails.put(clientComponentLicenseDetails);
				}
			}
		}
		// No entries at all means the reply could not be mapped, so the caller's failure path
		// runs.
		if (clientLicenseDetails.isEmpty())
		{
			throw BaseStatusCode.getBaseStatusCode(70009);
		}
		return clientLicenseDetails;
	}

	/**
	 * Description: Updates the Client License Summary Details in FwMSSPClientLicenseSummary
	 *
	 * @param clientID
	 * @param licenseDetails
	 * @throws DataAccessException
	 */
	public static void updateClientLicenseSummary(int clientID, JSONObject licenseDetails) throws DataAccessException
	{
		// Upserts one summary row per key of licenseDetails, keyed by PROPERTY_ID for the client,
		// and saves all of them in one DataAccess.update. Values go through optString, so a number
		// 5 is stored as "5".
		DataObject clientLicenseSummaryDO = DBUtil.getDataObject("FwMSSPClientLicenseSummary", "CLIENT_ID", clientID, 0);

		// With no summary rows yet, a fresh writable object is used so new rows can still be added
		// and saved.
		if (!clientLicenseSummaryDO.containsTable("FwMSSPClientLicenseSummary"))
		{
			clientLicenseSummaryDO = new WritableDataObject();
		}

		for (String key : licenseDetails.keySet())
		{
			// Existing rows are matched on PROPERTY_ID against the string key; when the object has
			// no table every key is treated as new.
			Row propertyRow = clientLicenseSummaryDO.containsTable("FwMSSPClientLicenseSummary") ? clientLicenseSummaryDO.getRow("FwMSSPClientLicenseSummary", new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "PROPERTY_ID"), key, 0)) : null;

			boolean isRowPresent = propertyRow != null;

			if(CommonLicenseUtils.getPropertyInputType(Integer.valueOf(key)).equalsIgnoreCase("DATE")){

				try{
					long longDate = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat()).parse(licenseDetails.optString(key, "0")).getTime();

					// DATE properties are stored as epoch milliseconds parsed from the default
					// pattern, and the parsed value is written back into the caller's
					// licenseDetails; an unparseable date skips only that property.
					licenseDetails.put(key, longDate);
				}
				catch (Exception e){
					out.log(Level.INFO, "Failed to parse date in MSSPLicenseUtil.updateClientLicenseSummary()");
					continue;
				}
			}
			Row clientLicensePropertyRow = isRowPresent ? propertyRow : new Row("FwMSSPClientLicenseSummary");

			clientLicensePropertyRow.set("CLIENT_ID", clientID);
			clientLicensePropertyRow.set("PROPERTY_ID", Integer.parseInt(key));
			clientLicensePropertyRow.set("ALLOCATED", licenseDetails.optString(key, "0"));

			if (isRowPresent) {
				clientLicenseSummaryDO.updateRow(clientLicensePropertyRow);
			}
			else {
				clientLicenseSummaryDO.addRow(clientLicensePropertyRow);
			}
		}
		DataAccess.update(clientLicenseSummaryDO);
	}

	/**
	 * Captures the License Actions whenever key actions happen (like e.g Updating License, Downloading License, Applying License) etc
	 *
	 * @param clientID
	 * @param actionType
	 */

	public static void updateClientLicenseAudit(int clientID, int actionType) {

		// Writes one audit row with the current user's ID, an empty CHANGE, the current time in
		// epoch milliseconds and the action type; a DataAccessException on insert is logged and
		// not rethrown.
		Row clientLicenseAuditRow = new Row("FwMSSPClientLicenseAudit");
		clientLicenseAuditRow.set("CLIENT_ID", clientID);
		clientLicenseAuditRow.set("USER_ID", AuthUtil.getUserCredential().getUserId());
		clientLicenseAuditRow.set("CHANGE", "");
		clientLicenseAuditRow.set("UPDATED_DATE", System.currentTimeMillis());
		clientLicenseAuditRow.set("ACTION_TYPE", actionType);

		try {
			DataObject client = new WritableDataObject();
			client.addRow(clientLicenseAuditRow);
			DataAccess.add(client);
		}
		catch (DataAccessException e) {
			out.log(Level.INFO, "Error Occured in CommonLicenseUtils.updateClientLicenseAudit()");
		}
	}

	/**
	 * Description: Updates the License Status of the components for a given Client based on the LICENSE_STATUS label in computedResponse
	 *
	 * @param clientID
	 * @param computedResponse
	 * @throws DataAccessException
	 */
	static JSONObject updateClientLicenseStatus(long clientID, JSONArray computedResponse) throws DataAccessException
	{

		// For each entry, an existing component row of the client for that PRODUCT_ID only gets
		// its LICENSE_STATUS changed. Otherwise a new component row with expiry and status is
		// added, a technician allocation for it is prepared, and for the current product a
		// FwMSSPClientLicenseDetails row with the LicenseID is added as well. Both data objects
		// are saved after the loop.
		DataObject clientComponentLicenseStatus;
		clientComponentLicenseStatus = DBUtil.getDataObject("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID", clientID);

		DataObject clientComponentTechnicianStatus = new WritableDataObject();
		JSONObject response;

		JSONArray updatedComponentsStatus = new JSONArray();

		for (int i = 0; i < computedResponse.length(); i++)
		{
			JSONObject updatedComponents = new JSONObject();

			Row componentLicenseStatusRow = new Row("FwMSSPCLIENTCOMPONENTDETAILS");
			JSONObject componentLicenseStatus = computedResponse.getJSONObject(i);

			long productID = componentLicenseStatus.optLong("PRODUCT_ID", 0L);

			// Entries without PRODUCT_ID default to 0 and change no rows, but still get a status
			// line below.
			if (productID != 0L)
			{
				Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), productID, 0);
				if (clientComponentLicenseStatus.containsTable("FwMSSPCLIENTCOMPONENTDETAILS") && clientComponentLicenseStatus.getRow("FwMSSPCLIENTCOMPONENTDETAILS", criteria) != null)
				{
					componentLicenseStatusRow = clientComponentLicenseStatus.getRow("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
					componentLicenseStatusRow.set("LICENSE_STATUS", componentLicenseStatus.get("LICENSE_STATUS"));
					clientComponentLicenseStatus.updateRow(componentLicenseStatusRow);
				}
				else
				{

					if (CommonUtil.getProductId().equals(productID)) // For MSSP component
					{
						Row clientLicenseDetailsRow = new Row("FwMSSPClientLicenseDetails");

						// Expiry rule, repeated for the component row: Never gives -1, other
						// non-empty text is parsed with the Date(String) constructor, and a
						// missing or empty value stores the current time.
						if (componentLicenseStatus.has("EXPIRY_DATE") && !componentLicenseStatus.getString("EXPIRY_DATE").equalsIgnoreCase(""))
						{
							if (isPerpertualLicensed(componentLicenseStatus.getString("EXPIRY_DATE")))
							{
								clientLicenseDetailsRow.set("EXPIRY_DATE", -1); // -1 marks a perpetual license
							}
							else
							{
								clientLicenseDetailsRow.set("EXPIRY_DATE", new Date((String) componentLicenseStatus.get("EXPIRY_DATE")).getTime());
							}
						}
						else
						{
							clientLicenseDetailsRow.set("EXPIRY_DATE", new Date().getTime());
						}

						clientLicenseDetailsRow.set("CLIENT_ID", clientID);
						// JSONObject.get throws if the entry has no LicenseID, which aborts the
						// whole update before anything is saved.
						clientLicenseDetailsRow.set("LICENSE_ID", String.valueOf(componentLicenseStatus.get("LicenseID")));
						clientComponentLicenseStatus.addRow(clientLicenseDetailsRow);
					}

					componentLicenseStatusRow.set("CLIENT_ID", clientID);
					componentLicenseStatusRow.set("PRODUCT_ID", productID);

					if (componentLicenseStatus.has("EXPIRY_DATE") && !componentLicenseStatus.getString("EXPIRY_DATE").equalsIgnoreCase(""))
					{
						if (isPerpertualLicensed(componentLicenseStatus.getString("EXPIRY_DATE")))
						{
							componentLicenseStatusRow.set("EXPIRY_DATE", -1);
						}
						else
						{
							componentLicenseStatusRow.set("EXPIRY_DATE", new Date((String) componentLicenseStatus.get("EXPIRY_DATE")).getTime());
						}
					}
					else
					{
						componentLicenseStatusRow.set("EXPIRY_DATE", new Date().getTime());
					}

					componentLicenseStatusRow.set("LICENSE_STATUS", componentLicenseStatus.get("LICENSE_STATUS"));
					// Called before COMPONENT_ID is read, so the generated ID is present for the
					// technician allocation; the cast requires it to be a Long.
					DataAccess.generateValues(componentLicenseStatusRow);
					clientComponentLicenseStatus.addRow(componentLicenseStatusRow);
					OnPremMSSPTechnicianUtil.createComponentTechnicianAllocation((Long)componentLicenseStatusRow.get("COMPONENT_ID"), clientID, productID, clientComponentTechnicianStatus);
				}
			}
			// The current product is named by its tag name and others by display name; getInt
			// throws if the entry has no LICENSE_STATUS.
			updatedComponents.put("COMPONENT_NAME", CommonUtil.getProductId().equals(Long.valueOf(productID)) ? CommonUtil.getProductTagName(Long.valueOf(productID)) : CommonUtil.getProductDisplayName(Long.valueOf(productID)));
			updatedComponents.put("STATUS_MSG", getLicenseStatusMessage(componentLicenseStatus.getInt("LICENSE_STATUS")));
			updatedComponents.put("STATUS", componentLicenseStatus.getInt("LICENSE_STATUS"));

			updatedComponentsStatus.put(updatedComponents);
		}

		// Saved only after every entry is processed; if this update throws, the technician
		// allocations below are not saved either.
		CommonUtil.getPersistence().update(clientComponentLicenseStatus);

		CommonUtil.getPersistence().update(clientComponentTechnicianStatus);

		response = new JSONObject();
		response.put("COMPONENT_STATUS", updatedComponentsStatus);

		return response;
	}

	/**
	 * Sets one status on every component row of the client and saves them together; returns a map
	 * from PRODUCT_ID string to the message key for that status.
	 */
	static JSONObject updateClientLicenseStatus(long clientID, int status) throws DataAccessException
	{

		DataObject clientComponentDetails = DBUtil.getDataObject("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID", clientID);

		Iterator clientComponentDetailsRows = clientComponentDetails.getRows("FwMSSPCLIENTCOMPONENTDETAILS");

		JSONObject componentsLicenseStatus = new JSONObject();

		while (clientComponentDetailsRows.hasNext())
		{
			Row componentLicenseStatusRow = (Row) clientComponentDetailsRows.next();

			componentLicenseStatusRow.set("LICENSE_STATUS", status);

			clientComponentDetails.updateRow(componentLicenseStatusRow);

			componentsLicenseStatus.put(String.valueOf(componentLicenseStatusRow.get("PRODUCT_ID")), getLicenseStatusMessage(status));
		}
		DataAccess.update(clientComponentDetails);

		return componentsLicenseStatus;
	}

	/**
	 * Description: Returns the Description of the respective LICENSE_STATUS codes (Update this for every new Codes added)
	 *
	 * @param license_type
	 * @return
	 */
	private static String getLicenseStatusMessage(int license_type) {

		// Status 1 is expired, 2 failed to allocate, 3 the common success text, 4 registered and 5
		// component down; 0 and any other value fall through to the trial key.
		switch (license_type) {

			case 1:
				return "ads.mssp.integration.manageclientlicense.status.expired";
			case 2:
				return "ads.mssp.integration.manageclientlicense.status.failed_to_allocate";
			case 3:
				return "ads.common.text.success";
			case 4:
				return "ads.mssp.integration.manageclientlicense.status.registered";
			case 5:
				return "ads.mssp.integration.manageclientlicense.status.component_down";
			default:
				return "ads.mssp.integration.manageclientlicense.status.trial";
		}
	}

	/**
	 * Reports each component row that matches a PRODUCT_ID criteria built from productIDs with
	 * status 0 and its message key; the array is put under COMPONENT_STATUS in the passed object,
	 * which is changed and returned.
	 */
	private static JSONObject generateComponentsStatusMessage(DataObject clientComponentLicenseStatus,JSONObject componentsStatusMessage) throws DataAccessException
	{

		Set<String> productIDs = new HashSet<>();

		componentsStatusMessage.keySet();

		Iterator clientComponents = clientComponentLicenseStatus.getRows("FwMSSPCLIENTCOMPONENTDETAILS",new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS","PRODUCT_ID"), productIDs.toArray(),9));

		JSONArray componentsStatus = new JSONArray();

		while (clientComponents.hasNext())
		{
			Row row = (Row) clientComponents.next();

			JSONObject componentStatusMessage = new JSONObject();
			componentStatusMessage.put("COMPONENT_NAME", CommonUtil.getProductTagName((Long) row.get("PRODUCT_ID")));
			componentStatusMessage.put("STATUS_MSG", getLicenseStatusMessage(0));
			componentStatusMessage.put("STATUS", 0);

			componentsStatus.put(componentStatusMessage);
		}
		componentsStatusMessage.put("COMPONENT_STATUS", componentsStatus);

		return componentsStatusMessage;
	}

	/**
	 * Description: This Function is used to validate the License Count.
	 *
	 * @param clientID
	 * @param requirement
	 * @return
	 */
	public static JSONObject getAvailableResourcesCount(Integer clientID, JSONObject requirement) {

		// Count properties are checked as purchased minus (requested plus already allocated from
		// getInUseLicenseDetails); DATE properties require the requested expiry to be no later
		// than the main license expiry. Shortfalls go into missingResourceDetails and set
		// isAvailable to false, and each property ID maps to the absolute remainder or the main
		// expiry text.
		JSONObject licenseComponentDetails = licenseDetailsCache();

		JSONObject allocatedCount = getInUseLicenseDetails(clientID);

		JSONObject availabilityDetails = new JSONObject();
		availabilityDetails.put("isAvailable", true);

		JSONObject availableCount = new JSONObject();
		JSONArray missingResourceDetails = new JSONArray();

		JSONArray licenseComponentAndPropertyDetails = CommonLicenseUtils.getLicenseComponentAndPropertyDetails();

		for (Object property : licenseComponentAndPropertyDetails)
		{
			JSONObject licenseProperty = (JSONObject) property;

			String propertyID = licenseProperty.get("PROPERTY_ID").toString();

			// Only the DATE input type is compared as a date; every other type is treated as a
			// count.
			if (licenseProperty.get("INPUT_TYPE").equals("DATE"))
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat(), I18NUtil.getProductLocale());

				Object dateObject = CommonLicenseUtils.getExpiryDate();
				// The date check runs only when the main expiry is a Date; any other value is
				// recorded as it is with no check.
				if (dateObject instanceof Date)
				{
					dateObject = simpleDateFormat.format(dateObject);
					try
					{
						Date msspExpiryDate = simpleDateFormat.parse(String.valueOf(dateObject));
						String dateObj = requirement.optString(propertyID);
						// An empty requested value is compared as now, so it fails only if the
						// main license has already expired. Formatting and re-parsing the main
						// expiry drops anything the pattern does not hold.
						Date expiryDate = dateObj.isEmpty() ? new Date() : simpleDateFormat.parse(dateObj);
						if (expiryDate.after(msspExpiryDate))
						{
							JSONObject missingResource = new JSONObject();
							missingResource.put("DISPLAY_NAME", licenseProperty.optString("DISPLAY_NAME"));
							missingResource.put("MISSING_COMPONENT", simpleDateFormat.format(expiryDate));
							missingResource.put("status", 2);
							missingResourceDetails.put(missingResource);
							availabilityDetails.put("isAvailable", false);
						}
					}
					catch (ParseException parseException)
					{
						out.log(Level.INFO, "Exception occurred in parsing Date ", parseException);
					}

				}
				availabilityDetails.put(propertyID, dateObject);
			}
			else
			{
				int requiredComponentCount = requirement.optInt(propertyID, 0);
				String rootComponent = licenseProperty.optString("COMPONENT_NAME");

				JSONObject componentDetails = new JSONObject();

				if (licenseComponentDetails.has(rootComponent))
				{
					// Purchased details are cached as a JSON string per root component; an unknown
					// component leaves an empty object, giving a purchased count of 0.
					componentDetails = new JSONObject(licenseComponentDetails.getString(rootComponent));
				}
				int purchasedComponentCount = componentDetails.optInt(licenseProperty.getString("PROPERTY_NAME"));
				// Example: purchased 10, requested 4, allocated 7 gives -1, a shortfall of 1 with
				// status 1; purchased 10, requested 5, allocated 7 gives -2 with status 2. The
				// property ID key stores the absolute value, so a remainder of 3 and a shortfall
				// of 3 look the same there.
				int postAllocationCount = purchasedComponentCount - (requiredComponentCount + allocatedCount.optInt(propertyID, 0));
				availableCount.put(licenseProperty.getString("PROPERTY_NAME"), postAllocationCount);

				if (postAllocationCount < 0)
				{
					JSONObject missingResource = new JSONObject();
					missingResource.put("DISPLAY_NAME", licenseProperty.optString("DISPLAY_NAME"));
					missingResource.put("MISSING_COMPONENT", Math.abs(postAllocationCount));

					if (postAllocationCount == -1)
					{
						missingResource.put("status", 1);
					}
					else
					{
						missingResource.put("status", 2);
					}
					missingResourceDetails.put(missingResource);
					availabilityDetails.put("isAvailable", false);
				}
				availabilityDetails.put(propertyID, Math.abs(postAllocationCount));
			}
		}
		availabilityDetails.put("missingResourceDetails", missingResourceDetails);
		return availabilityDetails;
	}

	/**
	 * Fetches the collective license Details made of License details of root component, its integrated components, microservices using the RestAPI call GET_COLLECTIVE_LICENSE_DETAILS
	 * @param clientID
	 * @return JSONArray of collective License Details
	 * @throws Exception
	 */
	public static JSONArray getLicenseDetailsFromClient(long clientID) throws Exception {

		// Asks the client for collective license details and turns them into PRODUCT_ID,
		// LICENSE_STATUS and EXPIRY_DATE entries. The root client product is passed as running;
		// integrated components need IS_INTEGRATED true and a LICENSE_TYPE_CODE, and use
		// RUNNING_STATUS, which defaults to not running.
		JSONArray clientLicenseDetails = new JSONArray();
		RestAPI restAPI = new RestAPI();
		Properties requestParams = new Properties();
		requestParams.setProperty("GET_COMPONENTS_LICENSE_DETAILS", "TRUE");
		restAPI.execute(clientID, "GET_COLLECTIVE_LICENSE_DETAILS", requestParams);
		JSONObject licenseDetails = restAPI.getResponseJSON();

		JSONObject childComponentLicenseDetails = new JSONObject();
		Long expiryDate = getExpiryDate(licenseDetails);

		if(licenseDetails.has("CLIENT_LICENSE_DETAILS")) {

			JSONObject fetchedClientLicenseDetails = licenseDetails.getJSONObject("CLIENT_LICENSE_DETAILS");
			childComponentLicenseDetails.put("EXPIRY_DATE", fetchedClientLicenseDetails.optString("EXPIRY_DATE"));
			// If updateClientLicenseStatus adds a license details row for the current product from
			// this entry, this "-" is the LICENSE_ID it stores.
			childComponentLicenseDetails.put("LicenseID", "-");
			Long productID = CommonUtil.getProductId(fetchedClientLicenseDetails.optString("PRODUCT_NAME"));
			childComponentLicenseDetails.put("PRODUCT_ID", productID);
			childComponentLicenseDetails.put("LICENSE_STATUS", getLicenseStatus(fetchedClientLicenseDetails, expiryDate, true));
			clientLicenseDetails.put(childComponentLicenseDetails);
		}

		if(licenseDetails.has("INTEGRATED_COMPONENTS_LICENSE_DETAILS")) {

			JSONObject integratedComponentLicenseDetails = licenseDetails.getJSONObject("INTEGRATED_COMPONENTS_LICENSE_DETAILS");

			for(String componentName: integratedComponentLicenseDetails.keySet()) {

				JSONObject componentLicenseDetails = integratedComponentLicenseDetails.getJSONObject(componentName);
				childComponentLicenseDetails = new JSONObject();

				// getBoolean throws if a component lacks IS_INTEGRATED, aborting the whole call;
				// integrated components take the root license expiry, so CLIENT_LICENSE_DETAILS
				// must be present or the optJSONObject result is null and dereferencing it throws.
				if(componentLicenseDetails.getBoolean("IS_INTEGRATED") && componentLicenseDetails.has("LICENSE_TYPE_CODE")) {
					childComponentLicenseDetails.put("EXPIRY_DATE", licenseDetails.optJSONObject("CLIENT_LICENSE_DETAILS").optString("EXPIRY_DATE"));
					Long productID = CommonUtil.getADSProductDetails("COMPONENT_NAME", componentName).optLong("PRODUCT_ID");

					// Forcing the code to F makes such components report status 1 from
					// getLicenseStatus.
					if (licenseDetails.optJSONObject("CLIENT_LICENSE_DETAILS").optString("LICENSE_TYPE_CODE").equalsIgnoreCase("F"))
					{
						componentLicenseDetails.put("LICENSE_TYPE_CODE", "F"); // Integrated components follow the client's freeware license
					}
					childComponentLicenseDetails.put("PRODUCT_ID", productID);
					childComponentLicenseDetails.put("LICENSE_STATUS", getLicenseStatus(componentLicenseDetails, expiryDate, componentLicenseDetails.optBoolean("RUNNING_STATUS", false)));
					clientLicenseDetails.put(childComponentLicenseDetails);
				}
			}
		}
		return clientLicenseDetails;
	}

	/**
	 * Returns the root client license expiry in epoch milliseconds, or null when it is absent or
	 * Never; text that Date(String) cannot parse throws IllegalArgumentException.
	 */
	private static Long getExpiryDate(JSONObject licenseDetails){

		if(licenseDetails.has("CLIENT_LICENSE_DETAILS") && licenseDetails.getJSONObject("CLIENT_LICENSE_DETAILS").has("EXPIRY_DATE"))
		{
			String expiryDate = licenseDetails.getJSONObject("CLIENT_LICENSE_DETAILS").getString("EXPIRY_DATE");
			if (!isPerpertualLicensed(expiryDate))
			{
				return new Date(expiryDate).getTime();
			}
		}
		return null;
	}

	/**
	 * Fetches License Status of Every Component in a Client
	 * @param componentLicenseDetails
	 * @param expiryDate
	 * @param isRunning
	 * @return LICENSE_STATUS as an int
	 */
	private static int getLicenseStatus(JSONObject componentLicenseDetails, Long expiryDate, Boolean isRunning)
	{

		// A component that is not running is status 5 whatever its license. Otherwise the time
		// left is expiry minus now (0 with no expiry), and a registered component counts as
		// covered only when this server's and the component's codes are both R and their
		// LICENSE_TO values match ignoring case.
		if(!isRunning) return 5;

		long timeStampDiff = expiryDate == null ? 0 : expiryDate - System.currentTimeMillis();

		String msspLicensedTo = LicenseManager.getLicenseDetails().optString("LICENSE_TO");

		boolean isMSSPLicensed = false;
		if (LicenseManager.getLicenseCode().equalsIgnoreCase("R") && componentLicenseDetails.optString("LICENSE_TYPE_CODE").equalsIgnoreCase("R"))
		{
			String licensedTo = componentLicenseDetails.optString("LICENSE_TO");
			isMSSPLicensed = licensedTo.equalsIgnoreCase(msspLicensedTo);
		}
		return getLicenseStatus(timeStampDiff, isMSSPLicensed, componentLicenseDetails.optString("LICENSE_TYPE_CODE","T"));
	}

	/**
	 * Description: This function will return the license status codes based on the provided time stamp difference, License status and license type(trail, freeware, registered).
	 *
	 * @param timeStampDiff
	 * @param isMSSPLicensed
	 * @param license_type_code
	 * @return Licence Status Code
	 */
	private static int getLicenseStatus(long timeStampDiff, boolean isMSSPLicensed, String license_type_code) {

		// Example: R with expiry passed gives 1; R not expired with a matching licensee gives 3;
		// other R gives 4; T gives 0; F gives 1; any other code gives 4. A zero difference is not
		// negative, so a license without expiry never counts as expired.
		switch (license_type_code) {

			case "R":
				if ((timeStampDiff) < 0) {
					return 1;
				}
				else if (isMSSPLicensed) {
					return 3;
				}
				return 4;
			case "T":
				return 0;
			case "F":
				return 1;
			default:
				return 4;
		}
	}
	/**
	 * Disables the specific subLicenseID at the License Server
	 * @param clientID
	 * @return true if success, false if failure
	 *
	 * @throws BaseStatusCode
	 */
	public static boolean disableLicense(long clientID) throws BaseStatusCode
	{
		// Posts the client's SubLicenseID, the purchased license ID and the current token to
		// endpoint 3 and returns whether the reply Code is 1. A license ID that cannot be parsed
		// returns true; a clientID outside int range also ends there, since Integer.parseInt
		// throws NumberFormatException.
		try
		{
			long subLicenseID = getClientLicenseID(Integer.parseInt(String.valueOf(clientID)));
			String requestURL = CommonLicenseUtils.getLicenseServerURL() + LicenseConstants.LicenseServerAPI.getLicenseAPIEndPoint(3);
			JSONObject requestJSON = new JSONObject();
			requestJSON.put("SubLicenseID", subLicenseID);
			requestJSON.put("PurchasedLicenseID", CommonLicenseUtils.getLicenseID());

			Token token = CommonLicenseUtils.getToken();
			requestJSON.put("UniqueKey", token.getRefreshToken());
			requestJSON.put("accessToken", token.getAccessToken());

			JSONObject headers = new JSONObject();
			headers.put("Content-Type", "application/json");

			HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestJSON.toString(), headers, null);
			JSONObject responseJSON = response.getContentAsJSONObject();
			return responseJSON.optInt("Code") == 1 ? true : false;
		}
		catch (NumberFormatException exception)
		{
			out.log(Level.INFO, "License Not Disabled because no resources was allocated to this client");
			return true;
		}
		catch (Exception exception)
		{
			out.log(Level.INFO, "Exception while calling disable subLicense", exception);
			// Every other failure, including transport errors, becomes status 70013.
			throw BaseStatusCode.getBaseStatusCode(70013);
		}
	}

	/**
	 * Description: Stores the License Details in Cache to minimise overhead in DB calls
	 */
	public static void refreshLicenseDetailsCache() {
		// Caches the COMPONENT_DETAILS part of the current license as a JSON string under
		// LICENSE_DETAILS for one day, 86,400,000 milliseconds.
		JSONObject licenseDetails = LicenseHandler.getLicenseDetails().getJSONObject("COMPONENT_DETAILS");

		long expiresIn = 24 * 60 * 60 * 1000L;// 1 Day
		CacheHandler.put("LICENSE_DETAILS", licenseDetails.toString(), expiresIn);
	}

	/**
	 *
	 * Description: This Function in involved in reading the values from cache, to help API use those cached values
	 *
	 * @return Returns cached value as a JSON  Object
	 */
	private static JSONObject licenseDetailsCache()
	{
		// On a miss the cache is refilled and read again; since a string is cached, each call
		// parses a new JSONObject and callers cannot change the cached copy.
		String licenseDetails = (String) CacheHandler.get( "LICENSE_DETAILS" );
		if (licenseDetails == null) {
			refreshLicenseDetailsCache();
			licenseDetails = (String) CacheHandler.get("LICENSE_DETAILS");
		}
		return new JSONObject(licenseDetails);
	}

	/**
	 * Reads License XML file (for review) to check if its permissible to be applied as per ADS Client instance
	 *
	 * @param licenseFile
	 * @return LicenseDetails
	 * @throws Exception
	 */
	public static JSONObject getNewLicenseComponentDetails(File licenseFile) throws Exception {

		// Parses the file with SecurityUtil's DocumentBuilder and flattens each Properties element
		// into a Name to Value pair; a later element with the same Name overwrites an earlier one,
		// and one without Name or Value throws NullPointerException.
		DocumentBuilder docB = SecurityUtil.getDocumentBuilder();
		Document doc = docB.parse(licenseFile);
		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName( "Properties" );
		JSONObject jsonObject = new JSONObject();

		for(int i=0; i<nodeList.getLength(); i++) {
			NamedNodeMap nodeDetails = nodeList.item( i ).getAttributes();
			jsonObject.put((String)( nodeDetails.getNamedItem("Name").getNodeValue() ), (String)( nodeDetails.getNamedItem("Value").getNodeValue() ) );
		}
		return jsonObject;
	}

	/**
	 * Description: Get MSSP Technicians Resources Licensed
	 *
	 * @return
	 */
	public static Long getPurchasedTechniciansCount() {

		// The MSSP component is stored as a JSON string; a missing component or
		// NumberOfTechnicians throws JSONException and a non-numeric value throws
		// NumberFormatException.
		JSONObject licenseDetails = LicenseManager.getComponentDetails();
		JSONObject componentDetails = new JSONObject(licenseDetails.getString("MSSP"));
		return Long.parseLong(componentDetails.getString("NumberOfTechnicians"));
	}

	/**
	 * Check for perpetual license.
	 *
	 * @param expiryDate
	 * @return true for perpetually licensed, else false
	 */
	public static boolean isPerpertualLicensed(String expiryDate) {
		// Only the text Never, in any letter case, marks a perpetual license; null and every other
		// value give false.
		return expiryDate != null && expiryDate.equalsIgnoreCase("Never");
	}

	/**
	 * Fetches MSSP Components from the License
	 * @return JSON of only MSSP components
	 */
	public static JSONObject getMSSPLicenseComponents(){
		// Returns null rather than an empty object when there is no MSSP component, so callers
		// must check; otherwise the stored JSON string is parsed into a new object on each call.
		if(CommonLicenseUtils.getLicenseComponentDetails().has("MSSP")) {
			return new JSONObject(CommonLicenseUtils.getLicenseComponentDetails().getString("MSSP"));
		}
		return null;
	}
}
