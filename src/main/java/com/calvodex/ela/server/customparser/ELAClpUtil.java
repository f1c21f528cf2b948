/*
 * Runs a regex find that can be cut off after a time limit, with one shared scheduler thread
 * serving all callers.
 */
package com.calvodex.ela.server.customparser;

import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

public class ELAClpUtil {

    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();

    public static boolean isPatternMatched(Matcher matcher, StateFulCharSequence stateFulCharSequence, long timeOutInMillSeconds) throws TimeoutException {
        // The sequence is scheduled to run once the timeout elapses; an UncheckedTimeoutException
        // raised while find is scanning is rethrown as a checked TimeoutException, and otherwise
        // find's result is returned.
        EXECUTOR_SERVICE.schedule(stateFulCharSequence, timeOutInMillSeconds, TimeUnit.MILLISECONDS);
        try{
            return matcher.find();
        }
        catch (UncheckedTimeoutException ignored){
            throw new TimeoutException("Timeout has occurred while matching pattern");
        }
    }
}
