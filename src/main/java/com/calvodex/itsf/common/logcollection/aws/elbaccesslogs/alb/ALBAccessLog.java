/*
 * Parses one Application Load Balancer access-log line into typed fields and can render them as
 * JSON or flag the request as an error. The constructor matches the whole line against a single
 * named-group regex. It then splits compound fields (load balancer name, client and target
 * address, request line) into parts and turns "-" into 0 for numeric fields. Parse failures are
 * logged, not thrown, so callers get an object whose valid flag shows whether every field was
 * filled. toJson layers the ALB fields on the superclass JSON, and isErrorRequest gives 1 or 0 for
 * error counting.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.alb;

import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.ELBAccessLog;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ALBAccessLog extends ELBAccessLog {
    private final static Logger LOGGER = Logger.getLogger(ELBAccessLog.class.getName());
    protected String protocolType;
    protected double requestProcessingTime;
    protected double backendProcessingTime;
    protected double responseProcessingTime;
    protected int targetStatusCode;
    protected String request;
    protected String requestHTTPMethod;
    protected String requestProtocol;
    protected String requestHost;
    protected int requestHostPort;
    protected String requestHostPath;
    protected String userAgent;
    protected String targetGroupArn;
    protected String traceId;
    protected String domainName;
    protected String chosenCertArn;
    protected String matchedRulePriority;
    protected String requestCreationTime;
    protected String actionsExecuted;
    protected String redirectUrl;
    protected String errorReason;
    protected String[] targetList;
    protected Long[] targetStatusCodeList;
    protected String classification;
    protected String classificationReason;
    /**
     * Each group matches either a run of non-space characters or a double-quoted text that may
     * contain spaces, in the fixed field order of the log line; the group names are what the
     * constructor reads back, so renaming one here means renaming it there too.
     */
    private static final String ALB_REGEX = "(?<protocolType>[^ ]*) (?<timeStamp>[^ ]*) (?<elb>[^ ]*) (?<client>[^ ]*) (?<target>[^ ]*) (?<requestProcessingTime>[^ ]*) (?<backendProcessingTime>[^ ]*) " +
            "(?<responseProcessingTime>[^ ]*) (?<elbStatusCode>[^ ]*) (?<targetStatusCode>[^ ]*) (?<receivedBytes>[^ ]*) (?<sentBytes>[^ ]*) \\\"(?<request>[^\\\"]*)\\\" \\\"(?<userAgent>[^\\\"]*)\\\" " +
            "(?<sslCipher>[^ ]*) (?<sslProtocol>[^ ]*) (?<targetGroupArn>[^ ]*) \\\"(?<traceId>[^\\\"]*)\\\" \\\"(?<domainName>[^\\\"]*)\\\" \\\"(?<chosenCertArn>[^\\\"]*)\\\" (?<matchedRulePriority>[^ ]*) " +
            "(?<requestCreationTime>[^ ]*) \\\"(?<actionsExecuted>[^\\\"]*)\\\" \\\"(?<redirectUrl>[^\\\"]*)\\\" \\\"(?<errorReason>[^\\\"]*)\\\" \\\"(?<targetPortList>[^\\\"]*)\\\" " +
            "\\\"(?<targetStatusCodeList>[^\\\"]*)\\\" \\\"(?<classification>[^\\\"]*)\\\" \\\"(?<classificationReason>[^\\\"]*)\\\"";

    private static final Pattern PATTERN = Pattern.compile(ALB_REGEX);

    public ALBAccessLog(String logEntry) {
        try {
            Matcher matcher = PATTERN.matcher(logEntry);
            // find() is used rather than matches(), so extra text after the last quoted field does
            // not stop a match.
            if (matcher.find()) {
                protocolType = matcher.group("protocolType");
                timeStamp = matcher.group("timeStamp");
                String elbName =matcher.group("elb");
                // A "-" name is kept as is; otherwise only the second slash-separated segment is
                // stored, e.g. "app/name/id" gives "name".
                if("-".equalsIgnoreCase(elbName)) {
                    elb=elbName;
                } else {
                    elb =elbName.split("/",3)[1];
                }
                String client = matcher.group("client");
                if ("-".equalsIgnoreCase(client)) {
                    this.client = client;
                } else {
                    this.client = client;
                    clientIP = client.split(":",2)[0];
                    clientPort = client.split(":",2)[1];
                }
                backend = matcher.group("target");
                String target = matcher.group("target");
                // backendIP and backendPort stay unset for a "-" target, and isErrorRequest treats
                // a null backendPort as an error.
                if (!"-".equalsIgnoreCase(target)) {
                    backendIP = target.split(":",2)[0];
                    backendPort = target.split(":",2)[1];
                }
                String requestProcessingTime = matcher.group("requestProcessingTime");
                String backendProcessingTime = matcher.group("backendProcessingTime");
                String responseProcessingTime = matcher.group("responseProcessingTime");
                String elbStatusCode = matcher.group("elbStatusCode");
                String targetStatusCode = matcher.group("targetStatusCode");
                String receivedBytes = matcher.group("receivedBytes");
                String sentBytes = matcher.group("sentBytes");
                // Every "-" numeric field becomes 0 rather than -1, so a missing status code later
                // counts as an error in isErrorRequest.
                this.requestProcessingTime = requestProcessingTime.equals("-") ? 0 : Double.parseDouble(requestProcessingTime);
                this.backendProcessingTime = backendProcessingTime.equals("-") ? 0 : Double.parseDouble(backendProcessingTime);
                this.responseProcessingTime = responseProcessingTime.equals("-") ? 0 : Double.parseDouble(responseProcessingTime);
                this.elbStatusCode = elbStatusCode.equals("-") ? 0 : Integer.parseInt(elbStatusCode);
                this.targetStatusCode = targetStatusCode.equals("-") ? 0 : Integer.parseInt(targetStatusCode);
                this.receivedBytes = receivedBytes.equals("-") ? 0 : Long.parseLong(receivedBytes);
                this.sentBytes = sentBytes.equals("-") ? 0 : Long.parseLong(sentBytes);
                String request = matcher.group("request");
                // The literal "- - -" request is stored without splitting, which leaves method,
                // protocol, host, port and path unset.
                if ("- - -".equalsIgnoreCase(request)) {
                    this.request = request;
                } else {
                    this.request = request;
					this.requestHTTPMethod=request.split(" ",3)[0];
					String requestUrl=request.split(" ",3)[1];
					this.version=request.split(" ",3)[2];
					this.requestProtocol=requestUrl.split("://",2)[0];
					String hostPortUri=requestUrl.split("://",2)[1];
					this.requestHost=hostPortUri.split(":",2)[0];
					String hostAndPort=hostPortUri.split(":",2)[1];
					// Continuing the example, the URL gives protocol "https" and host "h", and
					// then "443/a?b" is split at the first "-" or "/", giving port 443 and path
					// "a?b" without its leading slash; a URL lacking "://" or ":" throws here, so
					// the line is logged and not marked valid.
					this.requestHostPort=hostAndPort.split("[-/]",2)[0].equals("-") ? 0 : Integer.parseInt(hostAndPort.split("[-/]",2)[0]);
					this.requestHostPath=hostAndPort.split("[-/]",2)[1];
                }
                this.userAgent = matcher.group("userAgent");
                this.sslCipher = matcher.group("sslCipher");
                this.sslProtocol = matcher.group("sslProtocol");
                this.targetGroupArn = matcher.group("targetGroupArn");
                this.traceId = matcher.group("traceId");
                this.domainName = matcher.group("domainName");
                this.chosenCertArn = matcher.group("chosenCertArn");
                this.matchedRulePriority = matcher.group("matchedRulePriority");
                this.requestCreationTime = matcher.group("requestCreationTime");
                this.actionsExecuted = matcher.group("actionsExecuted");
                this.redirectUrl = matcher.group("redirectUrl");
                this.errorReason = matcher.group("errorReason");
                // Both target lists stay null when the field is "-"; otherwise they are split on
                // commas, the status codes being turned into Longs by StringUtil.
                String targetList = matcher.group("targetPortList");
                if (!targetList.equals("-")) {
                    this.targetList = targetList.split(",");
                }
                String targetStatusCodeList = matcher.group("targetStatusCodeList");
                if (!targetStatusCodeList.equals("-")) {
                    this.targetStatusCodeList = StringUtil.stringArryToLongArray(targetStatusCodeList.split(","));
                }
                this.classification = matcher.group("classification");
                this.classificationReason = matcher.group("classificationReason");
                // valid becomes true only after every field above has been parsed, so an exception
                // part-way leaves earlier fields set but never sets valid to true.
                this.valid = true;
            } else {
                this.valid = false;
                // A non-matching line that starts with this notice is skipped quietly; any other
                // non-matching line raises an exception that the catch below logs with the full
                // line.
                if (!logEntry.startsWith("Enabled logging for loadbalancer")) {
                    throw new Exception("The Regex defined is not matching the incoming log. Kindly take action!! \nlog: " + logEntry);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing ALB Access Log",e);
        }
    }
    /**
     * Builds on the superclass JSON and adds ALB keys; BACKEND_PROCESSING_TIME here stays in raw
     * seconds, unlike the collector, which converts times to whole microseconds.
     */
    public JSONObject toJson() {
        JSONObject log =super.toJSON();
        try {
            log.put("PROTOCOL_TYPE",this.protocolType);
            log.put("BACKEND_PROCESSING_TIME",this.backendProcessingTime);
            log.put("BACKENDSTATUS",this.targetStatusCode);
            log.put("REQUEST",this.request);
            log.put("HTTPMETHOD",this.requestHTTPMethod);
            log.put("PROTOCOL",this.requestProtocol);
            log.put("DOMAIN",this.requestHost);
            log.put("PORT_I",this.requestHostPort);
            log.put("PATH",this.requestHostPath);
            log.put("VERSION",this.version);
            log.put("USERAGENT",this.userAgent);
            log.put("TARGETGROUP_ARN",this.targetGroupArn);
            log.put("TRACKER_ID",this.traceId);
            log.put("CLIENT_DOMAIN",this.domainName);
            log.put("CERT_ARN",this.chosenCertArn);
            log.put("PRIORITY_I",this.matchedRulePriority);
            log.put("ACTION",this.actionsExecuted);
            log.put("REDIRECT_URI",this.redirectUrl);
            log.put("FAILUREREASON",this.errorReason);
            log.put("TARGETLIST",this.targetList);
            log.put("TARGETSTATUSLIST",this.targetStatusCodeList);
            log.put("CLASSIFICATION",this.classification);
            log.put("REASON",this.classificationReason);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception while converting ElbAccess Log to json",ex);
        }
        return log;
    }
	/**
	 * Returns 1 if any one check below hits and 0 otherwise, so the result can be summed as a
	 * count.
	 */
	int isErrorRequest(){
			// Status codes are tested by their first decimal digit, so any 4xx or 5xx code
			// matches.
			if(String.valueOf(this.elbStatusCode).startsWith("4") || String.valueOf(this.elbStatusCode).startsWith("5")){
				return 1;
			}else if(this.elbStatusCode ==0||this.targetStatusCode ==0){
				return 1;
			}else if(String.valueOf(this.targetStatusCode).startsWith("4") || String.valueOf(this.targetStatusCode).startsWith("5")){
				return 1;
			}else if(this.backendPort ==null || this.requestProcessingTime ==-1|| this.responseProcessingTime ==-1|| this.backendProcessingTime ==-1){
			return 1;
			}else{
			return 0;
			}
	}
}
