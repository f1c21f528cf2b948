/*
 * Parses one space-separated classic load-balancer access-log line into the fields inherited from
 * ELBAccessLog, plus the timing, backend status, request and user-agent fields. The constructor
 * peels tokens off the front of the line in a fixed order: timestamp, ELB name, client, backend,
 * three processing times, two status codes, byte counts, the quoted request, the quoted user
 * agent, then the SSL cipher and protocol. valid becomes true only if every step completes. A
 * NumberFormatException is logged and leaves valid false, while any other runtime exception
 * escapes the constructor to the caller. CLBAccessLogCollector reads the fields directly, and
 * isErrorRequest condenses them into a 1 or 0 flag.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 *  Parses Elb Access Logs 
 *
 */
@Deprecated
public class CLBAccessLog extends ELBAccessLog {
	
	private static final Logger LOGGER = Logger.getLogger(ELBAccessLog.class.getName());

	public CLBAccessLog(String logEntry){
		
		try{
			String temp;
			//Timestamp
			timeStamp = logEntry.split(" ", 2)[0];
			logEntry = logEntry.split(" ", 2)[1];
			//Elb
			elb = logEntry.split(" ", 2)[0];
			logEntry = logEntry.split(" ", 2)[1];
			//Client
			temp = logEntry.split(" ", 2)[0];
			// A "-" token means there is no client, and client, clientIP and clientPort stay null.
			// Otherwise the token splits at its first colon, so "h:5000" gives IP "h" and port
			// "5000", and a token without a colon throws.
			if(temp.equals("-"))
				client = null;
			else{
				client = logEntry.split(" ", 2)[0];
				String request = client;
				clientIP = request.split(":", 2)[0];
				clientPort = request.split(":", 2)[1];
			}
			logEntry = logEntry.split(" ", 2)[1];
			//Backend
			temp = logEntry.split(" ", 2)[0];
			if(temp.equals("-"))
				backend = null;
			else {
				backend = logEntry.split(" ", 2)[0];
				String request = backend;
				backendIP = request.split(":", 2)[0];
				backendPort = request.split(":", 2)[1];
			}
			logEntry = logEntry.split(" ", 2)[1];
			//RequestProcessingTime
			temp = logEntry.split(" ", 2)[0];
			// A "-" time is stored as 0, which cannot be told apart from a real zero duration.
			if(temp.equals("-"))
				requestProcessingTime = 0;
			else
				requestProcessingTime = Float.parseFloat(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//BackEndProcessingTime
			temp = logEntry.split(" ", 2)[0];
			if(temp.equals("-"))
				backendProcessingTime = 0;
			else
				backendProcessingTime = Float.parseFloat(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//ResponseProcessing
			temp = logEntry.split(" ", 2)[0];
			if(temp.equals("-"))
				responseProcessingTime = 0;
			else
				responseProcessingTime = Float.parseFloat(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//elb status code
			temp = logEntry.split(" ", 2)[0];
			// A "-" status code becomes 0, and isErrorRequest counts 0 as an error.
			if(temp.equals("-"))
				elbStatusCode = 0;
			else
				elbStatusCode = Integer.parseInt(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//BackEndStatusCode
			temp = logEntry.split(" ", 2)[0];
			if(temp.equals("-"))
				backendStatusCode = 0;
			else
				backendStatusCode = Integer.parseInt(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//Received_Bytes
			temp = logEntry.split(" ", 2)[0];
			// A "-" value leaves the byte count at its inherited default of 0.
			if(!temp.equals("-"))
				receivedBytes = Long.parseLong(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//Sent_Bytes
			temp = logEntry.split(" ", 2)[0];
			if(!temp.equals("-"))
				sentBytes = Long.parseLong(temp);
			logEntry = logEntry.split(" ", 2)[1];
			//Request
			temp = firstSubStringFinder(logEntry,'"','"');
			// An unavailable request appears as "- - - " inside quotes. In that case the
			// request-derived fields stay null or 0, and the quoted token with its trailing space
			// is removed.
			if(temp.equals("- - - ")){
				request = null;
				logEntry = logEntry.replaceFirst("\"- - - \" ", "");		
				
			}else {
				request = temp;
				String request = this.request;	
				// The request is cut in sequence: the method before the first space, the protocol
				// before "://", the host before the next colon, the numeric port before the next
				// slash, the path up to the next space, and the rest as the version. For example:
				// GET, http, host h, port 80, path a/b, version HTTP/1.1. A request without an
				// explicit port fails at one of these steps.
				requestHTTPMethod = request.split(" ", 2)[0];
				request = request.split(" ", 2)[1];
				requestProtocol = request.split("://", 2)[0];
				request = request.split("://", 2)[1];
				requestHost = request.split(":", 2)[0];
				request = request.split(":", 2)[1];
				requestHostPort = Integer.parseInt(request.split("/", 2)[0]);
				request = request.split("/", 2)[1];
				requestHostPath = request.split(" ", 2)[0];
				// The path excludes its leading slash, so a request for the root leaves an empty
				// string, which is stored as null.
				if(requestHostPath.equals("")){
					requestHostPath = null;
				}			
				version = request.split(" ", 2)[1];
				// The matched text is rebuilt with its quotes and trailing space, then removed
				// through Pattern.quote, because request text can contain regex metacharacters
				// such as '.' or '?'.
				temp = "\"" + temp + "\" ";
				logEntry = logEntry.replaceFirst(Pattern.quote(temp), "");
			}
			//UserAgent
			temp = firstSubStringFinder(logEntry,'"','"');
			// The user agent is extracted and removed the same way, and "-" stores null.
			if(temp.equals("-")){
				userAgent = null;
				logEntry = logEntry.replaceFirst("\"-\" ", "");
			}else {
				userAgent = temp;	
				temp = "\"" + temp + "\" ";
				logEntry = logEntry.replaceFirst(Pattern.quote(temp), "");
			}
			//SSL
			temp = logEntry.split(" ", 2)[0];
			String lastVal = logEntry.split(" ", 2)[1];
			if(temp.equals("-"))
				sslCipher = null;
			else
				sslCipher = temp;
			if(lastVal.equals("-"))
				sslProtocol = null;
			else
				sslProtocol = lastVal;
			valid = true;
		}catch(NumberFormatException e){
			LOGGER.log(Level.SEVERE, "Exception while parsing ELb Access Log",e);
		}
	}
    
    /**
     * Returns the text between the first startChar and the next endChar after it; with both set to
     * '"', that is the first quoted value. If no closing character is found, end stays 0 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private String firstSubStringFinder(String wholeString, char startChar, char endChar){
		int start = 0, end = 0, flag = 0;
		
		for(int i = 0; i < wholeString.length() ; i++){
			if( wholeString.charAt(i) == startChar && flag == 0){
				start = i;
				flag = 1;
			}else if(wholeString.charAt(i) == endChar){
				end = i;
				break;
			}
		}
		String subString = wholeString.substring(start + 1, end);
		return subString;
	}
	
    @Override
    boolean isValid(){
    	return valid;
    }
    
	    
    /**
     * Returns 1 in any of these cases: either status code starts with 4 or 5, either code is 0
     * (which includes "-" values), there is no backend port, or a processing time was parsed as
     * -1. Otherwise it returns 0. For example, codes 200 and 503 give 1 because "503" starts with
     * "5".
     */
    int isErrorRequest() {
        if(	String.valueOf(elbStatusCode).startsWith("4") ||
        	String.valueOf(elbStatusCode).startsWith("5") ||
        	(elbStatusCode == 0) ||
        	(backendStatusCode == 0) ||
        	String.valueOf(backendStatusCode).startsWith("4") ||
        	String.valueOf(backendStatusCode).startsWith("5") ||
			backendPort == null ||
			(requestProcessingTime == -1) ||
			(responseProcessingTime == -1) ||
			(backendProcessingTime == -1)) {
			return 1;
		}
		return 0;
    }
    
	/**
	 * Times are in seconds as parsed, and 0 when the field was "-".
	 */
	protected double requestProcessingTime;
	protected double backendProcessingTime;	
	protected double responseProcessingTime;
	protected int backendStatusCode;
	/**
	 * The full text of the quoted request, or null when it was "- - - ".
	 */
	protected String request;
		protected String requestHTTPMethod;
		protected String requestProtocol;
		protected String requestHost;
		protected int requestHostPort;
		protected String requestHostPath;
	protected String userAgent;
}
