/*
 * Configures AWS load balancer access logging as a log source for Classic (CLB), Application (ALB)
 * and Network (NLB) load balancers. On configuration, includeConfigInfo makes sure an account- and
 * region-specific S3 bucket exists and then hands off to configureLogging. configureLogging
 * attaches a bucket policy, switches access logging on through the matching load balancer API,
 * writes per-region marker objects, and registers an S3 file reader plus a store-config record.
 * enable, disable and delete read the stored ELB_TYPE and file-reader settings back, toggle the
 * load balancer's logging and file reader, and then defer to the superclass. The request
 * JSONObject is shared and mutated along the way, so the methods depend on the order in which they
 * fill and read its keys.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClientBuilder;
import com.amazonaws.services.elasticloadbalancing.model.AccessLog;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerAttributes;
import com.amazonaws.services.elasticloadbalancing.model.ModifyLoadBalancerAttributesRequest;
import com.amazonaws.services.elasticloadbalancing.model.ModifyLoadBalancerAttributesResult;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancerAttribute;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.Region;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.exception.cloudsources.aws.AWSExceptionHandler;
import com.calvodex.itsf.common.logcollection.aws.S3FileReaderImpl;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.CloudSourceLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.RowHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELBLogStoreHandler extends AWSLogStoreHandler
{

    private static final Logger LOGGER = Logger.getLogger(ELBLogStoreHandler.class.getName());
    /**
     * Lazily created shared instance, guarded by the synchronized getInstance rather than by
     * volatile or eager initialisation.
     */
    private static ELBLogStoreHandler instance = null;

    protected ELBLogStoreHandler() {}

    /**
     * Creates the singleton on the first call; later calls return that same object because the
     * whole method is synchronized.
     */
    public static synchronized ELBLogStoreHandler getInstance()
    {
        if (instance == null) {
            instance = new ELBLogStoreHandler();
        }
        return instance;
    }

    /**
     * Validates the request (hostId, lbname, region, lbtype), rejects a load balancer already
     * configured for that region and format, and makes sure the target bucket exists before
     * delegating the rest to configureLogging. JSON errors while reading the request become status
     * 65535. BaseStatusCode values are rethrown unchanged, so specific codes from deeper calls are
     * not replaced by the generic one.
     */
    @Override
    public boolean includeConfigInfo(LogStoreInfo storeInfo) throws BaseStatusCode
    {
        try {
            JSONObject request = storeInfo.getRequestInfo();
            String hostId = request.getString("hostId");
            String loadBalancer = request.getString("lbname");
            String bucketLocation = request.getString("region");
            String elbType = request.getString("lbtype");
            // getString already throws JSONException for absent keys, and that exception leads to
            // status 65535. This check therefore only adds status 7427 on top of that.
            if ((hostId == null) || (loadBalancer == null) || (bucketLocation == null)) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            try
            {
                // A duplicate is a source with the same load balancer name and region under the
                // same host and log format, so one name can still be added again in a different
                // region.
                if (CloudSourceLogStoreHandler.isDuplicateDataSource(new String[] { "SOURCE", "REGION" }, new String[] { loadBalancer, bucketLocation }, hostId, LogFormats.getFormat(elbType))) {
                    throw BaseStatusCode.getBaseStatusCode(1030024);
                }

                LOGGER.log(Level.INFO, "Adding access logging for load balancer {0}", loadBalancer);

                LogSourceInfo logSourceInfo = new LogSourceInfo();
                logSourceInfo.setLogFormat(LogFormats.getFormat(elbType));
                // The AWS device handler's pre-configure step runs before any AWS call, and
                // receives a LogSourceInfo that carries only the log format.
                DeviceCategory.AWS.getDeviceConfigHandler().preConfigureAction(logSourceInfo);

                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
                ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();

                AmazonS3 s3Client = getS3Client(awsCredentialsManager, clientConfiguration, bucketLocation);

                // One bucket serves each account and region, e.g. account 111122223333 in
                // us-east-1 gives "111122223333-elbaccesslogsbucket-us-east-1". Every load
                // balancer of that account in that region shares it and is told apart by its own
                // key prefix.
                String targetBucket = awsCredentialsManager.getAccountID() + "-" + "elbaccesslogsbucket" + "-" + bucketLocation;

                // The bucket is created only when missing. The pause afterwards gives the new
                // bucket time before the policy and logging calls run against it.
                if (!s3Client.doesBucketExistV2(targetBucket)) {
                    s3Client.createBucket(new CreateBucketRequest(targetBucket));
                    Thread.sleep(10000L);
                }

                // The S3 client built for the bucket's region is passed on and reused for the
                // marker objects, so that step does not build a second client.
                configureLogging(storeInfo, s3Client, awsCredentialsManager, clientConfiguration, loadBalancer, targetBucket);
            } catch (AmazonS3Exception s3ex) {
                LOGGER.log(Level.SEVERE, "Exception in creating bucket", s3ex);
                // AmazonS3Exception must be caught ahead of AmazonClientException because it is a
                // subclass of it. The handler is given "BucketAlreadyOwnedByYou" as the error code
                // to single out.
                AWSExceptionHandler.handleAWSException(s3ex, new String[] { "BucketAlreadyOwnedByYou" });
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Exception while configuring Load Balancer", e);
                throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
            } catch (AmazonClientException ace) {
                LOGGER.log(Level.SEVERE, "Exception while configuring Load Balancer", ace);
                AWSExceptionHandler.handleAWSException(ace);
            } catch(BaseStatusCode bsc) {
                // Rethrown as-is so the generic catch below does not turn a specific status into
                // 65535.
                throw bsc;
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return true;
    }

    /**
     * Maps lbtype to the implementation class registered in ObjectFactory. "aws elb" always
     * resolves. "aws alb" and "aws nlb" resolve only when PropertyHandler.includeALBNLB() is true,
     * and otherwise fall through to status 7427 the same way an unknown type does.
     */
    public String getCollectorClassName(String elbType)throws JSONException, BaseStatusCode {
        if ("aws elb".equals(elbType))
            return ObjectFactory.getImplClass("CS_ELB_ACCESS_LOG_COLLECTOR");
        if (("aws alb".equals(elbType)) && (PropertyHandler.getInstance().includeALBNLB())) {
            return ObjectFactory.getImplClass("CS_ALB_ACCESS_LOG_COLLECTOR");
        }
        if (("aws nlb".equals(elbType)) && (PropertyHandler.getInstance().includeALBNLB())) {
            return ObjectFactory.getImplClass("CS_NLB_ACCESS_LOG_COLLECTOR");
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Returns the label stored as DATASOURCE_TYPE, e.g. "aws nlb" gives "NLB Access Log". Unlike
     * getCollectorClassName it does not check the ALB/NLB property, and any other type gives
     * status 7427.
     */
    public String getDatasourceType(String elbType) throws JSONException, BaseStatusCode{
        if ("aws elb".equals(elbType))
        	return "CLB Access Log";
        if ("aws alb".equals(elbType))
            return "ALB Access Log";
        if ("aws nlb".equals(elbType)) {
            return "NLB Access Log";
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Runs the AWS-side setup followed by the persistence steps, in this order: policy, enable
     * logging, marker objects, saving the collection config, the file reader and the store-config
     * record. A DataAccessException from the inner persistence block maps to 1030025, one from the
     * earlier steps to 1030028, and any other non-status exception to status 1 with its message.
     */
    private void configureLogging(LogStoreInfo logStoreInfo,AmazonS3 s3Client, AWSCredentialsManager awsCredentialsManager, ClientConfiguration clientConfiguration, String loadBalancer, String targetBucket)throws BaseStatusCode{
        JSONArray logFiles = null;
        try{
            JSONObject request = logStoreInfo.getRequestInfo();
            String elbType = request.getString("lbtype");
            // The collector class is resolved before any AWS change, so an ALB/NLB type that is
            // disabled by property fails early with 7427.
            String handlerClassName = getCollectorClassName(elbType);
            String hostId = request.getString("hostId");

            String bucketLocation = request.getString("region");

            // enableLogging reads "targetBucket" and "source" from the request, so both must be
            // set before it is called.
            request.put("targetBucket", targetBucket);
            request.put("source", loadBalancer);

            // The policy goes on first, so the bucket already grants PutObject to the region's
            // load balancer account and the log delivery service by the time logging is switched
            // on.
            if(!attachPolicyToBucket(awsCredentialsManager, clientConfiguration, bucketLocation, targetBucket, loadBalancer))
                throw BaseStatusCode.getBaseStatusCode(1030027);

            // For ALB and NLB this call also writes "loadBalancerArn" into the request, and the
            // key-name suffix read below depends on it.
            if (!enableLogging(request))
                throw BaseStatusCode.getBaseStatusCode(1030026);
            
            // This mirrors the layout the load balancer writes under the bucket prefix set in
            // enableLogging, e.g. "my-lb/AWSLogs/111122223333/elasticloadbalancing". Region and
            // date folders are appended per region later.
            String logObjectKeyPrefix = loadBalancer + "/AWSLogs/" + awsCredentialsManager.getAccountID() + "/elasticloadbalancing";
            String elbTypeKey = "";
            if ("aws alb".equals(elbType)){
                elbTypeKey = "app.";
            } else if ("aws nlb".equals(elbType)){
                elbTypeKey = "net.";
            }
            // For CLB no ARN was stored, so the suffix is empty. For ALB it is like ".abc123",
            // giving the name token "app.my-lb.abc123".
            String loadBalancerArn = request.optString("loadBalancerArn", "");
            logFiles = updateLogFilesInBucket( (elbTypeKey + loadBalancer + loadBalancerArn), targetBucket, bucketLocation, logObjectKeyPrefix, awsCredentialsManager, s3Client);
            
            // Persisting the collection config first is what produces COLLECTION_CONFIG_ID, and
            // the file reader entry and store config below are keyed on it.
            long collectionConfigId = (Long)DBHandler.getPersistenceObject(new boolean[0]).add(logStoreInfo.getConfigDO()).getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
            LOGGER.log(Level.INFO, "Added the elb, {0} as a log source for collectionConfigId is : {1}", new Object[]{loadBalancer, collectionConfigId});
            
            try{
                long configuredTime = System.currentTimeMillis();
                String cloudAccountId = CommonFunctions.getCloudAccountId(hostId);
            
                JSONObject tableValues = new JSONObject();
                tableValues.put("logFiles", logFiles);
                tableValues.put("hostId", hostId);
                tableValues.put("THREAD_POOL", PropertyHandler.getInstance().getThreadPool(DeviceCategory.AWS.getCategoryName()));
                tableValues.put("MODULE", LogFormats.getFormat(elbType).getFormatName());
                tableValues.put("AWS_ACCOUNT_UID", AWSAccountsUtil.getAWSAccountUid(cloudAccountId));
                tableValues.put("HANDLER_CLASS", handlerClassName);
                tableValues.put("TARGET", targetBucket);
                tableValues.put("PREFIX", logObjectKeyPrefix);
                tableValues.put("REGION", bucketLocation);
                // A polling interval of 10. The same value is stored as INTERVAL in the store
                // config further down, so the two should stay in step.
                tableValues.put("INTERVAL", 10);
            
                // Registers the S3 reader that starts from the marker keys in logFiles. The
                // returned JSON supplies S3FileReaderId, ConfigRow and ScheduledDataObject, which
                // are used below.
                JSONObject result = S3FileReaderImpl.addNewFileReader(tableValues, isScheduleCreationEnabled());
                LogCollectorHandler.addLogCollectionEntry(result, Long.valueOf(collectionConfigId));    
                
                // The store config keeps FILE_READER_UID, SOURCE, REGION and ELB_TYPE, which
                // enable, disable and delete later read back instead of relying on the original
                // request.
                DataObject dataObject = LogStoreUtil.constructStoreConfigDataObject(collectionConfigId, new String[] { "FILE_READER_UID", "CLOUD_ACCOUNT_UID", "SOURCE", "REGION", "INTERVAL", "DATASOURCE_TYPE", "CONFIGURED_TIME" , "ELB_TYPE"}, new Object[] { result.get("S3FileReaderId"), cloudAccountId, loadBalancer, bucketLocation, Integer.valueOf(10), getDatasourceType(elbType), Long.valueOf(configuredTime), elbType });
                // The collection config DataObject already saved above is replaced here by the
                // store-config DataObject.
                logStoreInfo.setConfigDO(dataObject);
                logStoreInfo.setConfigRow((Row)result.opt("ConfigRow"));
                logStoreInfo.setScheduleObj((WritableDataObject)result.opt("ScheduledDataObject"));
                
                LOGGER.log(Level.INFO, "Successfully added entry in AWSS3FileReader");
            }catch(DataAccessException e){
                LOGGER.log(Level.SEVERE, "Exception while configuring ELb", e);
                throw BaseStatusCode.getBaseStatusCode(1030025);
            }       
        }catch(DataAccessException e){
        	LOGGER.log(Level.SEVERE, "Exception while configuring ELBAccessLogs: ", e);
        	throw BaseStatusCode.getBaseStatusCode(1030028); 
        }catch(BaseStatusCode bsc){
            throw bsc;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while configuring ELBAccessLogs: ", e);
            throw BaseStatusCode.getBaseStatusCode(1, e.getMessage());
        }
    }

    /**
     * Re-enables an existing source by rebuilding the request from stored config and file-reader
     * row. It turns logging back on, writes fresh marker objects, updates the reader's log-file
     * table and, when scheduling is enabled, its schedule, before calling super.enable. It returns
     * false if any step fails. Non-status exceptions are logged and also give false.
     */
    @Override
    public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode
    {
        JSONObject request = logStoreInfo.getRequestInfo();
        try
        {
            String collectionConfigId = request.getString("collectionConfigId");
            String source = request.getString("source");

            DataObject dataObject = LogStoreUtil.getStoreConfigDataObject(collectionConfigId);
            Object elbTypeObj = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "ELB_TYPE");
            String elbType = "";
            // Records without ELB_TYPE are treated as classic load balancers, and the value is
            // written back so later reads find it.
            if(elbTypeObj != null){
        		elbType = elbTypeObj.toString();
        	}else{
        		LogStoreUtil.updateStoreConfigParam(collectionConfigId, new String[]{"ELB_TYPE"}, new Object[]{"aws elb"}, true);
        		elbType = "aws elb";
        	}
            
            request.put("lbtype", elbType);
            // FILE_READER_UID leads to the S3 reader row, the source of the bucket, region and
            // prefix used when the source was first configured.
            String fileReaderId = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "FILE_READER_UID").toString();
            RowHelper s3Row = S3FileReaderImpl.getS3FileReaderRow(fileReaderId);
            String targetBucket = s3Row.getString("TARGET");
            request.put("targetBucket", targetBucket);
            String bucketLocation = s3Row.getString("REGION");
            String logObjectKeyPrefix = s3Row.getString("PREFIX");
            // enableLogging also reads "hostId", "source" and "region" straight from the request,
            // so the caller must supply them.
            if (enableLogging(request))
            {
                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(request.getString("hostId"));
                String elbTypeKey = "";
                if ("aws alb".equals(elbType)) {
                    elbTypeKey = "app.";
                } else if ("aws nlb".equals(elbType)) {
                    elbTypeKey = "net.";
                }
                String loadBalancerArn = request.optString("loadBalancerArn", "");
                // A null client makes updateLogFilesInBucket build its own for bucketLocation,
                // since no client exists on this path.
                JSONArray logFiles = updateLogFilesInBucket(elbTypeKey + source+loadBalancerArn, targetBucket, bucketLocation, logObjectKeyPrefix, awsCredentialsManager, null);

                // Conditions evaluate left to right, so the log-file table is always updated
                // first. The reader is enabled only when schedule creation is on, and either
                // failure stops the enable.
                if ((!S3FileReaderImpl.updateLogFileTable(fileReaderId,logFiles)) || ((isScheduleCreationEnabled()) && (!S3FileReaderImpl.enableFileReader(fileReaderId))))
                {
                    LOGGER.log(Level.INFO, "Cannot enable schedule for source: {0}", source);
                    return false;
                }
                // The superclass step runs only after AWS logging and the file reader are both
                // back on.
                return super.enable(logStoreInfo);
            }

            LOGGER.log(Level.INFO, "Cannot enable logging for the the load balancer: {0}", source);
            return false;
        }
        catch (BaseStatusCode bsc)
        {
            throw bsc;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while enable logging for the bucket: ", e);
        }
        return false;
    }

    /**
     * Turns logging off on the load balancer, then disables the file reader schedule when schedule
     * creation is on, and finally calls super.disable. It returns false if logging could not be
     * turned off or the schedule could not be disabled. Non-status exceptions are logged and give
     * false.
     */
    @Override
    public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode
    {
        JSONObject request = logStoreInfo.getRequestInfo();
        try
        {
            String source = request.getString("source");
            String collectionConfigId = request.getString("collectionConfigId");
            DataObject dataObject = LogStoreUtil.getStoreConfigDataObject(collectionConfigId);
            String fileReaderId = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "FILE_READER_UID").toString();
            
            // Same ELB_TYPE backfill as in enable: a missing value becomes "aws elb" and is
            // stored.
            Object elbTypeObj = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "ELB_TYPE");
            String lbtype = "";
            if (elbTypeObj != null) {
                lbtype = elbTypeObj.toString();

            } else {
                LogStoreUtil.updateStoreConfigParam(collectionConfigId, new String[]{"ELB_TYPE"}, new Object[]{
                            "aws elb"
                        }, true);
                lbtype = "aws elb";
            }
            request.put("lbtype", lbtype);

            // disableLogging returns false for an lbtype that is neither CLB, ALB nor NLB, which
            // lands on the log line below.
            if (disableLogging(request))
            {
                if ((isScheduleCreationEnabled()) && (!S3FileReaderImpl.disableFileReader(fileReaderId)))
                {
                    LOGGER.log(Level.INFO, "Cannot disable schedule for source: {0}", source);
                    return false;
                }
                return super.disable(logStoreInfo);
            }

            LOGGER.log(Level.SEVERE, "Exception while disable logging for the bucket: {0}", source);
        }
        catch (BaseStatusCode bsc)
        {
            throw bsc;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while disable logging for the bucket: ", e);
        }
        return false;
    }

    /**
     * Removes the source. Disabling access logging is attempted but never blocks deletion, for
     * example when the load balancer no longer exists. The file reader is then deleted and
     * super.delete runs only if that succeeded.
     */
    @Override
    public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode
    {
        JSONObject request = logStoreInfo.getRequestInfo();
        try
        {
            String source = request.getString("source");
            String collectionConfigId = request.getString("collectionConfigId");
            // There is no backfill here: ELB_TYPE is converted with toString directly, and any
            // exception lands in the generic catch below, which returns false.
            String lbtype = LogStoreUtil.getStoreConfigParam(collectionConfigId, "ELB_TYPE").toString();
            request.put("lbtype", lbtype);

            LOGGER.log(Level.INFO, "User trying to delete s3 server access logging for load balancer: {0}", source);
            // Failures here are only logged, so AWS errors do not keep a stale source from being
            // deleted.
            try
            {
                disableLogging(request);
                LOGGER.log(Level.INFO, "Access logging disabled for the loadbalancer: {0}", source);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while disabling logging for deleted datasource : ", e);
            }
            if (S3FileReaderImpl.deleteFileReader(LogStoreUtil.getStoreConfigParam(collectionConfigId, "FILE_READER_UID").toString(), isScheduleCreationEnabled())) {
                return super.delete(logStoreInfo);
            }
            LOGGER.log(Level.INFO, "Cannot delete schedule for source: {0}", source);
            return false;
        }
        catch (BaseStatusCode bsc) {
            throw bsc; 
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while deleting Elb Schedule ", e);
        }
        return false;
    }

    /**
     * Builds and sets the bucket policy that lets load balancer access logs land in targetBucket.
     * It returns true once setBucketPolicy succeeds and false on any exception, which
     * configureLogging turns into status 1030027. The new policy holds exactly three statements,
     * so statements in the previous policy are not carried over beyond the merged resource list.
     */
    private boolean attachPolicyToBucket(AWSCredentialsManager awsCredentialsManager, ClientConfiguration clientConfiguration, String bucketLocation, String targetBucket, String loadBalancer) {
        try {
            // The principal is the region-specific load balancer account returned by
            // AWSAccountsUtil for bucketLocation.
            String principalAccountID = AWSAccountsUtil.getLoadBalancerAccounts(bucketLocation);
            String resourceStr;
            String aclCheckResource;
            if ((bucketLocation.equalsIgnoreCase(Region.US_GovCloud.getFirstRegionId())) || (bucketLocation.equalsIgnoreCase(Region.US_Gov_East_1.getFirstRegionId()))) {
                resourceStr = "arn:aws-us-gov:s3:::" + targetBucket + "/" + loadBalancer + "/AWSLogs/" + awsCredentialsManager.getAccountID() + "/*";
                aclCheckResource = "arn:aws-us-gov:s3:::" + targetBucket;
            }
            else if ((bucketLocation.equalsIgnoreCase(Region.CN_Beijing.getFirstRegionId())) || (bucketLocation.equalsIgnoreCase(Region.CN_Northwest_1.getFirstRegionId()))) {
                resourceStr = "arn:aws-cn:s3:::" + targetBucket + "/" + loadBalancer + "/AWSLogs/" + awsCredentialsManager.getAccountID() + "/*";
                aclCheckResource = "arn:aws-cn:s3:::" + targetBucket;
            } else {
                resourceStr = "arn:aws:s3:::" + targetBucket + "/" + loadBalancer + "/AWSLogs/" + awsCredentialsManager.getAccountID() + "/*";
                aclCheckResource = "arn:aws:s3:::" + targetBucket;
            }
            // A client for the bucket's own region, built from static credentials with the proxy
            // configuration applied when one is set.
            AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard().withRegion(bucketLocation).withCredentials(new AWSStaticCredentialsProvider(awsCredentialsManager.getAWSCredentials()));

            clientConfiguration = new AWSProxySetup().awsProxySettings();
            if (clientConfiguration != null) {
                s3ClientBuilder.withClientConfiguration(clientConfiguration);
            }
            AmazonS3 amazonS3 = (AmazonS3)s3ClientBuilder.build();

            // A null policy text means the bucket has no policy yet, so the resource list starts
            // empty.
            String policyText = amazonS3.getBucketPolicy(targetBucket).getPolicyText();

            List<Resource> listOfResources = new ArrayList();

            // Existing resources are merged so that adding a second load balancer to the shared
            // bucket keeps write access for the first one's prefix.
            if (policyText != null) {
                List<Statement> listOfStatements = (List<Statement>) Policy.fromJson(policyText).getStatements();

                listOfResources = getExistingResources(listOfStatements, principalAccountID);
            }

            // Resources are compared by ARN string, and the new one is appended only if absent, so
            // reconfiguring the same load balancer does not grow the list.
            Resource newResource = new Resource(resourceStr);
            boolean containsResource = false;
            for (Resource resource : listOfResources) {
                if (newResource.getId().equals(resource.getId())) {
                    containsResource = true;
                }
            }
            if (!containsResource) {
                listOfResources.add(newResource);
            }

            // Statement 1 lets the regional load balancer account PutObject. Statement 2 lets
            // delivery.logs.amazonaws.com PutObject only with the bucket-owner-full-control ACL.
            // Statement 3 lets it GetBucketAcl on the bucket ARN. Statements 1 and 2 share the
            // merged resource list.
            Policy policy = new Policy().withStatements(new Statement[]{ new Statement(Statement.Effect.Allow).withPrincipals(new Principal[]{ new Principal(principalAccountID) }).withActions(new Action[]{ S3Actions.PutObject }).withResources((Resource[])listOfResources.toArray(new Resource[listOfResources.size()])), new Statement(Statement.Effect.Allow).withPrincipals(new Principal[]{ new Principal("Service", "delivery.logs.amazonaws.com", false) }).withActions(new Action[]{ S3Actions.PutObject }).withResources((Resource[])listOfResources.toArray(new Resource[listOfResources.size()])).withConditions(new Condition[]{ new StringCondition(StringCondition.StringComparisonType.StringEquals, "s3:x-amz-acl", "bucket-owner-full-control") }), new Statement(Statement.Effect.Allow).withPrincipals(new Principal[]{ new Principal("Service", "delivery.logs.amazonaws.com", false) }).withActions(new Action[]{ S3Actions.GetBucketAcl }).withResources(new Resource[]{ new Resource(aclCheckResource) }) });
            try
            {
                // setBucketPolicy replaces the whole bucket policy with the JSON built above.
                amazonS3.setBucketPolicy(targetBucket, policy.toJson());
                return true;
            } catch (AmazonServiceException e) {
                LOGGER.log(Level.SEVERE, "Exception while attaching policy to a bucket: ", e);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while attaching policy to a bucket : ", ex);
        }
        return false;
    }

    /**
     * Finds the first statement that has a principal whose id contains the load balancer account
     * id and returns its resources. The substring match also catches an id embedded in a longer
     * principal string.
     */
    private List<Resource> getExistingResources(List<Statement> listOfStatements, String principalAccountID) {
        for (Statement statement : listOfStatements) {
            for (Principal principal : statement.getPrincipals()) {
                if (principal.getId().contains(principalAccountID)) {
                    return statement.getResources();
                }
            }
        }
        // With no matching statement a fresh mutable list is returned, since the caller appends to
        // it.
        return new ArrayList();
    }

    /**
     * Turns access logging off for the lbtype in the request. CLB goes through the classic API
     * with an AccessLog marked disabled, while ALB and NLB set access_logs.s3.enabled to false
     * through the v2 API. Any other type returns false.
     */
    public boolean disableLogging(JSONObject request) throws Exception {
        String lbtype = request.getString("lbtype");

        if ("aws elb".equals(lbtype)) {
            AccessLog accessLog = new AccessLog();
            accessLog.setEnabled(Boolean.valueOf(false));

            return enableOrDisableCLBLogging(request.getString("hostId"), request.getString("source"), request.getString("region"), accessLog);

        }

        // For ALB and NLB, enableOrDisableLogging also looks up the ARN and writes
        // "loadBalancerArn" into the request as a side effect.
        if (("aws alb".equals(lbtype)) || ("aws nlb".equals(lbtype))) {
            ArrayList<LoadBalancerAttribute> loadBalancerAttributes = new ArrayList(Arrays.asList(new LoadBalancerAttribute[]{ new LoadBalancerAttribute().withKey("access_logs.s3.enabled").withValue("false") }));

            return enableOrDisableLogging(loadBalancerAttributes, request);

        }

        return false;
    }

    /**
     * Turns access logging on for the type in the request, pointing it at targetBucket with the
     * load balancer name as key prefix. An unknown type raises 7427, and an AWS service error
     * becomes status 1 carrying the AWS error message.
     */
    private boolean enableLogging(JSONObject request)throws BaseStatusCode
    {
        try
        {
            String lbtype = request.getString("lbtype");
            String source = request.getString("source");
            String targetBucket = request.getString("targetBucket");

            if ("aws elb".equals(lbtype)) {
                AccessLog accessLog = new AccessLog();
                accessLog.setEnabled(Boolean.valueOf(true));
                // The emit interval is 5, which applies only to classic load balancers; the v2
                // attributes below have no equivalent.
                accessLog.setEmitInterval(Integer.valueOf(5));
                accessLog.setS3BucketName(targetBucket);
                // Using the load balancer name as the prefix is what makes keys start with
                // "<name>/AWSLogs/…", matching logObjectKeyPrefix and the policy resource.
                accessLog.setS3BucketPrefix(source);

                return enableOrDisableCLBLogging(request.getString("hostId"), source, request.getString("region"), accessLog);

            }

            if (("aws alb".equals(lbtype)) || ("aws nlb".equals(lbtype))) {
                // Three attributes are sent in a single modify call, enabling logging and setting
                // bucket and prefix together.
                ArrayList<LoadBalancerAttribute> loadBalancerAttributes = new ArrayList(Arrays.asList(new LoadBalancerAttribute[] { new LoadBalancerAttribute().withKey("access_logs.s3.enabled").withValue("true"), new LoadBalancerAttribute().withKey("access_logs.s3.bucket").withValue(targetBucket),  new LoadBalancerAttribute().withKey("access_logs.s3.prefix").withValue(source) }));

                return enableOrDisableLogging(loadBalancerAttributes, request);
            }

            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (AmazonServiceException ase) {
            throw BaseStatusCode.getBaseStatusCode(1, ase.getErrorMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while enabling Elb logging", e);
        }
        return false;
    }

    /**
     * Applies an AccessLog setting to a classic load balancer, looked up by name in the given
     * region, through a client built per call with the host's credentials and proxy. It returns
     * true when the modify call returns. AWS client errors become status 1 with a localized prefix
     * and the AWS message, and other exceptions are logged and give false.
     */
    private boolean enableOrDisableCLBLogging(String hostId, String sourceElb, String region, AccessLog accessLog)throws Exception {
        try {
            LoadBalancerAttributes loadBalancerAttributes = new LoadBalancerAttributes();
            loadBalancerAttributes.setAccessLog(accessLog);

            ModifyLoadBalancerAttributesRequest modifyLoadBalancerAttributesRequest = new ModifyLoadBalancerAttributesRequest();
            modifyLoadBalancerAttributesRequest.setLoadBalancerName(sourceElb);
            modifyLoadBalancerAttributesRequest.setLoadBalancerAttributes(loadBalancerAttributes);

            AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);

            AmazonElasticLoadBalancingClientBuilder elbBuilder = AmazonElasticLoadBalancingClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCredentialsManager.getAWSCredentials()));

            AWSProxySetup proxyObj = new AWSProxySetup();
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            if (clientConfiguration != null) {
                elbBuilder.withClientConfiguration(clientConfiguration);

            }

            // The classic ELB API addresses load balancers by name, while the v2 path below needs
            // an ARN.
            AmazonElasticLoadBalancing elbClient =(AmazonElasticLoadBalancing)elbBuilder.build();
            
            ModifyLoadBalancerAttributesResult modifyLoadBalancerAttributesResult = elbClient.modifyLoadBalancerAttributes(modifyLoadBalancerAttributesRequest);
            
            LOGGER.log(Level.INFO, "ModifyLoadBalancerAttributesResult : {0}", modifyLoadBalancerAttributesResult.toString());
            return true; 
        }
        catch (AmazonClientException ace) {
            LOGGER.log(Level.SEVERE, "AWS Exception Occurred while Enabling or disabling Elb Logging", ace);
            // The localized text comes first and the SDK message follows on the next line of the
            // status message.
            throw BaseStatusCode.getBaseStatusCode(1, I18N.getInstance().getBundle().getString("its.cs.aws.client.exception") + "\n" + ace.getMessage());
        }catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while enabling/disabling Elb Logging", ex);
        }
        return false;
    }

    /**
     * Writes one marker object per AWS region into the bucket and returns a JSON array of
     * {SUB_PREFIX, LAST_LOG_FILE}, one entry per region written, which callers hand to the S3 file
     * reader. loadBalancer is the name token used in key names, e.g. "app.my-lb.abc123". Any
     * putObject failure propagates to the caller.
     */
    @Override
    public JSONArray updateLogFilesInBucket(String loadBalancer, String targetBucket, String bucketLocation, String logObjectKeyPrefix, AWSCredentialsManager awsCredentialsManager, AmazonS3 s3Client)
        throws Exception
    {
        // enable passes null, and configureLogging passes the client it already has.
        if (s3Client == null) {
            s3Client = getS3Client(awsCredentialsManager, bucketLocation);
        }

        // This timestamp is formatted in UTC, while prefixFormat below uses the JVM's default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat prefixFormat = new SimpleDateFormat("yyy/MM/dd");

        JSONArray logFiles = new JSONArray();

        for (Regions region : Regions.values()) {
            // All Regions entries are covered, except that the US GovCloud region is skipped
            // unless the account's home region is that GovCloud region.
            if ((!Region.US_GovCloud.getFirstRegionId().equalsIgnoreCase(region.getName())) || (Region.US_GovCloud.getFirstRegionId().equalsIgnoreCase(awsCredentialsManager.getHomeRegion())))
            {

                JSONObject logFile = new JSONObject();
                // The resulting key looks like "<prefix>/<region>/<date
                // path>/<account>_elasticloadbalancing_<region>_<name
                // token>_<yyyyMMdd'T'HHmm'Z'>.log", e.g. with region us-east-1 and token
                // app.my-lb.abc123.
                String logObjectKey = logObjectKeyPrefix + "/" + region.getName() + "/" + prefixFormat.format(new Date()) + "/" + awsCredentialsManager.getAccountID() + "_" + "elasticloadbalancing" + "_" + region.getName() + "_" + loadBalancer + "_" + dateFormat.format(new Date()) + ".log";

                // The marker body is a short text line; what matters to the file reader is its
                // key, which is recorded as LAST_LOG_FILE.
                s3Client.putObject(targetBucket, logObjectKey, "Enabled logging for loadbalancer : " + loadBalancer + " at " + new Date());

                // SUB_PREFIX is the region folder, e.g. "/us-east-1", relative to the stored
                // PREFIX.
                logFile.put("SUB_PREFIX", "/" + region.getName());
                logFile.put("LAST_LOG_FILE", logObjectKey);
                logFiles.put(logFile);

                LOGGER.log(Level.INFO, "Object created in {0} bucket under region : {1} with key : {2}", new Object[] { targetBucket, region.getName(), logObjectKey });
            }

        }

        return logFiles;
    }

    /**
     * Applies v2 load balancer attributes to an ALB or NLB. It resolves the ARN from the name in
     * "source" and region in "region", stores the ARN's last path segment in the request, and
     * sends the modify call. It returns true once the call returns, and AWS errors propagate to
     * the caller.
     */
    public boolean enableOrDisableLogging(ArrayList<LoadBalancerAttribute> loadBalancerAttributes, JSONObject request)throws Exception{
        String loadBalancerArn = "";
        AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(request.getString("hostId"));
        
        com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder amazonElasticLoadBalancingBuilder = com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder.standard().withRegion(request.getString("region")).withCredentials(new AWSStaticCredentialsProvider(awsCredentialsManager.getAWSCredentials()));
        
        AWSProxySetup proxyObj = new AWSProxySetup();
        if(proxyObj.awsProxySettings() != null){
            amazonElasticLoadBalancingBuilder.withClientConfiguration(proxyObj.awsProxySettings());
        }
        
        com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing elasticLoadBalancingClient = (com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing)amazonElasticLoadBalancingBuilder.build();
        
        // The describe call filters by the exact load balancer name from the request.
        DescribeLoadBalancersResult result = elasticLoadBalancingClient.describeLoadBalancers(new DescribeLoadBalancersRequest().withNames(new String[]{ request.getString("source") }) );
      
         // Only the first returned load balancer is used. With an empty result the ARN stays "".
         for (LoadBalancer loadBalancer : result.getLoadBalancers()) {
            loadBalancerArn = loadBalancer.getLoadBalancerArn();
            break;
        }
         
        // For example, "…:loadbalancer/app/my-lb/abc123" splits to the last segment "abc123",
        // stored as ".abc123". configureLogging and enable append it to the key-name token.
        String[] arnSplits = loadBalancerArn.split("/");
        request.put("loadBalancerArn", "." + arnSplits[arnSplits.length - 1]);
           
    	com.amazonaws.services.elasticloadbalancingv2.model.ModifyLoadBalancerAttributesRequest modifyLoadBalancerAttributesRequest = new com.amazonaws.services.elasticloadbalancingv2.model.ModifyLoadBalancerAttributesRequest();
    	// The modify call is addressed by the full ARN, not by name.
    	modifyLoadBalancerAttributesRequest.setLoadBalancerArn(loadBalancerArn);
    	modifyLoadBalancerAttributesRequest.setAttributes(loadBalancerAttributes);
    	
    	com.amazonaws.services.elasticloadbalancingv2.model.ModifyLoadBalancerAttributesResult modifyLoadBalancerAttributesResult = elasticLoadBalancingClient.modifyLoadBalancerAttributes(modifyLoadBalancerAttributesRequest); 
    	LOGGER.log(Level.INFO, "ModifyLoadBalancerAttributesResult : {0}", modifyLoadBalancerAttributesResult.toString());
    	
        // Success here only means the modify call returned. The attribute values are not read
        // back.
        return true;
    }
}
