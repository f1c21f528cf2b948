/*
 * Maps application severity codes 1 to 4 to display names, given either as an Integer or as its
 * decimal text; any other code comes back as text.
 */
package com.calvodex.ela.server.log.converters;

public class ApplicationSeverityConverter implements DataConverter {

	public static String convert(Integer inputData) {
		// A null Integer throws NullPointerException at intValue; codes 0 or 5 return "0" or "5".
		if (inputData.intValue() == 1) {
			return "Critical";
		} else if (inputData.intValue() == 2) {
			return "Error";
		} else if (inputData.intValue() == 3) {
			return "Warning";
		} else if (inputData.intValue() == 4) {
			return "Information";
		}
		return String.valueOf(inputData);
	}

	public static String convert(String inputData) {
		if ("1".equals(inputData)) {
			return "Critical";
		} else if ("2".equals(inputData)) {
			return "Error";
		} else if ("3".equals(inputData)) {
			return "Warning";
		} else if ("4".equals(inputData)) {
			return "Information";
		}
		return inputData;
	}

}
