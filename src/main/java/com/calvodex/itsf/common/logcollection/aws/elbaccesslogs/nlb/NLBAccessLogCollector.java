/*
 * Runs Network Load Balancer lines through NLBAccessLog and the inherited collector pipeline,
 * producing one JSON document per line for logProcessor. The flow mirrors the CLB collector: parse
 * into the shared accessLog field, call super.process, then build and index the document. Any
 * failure is logged and reported as a null return.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.nlb;

import com.calvodex.itsf.common.log.converters.AWSELBSeverityConverter;
import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.ELBAccessLogCollector;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NLBAccessLogCollector extends ELBAccessLogCollector {

    private static final Logger LOGGER = Logger.getLogger(NLBAccessLogCollector.class.getName());

    /**
     * Sets only the sub-module, to "nlb"; no module is set here.
     */
    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
        super.init(cloudSourcesFileReaderConfig, params);
        logProcessor.setSubModule("nlb");
    }

    /**
     * accessLog must be assigned before the conversion, which reads it. A false result from
     * processLog throws, is caught below, and is returned as null.
     */
    @Override
    public Long process(String line) {
        try {
            accessLog = new NLBAccessLog(line);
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
     * Same steps as the CLB collector but tagged with the AWS_NLB format name; any failure returns
     * null so process skips indexing.
     */
    public JSONObject convertElbAccessLogToJSON(String line, Date eventTime) {
        try {
            JSONObject log = logProcessor.setRequiredFields(cloudSourcesFileReaderConfig.getCloudAccountName(), eventTime,
                    LogFormats.AWS_NLB.getFormatName(), line, cloudSourcesFileReaderConfig.getSource(), hostId, cloudSourcesFileReaderConfig.getAccountId(),collectionConfigId);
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
            // The cast requires process to have stored an NLBAccessLog; otherwise the exception is
            // logged and no fields are added.
            NLBAccessLog accessLogObject = (NLBAccessLog) accessLog;
            super.addAWSELBALFields(log);
            
            log.put("TLS_LISTENER", accessLogObject.listener);
            log.put("PROTOCOL_TYPE", accessLogObject.protocolType);
            // Seconds become milliseconds: 0.125 gives 125. A -1 is put as null, which removes the
            // key in org.json.
            log.put("CONNECTION_TIME", accessLogObject.connectionTime == -1 ? null : (long) (accessLogObject.connectionTime * Math.pow(10, 3)));
            log.put("HANDSHAKE_TIME", accessLogObject.tlsHandshakeTime == -1 ? null : (long) (accessLogObject.tlsHandshakeTime * Math.pow(10, 3)));
            log.put("TLS_ALERT", accessLogObject.incomingTlsAlert);
            log.put("CERT_ARN", accessLogObject.chosenCertArn);
            log.put("CERT_SERIAL", accessLogObject.chosenCertSerial);
            log.put("TLS_NAMED_GROUP", accessLogObject.tlsNamedGroup);
            log.put("CLIENT_DOMAIN", accessLogObject.domainName);
            log.put("PROTOCOL_APP", accessLogObject.alpnFeProtocol);
            log.put("PROTOCOL", accessLogObject.alpnBeProtocol);
            // Adds the unscaled times, so 0.002 and 0.125 give 0.127 rather than a millisecond
            // total.
            log.put("TIMETAKEN_I", accessLogObject.tlsHandshakeTime + accessLogObject.connectionTime);
            
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding ELbAccess Log fields", ex);
        }
        
    }
    
}
