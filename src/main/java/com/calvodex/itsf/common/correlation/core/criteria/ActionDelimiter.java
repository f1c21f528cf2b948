/*
 * Holds an occurrence count and a period in milliseconds; toString gives "3_5000ms" for occurrence
 * 3 and period 5000.
 */
package com.calvodex.itsf.common.correlation.core.criteria;

public class ActionDelimiter  {
	private int occurrence        = 1;
	private long period            = 1000;
	
	public ActionDelimiter(long period, int occurrence) {
		this.occurrence = occurrence;
		this.period = period;
	}
	public int getOccurrence() {
		return occurrence;
	}
	
	public long getPeriod() {
		return period;
	}
	public String toString() {
		return occurrence + "_" + period + "ms";
	}
			
}
