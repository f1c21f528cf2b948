/*
 * Turns a syslog facility code, given as an Integer or a String, into its name; codes outside 0 to
 * 23 come back as text unchanged. FACILITY_LIST holds the names by code index in lower or camel
 * case, while the convert methods return capitalized forms, so the two differ in case, e.g. "uucp"
 * against "UUCP" and "logAudit" against "LogAudit".
 */
package com.calvodex.itsf.common.log.converters;

import java.util.Arrays;
import java.util.List;

public class SyslogFacilityConverter implements DataConverter {
	
	public static final List<String> FACILITY_LIST = Arrays.asList(
			"kernel"	, "user", "mail"	, "daemon"	, 		// code 0-3
			"auth"	, "syslog"	, "lpr"		, "news"	,		// code 4-7
			"uucp"	, "cron"	, "authpriv", "ftp"		,		// code 8-11
			"ntp"	, "logAudit", "logAlert", "clock"	,		// code 12-15
			"local0"	, "local1"	, "local2"	, "local3"	, 	// code 16-19
			"local4"	, "local5"	, "local6"	, "local7");		// code 20-23

	
	/**
	 * Each comparison unboxes the Integer, so a null argument throws NullPointerException; a code
	 * such as 30 or -1 gives "30" or "-1".
	 */
	public static String convert(Integer inputData) {
		if(inputData == 0) {
			return "Kernel";
		}
		else if(inputData == 1) {
			return "User";
		}
		else if(inputData == 2) {
			return "Mail";
		}
		else if(inputData == 3) {
			return "Daemon";
		}
		else if(inputData == 4) {
			return "Auth";
		}
		else if(inputData == 5) {
			return "Syslog";
		}
		else if(inputData == 6) {
			return "Lpr";
		}
		else if(inputData == 7) {
			return "News";
		}
		else if(inputData == 8) {
			return "UUCP";
		}
		else if(inputData == 9) {
			return "Cron";
		}
		else if(inputData == 10) {
			return "AuthPriv";
		}
		else if(inputData == 11) {
			return "FTP";
		}
		else if(inputData == 12) {
			return "NTP";
		}
		else if(inputData == 13) {
			return "LogAudit";
		}
		else if(inputData == 14) {
			return "LogAlert";
		}
		else if(inputData == 15) {
			return "Clock";
		}
		else if(inputData == 16) {
			return "Local0";
		}
		else if(inputData == 17) {
			return "Local1";
		}
		else if(inputData == 18) {
			return "Local2";
		}
		else if(inputData == 19) {
			return "Local3";
		}
		else if(inputData == 20) {
			return "Local4";
		}
		else if(inputData == 21) {
			return "Local5";
		}
		else if(inputData == 22) {
			return "Local6";
		}
		else if(inputData == 23) {
			return "Local7";
		}
		else {
			return String.valueOf(inputData);
		}
	}
	
	/**
	 * Only exact decimal text matches, so "05" or " 5" is returned unchanged, and null returns
	 * null.
	 */
	public static String convert(String inputData) {
		if("0".equals(inputData)) {
			return "Kernel";
		}
		else if("1".equals(inputData)) {
			return "User";
		}
		else if("2".equals(inputData)) {
			return "Mail";
		}
		else if("3".equals(inputData)) {
			return "Daemon";
		}
		else if("4".equals(inputData)) {
			return "Auth";
		}
		else if("5".equals(inputData)) {
			return "Syslog";
		}
		else if("6".equals(inputData)) {
			return "Lpr";
		}
		else if("7".equals(inputData)) {
			return "News";
		}
		else if("8".equals(inputData)) {
			return "UUCP";
		}
		else if("9".equals(inputData)) {
			return "Cron";
		}
		else if("10".equals(inputData)) {
			return "AuthPriv";
		}
		else if("11".equals(inputData)) {
			return "FTP";
		}
		else if("12".equals(inputData)) {
			return "NTP";
		}
		else if("13".equals(inputData)) {
			return "LogAudit";
		}
		else if("14".equals(inputData)) {
			return "LogAlert";
		}
		else if("15".equals(inputData)) {
			return "Clock";
		}
		else if("16".equals(inputData)) {
			return "Local0";
		}
		else if("17".equals(inputData)) {
			return "Local1";
		}
		else if("18".equals(inputData)) {
			return "Local2";
		}
		else if("19".equals(inputData)) {
			return "Local3";
		}
		else if("20".equals(inputData)) {
			return "Local4";
		}
		else if("21".equals(inputData)) {
			return "Local5";
		}
		else if("22".equals(inputData)) {
			return "Local6";
		}
		else if("23".equals(inputData)) {
			return "Local7";
		}
		else {
			return inputData;
		}
	}
	
	/**
	 * Dispatches on the runtime type; any other type, such as a Long 3L, is returned as it is.
	 */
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
}
