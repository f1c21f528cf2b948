/*
 * Turns syslog severity codes 0 to 7 into names and back. The convert methods give the name for an
 * Integer or String code and return other codes as they came; convertString maps a name to its
 * code and falls back to a caller-given default.
 */
package com.calvodex.itsf.common.log.converters;

import java.util.Arrays;
import java.util.List;

public class SyslogSeverityConverter implements DataConverter {

	public static final List<String> SEVERITY_LIST = Arrays.asList(
			"Emergency", "Alert", "Critical"	, "Error"	, // code 0-3
			"Warning", "Notice"	, "Information", "Debug");	  // code 4-7
	
	/**
	 * Unboxing makes a null argument throw NullPointerException; 9 gives "9".
	 */
	public static String convert(Integer inputData) {
		if(inputData == 0) {
			return "Emergency";
		}
		else if(inputData == 1) {
			return "Alert";
		}
		else if(inputData == 2) {
			return "Critical";
		}
		else if(inputData == 3) {
			return "Error";
		}
		else if(inputData == 4) {
			return "Warning";
		}
		else if(inputData == 5) {
			return "Notice";
		}
		else if(inputData == 6) {
			return "Information";
		}
		else if(inputData == 7) {
			return "Debug";
		}
		else {
			return String.valueOf(inputData);
		}
	}
	
	/**
	 * Needs exact decimal text; "07" or null is returned unchanged.
	 */
	public static String convert(String inputData) {
		if("0".equals(inputData)) {
			return "Emergency";
		}
		else if("1".equals(inputData)) {
			return "Alert";
		}
		else if("2".equals(inputData)) {
			return "Critical";
		}
		else if("3".equals(inputData)) {
			return "Error";
		}
		else if("4".equals(inputData)) {
			return "Warning";
		}
		else if("5".equals(inputData)) {
			return "Notice";
		}
		else if("6".equals(inputData)) {
			return "Information";
		}
		else if("7".equals(inputData)) {
			return "Debug";
		}
		else {
			return inputData;
		}
	}

	@Override
	public Object convert(Object inputData) {
		if(inputData instanceof String) {
			return convert((String) inputData);
		}
		else if(inputData instanceof Integer) {
			return convert((Integer) inputData);
		}
		return inputData;
	}
	
	/**
	 * Matching ignores case, so "WARNING" gives 4; a name not in the list, such as "Info", gives
	 * defaultValue, and a null severity throws NullPointerException from toLowerCase.
	 */
	public static Integer convertString(String severity, int defaultValue) {
		switch (severity.toLowerCase()) {
		case "emergency":
			return 0;
		case "alert":
			return 1;
		case "critical":
			return 2;
		case "error":
			return 3;
		case "warning":
			return 4;
		case "notice":
			return 5;
		case "information":
			return 6;
		case "debug":
			return 7;
		default:
			return defaultValue;
		}
	}
}
