package com.calvodex.itsf.common.logcollection.aws.cloudtrail;

import com.amazonaws.services.cloudtrail.processinglibrary.exceptions.CallbackException;
import com.amazonaws.services.cloudtrail.processinglibrary.interfaces.EventsProcessor;
import com.amazonaws.services.cloudtrail.processinglibrary.model.CloudTrailEvent;

import java.util.List;

public interface AWSEventsProcessor extends EventsProcessor {

    /**
     * Method for processing the CloudTrail Logs.
     *
     * @param events cloudTrail events
     *
     * @throws CallbackException exception while processing the CloudTrail Logs.
     */
    public void process(List<CloudTrailEvent> events) throws CallbackException;

    /**
     * Takes a plain error message. CPLExceptionHandler calls it only for an invalid client token,
     * a missing SQS queue, or an SQS message parse failure.
     */
    public void handleException(final String errorMessage);
}
