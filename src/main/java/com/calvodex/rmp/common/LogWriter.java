package com.calvodex.rmp.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The loggers of the backup module, one per area, and the stack trace text written with them.
 */
public class LogWriter {

    public static final Logger general = Logger.getLogger("com.calvodex.rmp.general");
    public static final Logger office365 = Logger.getLogger("com.calvodex.rmp.office365");
    public static final Logger azure = Logger.getLogger("com.calvodex.rmp.azure");
    public static final Logger backup = Logger.getLogger("com.calvodex.rmp.backup");
    public static final Logger elasticsearch = Logger.getLogger("com.calvodex.rmp.elasticsearch");
    public static final Logger gsuite = Logger.getLogger("com.calvodex.rmp.gsuite");
    public static final Logger virtual = Logger.getLogger("com.calvodex.rmp.virtual");

    /**
     * The throwable's stack trace as printed, causes included; "null" for a null argument.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
