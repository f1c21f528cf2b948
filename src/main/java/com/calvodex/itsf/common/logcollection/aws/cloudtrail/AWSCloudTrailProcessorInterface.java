/*
 * Contract for running CloudTrail processing from an SQS client, event callback and checkpoint
 * time, and for removing an account's executor, optionally forced.
 */
package com.calvodex.itsf.common.logcollection.aws.cloudtrail;

import com.amazonaws.services.cloudtrail.processinglibrary.configuration.ClientConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;

public interface AWSCloudTrailProcessorInterface {
    public void processCloudTrail(AWSEventsProcessor eventsProcessor, ClientConfiguration clientConfiguration, AmazonSQS sqs, long checkpoint_time) throws Exception;
    public boolean removeExecutor(Long accountId, boolean force) throws Exception;
}
