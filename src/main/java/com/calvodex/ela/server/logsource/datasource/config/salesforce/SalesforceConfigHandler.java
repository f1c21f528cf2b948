/*
 * Adds a cloud-account license check in front of the inherited Salesforce duplicate-configuration
 * check. The handler is a lazily created singleton. isAlreadyConfigured always runs
 * checkIsLicenseLimitAllowed first, which counts configured AWS CloudTrail and Salesforce event
 * log sources together and rejects the request with status 8005 once that count reaches the
 * allowed number of cloud accounts.
 */
package com.calvodex.ela.server.logsource.datasource.config.salesforce;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.impl.CloudSourcesImpl;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SalesforceConfigHandler extends com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.SalesforceConfigHandler {
    private static final Logger LOGGER = Logger.getLogger(SalesforceConfigHandler.class.getName());
    private static SalesforceConfigHandler instance = null;

    private SalesforceConfigHandler(){}

    public static synchronized SalesforceConfigHandler getInstance() {
        if (instance == null) {
            instance= new SalesforceConfigHandler();
        }
        return instance;
    }

    @Override
    public boolean isAlreadyConfigured(JSONObject request, LogSourceInfo configuredLogSource) throws BaseStatusCode {
        checkIsLicenseLimitAllowed();
        return super.isAlreadyConfigured(request,configuredLogSource);
    }

    public void checkIsLicenseLimitAllowed() throws BaseStatusCode {
        try{
            long configuredSources = CommonFunctions.getDataSourceCount(new String[]{LogFormats.AWS_CLOUD_TRAIL.getFormatName(), LogFormats.SALESFORCE_EVENT_LOG.getFormatName()},true);
            // A negative allowed count skips the limit. With an allowed count of 5, five
            // configured sources already fail the check, so a sixth cannot be added.
            if (CloudSourcesImpl.getInstance().getAllowedCloudAccounts() >= 0 && configuredSources >= CloudSourcesImpl.getInstance().getAllowedCloudAccounts()) {
                throw BaseStatusCode.getBaseStatusCode(8005);
            }
        }catch (DataAccessException e) {
            // A failed count lookup is only logged, so the check passes and configuration goes on.
            LOGGER.log(Level.WARNING,"Exception while checking license limit for cloud account. Exception : ",e);
        }
    }
}
