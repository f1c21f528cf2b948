/*
 * Static helpers for AWS accounts. They parse ARNs and endpoint URLs by stripping known prefixes,
 * build bucket ARNs, ask S3 for a bucket's region, map region codes to fixed account ids, read
 * stored account rows, list SDK regions, mask access keys and build S3 clients. The partition
 * prefix (aws, aws-us-gov, aws-cn) is chosen either from the ARN's own prefix or by comparing a
 * region id with SDK Region constants. The S3 helpers apply an AWSProxySetup ClientConfiguration
 * only when it is non-null.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetBucketLocationRequest;
import com.amazonaws.services.s3.model.Region;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSAccountsUtil {

    private static final Logger LOGGER = Logger.getLogger(AWSAccountsUtil.class.getName());

    /**
     * Example: "arn:aws:sqs:us-east-1:111:q" with "sqs" becomes "us-east-1:111:q" once
     * "arn:aws:sqs:" is removed, and the first colon segment "us-east-1" is returned. If prefix
     * plus service is not present, nothing is removed and "arn" is returned.
     */
    public static String getRegionFromARN(String arn, String service) {
        String arn_prefix;
        if (arn.startsWith("arn:aws-us-gov:")) {
            arn_prefix = "arn:aws-us-gov:";
        } else if (arn.startsWith("arn:aws-cn:")) {
            arn_prefix = "arn:aws-cn:";
        } else {
            arn_prefix = "arn:aws:";
        }
        arn = arn.replace(arn_prefix + service + ":", "");
        String[] split = arn.split(":");
        return split[0];
    }

    /**
     * Returns "" for any service other than sqs, sns, cloudtrail or s3. Example:
     * "arn:aws:s3:::logs" with "s3" gives "logs", and a cloudtrail ARN also loses ":trail/".
     */
    public static String getNameFromARN(String arn, String service, String region, String accountID) {
        String arn_prefix;
        String name = "";
        // Here the partition comes from the region argument. If region or accountID do not match
        // the ARN, the prefix is not found and the whole ARN comes back unchanged.
        if (region.equalsIgnoreCase(Region.US_GovCloud.getFirstRegionId()) || region.equalsIgnoreCase(Region.US_Gov_East_1.getFirstRegionId())) {
            arn_prefix = "arn:aws-us-gov:";
        } else if (region.equalsIgnoreCase(Region.CN_Beijing.getFirstRegionId()) || region.equalsIgnoreCase(Region.CN_Northwest_1.getFirstRegionId())) {
            arn_prefix = "arn:aws-cn:";
        } else {
            arn_prefix = "arn:aws:";
        }
        if ("sqs".equalsIgnoreCase(service) || "sns".equalsIgnoreCase(service)) {
            name = arn.replace(arn_prefix + service + ":" + region + ":" + accountID + ":", "");
        } else if ("cloudtrail".equalsIgnoreCase(service)) {
            name = arn.replace(arn_prefix + service + ":" + region + ":" + accountID + ":trail/", "");
        } else if ("s3".equalsIgnoreCase(service)) {
            name = arn.replace(arn_prefix + service + ":::", "");
        }
        return name;
    }

    public static String getBucketLocation(String sourceBucket, boolean isGovCloud, boolean isChinaCloud, AWSCredentials awsCredentials, ClientConfiguration clientConfiguration) {
        // The client region only selects the partition's endpoint. GetBucketLocation then reports
        // the bucket's own region.
        String region = isGovCloud ? Region.US_GovCloud.getFirstRegionId()
                : isChinaCloud ? Region.CN_Beijing.getFirstRegionId()
                : Region.US_West_2.getFirstRegionId();
        AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
        if (clientConfiguration != null) {
            s3ClientBuilder.withClientConfiguration(clientConfiguration);
        }
        AmazonS3 s3client = s3ClientBuilder.build();
        String bucketLocation = s3client.getBucketLocation(new GetBucketLocationRequest(sourceBucket));
        // The client exists for this single call, so it is shut down at once to release its
        // resources.
        s3client.shutdown();
        // S3 reports the us-east-1 location as "US", so it is normalised to a region id that
        // callers can pass back to the SDK.
        if ("US".equals(bucketLocation)) {
            bucketLocation = "us-east-1";
        }
        return bucketLocation;
    }

    public static String getRegionFromURL(String url, String service) {
        url = url.replace("https://" + service + ".", "");
        String[] split = url.split("\\.");
        return split[0];
    }

    /**
     * Uses the same region-to-partition rule as getNameFromARN. Any region not in the gov or China
     * pairs gets the standard "arn:aws:" prefix.
     */
    public static String getBucketARN(String bucketName, String region) {
        if (region.equalsIgnoreCase(Region.US_GovCloud.getFirstRegionId()) || region.equalsIgnoreCase(Region.US_Gov_East_1.getFirstRegionId())) {
            return "arn:aws-us-gov:s3:::" + bucketName;
        } else if (region.equalsIgnoreCase(Region.CN_Beijing.getFirstRegionId()) || region.equalsIgnoreCase(Region.CN_Northwest_1.getFirstRegionId())) {
            return "arn:aws-cn:s3:::" + bucketName;
        }
        return "arn:aws:s3:::" + bucketName;
    }

    /**
     * Takes the region with getRegionFromARN from the "arn" field, chooses the partition from it,
     * and strips partition, accountId and ":user/" from the ARN. If that string is not present,
     * the full ARN is returned. Missing keys throw JSONException.
     */
    public static String getUserNameFromUserIdentity(JSONObject userIdentity) throws JSONException {
        String stringToBeRemoved;
        String region = AWSAccountsUtil.getRegionFromARN(userIdentity.get("arn").toString(), "iam");
        if (region.equalsIgnoreCase(Region.US_GovCloud.getFirstRegionId()) || region.equalsIgnoreCase(Region.US_Gov_East_1.getFirstRegionId())) {
            stringToBeRemoved = "arn:aws-us-gov:iam::" + userIdentity.get("accountId").toString() + ":user/";
        } else if (region.equalsIgnoreCase(Region.CN_Beijing.getFirstRegionId()) || region.equalsIgnoreCase(Region.CN_Northwest_1.getFirstRegionId())) {
            stringToBeRemoved = "arn:aws-cn:iam::" + userIdentity.get("accountId").toString() + ":user/";
        } else {
            stringToBeRemoved = "arn:aws:iam::" + userIdentity.get("accountId").toString() + ":user/";
        }
        return userIdentity.get("arn").toString().replace(stringToBeRemoved, "");
    }

    /**
     * Maps a region code to a fixed 12-digit id string. Unlisted regions return "", and a null
     * region throws, because switch on a String dereferences it.
     */
    public static String getLoadBalancerAccounts(String region) {
        String accid = "";
        switch (region) {
            case "us-east-1":
                accid = "127311923021";
                break;
            case "us-east-2":
                accid = "033677994240";
                break;
            case "us-west-1":
                accid = "027434742980";
                break;
            case "us-west-2":
                accid = "797873946194";
                break;
            case "af-south-1":
                accid = "098369216593";
                break;
            case "ca-central-1":
                accid = "985666609251";
                break;
            case "eu-west-1":
                accid = "156460612806";
                break;
            case "eu-central-1":
                accid = "054676820928";
                break;
            case "eu-west-2":
                accid = "652711504416";
                break;
            case "eu-west-3":
                accid = "009996457667";
                break;
            case "eu-north-1":
                accid = "897822967062";
                break;
            case "ap-east-1":
                accid = "754344448648";
                break;
            case "ap-northeast-1":
                accid = "582318560864";
                break;
            case "ap-northeast-2":
                accid = "600734575887";
                break;
            case "ap-northeast-3":
                accid = "383597477331";
                break;
            case "ap-southeast-1":
                accid = "114774131450";
                break;
            case "ap-southeast-2":
                accid = "783225319266";
                break;
            case "ap-south-1":
                accid = "718504428378";
                break;
            case "me-south-1":
                accid = "076674570225";
                break;
            case "sa-east-1":
                accid = "507241528517";
                break;
            case "us-gov-west-1":
                accid = "048591011584";
                break;
            case "us-gov-east-1":
                accid = "190560391635";
                break;
            case "cn-north-1":
                accid = "638102146993";
                break;
            case "cn-northwest-1":
                accid = "037604701340";
                break;
            default:
                break;
        }
        return accid;
    }

    public static String getAWSAccountUid(String cloudAccountId) throws DataAccessException {
        String awsAccountUid = null;
        // Looks up ITSAWSAccounts rows by CLOUD_ACCOUNT_UID. The first row's UID is returned, or
        // null when none match.
        Criteria criteria = new Criteria(Column.getColumn("ITSAWSAccounts", "CLOUD_ACCOUNT_UID"), cloudAccountId, 0);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSAWSAccounts", criteria);
        if (!dataObject.isEmpty()) {
            awsAccountUid = dataObject.getFirstRow("ITSAWSAccounts").get("UID").toString();
        }
        return awsAccountUid;
    }

    public static JSONArray getAWSRegions() throws JSONException {
        JSONArray regions = new JSONArray();
        // Produces one entry per SDK Regions constant: CLIENT_VALUE is the enum name and
        // SERVER_VALUE is the string form of the matching Region object.
        for (Regions region : Regions.values()) {
            JSONObject regionObject = new JSONObject();
            regionObject.put("CLIENT_VALUE", region.name());
            regionObject.put("SERVER_VALUE", com.amazonaws.regions.Region.getRegion(region).toString());
            regions.put(regionObject);
        }
        return regions;
    }

    public static String getMaskedAWSAccessKey(String cloudAccountId) throws Exception {
        AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
        // The stored client key comes from AWSCredentialsManager and is passed with 3 to
        // StringUtil.maskString. Failures in the credential lookup propagate to the caller.
        return StringUtil.maskString(awsCredentialsManager.getCredentials().getClientKey(), 3);
    }
    
    public static AmazonS3 getAWSClient(String accessKey, String secretKey, String bucketRegion) {
        // A new AWSProxySetup is made per call, so its timeouts are resolved from properties
        // afresh each time.
        AWSProxySetup proxyObj = new AWSProxySetup();
        ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();
        AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
        AmazonS3ClientBuilder s3ClientBuilder ;
        // A null or empty bucketRegion falls back to Regions.DEFAULT_REGION.
        if (bucketRegion != null && !bucketRegion.isEmpty()) {
            s3ClientBuilder = AmazonS3ClientBuilder.standard().withRegion(bucketRegion).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
        } else {
            s3ClientBuilder = AmazonS3ClientBuilder.standard().withRegion(Regions.DEFAULT_REGION).withCredentials(new AWSStaticCredentialsProvider(awsCredentials));
        }
        if (clientConfiguration != null) {
            s3ClientBuilder.withClientConfiguration(clientConfiguration);
        }
        // Unlike getBucketLocation, the client is returned open, so the caller owns it and its
        // shutdown.
        return s3ClientBuilder.build();
    }

}
