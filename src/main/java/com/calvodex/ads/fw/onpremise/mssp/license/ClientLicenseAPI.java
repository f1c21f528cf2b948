/*
 * Serves the MSSP client-license servlet actions and replies to each with JSON or text. Generating
 * a license maps the requested counts to property IDs, checks that the client product can be
 * reached and that enough resources are free, then has ClientLicenseHandler generate and apply the
 * license. Uploaded license files and decrypted MSSP client licenses are parsed or written to disk
 * and then passed to the inherited upgradeLicense overload. The class is a lazily created
 * singleton, and the only state its methods share is a static logger.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.license.LicenseAPI;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLicenseAPI extends LicenseAPI {
    /**
     * Marked volatile so that a thread which sees a non-null value in the unlocked check also sees
     * a fully constructed object.
     */
    private static volatile ClientLicenseAPI instance = null;
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * The private constructor forces callers to go through getInstance.
     */
    private ClientLicenseAPI () {}

    public static ClientLicenseAPI getInstance () {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both passed the outer check from each creating one.
        if (instance == null) {
            synchronized (ClientLicenseAPI.class) {
                if (instance == null) {
                    instance = new ClientLicenseAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Checks reachability and availability, then generates and applies a license. Each outcome,
     * including failures caught below, ends in the single JSON write at the end.
     */
    public void generateAndApplyClientLicense (HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String params = request.getParameter("request");
            // The request's name-keyed propertyDetails must be rewritten to property-ID keys
            // before checkAvailability and generateClientLicense read them.
            JSONObject requestJSON = getRequestedLicenseDetails(new JSONObject(params));
            // optInt yields 0 when clientID is absent, so a missing ID is not rejected at this
            // point.
            int clientID = requestJSON.optInt("clientID");
            // Unreachable products throw status 70012 before any license work, and the
            // BaseStatusCode catch turns it into the reply status.
            if (!JumpToHandler.testConnection(CommonUtil.getProductURL((long) clientID))) {
                throw BaseStatusCode.getBaseStatusCode(70012);
            }
            JSONObject responseObject = ClientLicenseHandler.checkAvailability(clientID, requestJSON);
            // checkAvailability returns 70005 only when the requested count is not available, and
            // 70006 otherwise.
            if(responseObject.getInt("BaseStatusCode") != 70005) {
                // Any failure inside generateClientLicense comes back as status 70007, so the
                // license is applied only after generation and the database updates succeed.
                ClientLicenseHandler.generateClientLicense(clientID, requestJSON);
                JSONObject licenseResponse = ClientLicenseHandler.applyGeneratedClientLicense(clientID);
                JSONArray componentsStatus = licenseResponse.getJSONArray("COMPONENT_STATUS");
                // The first component with STATUS 2 sets status 70002 and ends the loop. The full
                // license response is still returned either way.
                for (int i = 0; i < componentsStatus.length(); i++) {
                    if (componentsStatus.getJSONObject(i).getInt("STATUS") == 2) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70002));
                        break;
                    }
                }
                responseBuilder.setResponse(licenseResponse);
            }
            else {
                out.log(Level.SEVERE, "ClientLicenseAPI.generateAndApplyClientLicense() - Requested Resource Count Exceeds");
                // In this branch the reply body is the missingResourceDetails array from the
                // availability check.
                responseBuilder.setResponse(responseObject.getJSONArray("requiredCount"));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70005));
            }
            // Health data is refreshed after both the applied and the exceeded outcomes, but not
            // when an exception skips past this line.
            HealthDataStore.getInstance().repopulateProductHealthData((long) clientID);
        }
        catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e) {
            out.log(Level.SEVERE, "ClientLicenseAPI.generateAndApplyClientLicense() - Unknown Error Occured");
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70007));
        }
        CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
    }

    /**
     * to apply already generated License
     * @param request
     * @param response
     * @throws IOException
     */
    public void applyClientLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String params = request.getParameter("request");
        // Parsing happens before the try, so a missing or malformed request parameter escapes the
        // method as an exception instead of becoming a reply status.
        JSONObject requestJSON = new JSONObject(params);
        int clientID = requestJSON.optInt("clientID");
        try {
            if (!JumpToHandler.testConnection(CommonUtil.getProductURL((long) clientID))) {
                throw BaseStatusCode.getBaseStatusCode(70012);
            }
            JSONObject licenseResponse = ClientLicenseHandler.applyGeneratedClientLicense(clientID);
            JSONArray componentsStatus = licenseResponse.getJSONArray("COMPONENT_STATUS");
            for (int i = 0; i < componentsStatus.length(); i++) {
                if (componentsStatus.getJSONObject(i).getInt("STATUS") == 2) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70002));
                    break;
                }
            }
            responseBuilder.setResponse(licenseResponse);
        }
        catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e) {
            out.log(Level.SEVERE, "ClientLicenseAPI.applyClientLicense() - Unknown Error Occured");
            // Unknown errors on this path map to 70009, not the 70007 used by the generate path.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70009));
        }
        CommonUtil.setResponseJSON(response, responseBuilder.getResponse());

    }

    /**
     * to fetch the Details of Component.Licensed components available for Client
     * @param request
     * @param response
     * @throws IOException
     */
    public void getClientLicenseDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String params = request.getParameter("request");
        JSONObject requestJSON = new JSONObject(params);
        int clientID = requestJSON.optInt("clientID");
        JSONObject licenseDetails = CommonLicenseUtils.getAllocatedComponentCount(clientID);
        // IS_ALLOCATED must be computed before the other keys are added, because afterwards the
        // object is never empty.
        licenseDetails.put("IS_ALLOCATED", !licenseDetails.isEmpty());
        licenseDetails.put("DATE_FORMAT", CommonLicenseUtils.getDefaultDateFormat().toUpperCase());
        // Passes a null client and empty requirements to get the overall available counts.
        licenseDetails.put("AVAILABLE_COUNT", MSSPLicenseUtil.getAvailableResourcesCount(null, new JSONObject()));
        responseBuilder.setResponse(licenseDetails);
        CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
    }

    public void getCollectiveLicenseDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject collectiveLicenseDetails = new JSONObject();
        // Merges the license summary and the component details into one object. The request is not
        // read.
        collectiveLicenseDetails.put("CLIENT_LICENSE_DETAILS", LicenseManager.getLicenseDetails());
        collectiveLicenseDetails.put("INTEGRATED_COMPONENTS_LICENSE_DETAILS", LicenseHandler.getComponentDetails(null));
        CommonUtil.setResponseJSON(response, collectiveLicenseDetails);
    }

    /**
     * Validates an uploaded license file, rejects MSSP-type licenses and delegates the upgrade to
     * the inherited overload. It always returns null, and replies are written to the response.
     */
    public String upgradeLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        JSONObject requestParams = null;
        JSONObject fileJson = null;
        File file = null;
        try {
            try {
                List requestItem = null;
                requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
                // Multipart parsing yields REQUEST_ITEMS. When they are absent, the file is read
                // directly from the request under the same LICENSE_FILE field.
                fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE") : FileUtil.getFileFromRequest(request, "LICENSE_FILE");
                File licenseFile = (File) fileJson.get("FILE");
                LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile.getAbsolutePath());
                //Validating if the license is MSSP specific
                String componentName = CommonUtil.getProductName();
                // A license whose product type for this product is MSSP gets the invalid-license
                // message, and no upgrade is attempted.
                if ("MSSP".equalsIgnoreCase(xmlParser.getProductType(componentName))) {
                        status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_license"));
                        CommonUtil.setResponseText(response, status.toString());
                        return null;
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "Exception in ClientLicenseAPI.upgradeLicense()");
                status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_license"));
                CommonUtil.setResponseText(response, status.toString());
                return null;
            }
            // The overload's return value is discarded here, unlike in upgradeMSSPClientLicense,
            // which returns it.
            upgradeLicense(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
            // Synchronization runs only after the upgrade call returns without throwing.
            if (OnPremMSSPClientUtil.isMSSPIntegrated()) {
                DBSyncModulesContainer.synchronizeNow();
            }
            return null;
        } catch (JSONException e) {
            out.log(Level.SEVERE, "JSONException in ClientLicenseAPI.upgradeLicense()");
            return null;
        }
    }

    public String loadLicenseStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        // This local writer shadows the static logger named out for the rest of the method.
        PrintWriter out = response.getWriter();
        JSONObject result = LicenseHandler.processLicenseDetails(request);
        result.put("HIDE_PROMOTIONAL_DETAILS", OnPremMSSPClientUtil.isMSSPIntegrated());
        out.print(result.toString());
        return null;
    }

    /**
     * Method to decrypt client License File in which the MSSP licensed components were alloted
     * and distribute the contents to their respective components
     * @param request HttpServletRequest Object
     * @param response HttpeServletResponse Object
     * @return Upgrade Status in JSON format
     * @throws Exception
     */
    public String upgradeMSSPClientLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestParams = null;
        JSONObject fileJson = null;
        File file = null;
        try {
            try {
                // The stored MSSP_LICENSED_COMPONENTS value is cleared before decryption, so it
                // stays cleared even if the later steps fail.
                CommonUtil.removeProductParam(CommonUtil.getProductId(), "MSSP_LICENSED_COMPONENTS");
                //Decrypting the Client License
                String content = CryptoUtil.decrypt(request.getParameter("ENCRYPTED_LICENSE"), "FILE_ENCRYPT_DECRYPT");
                //Creating the License File
                String filepath = System.getProperty("server.home") + File.separator + "clientLicense.xml";
                file = new File(filepath);
                byte[] contentarray = content.getBytes(StandardCharsets.UTF_8);
                // Files.write creates or truncates the file, so a leftover file from an earlier
                // call is overwritten.
                Files.write(Paths.get(filepath), contentarray);
                file = new File(filepath);
                // The size is read back from disk, so it counts the UTF-8 encoded bytes rather
                // than characters.
                Long size = Files.size(Paths.get(filepath));
                fileJson = new JSONObject();
                fileJson.put("FILE_SIZE", size);
                fileJson.put("FILE", file);
                fileJson.put("FILE_NAME", "clientLicense.xml");
                // The LICENSED_BY_MSSP flag goes both on the file descriptor and in
                // REQUEST_PARAMS, which are the two arguments the upgrade overload receives.
                fileJson.put("LICENSED_BY_MSSP", true);
                requestParams = new JSONObject();
                requestParams.put("REQUEST_PARAMS", (new JSONObject()).put("LICENSED_BY_MSSP", true));
            } catch (Exception e) {
                // Failures in decryption or writing are only logged. Execution continues to the
                // free-license step and then to the upgrade.
                out.log(Level.INFO, "Error Occured in ClientLicenseAPI.upgradeLicense()");
            }
            //Removing the Non-Alloted MSSP licensed components
            JSONArray nonAllocatedComponents = new JSONArray(request.getParameter("NON_ALLOCATED_COMPONENTS"));
            // Runs before the upgrade: the listed component IDs are removed from the bundled free
            // license, and the components that remain are reapplied.
            ClientLicenseHandler.applyFreeLicense(nonAllocatedComponents);
            String result = upgradeLicense(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
            // The decrypted file is deleted only after the upgrade call returns normally.
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                }
            }
            return result;
        } catch (JSONException e) {
            out.log(Level.INFO, "Error Occured while trying to upgrade License");
            return null;
        }
    }

    /**
     * Method to get requested Resource Count for each Component
     * @param requestJSON request Details sent by SP
     * @return request Details with resource count for each component
     * @throws DataAccessException
     */
    private static JSONObject getRequestedLicenseDetails(JSONObject requestJSON) throws DataAccessException {
        // Maps name keys to property-ID keys. For example, a row with COMPONENT_NAME "AB CD",
        // PROPERTY_NAME "Users" and PROPERTY_ID 5 copies propertyDetails["AB_CD+Users"] to key
        // "5". A missing name gives null from opt, and put with null leaves the ID absent.
        JSONObject resourceCountJSON = new JSONObject();
        DataObject dataObject = DataAccess.get("FwMSSPLicenseComponents", (Criteria) null);
        Iterator iterator = dataObject.getRows("FwMSSPLicenseComponents");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // Spaces in the component name become underscores and a "+" joins it to the property
            // name, which is the key format the request must use.
            String propertyName = row.get("COMPONENT_NAME").toString().replace(" ", "_") + "+" + row.get("PROPERTY_NAME");
            int propertyID = Integer.valueOf(row.get("PROPERTY_ID").toString());
            resourceCountJSON.put(String.valueOf(propertyID), requestJSON.getJSONObject("propertyDetails").opt(propertyName));
        }
        // The caller's object is modified in place. Requested names with no matching table row are
        // dropped.
        requestJSON.put("propertyDetails", resourceCountJSON);
        return requestJSON;
    }
}
