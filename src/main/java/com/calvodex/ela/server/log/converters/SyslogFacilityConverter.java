/*
 * Translates syslog facility codes 0 to 23 into capitalized facility names, whether given as an
 * Integer, as decimal text or as either wrapped in an Object; any other value passes through
 * unchanged.
 */
package com.calvodex.ela.server.log.converters;

import java.util.Arrays;
import java.util.List;

public class SyslogFacilityConverter implements DataConverter {

	/**
	 * Lower-case facility names where index i names code i, ignoring case, for each code from 0 to
	 * 23; convert does not read this list, so editing it does not change convert's output.
	 */
	public static final List<String> FACILITY_LIST = Arrays.asList("kernel", "user", "mail", "daemon", "auth", "syslog",
			"lpr", "news", "uucp", "cron", "authpriv", "ftp", "ntp", "logAudit", "logAlert", "clock", "local0",
			"local1", "local2", "local3", "local4", "local5", "local6", "local7");

	public static String convert(Integer inputData) {
		// A null Integer throws NullPointerException at intValue; codes outside 0 to 23 fall
		// through to the end.
		if (inputData.intValue() == 0) {
			return "Kernel";
		} else if (inputData.intValue() == 1) {
			return "User";
		} else if (inputData.intValue() == 2) {
			return "Mail";
		} else if (inputData.intValue() == 3) {
			return "Daemon";
		} else if (inputData.intValue() == 4) {
			return "Auth";
		} else if (inputData.intValue() == 5) {
			return "Syslog";
		} else if (inputData.intValue() == 6) {
			return "Lpr";
		} else if (inputData.intValue() == 7) {
			return "News";
		} else if (inputData.intValue() == 8) {
			return "UUCP";
		} else if (inputData.intValue() == 9) {
			return "Cron";
		} else if (inputData.intValue() == 10) {
			return "AuthPriv";
		} else if (inputData.intValue() == 11) {
			return "FTP";
		} else if (inputData.intValue() == 12) {
			return "NTP";
		} else if (inputData.intValue() == 13) {
			return "LogAudit";
		} else if (inputData.intValue() == 14) {
			return "LogAlert";
		} else if (inputData.intValue() == 15) {
			return "Clock";
		} else if (inputData.intValue() == 16) {
			return "Local0";
		} else if (inputData.intValue() == 17) {
			return "Local1";
		} else if (inputData.intValue() == 18) {
			return "Local2";
		} else if (inputData.intValue() == 19) {
			return "Local3";
		} else if (inputData.intValue() == 20) {
			return "Local4";
		} else if (inputData.intValue() == 21) {
			return "Local5";
		} else if (inputData.intValue() == 22) {
			return "Local6";
		} else if (inputData.intValue() == 23) {
			return "Local7";
		}
		// For example, 24 gives "24" and -1 gives "-1"; the Integer and String chains have to be
		// edited together so both forms give the same name.
		return String.valueOf(inputData);
	}

	public static String convert(String inputData) {
		// Only exact text maps, so "05" or " 5" come back unchanged, and null returns null because
		// the constant-first equals never dereferences it.
		if ("0".equals(inputData)) {
			return "Kernel";
		} else if ("1".equals(inputData)) {
			return "User";
		} else if ("2".equals(inputData)) {
			return "Mail";
		} else if ("3".equals(inputData)) {
			return "Daemon";
		} else if ("4".equals(inputData)) {
			return "Auth";
		} else if ("5".equals(inputData)) {
			return "Syslog";
		} else if ("6".equals(inputData)) {
			return "Lpr";
		} else if ("7".equals(inputData)) {
			return "News";
		} else if ("8".equals(inputData)) {
			return "UUCP";
		} else if ("9".equals(inputData)) {
			return "Cron";
		} else if ("10".equals(inputData)) {
			return "AuthPriv";
		} else if ("11".equals(inputData)) {
			return "FTP";
		} else if ("12".equals(inputData)) {
			return "NTP";
		} else if ("13".equals(inputData)) {
			return "LogAudit";
		} else if ("14".equals(inputData)) {
			return "LogAlert";
		} else if ("15".equals(inputData)) {
			return "Clock";
		} else if ("16".equals(inputData)) {
			return "Local0";
		} else if ("17".equals(inputData)) {
			return "Local1";
		} else if ("18".equals(inputData)) {
			return "Local2";
		} else if ("19".equals(inputData)) {
			return "Local3";
		} else if ("20".equals(inputData)) {
			return "Local4";
		} else if ("21".equals(inputData)) {
			return "Local5";
		} else if ("22".equals(inputData)) {
			return "Local6";
		} else if ("23".equals(inputData)) {
			return "Local7";
		}
		return inputData;
	}

	public static Object convert(Object inputData) {
		if (inputData instanceof String) {
			// The casts pick the String and Integer overloads at compile time; without them, this
			// call would go back into the Object overload itself.
			return convert((String) inputData);
		} else if (inputData instanceof Integer) {
			return convert((Integer) inputData);
		}
		// A Long such as 3L is not an Integer, so it comes back unmapped.
		return inputData;
	}

}
