/*
 * Parses one Classic Load Balancer access log line into the shared ELBAccessLog fields plus the
 * CLB timing, status, request and user-agent fields below. The constructor eats the line from the
 * left, splitting off one space-delimited token at a time and keeping the rest in logEntry. It
 * then switches to quote-delimited extraction for the request and user agent, whose values contain
 * spaces. valid becomes true only if parsing reaches the end without a NumberFormatException, and
 * isErrorRequest later classifies the parsed entry for the collector.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.clb;

import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.ELBAccessLog;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CLBAccessLog extends ELBAccessLog {

    private static final Logger LOGGER = Logger.getLogger(ELBAccessLog.class.getName());

    protected double requestProcessingTime;

    protected double backendProcessingTime;

    protected double responseProcessingTime;

    protected int backendStatusCode;

    protected String request;

    protected String requestHTTPMethod;

    protected String requestProtocol;

    protected String requestHost;

    protected int requestHostPort;

    protected String requestHostPath;

    protected String userAgent;

    /**
     * Each split(" ", 2) pair reads the first token and keeps the remainder, so fields must arrive
     * in this fixed order: time, name, client, backend, three times, two status codes, two byte
     * counts, quoted request, quoted agent, cipher, protocol.
     */
    public CLBAccessLog(String logEntry) {
        try {
            timeStamp = logEntry.split(" ", 2)[0];
            logEntry = logEntry.split(" ", 2)[1];

            elb = logEntry.split(" ", 2)[0];
            logEntry = logEntry.split(" ", 2)[1];

            String temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                client = null;
            } else {
                client = logEntry.split(" ", 2)[0];
                String request = client;
                clientIP = request.split(":", 2)[0];
                clientPort = request.split(":", 2)[1];
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                backend = null;
            } else {
                backend = logEntry.split(" ", 2)[0];
                String request = backend;
                backendIP = request.split(":", 2)[0];
                backendPort = request.split(":", 2)[1];
            }
            logEntry = logEntry.split(" ", 2)[1];

            // A "-" time is stored as 0; a present one is parsed as a float and widened to double.
            temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                requestProcessingTime = 0d;
            } else {
                requestProcessingTime = Float.parseFloat(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                backendProcessingTime = 0d;
            } else {
                backendProcessingTime = Float.parseFloat(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                responseProcessingTime = 0d;
            } else {
                responseProcessingTime = Float.parseFloat(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                elbStatusCode = 0;
            } else {
                elbStatusCode = Integer.parseInt(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            if (temp.equals("-")) {
                backendStatusCode = 0;
            } else {
                backendStatusCode = Integer.parseInt(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            // Unlike the fields above, a "-" byte count assigns nothing, so receivedBytes keeps
            // its inherited value.
            if (!temp.equals("-")) {
                receivedBytes = Long.parseLong(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            temp = logEntry.split(" ", 2)[0];
            if (!temp.equals("-")) {
                sentBytes = Long.parseLong(temp);
            }
            logEntry = logEntry.split(" ", 2)[1];

            // logEntry now starts with a quote, so this returns the request text between the
            // quotes. The exact value "- - - ", with its trailing space, marks an absent request,
            // which is removed together with its quotes and the following space.
            temp = firstSubStringFinder(logEntry, '"', '"');
            if (temp.equals("- - - ")) {
                this.request = null;
                logEntry = logEntry.replaceFirst("\"- - - \" ", "");
            } else {
                this.request = temp;
                String request = this.request;
                requestHTTPMethod = request.split(" ", 2)[0];
                request = request.split(" ", 2)[1];
                requestProtocol = request.split("://", 2)[0];
                request = request.split("://", 2)[1];

                requestHost = request.split(":", 2)[0];
                request = request.split(":", 2)[1];
                requestHostPort = Integer.parseInt(request.split("/", 2)[0]);
                request = request.split("/", 2)[1];

                requestHostPath = request.split(" ", 2)[0];
                if (requestHostPath.equals("")) {
                    requestHostPath = null;
                }
                this.version = request.split(" ", 2)[1];
                temp = "\"" + temp + "\" ";
                // Pattern.quote keeps characters such as ? or . in the request literal. Removing
                // the trailing space as well leaves the user agent's opening quote at the front.
                logEntry = logEntry.replaceFirst(Pattern.quote(temp), "");
            }

            temp = firstSubStringFinder(logEntry, '"', '"');
            if (temp.equals("-")) {
                userAgent = null;
                logEntry = logEntry.replaceFirst("\"-\" ", "");
            } else {
                userAgent = temp;
                temp = "\"" + temp + "\" ";
                logEntry = logEntry.replaceFirst(Pattern.quote(temp), "");
            }

            // What remains is "cipher protocol". The protocol is everything after the first space,
            // and "-" for either becomes null.
            temp = logEntry.split(" ", 2)[0];
            String lastVal = logEntry.split(" ", 2)[1];
            if (temp.equals("-")) {
                sslCipher = null;
            } else {
                sslCipher = temp;
            }

            if (lastVal.equals("-")) {
                sslProtocol = null;
            } else {
                sslProtocol = lastVal;
            }

            valid = true;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing ELb Access Log", e);
        }

    }

    //Returns the text between the first startChar and the next endChar
    private String firstSubStringFinder(String wholeString, char startChar, char endChar) {
        // With equal start and end characters, the first match takes the first branch and the next
        // one ends the scan, so both quotes are excluded. Both characters must be present, because
        // an end left at 0 makes substring(start + 1, 0) throw.
        int start = 0;
        int end = 0;
        int flag = 0;
        for (int i = 0; i < wholeString.length(); i++) {
            if (wholeString.charAt(i) == startChar && flag == 0) {
                start = i;
                flag = 1;
            } else if (wholeString.charAt(i) == endChar) {
                end = i;
                break;
            }
        }
        String subString = wholeString.substring(start + 1, end);
        return subString;
    }

    boolean isValid() {
        return valid;
    }

    /**
     * Returns 1 or 0 as an int so the collector can store it as a count. An ELB or backend status
     * of 4xx or 5xx counts as an error, as does a status left at 0 by "-", a null backendPort, or
     * any time equal to -1. Example: ELB 200 with backend 503 gives 1.
     */
    int isErrorRequest() {
        if (String.valueOf(elbStatusCode).startsWith("4") || String.valueOf(elbStatusCode).startsWith("5")
                || (elbStatusCode == 0 || (backendStatusCode == 0) || String.valueOf(backendStatusCode).startsWith("4") || String.valueOf(backendStatusCode).startsWith("5") || backendPort == null || requestProcessingTime == -1 || responseProcessingTime == -1 || backendProcessingTime == -1)) {

            return 1;
        }
        return 0;
    }

}
