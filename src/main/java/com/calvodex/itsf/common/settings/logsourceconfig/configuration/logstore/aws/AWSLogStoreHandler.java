/*
 * Base class for AWS log-store handlers, adding AWS-specific steps to the cloud-source store
 * handler. During configuration, includeParentConfig runs the parent's setup and then adds a
 * host-to-group row to that data object when the host has no group mapping yet.
 * postConfigureAction runs the cloud-source post actions before the parent's post-configure steps.
 * update passes new hours and minutes to the S3 file reader whose id is stored with the collection
 * config. S3 clients are built from stored credentials, a region and either a given or
 * proxy-derived client configuration, while subclasses supply how log files in a bucket are
 * listed.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.logcollection.aws.S3FileReaderImpl;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.CloudSourceLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public abstract class AWSLogStoreHandler extends CloudSourceLogStoreHandler {

    private static final Logger LOGGER = Logger.getLogger(AWSLogStoreHandler.class.getName());
    protected AWSLogStoreHandler() {

    }
    @Override
    protected boolean update(int hours, int minutes, Long collectionConfigId) throws Exception {
        // The collection config id is turned into a string key to fetch the FILE_READER_UID
        // parameter, whose toString value names the reader; the reader update's boolean is
        // returned unchanged.
        return S3FileReaderImpl.updateFileReader(LogStoreUtil.getStoreConfigParam( String.valueOf(collectionConfigId), "FILE_READER_UID").toString(), hours, minutes);
    }

    @Override
    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode{
        try{

            // Parent setup runs first so that getConfigDO returns the data object it built; the
            // mapping row is then added to that same object.
            super.includeParentConfig(storeInfo);
            DataObject dobj = storeInfo.getConfigDO();

            /* Existing group mappings are kept; the host is mapped to the default cloud account group only if it has none. */
            DataObject hostGroupMappingDo = DBHandler.getPersistenceLiteObject().get("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), (String)storeInfo.getRequestInfo().getString("hostId"), 0));
            if(hostGroupMappingDo.isEmpty()){
                Row hostGroupMapping = new Row("HostGroupMapping");
                hostGroupMapping.set("GROUPID", DeviceGroupUtil.getDefaultCloudAccountGroupID());
                // The host id is read from the request twice: as a string for the lookup criteria
                // and as a raw value for the new row.
                hostGroupMapping.set("HOSTID", storeInfo.getRequestInfo().get("hostId"));
                dobj.addRow(hostGroupMapping);
            }

            storeInfo.setConfigDO(dobj);
            return true;
        }catch (Exception dae){
            LOGGER.log(Level.SEVERE, "Exception in registering LogCollection", dae);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    @Override
    public void postConfigureAction(LogStoreInfo storeInfo) {
        // Cloud-source post actions run before the inherited post-configure steps.
        ImplProvider.getPostActionsImpl().configureCloudSource(storeInfo);
        super.postConfigureAction(storeInfo);
    }

    public static boolean isScheduleCreationEnabled() {
        // Whether schedules are created is read from the property handler under the AWS category
        // name.
        return PropertyHandler.getInstance().checkScheduleCreationEnabled(DeviceCategory.AWS.getCategoryName());
    }

    /**
     * Concrete AWS handlers implement the bucket listing and return the found log files as a JSON
     * array.
     */
    public abstract JSONArray updateLogFilesInBucket(String bucketName, String startAfter, String fileNamePrefix, String region, AWSCredentialsManager credentialsManager, AmazonS3 amazonS3) throws Exception;

    protected AmazonS3 getS3Client(AWSCredentialsManager credentialsManager, ClientConfiguration clientConfiguration, String region) throws Exception {
        // The credentials are read once and wrapped in a static provider, so the built client
        // keeps those values.
        AmazonS3ClientBuilder s3Client = AmazonS3ClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(credentialsManager.getAWSCredentials()));
        s3Client.withClientConfiguration(clientConfiguration);
        return s3Client.build();
    }

    protected AmazonS3 getS3Client(AWSCredentialsManager credentialsManager, String region) throws Exception {
        // Client settings come from the proxy setup before delegating to the three-argument
        // overload.
        ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();
        return getS3Client(credentialsManager, clientConfiguration, region);
    }

    public String getCategoryName() {
        // The same category name is used for the schedule-property lookup above.
        return DeviceCategory.AWS.getCategoryName();
    }
}
