/*
 * Parses one Network Load Balancer access log line with a single named-group regex. The values go
 * into the shared ELBAccessLog fields plus the NLB-specific connection and TLS fields below. The
 * constructor sets valid to true on a match and false otherwise, and logs any non-matching line
 * except the load balancer's logging-enabled notice. toJson layers these NLB fields onto the
 * parent's JSON form.
 */
package com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.nlb;

import com.calvodex.itsf.common.logcollection.aws.elbaccesslogs.ELBAccessLog;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NLBAccessLog extends ELBAccessLog {

    private static final Logger LOGGER = Logger.getLogger(ELBAccessLog.class.getName());
    protected String protocolType;
    protected String listener;
    protected double connectionTime;
    protected double tlsHandshakeTime;
    protected int incomingTlsAlert;
    protected String chosenCertArn;
    protected String chosenCertSerial;
    protected String tlsNamedGroup;
    protected String domainName;
    protected String alpnFeProtocol;
    protected String alpnBeProtocol;
    protected String alpnClientPreferenceList;

    //space-separated fields of an NLB access log line
    private static final String NLB_REGEX = "(?<protocolType>[^ ]*) "
            + "(?<version>[^ ]*) "
            + "(?<timeStamp>[^ ]*) "
            + "(?<elb>[^ ]*) "
            + "(?<listener>[^ ]*) "
            + "(?<client>[^ ]*) "
            + "(?<destination>[^ ]*) "
            + "(?<connectionTime>[^ ]*) "
            + "(?<tlsHandshakeTime>[^ ]*) "
            + "(?<receivedBytes>[^ ]*) "
            + "(?<sentBytes>[^ ]*) "
            + "(?<incomingTlsAlert>[^ ]*) "
            + "(?<chosenCertArn>[^ ]*) "
            + "(?<chosenCertSerial>[^ ]*) "
            + "(?<tlsCipher>[^ ]*) "
            + "(?<tlsProtocolVersion>[^ ]*) "
            + "(?<tlsNamedGroup>[^ ]*) "
            + "(?<domainName>[^ ]*) "
            + "(?<alpnFeProtocol>[^ ]*) "
            + "(?<alpnBeProtocol>[^ ]*) "
            + "(?<alpnClientPreferenceList>[^ ]*)";

    /**
     * Each group is [^ ]*, so it may be empty but never spans a space, and a line needs at least
     * twenty separating spaces. Because find() is used, any fields after the last group are
     * ignored.
     */
    private static final Pattern PATTERN = Pattern.compile(NLB_REGEX);

    public NLBAccessLog(String logEntry) {
        try {
            Matcher matcher = PATTERN.matcher(logEntry);
            if (matcher.find()) {
                protocolType = matcher.group("protocolType");

                String version = matcher.group("version");
                // A "-" version is stored as "0".
                this.version = version.equals("-") ? "0" : version;

                timeStamp = matcher.group("timeStamp");

                // Unlike the CLB parser, "-" values are kept as "-" rather than null. A name such
                // as "net/my-nlb/50dc" keeps only its middle segment, "my-nlb".
                String elbName = matcher.group("elb");
                if ("-".equalsIgnoreCase(elbName)) {
                    elb = elbName;
                } else {
                    elb = elbName.split("/", 3)[1];
                }

                listener = matcher.group("listener");

                String client = matcher.group("client");
                if ("-".equalsIgnoreCase(client)) {
                    this.client = client;
                } else {
                    this.client = client;
                    clientIP = client.split(":", 2)[0];
                    clientPort = client.split(":", 2)[1];
                }

                String destination = matcher.group("destination");
                if ("-".equalsIgnoreCase(destination)) {
                    backend = destination;
                } else {
                    this.backend = destination;
                    backendIP = destination.split(":", 2)[0];
                    backendPort = destination.split(":", 2)[1];
                }

                String connectionTime = matcher.group("connectionTime");
                String tlsHandshakeTime = matcher.group("tlsHandshakeTime");
                String receivedBytes = matcher.group("receivedBytes");
                String sentBytes = matcher.group("sentBytes");
                String incomingTlsAlert = matcher.group("incomingTlsAlert");

                // Numeric fields default to 0 for "-". The two times are stored as parsed ("0.125"
                // becomes 0.125) and are scaled only by the collector.
                this.connectionTime = connectionTime.equals("-") ? 0 : Double.parseDouble(connectionTime);
                this.tlsHandshakeTime = tlsHandshakeTime.equals("-") ? 0 : Double.parseDouble(tlsHandshakeTime);
                this.receivedBytes = receivedBytes.equals("-") ? 0 : Long.parseLong(receivedBytes);
                this.sentBytes = sentBytes.equals("-") ? 0 : Long.parseLong(sentBytes);
                this.incomingTlsAlert = incomingTlsAlert.equals("-") ? 0 : Integer.parseInt(incomingTlsAlert);
                // The TLS and ALPN fields are copied verbatim, so an absent value stays "-".
                this.chosenCertArn = matcher.group("chosenCertArn");
                this.chosenCertSerial = matcher.group("chosenCertSerial");
                this.sslCipher = matcher.group("tlsCipher");
                this.sslProtocol = matcher.group("tlsProtocolVersion");
                this.tlsNamedGroup = matcher.group("tlsNamedGroup");
                this.domainName = matcher.group("domainName");
                this.alpnFeProtocol = matcher.group("alpnFeProtocol");
                this.alpnBeProtocol = matcher.group("alpnBeProtocol");
                this.alpnClientPreferenceList = matcher.group("alpnClientPreferenceList");

                valid = true;
            } else {
                // A non-matching line is marked invalid. The logging-enabled notice is skipped
                // quietly; any other line raises an exception that the catch below logs, so
                // construction does not throw for it.
                valid = false;
                if (!logEntry.startsWith("Enabled logging for loadbalancer")) {
                    throw new Exception("The Regex defined is not matching the incoming log. Kindly take action!! \nlog: " + logEntry);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing NLB Access Log", e);
        }
    }

    /**
     * Starts from the parent's JSON and adds the NLB fields. TIMETAKEN_I is the raw sum of the two
     * times as parsed, e.g. 0.002 + 0.125 = 0.127.
     */
    public JSONObject toJson() {
        JSONObject log = super.toJSON();
        try {
            log.put("TLS_LISTENER", listener);
            log.put("PROTOCOL_TYPE", protocolType);
            log.put("CONNECTION_TIME", connectionTime);
            log.put("HANDSHAKE_TIME", tlsHandshakeTime);
            log.put("TLS_ALERT", incomingTlsAlert);
            log.put("CERT_ARN", chosenCertArn);
            log.put("CERT_SERIAL", chosenCertSerial);
            log.put("TLS_NAMED_GROUP", tlsNamedGroup);
            log.put("CLIENT_DOMAIN", domainName);
            log.put("PROTOCOL_APP", alpnFeProtocol);
            log.put("PROTOCOL", alpnBeProtocol);
            log.put("TIMETAKEN_I", tlsHandshakeTime + connectionTime);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception while converting ElbAccess Log to json", ex);
        }

        return log;
    }

}
