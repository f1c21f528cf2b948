/*
 * Raises the log4j level of the PDFBox root logger to ERROR, so that logger and child loggers
 * without a level of their own emit only errors and above.
 */
package com.calvodex.fap.common.server.datasearch.tika;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class TikaLoggerManager {

	
	
	
	public static void setCustomLogLevel() {
		
		setPdfBoxRootLevel(TikaLoggerConstants.PDFBOXROOT,Level.ERROR);
	}
	
	public static void setPdfBoxRootLevel(String logger,Level level)
	{
		Configurator.setLevel(logger, level);
	}
}
