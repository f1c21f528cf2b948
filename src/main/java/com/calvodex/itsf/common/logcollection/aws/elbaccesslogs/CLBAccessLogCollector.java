/*
 * Turns each classic load-balancer log line into a JSON record and hands it to the shared log
 * processor for indexing. process first parses the line into a CLBAccessLog held in the inherited
 * accessLog field. It then lets the base collector check the ELB name and validity and set the
 * inherited time, and only after that builds the record, so the three steps depend on this order.
 * The record gets the required common fields, the source region, a severity derived from the ELB
 * status code, the base ELB fields, and the CLB timing, status, request and error fields.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs;

import com.calvodex.itsf.common.log.converters.AWSELBSeverityConverter;
import com.calvodex.itsf.common.logcollection.aws.constants.FieldConstants;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * ELB Access Log Collector
 */
public class CLBAccessLogCollector extends ELBAccessLogCollector {
        private static final Logger LOGGER = Logger.getLogger(CLBAccessLogCollector.class.getName());
	
	@Override
	public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
		super.init(cloudSourcesFileReaderConfig, params);
		// After the base setup runs, this tags the processor with "elb" as submodule and the AWS
		// category as module.
		logProcessor.setSubModule("elb");
		logProcessor.setModule(DeviceCategory.AWS.getCategoryName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long process(String line){
		try {
			//access log
			accessLog = new CLBAccessLog(line);
			// This must follow the assignment above, because the base process reads accessLog and
			// sets time, which the conversion below uses. It returns epoch milliseconds or null.
			Long timemillis = super.process(line);
			log = convertElbAccessLogToJSON(line, time);
			if (log != null) {
				// A false from processLog becomes a RuntimeException, which the catch below logs,
				// and the method then returns null.
				if(!logProcessor.processLog(log))
					throw new RuntimeException("Log is not getting indexed, Stopping the current process");
			}

			return timemillis;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while parsing elb logs", e);	
		}
		return null;
	}
	
	/**
	 * Converts Access Log to JSON and Returns it
	 * @param line
	 * @param eventTime
	 * @return
	 */
	public JSONObject convertElbAccessLogToJSON(String line, Date eventTime) {
		
		try{
			// Required fields come from the reader config, the event time, the AWS ELB format
			// name, the raw line and the inherited hostId and collectionConfigId. Any exception
			// here or below makes the method return null.
			JSONObject log = logProcessor.setRequiredFields(cloudSourcesFileReaderConfig.getCloudAccountName(), 
					eventTime, LogFormats.AWS_ELB.getFormatName(), line,cloudSourcesFileReaderConfig.getSource(),
					hostId,cloudSourcesFileReaderConfig.getAccountId(),collectionConfigId);

			log.put(FieldConstants.SOURCE_REGION, cloudSourcesFileReaderConfig.getSourceRegion());
 			// The status code is boxed and passed to the converter singleton; 0 is passed when the
 			// code was "-".
 			log.put(FieldConstants.SEVERITY, AWSELBSeverityConverter.getInstance().convert(Integer.valueOf(accessLog.elbStatusCode)));//converting to normalized severity
 			addAWSELBALFields(log);
			
			return log;
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception in indexing ELbAccess Log",ex);
			return null;
		}
	}
	
	/**
	 * Adds ELb Access Fields
	 */
	@Override
	public void addAWSELBALFields(JSONObject log){
		
		try {
			// The cast expects process to have stored a CLBAccessLog. Any other type throws
			// ClassCastException, which is logged and leaves the record without these fields.
			CLBAccessLog accessLogObject = (CLBAccessLog)accessLog;
			super.addAWSELBALFields(log);
	
			// Seconds become whole microseconds by multiplying by 10^6 and truncating, so 1.5 s
			// gives 1500000. A value of -1 puts null, which org.json treats as removing the key.
			log.put(FieldConstants.REQUEST_PROCESSING_TIME, accessLogObject.requestProcessingTime==-1? null : 
				(long)(accessLogObject.requestProcessingTime * Math.pow(10,6)));//converting seconds to microseconds
			log.put(FieldConstants.BACKEND_PROCESSING_TIME, accessLogObject.backendProcessingTime==-1? null :
				(long)(accessLogObject.backendProcessingTime * Math.pow(10,6)));//converting seconds to microseconds
			log.put(FieldConstants.RESPONSE_PROCESSING_TIME, accessLogObject.responseProcessingTime==-1? null : 
				(long)(accessLogObject.responseProcessingTime * Math.pow(10,6))); //converting seconds to microseconds
			// optLong returns 0 for a missing key, so a time that was -1 adds nothing to the sum.
			log.put(FieldConstants.TIME_TAKEN_FIELDNAME, 
				log.optLong(FieldConstants.REQUEST_PROCESSING_TIME) + 
				log.optLong(FieldConstants.BACKEND_PROCESSING_TIME) + 
				log.optLong(FieldConstants.RESPONSE_PROCESSING_TIME));
	
			log.put(FieldConstants.HTTP_STATUS_FIELDNAME, accessLogObject.elbStatusCode);
			log.put(FieldConstants.BACKEND_STATUS, accessLogObject.backendStatusCode);
			log.put(FieldConstants.REQUEST_FIELDNAME, accessLogObject.request);
			log.put(FieldConstants.HTTPMETHOD, accessLogObject.requestHTTPMethod);
			log.put(FieldConstants.PROTOCOL, accessLogObject.requestProtocol);
			log.put(FieldConstants.DOMAIN, accessLogObject.requestHost);
			log.put(FieldConstants.PORT, accessLogObject.requestHostPort);
			log.put(FieldConstants.PATH, accessLogObject.requestHostPath);
			log.put(FieldConstants.USER_AGENT, accessLogObject.userAgent);
			// The value is 1 or 0 from the parsed entry's error check.
			log.put(FieldConstants.ERRORCOUNT, accessLogObject.isErrorRequest());
			
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while adding ELbAccess Log fields",ex);
		}
	}
}
