/*
 * Holds the PDFBox root logger name for TikaLoggerManager to adjust.
 */
package com.calvodex.fap.common.server.datasearch.tika;

public class TikaLoggerConstants {
	
	public static final String PDFBOXROOT="org.apache.pdfbox";
}
