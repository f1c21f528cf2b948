/*
 * Base for AWS log collectors that adds an AWS-specific check before the inherited validation and
 * checks cloud accounts through AWS account handling. validateAndUpdateStatus refuses collection
 * when the data source is recorded as missing and otherwise defers to the parent.
 * validateCloudAccount narrows the generic credentials manager to its AWS form and delegates.
 */
package com.calvodex.itsf.common.logcollection.aws;

import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.logcollection.BaseAccessLogCollector;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSAccountHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AWSBaseAccessLogCollector extends BaseAccessLogCollector {

    private static final Logger LOGGER = Logger.getLogger(AWSBaseAccessLogCollector.class.getName());

    @Override
    public boolean validateAndUpdateStatus() throws Exception {
        // The recorded status is compared with the numeric value of SOURCE_MISSING; on a match the
        // parent validation and status update are skipped entirely.
        if (CloudDataSourceHandler.getDataSourceCollectionStatus(collectionConfigId) == LogCollectionStatus.SOURCE_MISSING.getStatus()) {
            LOGGER.log(Level.INFO, "CloudSource DataSource : {0} Validation failed returning false for hostId : {1}, collectionConfigId : {2}", new Object[]{cloudSourcesFileReaderConfig.getSource(), hostId, collectionConfigId});
            return false;
        }
        return super.validateAndUpdateStatus();
    }

    @Override
    public void validateCloudAccount(String hostId, CloudAccountCredentialsManager cloudAccountCredentialsManager) throws Exception {
        // The cast throws ClassCastException if the manager passed in is not an
        // AWSCredentialsManager.
        AWSAccountHandler.validateCloudAccount(hostId, (AWSCredentialsManager) cloudAccountCredentialsManager);
    }
}
