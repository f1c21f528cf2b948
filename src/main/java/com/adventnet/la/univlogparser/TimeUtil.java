package com.adventnet.la.univlogparser;

/**
 * Time helpers of the universal log parser: the log parser's, under the parser's older name.
 */
public class TimeUtil extends com.calvodex.itsf.common.log.parser.util.TimeUtil {
}
