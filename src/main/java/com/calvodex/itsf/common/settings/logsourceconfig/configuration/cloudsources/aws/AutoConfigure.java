/*
 * Sets up an AWS account so that CloudTrail logs land in an S3 bucket and, in "sqs" log mode, also
 * flow through an SNS topic into an SQS queue. The constructor fixes region, credentials and the
 * bucket name, then init() runs the steps in order: bucket and bucket policy, then the topic and
 * the queue subscribed to it, then the trail and its logging. Steps share state through fields
 * such as status, returnMessage, topicArn, queueURL and trailARN. A failed AWS call goes through
 * handleAuthorizationError, which builds a message, removes the resources made so far by level,
 * and marks status false.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazonaws.auth.policy.actions.SNSActions;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.cloudtrail.AWSCloudTrailClientBuilder;
import com.amazonaws.services.cloudtrail.model.AWSCloudTrailException;
import com.amazonaws.services.cloudtrail.model.CreateTrailRequest;
import com.amazonaws.services.cloudtrail.model.CreateTrailResult;
import com.amazonaws.services.cloudtrail.model.DeleteTrailRequest;
import com.amazonaws.services.cloudtrail.model.StartLoggingRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetBucketPolicyRequest;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.AmazonSNSException;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.SetTopicAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.AmazonSQSException;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoConfigure {

	private static final Logger LOGGER = Logger.getLogger(AutoConfigure.class.getName());
	private static final String S3_POLICY_FOR_CLOUD_TRAIL = "S3Policy";
	private static final String SNS_POLICY_FOR_CLOUD_TRAIL = "SNSPolicy";
	private static final String SQS_POLICY_FOR_CLOUD_TRAIL = "SQSPolicy";
	private static final String SNS_TOPIC_NAME = "cloudtrailtopic";
	private static final String TRAIL_NAME = "cloudtrail";
	private static final String QUEUE_NAME = "cloudtrailqueue";
	private static final String PREFIX = "logs";
	/**
	 * Cleanup levels passed to cleanUp. Each level removes what the lower levels remove plus one
	 * more resource: 1 is the bucket, 2 adds the topic, 3 adds the queue, 4 adds the trail.
	 */
	private static final int CLEANUP_S3 = 1;
	private static final int CLEANUP_S3_SNS = 2;
	private static final int CLEANUP_S3_SNS_SQS = 3;
	private static final int CLEANUP_S3_SNS_SQS_TRAIL = 4;
	
	private final String region;
	/**
	 * Starts true. createErrorResponse sets it false. init reads it both to decide whether to go
	 * on past the bucket step and to shape its result.
	 */
	private boolean status = true;
	private String bucketName;
	private String logMode;
	private String accountId;
	private String trailARN;
	private String queueURL = null;
	/**
	 * Set by createSNSTopicAndSetPermissions. The SQS policy and the trail's SNS setting read it
	 * afterwards, so it stays null when logMode is not "sqs".
	 */
	private String topicArn = null;
	private String returnMessage;

	private AWSCredentials awsCred;
	private AmazonS3 s3client = null;
	private AmazonSNS amazonSNS = null;
	private AWSProxySetup proxyObj = new AWSProxySetup();
	/**
	 * Proxy-derived client settings, applied to every client builder below only when not null.
	 */
	private ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

	private ADSResourceBundle i18n;

	public AutoConfigure(String region, String accessKey, String secretKey, String hostId, String trailARN,
			String accountID, String logMode) throws Exception {
		this.region = region;
		this.accountId = accountID;
		// Explicit keys are used only when both are given. Otherwise the credentials are looked up
		// through the manager for hostId.
		if (accessKey != null && secretKey != null) {
			awsCred = new BasicAWSCredentials(accessKey, secretKey);
		} else {
			AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(hostId);
			awsCred = awsCredentialsManager.getAWSCredentials();
		}
		// The bucket name depends only on account and region, e.g. account "123456789012" in
		// "us-east-1" gives "123456789012-cloudtraillogs-us-east-1", so repeated runs target the
		// same bucket.
		this.bucketName = accountId + "-cloudtraillogs-" + region;
		this.trailARN = trailARN;
		this.logMode = logMode;
		this.i18n = I18N.getInstance().getBundle();
	}

	/**
	 * Returns {status, ErrorMessage} once a step has recorded an error. Otherwise it returns
	 * status with trailARN, queueURL and bucketName. A BaseStatusCode thrown during the
	 * subscription check passes straight out of here.
	 */
	public JSONObject init() throws Exception {

		createBucketAndSetPermissions();
		if (this.status == true) {
			// The topic and queue are built only in "sqs" mode, matched case-insensitively. In any
			// other mode topicArn stays null and the trail is created without SNS.
			if ("sqs".equalsIgnoreCase(logMode)) {
				createSNSTopicAndSetPermissions();
			}
			createCloudTrailAndEnableLogging(topicArn);
		}

		JSONObject returnObject = new JSONObject();
		returnObject.put("status", this.status);
		if (this.status == false) {
			returnObject.put("ErrorMessage", this.returnMessage);
			return returnObject;
		}
		// org.json's put drops a key whose value is null, so queueURL is absent from the result
		// outside "sqs" mode.
		returnObject.put("trailARN", trailARN);
		returnObject.put("queueURL", queueURL);
		returnObject.put("bucketName", bucketName);

		return returnObject;
	}

	private void createBucketAndSetPermissions() throws JSONException {
		try {
			AmazonS3ClientBuilder clientBuilder = AmazonS3ClientBuilder.standard().withRegion(region)
					.withCredentials(new AWSStaticCredentialsProvider(awsCred));
			if (clientConfiguration != null) {
				clientBuilder.withClientConfiguration(clientConfiguration);
			}
			s3client = clientBuilder.build();
			// Creates the bucket only when it does not exist, then pauses 10 seconds before the
			// policy is set on it.
			if (!s3client.doesBucketExistV2(this.bucketName)) {
				s3client.createBucket(new CreateBucketRequest(this.bucketName));
				Thread.sleep(10000);
			}
		} catch (AmazonS3Exception e) {
			// "BucketAlreadyOwnedByYou" counts as success and falls through to setting the policy.
			// Any other S3 error is reported and the method stops before the policy step.
			if (!"BucketAlreadyOwnedByYou".equalsIgnoreCase(e.getErrorCode())) {
				handleAuthorizationError(e,
						i18n.getString("its.cs.auto.configuration.error.s3bucket.create.to"),
						i18n.getString("its.cs.auto.configuration.error.s3bucket.default"), -1);
				return;
			}
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, "Error while creating bucket", e);
			createErrorResponse(i18n.getString("its.cs.auto.configuration.error.s3bucket.default") + e.getMessage());
			return;
		}

		// The policy lets the CloudTrail service read the bucket ACL and write objects under the
		// "logs" prefix for this account.
		String bucketPolicyText = getPolicyText(S3_POLICY_FOR_CLOUD_TRAIL, this.bucketName);
		try {
			SetBucketPolicyRequest bucketPolicyRequest = new SetBucketPolicyRequest(bucketName, bucketPolicyText);
			s3client.setBucketPolicy(bucketPolicyRequest);
		} catch (AmazonS3Exception e) {
			// A failure here comes after the bucket may have been created, so cleanup level 1
			// removes the bucket again.
			handleAuthorizationError(e, i18n.getString("its.cs.auto.configuration.error.s3bucket.create.for")
					+ this.bucketName,
					i18n.getString("its.cs.auto.configuration.error.s3bucket.policy"), CLEANUP_S3);
		}
	}

	/**
	 * Creates the topic, stores its ARN, attaches a policy to it and then hands over to the queue
	 * step. Returning early on a failure skips the queue entirely.
	 */
	private void createSNSTopicAndSetPermissions() throws JSONException, BaseStatusCode {

		CreateTopicResult createTopicResult;
		try {
			AmazonSNSClientBuilder clientBuilder = AmazonSNSClientBuilder.standard().withRegion(region)
					.withCredentials(new AWSStaticCredentialsProvider(awsCred));
			if (clientConfiguration != null) {
				clientBuilder.withClientConfiguration(clientConfiguration);
			}
			amazonSNS = clientBuilder.build();
			// Create SNS Topic
			CreateTopicRequest createTopicRequest = new CreateTopicRequest(SNS_TOPIC_NAME);
			createTopicResult = amazonSNS.createTopic(createTopicRequest);
		} catch (AmazonSNSException e) {
			// A failure to create the topic still removes the bucket, using level 1.
			handleAuthorizationError(e, i18n.getString("its.cs.auto.configuration.error.snstopic.create"),
					i18n.getString("its.cs.auto.configuration.error.snstopic.default"), CLEANUP_S3);
			return;
		}

		// Get SNS Topic ARN
		this.topicArn = createTopicResult.getTopicArn();

		try {
			// Set permissions for SNS Topic
			SetTopicAttributesRequest setTopicAttributesRequest = new SetTopicAttributesRequest(topicArn, "Policy",
					getPolicyText(SNS_POLICY_FOR_CLOUD_TRAIL, this.topicArn));
			amazonSNS.setTopicAttributes(setTopicAttributesRequest);
		} catch (AmazonSNSException e) {
			handleAuthorizationError(e,
					i18n.getString("its.cs.auto.configuration.error.snstopic.attributes") + SNS_TOPIC_NAME,
					i18n.getString("its.cs.auto.configuration.error.snstopic.attributes.default") + SNS_TOPIC_NAME,
					CLEANUP_S3_SNS);
			return;
		}

		createSQSandSubscribeToTopic();
	}

	/**
	 * Creates the queue, gives it a policy that accepts messages only from the topic, and
	 * subscribes it to the topic. It then checks that raw message delivery is off. This must run
	 * after topicArn is set, because both the policy and the subscription read it.
	 */
	private void createSQSandSubscribeToTopic() throws JSONException, BaseStatusCode {

		AmazonSQSClientBuilder amazonSQSBuilder = AmazonSQSClientBuilder.standard().withRegion(this.region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCred));
		if (clientConfiguration != null) {
			amazonSQSBuilder.withClientConfiguration(clientConfiguration);
		}
		AmazonSQS amazonSQS = amazonSQSBuilder.build();

		try {
			// Create SQS Queue
			final CreateQueueRequest createQueueRequest = new CreateQueueRequest().withQueueName(QUEUE_NAME);
			// Keeps the URL in the field, since the later attribute calls and init's result both
			// use it.
			this.queueURL = amazonSQS.createQueue(createQueueRequest).getQueueUrl();
			LOGGER.log(Level.INFO, "SQS Queue URL : {0}", this.queueURL);
		} catch (AmazonSQSException e) {
			handleAuthorizationError(e, i18n.getString("its.cs.auto.configuration.error.sqsqueue.create"),
					i18n.getString("its.cs.auto.configuration.error.sqsqueue.default"), CLEANUP_S3_SNS);
			return;
		}

		try {
			// Get SQS Queue ARN
			GetQueueAttributesRequest getQueueAttributesRequest = new GetQueueAttributesRequest().withQueueUrl(queueURL)
					.withAttributeNames("QueueArn");

			GetQueueAttributesResult queueAttributes = amazonSQS.getQueueAttributes(getQueueAttributesRequest);
			// The policy and the subscription need the ARN rather than the URL, so it is read back
			// from the queue attributes.
			String queueArn = queueAttributes.getAttributes().get("QueueArn");
			LOGGER.log(Level.INFO, "SQS Queue ARN : {0}", queueArn);

			Map<String, String> attributes = new HashMap<>();
			// Set permissions for SQS Queue
			attributes.put("Policy", getPolicyText(SQS_POLICY_FOR_CLOUD_TRAIL, queueArn));
			SetQueueAttributesRequest setQueueAttributesRequest = new SetQueueAttributesRequest().withQueueUrl(queueURL)
					.withAttributes(attributes);
			amazonSQS.setQueueAttributes(setQueueAttributesRequest);

			// Subscribe SQS queue to SNS Topic
			SubscribeResult subscribeResult = amazonSNS.subscribe(this.topicArn, "sqs", queueArn);
			String subscriptionARN = subscribeResult.getSubscriptionArn();
			GetSubscriptionAttributesResult getSubscriptionAttributesResult = amazonSNS
					.getSubscriptionAttributes(new GetSubscriptionAttributesRequest(subscriptionARN));
			boolean isRawMessageDeliveryEnabled = Boolean
					.parseBoolean(getSubscriptionAttributesResult.getAttributes().get("RawMessageDelivery"));
			// With raw message delivery enabled the code throws a status code. That exception is
			// not an AmazonServiceException, so the catch below skips it and no cleanup runs.
			if (isRawMessageDeliveryEnabled) {
				throw BaseStatusCode.getBaseStatusCode(1030046);
			}
		} catch (AmazonServiceException e) {
			handleAuthorizationError(e, i18n.getString("its.cs.auto.configuration.error.sqsqueue.subscribe"),
					i18n.getString("its.cs.auto.configuration.error.sqsqueue.subscribe.default") + QUEUE_NAME
							+ " to the SNS topic," + SNS_TOPIC_NAME,
					CLEANUP_S3_SNS_SQS);
		}
	}

	/**
	 * Creates a multi-region trail named "cloudtrail" that writes to the bucket under the "logs"
	 * prefix. The SNS topic is attached only when topicArn is not null. After that it starts
	 * logging and sets status back to true.
	 */
	private void createCloudTrailAndEnableLogging(final String topicArn) throws JSONException {

		AWSCloudTrailClientBuilder awsCloudTrailBuilder =  AWSCloudTrailClientBuilder.standard().withRegion(this.region).withCredentials(new AWSStaticCredentialsProvider(this.awsCred));
		if ((proxyObj.awsProxySettings() != null)) awsCloudTrailBuilder.withClientConfiguration(proxyObj.awsProxySettings());

		AWSCloudTrail cloudTrailClient = (AWSCloudTrail) awsCloudTrailBuilder.build();

		final CreateTrailRequest createTrailRequest = new CreateTrailRequest();
		createTrailRequest.setName(TRAIL_NAME);
		createTrailRequest.setIsMultiRegionTrail(Boolean.TRUE);
		createTrailRequest.setS3BucketName(this.bucketName);
		if (topicArn != null)
			createTrailRequest.setSnsTopicName(topicArn);
		
		createTrailRequest.setS3KeyPrefix(PREFIX);

		try {
			final CreateTrailResult trail = cloudTrailClient.createTrail(createTrailRequest);
			this.trailARN = trail.getTrailARN();
		} catch (AWSCloudTrailException e) {
			// An existing trail is accepted: trailARN is rebuilt from the service name, trail
			// name, region and account instead of being read from a create result.
			if (!"TrailAlreadyExistsException".equalsIgnoreCase(e.getErrorCode())) {
				handleAuthorizationError(e, i18n.getString("its.cs.auto.configuration.error.cloudtrail.create"),
						i18n.getString("its.cs.auto.configuration.error.cloudtrail.default"), CLEANUP_S3_SNS_SQS);
				return;
			}
			this.trailARN = AWSAccountsUtil.getNameFromARN("cloudtrail", TRAIL_NAME, region,
					accountId);
		}

		try {
			final StartLoggingRequest startLoggingRequest = new StartLoggingRequest().withName(TRAIL_NAME);
			// Logging is started in both cases, whether the trail is new or already existed.
			cloudTrailClient.startLogging(startLoggingRequest);

		} catch (AWSCloudTrailException e) {
			// A failure here happens after the trail is in place, so level 4 removes the trail
			// along with everything before it.
			handleAuthorizationError(e,
					i18n.getString("its.cs.auto.configuration.error.cloudtrail.logging") + TRAIL_NAME,
					i18n.getString("its.cs.auto.configuration.error.cloudtrail.logging.default") + TRAIL_NAME
							+ i18n.getString("its.cs.auto.configuration.helpdoc.cloudtrail"),
					CLEANUP_S3_SNS_SQS_TRAIL);

			return;
		}

		this.status = true;
	}

	private void createErrorResponse(String errorMessage) {
		this.status = false;
		this.returnMessage = errorMessage;
	}

	/**
	 * Builds the resource policy JSON for the given kind. resourceName is a bucket name for S3 and
	 * an ARN for SNS and SQS. An unknown kind returns null.
	 */
	private String getPolicyText(String policyFor, String resourceName) {

		switch (policyFor) {
			case S3_POLICY_FOR_CLOUD_TRAIL:
				List<Action> s3Actions = new ArrayList<>();
				s3Actions.add(S3Actions.GetBucketAcl);
				Principal principal = new Principal("Service", "cloudtrail.amazonaws.com");
				// The first statement grants the CloudTrail service GetBucketAcl on the bucket
				// itself.
				Resource resource = new Resource(AWSAccountsUtil.getBucketARN(resourceName, this.region));
				List<Resource> resourceList = new ArrayList<>();
				resourceList.add(resource);
				Statement s3statement = new Statement(Statement.Effect.Allow);
				s3statement.setActions(s3Actions);
				s3statement.setPrincipals(principal);
				s3statement.setResources(resourceList);
				List<Statement> statementList = new ArrayList<>();
				statementList.add(s3statement);
	
				s3Actions = new ArrayList<>();
				s3Actions.add(S3Actions.PutObject);
				resource = new Resource(AWSAccountsUtil.getBucketARN(resourceName, this.region)
						+ "/" + PREFIX + "/AWSLogs/" + this.accountId + "/*");
				resourceList = new ArrayList<>();
				resourceList.add(resource);
				Condition condition = new StringCondition(StringCondition.StringComparisonType.StringEquals, "s3:x-amz-acl",
						"bucket-owner-full-control");
				List<Condition> conditionList = new ArrayList<>();
				conditionList.add(condition);
				s3statement = new Statement(Statement.Effect.Allow);
				s3statement.setActions(s3Actions);
				s3statement.setPrincipals(principal);
				s3statement.setResources(resourceList);
				s3statement.setConditions(conditionList);
				statementList.add(s3statement);
				Policy pol = new Policy();
				pol.setStatements(statementList);
				return pol.toJson();
			case SNS_POLICY_FOR_CLOUD_TRAIL:
				List<Action> snsActions = new ArrayList<>();
				snsActions.add(SNSActions.Publish);
				principal = new Principal("Service", "cloudtrail.amazonaws.com");
				// The first statement lets the CloudTrail service publish to the topic.
				resource = new Resource(resourceName);
				resourceList = new ArrayList<>();
				resourceList.add(resource);
				Statement snsStatement = new Statement(Statement.Effect.Allow);
				snsStatement.setActions(snsActions);
				snsStatement.setPrincipals(principal);
				snsStatement.setResources(resourceList);
				statementList = new ArrayList<>();
				statementList.add(snsStatement);
	
				snsActions = new ArrayList<>();
				snsActions.add(SNSActions.GetTopicAttributes);
				snsActions.add(SNSActions.SetTopicAttributes);
				snsActions.add(SNSActions.AddPermission);
				snsActions.add(SNSActions.RemovePermission);
				snsActions.add(SNSActions.DeleteTopic);
				snsActions.add(SNSActions.Subscribe);
				snsActions.add(SNSActions.ListSubscriptionsByTopic);
				snsActions.add(SNSActions.Publish);
				// The second statement allows all principals the listed topic actions, but only
				// when AWS:SourceOwner equals this account id.
				condition = new StringCondition(StringCondition.StringComparisonType.StringEquals, "AWS:SourceOwner", this.accountId);
				conditionList = new ArrayList<>();
				conditionList.add(condition);
				snsStatement = new Statement(Statement.Effect.Allow);
				snsStatement.setActions(snsActions);
				snsStatement.setPrincipals(Principal.AllUsers);
				snsStatement.setResources(resourceList);
				snsStatement.setConditions(conditionList);
				statementList.add(snsStatement);
				Policy pol1 = new Policy();
				pol1.setStatements(statementList);
				return pol1.toJson();
	
			case SQS_POLICY_FOR_CLOUD_TRAIL:
				List<Action> sqsActions = new ArrayList<>();
				sqsActions.add(SQSActions.SendMessage);
				Principal sQSPrincipal = Principal.AllUsers;
				Resource sQSResource = new Resource(resourceName);
				List<Resource> listSQSResources = new ArrayList<>();
				listSQSResources.add(sQSResource);
				// The condition uses the topicArn field, not resourceName, so only messages sent
				// from that topic match.
				ArnCondition snsCondition = new ArnCondition(ArnCondition.ArnComparisonType.ArnEquals, "aws:SourceArn",
						topicArn);
				List<Condition> conditionSQSList = new ArrayList<>();
				conditionSQSList.add(snsCondition);
				statementList = new ArrayList<>();
				Statement sqsStatement = new Statement(Statement.Effect.Allow);
				sqsStatement.setActions(sqsActions);
				sqsStatement.setPrincipals(sQSPrincipal);
				sqsStatement.setResources(listSQSResources);
				sqsStatement.setConditions(conditionSQSList);
				statementList.add(sqsStatement);
				Policy pol2 = new Policy();
				pol2.setStatements(statementList);
				return pol2.toJson();
			default:
				return null;
			
			}

	}

	/**
	 * Removes resources in the order bucket, topic, queue, trail, and stops after the step whose
	 * level equals state. The result holds "status" and, on failure, "message" with
	 * newline-prefixed lines naming what could not be deleted.
	 */
	private JSONObject cleanUp(int state) throws JSONException {
		JSONObject returnObject = new JSONObject();
		String errorMessage = "";

		AmazonS3ClientBuilder amazonS3Builder = AmazonS3ClientBuilder.standard().withRegion(this.region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCred));
		if (clientConfiguration != null) {
			amazonS3Builder.withClientConfiguration(clientConfiguration);
		}
		AmazonS3 s3client = amazonS3Builder.build();

		// Deleting Bucket
		try {
			// Only the objects returned by a single listObjects call are deleted before the bucket
			// itself.
			ObjectListing objects = s3client.listObjects(this.bucketName);
			for (S3ObjectSummary objectSummary : objects.getObjectSummaries()) {
				s3client.deleteObject(this.bucketName, objectSummary.getKey());
			}
			s3client.deleteBucket(this.bucketName);
		} catch (AmazonS3Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in AutoConfigure cleanup process", e);
			returnObject.put("status", false);
			errorMessage = "\n" + i18n.getString("its.cs.auto.configuration.error.s3bucket.delete") + " "
					+ this.bucketName;
			// When the failing step is the last one for this level, the error message is returned
			// right away. At higher levels the message is kept and the later deletions still run.
			if (state == CLEANUP_S3) {
				returnObject.put("message", errorMessage);
				return returnObject;
			}
		}

		if (state == CLEANUP_S3) {
			returnObject.put("status", true);
			return returnObject;
		}

		AmazonSNSClientBuilder amazonSNSBuilder = AmazonSNSClientBuilder.standard().withRegion(this.region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCred));
		if (clientConfiguration != null) {
			amazonSNSBuilder.withClientConfiguration(clientConfiguration);
		}
		AmazonSNS amazonSNS = amazonSNSBuilder.build();

		// Deleting Topic
		try {
			// Deletes by topicArn, so it relies on the ARN stored during the topic step.
			amazonSNS.deleteTopic(this.topicArn);
		} catch (AmazonSNSException e) {
			LOGGER.log(Level.SEVERE, "Exception in AutoConfigure cleanup process", e);
			returnObject.put("status", false);
			errorMessage = errorMessage + "\n" + i18n.getString("its.cs.auto.configuration.error.snstopic.delete")
					+ " " + SNS_TOPIC_NAME;
			if (state == CLEANUP_S3_SNS) {
				returnObject.put("message", errorMessage);
				return returnObject;
			}
		}

		if (state == CLEANUP_S3_SNS) {
			returnObject.put("status", true);
			return returnObject;
		}

		AmazonSQSClientBuilder amazonSQSBuilder = AmazonSQSClientBuilder.standard().withRegion(this.region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCred));
		if (clientConfiguration != null) {
			amazonSQSBuilder.withClientConfiguration(clientConfiguration);
		}
		AmazonSQS amazonSQS = amazonSQSBuilder.build();

		// Deleting Queue
		try {
			// The queue is addressed by QUEUE_NAME here rather than by the stored queueURL.
			amazonSQS.deleteQueue(QUEUE_NAME);
		} catch (AmazonSQSException e) {
			LOGGER.log(Level.SEVERE, "Exception in AutoConfigure cleanup process", e);
			returnObject.put("status", false);
			errorMessage = errorMessage + "\n" + i18n.getString("its.cs.auto.configuration.error.sqsqueue.delete")
					+ " " + QUEUE_NAME;
			if (state == CLEANUP_S3_SNS_SQS) {
				returnObject.put("message", errorMessage);
				return returnObject;
			}
		}

		if (state == CLEANUP_S3_SNS_SQS) {
			returnObject.put("status", true);
			return returnObject;
		}

		AWSCloudTrailClientBuilder awsCloudTrailBuilder = AWSCloudTrailClientBuilder.standard().withRegion(this.region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCred));
		if (clientConfiguration != null) {
			awsCloudTrailBuilder.withClientConfiguration(clientConfiguration);
		}
		AWSCloudTrail cloudTrailClient = awsCloudTrailBuilder.build();

		try {
			// The trail is the last step at every level, so this failure always returns its
			// accumulated message.
			cloudTrailClient.deleteTrail(new DeleteTrailRequest().withName(TRAIL_NAME));
		} catch (AWSCloudTrailException e) {
			LOGGER.log(Level.SEVERE, "Exception in AutoConfigure cleanup process", e);
			returnObject.put("status", false);
			errorMessage = errorMessage + "\n" + i18n.getString("its.cs.auto.configuration.error.cloudtrail.delete")
					+ " " + TRAIL_NAME;
			returnObject.put("message", errorMessage);

			return returnObject;
		}
		returnObject.put("status", true);
		return returnObject;
	}

	/**
	 * Uses customAuthorizationMessage with the grant-access hint when the code is
	 * "AuthorizationError" or "AccessDeniedException". For any other code it uses defaultMessage
	 * followed by the error code. Then it runs cleanup when cleanUpType is not null and records
	 * the error through createErrorResponse.
	 */
	private void handleAuthorizationError(AmazonServiceException ase, String customAuthorizationMessage,
			String defaultMessage, Integer cleanUpType) throws JSONException {
		LOGGER.log(Level.SEVERE, "Error while Auto Configuring AWS by using sqs", ase);
		String message;
		if ("AuthorizationError".equalsIgnoreCase(ase.getErrorCode())
				|| "AccessDeniedException".equalsIgnoreCase(ase.getErrorCode())) {
			message = "\n" + i18n.getString("its.cs.auto.configuration.error.access") + customAuthorizationMessage
					+ ". " + i18n.getString("its.cs.auto.configuration.grant.access");
		} else {
			message = defaultMessage + " " + ase.getErrorCode();
		}

		if (cleanUpType != null) {
			JSONObject cleanUpResult = cleanUp(cleanUpType);
			// Cleanup errors are appended after the main message, so the caller sees both.
			if (!cleanUpResult.getBoolean("status"))
				message = message + cleanUpResult.getString("message");
		}

		createErrorResponse(message);

	}

}
