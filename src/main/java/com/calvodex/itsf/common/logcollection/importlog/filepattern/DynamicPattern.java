/*
 * Holds a dynamic file-name pattern string together with the time zone to resolve it in, and finds
 * the id of its resolver lazily. getPatternResolverId asks PatternUtils only while no id is set
 * and the pattern is non-empty, then keeps the result. setPatternResolverId can therefore preload
 * an id, or force a fresh lookup when given null.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.TimeZone;

public class DynamicPattern {
    /**
     * Captured once when the class loads, so later changes to the JVM default do not reach
     * patterns built afterwards.
     */
    private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();
    private String dynamicPattern;
    private TimeZone timeZone = DEFAULT_TIMEZONE;
    private Long patternResolverId = null;

    public DynamicPattern() {
        this(null, DEFAULT_TIMEZONE);
    }

    public DynamicPattern(String dynamicPattern) {
        this(dynamicPattern, DEFAULT_TIMEZONE);
    }

    public DynamicPattern(String dynamicPattern, String timeZoneID) {
        this.dynamicPattern = dynamicPattern;
        if (timeZoneID != null) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, while a null
            // id keeps the default.
            this.timeZone = TimeZone.getTimeZone(timeZoneID);
        }
    }

    public DynamicPattern(String dynamicPattern, TimeZone timeZone) {
        this.dynamicPattern = dynamicPattern;
        if (timeZone != null) {
            this.timeZone = timeZone;
        }
    }

    public Long getPatternResolverId() throws DataAccessException {
        if (this.patternResolverId == null && !StringUtil.isNullOrEmpty(this.dynamicPattern)) {
            patternResolverId = PatternUtils.getDynamicPatternResolverId(dynamicPattern);
        }
        return patternResolverId;
    }

    public void setPatternResolverId(Long patternResolverId) {
        this.patternResolverId = patternResolverId;
    }

    public String getDynamicPattern() {
        return this.dynamicPattern;
    }

    public void setDynamicPattern(String dynamicPattern) {
        this.dynamicPattern = dynamicPattern;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        // null resets the zone to the default, so this setter never stores a null zone.
        if (timeZone == null) {
            timeZone = DEFAULT_TIMEZONE;
        }
        this.timeZone = timeZone;
    }
}
