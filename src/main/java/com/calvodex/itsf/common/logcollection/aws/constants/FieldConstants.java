/*
 * Holds the JSON key strings that the AWS log collectors write into each normalized record, plus
 * the severity labels and their numeric codes. Collectors pass these constants to JSONObject.put
 * instead of literals, so changing a value changes the key in every record that uses it while the
 * Java name stays the same. The class has only static final fields and no behaviour. The values
 * are compile-time constants, so code compiled against an old value keeps that old string until it
 * is recompiled.
 */
package com.calvodex.itsf.common.logcollection.aws.constants;

/**
 * Provides field names
 */
public class FieldConstants {
	
	/**
	 * Fields that will be used for all AWS Access logs
	 */	
	public static final String SEVERITY = "SEVERITY";
	public static final String MESSAGE_FIELDNAME = "MESSAGE";
	public static final String HOSTNAME="HOSTNAME";
	public static final String CALLER_FIELDNAME="CALLER";
	/**
	 * The constant name and its key differ: records carry "IENAME", and anything reading stored
	 * records must use that value, not the Java name.
	 */
	public static final String EVENTNAME_FIELDNAME = "IENAME";
	public static final String LOG_EVENT_NAME = "LOG_EVENT_NAME";
	public static final String SOURCE_FIELDNAME = "SOURCE";
	public static final String TRAILARN_FIELDNAME = "TRAILARN";
	public static final String SOURCETYPE_FIELDNAME = "SOURCETYPE";
	
	public static final String HOSTID = "HOSTID";
	
	public static final String HOSTTYPE = "HOSTTYPE";
	
	/**
	 * The key is "RAWLOG_NS", not "RAWLOG", and readers of stored records must match this exact
	 * string.
	 */
	public static final String RAWLOG_FIELDNAME = "RAWLOG_NS";
	/**
	 * The ELB collector stores 1 or 0 here for each record from the parsed entry's error check, so
	 * summing it over records gives an error total.
	 */
	public static final String ERRORCOUNT = "ERRORCOUNT";
	public static final String ERROR_CODE = "ERRORCODE";
	
	public static final String USER_AGENT = "USERAGENT";
	
	public static final String ACCOUNT_NAME = "ACCOUNT_NAME";
	/**
	 * The text key and the numeric key below are different strings, so both forms can sit in one
	 * record without one overwriting the other; the ELB collector writes the "_I" key with a long.
	 */
	public static final String RECEIEVED_BYTES_STR = "RECEIVED_BYTES";
	public static final String SENT_BYTES_STR = "SENT_BYTES";
	
	public static final String RECEIEVED_BYTES = "RECEIVED_BYTES_I";
	public static final String SENT_BYTES = "SENT_BYTES_I";
	
	
	public static final String ACCOUNTID = "ACCOUNTID";
	public static final String REQUEST_FIELDNAME="REQUEST";
    
    public static final String COMMON_REPORT_NAME = "COMMON_REPORT_NAME";
    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String IPADDRESS = "IPADDRESS";
	
	public static final String EVENTVERSION             = "EVENTVERSION";
	public static final String EVENTSOURCE              = "EVENTSOURCE";
    public static final String SOURCE_REGION            = "SOURCE_REGION";
    public static final String ERRORMESSAGE             = "ERRORMESSAGE";
    public static final String REQUESTPARAMETERS        = "REQUESTPARAMETERS";

    // AWS cloudtrail
    public static final String EVENT_TYPE               = "EVENT_TYPE";
	public static final String EVENT                    = "EVENT";
	public static final String IEGROUP                  = "IEGROUP";
	public static final String APIVERSION               = "APIVERSION";
	public static final String READONLY                 = "READONLY";
	public static final String VPCENDPOINTID            = "VPCENDPOINTID";
    public static final String EVENTCATEGORY            = "EVENTCATEGORY";
    public static final String LOGINTO                  = "LOGINTO";
    public static final String TYPE                     = "TYPE";
    public static final String ACTION                   = "ACTION";
    public static final String OUTCOME                  = "OUTCOME";
	
	/**
	 * CloudTrail Event fields
	 */
	public static final String ROLE_FIELDNAME = "ROLE";
    public static final String POLICY_FIELDNAME = "POLICY_NAME";
    public static final String GROUP_FIELDNAME = "GROUPNAME";
    /**
     * The key is "USERNAME" even though the constant is named for IAM users.
     */
    public static final String IAMUSER_FIELDNAME  = "USERNAME";
	public static final String RECORD_FIELDNAME = "RECORDNAME";
	public static final String RECORDVALUE_FIELDNAME = "RECORDVALUE";
    public static final String RECORDACTION_FIELDNAME = "RECORDACTION";
    public static final String BUCKET_OWNER_FIELDNAME = "OWNERNAME";
    public static final String BUCKET_FIELDNAME = "BUCKETNAME";
	
	/**
	 * S3 access Log Fields
	 */
	
	public static final String REMOTE_IP_FIELDNAME="REMOTE_IP";
    public static final String REQUESTOR_FIELDNAME="REQUESTOR";
    public static final String REQUESTID_FIELDNAME="REQUESTID";
    public static final String KEY_FIELDNAME="KEY";
    /**
     * This is the only lowercase key in the class; JSONObject keys are case-sensitive, so looking
     * up "SC_STATUS" would not find it.
     */
    public static final String SC_STATUS_FIELDNAME="sc_status";
    /**
     * The ELB collector writes the ELB status code here as an int.
     */
    public static final String HTTP_STATUS_FIELDNAME="HTTPSTATUS";
    public static final String SIZE_FIELDNAME_STR="SIZE";
    public static final String TIME_TAKEN_FIELDNAME_STR = "TIME_TAKEN";
    public static final String SIZE_FIELDNAME="SIZE_I";
    /**
     * The key is "TIMETAKEN_I", with no underscore between the words, unlike TIME_TAKEN above.
     * CLBAccessLogCollector stores here the sum of the request, backend and response processing
     * times in microseconds, so 0.5 s, 1.0 s and 0 s give 1500000.
     */
    public static final String TIME_TAKEN_FIELDNAME="TIMETAKEN_I";
	public static final String TURNAROUND_TIME_FIELDNAME="TURNAROUNDTIME";
    public static final String REFERRER_FIELDNAME="REFERRER";
    
 /**
	 * ELB access Log fields
	 */
	
	public static final String ELB = "ELB";
	public static final String CLIENT = "CLIENT";
	public static final String CLIENT_IP = "CLIENTIP";
	public static final String CLIENT_PORT = "CLIENTPORT";
	public static final String BACKEND = "BACKEND";
	public static final String BACKEND_IP = "BACKENDIP";
	public static final String BACKEND_PORT = "BACKENDPORT";
	public static final String REQUEST_PROCESSING_TIME = "REQUEST_PROCESSING_TIME";
	public static final String BACKEND_PROCESSING_TIME = "BACKEND_PROCESSING_TIME";
	public static final String RESPONSE_PROCESSING_TIME = "RESPONSE_PROCESSING_TIME";
	public static final String BACKEND_STATUS = "BACKENDSTATUS";
	public static final String HTTPMETHOD = "HTTPMETHOD";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String DOMAIN = "DOMAIN";
	/**
	 * "PORT" and "PORT_I" are separate keys, as with the byte counts; the collector puts the
	 * parsed int request port under "PORT_I".
	 */
	public static final String PORT_STR = "PORT";
	public static final String PORT = "PORT_I";
	public static final String VERSION = "VERSION";
	public static final String PATH = "PATH";
	public static final String SSL_CIPHER = "SSLCIPHER";
	public static final String SSL_PROTOCOL = "SSLPROTOCOL";
 

	/**
     * Logging Severity
     */
    public static final String SEVERITY_WARNING     = "WARNING";
    public static final String SEVERITY_FAILURE     = "FAILURE";
    public static final String SEVERITY_ERROR     = "ERROR";
	public static final String SEVERITY_INFORMATION = "INFORMATION";
	
	/**
	 * The codes rise from FAILURE 2 through ERROR 3 and WARNING 4 to INFORMATION 6, and 5 is not
	 * assigned here, so the codes do not form a dense range.
	 */
	public static final int SEVERITY_WARNING_INT     = 4;
    public static final int SEVERITY_FAILURE_INT     = 2;
    public static final int SEVERITY_ERROR_INT     = 3;
	public static final int SEVERITY_INFORMATION_INT = 6;


	public static final String PROTOCOL_TYPE = "PROTOCOL_TYPE";
	public static final String TARGETGROUP_ARN = "TARGETGROUP_ARN";
	public static final String TRACKER_ID = "TRACKER_ID";
	public static final String CLIENT_DOMAIN = "CLIENT_DOMAIN";
	public static final String CERT_ARN = "CERT_ARN";
	public static final String PRIORITY_I = "PRIORITY_I";
	public static final String REDIRECT_URI = "REDIRECT_URI";
	public static final String FAILUREREASON = "FAILUREREASON";
	public static final String TARGETLIST = "TARGETLIST";
	public static final String TARGETSTATUSLIST = "TARGETSTATUSLIST";

	public static final String CLASSIFICATION = "CLASSIFICATION";
	public static final String REASON = "REASON";
	public static final String TLS_LISTENER = "TLS_LISTENER";
	public static final String CONNECTION_TIME = "CONNECTION_TIME";
	public static final String HANDSHAKE_TIME = "HANDSHAKE_TIME";
	public static final String TLS_ALERT = "TLS_ALERT";
	public static final String CERT_SERIAL = "CERT_SERIAL";
	public static final String TLS_NAMED_GROUP = "TLS_NAMED_GROUP";
	public static final String PROTOCOL_APP = "PROTOCOL_APP";


}
