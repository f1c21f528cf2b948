/*
 * Resolves and instantiates the ImportFilters implementation for a filter type, found either
 * through an import's filter details or by filter name. Both public lookups read HANDLER_CLASS and
 * FILTER_TYPE_ID from the ITSImportFilterTypes row and pass them to getHandlerClassInstance, which
 * loads the class reflectively and calls its static getInstance(Long). Each path returns null when
 * no row exists or a caught reflection exception occurs.
 */
package com.calvodex.itsf.common.logcollection.importlog.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportFilterHandler {

    private static final Logger LOGGER = Logger.getLogger(ImportFilterHandler.class.getName());

    public static ImportFilters getHandlerClassInstanceFromId(Long importId) throws DataAccessException {

        // ITSImportFilterTypes rows are selected through a criteria on
        // ITSImportFilterDetails.IMPORT_ID matching importId, so the type is reached via the
        // import's filter details.
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSImportFilterTypes",
                new Criteria(Column.getColumn("ITSImportFilterDetails",
                        "IMPORT_ID"), importId, 0));

        if (dataObject != null && !dataObject.isEmpty()) {
            Row filterTypeRow = dataObject.getRow("ITSImportFilterTypes");
            String className = (String) filterTypeRow.get("HANDLER_CLASS");
            Long filterTypeId = (Long) filterTypeRow.get("FILTER_TYPE_ID");
            return getHandlerClassInstance(className, filterTypeId);
        }
        return null;
    }

    public static ImportFilters getHandlerClassInstanceFromType(String filterType) throws DataAccessException {

        DataObject dataObject = DBUtil.getDataObject("ITSImportFilterTypes",
                "FILTER_NAME", filterType);

        if (dataObject != null && !dataObject.isEmpty()) {
            Row filterTypeRow = dataObject.getRow("ITSImportFilterTypes");
            String className = (String) filterTypeRow.get("HANDLER_CLASS");
            Long filterTypeId = (Long) filterTypeRow.get("FILTER_TYPE_ID");
            return getHandlerClassInstance(className, filterTypeId);
        }
        return null;
    }

    private static ImportFilters getHandlerClassInstance(String className, Long filterTypeId) {
        try
        {
            // The class name comes from the database, so it is resolved through the whitelisted
            // reflection helper with ImportFilters named as the expected type, then getInstance is
            // invoked with a null target, as a static method, passing the filter type id.
            Class<?> importFilterClass = new WhitelistedReflectionHandler().forName(className, ImportFilters.class.getName(), "");
            return (ImportFilters) importFilterClass.getMethod("getInstance", Long.class).invoke(null, filterTypeId);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Filter class instance", e);
        }

        return null;
    }
}
