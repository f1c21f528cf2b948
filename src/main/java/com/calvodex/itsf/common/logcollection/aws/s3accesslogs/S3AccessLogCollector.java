/*
 * Turns one raw S3 server access log line into a record for the configured bucket and hands it to
 * the inherited logProcessor. process has S3ServerAccessLog split the line into fields, drops
 * lines whose bucket differs from the configured source, parses the bracketed time, and builds
 * JSON from the base required fields plus S3-specific ones. init must run first, since it sets up
 * the parent state and tags the processor with the "s3" sub-module.
 */
package com.calvodex.itsf.common.logcollection.aws.s3accesslogs;

import com.calvodex.itsf.common.log.converters.AWSCommonSeverityConverter;
import com.calvodex.itsf.common.logcollection.aws.AWSBaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class S3AccessLogCollector extends AWSBaseAccessLogCollector
{
    private static final Logger LOGGER = Logger.getLogger(S3AccessLogCollector.class.getName());
    
    /**
     * Parses the time text from between the square brackets: day, month name abbreviated in the
     * default locale, year, time of day, then a numeric zone offset. One instance serves every
     * call to process.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat ("dd/MMM/yyyy:HH:mm:ss Z");
    
    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject conf) throws Exception
    {
        super.init(cloudSourcesFileReaderConfig, conf);
        this.logProcessor.setSubModule("s3");
    }
        
    @Override
    public Long process(String line){
        try{
            S3ServerAccessLog accessLog = new S3ServerAccessLog(line);
            
            if (!accessLog.bucketName.equals (cloudSourcesFileReaderConfig.getSource())) {
                return null;
            }
            
            Date time = dateFormat.parse (accessLog.time);
            JSONObject log = convertS3AccessLogToJSON(accessLog, line, time);
            
            // A null record means conversion failed and was already logged. It is skipped, but the
            // event time is still returned.
            if (log != null && !this.logProcessor.processLog (log)) {
                throw new RuntimeException ("Log is not getting indexed, Stopping the current process");
            }
            
            return time.getTime();
        }
        
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while parsing s3 logs",e);
            return null;
        }
    }
    
    private JSONObject convertS3AccessLogToJSON(S3ServerAccessLog accessLogObject,String line,Date eventTime) 
    {
        try{
            JSONObject log = this.logProcessor.setRequiredFields(cloudSourcesFileReaderConfig.getCloudAccountName(), eventTime, LogFormats.AWS_S3.getFormatName(), line,cloudSourcesFileReaderConfig.getSource(),this.hostId,cloudSourcesFileReaderConfig.getAccountId(),this.collectionConfigId);
            log.put("SOURCE_REGION", cloudSourcesFileReaderConfig.getSourceRegion());
            // errorCode is set to "" rather than null when the log had "-", so toLowerCase cannot
            // fail here.
            log.put("SEVERITY", AWSCommonSeverityConverter.getInstance().convert(accessLogObject.errorCode.toLowerCase()));
            addAWSS3SALFields(log, accessLogObject);
            return log;
        }
        
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while converting S3AccessLogToJSON",e);
            return null;
        }
        
    }
    
    protected void addAWSS3SALFields(JSONObject log, S3ServerAccessLog accessLogObject)
    {
        try{
            log.put("OWNERNAME", accessLogObject.bucketOwner);
            log.put("CALLER", accessLogObject.requestor);
            log.put("BUCKETNAME", accessLogObject.bucketName);
            log.put("REMOTE_IP", accessLogObject.remoteIP);
            // The requestor goes out under both CALLER and REQUESTOR, and a "-" requestor was
            // stored as null.
            log.put("REQUESTOR", accessLogObject.requestor);

            log.put("LOG_EVENT_NAME", accessLogObject.operation);

            if (StringUtil.containsAny(accessLogObject.operation, S3ServerAccessLog.EVENT_NAMES)) {
                log.put("IENAME", accessLogObject.operation);
            }

            log.put("KEY", accessLogObject.key);
            log.put("REQUEST", accessLogObject.requestURI);
            log.put("HTTPSTATUS", accessLogObject.httpStatus);
            log.put("SENT_BYTES_I", accessLogObject.bytesSent);
            log.put("SIZE_I", accessLogObject.objectSize);
            // Both durations are multiplied by 1000 as doubles and cast back to long, so a
            // totalTime of 25 becomes 25000. A "-" field stays 0.
            log.put("TIMETAKEN_I", (long) (accessLogObject.totalTime * Math.pow(10,3)));
            log.put("TURNAROUNDTIME", (long) (accessLogObject.turnAroundTime * Math.pow(10,3)));
            log.put("REFERRER", accessLogObject.referrer);
            log.put("USERAGENT", accessLogObject.userAgent);
            log.put("VERSION", accessLogObject.versionID);

            // If the log had no error code ("-", stored as ""), ERRORCODE is the literal string
            // "null" and ERRORCOUNT is 0. Any other code gives a count of 1.
            if(Objects.equals(accessLogObject.errorCode, "")) {
                log.put("ERRORCODE", "null");
                log.put("ERRORCOUNT", 0);
            }

            else {
                log.put("ERRORCODE", accessLogObject.errorCode);
                log.put("ERRORCOUNT", 1);
            }
        }
        
        catch(Exception ex){
            // Exceptions are swallowed, so the caller keeps a record holding only the fields put
            // before the failure.
            LOGGER.log(Level.SEVERE, "Exception in adding AWS s3 access log fields: ", ex);
        }
    }

}
