/*
 * Adds a cloud-account licence check and host-bound follow-up steps to the base AWS configuration
 * handler. isAllowed counts configured AWS CloudTrail sources against the allowed cloud account
 * limit and then defers to the parent. updateModificationInfo resolves a host id, delegates to the
 * parent, then stops the host's SQS CloudTrails and re-enables its data sources through
 * CTLogStoreHandler. preDeleteAction removes the host from the time map shared with
 * HostDetailsTimeUpdater.
 */
package com.calvodex.ela.server.logsource.datasource.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.impl.CloudSourcesImpl;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.onpremise.cloudsources.HostDetailsTimeUpdater;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSConfigHandler extends com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.config.AWSConfigHandler{

   private static final Logger LOGGER = Logger.getLogger(AWSConfigHandler.class.getName());
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AWSConfigHandler instance = null;

    @Override
    public boolean isAllowed(JSONObject processResponseInfo , LogSourceInfo info) throws BaseStatusCode{
        try {
            long configuredSources = CommonFunctions.getDataSourceCount(new String[] {LogFormats.AWS_CLOUD_TRAIL.getFormatName()}, true);
            // A negative allowed count skips the check. Otherwise reaching the limit rejects the
            // request: with a limit of 5, 5 configured sources throws 8005 and 4 passes through.
            if (CloudSourcesImpl.getInstance().getAllowedCloudAccounts() >= 0 && configuredSources >= CloudSourcesImpl.getInstance().getAllowedCloudAccounts()) {
                throw BaseStatusCode.getBaseStatusCode(8005);
            }
        } catch (DataAccessException e) {
            // If the count lookup fails, the failure is only logged and the parent's check still
            // decides.
            LOGGER.log(Level.WARNING, "Exception while checking license limit for cloud account. Exception : ", e);
        }
        return super.isAllowed(processResponseInfo,info);
    }
    public static AWSConfigHandler getInstance() {
        if (instance == null) {
            instance = new AWSConfigHandler();
        }
        return instance;
    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder response, DataObject dobj, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
        // optString returns an empty string for a missing key, so the empty test covers an absent
        // hostId. The host is then looked up from cloudAccountId, and status 7427 is thrown if it
        // is still empty.
        String hostId = requestInfo.optString("hostId");
        if(hostId == null || hostId.equals("")){
            try {
                hostId = CommonFunctions.getHostId(requestInfo.optString("cloudAccountId"));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception while gettting host id from cloud account. Exception: ", e);
            }

            if(hostId == null || hostId.equals("")){
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }
        boolean result = super.updateModificationInfo(response, dobj, requestInfo, category);
        // The follow-up steps run only when the parent update succeeds. They stop SQS CloudTrail
        // polling for the host, then re-enable its CloudTrail data sources, which rescheduled them
        // ten seconds ahead.
        if(result) {
            AWSDataSourceHandler.stopSQSCloudTrails(hostId, false);
            Criteria criteria = new Criteria(new Column("Hosts", "HOST_ID"), hostId, 0);
            CTLogStoreHandler.enableDataSources(criteria);
        }
        return true;
    }

    @Override
    public void preDeleteAction(JSONObject customInfo) throws BaseStatusCode {
        try {
            super.preDeleteAction(customInfo);
            String hostId = customInfo.getString("hostId");
            // The parent's pre-delete runs first. hostId must be numeric text, because the map key
            // is the parsed Long. A missing hostId raises JSONException, which is only logged.
            HostDetailsTimeUpdater.HOST_DETAILS_TIME_MAP.remove(Long.parseLong(hostId));
        } catch(JSONException e){
            LOGGER.log(Level.SEVERE, "Exception while deleting schedules for an AWS account: ", e);
        }
    }
}
