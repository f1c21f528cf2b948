/* Stand-in for the platform's security regex wrapper: whole-input matching with java.util.regex. */
package com.zoho.security.api.wrapper;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PatternMatcherWrapper {

    private static final Logger LOGGER = Logger.getLogger(PatternMatcherWrapper.class.getName());

    private final Pattern pattern;

    private boolean sensitiveValue;

    public PatternMatcherWrapper(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** A sensitive value is never written to the log. */
    public void sensitiveValue(boolean sensitiveValue) {
        this.sensitiveValue = sensitiveValue;
    }

    /** True when the whole input matches; null never matches. */
    public boolean matches(String input) {
        boolean matches = input != null && pattern.matcher(input).matches();
        if (!matches) {
            LOGGER.log(Level.FINE, "Value {0} does not match {1}", new Object[]{sensitiveValue ? "***" : input, pattern.pattern()});
        }
        return matches;
    }
}
