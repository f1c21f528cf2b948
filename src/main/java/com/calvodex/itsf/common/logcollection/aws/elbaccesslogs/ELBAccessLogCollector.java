/*
 * Base collector for load-balancer access logs that filters parsed entries and converts their
 * shared fields to JSON. A subclass must store a parsed entry in accessLog before calling process.
 * process keeps only valid entries from the configured ELB, turns the timestamp into epoch
 * milliseconds and also saves it in time. addAWSELBALFields copies the common fields into a
 * record, and validateCloudAccount delegates to the AWS account handler.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs;

import com.calvodex.itsf.common.credential.cloudaccounts.CloudAccountCredentialsManager;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.logcollection.BaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.aws.constants.FieldConstants;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSAccountHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * ELB Access Log Collector
 */
public class ELBAccessLogCollector extends BaseAccessLogCollector {
    private static final Logger LOGGER = Logger.getLogger(ELBAccessLogCollector.class.getName());

	/**
	 * The pattern has no zone, so the constructor sets UTC. Because parse(String) stops after the
	 * seconds, any trailing fractional seconds or zone letter in the timestamp are ignored.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected ELBAccessLog accessLog;
	protected JSONObject log;
	
	protected Date time;

	public ELBAccessLogCollector(){
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

	}

	/**
	 * {@inheritDoc}
	 * @throws ParseException 
	 */
	@Override
	public Long process(String line) throws ParseException {
		// only valid entries of the configured ELB are taken
        if(accessLog.elb.equals(cloudSourcesFileReaderConfig.getSource()) && accessLog.isValid()){
        	// A timestamp that does not begin in the pattern's form makes parse throw
        	// ParseException to the caller. time changes only on this path, so a rejected line
        	// leaves the previous value in place.
        	time = dateFormat.parse(accessLog.timeStamp);
        	return time.getTime();
        }
		return null;
	}
	
	/**
	 * Adds ELb Access Fields
	 */
	public void addAWSELBALFields(JSONObject log){
		
		try {
			
			log.put(FieldConstants.ELB, accessLog.elb);
			// CALLER and CLIENT both get the client "host:port" token; when it was "-", the null
			// value removes both keys.
			log.put(FieldConstants.CALLER_FIELDNAME, accessLog.client);
			log.put(FieldConstants.VERSION, accessLog.version);
			log.put(FieldConstants.CLIENT, accessLog.client);	
			log.put(FieldConstants.CLIENT_IP, accessLog.clientIP);
			log.put(FieldConstants.CLIENT_PORT, accessLog.clientPort);
			log.put(FieldConstants.BACKEND, accessLog.backend);
			log.put(FieldConstants.BACKEND_IP, accessLog.backendIP);
			log.put(FieldConstants.BACKEND_PORT, accessLog.backendPort);
			log.put(FieldConstants.RECEIEVED_BYTES, accessLog.receivedBytes);
			log.put(FieldConstants.SENT_BYTES, accessLog.sentBytes);

			log.put(FieldConstants.SSL_CIPHER, accessLog.sslCipher);
			log.put(FieldConstants.SSL_PROTOCOL, accessLog.sslProtocol);
			
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while adding ELbAccess Log fields",ex);
		}
	}

	@Override
	public void validateCloudAccount(String hostId,
			CloudAccountCredentialsManager cloudAccountCredentialsManager) throws Exception {
		// The cast requires an AWS credentials manager, and any other implementation throws
		// ClassCastException.
		AWSAccountHandler.validateCloudAccount(hostId, (AWSCredentialsManager)cloudAccountCredentialsManager);

	}
}
