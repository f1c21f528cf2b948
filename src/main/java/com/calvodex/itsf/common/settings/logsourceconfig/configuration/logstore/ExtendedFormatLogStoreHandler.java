/*
 * Configures extended event-log formats on Windows log stores through a lazily created singleton.
 * When the store info carries a parent store ID, it extends that existing store starting from an
 * empty data object. Otherwise the Windows parent setup runs. includeConfigInfo then adds an
 * event-log store row if the store has none. Then, for each source file of the format, it either
 * adds a new ELAEVTSourceFileConfig row or updates and merges the existing one, and adds provider
 * and event ID config for it. All rows are collected on the store info's config data object.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.LCExtendedApplQueryUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows.EvtSourceFileDetails;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows.WindowsLogStoreHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExtendedFormatLogStoreHandler extends WindowsLogStoreHandler {

    private static final Logger LOGGER = Logger.getLogger(ExtendedFormatLogStoreHandler.class.getName());

    /**
     * Created on the first call to the synchronized getInstance and shared afterwards.
     */
    private static ExtendedFormatLogStoreHandler instance = null;

    private ExtendedFormatLogStoreHandler() {

    }

    public synchronized static ExtendedFormatLogStoreHandler getInstance() {
        if (instance == null) {
            instance = new ExtendedFormatLogStoreHandler();
        }
        return instance;
    }

    @Override
    public boolean validateCollectorID(LogStoreInfo info) {

        // Fills in the default native collector only when the caller supplied none; an ID that is
        // already set is kept.
        if (info.getLogCollectorID() == null) {
            info.setLogCollectorID(LCCommonDataProvider.getDefaultnativeCollectorID());

        }

        return true;
    }

    @Override
    protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
        try {
            if (checkWindowsConfigured(storeInfo)) { //For Extending an already Configured Windows logFormat with other Formats..
                // A new empty object replaces the parent config, so the following steps add only
                // the extension rows to it.
                DataObject dObj = PersistenceHandler.getPersistence().constructDataObject();
                storeInfo.setConfigDO(dObj);
            } else {
                super.includeParentConfig(storeInfo);
            }

        } catch (Exception exp) {
            // Any failure becomes status 7427, and the cause is not logged here.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        return true;
    }

    @Override
    public boolean includeConfigInfo(LogStoreInfo info) throws BaseStatusCode {

        try {

            DataObject configDO = info.getConfigDO();
            Object storeID = null;

            // Requires extended store info on the request. If it is null, the resulting exception
            // is reported as 7427.
            storeID = info.getExtLogStoreInfo().getParentStoreID();

            if (checkExtendedDeviceConfigured(info)) {
                //Configure this Form to already Configured Windows Store

                configureAlreadyExistingExtLogstore(info, configDO, storeID);
            }

            // Adds the event-log store row only when none exists yet for this store ID.
            includeNewEvtStoreConfig(info, storeID, configDO);

            // The source files to configure are looked up by the log format's ID.
            List<EvtSourceFileDetails> sourceFiles = LCExtendedApplQueryUtil.getSourceFileDetails(info.getLogFormat().getFormatID());
            includeNewEvtSToreSourceFiles(sourceFiles, storeID, info);

        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        return true;

    }
    
    
    @Override
    protected void includeNewEvtSToreSourceFiles(List<EvtSourceFileDetails> sourceFiles, Object storeID, LogStoreInfo info) throws DataAccessException {

        DataObject configDO = info.getConfigDO();
        JSONObject deviceInfo = info.getDeviceInfo();

        for (EvtSourceFileDetails sourceFile : sourceFiles) {

            // Look up whether this source file is already configured for the store
            SelectQuery selectQuery = LogStoreUtil.getSourceFileQuery();

            // Selects every column of all three tables, so the provider and event ID rows found
            // here can be passed on with queryDo.
            selectQuery.addSelectColumn(Column.getColumn("ELAEVTSourceFileConfig", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAEVTLogProviderConfig", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAEVTLogEventIDConfig", "*"));

            Criteria criteria = new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "STORE_ID"), storeID, 0);

            criteria = criteria.and(new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "SOURCE_FILE"), sourceFile.getSourceFile(), 0));
            selectQuery.setCriteria(criteria);

            DataObject queryDo = PersistenceHandler.getPersistence().get(selectQuery);

            Object sourceFileId;

            // If the result has no ELAEVTSourceFileConfig table, this store has no row yet for
            // this source file.
            if (!queryDo.containsTable("ELAEVTSourceFileConfig")) {
                //sourceFile Not Scanned..

                Row row = new Row("ELAEVTSourceFileConfig");
                row.set("STORE_ID", storeID);
                // Links the row to the first ELAEvtStoreExtendedFormats row already on the config
                // object.
                row.set("EXT_CONFIG_ID", configDO.getFirstValue("ELAEvtStoreExtendedFormats", "CONFIG_ID"));
                row.set("SOURCE_FILE", sourceFile.getSourceFile());
                row.set("IS_WINDOWS_SOURCE", sourceFile.isWindowsSource());
                if (!deviceInfo.optBoolean("ISHISTORICCOLLECTION", false)) {
                    // For non-historic collection, reading starts 600000 ms (10 minutes) before
                    // now. For historic collection, LASTMSGTIME is left unset.
                    row.set("LASTMSGTIME", System.currentTimeMillis() - 600000L);
                }
                row.set("RECORD_ID", 0L);
                configDO.addRow(row);

                // The ID comes from the unsaved row, so the provider and event ID rows link to it
                // within the same data object.
                sourceFileId = row.get("SOURCE_FILE_ID");

            } else
            {
                Row row = queryDo.getRow("ELAEVTSourceFileConfig");
                sourceFileId = row.get("SOURCE_FILE_ID");
                row.set("IS_WINDOWS_SOURCE", sourceFile.isWindowsSource());
                row.set("EXT_CONFIG_ID", configDO.getFirstValue("ELAEvtStoreExtendedFormats", "CONFIG_ID"));
                queryDo.updateRow(row);

                // Merging brings the updated existing row into the config object, so it is saved
                // together with the new rows.
                configDO.merge(queryDo);
            }

            includeNewProvideConfig(configDO, sourceFileId, sourceFile, queryDo);

            includeNewEventIDConfig(configDO, sourceFileId, sourceFile, queryDo);
        }
    }

    /**
     * True only when extended info is present and carries a parent store ID.
     */
    private boolean checkWindowsConfigured(LogStoreInfo storeInfo) {

        ExtendedLogStoreInfo extLogStoreInfo = storeInfo.getExtLogStoreInfo();
        if (extLogStoreInfo != null && extLogStoreInfo.getParentStoreID() != null) {
            return true;
        } else {
            return false;
        }
    }

    private void includeNewEvtStoreConfig(LogStoreInfo info, Object storeId, DataObject dobj) throws DataAccessException {

        Row row;
        Criteria criteria = new Criteria(Column.getColumn("ELAEventLogStoreConfig", "STORE_ID"), storeId, 0);
        // A count of zero or less means the store has no event-log config row, so exactly one is
        // added.
        if (ImplProvider.getDBUtilImpl().getCountInt("ELAEventLogStoreConfig", criteria) <= 0) { //No rows ... adding 
            row = new Row("ELAEventLogStoreConfig");
            row.set("STORE_ID", storeId);
            row.set("ISDEFAULT", info.isDefault());
            row.set("PRIORITY", info.getPriority());
            dobj.addRow(row);
        }
    }
}
