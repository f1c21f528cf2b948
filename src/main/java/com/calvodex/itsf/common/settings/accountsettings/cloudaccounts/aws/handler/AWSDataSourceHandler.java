/*
 * Lists, checks and manages AWS log data sources for cloud accounts. Each call builds its own AWS
 * SDK clients (S3, CloudTrail, SNS, SQS, STS, and classic and v2 load balancing) and adds the
 * proxy ClientConfiguration only when AWSProxySetup returns one. Credentials come from
 * AWSCredentialsManager for a stored cloud account id, or from a raw access and secret key pair.
 * AWS results become JSON entries whose CLIENT_VALUE is HTML-encoded for display and whose
 * SERVER_VALUE is the raw value passed back later. Database methods read configured log formats,
 * collections and store config params to report configured sources, change intervals, and mark
 * sources missing or present. Edit, delete, enable and disable build a JSON request and pass it to
 * LogStore or CloudDataSourceHandler.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.cloudtrail.AWSCloudTrailClientBuilder;
import com.amazonaws.services.cloudtrail.model.DescribeTrailsRequest;
import com.amazonaws.services.cloudtrail.model.DescribeTrailsResult;
import com.amazonaws.services.cloudtrail.model.GetTrailStatusRequest;
import com.amazonaws.services.cloudtrail.model.Trail;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClientBuilder;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.GetBucketLocationRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.AmazonSQSException;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.exception.cloudsources.aws.AWSExceptionHandler;
import com.calvodex.itsf.common.logcollection.aws.cloudtrail.AWSCloudTrailProcessorInterface;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStore;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.AWSLogStoreHandler;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the only fields are the logger and a constant prefix list, so no AWS
 * client, query result or credential is kept between calls.
 */
public class AWSDataSourceHandler {

    private static final Logger LOGGER = Logger.getLogger(AWSDataSourceHandler.class.getName());

    /**
     * Appends one entry per classic load balancer in the given region to the caller's array, so
     * the caller controls ordering and can add v2 entries after it. Only JSONException is
     * declared; AWS SDK exceptions are unchecked and reach the caller's catch blocks.
     */
    private static void loadClassicLoadBalancers(ClientConfiguration clientConfiguration, JSONArray listOfLoadBalancers, String region, AWSCredentials awsCred) throws JSONException {
        AmazonElasticLoadBalancingClientBuilder amazonElasticLoadBalancingBuilder = AmazonElasticLoadBalancingClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCred));

        // The proxy configuration is optional; without it the builder keeps the SDK default client
        // configuration.
        if (clientConfiguration != null) {
            amazonElasticLoadBalancingBuilder.withClientConfiguration(clientConfiguration);
        }

        AmazonElasticLoadBalancing elasticLoadBalancingClient = amazonElasticLoadBalancingBuilder.build();

        // A single describe call with no request object; entries are appended in the order the
        // returned list holds them.
        DescribeLoadBalancersResult result = elasticLoadBalancingClient.describeLoadBalancers();
        for (LoadBalancerDescription loadBalancer : result.getLoadBalancerDescriptions()) {
            JSONObject loadBalancerObject = new JSONObject();
            JSONObject serverValue = new JSONObject();
            // SERVER_VALUE is a JSON object serialised to a string, so a caller gets name and type
            // back in one value. For a balancer named web1, CLIENT_VALUE is "web1 (Classic)" and
            // SERVER_VALUE is the string {"name":"web1","type":"classic"}; the fixed type
            // "classic" separates these from v2 entries, whose type comes from AWS.
            serverValue.put("name", loadBalancer.getLoadBalancerName());
            serverValue.put("type", "classic");
            loadBalancerObject.put("CLIENT_VALUE", IAMEncoder.encodeHTML(loadBalancer.getLoadBalancerName()) + " (Classic)");
            loadBalancerObject.put("SERVER_VALUE", serverValue.toString());
            listOfLoadBalancers.put(loadBalancerObject);
        }
    }

    /**
     * Lists the S3 buckets visible to the stored account, leaving out buckets that
     * isCustomTargetBucket flags for this account's id. The S3 client is built in the account's
     * home region.
     */
    public static JSONArray listAllBuckets(String cloudAccountId) throws Exception {
        // A null id is rejected before any credential lookup or AWS call is made.
        if (cloudAccountId == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONArray listOfBuckets = new JSONArray();

        try {
            AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
            AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
            String region = awsCredentialsManager.getHomeRegion();

            // The proxy settings are read on every call rather than cached, so a changed proxy
            // configuration applies to the next listing.
            AWSProxySetup proxyObj = new AWSProxySetup();
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            AmazonS3ClientBuilder awsS3clientBuilder = AmazonS3ClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if (clientConfiguration != null) {
                awsS3clientBuilder.withClientConfiguration(clientConfiguration);
            }

            AmazonS3 s3client = awsS3clientBuilder.build();

            List<Bucket> listBuckets = s3client.listBuckets();
            for (Bucket bucket : listBuckets) {
                // The account id is read from the credentials manager for every bucket; a bucket
                // whose name, with the account id removed, starts with a custom prefix is skipped.
                if(!isCustomTargetBucket(bucket.getName(), awsCredentialsManager.getAccountID())) {
                    JSONObject bucketJSON = new JSONObject();
                    bucketJSON.put("CLIENT_VALUE", IAMEncoder.encodeHTML(bucket.getName()));
                    bucketJSON.put("SERVER_VALUE", bucket.getName());
                    listOfBuckets.put(bucketJSON);
                }
            }
        } catch (AmazonClientException ase) {
            LOGGER.log(Level.SEVERE, "AmazonClientException", ase);
            AWSExceptionHandler.handleAWSException(ase);
        }
        return listOfBuckets;
    }

    /**
     * Creates a bucket with the stored account's credentials in its home region. Nothing is caught
     * here, so credential, proxy and S3 exceptions all reach the caller as thrown.
     */
    public static void createBucket(String cloudAccountId, String bucketName) throws Exception {
        if (cloudAccountId == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
        AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
        String region = awsCredentialsManager.getHomeRegion();

        AWSProxySetup proxyObj = new AWSProxySetup();
        ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

        AmazonS3ClientBuilder awsS3clientBuilder = AmazonS3ClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

        if (clientConfiguration != null) {
            awsS3clientBuilder.withClientConfiguration(clientConfiguration);
        }

        AmazonS3 s3client = awsS3clientBuilder.build();

        s3client.createBucket(new CreateBucketRequest(bucketName));
    }

    /**
     * Returns the SOURCE store param of every AWS_S3 collection configured for the host, one array
     * element per ELAConfiguredLogCollection row, in the order the DataObject gives them.
     */
    public static JSONArray listConfiguredBuckets(String hostId) throws BaseStatusCode, DataAccessException {
        if (hostId == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONArray configuredBuckets = new JSONArray();

        SelectQueryImpl selectQuery = LogStoreUtil.getStoreConfigQuery();

        // Both criteria are on ELAConfiguredLogFormats: DEVICE_ID against the host id and
        // FORMAT_ID against the S3 format id, joined with and.
        Criteria cloudAccountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
        Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.AWS_S3.getFormatID(), 0);

        selectQuery.setCriteria(cloudAccountCriteria.and(formatCriteria));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator<?> itr = dataObject.getRows("ELAConfiguredLogCollection");

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // The element is the raw param object returned by getStoreConfigParam, not converted
            // to a string, so a missing SOURCE param appears as whatever that method returns for
            // it.
            configuredBuckets.put(LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "SOURCE"));
        }

        return configuredBuckets;
    }

    /**
     * Returns the S3 bucket of the trail named by trailArn, after checking that the trail is
     * logging. region picks the CloudTrail endpoint used for the lookup; the status check uses the
     * trail's own region from its ARN.
     */
    public static JSONArray listAllCloudTrailBucket(String cloudAccountId, String accessKey, String secretKey, String region, String trailArn) throws Exception {
        if (region == null || trailArn == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONArray cloudtrailBucket = new JSONArray();

        try {
            AWSProxySetup proxyObj = new AWSProxySetup();
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            // With no cloud account id both raw keys are required; otherwise the stored account's
            // credentials are used and the raw keys are ignored.
            AWSCredentials awsCredentials;
            if (cloudAccountId == null){
                if (accessKey == null || secretKey == null) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }

                awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
            } else {
                AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
                awsCredentials = awsCredentialsManager.getAWSCredentials();
            }

            AWSCloudTrailClientBuilder awsCloudTrailBuilder = AWSCloudTrailClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if (clientConfiguration != null) {
                awsCloudTrailBuilder.withClientConfiguration(clientConfiguration);
            }

            AWSCloudTrail cloudTrailClient = awsCloudTrailBuilder.build();

            // The ARN is sent as the only entry of the name list, so the describe result holds at
            // most the matching trail rather than every trail in the region.
            List<String> trailName = new ArrayList<>();
            trailName.add(trailArn);

            DescribeTrailsRequest describeTrailsRequest = new DescribeTrailsRequest().withTrailNameList(trailName);
            DescribeTrailsResult describeTrailsResult = cloudTrailClient.describeTrails(describeTrailsRequest);

            // The status call goes to a client in the region parsed from the trail ARN, because
            // the client built for region may belong to a different region than the trail's home.
            for (Trail trail : describeTrailsResult.getTrailList()) {
                AWSCloudTrailClientBuilder awsCTBuilderForRegion = AWSCloudTrailClientBuilder.standard()
                        .withRegion(AWSAccountsUtil.getRegionFromARN(trail.getTrailARN(), "cloudtrail"))
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

                if (clientConfiguration != null) {
                    awsCTBuilderForRegion.withClientConfiguration(clientConfiguration);
                }

                AWSCloudTrail cloudTrail = awsCTBuilderForRegion.build();

                // The first trail that is not logging aborts the call with 1030009, and any
                // buckets already collected are discarded.
                if (!cloudTrail.getTrailStatus(new GetTrailStatusRequest().withName(trail.getName())).getIsLogging()) {
                    throw BaseStatusCode.getBaseStatusCode(1030009);
                }

                String bucket = trail.getS3BucketName();
                LOGGER.log(Level.INFO, "Bucket for trail, {0} is : {1}", new Object[] {trail.getName(), bucket});
                // A trail with no S3 bucket fails the whole call with 1030002 instead of being
                // skipped.
                if (bucket != null) {
                    JSONObject bucketJSON = new JSONObject();
                    bucketJSON.put("CLIENT_VALUE", IAMEncoder.encodeHTML(bucket));
                    bucketJSON.put("SERVER_VALUE", bucket);
                    cloudtrailBucket.put(bucketJSON);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(1030002);
                }
            }
        } catch (AmazonClientException ase) {
            LOGGER.log(Level.SEVERE, "AmazonClientException", ase);
            AWSExceptionHandler.handleAWSException(ase);
        }
        return cloudtrailBucket;
    }

    /**
     * Returns the SOURCE of each CloudTrail-format collection for the host whose DATASOURCE_TYPE
     * is the S3 bucket type. The query joins formats, collections and store params and selects
     * every column.
     */
    public static JSONArray listCloudTrailConfiguredBuckets(String hostId) throws BaseStatusCode, DataAccessException {
        if (hostId == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONArray configuredBuckets = new JSONArray();

        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[] {"COLLECTION_CONFIG_ID"}, new String[] {"COLLECTION_CONFIG_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria accountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
        Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.AWS_CLOUD_TRAIL.getFormatID(), 0);
        selectQuery.setCriteria(accountCriteria.and(formatCriteria));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator<?> itr = dataObject.getRows("ELAConfiguredLogCollection");

        // The size check depends only on dataObject, so it is the same on every pass: with no
        // store param rows nothing is read, and otherwise the loop runs over all collection rows.
        while (dataObject.size("ITSStoreConfigParams") > 0 && itr.hasNext()) {
            Row row = (Row) itr.next();
            // The CloudTrail format also holds SQS queue sources (see stopSQSCloudTrails), so only
            // rows typed as S3 buckets for CloudTrail are reported here.
            if ("S3 Bucket for Cloudtrail".equals(LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "DATASOURCE_TYPE"))) {
                configuredBuckets.put(LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "SOURCE"));
            }
        }

        return configuredBuckets;
    }

    /**
     * Lists every trail that describeTrails returns for the region, with name HTML-encoded and ARN
     * and bucket raw. Credentials follow the same rule as listAllCloudTrailBucket: a stored
     * account id wins, otherwise both keys are required.
     */
    public static JSONArray listCloudTrail(String region, String cloudAccountId, String accessKey, String secretKey) throws Exception {
        if(region == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONArray availableTrails = new JSONArray();

        try {
            AWSProxySetup proxyObj = new AWSProxySetup();
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            AWSCredentials awsCredentials;
            if (cloudAccountId == null){
                if (accessKey == null || secretKey == null) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
            } else {
                AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
                awsCredentials = awsCredentialsManager.getAWSCredentials();
            }

            AWSCloudTrailClientBuilder awsCloudTrailClientBuilder = AWSCloudTrailClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if(clientConfiguration != null) {
                awsCloudTrailClientBuilder.withClientConfiguration(clientConfiguration);
            }

            AWSCloudTrail cloudTrail = awsCloudTrailClientBuilder.build();

            // Called without a request, so the result is whatever the default describe returns for
            // this region.
            DescribeTrailsResult describeTrails = cloudTrail.describeTrails();

            for (Trail trail : describeTrails.getTrailList()) {
                JSONObject trailDetails = new JSONObject();
                trailDetails.put("name", IAMEncoder.encodeHTML(trail.getName()));
                trailDetails.put("arn", trail.getTrailARN());
                // org.json drops a key whose value is null, so a trail with no S3 bucket yields an
                // entry without a "bucket" key.
                trailDetails.put("bucket", trail.getS3BucketName());
                availableTrails.put(trailDetails);
            }
        } catch (AmazonClientException ase) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while fetching trails", ase);
            AWSExceptionHandler.handleAWSException(ase);
        }
        return availableTrails;
    }

    /**
     * For the trail named by trailArn, follows trail to S3 bucket to SNS topic to SQS
     * subscriptions, and returns {"availableURLArray": [...], "bucketLocation": ...}. Each array
     * entry holds queueUrl (CLIENT_VALUE the encoded full URL, SERVER_VALUE its last path segment)
     * and subscriptionARN. A trail that is not logging, has no bucket, has no SNS topic or has no
     * subscriptions stops the call with 1030009, 1030002, 1030004 or 1030003.
     */
    public static JSONObject listAllSqs(String cloudAccountId, String accessKey, String secretKey, String region, String trailArn) throws Exception {
        if(region == null || trailArn == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONObject result = new JSONObject();
        
        try {
            AWSProxySetup proxyObj = new AWSProxySetup();
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            AWSCredentials awsCredentials;
            String accountID;
            // The account id is needed later to turn a queue ARN into a queue name. With raw keys
            // it comes from an STS GetCallerIdentity call in the given region; with a stored
            // account it is read from the credentials manager.
            if(cloudAccountId == null) {
                if (accessKey == null || secretKey == null) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }

                awsCredentials = new BasicAWSCredentials(accessKey, secretKey);

                AWSSecurityTokenServiceClientBuilder awsSecurityTokenBuilder = AWSSecurityTokenServiceClientBuilder.standard()
                        .withRegion(region)
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

                if (clientConfiguration != null) {
                    awsSecurityTokenBuilder.withClientConfiguration(clientConfiguration);
                }
                AWSSecurityTokenService securityTokenServiceClient = awsSecurityTokenBuilder.build();
                
                GetCallerIdentityResult getCallerIdentityResult = securityTokenServiceClient.getCallerIdentity(new GetCallerIdentityRequest());
                accountID = getCallerIdentityResult.getAccount();
            } else {
                AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
                awsCredentials = awsCredentialsManager.getAWSCredentials();
                accountID = awsCredentialsManager.getAccountID();
            }

            AWSCloudTrailClientBuilder awsCloudTrailBuilder = AWSCloudTrailClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if (clientConfiguration != null) {
                awsCloudTrailBuilder.withClientConfiguration(clientConfiguration);
            }

            AWSCloudTrail cloudTrailClient = awsCloudTrailBuilder.build();
            // Filled across all trails in the result, although the request names only one trail.
            JSONArray availableURLArray = new JSONArray();
            
            List<String> trailName = new ArrayList<>();
            trailName.add(trailArn);

            DescribeTrailsRequest describeTrailsRequest = new DescribeTrailsRequest().withTrailNameList(trailName);
            DescribeTrailsResult describeTrailsResult = cloudTrailClient.describeTrails(describeTrailsRequest);

            // Holds the location of the last processed trail's bucket; it stays null if the
            // describe result is empty.
            String bucketLocation = null;
            for (Trail trail : describeTrailsResult.getTrailList()) {
                AWSCloudTrailClientBuilder awsCTBuilderForRegion = AWSCloudTrailClientBuilder.standard()
                        .withRegion(AWSAccountsUtil.getRegionFromARN(trail.getTrailARN(), "cloudtrail"))
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

                if (clientConfiguration != null) {
                    awsCTBuilderForRegion.withClientConfiguration(clientConfiguration);
                }

                AWSCloudTrail cloudTrail = awsCTBuilderForRegion.build();

                // Checked in the trail's own region, as in listAllCloudTrailBucket, before any S3
                // or SNS call.
                if (!cloudTrail.getTrailStatus(new GetTrailStatusRequest().withName(trail.getName())).getIsLogging()) {
                    throw BaseStatusCode.getBaseStatusCode(1030009);
                }

                String bucket = trail.getS3BucketName();
                LOGGER.log(Level.INFO, "Bucket for trail, {0} is : {1}", new Object[] {trail.getName(), bucket});
                if (bucket != null) {
                    // The region parameter is reassigned to the trail's home region, and the S3
                    // client for the location lookup is built there.
                    region = trail.getHomeRegion();

                    AmazonS3ClientBuilder awsS3Builder = AmazonS3ClientBuilder.standard()
                            .withRegion(region)
                            .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

                    if (clientConfiguration != null) {
                        awsS3Builder.withClientConfiguration(clientConfiguration);
                    }

                    AmazonS3 amazonS3 = awsS3Builder.build();

                    // The S3 client is used for this single location call and shut down straight
                    // after.
                    bucketLocation = amazonS3.getBucketLocation(new GetBucketLocationRequest(bucket));
                    amazonS3.shutdown();
                    
                    String arn = trail.getSnsTopicARN();
                    // The SNS client is built in the region parsed from the topic ARN, which may
                    // differ from the trail's home region.
                    if(arn != null) {
                        AmazonSNSClientBuilder awsSNSBuilder = AmazonSNSClientBuilder.standard()
                                .withRegion(AWSAccountsUtil.getRegionFromARN(arn, "sns"))
                                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

                        if (clientConfiguration != null) {
                            awsSNSBuilder.withClientConfiguration(clientConfiguration);
                        }

                        AmazonSNS amazonSNS = awsSNSBuilder.build();

                        ListSubscriptionsByTopicResult listSubscriptionsByTopic = amazonSNS.listSubscriptionsByTopic(arn);
                        List<Subscription> subscriptions = listSubscriptionsByTopic.getSubscriptions();
                        if(!subscriptions.isEmpty()){
                            String regionG = "";
                            AmazonSQS amazonSQS = null;
                            // Only subscriptions whose protocol is sqs, in any letter case, are
                            // used; email, HTTP and other subscriptions are passed over without
                            // error.
                            for (Subscription subscription : subscriptions) { 
                                if ("sqs".equalsIgnoreCase(subscription.getProtocol())) {
                                    String queueARN = subscription.getEndpoint();
                                    String regionL = AWSAccountsUtil.getRegionFromARN(queueARN, "sqs");

                                    // An SQS client is built for the first sqs subscription,
                                    // because regionG starts empty, and again whenever the queue's
                                    // region differs from the previous one. For subscriptions in
                                    // regions a, a, b, a, clients are built three times: for the
                                    // first a, for b and for the last a.
                                    if ( regionG.equalsIgnoreCase("") || !regionG.equalsIgnoreCase(regionL)) {                                    
                                        regionG = regionL;
                                        AmazonSQSClientBuilder awsSQSBuilder = AmazonSQSClientBuilder.standard()
                                                .withRegion(regionG)
                                                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

                                        if (clientConfiguration != null) {
                                            awsSQSBuilder.withClientConfiguration(clientConfiguration);
                                        }

                                        amazonSQS = awsSQSBuilder.build();
                                    }

                                    // The queue name is derived from the ARN using the current
                                    // region and the account id found earlier, and is then used to
                                    // ask SQS for the queue URL.
                                    String queueNameFromARN = AWSAccountsUtil.getNameFromARN(queueARN, "sqs", regionG, accountID);

                                    try {
                                        // A failure here affects only this queue; it is logged,
                                        // and the remaining subscriptions are still processed.
                                        String queueUrl = amazonSQS.getQueueUrl(queueNameFromARN).getQueueUrl();

                                        JSONObject queueData = new JSONObject();
                                        JSONObject queueURL = new JSONObject();

                                        // SERVER_VALUE keeps the text after the last slash; a URL
                                        // ending in /orders gives "orders". This is the same form
                                        // that listConfiguredSqs returns, so the two lists can be
                                        // compared.
                                        String[] queue = queueUrl.split("/");

                                        queueURL.put("CLIENT_VALUE", IAMEncoder.encodeHTML(queueUrl));
                                        queueURL.put("SERVER_VALUE", queue[queue.length - 1]);

                                        queueData.put("queueUrl", queueURL);
                                        queueData.put("subscriptionARN", subscription.getSubscriptionArn());

                                        availableURLArray.put(queueData);
                                    } catch (AmazonSQSException ex) {
                                        LOGGER.log(Level.SEVERE, "Exception Occurred while fetching queues", ex);
                                    }                                    
                                }
                            }

                            // amazonSQS is still null when none of the subscriptions used the sqs
                            // protocol.
                            if(amazonSQS != null) {
                                amazonSQS.shutdown();                            
                            }
                        } else {
                            throw BaseStatusCode.getBaseStatusCode(1030003);
                        }  
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(1030004);
                    }             
                } else {
                    throw BaseStatusCode.getBaseStatusCode(1030002);
                }
            }

            // An empty availableURLArray means the topic had subscriptions but none produced a
            // queue URL.
            result.put("availableURLArray", availableURLArray);

            // S3 reports the us-east-1 region as the location "US", so that value is mapped to the
            // region name before it is returned.
            if("US".equals(bucketLocation)) {
                bucketLocation = "us-east-1";
            }

            result.put("bucketLocation", bucketLocation);
        } catch (AmazonClientException ase) {
            LOGGER.log(Level.SEVERE, "AmazonClientException", ase);
            AWSExceptionHandler.handleAWSException(ase);
        }
        return result;
    }

    /**
     * Returns the last path segment of the SOURCE of every CloudTrail-format collection for the
     * host, matching the SERVER_VALUE form used by listAllSqs. For a SOURCE of a/b/q1 the result
     * holds "q1"; a SOURCE with no slash is returned whole.
     */
    public static JSONArray listConfiguredSqs(String hostId) throws DataAccessException {
        JSONArray configuredURLs = new JSONArray();

        // Unlike listCloudTrailConfiguredBuckets there is no DATASOURCE_TYPE filter, so
        // collections of every type under the CloudTrail format contribute an entry.
        SelectQueryImpl selectQuery = LogStoreUtil.getStoreConfigQuery();

        Criteria accountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
        Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.AWS_CLOUD_TRAIL.getFormatID(), 0);
        selectQuery.setCriteria(accountCriteria.and(formatCriteria));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator<?> itr = dataObject.getRows("ELAConfiguredLogCollection");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String url = LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "SOURCE").toString();
            String[] urlArray = url.split("/");
            configuredURLs.put(urlArray[urlArray.length - 1]);
        }
        return configuredURLs;
    }

    /**
     * Lists the account's load balancers in a region: classic ones always, then application and
     * network ones only when PropertyHandler enables them. Each entry has an encoded display name
     * with its type in parentheses and a JSON-string SERVER_VALUE of name and type.
     */
    public static JSONArray listAllLoadBalancers(String cloudAccountId, String region) throws Exception {
        JSONArray listOfLoadBalancers = new JSONArray();

        try {
            AWSProxySetup proxyObj = new AWSProxySetup();
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
            AWSCredentials awsCred = awsCredentialsManager.getAWSCredentials();

            // Classic entries are appended first, so the v2 entries always follow them in the
            // array.
            loadClassicLoadBalancers(clientConfiguration, listOfLoadBalancers, region, awsCred);

            if (PropertyHandler.getInstance().includeALBNLB()) {
                com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder amazonElasticLoadBalancingBuilder = com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder.standard()
                        .withRegion(region)
                        .withCredentials(new AWSStaticCredentialsProvider(awsCred));

                if(clientConfiguration != null) {
                    amazonElasticLoadBalancingBuilder.withClientConfiguration(clientConfiguration);
                }

                com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing elasticLoadBalancingClient = amazonElasticLoadBalancingBuilder.build();

                // The v2 model classes come from a different SDK package than the classic ones,
                // which is why they are written with fully qualified names here.
                com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersResult result = elasticLoadBalancingClient.describeLoadBalancers(new DescribeLoadBalancersRequest());
                for (LoadBalancer loadBalancer : result.getLoadBalancers()) {
                    JSONObject loadBalancerJSON = new JSONObject();
                    JSONObject serverValue = new JSONObject();
                    // The type is HTML-encoded before it is stored in SERVER_VALUE. It is then
                    // capitalised for display, so "application" shows as "name (Application)". An
                    // empty type string would make substring throw, and the generic catch below
                    // handles it.
                    String loadBalancerType = IAMEncoder.encodeHTML(loadBalancer.getType());
                    String loadBalancerTypeCapitalised = loadBalancerType.substring(0, 1).toUpperCase() + loadBalancerType.substring(1);
                    serverValue.put("name", loadBalancer.getLoadBalancerName());
                    serverValue.put("type", loadBalancerType);
                    loadBalancerJSON.put("CLIENT_VALUE", IAMEncoder.encodeHTML(loadBalancer.getLoadBalancerName()) + " (" + loadBalancerTypeCapitalised + ')');
                    loadBalancerJSON.put("SERVER_VALUE", serverValue.toString());
                    listOfLoadBalancers.put(loadBalancerJSON);
                }
            }
        } catch (AmazonClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting load balancers", e);
            AWSExceptionHandler.handleAWSException(e);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting load balancers", ex);
            throw BaseStatusCode.getBaseStatusCode(1, ex.getMessage());
        }

        return listOfLoadBalancers;
    }

    /**
     * Returns name and type for each configured ELB, ALB or NLB collection of the host in the
     * given region. region must be non-null, because every row is compared with region.equals.
     */
    public static JSONArray listConfiguredLoadBalancers(String hostId, String region) throws Exception {

        JSONArray configuredLBs = new JSONArray();

        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria accountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
        // FORMAT_ID is matched against the array of the three load balancer format ids in a single
        // criterion.
        Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), new Long[] { LogFormats.AWS_ELB.getFormatID(), LogFormats.AWS_ALB.getFormatID(), LogFormats.AWS_NLB.getFormatID() }, 8);
        selectQuery.setCriteria(accountCriteria.and(formatCriteria));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator<?> itr = dataObject.getRows("ELAConfiguredLogCollection");

        // As in listCloudTrailConfiguredBuckets, the size guard is constant for the loop: no store
        // param rows means no output.
        while (dataObject.size("ITSStoreConfigParams") > 0 && itr.hasNext()) {
            Row row = (Row) itr.next();
            // Collections whose REGION param differs from the requested region are skipped without
            // any other processing.
            if (region.equals(LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "REGION"))) {
                JSONObject loadBalancerObject = new JSONObject();
                loadBalancerObject.put("name", LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "SOURCE"));
                Object elbType = LogStoreUtil.getStoreConfigParam(dataObject, row.get("COLLECTION_CONFIG_ID").toString(), "ELB_TYPE");
                if(elbType != null) {
                    // The first four characters are dropped, so a stored "aws alb" is reported as
                    // "alb".
                    loadBalancerObject.put("type", elbType.toString().substring(4));
                } else {
                    // A collection with no ELB_TYPE param gets "aws elb" written to the database,
                    // so later reads find it, and is reported as "elb".
                    LogStoreUtil.updateStoreConfigParam(row.get("COLLECTION_CONFIG_ID").toString(), new String[]{"ELB_TYPE"}, new Object[]{"aws elb"}, true);
                    loadBalancerObject.put("type", "aws elb".substring(4));
                }
                configuredLBs.put(loadBalancerObject);
            }
        }
        return configuredLBs;
    }

    /**
     * Checks the raw key pair against three count thresholds in order: trails in the region, then
     * buckets, then SNS topics. The first one reached fails the call, so the later counts are not
     * fetched. Unlike most methods here, the proxy settings are read before the try block.
     */
    public static void checkLimits(String accessKey, String secretKey, String region) throws BaseStatusCode {
        AWSProxySetup proxyObj = new AWSProxySetup();
        ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();
        try {
            BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);

            AWSCloudTrailClientBuilder awsCloudTrailBuilder = AWSCloudTrailClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if (clientConfiguration != null) {
                awsCloudTrailBuilder.withClientConfiguration(clientConfiguration);
            }

            AWSCloudTrail cloudTrailClient = awsCloudTrailBuilder.build();
            DescribeTrailsResult describeTrailsResult = cloudTrailClient.describeTrails();

            // Five or more trails fails with 1030031.
            if (describeTrailsResult.getTrailList().size() >= 5) {
                LOGGER.log(Level.SEVERE, "CheckLimit Trail exceeded");
                throw BaseStatusCode.getBaseStatusCode(1030031);
            }
            cloudTrailClient.shutdown();

            AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if (clientConfiguration != null) {
                s3ClientBuilder.withClientConfiguration(clientConfiguration);
            }
            AmazonS3 s3Client = s3ClientBuilder.build();

            List<Bucket> bucketList = s3Client.listBuckets();
            // A hundred or more buckets fails with 1030032.
            if (bucketList.size() >= 100) {
                LOGGER.log(Level.SEVERE, "CheckLimit Bucket exceeded");
                throw BaseStatusCode.getBaseStatusCode(1030032);
            }
            s3Client.shutdown();

            AmazonSNSClientBuilder awsSNSClientBuilder = AmazonSNSClientBuilder.standard()
                    .withRegion(region)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

            if (clientConfiguration != null) {
                awsSNSClientBuilder.withClientConfiguration(clientConfiguration);
            }

            AmazonSNS amazonSNS = awsSNSClientBuilder.build();
            ListTopicsResult listTopics = amazonSNS.listTopics();
            // A hundred thousand or more topics in the returned list fails with 1030033.
            if (listTopics.getTopics().size() >= 100000) {
                LOGGER.log(Level.SEVERE, "CheckLimit SNS exceeded");
                throw BaseStatusCode.getBaseStatusCode(1030033);
            }
            amazonSNS.shutdown();
        } catch (AmazonServiceException ase) {
            LOGGER.log(Level.SEVERE, "Caught an AmazonServiceException", ase);
            AWSExceptionHandler.handleAWSException(ase);
        } catch (AmazonClientException ace) {
            LOGGER.log(Level.SEVERE, "Caught an AmazonClientException", ace);
            AWSExceptionHandler.handleAWSException(ace);
        }
    }
    
    /**
     * Validates a schedule change and passes periodic schedules to the AWS LogStore for the format
     * named by logType. Checks run in this order: null arguments, missing "type", a type of NONE
     * (1030035), missing hours or minutes, and any non-periodic type (1030037). For example,
     * {"type":"periodic","hours":1,"minutes":0} reaches the store, while {"type":"none"} fails
     * with 1030035 even though it has no hours.
     */
    public static void editDataSource(String schedule_details, String logType, String hostId, String collectionConfigId, String source, String region) throws Exception {
        if (schedule_details == null || hostId == null || collectionConfigId == null || source == null || region == null) {
            LOGGER.log(Level.SEVERE, "Invalid Params found");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        // A malformed schedule string makes the JSONObject constructor throw JSONException, which
        // propagates to the caller.
        JSONObject scheduleDetails = new JSONObject(schedule_details);
        if (!scheduleDetails.has("type")) {
            LOGGER.log(Level.SEVERE, "Invalid Params found");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        String scheduleType = scheduleDetails.getString("type");
        if (scheduleType.equalsIgnoreCase("NONE")) {
            LOGGER.log(Level.SEVERE, "Failed while updating the schedule");
            throw BaseStatusCode.getBaseStatusCode(1030035);
        }

        // hours and minutes are only required to be present; their values are not checked here.
        if (!scheduleDetails.has("hours") || !scheduleDetails.has("minutes")){
            LOGGER.log(Level.SEVERE, "Invalid Params found");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        if (scheduleType.equalsIgnoreCase("periodic")) {
            JSONObject request = new JSONObject();
            LogStoreInfo logStoreInfo = new LogStoreInfo();

            // The request holds the original schedule string, not the parsed object, so the store
            // receives exactly what the caller sent.
            request.put("schedule_details", schedule_details);
            request.put("hostId", hostId);
            request.put("collectionConfigId", collectionConfigId);
            request.put("source", source);

            logStoreInfo.setRequestInfo(request);

            LogFormats logFormat = LogFormats.getFormat(logType);
            logStoreInfo.setLogFormat(logFormat);

            // The store is chosen by the AWS device category together with the format resolved
            // from logType.
            LogStore logStore = LogStoreHandler.getLogStore(DeviceCategory.AWS, logFormat);
            logStore.update(logStoreInfo);
        } else {
            LOGGER.log(Level.SEVERE, "Invalid ScheduleType found");
            throw BaseStatusCode.getBaseStatusCode(1030037);
        }
    }

	/**
	 * Builds a delete request from the identifiers and hands it to CloudDataSourceHandler with the
	 * AWS category and the format resolved from logType. logMode is not part of the null check.
	 */
	public static void deleteDataSource(String logType, String hostId, String collectionConfigId, String source, String region, String logMode) throws Exception {
        if (logType == null || hostId == null || collectionConfigId == null || source == null || region == null) {
            LOGGER.log(Level.SEVERE, "Invalid Params found");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONObject request = new JSONObject();
        request.put("hostId", hostId);
        request.put("collectionConfigId", collectionConfigId);
        request.put("source", source);
        request.put("region", region);
        // org.json drops a key whose value is null, so a null logMode leaves the request without a
        // logMode entry.
        request.put("logMode", logMode);

        LogFormats logFormat = LogFormats.getFormat(logType);
        CloudDataSourceHandler.deleteDataSource(request, DeviceCategory.AWS, logFormat);
    }

    /**
     * Enables or disables one data source through CloudDataSourceHandler. Only format, source,
     * region and logMode are required; a null hostId or collectionConfigId is left out of the
     * request because org.json drops null values.
     */
    public static void enableOrDisableDataSource(LogFormats logFormat, String hostId, String collectionConfigId, String source, String region, Boolean disableAsynchronously, Boolean checkAndDisableHostDetailsTimeUpdateSchedule, String logMode, boolean isEnableRequest) throws BaseStatusCode, JSONException {
        if (logFormat == null || source == null || region == null || logMode == null) {
            LOGGER.log(Level.SEVERE, "Invalid Params found");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        JSONObject request = new JSONObject();
        request.put("hostId", hostId);
        request.put("collectionConfigId", collectionConfigId);
        request.put("source", source);
        request.put("region", region);
        request.put("logMode", logMode);

        // The Boolean flags are added only when set, so the handler can tell "not given" apart
        // from an explicit false.
        if(disableAsynchronously != null) {
            request.put("disableAsynchronously", disableAsynchronously);
        }

        if(checkAndDisableHostDetailsTimeUpdateSchedule != null) {
            request.put("checkAndDisableHostDetailsTimeUpdateSchedule", checkAndDisableHostDetailsTimeUpdateSchedule);
        }

        CloudDataSourceHandler.enableOrDisableDataSource(request, DeviceCategory.AWS, logFormat, isEnableRequest);
    }

    /**
     * String-typed entry point: resolves the format from logType and delegates to the LogFormats
     * overload. Note that this overload takes logMode before the two flags, while the delegate
     * takes it after them.
     */
    public static void enableOrDisableDataSource(String logType, String hostId, String collectionConfigId, String source, String region, String logMode, Boolean disableAsynchronously, Boolean checkAndDisableHostDetailsTimeUpdateSchedule, boolean isEnableRequest) throws BaseStatusCode, JSONException {
        if (logType == null) {
            LOGGER.log(Level.SEVERE, "Invalid Params found");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        LogFormats logFormat = LogFormats.getFormat(logType);
        enableOrDisableDataSource(logFormat, hostId, collectionConfigId, source, region, disableAsynchronously, checkAndDisableHostDetailsTimeUpdateSchedule, logMode, isEnableRequest);
    }

    /**
     * Stops the CloudTrail processor executor of every SQS-based CloudTrail collection on the
     * host. deleteFromDB is passed through to removeExecutor. Any exception during the query or
     * the loop is logged and reported as 1030012.
     */
    public static void stopSQSCloudTrails(String hostId, boolean deleteFromDB) throws BaseStatusCode {
        LOGGER.log(Level.INFO, "AWS Account: Stop SQS Cloud Trails: {0}", hostId);

        if (hostId == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        try {
            SelectQueryImpl selectQuery = LogStoreUtil.getStoreConfigQuery();

            Criteria accountCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
            Criteria formatCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.AWS_CLOUD_TRAIL.getFormatID(), 0);
            // This criterion selects collections that have a store param whose value is the SQS
            // CloudTrail type, which excludes the S3-bucket CloudTrail collections of the same
            // format.
            Criteria sqsCriteria = new Criteria(new Column("ITSStoreConfigParams", "PARAM_VALUE"), "SQS URL for Cloudtrail", 0);
            selectQuery.setCriteria(accountCriteria.and(formatCriteria).and(sqsCriteria));

            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

            Iterator<?> itr = dataObject.getRows("ELAConfiguredLogCollection");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // The id is unboxed from Long; a null value would throw here, and the catch below
                // turns that into 1030012.
                long collectionConfigId = (Long) row.get("COLLECTION_CONFIG_ID");
                // The processor implementation is requested from ObjectFactory once per row rather
                // than once per call.
                AWSCloudTrailProcessorInterface awsCloudTrailProcessor = (AWSCloudTrailProcessorInterface) ObjectFactory.getInstance().getImpl("CS_CT_PROCESSOR", new boolean[] { true });

                // A false result is only logged, and the loop goes on to the remaining
                // collections.
                if (!awsCloudTrailProcessor.removeExecutor(collectionConfigId, deleteFromDB)) {
                    LOGGER.log(Level.SEVERE, "AWSConfigure- Couldn't remove the executor with the collectionConfigId {0} ", collectionConfigId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AWSConfigure- Exception while stopping the sqs cloud trails", e);
            throw BaseStatusCode.getBaseStatusCode(1030012);
        }
        LOGGER.log(Level.INFO, "AWSConfigure: SQS Cloud Trails stopped: {0}", hostId);
    }

    /**
     * When schedule creation is enabled, moves the periodic schedules of the given hosts' S3 file
     * readers to monInterval. The stored intervals in the database are changed only if
     * ScheduleManager reports success.
     */
    public static void updateDataSourcesInterval(Long[] hostIds, int monInterval) throws Exception {
        if (AWSLogStoreHandler.isScheduleCreationEnabled()) {
            // Host ids are matched as an array against ITSCloudAccountsVsHosts, starting from the
            // log collection query.
            Criteria criteria = new Criteria(Column.getColumn("ITSCloudAccountsVsHosts", "HOST_ID"), hostIds, 8);
            SelectQuery selectQuery = LogCollectorHandler.getLogCollectionQuery(criteria);

            // The joins lead from Hosts through the account link and AWS accounts to the S3 file
            // reader rows that hold the SCHEDULE_IDs.
            selectQuery.addJoin(new Join("Hosts", "ITSCloudAccountsVsHosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));
            selectQuery.addJoin(new Join("ITSCloudAccountsVsHosts", "ITSAWSAccounts", new String[] { "CLOUD_ACCOUNT_UID" }, new String[] { "CLOUD_ACCOUNT_UID" }, 2));
            selectQuery.addJoin(new Join("ITSAWSAccounts", "ITSAWSS3FileReader", new String[] { "UID" }, new String[] { "AWS_ACCOUNT_UID" }, 2));

            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            Iterator<?> itr = dataObject.getRows("ITSAWSS3FileReader");
            List<Long> scheduleIds = new ArrayList<Long>();

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                scheduleIds.add((Long) row.get("SCHEDULE_ID"));
            }

            // The size check short-circuits, so with no readers found ScheduleManager is never
            // called. With readers, neither table is touched unless the schedule update returns
            // true.
            if (scheduleIds.size() > 0 && ScheduleManager.updatePeriodicSchedule(0, monInterval, scheduleIds.toArray(new Long[0]), PropertyHandler.getInstance().getThreadPool(DeviceCategory.AWS.getCategoryName()),
                    3)) {
                Criteria hostIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostIds, 8);
                Criteria fileReaderCriteria = new Criteria(Column.getColumn("ITSAWSS3FileReader", "SCHEDULE_ID"), scheduleIds.toArray(), 8);

                // The reader rows are selected by the collected schedule ids, not by host, so only
                // the readers whose schedules were just updated change.
                ITSFDBUtil.updateColumnValue("ITSAWSS3FileReader", new String[] {"INTERVAL" }, new Object[] { monInterval }, fileReaderCriteria);

                // The store config params are joined to collections and formats so that they can
                // be filtered by the hosts' DEVICE_ID.
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ITSStoreConfigParams");
                updateQuery.addJoin(new Join("ITSStoreConfigParams", "ELAConfiguredLogCollection", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, 2));
                updateQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
                // Only INTERVAL params matched by the store-param criteria over the values -1 and
                // -2 are rewritten; other INTERVAL values keep what they have.
                Criteria intervalCriteria = LogStoreUtil.getStoreConfigParamCriteria(new String[] { "INTERVAL" }, new Object[] { Arrays.asList(new Integer[] { -1, -2 }).toArray() }, 9);
                updateQuery.setCriteria(hostIdCriteria.and(intervalCriteria));
                updateQuery.setUpdateColumn("PARAM_VALUE", monInterval);

                DBHandler.getPersistenceObject().update(updateQuery);
            }
        }
    }

	/**
	 * Maps account status, data source state and last collection status to a localized response
	 * JSON, with code 0 or 1 and a message key. Transitional states (disabling, enabling,
	 * deleting) are checked first and win whatever the account status is. Next an enabled account
	 * is examined in detail; otherwise an unmonitored account or a connection failure is reported.
	 * For example, an enabled account with an active source whose last status is FAILURE gives
	 * code 1 and the "failed" key.
	 */
	public static Object getDataSourceStatus(Object lastCollectionStatusObj, Object state, Object accountStatusObj, Locale locale, String customStatus) {
		ResponseBuilder builder = new ResponseBuilder();

		try {
            // accountStatusObj and state must be non-null and numeric. Only JSONException is
            // caught, so a null value or a parse error propagates to the caller.
            int accountStatus = Integer.parseInt(accountStatusObj.toString());
			int dataSourceStatus = Integer.parseInt(state.toString());

            if (dataSourceStatus == LogCollectionStatus.DISABLING.getStatus()) {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.disabling");
            } else if (dataSourceStatus == LogCollectionStatus.ENABLING.getStatus()) {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.enabling");
            } else if (dataSourceStatus == LogCollectionStatus.DELETING.getStatus()) {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.deleting");
            } else if (accountStatus == LogCollectionStatus.ENABLED.getStatus()) {
                if (dataSourceStatus == LogCollectionStatus.DISABLED.getStatus()) {
                    // A disabled source whose last status is CUSTOM_STATUS shows the caller's
                    // customStatus text; any other disabled source shows the standard disabled
                    // key. Both carry code 1.
                    if (lastCollectionStatusObj != null && Integer.parseInt(lastCollectionStatusObj.toString()) == LogCollectionStatus.CUSTOM_STATUS.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                        builder.setCustomStatusMsg(customStatus);
                    } else {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                        builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.disabled");
                    }
                } else if (lastCollectionStatusObj != null) {
                    int lastCollectionStatus = Integer.parseInt(lastCollectionStatusObj.toString());
					if (lastCollectionStatus == LogCollectionStatus.SCANNING.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.reading");
					} else if (lastCollectionStatus == LogCollectionStatus.CONTINUOUS_SCANNING.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.reading.continuous");
					} else if (lastCollectionStatus == LogCollectionStatus.FAILURE.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.failed");
					} else if (lastCollectionStatus == LogCollectionStatus.SUCCESS.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.succcess");
					} else if (lastCollectionStatus == LogCollectionStatus.CONNECTION_FAILED.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.aws.connectionfailed");
					} else if (lastCollectionStatus == LogCollectionStatus.SOURCE_MISSING.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.aws.sourcemissing");
					} else if (lastCollectionStatus == LogCollectionStatus.LISTENING.getStatus()) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.listening");
					}
				} else {
                    // No last collection status yet means nothing has been collected, reported as
                    // code 0 with the "yet to fetch" key.
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.yettofetch");
				}
            } else if (accountStatus == LogCollectionStatus.DEVICE_NOT_MONITORED.getStatus()) {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudaccount.notmonitored");
			} else {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudaccount.connectionfailed");
			}
		} catch (JSONException exp) {
			LOGGER.log(Level.SEVERE, "Exception in status update", exp);
		}

        // The message key is resolved for the given locale only at this point, after whichever
        // branch set it.
        return builder.resolveStatusMsg(locale).getResponseJson();
	}

    /**
     * Name prefixes, checked after the account id is removed from the bucket name, that mark
     * buckets listAllBuckets leaves out.
     */
    private static final String[] CUSTOM_PREFIXES = {"-s3accesslogsbucket-"};

    /**
     * Returns true when the bucket name, with the first occurrence of the account id removed,
     * starts with one of CUSTOM_PREFIXES. For account 123 the name "123-s3accesslogsbucket-x"
     * becomes "-s3accesslogsbucket-x" and matches. Any exception, such as a null argument, is
     * logged at FINE and gives false.
     */
    public static boolean isCustomTargetBucket(String bucketName, String awsAccountId) {
        try {
            // replaceFirst reads the account id as a regular expression and removes its first
            // match anywhere in the name, not only at the start.
            String bucket = bucketName.replaceFirst(awsAccountId, "");
            String customPrefix = StringUtil.startsWithWhat(bucket, CUSTOM_PREFIXES);
            return customPrefix != null;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while identifying custom target bucket", e);
        }

        return false;
    }

    /**
     * Checks that every enabled configured AWS data source in dataObject still exists in AWS, and
     * records only changes of state. Sources previously marked SOURCE_MISSING that are found again
     * are set to ENABLED. Sources not so marked that are no longer found are reported through
     * notifyCollectorDown and set to SOURCE_MISSING. Results are grouped under the keys "true" and
     * "false" and written in two bulk updates after all hosts are done.
     */
    public static void validateDataSource(DataObject dataObject) throws Exception {
        JSONObject collectionConfigIds = new JSONObject();
        Iterator<?> accountIterator = dataObject.getRows("HostDetails");
        while (accountIterator.hasNext()) {
            Row accountRow = (Row) accountIterator.next();
            String hostId = accountRow.get("HOST_ID").toString();
            // Accounts whose HostDetails status is a connection failure are skipped entirely, so
            // their sources keep their current status.
            if (Integer.parseInt(accountRow.get("LOG_COLLECTION_STATUS").toString()) == LogCollectionStatus.CONNECTION_FAILED.getStatus()) {
                LOGGER.log(Level.INFO, "Skipping cloudaccount with hostId : {0} due to connection failure", new Object[]{hostId});
                continue;
            }
            LOGGER.log(Level.INFO, "Going to validate aws datasources under hostId : {0}", new Object[]{hostId});
            // Credentials and proxy settings are fetched once per host and reused for all of that
            // host's sources.
            AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
            AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
            ClientConfiguration clientConfiguration = (new AWSProxySetup()).awsProxySettings();
            DescribeTrailsResult describeTrails = null;
            AmazonS3 s3client = null;
            // for alb and nlb
            com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersResult describeLoadBalancersResult = null;
            // for clb
            DescribeLoadBalancersResult describeClassicLoadBalancersResult = null;
            // These hold the region of the last client call for each service. A describe result is
            // reused for the next source while the region stays the same, and fetched again when
            // it changes.
            String ctRegion = "";
            String s3Region = "";
            String clbRegion = ""; // classic load balancers
            String elbRegion = "";
            Iterator<?> datasourceIterator = dataObject.getRows("ELAConfiguredLogCollection", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0));
            while (datasourceIterator.hasNext()) {
                Row row = (Row) datasourceIterator.next();
                // Existence starts as false, so a DATASOURCE_TYPE that matches no case counts as
                // not found. lastCollectionStatus is true unless the row is already marked
                // SOURCE_MISSING.
                Boolean dataSourceExists = false;
                // false when the datasource was already marked as missing
                Boolean lastCollectionStatus = Integer.parseInt(row.get("LAST_COLLECTION_STATUS").toString()) != LogCollectionStatus.SOURCE_MISSING.getStatus();
                // disabled datasources are skipped
                if (Integer.parseInt(row.get("STATUS_CODE").toString()) != LogCollectionStatus.DISABLED.getStatus()) {
                    // SOURCE, REGION and DATASOURCE_TYPE must all be present: toString on a
                    // missing param throws before the try block, and that exception leaves the
                    // method.
                    String collectionConfigId = row.get("COLLECTION_CONFIG_ID").toString();
                    String dataSource = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "SOURCE").toString();
                    String region = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "REGION").toString();
                    String dataSourceType = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "DATASOURCE_TYPE").toString();
                    try {
                        switch (dataSourceType) {
                            case "S3 Bucket for Cloudtrail":
                                String trailArn = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "TRAIL_ARN").toString();
                                LOGGER.log(Level.INFO, "TrailArn configured under collectionConfigId : {0} is : {1}", new Object[]{collectionConfigId, trailArn});
                                // describeTrails is called only when the region differs from the
                                // previous CloudTrail source; consecutive sources in the same
                                // region share one result.
                                if ("".equalsIgnoreCase(ctRegion) || !ctRegion.equalsIgnoreCase(region)) {
                                    ctRegion = region;
                                    AWSCloudTrailClientBuilder awsCloudTrailClientBuilder = AWSCloudTrailClientBuilder
                                            .standard()
                                            .withRegion(region)
                                            .withCredentials(new AWSStaticCredentialsProvider(awsCredentialsManager.getAWSCredentials()));
                                    if (clientConfiguration != null) {
                                        awsCloudTrailClientBuilder.withClientConfiguration(clientConfiguration);
                                    }
                                    AWSCloudTrail cloudTrail = awsCloudTrailClientBuilder.build();
                                    describeTrails = cloudTrail.describeTrails();
                                }
                                for (Trail trail : describeTrails.getTrailList()) {
                                    LOGGER.log(Level.INFO, "Checking with trailArn : {0}", new Object[]{trail.getTrailARN()});
                                    // The configured TRAIL_ARN is compared with each trail's ARN
                                    // ignoring case, and the search stops at the first match.
                                    if (trailArn.equalsIgnoreCase(trail.getTrailARN())) {
                                        dataSourceExists = true;
                                        break;
                                    }
                                }
                                LOGGER.log(Level.SEVERE, "CloudTrail : {0} in region : {1} with collectionConfigId : {2} - lastcollectionstatus : {3} and existingstatus : {4}", new Object[]{dataSource, region, collectionConfigId, lastCollectionStatus, dataSourceExists});
                                break;
                            case "S3 Server Access Log":
                                LOGGER.log(Level.INFO, "validating s3 bucket for collectionConfigId : {0}", new Object[]{collectionConfigId});
                                // The S3 client, not a result, is cached per region; each bucket
                                // is still checked by its own doesBucketExistV2 call.
                                if ("".equalsIgnoreCase(s3Region) || !s3Region.equalsIgnoreCase(region)) {
                                    s3Region = region;
                                    AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder
                                            .standard()
                                            .withRegion(s3Region)
                                            .withCredentials(new AWSStaticCredentialsProvider(awsCredentialsManager.getAWSCredentials()));
                                    if (clientConfiguration != null) {
                                        s3ClientBuilder.withClientConfiguration(clientConfiguration);
                                    }
                                    s3client = s3ClientBuilder.build();
                                }
                                dataSourceExists = s3client.doesBucketExistV2(dataSource);
                                LOGGER.log(Level.SEVERE, "Bucket : {0} in region : {1} with collectionConfigId : {2} - lastcollectionstatus : {3} and existingstatus : {4}", new Object[]{dataSource, region, collectionConfigId, lastCollectionStatus, dataSourceExists});
                                break;
                            case "ELB Access Log":
                            case "CLB Access Log":
                                LOGGER.log(Level.INFO, "validating elb loadbalancer for collectionConfigId : {0}", new Object[]{collectionConfigId});
                                // The extra null check makes sure a result exists before it is
                                // iterated, which covers the first classic source whatever its
                                // region.
                                if ("".equalsIgnoreCase(clbRegion) || !clbRegion.equalsIgnoreCase(region) || describeClassicLoadBalancersResult == null) {
                                    clbRegion = region;
                                    AmazonElasticLoadBalancingClientBuilder amazonElasticLoadBalancingBuilder = AmazonElasticLoadBalancingClientBuilder
                                            .standard()
                                            .withRegion(clbRegion)
                                            .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
                                    if (clientConfiguration != null) {
                                        amazonElasticLoadBalancingBuilder.withClientConfiguration(clientConfiguration);
                                    }
                                    AmazonElasticLoadBalancing elasticLoadBalancingClient = amazonElasticLoadBalancingBuilder.build();
                                    describeClassicLoadBalancersResult = elasticLoadBalancingClient.describeLoadBalancers();
                                }
                                // Classic load balancers match on exact, case-sensitive name
                                // equality with SOURCE.
                                for (LoadBalancerDescription loadBalancer : describeClassicLoadBalancersResult.getLoadBalancerDescriptions()) {
                                    LOGGER.log(Level.INFO, "Checking with loadbalancer name : {0}", new Object[]{loadBalancer.getLoadBalancerName()});
                                    if (dataSource.equals(loadBalancer.getLoadBalancerName())) {
                                        dataSourceExists = true;
                                        break;
                                    }
                                }
                                break;
                            case "ALB Access Log":
                            case "NLB Access Log":
                                LOGGER.log(Level.INFO, "validating elb loadbalancer for collectionConfigId : {0}", new Object[]{collectionConfigId});
                                // The v2 result is cached the same way as the classic one, with a
                                // separate region holder.
                                if ("".equalsIgnoreCase(elbRegion) || !elbRegion.equalsIgnoreCase(region) || describeLoadBalancersResult == null) {
                                    elbRegion = region;
                                    com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder amazonElasticLoadBalancingBuilder = com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder
                                            .standard()
                                            .withRegion(elbRegion)
                                            .withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
                                    if (clientConfiguration != null) {
                                        amazonElasticLoadBalancingBuilder.withClientConfiguration(clientConfiguration);
                                    }
                                    com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing elasticLoadBalancingClient = amazonElasticLoadBalancingBuilder.build();
                                    describeLoadBalancersResult = elasticLoadBalancingClient.describeLoadBalancers(new DescribeLoadBalancersRequest());
                                }
                                for (LoadBalancer loadBalancer : describeLoadBalancersResult.getLoadBalancers()) {
                                    if (dataSource.equals(loadBalancer.getLoadBalancerName())) {
                                        dataSourceExists = true;
                                        break;
                                    }
                                }
                                LOGGER.log(Level.SEVERE, "LoadBalancer : {0} in region : {1} with collectionConfigId : {2} -  lastcollectionstatus : {3} and existingstatus : {4}", new Object[]{dataSource, region, collectionConfigId, lastCollectionStatus, dataSourceExists});
                                break;
                            // SQS sources are always treated as existing, so they can only move
                            // from missing to valid.
                            case "SQS URL for Cloudtrail":
                                dataSourceExists = true;
                                break;
                        }
                        // Only a change is recorded. With lastCollectionStatus true and the source
                        // found, nothing happens. If it was not missing and is now not found, its
                        // id goes under "false". If it was missing and is found again, its id goes
                        // under "true".
                        if (!lastCollectionStatus.equals(dataSourceExists)) {
                            if (collectionConfigIds.has(dataSourceExists.toString())) {
                                ((JSONArray) collectionConfigIds.get(dataSourceExists.toString())).put(collectionConfigId);
                            } else {
                                collectionConfigIds.put(dataSourceExists.toString(), (new JSONArray()).put(collectionConfigId));
                            }
                        }
                    } catch (SdkClientException sdkClientException) {
                        LOGGER.log(Level.SEVERE, "Exception while validating datasource : {0} with collectionConfigId : {1}", new Object[]{dataSource, collectionConfigId});
                        LOGGER.log(Level.SEVERE, "SdkClientException while validating data source : ", sdkClientException);
                    }
                }
            }
        }

        // Sources found again are bulk-set to ENABLED as their last collection status.
        JSONArray jsonArray = collectionConfigIds.optJSONArray(Boolean.TRUE.toString());
        if (jsonArray != null) {
            LOGGER.log(Level.SEVERE, "Updating valid datasource status for collectionConfigIds : {0}", new Object[]{jsonArray});
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), JSONUtil.toArray(jsonArray), 8);
            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[] { "LAST_COLLECTION_STATUS" }, new Object[] { LogCollectionStatus.ENABLED.getStatus() }, criteria);
        }

        // Missing sources are first passed to notifyCollectorDown and then bulk-set to
        // SOURCE_MISSING.
        jsonArray = collectionConfigIds.optJSONArray(Boolean.FALSE.toString());
        if (jsonArray != null) {
            LOGGER.log(Level.SEVERE, "Updating and notifying failed datasource status for collectionConfigIds : {0}", new Object[] { jsonArray });
            ImplProvider.getCloudSourcesAdapter().notifyCollectorDown(new JSONObject().put("collectionConfigIds", jsonArray));
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), JSONUtil.toArray(jsonArray), 8);
            ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[] { "LAST_COLLECTION_STATUS" }, new Object[] { LogCollectionStatus.SOURCE_MISSING.getStatus() }, criteria);
        }
    }

    /**
     * Enables or disables every matching collection one at a time. With a hostId, all of that
     * host's collections are selected and each row's format is looked up. Without one, all
     * collections of logFormat are selected and each row's host is looked up. A failure on one
     * collection is logged and does not stop the others.
     */
    private static void enableOrDisableDataSources(String hostId, LogFormats logFormat, Criteria additionalCriteria, Boolean disableAsynchronously, Boolean checkAndDisableHostDetailsTimeUpdateSchedule, boolean isEnableRequest) throws DataAccessException {
        LOGGER.log(Level.INFO, "Going to perform enable/disable operation on AWS datasources isEnableRequest: {0}", isEnableRequest);
        // The STATUS_CODE comparator switches between 0 and 1 with isEnableRequest, so enable and
        // disable requests select different sets of rows relative to DISABLED.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"), LogCollectionStatus.DISABLED.getStatus(), isEnableRequest ? 0 : 1);
        if (hostId == null) {
            criteria = criteria.and(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), logFormat.getFormatID(), 0));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, 0));
        }
        if (additionalCriteria != null) {
            criteria = criteria.and(additionalCriteria);
        }
        DataObject dataObject = LogCollectorHandler.getLogCollectionDO(criteria);
        Iterator<?> iterator = dataObject.getRows("ELAConfiguredLogCollection");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String collectionConfigId = row.get("COLLECTION_CONFIG_ID").toString();
            String rowHostId = hostId;
            LogFormats rowLogFormat = logFormat;
            if (hostId == null) {
                // The host is found through the format config row that this collection references.
                rowHostId = String.valueOf(dataObject.getValue("Hosts", "HOST_ID", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), row.get("FORMAT_CONFIG_ID"), 0)));
            } else {
                Long formatId = (Long) dataObject.getValue("ELAConfiguredLogFormats", "FORMAT_ID", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), row.get("FORMAT_CONFIG_ID"), 0));
                rowLogFormat = LogFormats.getFormat(formatId);
            }
            // As in validateDataSource, every row must carry SOURCE, REGION and DATASOURCE_TYPE; a
            // missing one throws outside the per-row try and ends the whole loop.
            String source = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "SOURCE").toString();
            String region = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "REGION").toString();
            String datasourceType = LogStoreUtil.getStoreConfigParam(dataObject, collectionConfigId, "DATASOURCE_TYPE").toString();
            try {
                // The row's DATASOURCE_TYPE is passed in the logMode position of the single-source
                // method.
                enableOrDisableDataSource(rowLogFormat, rowHostId, collectionConfigId, source, region, disableAsynchronously, checkAndDisableHostDetailsTimeUpdateSchedule, datasourceType, isEnableRequest);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while enabling or disabling the datasource: {0} of host id: {1} in region: {2} isEnableRequest: {3}", new Object[] { source, rowHostId, region, isEnableRequest });
                LOGGER.log(Level.SEVERE, "Exception : ", e);
            }
        }
    }

    /**
     * Bulk enable or disable for one host across all formats, with no extra criteria.
     */
    public static void enableOrDisableDataSources(String hostId, Boolean disableAsynchronously, Boolean checkAndDisableHostDetailsTimeUpdateSchedule, boolean isEnableRequest) throws DataAccessException {
        enableOrDisableDataSources(hostId, null, null, disableAsynchronously, checkAndDisableHostDetailsTimeUpdateSchedule, isEnableRequest);
    }

    /**
     * Bulk enable or disable for one format across all hosts, narrowed by additionalCriteria when
     * it is given. The asynchronous and schedule flags are left unset.
     */
    public static void enableOrDisableDataSources(LogFormats logFormat, Criteria additionalCriteria, boolean isEnableRequest) throws DataAccessException {
        enableOrDisableDataSources(null, logFormat, additionalCriteria, null, null, isEnableRequest);
    }

    /**
     * Runs the full listAllSqs lookup and returns the full queue URL whose last path segment
     * equals sqs, or null when none matches. All exceptions and status codes from listAllSqs
     * propagate.
     */
    public static String getQueueUrl(String sqs, String cloudAccountId, String accesskey, String secretkey, String trailARN, String s3region) throws Exception {
        JSONArray sqsList = AWSDataSourceHandler.listAllSqs(cloudAccountId, accesskey, secretkey, s3region, trailARN).getJSONArray("availableURLArray");
        for (int i = 0; i < sqsList.length(); i++) {
            // CLIENT_VALUE holds the HTML-encoded URL, so it is decoded back before it is split
            // and returned.
            String url = StringUtil.decodeHTML(sqsList.getJSONObject(i).getJSONObject("queueUrl").optString("CLIENT_VALUE"));
            String[] urlAr = url.split("/");
            // Retrieving actual queue name from the url
            if (urlAr[urlAr.length - 1].equals(sqs)) {
                return url;
            }
        }
        return null;
    }
}
