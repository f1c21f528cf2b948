/*
 * Feeds Classic Load Balancer lines through CLBAccessLog and the inherited collector pipeline,
 * turning each line into a JSON document handed to logProcessor. process stores the parsed line in
 * the shared accessLog field, then runs super.process, then builds JSON from accessLog and the
 * inherited time field, so these steps must stay in that order. A conversion failure yields a null
 * document, which is not passed to processLog.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.clb;

import com.calvodex.itsf.common.log.converters.AWSELBSeverityConverter;
import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.ELBAccessLogCollector;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CLBAccessLogCollector extends ELBAccessLogCollector {

    private static final Logger LOGGER = Logger.getLogger(CLBAccessLogCollector.class.getName());

    /**
     * super.init runs before logProcessor is touched. Every document is then tagged with
     * sub-module "elb" and the AWS category name.
     */
    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
        super.init(cloudSourcesFileReaderConfig, params);
        logProcessor.setSubModule("elb");
        logProcessor.setModule(DeviceCategory.AWS.getCategoryName());
    }

    /**
     * Returns whatever super.process returned, or null on any failure. The RuntimeException raised
     * when processLog reports false is caught below, so it also surfaces as null.
     */
    @Override
    public Long process(String line) {
        try {
            accessLog = new CLBAccessLog(line);
            Long timemillis = super.process(line);
            log = convertElbAccessLogToJSON(line, time);
            if (log != null && !logProcessor.processLog(log)) {
                throw new RuntimeException("Log is not getting indexed, Stopping the current process");
            }
            return timemillis;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing elb logs", e);
            return null;
        }
    }

    /**
     * Returns null instead of throwing, which lets process skip indexing for that line.
     */
    public JSONObject convertElbAccessLogToJSON(String line, Date eventTime) {
        try {
            JSONObject log = logProcessor.setRequiredFields(cloudSourcesFileReaderConfig.getCloudAccountName(), eventTime,
                    LogFormats.AWS_ELB.getFormatName(), line, cloudSourcesFileReaderConfig.getSource(), hostId, cloudSourcesFileReaderConfig.getAccountId(),collectionConfigId);
            log.put("SOURCE_REGION", cloudSourcesFileReaderConfig.getSourceRegion());
            log.put("SEVERITY", AWSELBSeverityConverter.getInstance().convert(accessLog.elbStatusCode));
            addAWSELBALFields(log);
            return log;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in indexing ELbAccess Log", ex);
            return null;
        }
    }

    @Override
    public void addAWSELBALFields(JSONObject log) {
        try {
            // The cast fails unless process stored a CLBAccessLog; that failure is logged below,
            // and no fields are added.
            CLBAccessLog accessLogObject = (CLBAccessLog) accessLog;
            super.addAWSELBALFields(log);
            // Seconds become microseconds: 0.000073 gives 73. A -1 is put as null, which removes
            // the key in org.json, so optLong below reads 0 for it.
            log.put("REQUEST_PROCESSING_TIME", accessLogObject.requestProcessingTime == -1 ? null : (long) (accessLogObject.requestProcessingTime * Math.pow(10, 6)));
            log.put("BACKEND_PROCESSING_TIME", accessLogObject.backendProcessingTime == -1 ? null : (long) (accessLogObject.backendProcessingTime * Math.pow(10, 6)));
            log.put("RESPONSE_PROCESSING_TIME", accessLogObject.responseProcessingTime == -1 ? null : (long) (accessLogObject.responseProcessingTime * Math.pow(10, 6)));
            // Sums the three microsecond values, e.g. 73 + 1048 + 57 = 1178.
            log.put("TIMETAKEN_I", log.optLong("REQUEST_PROCESSING_TIME") + log.optLong("BACKEND_PROCESSING_TIME") + log.optLong(
                    "RESPONSE_PROCESSING_TIME"));
            log.put("HTTPSTATUS", accessLogObject.elbStatusCode);
            log.put("BACKENDSTATUS", accessLogObject.backendStatusCode);
            log.put("REQUEST", accessLogObject.request);
            log.put("HTTPMETHOD", accessLogObject.requestHTTPMethod);
            log.put("PROTOCOL", accessLogObject.requestProtocol);
            log.put("DOMAIN", accessLogObject.requestHost);
            log.put("PORT_I", accessLogObject.requestHostPort);
            log.put("PATH", accessLogObject.requestHostPath);
            log.put("USERAGENT", accessLogObject.userAgent);
            // Each document carries 1 or 0 here, so summing ERRORCOUNT across documents counts the
            // failing requests.
            log.put("ERRORCOUNT", accessLogObject.isErrorRequest());

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding ELbAccess Log fields", ex);
        }

    }

}
