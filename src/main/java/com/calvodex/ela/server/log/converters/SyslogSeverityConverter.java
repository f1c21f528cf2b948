/*
 * Converts syslog severity codes 0 to 7 to names and back; convert accepts an Integer, decimal
 * text or an Object, and convertString reverses the mapping.
 */
package com.calvodex.ela.server.log.converters;

import java.util.Arrays;
import java.util.List;

public class SyslogSeverityConverter implements DataConverter {

	/**
	 * Index i is the name convert returns for code i, from 0 to 7, so this list and the chains
	 * below have to stay in step.
	 */
	public static final List<String> SEVERITY_LIST = Arrays.asList("Emergency", "Alert", "Critical", "Error", "Warning",
			"Notice", "Information", "Debug");

	public static String convert(Integer inputData) {
		if (inputData.intValue() == 0) {
			return "Emergency";
		} else if (inputData.intValue() == 1) {
			return "Alert";
		} else if (inputData.intValue() == 2) {
			return "Critical";
		} else if (inputData.intValue() == 3) {
			return "Error";
		} else if (inputData.intValue() == 4) {
			return "Warning";
		} else if (inputData.intValue() == 5) {
			return "Notice";
		} else if (inputData.intValue() == 6) {
			return "Information";
		} else if (inputData.intValue() == 7) {
			return "Debug";
		}
		// Other codes, such as 8, come back as decimal text; a null Integer throws at intValue.
		return String.valueOf(inputData);
	}

	public static String convert(String inputData) {
		if ("0".equals(inputData)) {
			return "Emergency";
		} else if ("1".equals(inputData)) {
			return "Alert";
		} else if ("2".equals(inputData)) {
			return "Critical";
		} else if ("3".equals(inputData)) {
			return "Error";
		} else if ("4".equals(inputData)) {
			return "Warning";
		} else if ("5".equals(inputData)) {
			return "Notice";
		} else if ("6".equals(inputData)) {
			return "Information";
		} else if ("7".equals(inputData)) {
			return "Debug";
		}
		// Text that matches no code, and null, are returned as they are.
		return inputData;
	}

	public static Object convert(Object inputData) {
		if (inputData instanceof String) {
			return convert((String) inputData);
		} else if (inputData instanceof Integer) {
			return convert((Integer) inputData);
		}
		// A Long or any other type is returned unchanged.
		return inputData;
	}

	public static Integer convertString(String severity, int defaultValue) {
		// Matching ignores case, so "WARNING" gives 4; unknown names give defaultValue, and a null
		// name throws NullPointerException from toLowerCase.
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
