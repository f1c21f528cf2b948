/*
 * Listens for integration settings changes and routes them to the on-premise client adapter. The
 * pre hooks run before the change and can stop it by throwing. Removal first disables the client
 * license. An update first checks the sequence number, then adds or edits depending on
 * UPDATE_TYPE. The post hooks store product details and then call the matching success callback;
 * their exceptions are only logged and never propagate.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.integration;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.integration.IntegrationConstants;
import com.calvodex.ads.fw.integration.IntegrationSettingsChangeListener;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseUtil;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremMSSPIntegrationChangeListenerImpl implements IntegrationSettingsChangeListener, IntegrationConstants
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public boolean preRemove(JSONObject existingSettings) throws Exception
    {
        // optLong yields 0 when PRODUCT_ID is missing, and that 0 is passed on to the license
        // call.
        long clientID = existingSettings.optLong("PRODUCT_ID");
        if(!MSSPLicenseUtil.disableLicense(clientID))
        {
            LOGGER.log(Level.SEVERE,"Unable To Delete Client License");
            // Throwing here ends the hook before deleteClient is reached.
            throw BaseStatusCode.getBaseStatusCode(70013);
        }
        OnPremMSSPClientUtil.getOnPremClientAdapter().deleteClient(existingSettings);
        return true;
    }

    @Override
    public void postRemove(JSONObject existingSettings)
    {
        try {

            // Product details are stored before the delete callback, so its cache reloads run
            // afterwards.
            CommonUtil.storeProductDetails();
            OnPremMSSPClientUtil.getOnPremClientAdapter().deleteClientOnSuccess(existingSettings);
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception occurred in OnPremMSSPIntegrationChangeListenerImpl.postRemove().", exception);
        }
    }

    @Override
    public boolean preUpdate(JSONObject existingSettings) throws Exception
    {
        if(!MSSPIntegrationUtil.hasValidSequenceNo(existingSettings))
        {
            // The thrown message is a JSON string that holds a message key under STATUS_MESSAGE.
            String failureMsg = new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.invalid_product_details").toString();
            throw new Exception(failureMsg);
        }
        // An UPDATE_TYPE of "save" in any letter case means a new client, and every other value is
        // treated as an edit; getString throws if the key is missing.
        if(existingSettings.getString("UPDATE_TYPE").equalsIgnoreCase("save"))
        {
            OnPremMSSPClientUtil.getOnPremClientAdapter().addClient(existingSettings);
        }
        else
        {
            OnPremMSSPClientUtil.getOnPremClientAdapter().editClient(existingSettings);
        }
        return true;
    }

    @Override
    public void postUpdate(JSONObject existingSettings)
    {
        try {
            CommonUtil.storeProductDetails();
            // Uses the same branching as preUpdate, so a save gets addClientOnSuccess and anything
            // else gets editClientOnSuccess.
            String updateType = existingSettings.getString("UPDATE_TYPE");
            if(updateType.equalsIgnoreCase("save"))
            {
                OnPremMSSPClientUtil.getOnPremClientAdapter().addClientOnSuccess(existingSettings);
            }
            else
            {
                OnPremMSSPClientUtil.getOnPremClientAdapter().editClientOnSuccess(existingSettings);
            }
        } catch (Exception exception) {
            // The exception is logged at INFO and not rethrown, so the caller sees the update as
            // finished.
            LOGGER.log(Level.INFO, "Exception occurred in OnPremMSSPIntegrationChangeListenerImpl.postUpdate().", exception);
        }
    }
}
