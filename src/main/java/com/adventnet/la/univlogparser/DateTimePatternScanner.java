package com.adventnet.la.univlogparser;

/**
 * The date and time patterns of ${server.home}/conf/itsf/DateTimePatterns.xml that unknown log
 * formats are learnt with, as the log parser's scanner reads them.
 */
public class DateTimePatternScanner extends com.calvodex.itsf.common.log.parser.custom.datetime.DateTimePatternScanner {
}
