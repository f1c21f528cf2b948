/*
 * Logs an exception's full stack trace as plain text after an optional message, using the caller's
 * logger and level; the shorter overload passes an empty message.
 */
package com.calvodex.dsp.framework.component.base.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DSPLogger {

    public static void printStackTrace(Logger logger, Level level, Exception ex) {
        DSPLogger.printStackTrace(logger, level, ex, "");
    }

    public static void printStackTrace(Logger logger, Level level, Exception ex, String msg) {
        String stackTrace = ExceptionUtils.getStackTrace(ex);
        logger.log(level, msg + " " + stackTrace);
    }

}
