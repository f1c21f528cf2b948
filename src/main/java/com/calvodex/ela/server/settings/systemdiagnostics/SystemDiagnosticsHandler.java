/*
 * Fills the configuration tables behind the disk-usage and performance-counter schedules, then
 * starts the disk-usage scheduler. A product-map table gets one row per log collector of the given
 * type IDs, or a single AS row on an admin server. It is filled only while empty, so repeated
 * startups add no duplicates. Performance-counter category mappings are built only when the
 * product map was freshly filled, pairing each product-map row with every category. Each method
 * catches exceptions from the database and logs them instead of rethrowing.
 */
package com.calvodex.ela.server.settings.systemdiagnostics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.composite.ELADUStoreScheduler;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemDiagnosticsHandler {

    private static final Logger LOGGER = Logger.getLogger(SystemDiagnosticsHandler.class.getName());
    
    public static void startDiskUsageSchedule() {
        // An admin server maps itself under the fixed id AS; any other server maps each collector
        // of the JDK collector type.
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            populateProductMapIDForAS("ELADUConfigProductMapping");
        } else {
            populateProductMapID("ELADUConfigProductMapping", new Long[]{LCCommonDataProvider.getJdkCollectortypeID()});
        }
        // The mappings are written before the scheduler starts, so its first run already sees
        // them.
        ELADUUtil.populateSubCategoryMapping(null);
        new ELADUStoreScheduler().startDUSchedule(900000L);
    }

    public static void startPerfCounterSchedule() {
        // The category implementation is corrected first, so the category rows are in final form
        // before any mapping refers to them.
        checkAndUpdatePerfCounterCatImpl();
        boolean isUpdated = populateProductMapID("FwPerfCounterConfigProductMapping", new Long[]{LCCommonDataProvider.getJdkCollectortypeID(), LCCommonDataProvider.getNativeCollectorTypeID()});
        // The product-map call returns false when the table already had rows, which keeps a later
        // startup from inserting the category mappings a second time.
        if (isUpdated) {
            populateConfigCategoryMapping("FwPerfCounterConfigProductMapping", "FwPerfCounterCategories", "FwPerfCounterConfigCategoryMapping");
        }
    }

    public static void checkAndUpdatePerfCounterCatImpl() {
        try {
            // DBType defaults to postgres. On any other database, the DATABASE category's
            // implementation class is overwritten; if that row is missing, the failure is only
            // logged.
            String dbType = System.getProperty("DBType", "postgres");
            if(!dbType.equals("postgres")) {
                DataObject doo = SystemDiagnosticsUtil.getSelectDO("FwPerfCounterCategories");
                Criteria dbCri = new Criteria(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME"), "DATABASE", QueryConstants.EQUAL);
                Row categoryRow = doo.getRow("FwPerfCounterCategories", dbCri);
                categoryRow.set("CATEGORY_IMPLEMENTATION", "com.calvodex.ela.server.settings.systemdiagnostics.performancecounter.DatabasePerfCounter");
                doo.updateRow(categoryRow);
                DBHandler.getPersistenceObject().update(doo);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in checkAndUpdatePerfCounterCatImpl", ex);
        }
    }

    public static boolean populateProductMapIDForAS(String prodMapTable) {
        try {
            // A count with null criteria counts all rows, so any existing row means the table was
            // seeded earlier and false is returned.
            if (DBUtil.getCountInt(prodMapTable, null) != 0) {
                return false;
            }
            DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
            Row row = new Row(prodMapTable);
            row.set("PRODUCT_MAP_ID", "AS");
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (DataAccessException ex) {
            LOGGER.warning("Exception occurred during populateProductMapIDForAS");
            return false;
        }
        return true;
    }
 
    /**
     * Returns true only when rows were inserted here, and false when the table was already filled
     * or an exception occurred.
     */
    public static boolean populateProductMapID(String prodMapTable, Long[] typeIDs) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            // The criteria is not applied to the query; it filters the loaded collector rows in
            // memory further down.
            Criteria cri = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), typeIDs, QueryConstants.IN);
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            if (DBUtil.getCountInt(prodMapTable, null) != 0) {
                return false;
            }
            Iterator rows = dataObject.getRows("ELALogCollectors", cri);
            // Example: typeIDs for JDK and native with three matching collectors gives three rows,
            // and COLLECTOR_ID 5 is stored as "5". With no matches, nothing is added, yet true is
            // still returned.
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Row prodMapRow = new Row(prodMapTable);
                prodMapRow.set("PRODUCT_MAP_ID", String.valueOf(row.get("COLLECTOR_ID")));
                // The new rows go into the DataObject that holds the collectors, so the single
                // update below persists them.
                dataObject.addRow(prodMapRow);
            }
            DBHandler.getPersistenceObject().update(dataObject);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in populateProductMapID", ex);
        }
        return false;
    }

    /**
     * Produces the cross product of product-map rows and categories. For example, 3 product-map
     * rows and 4 categories give 12 mapping rows, each taking CONFIG_ID from the product-map row.
     */
    public static void populateConfigCategoryMapping(String prodMapTable, String categoryTable, String configCategoryMapTable) {
        try {
            DataObject dataObject = SystemDiagnosticsUtil.getSelectDO(prodMapTable);
            Iterator rows = dataObject.getRows(prodMapTable);
            DataObject dObj = SystemDiagnosticsUtil.getSelectDO(categoryTable);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // The category iterator is fetched again for each product-map row because an
                // iterator can only be walked once.
                Iterator categoryRows = dObj.getRows(categoryTable);
                while (categoryRows.hasNext()) {
                    Row categoryRow = (Row) categoryRows.next();
                    Row confCatMapRow = new Row(configCategoryMapTable);
                    confCatMapRow.set("CONFIG_ID", row.get("CONFIG_ID"));
                    confCatMapRow.set("CATEGORY_ID", categoryRow.get("CATEGORY_ID"));
                    dataObject.addRow(confCatMapRow);
                }
            }
            // The mapping rows were added to dataObject, so this update is the one that stores
            // them.
            DBHandler.getPersistenceObject().update(dataObject);
            DBHandler.getPersistenceObject().update(dObj);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in populateConfigCategoryMapping", ex);
        }
    }
}
