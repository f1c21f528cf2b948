/*
 * Looks up product-supplied import adapters from ObjectFactory by configuration key. The general
 * adapter is resolved once during class initialisation and shared for the life of the class. If
 * that lookup fails, the error is logged and getImportLogAdapter returns null from then on. The
 * local file fetch adapter is looked up again on every call.
 */
package com.calvodex.itsf.common.logcollection.importlog.adapter;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileFetchAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle ImportAdapter
 */
public class ImportLogAdapterHandler {

    private static final Logger LOGGER = Logger.getLogger(ImportLogAdapterHandler.class.getName());

    private static final ImportLogAdapter IMPORT_LOG_ADAPTER;
    
    static {
        ImportLogAdapter importLogAdapter = null;
        try {
            importLogAdapter = (ImportLogAdapter) ObjectFactory.getInstance().getImpl("IMPORT_LOG_ADAPTER_IMPL");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting importlog adapter : ",ex);
        } finally {
            // Assigning in finally makes the final field set exactly once, holding null when the
            // lookup threw.
            IMPORT_LOG_ADAPTER = importLogAdapter;
        }
    }

    public static ImportLogAdapter getImportLogAdapter() {
        return IMPORT_LOG_ADAPTER;
    }
    
    public static ImportFileFetchAdapter getLocalImportFileFetchAdapter() {
        ImportFileFetchAdapter importLogAdapter = null;
        try {
            // Each call runs a new lookup with the extra true argument. A failure is logged and
            // returns null, so callers must check the result.
            importLogAdapter = (ImportFileFetchAdapter) ObjectFactory.getInstance().getImpl("LOCAL_IMPORT_ADAPTER_IMPL", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting importlog adapter : ",ex);
        }
        return importLogAdapter;
    }
}
