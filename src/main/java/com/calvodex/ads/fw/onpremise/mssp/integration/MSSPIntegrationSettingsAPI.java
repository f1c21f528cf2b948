/*
 * Handles the MSSP client save, remove and sync requests, and each one writes a JSON status to the
 * response. Save and remove both start from processProductSettingsParams, which adds fixed MSSP
 * fields to the inherited request parsing. They then pass the settings through
 * MSSPIntegrationHandler, IntegrationHandler and MSSPIntegrationUtil. On failure,
 * handleIntegrationFailure rolls back a partial save and turns the exception into an eSTATUS
 * message key, while success sets sSTATUS.
 */
package com.calvodex.ads.fw.onpremise.mssp.integration;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.integration.IntegrationSettingsAPI;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributionHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPIntegrationSettingsAPI extends IntegrationSettingsAPI {
    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile MSSPIntegrationSettingsAPI instance = null;
    private static final Logger LOGGER=Logger.getLogger("ADSLogger");

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static MSSPIntegrationSettingsAPI getInstance()
    {
        if(instance==null)
        {
            synchronized(MSSPIntegrationSettingsAPI.class)
            {
                if(instance==null)
                {
                    instance=new MSSPIntegrationSettingsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * addMSSPProduct puts PRODUCT_ID into the settings before IntegrationHandler.save runs, so the
     * response and any rollback can find the new product. productSettings starts empty so the
     * failure handler always gets an object. If parsing itself fails, the handler's own getString
     * throws and falls back to its catch. The method returns null because the body is written
     * directly.
     */
    public String saveMSSPClient(HttpServletRequest request, HttpServletResponse response) {
        JSONObject productSettings = new JSONObject();
        JSONObject statusObj;

        try {
            productSettings = processProductSettingsParams(request);
            MSSPIntegrationHandler.addMSSPProduct(productSettings);
            IntegrationHandler.save(productSettings);
            statusObj = new JSONObject();
            statusObj.put("PRODUCT_ID",productSettings.optLong("PRODUCT_ID"));
            statusObj.put("sSTATUS",MSSPIntegrationUtil.getSuccessStatus(productSettings.optString("UPDATE_TYPE")));
        }catch (Exception exception){
            statusObj = handleIntegrationFailure(exception,productSettings);
        }

        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }

    /**
     * The ADSProducts row is deleted only after IntegrationHandler.remove returns, and sSTATUS is
     * added to the object that remove returned. A BaseStatusCode puts its display text into
     * whichever status object exists at that point.
     */
    public String removeMSSPClient(HttpServletRequest request, HttpServletResponse response) {
        JSONObject statusObj = new JSONObject();
        JSONObject productSettings = new JSONObject();
        try {
            productSettings = processProductSettingsParams(request);
            if (productSettings.optBoolean("HEALTH_CHECK_NEEDED")) {
                JumpToHandler.testConnection(productSettings, false);
            }
            statusObj = IntegrationHandler.remove(productSettings);

            MSSPIntegrationUtil.removeADSProduct(productSettings.getLong("PRODUCT_ID"));
            statusObj.put("sSTATUS", "ads.admin.integration_settings.message.remove_success");
        } catch (BaseStatusCode baseStatusCode) {
            statusObj.put("eSTATUS", baseStatusCode.getDisplayText());
        } catch (Exception exception) {
            statusObj = handleIntegrationFailure(exception,productSettings);
        }
        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }

    public String syncNow(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();

        try
        {
            // A missing or non-numeric PRODUCT_ID throws and is reported with the sync failure
            // key.
            Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
            // Only the first result entry is checked. A failure in either fetch or execution
            // status is turned into an exception, so both cases end at the same failure key.
            JSONObject status = MSSPDistributionHandler.synchronizeAll(productId, true).getJSONObject(0);

            if (status.optString("FETCH_STATUS").equalsIgnoreCase("failure") || status.optString("EXEC_STATUS").equalsIgnoreCase("failure")) {
                throw new Exception(status.toString());
            }
            result.put("sSTATUS", "ads.admin.integration_settings.syncnow.sync_success");
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception occurred in Integration sync now.", ex);
            result.put("eSTATUS", "ads.admin.integration_settings.syncnow.sync_failure");
        }

        // Unlike save and remove, this result is written as text through setResponseText.
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    @Override
    public JSONObject processProductSettingsParams(HttpServletRequest request) throws Exception{
        JSONObject productSettings = super.processProductSettingsParams(request);
        String updateType = productSettings.getString("UPDATE_TYPE");

        JSONArray featureDetailsArray = new JSONArray();
        JSONObject featureDetails = FeatureUtil.getFeatureDetails("MSSP_SUPPORT");
        featureDetailsArray.put(featureDetails);

        // The feature list is attached only when MSSP_SUPPORT details exist and are enabled.
        if(featureDetails != null && featureDetails.optBoolean("IS_ENABLED")) {
            productSettings.put("ADDITIONAL_PARAMS",new JSONObject().put("FEATURES",featureDetailsArray));
        }
        if(updateType.equalsIgnoreCase("remove")){
            // parseBoolean gives false for an absent value or any value other than "true", so the
            // health check runs only when "true" is sent.
            Boolean healthCheckNeeded = Boolean.parseBoolean((request.getParameter("HEALTH_CHECK_NEEDED")));
            productSettings.put("HEALTH_CHECK_NEEDED", healthCheckNeeded);
        }
        if(updateType.equalsIgnoreCase("update")){
            // Uses the same prefix_id form that updateMSSPClientTagName writes on save.
            productSettings.put("TAG_NAME",CommonUtil.getProductTagName()+"_"+productSettings.getLong("PRODUCT_ID"));
        }
        // The NAME parameter also feeds PRODUCT_NAME, which validateProductDetails checks for
        // duplicates, as well as DISPLAY_NAME and COMPONENT_NAME.
        productSettings.put("NAME", request.getParameter("NAME"));
        productSettings.put("EMAIL", request.getParameter("EMAIL"));
        productSettings.put("PRODUCT_NAME",request.getParameter("NAME"));
        productSettings.put("DISPLAY_NAME",request.getParameter("NAME"));
        productSettings.put("mTCall",updateType);
        productSettings.put("ICON_STYLE", CommonUtil.getProductIconStyle());
        productSettings.put("IS_CUSTOM_APP", false);
        productSettings.put("IS_PRIMARY_PRODUCT", true);
        productSettings.put("IS_ENABLED", true);
        productSettings.put("COMPONENT_NAME",request.getParameter("NAME"));
        productSettings.put("ICON_DISPLAY_NAME",CommonUtil.getProductDisplayName());
        productSettings.put("ADS_PRODUCT_ID",CommonUtil.getProductId());
        return productSettings;
    }

    /**
     * For a failed save, it deletes any created ADSProducts row and calls the client adapter's
     * addClientOnFailure. The error key is STATUS_MESSAGE from the exception message when that
     * message is JSON. A non-JSON message throws here, and the catch then takes the key from
     * RestAPIErrorHandlerImpl or falls back to the unknown-error key.
     */
    public JSONObject handleIntegrationFailure (Exception integrationException,JSONObject productSettings){
        String errorStatus;

        try {
            if (productSettings.getString("UPDATE_TYPE").equalsIgnoreCase("save")) {
                if (productSettings.has("PRODUCT_ID")) {
                    MSSPIntegrationUtil.removeADSProduct(productSettings.getLong("PRODUCT_ID"));
                }
                OnPremMSSPClientUtil.getOnPremClientAdapter().addClientOnFailure(productSettings);
            }

            errorStatus = new JSONObject(integrationException.getMessage()).optString("STATUS_MESSAGE", null);

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "MSSP Client Integration Failed.", exception);

            Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(exception.getMessage());
            errorStatus =  (errorProperties != null ? errorProperties.getProperty("STATUS_MESSAGE") : "ads.statuscode.displaytext.unknown_error");
        }

        JSONObject statusObj = new JSONObject();
        statusObj.put("eSTATUS",errorStatus);

        return statusObj;
    }
}
