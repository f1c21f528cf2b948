/*
 * Loads one XMLImportProcessAdapter when the class initialises and exposes its methods as static
 * calls that forward to it.
 */
package com.calvodex.itsf.common.factory;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XMLImportProcessHandler {

	private static final Logger LOGGER = java.util.logging.Logger
			.getLogger(XMLImportProcessHandler.class.getName());

	public static final XMLImportProcessAdapter XML_IMPORT_PROCESS_ADAPTER;

	static {
		// A failed lookup or cast is logged and leaves this null; the finally assigns the final
		// field exactly once either way, and later calls then throw NullPointerException.
		XMLImportProcessAdapter xmlImportProcessAdapter = null;
		try {
			xmlImportProcessAdapter = (XMLImportProcessAdapter) ObjectFactory
					.getInstance().getImpl("XMLIMPORT_IMPL_CLASS");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			XML_IMPORT_PROCESS_ADAPTER = xmlImportProcessAdapter;
		}
	}

	public static void postProcessLogAndIndex(Hashtable<String, Object> log,
			Long parserformatId) throws DataAccessException, BaseStatusCode {
		// Forwards unchanged; exceptions from the adapter propagate to the caller.
		XML_IMPORT_PROCESS_ADAPTER.postProcessLogAndIndex(log, parserformatId);
	}

	public static void clearObjects() {
		XML_IMPORT_PROCESS_ADAPTER.clearObjects();
	}
}
