/*
 * Sends messages to one java.util.logging logger, turning the product's numeric levels into
 * java.util.logging levels through toLevel.
 */
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the network monitoring part. Levels: 1 error, 2 warning, 3 information, 4 detail.
 */
public class OpManagerLogger {

    private static final Logger LOGGER = Logger.getLogger(OpManagerLogger.class.getName());

    public static void printLog(int level, String message) {
        LOGGER.log(toLevel(level), message);
    }

    public static void printErr(int level, String message, Exception e) {
        LOGGER.log(toLevel(level), message, e);
    }

    static Level toLevel(int level) {
        switch (level) {
            case 1:
                return Level.SEVERE;
            case 2:
                return Level.WARNING;
            case 3:
                return Level.INFO;
            // Any number other than 1, 2 or 3, such as 4, 0 or 7, becomes FINE. The default
            // logging configuration, set at INFO, does not print FINE.
            default:
                return Level.FINE;
        }
    }
}
