/*
 * Identity conversions shared by the converter classes; static interface methods are not
 * inherited, so each class declares its own overloads.
 */
package com.calvodex.ela.server.log.converters;

public interface DataConverter{

	public static String convert(String inputData) {
		return inputData;
	}

	public static String convert(Integer inputData) {
		return String.valueOf(inputData);
	}

	public static String convert(Long inputData) {
		return String.valueOf(inputData);
	}

	public static Object convert(Object inputData) {
		return inputData;
	}

	public static Integer convertString(String inputData) {
		return null;
	}
}
