package com.calvodex.itsf.common.settings.customparser.matcher;

import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Regex matcher won't throw any exception when process stuck by regex.
 * To over come this, use this class when executing matcher.
 * It throws <code>UncheckedTimeoutException</code> if log processed by regex crossed the timelimit
 */
public class TimeLimitRegexCharSequence implements CharSequence {

    private final CharSequence inner;
    private final static Logger LOGGER = Logger.getLogger(TimeLimitRegexCharSequence.class.getName());
    /**
     * Counts charAt calls so that the clock is read only on every 1000th call. A match can
     * therefore run up to 999 character reads past the deadline before it is stopped.
     */
    private int tempCount = 0;
    private final long timeOutTime;
    private final long timeOutInMillis;

    public TimeLimitRegexCharSequence(CharSequence inner, long timeOutInMillis) {
        this.inner = inner;
        this.timeOutInMillis = timeOutInMillis;
        // The deadline is fixed when the wrapper is built, not when matching starts. Any work
        // between construction and matching uses up the same time budget.
        timeOutTime = System.currentTimeMillis() + this.timeOutInMillis;
    }

    @Override
    public char charAt(int index) {

        // Reaching 1000 resets the counter. A match that reads fewer than 1000 characters in total
        // never checks the clock and cannot time out.
        if (++tempCount == 1000) {
            tempCount = 0;
            if (System.currentTimeMillis() > timeOutTime) {
                LOGGER.log(Level.FINE, "Pattern matching stopped due to timeout for log {0}", inner);
                // Unchecked, so it can pass through Matcher methods, which declare no checked
                // exceptions.
                throw new UncheckedTimeoutException("Timeout has occurred while matching pattern");
            }
        }

        return inner.charAt(index); // defer to inner CharSequence
    }

    @Override
    public int length() {
        return inner.length(); // defer to inner CharSequence
    }

    /**
     * Each subsequence gets a new counter and a new full timeOutInMillis counted from its own
     * creation, not the parent's remaining time.
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // subsequences are wrapped as well so they keep the time limit
        return new TimeLimitRegexCharSequence(inner.subSequence(start, end), timeOutInMillis);
    }

    /**
     * Returns the wrapped text unchanged, so string conversions of this sequence or its
     * subsequences give the original characters.
     */
    public String toString() {
        return inner.toString(); // defer to inner CharSequence
    }
}
