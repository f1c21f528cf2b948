/*
 * Keys of the parameter map built for table exports. TableExportParams fills the map with report
 * metadata, alert counts, filter text, dates, localized labels and export settings, and reads some
 * objects back by the same keys.
 */
package com.calvodex.ela.server.common.export;

public class TableExportConstants {
	public static final String PDF_IMAGE_URL = "PDF_IMAGE_URL";
	public static final String REPORT_NAME = "REPORT_NAME";
	public static final String REPORT_CONTENT_START_DATE = "REPORT_CONTENT_START_DATE";
	public static final String REPORT_CONTENT_END_DATE = "REPORT_CONTENT_END_DATE";
	public static final String REPORT_FORMAT = "REPORT_FORMAT";
	/**
	 * Per-severity alert counts, copied from the High, Medium, Low and All entries of the
	 * request's widget data.
	 */
	public static final String CRITICAL_ALERTS = "CRITICAL_ALERTS";
	public static final String TROUBLE_ALERTS = "TROUBLE_ALERTS";
	public static final String ATTENTION_ALERTS = "ATTENTION_ALERTS";
	public static final String ALL_ALERTS = "ALL_ALERTS";
	public static final String FILTER_VALUES = "FILTER_VALUES";
	public static final String REPORT_DEVICE_GROUP = "REPORT_DEVICE_GROUP";
	public static final String REPORT_CONTENT_LIST = "REPORT_CONTENT_LIST";
	public static final String BRAND_NAME = "BRAND_NAME";
	
	/**
	 * Holds the whole request JSON; TableExportParams.getRequest casts this entry back to
	 * JSONObject.
	 */
	public static final String TABLE_REPORT_REQUEST = "TABLE_REPORT_REQUEST";
	
	public static final String REPORT_GENERTATED_TIME = "REPORT_GENERTATED_TIME";
	public static final String SINGLE_ROW_TEMPLATE = "SINGLE_ROW_TEMPLATE";
	
	/**
	 * These keys hold localized labels looked up in the product bundle for the export locale.
	 */
	public static final String I18N_REPORT_NAME = "I18N_REPORT_NAME";
	public static final String I18N_GROUP_NAME = "I18N_GROUP_NAME";
	public static final String I18N_REPORT_GENERATED_TIME = "I18N_REPORT_GENERATED_TIME";
	public static final String I18N_CONTENT_FROM = "I18N_CONTENT_FROM";
	public static final String I18N_CONTENT_TO = "I18N_CONTENT_TO";
	public static final String I18N_REPORT_CONTENTS_LIST = "I18N_REPORT_CONTENTS_LIST";
	public static final String I18N_OF = "I18N_OF";
	public static final String I18N_CRITICAL_ALERTS = "I18N_CRITICAL_ALERTS";
	public static final String I18N_TROUBLE_ALERTS = "I18N_TROUBLE_ALERTS";
	public static final String I18N_ATTENTION_ALERTS = "I18N_ATTENTION_ALERTS";
	public static final String I18N_ALL_ALERTS = "I18N_ALL_ALERTS";
	public static final String I18N_FILTER_DATA = "I18N_FILTER_DATA";

	/**
	 * These keys map to shorter stored names. REPORT_USER_ID is also the key read from the request
	 * JSON. REPORT_FONT holds a PDF font set only for PDF exports. REPORT_UPDATER holds the
	 * ReportStatusUpdater.
	 */
	public static final String REPORT_FONT="JFONTDEFAULT";
	public static final String REPORT_USER_ID="JSREPORTUSERID";
	public static final String EXPORT_FORMAT="JREPORTFORMAT";
	public static final String REPORT_UPDATER="STATUSUPDATER";
	public static final String DYNAMIC_TEMPLATE = "DYNAMIC_TEMPLATE";
	public static final String IS_DYNAMICALLY_GENERATED = "IS_DYNAMICALLY_GENERATED";

	/**
	 * Holds the Locale used for label lookups, which falls back to en_US.
	 */
	public static final String REPORT_LOCALE = "REPORT_LOCALE";
}
