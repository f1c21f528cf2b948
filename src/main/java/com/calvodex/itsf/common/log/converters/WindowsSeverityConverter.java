/*
 * Turns Windows event levels 0 to 4 into names in the order of SEVERITY_LIST, and names back into
 * codes through convertString. Unknown Integer codes come back as text, unknown String codes
 * unchanged, and other types as they came.
 */
package com.calvodex.itsf.common.log.converters;

import java.util.Arrays;
import java.util.List;

public class WindowsSeverityConverter implements DataConverter {

	public static final List<String> SEVERITY_LIST = Arrays.asList("Error", "Warning", "Information", "Success", "Failure");
	
	/**
	 * A null argument throws NullPointerException on unboxing.
	 */
	public static String convert(Integer inputData) {
		if(inputData == 0) {
			return "Error";
		}
		else if(inputData == 1) {
			return "Warning";
		}
		else if(inputData == 2) {
			return "Information";
		}
		else if(inputData == 3) {
			return "Success";
		}
		else if(inputData == 4) {
			return "Failure";
		}
		else {
			return String.valueOf(inputData);
		}
	}
	
	public static String convert(String inputData) {
		if("0".equals(inputData)) {
			return "Error";
		}
		else if("1".equals(inputData)) {
			return "Warning";
		}
		else if("2".equals(inputData)) {
			return "Information";
		}
		else if("3".equals(inputData)) {
			return "Success";
		}
		else if("4".equals(inputData)) {
			return "Failure";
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
	 * Case-insensitive, so "Failure" and "FAILURE" both give 4; other names give defaultValue, and
	 * null throws NullPointerException.
	 */
	public static Integer convertString(String inputData, int defaultValue) {
		switch (inputData.toLowerCase()) {
		case "error":
			return 0;
		case "warning":
			return 1;
		case "information":
			return 2;
		case "success":
			return 3;
		case "failure":
			return 4;
		default:
			return defaultValue;
		}
	}
}
