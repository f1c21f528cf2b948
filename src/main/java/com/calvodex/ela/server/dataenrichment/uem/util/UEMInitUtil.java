/*
 * Sets up the UEM store and, when needed, reinitialises it, guarded so that concurrent callers run
 * one at a time and a successful run is not repeated. A reinitialisation is triggered either by
 * the uem.reinitStore property or by shouldTriggerSync finding a data-enrichment log collection
 * that was left mid-run. shouldTriggerSync joins configured collections through their formats to
 * format details, keeping only data-enrichment format identities.
 */
package com.calvodex.ela.server.dataenrichment.uem.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStore;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMInitUtil {

    private static final Logger LOGGER = Logger.getLogger(UEMInitUtil.class.getName());

    /**
     * Set only after a successful run, so a failed init leaves it false and the next call retries;
     * the synchronized method keeps two callers from running init together.
     */
    private static AtomicBoolean isInitialised = new AtomicBoolean(false);

    synchronized public static void init() {
        if (!isInitialised.get()) {
            LOGGER.log(Level.INFO, "Initializing UEM");
            try {
                // storeInit runs before the reinitialisation check, so the store is set up even
                // when no resync follows.
                UEMStore.getInstance().storeInit();
                String isReinitStore = PropertiesHandler.getPropertyValue(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "uem.reinitStore");
                // The property must equal "true" exactly, since equals is case-sensitive; because
                // || short-circuits, when it is "true" shouldTriggerSync is not called and an
                // interrupted collection's status is left unchanged.
                if (((StringUtil.isNotNullAndNotEmpty(isReinitStore)) && (isReinitStore.equals(Boolean.TRUE.toString()))) || (shouldTriggerSync())) {
                    UEMStore.reinitialiseStore();
                    // Resetting the property to false means a property-driven reinit happens only
                    // once per time it is set to true.
                    PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "uem.reinitStore", Boolean.FALSE.toString());
                }
                isInitialised.set(true);
                LOGGER.log(Level.INFO, "Initialized UEM successfully");
            } catch (final Exception exception) {
                // Exceptions are logged, not rethrown, so callers see a failure only through
                // isInitialised staying false.
                LOGGER.log(Level.SEVERE, "UEM Initialization failed ", exception);
            }
        }
    }

    // Marks an interrupted data enrichment collection as failed and reports that the store needs a resync
    private static boolean shouldTriggerSync() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.getDataEnrichmentApplications().toArray(), 8));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"));
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        // Only the first returned row is examined; any further matching collections are neither
        // checked nor updated.
        Iterator<Row> rows = dataObject.getRows("ELAConfiguredLogCollection");
        if (rows.hasNext()) {
            Row row = rows.next();
            // A status still SCANNING or ENABLED at startup is treated as interrupted, rewritten
            // to FAILURE and persisted before returning true.
            if ((LogCollectionStatus.getStatus((Integer) row.get("LAST_COLLECTION_STATUS")) == LogCollectionStatus.SCANNING) || (LogCollectionStatus.getStatus((Integer) row.get("LAST_COLLECTION_STATUS")) == LogCollectionStatus.ENABLED)) {
                row.set("LAST_COLLECTION_STATUS", LogCollectionStatus.FAILURE.getStatus());
                dataObject.updateRow(row);
                PersistenceHandler.getPersistence().update(dataObject);
                return true;
            }
        }
        // Also reached when no data-enrichment collection is configured.
        return false;
    }
}
