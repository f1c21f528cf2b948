/*
 * Splits a SAP audit export into fixed-width records and hands them out through an iterator,
 * resuming after records already imported. The constructor sizes a shared char buffer to the
 * record length and skips past earlier records. hasNext reads the next record into that buffer and
 * into the shared logLine, realigning on the prefix pattern when a record does not start with it.
 * next only returns and counts what hasNext left in logLine. Because hasNext consumes input, calls
 * must alternate hasNext then next.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.persistence.DataAccessException;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class SAPLogBuilder extends LogBuilder
{

    private String formatName;
    BufferedReader bufferedReader;
    LogProperties logProperties;
    private String logLine = ""; //No I18N
    LogBuilder logBuilder;
    int logLength;
    char[] chArr;
    private static final Logger LOGGER = Logger.getLogger(SAPLogBuilder.class.getName());

    public SAPLogBuilder(LogProperties logProperties, LogBuilder logBuilder) throws Exception
    {
        super(logProperties);
        formatName = FormatUtil.getFormatName(logProperties.getLogFormatId());
        bufferedReader = logBuilder.getBufferedReader(formatName);
        this.logBuilder = logBuilder;
        this.logProperties = logProperties;
        this.logLength = logLength(formatName);
	// Resume point: with 400-char records and 3 lines already read, 1200 characters are skipped
	// and the parent's lineCount is set to 3, so counting continues from there.
	Long alreadyReadCount = logProperties.getLineCount();
	Long charCount = Long.valueOf(0);
	if(alreadyReadCount == null)
	{
	    alreadyReadCount = Long.valueOf(0);
	}
	if(alreadyReadCount > 0)
	{
	    charCount = alreadyReadCount * this.logLength(formatName);
	    this.bufferedReader.skip(charCount);
	    this.logBuilder.lineCount = alreadyReadCount;
	}

        this.chArr = new char[logLength];
    }

    /**
     * Only sap_erp_audit_logs has a known width (400); any other name yields 0, which also makes
     * the skip and the buffer empty.
     */
    public static int logLength(String formatName)
    {
        Map<String, Integer> logLength = new HashMap();
        logLength.put("sap_erp_audit_logs", 400);
        int logLen = 0;
        for (Map.Entry<String, Integer> entry : logLength.entrySet())
        {
            String key = entry.getKey();
            if (key.equals(formatName))
            {
                logLen = (entry.getValue());
                break;
            }
        }
        return logLen;
    }

    public Iterator iterator()
    {
        return new SingleLineIterator();
    }

    private class SingleLineIterator implements Iterator
    {

        private String prefix = null;
        private NamedPattern pattern;
        private NamedPattern logstartpattern;

        public SingleLineIterator()
        {
            try
            {
                prefix = FormatUtil.getFormatLogPrefix(logProperties.getLogFormatId());
                pattern = NamedPattern.compile(prefix);
                logstartpattern = NamedPattern.compile("^" + prefix);
            }
            catch (DataAccessException ex)
            {
                LOGGER.info("IMPLOG : Unable to find prefix for sap from database");
                ex.printStackTrace();
            }
        }

        @Override
        public boolean hasNext()
        {
            try
            {
                if(bufferedReader.read(chArr,0,logLength)==-1) //checks end of file end returns false if reader is EOF()
                {
                    return false;
                }
                logLine = new String(chArr);
                // A record whose whole text matches the prefix from its first character needs no
                // realignment.
                if(isLogStart(logLine)) return true;
                LOGGER.info("Log prefix failed");
                LOGGER.fine("Log Detail : " + logLine);
                NamedMatcher matcher = pattern.matcher(logLine);
                if(matcher.find())
                {
                    return isLogNormalized(matcher);
                }
                if(bufferedReader.read(chArr,0,logLength)==-1) return false;
                logLine += new String(chArr);
                matcher = pattern.matcher(logLine);
                if(!matcher.find()) return false;
                return isLogNormalized(matcher);
            }
            catch(IOException e){
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public String next()
        {
            // The size counted is taken before NUL characters are stripped, so it reflects
            // characters read, not characters returned.
            StringBuilder currentLogLine = new StringBuilder(logLine);
            logBuilder.totalProcessedSize+=currentLogLine.length();
            logLine=logLine.replace("\0", "");
            logBuilder.lineCount++;
            return logLine;
        }

        private boolean isLogStart(String logLine)
        {
            return prefix == null || logLine.matches(logstartpattern.standardPattern());
        }

	/**
	 * Drops everything before the prefix match, reads more characters into the shared buffer and
	 * appends the buffer, so the record starts at the prefix; returns false at end of input or on
	 * a read error.
	 */
	private boolean isLogNormalized(NamedMatcher matcher)
	{
	    int logStartPosition = matcher.start();
	    try
	    {
		if(bufferedReader.read(chArr,0,logStartPosition)==-1) return false;
		logLine = logLine.substring(logStartPosition);
		logLine += new String(chArr);
		return true;
	    }
	    catch(IOException ex){
		LOGGER.info("IOException Exception Occurred.");
		return false;
	    }
	}
    }
}
