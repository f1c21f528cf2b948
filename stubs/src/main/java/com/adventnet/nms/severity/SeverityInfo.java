/* Stand-in for the network-monitoring host's alarm severity names. */
package com.adventnet.nms.severity;

public class SeverityInfo {

    private static final String[] NAMES = {null, "Critical", "Major", "Minor", "Warning", "Clear"};

    private static final SeverityInfo INSTANCE = new SeverityInfo();

    public static SeverityInfo getInstance() {
        return INSTANCE;
    }

    /** Name of a severity level; "Unknown" for a level that has none. */
    public String getName(int severity) {
        return severity > 0 && severity < NAMES.length ? NAMES[severity] : "Unknown";
    }
}
