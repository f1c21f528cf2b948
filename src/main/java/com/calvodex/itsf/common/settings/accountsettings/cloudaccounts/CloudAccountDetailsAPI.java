/*
 * Serves two HTTP endpoints that answer in JSON. One lists cloud accounts of a requested cloud
 * type, limited to the devices the requesting user may access. The other describes each supported
 * cloud platform with its display name and UI component entries. Both build their result inside a
 * try block and record any failure as a status on a ResponseBuilder. They then always write one
 * locale-resolved response through ClientRequestHandler and return null. A single lazily created
 * instance is shared through getInstance.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts;

import com.adventnet.ds.query.Criteria;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CloudAccountDetailsAPI {

    private static final Logger LOGGER = Logger.getLogger(CloudAccountDetailsAPI.class.getName());

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CloudAccountDetailsAPI instance = null;

    private CloudAccountDetailsAPI() {

    }

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static CloudAccountDetailsAPI getInstance() {
        if (instance == null) {
            synchronized (CloudAccountDetailsAPI.class) {
                if (instance == null) {
                    instance = new CloudAccountDetailsAPI();
                }
            }
        }
        return instance;
    }

    public String listCloudAccounts(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String cloudType = req.getParameter("cloudType");
            // Criteria built from the requester's access rights; passing it to the account query
            // makes the listing per user rather than global.
            Criteria hostIdCriteria = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, null);
            responseBuilder.addKeyPair("cloudAccounts", CommonFunctions.getCloudAccountList(cloudType, hostIdCriteria));
        } catch (BaseStatusCode bsc) {
            // A BaseStatusCode raised below is reported as-is, keeping its specific status instead
            // of the generic one set in the next catch.
            responseBuilder.setStatus(bsc);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        // Reached on success and on failure alike, so the client always gets exactly one response,
        // with the status message localized to the requester.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String listCloudPlatformsWithComponents(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String module = requestHandler.getRequestParameter("module");
            PropertyHandler propertyHandler = PropertyHandler.getInstance();
            String[] list;

            // "ImportLogs" and "LogForwarding" each have their own platform list; any other module
            // value, null or empty, falls back to the general list. Lists are comma separated and
            // not trimmed, so "a,b" gives two platforms and "a, b" gives "a" and " b".
            if(!Strings.isNullOrEmpty(module)){
                if(module.equals("ImportLogs")){
                    list = propertyHandler.getImportLogsSupportedPlatforms().split(",");
                }else if(module.equals("LogForwarding")){
                    list = propertyHandler.getSupportedLogForwardingPlatforms().split(",");
                }else{
                    list = propertyHandler.getSupportedCloudPlatforms().split(",");
                }
            }else{
                list = propertyHandler.getSupportedCloudPlatforms().split(",");
            }

            // Entries are looked up by platform name plus a suffix: platform X reads
            // "X_CONFIGURATION", "X_EDITACCOUNT" and "X_DELETEACCOUNT".
            Map cloudsources = new CustomComponentsHandler().getCustomComponents("CLOUDSOURCES");

            JSONObject result = new JSONObject();

            for (String cloudPlatform : list) {
                JSONObject components = new JSONObject();
                components.put("name", cloudPlatform);
                components.put("displayName", I18N.getInstance().getBundle().getString(cloudPlatform));
                // org.json drops a key whose value is null, so a platform without a matching
                // component entry simply lacks that key in its object.
                components.put("ConfigurationComponent", cloudsources.get(cloudPlatform + "_CONFIGURATION"));
                components.put("EditAccountComponent", cloudsources.get(cloudPlatform + "_EDITACCOUNT"));
                components.put("DeleteAccountComponent", cloudsources.get(cloudPlatform + "_DELETEACCOUNT"));
                result.put(cloudPlatform, components);
            }
            // The adapter receives the fully assembled object and can add entries before it is
            // placed in the response.
            ImplProvider.getCloudSourcesAdapter().addCustomCloudAccountComponents(result);
            responseBuilder.addKeyPair("CloudPlatformList", result);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
