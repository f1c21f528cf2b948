/*
 * Holds the fields shared by parsed load-balancer access-log entries; subclasses such as
 * CLBAccessLog fill them while parsing and set valid once parsing completes. toJSON copies the
 * fields into a new JSONObject under literal keys that match the FieldConstants values.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base ELB Access Log class
 */
public class ELBAccessLog {
	private static final Logger LOGGER = Logger.getLogger(ELBAccessLog.class.getName());
	/** 
	 * Getting the values from each log entry 
	 */
	
	protected String timeStamp = null;
	protected String elb = null;
	protected String version = null;
	protected String client = null;
	protected String clientIP = null;
	protected String clientPort = null;
	protected String backend = null;
	protected String backendIP = null;
	protected String backendPort = null;
	protected long receivedBytes = 0;
	protected long sentBytes = 0;
	/**
	 * Stays 0 until a subclass parses it, and the collectors read it directly.
	 */
	public int elbStatusCode;
	
	protected String sslCipher;
	protected String sslProtocol;
	/**
	 * Starts false, so an entry that failed to parse is skipped by ELBAccessLogCollector.process.
	 */
	protected boolean valid = false;
	
	
	boolean isValid() {
		return valid;
	}
	
	public JSONObject toJSON() {
		
		// org.json drops keys whose value is null, so unset string fields are absent from the
		// result rather than present as null.
		JSONObject log = new JSONObject();

		try {
			log.put("ELB", elb);
			log.put("VERSION", version);
			log.put("CLIENT", client);
			log.put("CLIENTIP", clientIP);
			log.put("CLIENTPORT", clientPort);
			log.put("BACKEND", backend);
			log.put("BACKENDIP", backendIP);
			log.put("BACKENDPORT", backendPort);
			log.put("RECEIVED_BYTES_I", receivedBytes);
			log.put("SENT_BYTES_I", sentBytes);
			log.put("SSLCIPHER", sslCipher);
			log.put("SSLPROTOCOL", sslProtocol);
		} catch (JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception while converting ElbAccess Log to json", ex);
		}
		return log;
	}
}
