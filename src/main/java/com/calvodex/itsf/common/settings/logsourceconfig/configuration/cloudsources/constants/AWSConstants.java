/*
 * Constants for AWS ARNs: partition prefixes that end in a colon so a service name can follow, as
 * in arn:aws: plus sqs giving arn:aws:sqs, along with short service names, labels for three
 * load-balancer kinds and the name prefixes app. and net. used for two of them.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.constants;

/**
 * Holds the AWS ARN prefixes of various regions and the supported services.
 */
public class AWSConstants {

    public static final String ARN_PREFIX_GOVCLOUD = "arn:aws-us-gov:";
    public static final String ARN_PREFIX_CHINA_BEIJING = "arn:aws-cn:";
    public static final String ARN_PREFIX_OTHER = "arn:aws:";

    public static final String SQS_SERVICE = "sqs";
    public static final String SNS_SERVICE = "sns";
    public static final String S3_SERVICE = "s3";
    public static final String CLOUDTRAIL_SERVICE = "cloudtrail";
    public static final String ELB_SERVICE = "elb";
    public static final String ALB_SERVICE = "alb";
    public static final String NLB_SERVICE = "nlb";

    public static final String ELB_CLASSIC="aws elb";
    public static final String ELB_APPLICATION="aws alb";
    public static final String ELB_NETWORK="aws nlb";

    public static final String ALB_PREFIX="app.";
    public static final String NLB_PREFIX="net.";

}
