/*
 * Configures Microsoft 365 audit log collection for a cloud account. Adding a store first persists
 * the collection config row to get its generated COLLECTION_CONFIG_ID. It then registers a
 * periodic log collection schedule whose task parameters carry the account, host, content type and
 * that ID. Finally, it replaces the store's config DataObject with the store config rows. The
 * schedule interval, retry interval and fail limit come from the constants here, and the content
 * type is mapped to a display data source name. Deleting through this handler is refused.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.m365;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.util.M365AccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.CloudSourceLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class M365LogStoreHandler extends CloudSourceLogStoreHandler {

    /**
     * Created lazily in getInstance without synchronization.
     */
    private static M365LogStoreHandler logStore = null;
    private static final Logger LOGGER = Logger.getLogger(M365LogStoreHandler.class.getName());
    /**
     * Minutes between scheduled reads; it is also stored as the store's INTERVAL.
     */
    private static final int DEFAULT_LOG_READ_INTERVAL = 15;
    /**
     * Minutes between retries after a failed read; update also passes it as the schedule's final
     * argument.
     */
    private static  final int RETRY_LOG_READ_INTERVAL = 5;
    public static final int MAX_FAIL_COUNT = 450;
    /**
     * Built on first use; keys are content type values from the request, and values are data
     * source names.
     */
    private static Map<String, String> contentTypeVsDatasourceType = null;

    public static Map<String, String> getContentTypeVsDatasourceType(){

        if(contentTypeVsDatasourceType == null) {

            // Double-brace initialization creates an anonymous HashMap subclass and fills it once.
            contentTypeVsDatasourceType = new HashMap<String, String>() {{
                put("Audit.AzureActiveDirectory", "Azure Active Directory");
                put("Audit.Exchange", "Exchange Online");
                put("Audit.SharePoint", "Sharepoint Online");
                put("Audit.General", "M365 General");
            }};
        }
        return contentTypeVsDatasourceType;
    }

    public static M365LogStoreHandler getInstance(){
        if(logStore == null){
            logStore = new M365LogStoreHandler();
        }
        return logStore;
    }

    @Override
    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            super.includeParentConfig(storeInfo);
            DataObject dobj = storeInfo.getConfigDO();
            // Sets back the same DataObject that was just read, leaving the config unchanged.
            storeInfo.setConfigDO(dobj);
            return true;
        } catch (Exception dae) {
            LOGGER.log(Level.SEVERE,"Exception in registering LogCollection",dae);
            // Any failure, including one from the parent, becomes the generic status code 65535.
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }


    @Override
    protected boolean update(int hours, int minutes, Long collectionConfigId) throws Exception {

        return ScheduleManager.updatePeriodicSchedule(hours, minutes, LogCollectorHandler.getLogCollectionScheduleId(collectionConfigId), PropertyHandler.getInstance().getThreadPool(DeviceCategory.M365.getCategoryName()), RETRY_LOG_READ_INTERVAL);
    }

    @Override
    public boolean includeConfigInfo(LogStoreInfo storeInfo) throws BaseStatusCode {
        JSONObject request = storeInfo.getRequestInfo();
        String cloudAccountName = request.optString("cloudAccountName", null);
        String hostId = request.optString("hostId",null);
        // Both fields are required; optString with a null default makes a missing key fail this
        // check.
        if(hostId == null || cloudAccountName == null){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        try{
            // Adding the config DataObject returns it with the generated COLLECTION_CONFIG_ID,
            // which ties the schedule and store config to this row.
            Long collectionConfigId =(Long) DBHandler.getPersistenceObject().add(storeInfo.getConfigDO()).getFirstValue("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID");
            String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);

            // Concatenated with no separator, so account "Tenant1" and format name "Audit" give
            // "Tenant1Audit".
            String scheduleName = cloudAccountName+storeInfo.getLogFormat().getFormatName();

            JSONObject params = new JSONObject();
            params.put("cloudAccountName",cloudAccountName);
            params.put("cloudAccountId",cloudAccountId);
            params.put("hostId",hostId);
            params.put("logFormat",storeInfo.getLogFormat().getFormatName());
            params.put("params" , new JSONObject().put("collectionConfigId",collectionConfigId));
            // getString throws when contentType is missing, but only after the config row has been
            // added above; the catch turns that into 1030025.
            params.put("contentType",request.getString("contentType"));
            params.put("scheduleName", scheduleName);
            params.put("O365_ACCOUNT_ID" , M365AccountsUtil.getO365AccountId(cloudAccountId));

            HashMap<String, String> defaultInputs = new HashMap<>();
            // The whole params object is passed to the schedule as one JSON string under
            // task_params.
            defaultInputs.put("task_params", params.toString());

            JSONObject dataProviderParams = new JSONObject();
            dataProviderParams.put("SCHEDULE_NAME",scheduleName);
            dataProviderParams.put("SCHEDULE_CLASS", ObjectFactory.getImplClass("LOG_COLLECTOR"));
            dataProviderParams.put("THREAD_POOL",PropertyHandler.getInstance().getThreadPool(DeviceCategory.M365.getCategoryName()));
            dataProviderParams.put("MODULE",DeviceCategory.M365.getCategoryName());
            // Runs every 0 hours 15 minutes.
            dataProviderParams.put("TIME",new JSONObject().put("HOUR",0).put("MINUTES",DEFAULT_LOG_READ_INTERVAL));
            dataProviderParams.put("scheduleType","PERIODIC_SCHEDULE");
            JSONObject retryParams = new JSONObject();
            retryParams.put("MINUTES",RETRY_LOG_READ_INTERVAL);
            dataProviderParams.put("RETRY_TIME",retryParams);
            dataProviderParams.put("FAIL_MAX_COUNT",MAX_FAIL_COUNT);

            LogCollectorHandler.addLogCollectionEntry(dataProviderParams,collectionConfigId,defaultInputs);

            String contentType = request.getString("contentType");
            Map<String, String> contentTypeVsDatasourceType = getContentTypeVsDatasourceType();
            // For contentType "Audit.Exchange" and account "Tenant1", DATASOURCE_TYPE is "Exchange
            // Online" and SOURCE is "Tenant1 Exchange Online". An unmapped content type gives a
            // null DATASOURCE_TYPE and a SOURCE ending in "null".
            DataObject dataObj = LogStoreUtil.constructStoreConfigDataObject(collectionConfigId, new String[]{"SCHEDULE_NAME", "INTERVAL", "DATASOURCE_TYPE", "SOURCE"}, new Object[]{scheduleName, DEFAULT_LOG_READ_INTERVAL, contentTypeVsDatasourceType.get(contentType), cloudAccountName+" "+contentTypeVsDatasourceType.get(contentType)});
            // Replaces the config DataObject in the store info, so callers see the store config
            // rows rather than the added collection row.
            storeInfo.setConfigDO(dataObj);
            return true;
        }catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while configuring M365 log store",e);
            throw BaseStatusCode.getBaseStatusCode(1030025);
        }
    }

    @Override
    public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        // Deletion is always refused with status code 7426.
        throw BaseStatusCode.getBaseStatusCode(7426);
    }

    public String getCategoryName() {
        return DeviceCategory.M365.getCategoryName();
    }


}
