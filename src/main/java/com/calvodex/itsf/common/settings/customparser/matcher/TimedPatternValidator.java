package com.calvodex.itsf.common.settings.customparser.matcher;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.util.concurrent.TimeoutException;

/**
 * Pattern matching with a time limit.
 * The log is wrapped in a {@link TimeLimitRegexCharSequence} before it is matched against the pattern.
 */
public class TimedPatternValidator {
    /**
     * Validates the <code>log</code> with the <code>pattern</code>.
     * If the timeout is crossed then timeout exception will be thrown.
     *
     * @param log     log string
     * @param pattern regex pattern
     * @param timeOut timeout for log and pattern
     * @return true when pattern matched the given log otherwise false
     * @throws TimeoutException it will throw if timeout occurred while matching the log.
     */
    public static boolean matchPattern(String log, String pattern, long timeOut) throws TimeoutException {
        // The deadline starts here, before the pattern is compiled, so compile time counts against
        // timeOut.
        TimeLimitRegexCharSequence charSequence = new TimeLimitRegexCharSequence(log, timeOut);
        NamedMatcher namedMatcher = NamedPattern.compile(pattern).matcher(charSequence);
        // Any failure inside find is reported as a TimeoutException, not only a timeout.
        return find(namedMatcher);
    }

    /**
     * Same as matchPattern, but a timeout returns false and cannot be told apart from "no match".
     * compile is outside the try, so an exception thrown by compile still propagates.
     */
    public static boolean isPatternMatched(String log, String pattern, long timeOut) {
        TimeLimitRegexCharSequence charSequence = new TimeLimitRegexCharSequence(log, timeOut);
        NamedMatcher namedMatcher = NamedPattern.compile(pattern).matcher(charSequence);
        try {
            return find(namedMatcher);
        } catch (TimeoutException e) {
            return false;
        }
    }

    /**
     * To solve time limit issue, we are using <code>TimeLimitRegexCharSequence</code>, if regex execution using this time limit char sequence then <code>UncheckedTimeoutException</code> will be thrown if it crossed the timeout limit.
     * This util method will return true when no timeout exception thrown otherwise returns false.
     *
     * @param namedMatcher Created Named matcher using derived {@code TimeLimitRegexCharSequence}
     * @return true if pattern found in given log.
     */
    public static boolean isPatternMatched(NamedMatcher namedMatcher) {
        // Only UncheckedTimeoutException is turned into false; other runtime exceptions from find
        // propagate. The timeout applies only if the matcher was built on a
        // TimeLimitRegexCharSequence.
        try {
            return namedMatcher.find();
        } catch (UncheckedTimeoutException ignored) {
        }
        return false;
    }

    /**
     * Every exception from find(), whatever its cause, becomes a TimeoutException with the same
     * message. The original exception is not attached.
     */
    private static boolean find(NamedMatcher namedMatcher) throws TimeoutException {
        try {
            return namedMatcher.find();
        } catch (Exception ignored) {
            throw new TimeoutException("Timeout has occurred while matching pattern");
        }
    }
}
