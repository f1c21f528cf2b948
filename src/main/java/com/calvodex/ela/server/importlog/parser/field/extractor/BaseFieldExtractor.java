/*
 * Base for extractors that parse one log line into named fields, writing them into a map the
 * caller supplies; each one is built for a format id, and subclasses provide extractFields.
 */
package com.calvodex.ela.server.importlog.parser.field.extractor;

import com.adventnet.persistence.DataAccessException;

import java.util.Map;
import java.util.TimeZone;

public abstract class BaseFieldExtractor {
    
    protected final Long formatId;
    protected String headerLine;
    
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
    /**
     * Starts as the JVM default zone, so extractors use it until setTimeZone replaces it.
     */
    TimeZone timeZone = TimeZone.getDefault();
    
    public BaseFieldExtractor(Long formatId) throws DataAccessException {
        this.formatId = formatId;
    }

    public abstract void extractFields(Map<String, Object> fields, String line) throws Exception;

    public String getHeaderLine() {
        return this.headerLine;
    }
}
