/*
 * Feeds each ALB access-log line through parsing, shared ELB processing, JSON building and
 * indexing. init tags the log processor with the "alb" sub-module. For each line, process parses
 * an ALBAccessLog into the inherited accessLog field and runs the superclass processing. It then
 * builds the JSON record and hands it to the log processor. addAWSELBALFields runs the superclass
 * field mapping first and then adds or replaces the ALB-specific keys.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.alb;

import com.calvodex.itsf.common.log.converters.AWSELBSeverityConverter;
import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.ELBAccessLogCollector;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ALBAccessLogCollector extends ELBAccessLogCollector {
    private static final Logger LOGGER = Logger.getLogger(ALBAccessLogCollector.class.getName());

    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
        super.init(cloudSourcesFileReaderConfig, params);
        logProcessor.setSubModule("alb");
    }

    @Override
    public Long process(String line) {
        try {
            // accessLog is replaced before super.process runs, so any superclass code that reads
            // it sees the current line.
            this.accessLog = new ALBAccessLog(line);
            Long timemillis = super.process(line);
            log = convertElbAccessLogToJSON(line, this.time);
            // A null log means conversion failed and was already logged; it is skipped and the
            // timestamp is still returned. A refusal from processLog throws, is caught below, and
            // makes process return null.
            if(log!=null && !logProcessor.processLog(log)){
                throw new RuntimeException("Log is not getting indexed, Stopping the current process");
            }
            return timemillis;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing elb logs", e);
            return null;
        }
    }

    public JSONObject convertElbAccessLogToJSON(String line, Date eventTime) {
        try{
            JSONObject log = logProcessor.setRequiredFields(this.cloudSourcesFileReaderConfig.getCloudAccountName(), eventTime, LogFormats.AWS_ALB.getFormatName(), line,
                    this.cloudSourcesFileReaderConfig.getSource(), this.hostId, this.cloudSourcesFileReaderConfig.getAccountId(), this.collectionConfigId);
            log.put("SOURCE_REGION", this.cloudSourcesFileReaderConfig.getSourceRegion());
            // Severity comes from the load balancer's status code, which is 0 when the log had
            // "-".
            log.put("SEVERITY", AWSELBSeverityConverter.getInstance().convert(Integer.valueOf(accessLog.elbStatusCode)));
            addAWSELBALFields(log);
            return log;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception in indexing ELbAccess Log",ex);
        }
        return null;
    }

    @Override
    public void addAWSELBALFields(JSONObject log) {
        try {
            // If accessLog is not an ALBAccessLog, the cast throws and the catch logs it, leaving
            // log with only the fields set earlier.
            ALBAccessLog accessLogObject = (ALBAccessLog) this.accessLog;
            // The superclass runs first so that the puts below overwrite any keys it also writes.
            super.addAWSELBALFields(log);
            log.put("PROTOCOL_TYPE",accessLogObject.protocolType);
            // Seconds become whole microseconds, e.g. 0.0015 s gives 1500. Storing null removes
            // the key in org.json, so a -1 time is left out.
            log.put("REQUEST_PROCESSING_TIME", accessLogObject.requestProcessingTime==-1 ? null : (long)(accessLogObject.requestProcessingTime * Math.pow(10,6)));
            log.put("BACKEND_PROCESSING_TIME",accessLogObject.backendProcessingTime==-1 ? null : (long)(accessLogObject.backendProcessingTime * Math.pow(10,6)));
            log.put("RESPONSE_PROCESSING_TIME",accessLogObject.responseProcessingTime==-1 ? null :(long)(accessLogObject.responseProcessingTime * Math.pow(10,6)));
            log.put("HTTPSTATUS",accessLogObject.elbStatusCode);
            log.put("BACKENDSTATUS",accessLogObject.targetStatusCode);
            // optLong returns 0 for a missing key, so a time left out above adds nothing to the
            // total.
            log.put("TIMETAKEN_I",log.optLong("REQUEST_PROCESSING_TIME")+log.optLong("BACKEND_PROCESSING_TIME")+log.optLong("RESPONSE_PROCESSING_TIME"));
            log.put("REQUEST",accessLogObject.request);
            log.put("HTTPMETHOD",accessLogObject.requestHTTPMethod);
            log.put("PROTOCOL",accessLogObject.requestProtocol);
            log.put("DOMAIN",accessLogObject.requestHost);
            log.put("PORT_I",accessLogObject.requestHostPort);
            log.put("PATH",accessLogObject.requestHostPath);
            log.put("USERAGENT",accessLogObject.userAgent);
            log.put("TARGETGROUP_ARN",accessLogObject.targetGroupArn);
            log.put("TRACKER_ID",accessLogObject.traceId);
            log.put("CLIENT_DOMAIN",accessLogObject.domainName);
            log.put("CERT_ARN",accessLogObject.chosenCertArn);
            log.put("PRIORITY_I",accessLogObject.matchedRulePriority);
            log.put("ACTION",accessLogObject.actionsExecuted);
            log.put("REDIRECT_URI",accessLogObject.redirectUrl);
            log.put("FAILUREREASON",accessLogObject.errorReason);
            log.put("TARGETLIST",accessLogObject.targetList);
            log.put("TARGETSTATUSLIST",accessLogObject.targetStatusCodeList);
            log.put("CLASSIFICATION",accessLogObject.classification);
            log.put("REASON",accessLogObject.classificationReason);
            // Stored as 1 or 0 so that summing ERRORCOUNT across records counts the error
            // requests.
            log.put("ERRORCOUNT",accessLogObject.isErrorRequest());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding ELbAccess Log fields", ex);
        }
    }
}
