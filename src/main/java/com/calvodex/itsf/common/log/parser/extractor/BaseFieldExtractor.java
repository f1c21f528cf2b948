/*
 * Keeps the state every field extractor shares: a format id fixed at construction, a settable
 * header line, and a time zone. Subclasses implement extractFields to fill the given map from one
 * line.
 */
package com.calvodex.itsf.common.log.parser.extractor;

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
	 * Starts as the JVM default zone; subclasses read it when parsing date strings.
	 */
	TimeZone timeZone = TimeZone.getDefault();

	public BaseFieldExtractor(final Long formatId) throws DataAccessException {
		this.formatId = formatId;
	}

	public abstract void extractFields(Map<String, Object> dataMap, Object line)
			throws Exception;

	/**
	 * @return the headerLine
	 */
	public String getHeaderLine() {
		return headerLine;
	}

	/**
	 * @param headerLine
	 *            the headerLine to set
	 */
	public void setHeaderLine(String headerLine) {
		this.headerLine = headerLine;
	}

}
