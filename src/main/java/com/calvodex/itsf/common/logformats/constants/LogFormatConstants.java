/*
 * String names of log format categories; APPLICATION is the CATEGORY_NAME that
 * LogFormatUtil.getApplicationCategoryId looks up in ELALogFormatCategory.
 */
package com.calvodex.itsf.common.logformats.constants;

public class LogFormatConstants {
	public static class LogFormatCategory {
		public static final String APPLICATION = "APPLICATION" ;
		public static final String SECURITYAPP = "SECURITYAPP" ;
		public static final String ME_APPLICATION = "ME_APPLICATION";
		public static final String OTHERS ="OTHERS" ;
	}
}
