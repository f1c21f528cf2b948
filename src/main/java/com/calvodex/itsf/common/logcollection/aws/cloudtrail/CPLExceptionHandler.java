/*
 * Error callback for the CloudTrail processing library that logs every failure with its progress
 * state and information. When an AWSEventsProcessor was supplied, only certain failures are also
 * reported to it: SQS errors for an invalid client token or a missing queue, and messages about a
 * failed SQS message parse. With the no-argument constructor nothing is forwarded and failures are
 * only logged.
 */
package com.calvodex.itsf.common.logcollection.aws.cloudtrail;

import com.amazonaws.services.cloudtrail.processinglibrary.exceptions.ProcessingLibraryException;
import com.amazonaws.services.cloudtrail.processinglibrary.interfaces.ExceptionHandler;
import com.amazonaws.services.cloudtrail.processinglibrary.progress.ProgressInfo;
import com.amazonaws.services.cloudtrail.processinglibrary.progress.ProgressState;
import com.amazonaws.services.cloudtrail.processinglibrary.progress.ProgressStatus;
import com.amazonaws.services.sqs.model.AmazonSQSException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CPLExceptionHandler implements ExceptionHandler {
    private static final Logger LOGGER = Logger.getLogger(CPLExceptionHandler.class.getName());
    /**
     * Stays null with the no-argument constructor, which turns off forwarding.
     */
    private AWSEventsProcessor awsEventsProcessor = null;

    public CPLExceptionHandler() {
    }

    public CPLExceptionHandler(AWSEventsProcessor awsEventsProcessor) {
        this.awsEventsProcessor = awsEventsProcessor;
    }

    @Override
    public void handleException(ProcessingLibraryException processingLibraryException) {
        ProgressStatus progressStatus = processingLibraryException.getStatus();
        ProgressState progressState = progressStatus.getProgressState();
        ProgressInfo progressInfo = progressStatus.getProgressInfo();
        LOGGER.log(Level.SEVERE, String.format("CPL Exception. Progress State: %s. Progress Information: %s.", progressState, progressInfo), processingLibraryException);

        if (awsEventsProcessor != null) {
            if (processingLibraryException.getCause() instanceof AmazonSQSException) {
                AmazonSQSException ex = (AmazonSQSException) processingLibraryException.getCause();
                // The token code is matched case-sensitively and the queue code
                // case-insensitively. The SQS error message is forwarded, not the wrapping
                // exception's message, and other SQS error codes are only logged.
                if ("InvalidClientTokenId".equals(ex.getErrorCode()) || "AWS.SimpleQueueService.NonExistentQueue".equalsIgnoreCase(ex.getErrorCode())) {
                    awsEventsProcessor.handleException(ex.getErrorMessage());
                }
            } else if (processingLibraryException.getMessage().toLowerCase().contains("failed to parse sqs message")) {
                awsEventsProcessor.handleException(processingLibraryException.getMessage());
            }
        }
    }
}
