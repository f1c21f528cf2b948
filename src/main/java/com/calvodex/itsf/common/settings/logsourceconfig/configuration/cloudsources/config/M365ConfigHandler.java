/*
 * Registers an M365 cloud account as a log source by overriding hooks of
 * CloudAccountBaseConfigHandler. The duplicate check runs first and rejects a name already used as
 * a host display name. Input data is customized by the base class, and the first entry is then
 * marked to skip pre-DNS verification. Inclusion stores the device and cloud account rows plus the
 * M365 account mapping in one persisted update. Deletion removes the M365 credential and account
 * configuration before the base clean-up runs.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.util.M365AccountsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M365ConfigHandler extends CloudAccountBaseConfigHandler
{
    private static final Logger LOGGER = Logger.getLogger(M365ConfigHandler.class.getName());
    /**
     * Lazily created singleton shared by every caller of getInstance.
     */
    private static M365ConfigHandler instance = null;

    private M365ConfigHandler() {
        // These inherited fields tell the base class which device category and log format this
        // handler configures.
        device = DeviceCategory.M365;
        logFormat = LogFormats.M365_AAD;
    }

    public static M365ConfigHandler getInstance() {
        if (instance==null) {
            instance = new M365ConfigHandler();
        }
        return instance;
    }

    @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {
        try {
            info = super.customizeInputData(processResponseInfo, info, commonInfo);
            // Only the first entry is changed. An empty array makes getJSONObject throw a
            // JSONException, which the catch below turns into a status code.
            JSONObject individualInfo = info.getJSONObject(0);
            individualInfo.put("PRE_DNS_VERIFICATION", false);
            return info;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error while adding cloud Account : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    @Override
    public boolean isAlreadyConfigured(JSONObject request, LogSourceInfo info) throws BaseStatusCode {
        try {
            String cloudAccountName = request.getString("cloudAccountName");
            // The name must match an existing DISPLAY_NAME exactly for the account to be rejected.
            if (ITSFDBUtil.isValuePresent("Hosts", new String[]{"DISPLAY_NAME"}, new String[]{cloudAccountName})) {
                throw BaseStatusCode.getBaseStatusCode(1030005);
            }
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating credentials :", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        // A duplicate is reported by throwing, so the method returns false only when no host
        // already has the name.
        return false;
    }

    @Override
    public boolean includeConfigInfo(JSONObject jsonObject, LogSourceInfo logSourceInfo) throws BaseStatusCode {
        try {
            addNewAccount(logSourceInfo);
            // Always returns false once the account has been added. Any failure in addNewAccount
            // becomes a status code instead.
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject dataObject, JSONObject jsonObject, DeviceCategory deviceCategory) throws BaseStatusCode {
        // Modification requests are accepted as they are, with no validation and no update.
        return true;
    }

    @Override
    public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode {
        try {
            String cloudAccountId = customInfo.getString("cloudAccountId");
            // The O365 account id is looked up from the cloud account id before anything is
            // deleted, because both deletions below are keyed by it.
            Long o365AccountId = M365AccountsUtil.getO365AccountId(cloudAccountId);

            M365AccountsUtil.deleteCredential(o365AccountId);
            M365AccountsUtil.deleteO365AccountConfiguration(o365AccountId);

            // This runs only if both deletions succeeded. An exception above jumps to the catch
            // and skips the base clean-up.
            super.postDeleteAction(status, customInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "m365Configure- Exception while deleting the account", e);
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    private JSONObject addNewAccount(LogSourceInfo info) throws Exception {
        JSONObject request =info.getRequestedInfo();
        addDeviceDetails(info);
        // M365 accounts pass no auth credential id, unlike Salesforce.
        DataObject dataObject = addCloudAccountDetails(info, null, request.optString("cloudAccountName"));

        M365AccountsUtil.addCloudAcccountMap(dataObject, dataObject.getRow("ITSCloudAccounts"), request);
        // The device, cloud account and mapping rows collected in dataObject are written in a
        // single update.
        DBHandler.getPersistenceObject(new boolean[0]).update(dataObject);
        // The new host id and cloud account UID are recorded in the request object so that later
        // steps can find the account.
        request.put("hostId", info.getConfiguredDeviceID());
        request.put("cloudAccountId", dataObject.getFirstValue("ITSCloudAccounts", "UID"));
        return request;
    }
}
