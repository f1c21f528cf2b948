/*
 * Parses the User-Agent header once, in the constructor, with one Parser shared by every instance,
 * then reads browser, OS and device from the parsed client; a null header is parsed as an empty
 * one.
 */
package com.calvodex.fileauditplus.objects.internalauditing;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * The browser, operating system and device a request's User-Agent header names.
 */
public class UserAgent {

    private static final Parser PARSER = new Parser();

    private final Client client;

    public UserAgent(String userAgentHeader) {
        this.client = PARSER.parse(userAgentHeader == null ? "" : userAgentHeader);
    }

    /**
     * Major 10 and minor 2 give "10.2"; without a minor just "10", and without a major null
     * whatever the minor.
     */
    private static String version(String major, String minor) {
        if (major == null) {
            return null;
        }
        return minor == null ? major : major + "." + minor;
    }

    public String getBrowserName() {
        return client.userAgent.family;
    }

    public String getBrowserVersion() {
        return version(client.userAgent.major, client.userAgent.minor);
    }

    public String getOsName() {
        return client.os.family;
    }

    public String getOsVersion() {
        return version(client.os.major, client.os.minor);
    }

    public String getDeviceType() {
        return client.device.family;
    }
}
