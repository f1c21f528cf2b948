/*
 * Adds the setup audit trail log source for a Salesforce account. It builds a LogStoreInfo from
 * the account's hostId and cloudAccountName and passes it to the log store chosen for the
 * Salesforce category and that log format. SalesforceAccountActionsAPI.addSalesforceAccount calls
 * it after the account's devices are added.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStore;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SalesforceSourceActionsAPI {

    private static final Logger LOGGER = Logger.getLogger(
            SalesforceSourceActionsAPI.class.getName()
    );
    private volatile static SalesforceSourceActionsAPI instance = null;

    public static SalesforceSourceActionsAPI getInstance() {
        if(instance == null) {
            synchronized (SalesforceSourceActionsAPI.class) {
                if(instance == null) {
                    instance = new SalesforceSourceActionsAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Reads hostId and cloudAccountName with JSONObject.get, which throws when a key is absent, so
     * the caller's object must already hold both. The log format is set before getLogStore because
     * the store is looked up by that format.
     */
    public static void addSetupAuditTrailSource(JSONObject req) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject request = new JSONObject();
            request.put("hostId",req.get("hostId"));
            request.put("cloudAccountName",req.get("cloudAccountName"));

            LogStoreInfo logStoreInfo = new LogStoreInfo();
            logStoreInfo.setRequestInfo(request);
            logStoreInfo.setLogFormat(LogFormats.SALESFORCE_SAT_LOG);
            LogStore logStore = LogStoreHandler.getLogStore(DeviceCategory.SALESFORCE, logStoreInfo.getLogFormat());
            logStore.configure(logStoreInfo);
        }catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            throw bsc;
        }catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
            throw e;
        }
    }
}
