package com.calvodex.ela.server.correlation.common.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets of archived history tables. Each row of the archive data table names, through
 * ArchiveTableDetails, the archived copies made together; a set is returned as a map of each
 * column of that row to its value, plus each original table name to the name of its archived
 * copy.
 */
public abstract class ArchivedData {

    private static final Logger LOGGER = Logger.getLogger(ArchivedData.class.getName());
    private static final String ARCHIVE_TABLE_DETAILS = "ArchiveTableDetails";

    /**
     * The live table that is archived, e.g. the success history table.
     */
    protected abstract String getBaseTableName();

    /**
     * The table listing the sets of archived tables.
     */
    protected abstract String getArchiveDataTableName();

    /**
     * The number of archived history rows of a rule in the time range.
     */
    public abstract long getHistoryCount(String customTableName, Object ruleID, TimePack timePack);

    /**
     * History ID to action config ID to index ID to doc IDs, for the given histories.
     */
    public abstract Map<Long, Map<Long, Map<Long, List<String>>>> getArchivedDocInfoLimited(Long docidtable, List<Long> historyidList) throws DataAccessException;

    /**
     * The sets created at or after the given time, oldest first; all sets when it is null.
     */
    public List<Map<String, Object>> getArchivedTablesInfo(Long createdAfter) {
        Criteria criteria = createdAfter == null ? null : new Criteria(Column.getColumn(getArchiveDataTableName(), "CREATED_TIME"), createdAfter, 4);
        return getArchivedTables(criteria);
    }

    /**
     * The sets created before the given time, oldest first.
     */
    public List<Map<String, Object>> getArchivedTablesInfoFromEnd(long createdBefore) {
        return getArchivedTables(new Criteria(Column.getColumn(getArchiveDataTableName(), "CREATED_TIME"), createdBefore, 7));
    }

    private List<Map<String, Object>> getArchivedTables(Criteria criteria) {
        List<Map<String, Object>> archivedTables = new ArrayList<>();
        String infoTable = getArchiveDataTableName();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(infoTable));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn(infoTable, "CREATED_TIME"), true));
            DataObject infoRows = PersistenceDBUtil.getPersistence().get(query);
            Map<Long, Row> details = getArchiveTableDetails();
            Iterator<?> rows = infoRows.getRows(infoTable);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map<String, Object> tableSet = new LinkedHashMap<>();
                for (Object column : row.getColumns()) {
                    Object value = row.get(column.toString());
                    tableSet.put(column.toString(), value);
                    Row detail = value instanceof Long ? details.get(value) : null;
                    if (detail != null) {
                        tableSet.put((String) detail.get("ACTUAL_TABLENAME"), detail.get("ARCHIVED_TABLENAME"));
                    }
                }
                archivedTables.add(tableSet);
            }
        } catch (DataAccessException exp) {
            LOGGER.log(Level.WARNING, "Unable to read the archived tables of " + getBaseTableName(), exp);
        }
        return archivedTables;
    }

    private Map<Long, Row> getArchiveTableDetails() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(ARCHIVE_TABLE_DETAILS));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
        Map<Long, Row> details = new HashMap<>();
        Iterator<?> rows = dobj.getRows(ARCHIVE_TABLE_DETAILS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            details.put((Long) row.get("ARCHIVE_TABLE_ID"), row);
        }
        return details;
    }

    /**
     * The archived table name recorded under the given archive table ID.
     */
    protected String getArchivedTableName(Long archiveTableID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(ARCHIVE_TABLE_DETAILS));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn(ARCHIVE_TABLE_DETAILS, "ARCHIVE_TABLE_ID"), archiveTableID, 0));
        return (String) PersistenceDBUtil.getPersistence().get(query).getFirstValue(ARCHIVE_TABLE_DETAILS, "ARCHIVED_TABLENAME");
    }

    /**
     * Runs a query over an archived doc table with the columns RULE_HISTORY_ID,
     * ACTION_CONFIG_ID, INDEX_ID and DOC_ID, and groups the docs as history ID to action config ID
     * to index ID to doc IDs, in the order of the query.
     */
    protected Map<Long, Map<Long, Map<Long, List<String>>>> getArchivedDocIDInfo(SelectQuery query) throws DataAccessException {
        Map<Long, Map<Long, Map<Long, List<String>>>> docInfo = new LinkedHashMap<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            dataSet = relapi.getArchiveAdapter().getArchiveData(query, connection);
            while (dataSet.next()) {
                Long historyID = dataSet.getAsLong("RULE_HISTORY_ID");
                Long actionConfigID = dataSet.getAsLong("ACTION_CONFIG_ID");
                Long indexID = dataSet.getAsLong("INDEX_ID");
                docInfo.computeIfAbsent(historyID, k -> new LinkedHashMap<>())
                        .computeIfAbsent(actionConfigID, k -> new LinkedHashMap<>())
                        .computeIfAbsent(indexID, k -> new ArrayList<>())
                        .add(dataSet.getAsString("DOC_ID"));
            }
        } catch (Exception exp) {
            throw new DataAccessException(exp.getMessage(), exp);
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        return docInfo;
    }
}
