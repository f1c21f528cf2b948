/*
 * Reads SAP log files as fixed-width records of logLength characters rather than as
 * newline-terminated lines. open skips the records already counted in the import properties. The
 * iterator's hasNext then reads the next record into the shared fields chArr and logLine, and next
 * returns that text with NUL characters stripped and counts it. When a record does not match the
 * format prefix, hasNext looks for the prefix inside that record, or inside it joined with the
 * following record, and re-aligns from the match. hasNext must run before each next, because next
 * only returns what hasNext last left in logLine.
 */
package com.calvodex.itsf.common.logcollection.importlog.processor.sap;

import com.adventnet.persistence.DataAccessException;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.calvodex.itsf.common.logcollection.importlog.processor.LogBuilder;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SAPLogBuilder extends LogBuilder {

	/**
	 * logLine carries the text read by hasNext over to next; chArr is the reused read buffer, and
	 * it only exists once open has run.
	 */
	private String logLine = "";char[] chArr;

	private static final Logger LOGGER = Logger.getLogger(SAPLogBuilder.class.getName());

	public SAPLogBuilder (DefaultImportLogProperties logProperties){
		super(logProperties);
	}
	
	@Override
	public void setLogLength(int logLength) {
		this.logLength = logLength;
	}
	
	@Override
	public boolean open() throws Exception {
		Long alreadyReadCount = logProperties.getLineCount();
		long charCount = 0;
		if(alreadyReadCount == null){
			alreadyReadCount = 0L;
		}
		if(alreadyReadCount > 0){
			// Resumes by character offset: with 120 records already read and logLength 200, the
			// reader skips 24000 characters and lineCount continues from 120.
			charCount = alreadyReadCount * logLength;
			bufferedReader.skip(charCount);
			lineCount = alreadyReadCount;
		}
		chArr = new char[logLength];
		return true;
	}
	
	@Override
	public Iterator<String> iterator(){
		return new SingleLineIterator();
	}
	
	private class SingleLineIterator implements Iterator<String> {
		private String prefix = null;
		private NamedPattern pattern, logstartpattern;

		public SingleLineIterator() {
			try {
				// If the prefix lookup throws, prefix stays null and isLogStart accepts every
				// record, so the two patterns are never used.
				prefix = ITSFFormatUtil.getFormatLogPrefix(logProperties.getLogFormatId());
				pattern = NamedPattern.compile(prefix);
				// isLogStart uses String.matches, so this anchored pattern has to match the entire
				// record, while the unanchored pattern finds the prefix anywhere in a misaligned
				// record.
				logstartpattern = NamedPattern.compile("^"+prefix);
			} catch (DataAccessException e) {
				LOGGER.info("IMPORT: Unable to find prefix for sap from database");
				LOGGER.log(Level.SEVERE, "Exception occurred", e);
			}
		}

		@Override
		public boolean hasNext() {
			NamedMatcher matcher;
			try {
				if(bufferedReader.read(chArr, 0, logLength) == -1)
				{
					return false;
				}
				logLine = new String(chArr);
				if(isLogStart(logLine)) {
					return true;
				}
				LOGGER.info("Log prefix failed for sap log");
				LOGGER.fine("Log Detail : "+logLine);
				matcher = pattern.matcher(logLine);
				if (matcher.find()) {
					return isLogNormalized(matcher);
				}
				// No prefix was found in one record, so the next record is appended and the search
				// runs over both, which catches a prefix split across the boundary; if there is
				// still no match, iteration ends.
				if(bufferedReader.read(chArr, 0, logLength) == -1)
				{
					return false;
				}
				logLine = logLine+new String(chArr);
				matcher = pattern.matcher(logLine);
				if(!matcher.find()) {
					return false;
				}
				return isLogNormalized(matcher);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred", e);
				throw new RuntimeException("SAPLogBuilder: Exception occurred, Stopping the current process");
			}
		}

		@Override
		public String next() {
			// Counts the characters before the NULs are removed, so totalProcessedSize includes
			// any padding.
			StringBuilder currentLogLine = new StringBuilder(logLine);
			totalProcessedSize += currentLogLine.length();
			// chArr starts out filled with NUL characters, so buffer padding that was never
			// overwritten is removed here.
			logLine = logLine.replace("\0", "");
			lineCount++;
			return logLine;
		}

		private boolean isLogStart(String logLine) {
			return (prefix==null || logLine.matches(logstartpattern.standardPattern()));
		}

		private boolean isLogNormalized(NamedMatcher matcher) {
			// Drops the text before the match and reads logStartPosition more characters into
			// chArr. new String(chArr) then appends the whole buffer. For example, with logLength
			// 100 and a match at 30, 70 characters are kept, and the 30 new characters plus the 70
			// older ones still in chArr follow them, giving 170.
			int logStartPosition = matcher.start();
			try {
				if(bufferedReader.read(chArr, 0, logStartPosition) == -1)
				{	
					return false;
				}
				logLine = logLine.substring(logStartPosition);
				logLine = logLine+new String(chArr);
			} catch (IOException e) {
				LOGGER.severe("IOException Exception Occurred.");
				throw new RuntimeException("SAPLogBuilder: Exception occurred, Stopping the current process");
			}
			return true;
		}

	}

}
