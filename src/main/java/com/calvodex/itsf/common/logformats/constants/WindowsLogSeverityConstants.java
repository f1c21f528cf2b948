/*
 * Maps the integer severity codes 0 to 4 to named Windows log severities; getType turns a code
 * back into its constant and sends any other code, including -1, to OTHERS.
 */
package com.calvodex.itsf.common.logformats.constants;

public enum WindowsLogSeverityConstants {

	ERROR(0),
	WARNING(1),
	INFORMATION(2),
	SUCCESS(3),
	FAILURE(4),
	OTHERS(-1)
;
	private final int value;
	private WindowsLogSeverityConstants(int val) {
		this.value = val;
	}

	public int getValue() {
		return value;
	}


	public static WindowsLogSeverityConstants getType(int val) {
		switch(val) {
		case 0:
			return ERROR;
		case 1:
			return WARNING;
		case 2:
			return INFORMATION;
		case 3:
			return SUCCESS;
		case 4:
			return FAILURE;
		default:
			return OTHERS;
		}
	}

}
