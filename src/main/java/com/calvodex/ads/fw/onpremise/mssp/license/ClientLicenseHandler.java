package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static steps for checking, generating, applying and refreshing client sub-licenses.
 */
public class ClientLicenseHandler {
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Method to check the availability of the resource requested for the particular client
     * @param clientID ClientID of the particular client
     * @param requestParams Resource Count Requested by SP
     * @return SP Request Status, with the missing resource details when the count is exceeded
     */
    public static JSONObject checkAvailability(int clientID, JSONObject requestParams) {
        JSONObject requirementDetailsJSON = requestParams.getJSONObject("propertyDetails");
        JSONObject response = new JSONObject();
        JSONObject componentsAvailable = MSSPLicenseUtil.getAvailableResourcesCount(clientID, requirementDetailsJSON);
        // The caller tests only for 70005. The missing details go under requiredCount.
        if (!componentsAvailable.getBoolean("isAvailable")) {
            //Resource Count Exceeded
            response.put("BaseStatusCode", 70005);
            response.put("requiredCount", componentsAvailable.getJSONArray("missingResourceDetails"));
            return response;
        }
        //Resource Available
        response.put("BaseStatusCode", 70006);
        return response;
    }

    /**
     * Method to generate Sub License for the particular client
     * @param clientID ClientID of the particular client
     * @param requestParams Resource Count Requested by SP
     * @throws Exception
     */
    static void generateClientLicense(int clientID, JSONObject requestParams) throws Exception {
        try {
            JSONObject requirementDetailsJSON = requestParams.getJSONObject("propertyDetails");
            // Decides which ID field processResponse stores: 1 reads SubLicenseID, 2 reads
            // NewSubLicenseID.
            int actionType = requestParams.getInt("licenseType");
            //Generating Sub License Request Parameters
            JSONObject licenseRequestParams = MSSPLicenseUtil.generateLicenseRequestParams(clientID, requirementDetailsJSON, actionType);
            //Making Request to the License Server to Generate Subscription License File
            JSONObject response = CommonLicenseUtils.postToLicenseServer(licenseRequestParams, actionType);
            // Only ResponseCode 1 counts as success. A missing code or any other value fails.
            if (response.has("ResponseCode") && response.optInt("ResponseCode") == 1) {
                //Sub-License File Generated Successfully
                response.put("ExpiryDate", new SimpleDateFormat("yyyy-MM-dd").parse(licenseRequestParams.optString("ExpiryDate")).getTime());
                // Order is details row, then summary, then audit. A later failure leaves the
                // earlier writes in place.
                processResponse(clientID, response, actionType);
                //Updating the Summary and Audit tables
                MSSPLicenseUtil.updateClientLicenseSummary(clientID, requirementDetailsJSON);
                MSSPLicenseUtil.updateClientLicenseAudit(clientID, actionType);
            } else {
                throw BaseStatusCode.getBaseStatusCode(70007);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "ClientLicenseHandler.generateClientLicense() - Failed to Generate Client License");
            throw BaseStatusCode.getBaseStatusCode(70007);
        }
    }

    /**
     * Method to apply Sub License File generated for the particular Client
     * @param clientID ClientID of the particular client
     * @throws Exception
     */
    static JSONObject applyGeneratedClientLicense(long clientID) throws Exception {
        //Downloading Client License File by Integrating with API
        String license = MSSPLicenseUtil.downloadClientLicense(clientID);
        //Applying the License to the Client Product
        JSONArray computedResponse = MSSPLicenseUtil.applyClientLicense(clientID, license);
        // The returned object carries the COMPONENT_STATUS array the API scans.
        return MSSPLicenseUtil.updateClientLicenseStatus(clientID, computedResponse);
    }

    /**
     * Method to update the current status of Existing License Details
     * @param clientID Long Value specifying Product ID
     */
    public static void getAndUpdateLicenseDetailsFromClient(long clientID) {
        // Failures are only logged and the method returns normally.
        try {
            JSONArray clientLicenseDetails = MSSPLicenseUtil.getLicenseDetailsFromClient(clientID);
            MSSPLicenseUtil.updateClientLicenseStatus(clientID, clientLicenseDetails);
        } catch (Exception exception) {
            out.log(Level.SEVERE, "ClientLicenseHandler.getAndUpdateLicenseDetailsFromClient() - Failed to fetch Client License Details");
        }
    }

    private static void processResponse(int clientID, JSONObject response, int actionType) {
        JSONObject clientLicenseDetailsRowJSON = new JSONObject();
        clientLicenseDetailsRowJSON.put("CLIENT_ID", clientID);
        clientLicenseDetailsRowJSON.put("EXPIRY_DATE", response.getLong("ExpiryDate"));
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "CLIENT_ID"), clientID, 0);
        // For any other action type LICENSE_ID is left unset, and only CLIENT_ID and EXPIRY_DATE
        // are written.
        switch (actionType) {
            case 1:
                clientLicenseDetailsRowJSON.put("LICENSE_ID", response.getString("SubLicenseID"));
                break;
            case 2:
                clientLicenseDetailsRowJSON.put("LICENSE_ID", response.getString("NewSubLicenseID"));
                break;
        }
        DBUtil.updateRow("FwMSSPClientLicenseDetails", criteria, clientLicenseDetailsRowJSON);
    }

    /**
     * Method to reset the MSSP License to Free License
     */
    public static void applyFreeLicense() {
        // An empty array removes nothing, so the whole free license is applied.
        applyFreeLicense(new JSONArray());
    }

    /**
     * Method to remove the Alloted Component which don't have MSSP license
     * @param nonAllocatedComponents Alloted Component which don't have MSSP license
     */
    public static void applyFreeLicense(JSONArray nonAllocatedComponents) {
        try {
            // Free.xml is only read. The filtered copy is written to the temp directory.
            String freeLicense = LicenseConstants.DirectoryNameConstants.LIB_DIRECTORY + "Free.xml";
            String tempLicense = LicenseConstants.DirectoryNameConstants.TEMP_DIRECTORY + "FreeLicense.xml";
            Path tempLicensePath = Paths.get(tempLicense);
            LicenseXMLParser xmlParser = new LicenseXMLParser(freeLicense);
            // Per-component failures are logged and skipped so one bad ID does not stop the rest.
            nonAllocatedComponents.forEach(componentId -> {
                try {
                    xmlParser.removeComponentLicense(CommonUtil.getProductName(String.valueOf(componentId)));
                } catch (Exception e) {
                    out.log(Level.INFO, "Exception in removing Component from Free License", e);
                }
            });
            // When every component was removed nothing is applied and the current license stays.
            if (!xmlParser.getAllComponentNames().isEmpty()) {
                Files.write(tempLicensePath, xmlParser.getLicense().getBytes());
                JSONObject licenseFile = new JSONObject();
                licenseFile.put("FILE", new File(tempLicense));
                licenseFile.put("FILE_NAME", tempLicense);
                licenseFile.put("FILE_SIZE", Files.size(tempLicensePath));
                LicenseHandler.upgrade(licenseFile);
            }
        } catch (Exception exception) {
            out.log(Level.INFO, "Exception occurred in applying Free License ", exception);
        }
    }
}
