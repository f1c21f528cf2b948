/*
 * Wraps the shared S3 log store handler so that enabling a store or validating its collector first
 * checks the S3 license limit, throwing status 8005 when that limit is reached. One instance is
 * created lazily and then reused through getInstance.
 */
package com.calvodex.ela.server.logsource.datasource.config;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.impl.CloudSourcesImpl;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class S3LogStoreHandler extends com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.S3LogStoreHandler {

    public static final Logger LOGGER = Logger.getLogger(S3LogStoreHandler.class.getName());
    private static S3LogStoreHandler instance = null;

    public static S3LogStoreHandler getInstance() {
        if (instance == null) {
            instance = new S3LogStoreHandler();
        }
        return instance;
    }

    @Override
    public synchronized boolean enable(LogStoreInfo storeInfo) throws BaseStatusCode {
        checkIsLicenseLimitAllowed();
        return super.enable(storeInfo);
    }

    @Override
    public boolean validateCollectorID(LogStoreInfo logStoreInfo) throws BaseStatusCode {
        checkIsLicenseLimitAllowed();
        return super.validateCollectorID(logStoreInfo);
    }

    private void checkIsLicenseLimitAllowed() throws BaseStatusCode {
        try {
            long configuredSources = CommonFunctions.getDataSourceCount(new String[]{LogFormats.AWS_S3.getFormatName()}, true);
            // Rejects when no cloud accounts are allowed, or when an S3 limit of zero or more is
            // set and already met; for example, with 2 allowed and 2 configured the check fails. A
            // negative S3 limit skips the count comparison.
            if(CloudSourcesImpl.getInstance().getAllowedCloudAccounts() <= 0 || (CloudSourcesImpl.getInstance().getAllowedS3Sources() >= 0) && (configuredSources >= CloudSourcesImpl.getInstance().getAllowedS3Sources())){
                throw BaseStatusCode.getBaseStatusCode(8005);
            }
        } catch (DataAccessException e) {
            // A failed count query is only logged, so the enable or validation goes ahead.
            LOGGER.log(Level.WARNING, "Exception while checking license limit for cloud account. Exception : ", e);
        }
    }
}
