/*
 * Groups the string keys for report, view and general fields and the numeric view return types
 * into nested classes, which are read as ReportViewConstants.View.ID and so on.
 */
package com.calvodex.dsp.framework.constants;

public class ReportViewConstants {
	
	private ReportViewConstants(){

	}
	
	/**
	 * Non-static inner classes may hold these static final String fields because they are
	 * compile-time constants, so no outer instance is needed to read them.
	 */
	public class General {
		public static final String USER_ID = "USER_ID";
		public static final String TABLE_LIST = "TABLE_LIST";
	}

	public class Report {
		public static final String ID = "REPORT_ID";
		public static final String NAME = "REPORT_NAME";
		public static final String DISPLAY_NAME = "REPORT_DISPLAY_NAME";
		/**
		 * Report.DESCRIPTION and View.DESCRIPTION hold the same string, so maps keyed by either
		 * cannot tell the two apart.
		 */
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String IS_CUSTOM = "IS_CUSTOM_REPORT";
	}

	public class View {
		public static final String ID = "REPORT_VIEW_ID";
		public static final String NAME = "REPORT_VIEW_NAME";
		public static final String DISPLAY_NAME = "REPORT_VIEW_DISPLAY_NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String PRIORITY = "PRIORITY";
		public static final String RETURN_TYPE = "RETURN_TYPE";
		public static final String IS_CUSTOM = "IS_CUSTOM_VIEW";
		public static final String RULE_SET = "RULE_SET_ID";
		public static final String GRAPH_ID = "GRAPH_ID";
		public static final String TABLE_ID = "TABLE_ID";
		public static final String POPUP_VIEW_ID = "POPUP_VIEW_ID";
		public static final String CV_ID = "CV_ID";
		public static final String VIEW_SIZE = "VIEW_SIZE";
		public static final String GROUP_BY = "GROUP_BY";
		public static final String REPORT_INPUT_LIST = "REPORT_INPUT_LIST";
	}

	/**
	 * Static because boxed Long fields are not compile-time constants, and non-static inner
	 * classes could not declare them before Java 16. These are Long objects, so compare them with
	 * equals or by unboxing.
	 */
	public static class ReturnType {
		 public static final Long TABLE_VIEW = 1L;
		 public static final Long GRAPH_VIEW = 2L;
		 public static final Long PLAIN_VIEW = 3L;
		 public static final Long POPUP_VIEW = 4L;
	}
	
}
