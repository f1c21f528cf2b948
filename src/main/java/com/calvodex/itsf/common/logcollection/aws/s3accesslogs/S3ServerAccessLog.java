/*
 * Splits one S3 server access log line into typed fields by taking tokens off the front in a fixed
 * order. Each step reads the first space-separated token and then replaces the working string with
 * the rest. Bracketed and quoted fields go through firstSubStringFinder and are skipped by
 * splitting on their closing delimiter. A "-" placeholder becomes null or an empty error code, or
 * leaves a numeric field at 0. toJSON exposes the fields as parsed, without the scaling or error
 * counting the collector adds.
 */
package com.calvodex.itsf.common.logcollection.aws.s3accesslogs;

import com.calvodex.itsf.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class S3ServerAccessLog{
    
    private static final Logger LOGGER = Logger.getLogger(S3ServerAccessLog.class.getName());
    
    /**
     * These fields are package-private, read directly by the collector in this package, and are
     * set only in the constructor.
     */
    String bucketOwner;
    String bucketName;
    String time;
    String remoteIP;
    String requestor;
    String requestID;
    String operation;
    String key;
    String requestURI;
    int httpStatus;
    String errorCode;
    long bytesSent;
    long objectSize;
    long totalTime;
    long turnAroundTime;
    String referrer;
    String userAgent;
    String versionID;
    
    /**
     * Holds whatever follows the version id, or stays null when nothing does.
     */
    private String remainingData;
    
    
    /**
     * An operation that StringUtil.containsAny matches against these names is also written as
     * IENAME, both in toJSON and in the collector.
     */
    public static final String[] EVENT_NAMES = new String[] {
        "REST.GET.OBJECT", "REST.DELETE.OBJECT", "BATCH.DELETE.OBJECT", "REST.PUT.OBJECT", "REST.POST.OBJECT"
    };

    /**
     * The line must reach at least the version id. If it runs out earlier, split(" ", 2)[1] throws
     * ArrayIndexOutOfBoundsException, and a non-numeric status throws NumberFormatException. Both
     * propagate to the caller.
     */
    public S3ServerAccessLog(String logEntry) {
        
        String temp;
        String fileName = null;
        this.bucketOwner = logEntry.split(" ", 2)[0];
        logEntry = logEntry.split(" ", 2)[1];
        this.bucketName = logEntry.split(" ", 2)[0];
        logEntry = logEntry.split(" ", 2)[1];
        // The time holds a space before its zone offset, so it is cut out between '[' and ']'. The
        // split on "] " then skips the whole bracketed part.
        this.time = firstSubStringFinder(logEntry, '[', ']');
        logEntry = logEntry.split("] ", 2)[1];
        this.remoteIP = logEntry.split(" ", 2)[0];
        logEntry = logEntry.split(" ", 2)[1];
        
        temp = logEntry.split(" ", 2)[0];
        
        if(temp.equals("-")){
            this.requestor = null;
        }
        
        else{
            this.requestor = logEntry.split(" ", 2)[0];
        }
        
        logEntry = logEntry.split(" ", 2)[1];
        this.requestID = logEntry.split(" ", 2)[0];
        logEntry = logEntry.split(" ", 2)[1];
        this.operation = logEntry.split(" ", 2)[0];
        logEntry = logEntry.split(" ", 2)[1];

        temp = logEntry.split(" ", 2)[0];

        if (temp.equals("-")) {
            this.key = null;
        } else {
            this.key = logEntry.split(" ", 2)[0];

            try {
                // The key is decoded twice, so "a%2520b" becomes "a%20b" and then "a b".
                // URLDecoder also turns '+' into a space.
                fileName = URLDecoder.decode(this.key, StandardCharsets.UTF_8.toString());
                this.key = URLDecoder.decode(fileName, StandardCharsets.UTF_8.toString());

            } catch (UnsupportedEncodingException ex) {
                LOGGER.log(Level.SEVERE, "Error while parsing S3 Access Log", ex);
            }
            
        }

        logEntry = logEntry.split(" ", 2)[1];
        // The request is taken from the first double quote to the next one. Empty quotes or a
        // missing closing quote give null, which the block below replaces with "-" while dropping
        // one space-separated token.
        this.requestURI = firstSubStringFinder(logEntry, '"', '"');
        
        if (this.requestURI != null) {
            
            String rURI = null;

            try {
                rURI = URLDecoder.decode(this.requestURI, StandardCharsets.UTF_8.toString());
                this.requestURI = URLDecoder.decode(rURI, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException ex) {
                LOGGER.log(Level.SEVERE, "Error while parsing S3 Access Log", ex);
            }

            // Skips past the closing quote and its trailing space.
            logEntry = logEntry.split("\" ", 2)[1];
        }

        // Some internal S3 operations does not have a requestURI field										    
        if (this.requestURI == null) {
            this.requestURI = "-";
            logEntry = logEntry.split(" ", 2)[1];
        }

        this.httpStatus = Integer.parseInt(logEntry.split(" ", 2)[0]);
        logEntry = logEntry.split(" ", 2)[1];

        temp = logEntry.split(" ", 2)[0];

        if (temp.equals("-")) {
            this.errorCode = "";
        } else {
            this.errorCode = logEntry.split(" ", 2)[0];
        }

        logEntry = logEntry.split(" ", 2)[1];
        temp = logEntry.split(" ", 2)[0];

        // A "-" leaves bytesSent at its default 0. objectSize, totalTime and turnAroundTime below
        // work the same way.
        if (!temp.equals("-")) {
            this.bytesSent = Long.parseLong(temp);
        }

        logEntry = logEntry.split(" ", 2)[1];
        temp = logEntry.split(" ", 2)[0];

        if (!temp.equals("-")) {
            this.objectSize = Long.parseLong(temp);
        }

        logEntry = logEntry.split(" ", 2)[1];
        temp = logEntry.split(" ", 2)[0];

        if (!temp.equals("-")) {
            this.totalTime = Long.parseLong(temp);
        }

        logEntry = logEntry.split(" ", 2)[1];
        temp = logEntry.split(" ", 2)[0];

        if (!temp.equals("-")) {
            this.turnAroundTime = Long.parseLong(temp);
        }

        logEntry = logEntry.split(" ", 2)[1];
        // The referrer, and the user agent after it, are read as quoted text when possible. If
        // none is found, the text between the first space and the next is used, and one token is
        // dropped.
        this.referrer = firstSubStringFinder(logEntry, '"', '"');

        if (this.referrer != null) {
            logEntry = logEntry.split("\" ", 2)[1];
        }

        if (this.referrer == null) {
            this.referrer = firstSubStringFinder(logEntry, ' ', ' ');
            logEntry = logEntry.split(" ", 2)[1];
        }

        this.userAgent = firstSubStringFinder(logEntry, '"', '"');

        if (this.userAgent != null) {
            logEntry = logEntry.split("\" ", 2)[1];
        }

        if (this.userAgent == null) {
            this.userAgent = firstSubStringFinder(logEntry, ' ', ' ');
            logEntry = logEntry.split(" ", 2)[1];
        }

        temp = logEntry.split(" ", 2)[0];

        if (temp.equals("-")) {
            this.versionID = null;
        } else {
            this.versionID = logEntry.split(" ", 2)[0];
        }

        // When nothing follows the version id, the split has only one element and the index
        // throws. That is logged only at FINE, and remainingData stays null.
        try {
            // Any fields left after the version id are kept as remaining data
            if (!logEntry.split(" ", 2)[1].equals(null)) {
                this.remainingData = logEntry.split(" ", 2)[1];
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            LOGGER.log(Level.FINE, "Exception while parsing S3 Access Logs: ", ex);
        }

    }
    
    public JSONObject toJSON(){
        
        JSONObject returnJSON = new JSONObject();
        
        try {
            // Values go out unscaled, with ERRORCODE possibly "" and no ERRORCOUNT. org.json
            // removes a key put with null, so a null requestor, key or version leaves that key
            // out.
            returnJSON.put("AccessTime", this.time);
            returnJSON.put("OWNERNAME", this.bucketOwner);
            returnJSON.put("BUCKETNAME", this.bucketName);
            returnJSON.put("REMOTE_IP", this.remoteIP);
            returnJSON.put("REQUESTOR", this.requestor);
            returnJSON.put("REQUESTID", this.requestID);
            returnJSON.put("LOG_EVENT_NAME", this.operation);

            if (StringUtil.containsAny(operation, EVENT_NAMES)) {
                returnJSON.put("IENAME", this.operation);
            }

            returnJSON.put("KEY", this.key);
            returnJSON.put("REQUEST", requestURI);
            returnJSON.put("HTTPSTATUS", this.httpStatus);
            returnJSON.put("SENT_BYTES_I", this.bytesSent);
            returnJSON.put("SIZE_I", this.objectSize);
            returnJSON.put("TIMETAKEN_I", this.totalTime);
            returnJSON.put("TURNAROUNDTIME", this.turnAroundTime);
            returnJSON.put("REFERRER", this.referrer);
            returnJSON.put("USERAGENT", this.userAgent);
            returnJSON.put("VERSION", this.versionID);
            returnJSON.put("ERRORCODE", this.errorCode);
        }
        
        catch(JSONException ex){
            LOGGER.log(Level.SEVERE, "Exception while method: ", ex);
        }
        
        return returnJSON;
    }
    
    /**
     * Scans once: the first start character sets startInt, and the scan stops at the first end
     * character not taken as that start. With '[' and ']', "[t] x" gives "t". An empty span or no
     * end character (endInt stays 0) gives null, and exceptions are logged and also give null.
     */
    private String firstSubStringFinder(String wholeString, char start, char end) {

        String subString = null;

        try {
            int startInt = 0;
            int endInt = 0;
            int flag = 0;

            for (int i = 0; i < wholeString.length(); i++) {
                if (wholeString.charAt(i) == start && flag == 0) { // checking for first occurrence of the start symbol
                    startInt = i;
                    flag = 1;

                } else if (wholeString.charAt(i) == end) { // checks for ending symbol
                    endInt = i;
                    break;
                }
            }
            if (startInt + 1 < endInt) {
                subString = wholeString.substring(startInt + 1, endInt);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while finding first substring: ", ex);
        }

        return subString;
    }

}
