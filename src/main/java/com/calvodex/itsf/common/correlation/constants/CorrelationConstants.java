/*
 * Collects the correlation module's shared values as public static final constants, grouped into
 * nested holder classes and two enums. The groups hold map and column key strings, class-name
 * settings, small integer codes, a row limit, and HTML fragments for notification mail.
 * CorrelationStatus turns a stored long flag into ENABLE or DISABLE, and TYPE pairs each kind with
 * a short string code. Nothing here holds changing state, so no call order matters.
 */
package com.calvodex.itsf.common.correlation.constants;

public class CorrelationConstants {

	public static final int MAXIMUM_THRESHOLD_HITS = 999;
	/**
	 * Built with new String, so this object is distinct from the interned literal; compare it with
	 * equals, because == against "ela_default_field" is false.
	 */
	public static final transient String DEFAULT_FIELD = new String("ela_default_field");
	public static final transient String DEFAULT_FIELD_VALUE = new String("ela_default_field_value");

	public static enum CorrelationStatus {
		// Fields
		ENABLE(1L), DISABLE(0L);

		/**
		 * Set by the constructor to 1L for ENABLE and 0L for DISABLE, so the null start value
		 * never stays.
		 */
		private Long value = null;

		CorrelationStatus(Long value) {
			this.value = value;
		}

		/**
		 * Only exactly 1 maps to ENABLE; every other value gives DISABLE, so getStatus(0),
		 * getStatus(2) and getStatus(-1) all return DISABLE.
		 */
		public static CorrelationStatus getStatus(long sev) {
			if (sev == 1L) {
				return (CorrelationStatus.ENABLE);
			} else {
				return (CorrelationStatus.DISABLE);
			}
		}

		/**
		 * Returns the boxed code, so getStatus(status.getValue()) unboxes and maps back to the
		 * same constant.
		 */
		public Long getValue() {
			return this.value;
		}
	}

	public static class IndexConstants {
		public static final String START_TIME = "HISTORY_START_TIME";
		public static final String END_TIME = "HISTORY_END_TIME";
		public static final String HISTORY_ID = "HISTORY_ID";

		public static final String RULES = "CORRELATION_SUCCESS_RULES";
		public static final String RULE_ID = "RULE_ID";

		public static final String DOC_TYPE = "DOC_TYPE";
	}

	public static class ImplClasses {
		/**
		 * Each key in this group has a value equal to its own name, except the two executor
		 * entries below.
		 */
		public static final String CORRELATION_HANDLER_IMPL_CLASS = "CORRELATION_HANDLER_IMPL_CLASS";
		public static final String CORRELATION_POST_CONFIG_HANDLER_CLASS = "CORRELATION_POST_CONFIG_HANDLER_CLASS";
		public static final String CORRELATION_NOTIFICATION_HANDLER_CLASS = "CORRELATION_NOTIFICATION_HANDLER_CLASS";
		public static final String CORRELATION_DATA_LOADER_CLASS = "CORRELATION_DATA_LOADER_CLASS";
		public static final String CORRELATION_GRAPH_DATA_IMPL_CLASS = "CORRELATION_GRAPH_DATA_IMPL_CLASS";

		/**
		 * These two hold fully qualified class names rather than lookup keys.
		 */
		public static final String CORRELATION_RESOURCE_FRUGAL_EXECUTOR_HANDLER_CLASS = "com.calvodex.itsf.common.correlation.core.analyzer.selector.ResourceFrugalExecutor";
		public static final String CORRELATION_HIGH_THROUGHPUT_EXECUTOR_HANDLER_CLASS = "com.calvodex.itsf.common.correlation.core.analyzer.selector.HighThroughPutExecutor";

		public static final String CORRELATION_CORE_CONFIG_IMPL_CLASS = "CORRELATION_CORE_CONFIG_IMPL_CLASS";
	}

	public static class SharedConstants {
		/**
		 * These are boxed Integer values, unlike the int rule codes below, so compare them with
		 * equals. The codes 1 and 2 recur across groups, so a number only has meaning together
		 * with its group.
		 */
		public static final Integer COMMON_CORR_ACTION = 1;
		public static final Integer ACTIVITY_ACTION = 2;

		public static final Integer CORR_ACTION_INFO_TYPE = 1;
		public static final Integer ALERT_ACTION_INFO_TYPE = 2;

		public static final int CORR_DEFAULT_RULE = 1;
		public static final int ACTIVITY_ACTION_RULE = 2;

		public static final int ALERT_RULE = 3;

	}

	public static class LimitConstants {

		/**
		 * Given as a Long (10000) rather than an int.
		 */
		public static final Long ANALYZER_ITERATOR_LIMIT = 10000L;
	}

	public static class RequestConstants {
		public static final String REQUEST_NAME = "request";
		public static final String TIMEZONE = "TIMEZONE";
		public static final String LOCALE = "LOCALE";
		public static final String DATE = "DATE";
		/**
		 * Lower camel case, unlike the upper-case keys above, so lookups must match this exact
		 * spelling.
		 */
		public static final String START_TIME = "startTime";
		public static final String END_TIME = "endTime";
	}

	public static class NotificationConstants {
		public static final String ACTION_FIELDS = "ACTION_FIELDS";
		public static final String ACTION_DESCRIPTIONS = "ACTION_DESCRIPTIONS";
		/**
		 * This constant contains the key for the map whose values are the values for the fields of the document for which the rule was triggered.
		 */
		public static final String FIELD_VALUES_KEY = "FIELD_VALUES";
	}

	public static class ColumnNameConstants {
		public static final String RULE_ID = "RULE_ID";
		public static final String RULE_NAME = "RULE_NAME";

	}

	public static enum TYPE {
		/**
		 * RECENT's code is the letter X, so Integer.parseInt on getValue() throws for RECENT but
		 * works for CORRELATION ("1") and ACTIVITY ("2").
		 */
		RECENT("X"), CORRELATION("1"), ACTIVITY("2");
		private String value;

		private TYPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	public static class ActionNames {

		public static final String VIEW_CORRELATION_REPORTS = "VIEW_CORRELATION_REPORTS";
		public static final String CREATE_MANAGE_CORRELATION_RULES = "CREATE_MANAGE_CORRELATION_RULES";
	}

	public static class Constraints {
		public static final int UNIQUE = 102;
		public static final int NOT_UNIQUE = 103;
	}

	public static class MailConstants {
		/**
		 * These fragments open tags without closing them, so whoever builds the mail must append
		 * the content and the matching closing tags.
		 */
		public static final String MAIL_HEADER_DIV = "<div style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;"
				+ "font-size:11px;line-height:30px;color:#585858;margin-top:10px;\">";

		/**
		 * The string ends with a literal % just after the cell opens; String.format would read it
		 * as the start of a conversion.
		 */
		public static final String ACTION_CELL_DIV = "<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;"
				+ "font-size:10px;line-height:22px;background-color:#fafafa;border-right:1px solid #e4e4e4;text-align:right;padding-right:10px;"
				+ "padding-top:5px;border-bottom:1px solid #e4e4e4;\">%";

		public static final String ACTION_HEADING_BORDER = "<td  style=\"padding:5px;border-bottom:1px solid #e4e4e4;\">"
				+ "<div style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:10px;\">"
				+ "<p><span style=\"color:#000;font-weight:bold;\">";

		public static final String ACTION_HEADING_END = "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"color: #444;\"><tbody>";

		public static final String FIELD_NAME_ROW = "<tr><td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;"
				+ "font-size:11px;line-height:22px;padding-left:10px;color:#000;\">";

		public static final String FIELD_VALUE_ROW = "<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;"
				+ "font-size:11px;line-height:22px;padding-left:5px;\">: %";

		public static final String TABLE_DIV = "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border:1px solid #e4e4e4\"><tbody>";

	}

	public static class ConfigConstants {
		/**
		 * RULE_ID has the same value here as in IndexConstants and ColumnNameConstants, so the
		 * three are interchangeable as map keys.
		 */
		public static final String RULE_NAME = "RULE_NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String RULE_ID = "RULE_ID";
		public static final String ACTIONS = "ACTIONS";
		public static final String SHARED_LINKS = "SHARED_LINKS";

		public static final String CONF_CHANGED = "CONF_CHANGED";

		public static final String ACTION_ID = "ACTION_ID";
		public static final String ACTION_DESCRIPTION = "ACTION_DESCRIPTION";
		public static final String CRITERIA = "CRITERIA";

	}

}
