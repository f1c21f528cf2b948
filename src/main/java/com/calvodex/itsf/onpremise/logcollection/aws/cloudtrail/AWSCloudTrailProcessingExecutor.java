package com.calvodex.itsf.onpremise.logcollection.aws.cloudtrail;

import com.amazonaws.services.cloudtrail.processinglibrary.configuration.ProcessingConfiguration;
import com.amazonaws.services.cloudtrail.processinglibrary.interfaces.EventsProcessor;
import com.amazonaws.services.cloudtrail.processinglibrary.interfaces.ExceptionHandler;
import com.amazonaws.services.cloudtrail.processinglibrary.serializer.SourceSerializer;
import com.amazonaws.services.sqs.AmazonSQS;

/**
 * One CloudTrail collection: polls the trail's SQS queue, reads the log files it announces and
 * hands their events to the events processor. The work is done by the processing library's
 * executor of the same name.
 */
public class AWSCloudTrailProcessingExecutor {

    private final com.amazonaws.services.cloudtrail.processinglibrary.AWSCloudTrailProcessingExecutor executor;
    private final String description;

    private AWSCloudTrailProcessingExecutor(Builder builder) {
        this.executor = builder.builder.build();
        this.description = "AWSCloudTrailProcessingExecutor[" + builder.processor + "]"; //No I18N
    }

    public void start() {
        executor.start();
    }

    /**
     * Stops polling and waits for the running reads to end.
     */
    public void stop() {
        executor.stop();
    }

    @Override
    public String toString() {
        return description;
    }

    public static class Builder {

        private final com.amazonaws.services.cloudtrail.processinglibrary.AWSCloudTrailProcessingExecutor.Builder builder;
        private final EventsProcessor processor;

        public Builder(EventsProcessor processor, ProcessingConfiguration configuration) {
            this.builder = new com.amazonaws.services.cloudtrail.processinglibrary.AWSCloudTrailProcessingExecutor.Builder(processor, configuration);
            this.processor = processor;
        }

        public Builder withExceptionHandler(ExceptionHandler exceptionHandler) {
            builder.withExceptionHandler(exceptionHandler);
            return this;
        }

        public Builder withSourceSerializer(SourceSerializer sourceSerializer) {
            builder.withSourceSerializer(sourceSerializer);
            return this;
        }

        public Builder withSQSClient(AmazonSQS sqsClient) {
            builder.withSQSClient(sqsClient);
            return this;
        }

        public AWSCloudTrailProcessingExecutor build() {
            return new AWSCloudTrailProcessingExecutor(this);
        }
    }
}
