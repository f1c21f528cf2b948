/*
 * Holds one dynamic file-name pattern string together with the time zone used to resolve it, and
 * caches the id of the resolver whose base pattern matches it. The resolver id is looked up
 * through PatternUtils only on first request, unless it was set directly. A null time zone given
 * to a constructor or the setter leaves the zone at the JVM default.
 */
package com.calvodex.ela.server.common.io.file.pattern;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.common.io.file.pattern.handler.PatternHandler;

import java.util.TimeZone;

import org.elasticsearch.common.Strings;

public class DynamicPattern {

    /**
     * Captured once when the class loads, so later changes to the JVM default zone do not reach
     * new instances.
     */
    private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();

    private String dynamicPattern;
    private TimeZone timeZone = DEFAULT_TIMEZONE;
    private Long patternResolverId = null;
    private PatternHandler patternHandler;

    public DynamicPattern() {
        this(null, DEFAULT_TIMEZONE);
    }

    public DynamicPattern(String dynamicPattern) {
        this(dynamicPattern, DEFAULT_TIMEZONE);
    }

    public DynamicPattern(String dynamicPattern, String timeZoneID) {
        this.dynamicPattern = dynamicPattern;
        if (timeZoneID != null) {
            // An unrecognised zone ID gives GMT, by the contract of TimeZone.getTimeZone.
            timeZone = TimeZone.getTimeZone(timeZoneID);
        }
    }

    public DynamicPattern(String dynamicPattern, TimeZone timeZone) {
        this.dynamicPattern = dynamicPattern;
        if (timeZone != null) {
            this.timeZone = timeZone;
        }

    }

    /**
     * The lookup runs only while the id is null and the pattern is non-empty. A result of 0,
     * meaning no resolver matched, is non-null and is kept, so the database is not queried again.
     */
    public Long getPatternResolverId() throws DataAccessException {
        if (patternResolverId == null && !Strings.isNullOrEmpty(dynamicPattern)) {
            patternResolverId = PatternUtils.getDynamicPatternResolverId(dynamicPattern);
        }
        return patternResolverId;
    }

    public void setPatternResolverId(Long patternResolverId) {
        this.patternResolverId = patternResolverId;
    }

    public String getDynamicPattern() {
        return dynamicPattern;
    }

    public PatternHandler getPatternHandler() {
        return patternHandler;
    }

    public void setPatternHandler(PatternHandler patternHandler) {
        this.patternHandler = patternHandler;
    }

    public void setDynamicPattern(String dynamicPattern) {
        this.dynamicPattern = dynamicPattern;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        if (timeZone == null) {
            timeZone = DEFAULT_TIMEZONE;
        }
        this.timeZone = timeZone;
    }
}
