package com.calvodex.fap.common.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs what a thread of the product dies of, with the thread's name, instead of letting it end
 * unseen.
 */
public class FAPUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(FAPUncaughtExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOGGER.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), throwable);
    }
}
