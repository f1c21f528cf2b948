/*
 * Reads and deletes rows in FIM tables through the shared persistence layer, and translates FIM
 * platform names into criteria on log-collector platforms. The generic helpers take table and
 * column names as arguments, so the caller picks the schema. Each lookup runs one query and walks
 * the rows of the returned DataObject. getDeviceIdsForFIM unions the device IDs resolved by
 * ITSFLogCollectorUtil from collection config IDs found in two mapping tables. Data access
 * failures in that method are logged instead of thrown, so the caller may get a partial or empty
 * set.
 */
package com.calvodex.itsf.common.settings.fim.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FIMDBUtil {

    private static final Logger LOGGER = Logger.getLogger(FIMDBUtil.class.getName());

    /**
     * To get the values from the database
     *
     * @param tableName
     * @param reqCol       - Name of the Column that needs to be returned
     * @param criteriaCol  - Name of the Column on which the criteria has to be applied
     * @param criteriaId   - Value that has to match for @criteriaCol
     * @return
     * @throws Exception
     */
    public static List getIDs(String tableName, String reqCol, String criteriaCol, Long criteriaId) throws Exception {
        // Rows whose reqCol is null are skipped, so the list can be shorter than the number of
        // matched rows. The cast expects reqCol to hold Long values; any other type throws
        // ClassCastException.
        ArrayList list = new ArrayList();
        DataObject doo = PersistenceHandler.getPersistence()
                .get(tableName, new Criteria(Column.getColumn(tableName, criteriaCol), criteriaId, 0));
        Iterator<Row> itr = doo.getRows(tableName);
        while (itr.hasNext()) {
            Row pRow = itr.next();
            Long loc = (Long) pRow.get(reqCol);
            if (loc != null) {
                list.add(loc);
            }
        }
        return list;
    }

    public static Long getReqIdFromFIM(String loc, long idParam, String platform, String tablename, String locCrt, String idCrt, String reqIdCrt) throws Exception {
        Long id = null;
        // The location is passed through FIMUtil.reverseSanatizePath before it is compared, so
        // callers pass it in the form they hold and not the stored form.
        loc = FIMUtil.reverseSanatizePath(loc);
        boolean caseSensitive = false;
        // Only the Linux platform name turns on case-sensitive location matching; any other name,
        // such as Windows, compares without case. A null platform throws NullPointerException.
        if (platform.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
            caseSensitive = true;
        }
        Criteria cri = new Criteria(Column.getColumn(tablename, idCrt), idParam, 0);
        Criteria cri1 = new Criteria(Column.getColumn(tablename, locCrt), loc, 2, caseSensitive);
        // A row must satisfy both conditions: the ID column matches idParam and the location
        // column matches loc.
        Criteria c = cri.and(cri1);
        DataObject doo = PersistenceHandler.getPersistence().get(tablename, c);
        // Only a single row is read. If several rows match, only one of them supplies the result.
        // If none match, the method returns null.
        Row requestRow = doo.getRow(tablename, (Row) null);
        if (requestRow != null) {
            id = (Long) requestRow.get(reqIdCrt);
        }
        return id;
    }

    /**
     * Works the same way as getIDs, with the required column passed last. It keeps only non-null
     * Long values.
     */
    public static List getLocationIds(String tableName, String columnName, Long id, String col) throws Exception {
        ArrayList list = new ArrayList();
        DataObject doo = PersistenceHandler.getPersistence()
                .get(tableName, new Criteria(Column.getColumn(tableName, columnName), id, 0));
        Iterator<Row> itr = doo.getRows(tableName);
        while (itr.hasNext()) {
            Row pRow = itr.next();
            Long loc = (Long) pRow.get(col);
            if (loc != null) {
                list.add(loc);
            }
        }
        return list;
    }

    /**
     * Unlike getLocationIds, this accepts a column value of any type and converts it with
     * toString. For example, a Long 42 is added as the string "42".
     */
    public static List getLocations(String tableName, String columnName, Long id, String col) throws Exception {
        ArrayList list = new ArrayList();
        DataObject doo = PersistenceHandler.getPersistence()
                .get(tableName, new Criteria(Column.getColumn(tableName, columnName), id, 0));
        Iterator<Row> itr = doo.getRows(tableName);
        while (itr.hasNext()) {
            Row pRow = itr.next();
            Object loc = pRow.get(col);
            if (loc != null) {
                list.add(loc.toString());
            }
        }
        return list;
    }

    /**
     * Method to Delete the FIM configurations for a devices from Database.
     *
     * @param configID - Value that has to match with configuration ID
     * @throws Exception
     */
    public static void deleteFIMRow(long configID, String table, String idCrt) throws Exception {
        // Every row whose idCrt column matches configID under this criterion is removed in a
        // single delete query.
        Criteria cri = new Criteria(Column.getColumn(table, idCrt), configID, 0);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl(table);
        deleteQuery.setCriteria(cri);
        PersistenceHandler.getPersistence().delete(deleteQuery);
    }

    public static Set<Long> getDeviceIdsForFIM() {
        Set<Long> deviceIds = new HashSet<>();
        // The location lookup runs first. If the template lookup then throws, the IDs already
        // added from locations remain in the returned set.
        try {
            //Get device ids associated with FIM Locations
            deviceIds.addAll(getDeviceIDsForFIMLocation());

            //Get device ids associated with FIM Templates
            deviceIds.addAll(getDeviceIDsForFIMTemplate());

        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception in getDeviceIdsForFIM: " + dae);
        }

        return deviceIds;
    }

    private static Set<Long> getDeviceIDsForFIMLocation() throws DataAccessException {
        Set<Long> configIds = new HashSet<>();

        // Reads all columns of every FIM_AgentRequest row with no criteria. Config IDs are
        // gathered into a set, so duplicates collapse before they are resolved to devices.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentRequest"));
        query.addSelectColumn(Column.getColumn("FIM_AgentRequest", "*"));
        DataObject doo = PersistenceHandler.getPersistence().get(query);
        Iterator iter = doo.getRows("FIM_AgentRequest");
        while (iter.hasNext()) {
            Row r = (Row) iter.next();
            configIds.add((Long) r.get("COLLECTION_CONFIG_ID"));
        }
        return ITSFLogCollectorUtil.getAssociatedDeviceIDs(configIds);
    }

    private static Set<Long> getDeviceIDsForFIMTemplate() throws DataAccessException {
        Set<Long> configIds = new HashSet<>();

        // Mirrors the location lookup, but reads config IDs from the FIM_AgentTemplateMapping
        // table.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
        query.addSelectColumn(Column.getColumn("FIM_AgentTemplateMapping", "*"));
        DataObject doo = PersistenceHandler.getPersistence().get(query);
        Iterator iter = doo.getRows("FIM_AgentTemplateMapping");
        while (iter.hasNext()) {
            Row r = (Row) iter.next();
            configIds.add((Long) r.get("COLLECTION_CONFIG_ID"));
        }
        return ITSFLogCollectorUtil.getAssociatedDeviceIDs(configIds);
    }

    public static Criteria getDeviceTypeCriteriaForFIM(String deviceTypeForFIM) throws Exception {

        // FIM platform names are matched without case and translated to the log-collector platform
        // name for the PLATFORM column. Any other value returns null, so callers must check for
        // null before combining the result with other criteria.
        if (deviceTypeForFIM.equalsIgnoreCase(FIMPlatforms.WINDOWS.getPlatFormName())) {
            return new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), 0);
        } else if (deviceTypeForFIM.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
            return new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.LINUX.getPlatFormName(), 0);
        } else {
            return null;
        }

    }

}
