/* Stand-in for the network-monitoring host's server details. */
package com.adventnet.nms.util;

public class PureServerUtils {

    /** The database the platform runs on: PostgreSQL in this build. */
    public static String getDatabaseName() {
        return "POSTGRESQL";
    }
}
