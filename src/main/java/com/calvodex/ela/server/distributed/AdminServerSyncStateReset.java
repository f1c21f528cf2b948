/*
 * Reconciles one table with a temp table holding a managed server's rows, limited to the primary
 * key range that belongs to a start ID. The temp table is named tableName + "_temp_" +
 * collectorID. createTempTable creates it or empties it. handleDeletes removes in-range rows of
 * the main table that have no temp row, handleInserts and handleInsertsAndGetDO take temp rows
 * that have no main row, handleUpdates rewrites columns that differ, and dropTempTable removes the
 * temp table. The static helpers delete rows in a start ID range, or rows whose keys fall below
 * 1000000000 in cleanable tables.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

public class AdminServerSyncStateReset {
    /**
     * Page size used by handleInserts and handleUpdates.
     */
    private static int batchSize = 200;
    private Long startID;
    private String suffix, tableName, tempTableName;
    /**
     * Primary key columns of the main table. They are used as join columns, sort order and
     * row-matching keys for both tables.
     */
    private Set<String> primaryKeys;
    
    AdminServerSyncStateReset(Long startID, Long collectorID, String tableName) throws MetaDataException {
        this.startID = startID;
        this.suffix = "_temp_" + collectorID;
        this.tableName = tableName;
        this.tempTableName = this.tableName + suffix;
        this.primaryKeys = DBUtil.getPrimaryKeyColumns(tableName);
    }
    
    String getTableName() {
        return tableName;
    }
    
    String getTempTableName() {
        return tempTableName;
    }
    
    /**
     * An existing temp table is emptied and reused rather than recreated, so no rows left from an
     * earlier run are mixed into the comparison.
     */
    void createTempTable() throws MetaDataException, DataAccessException, SQLException {
        /** Clear temp table data if it already exists **/
        if (MetaDataUtil.getTableDefinitionByName(tempTableName) != null) {
            DistributedSystemProperties.LOGGER.log(Level.FINE, "MatchSync.createTempTable : {0} already exists", tempTableName);
            deleteData(tempTableName);
            return;
        }
        /** Create temp table **/
        DBUtil.createTempTable(tableName, tempTableName, suffix);
    }
    
    void handleDeletes() throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        // The left join keeps every main row; a main row with no temp row gets null in the temp
        // key columns.
        Join join = new Join(tableName, tempTableName, primaryKeys.toArray(new String[0]), primaryKeys.toArray(new String[0]), Join.LEFT_JOIN);
        deleteQuery.addJoin(join);
        Criteria finalCriteria = null, finalCriteria2 = null;
        for(String columnName :  primaryKeys) {
            Criteria criteria = new Criteria(Column.getColumn(tempTableName, columnName), null, QueryConstants.EQUAL);
            finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
            criteria = getStartEndCriteria(startID, tableName, columnName);
            finalCriteria2 = finalCriteria2 == null ? criteria : finalCriteria2.or(criteria);
        }
        // The delete criteria is (any temp key column is null) AND (any main key column is in
        // range). Example: with startID 3000000000, a main row keyed 3000000005 that has no temp
        // counterpart is deleted, while a row keyed 5 is kept.
        finalCriteria = finalCriteria == null ? finalCriteria2 : finalCriteria.and(finalCriteria2);
        deleteQuery.setCriteria(finalCriteria);
        // Tables in DB_SYNC_TABLES_LIST are deleted through CommonUtil.getPersistence with a false
        // flag; all other tables use DataAccess.
        if(DistributedSystemSyncUtil.DB_SYNC_TABLES_LIST.contains(tableName))   //No I18N
        {
            CommonUtil.getPersistence(new boolean[]{false}).delete(deleteQuery);
        }
        else
        {
            DataAccess.delete(deleteQuery);
        }
    }
    
    /**
     * Each pass re-queries from the first row, because the rows added in the previous pass now
     * have main-table matches and drop out of the result. The loop stops on a pass with fewer than
     * 200 rows, so when exactly 200 rows are missing, a second, empty pass also runs.
     */
    void handleInserts() throws DataAccessException {
        boolean hasNext = true;
        while(hasNext) {
            DataObject dataObject = copyAllRows(getDOForInserts(batchSize));
            CommonUtil.getPersistence(new boolean[]{}).add(dataObject);
            if(dataObject.size(tableName)<batchSize)
                hasNext = false;
        }
    }
    
    /**
     * Same selection as handleInserts but with no range. It returns every missing row as a
     * main-table row and writes nothing.
     */
    DataObject handleInsertsAndGetDO() throws DataAccessException {
        return copyAllRows(getDOForInserts(null));
    }
    
    /**
     * Both tables are paged with the same range and the same key order, and each temp row is
     * looked up only within the matching page of the main table. A temp row therefore finds its
     * main row only when both tables hold the same keys in range, as they do after deletes and
     * inserts have been reconciled.
     */
    void handleUpdates() throws DataAccessException {
        boolean hasNext = true;
        int start = 1;
        while(hasNext) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tempTableName));
            query.addSelectColumn(Column.getColumn(tempTableName, "*"));
            query.setRange(new Range(start, batchSize));
            Criteria finalCriteria = null;
            for(String columnName :  primaryKeys) {
                query.addSortColumn(new SortColumn(Column.getColumn(tempTableName, columnName), true));
                // A temp row is included when any of its key columns lies in the start ID range.
                Criteria criteria = getStartEndCriteria(startID, tempTableName, columnName);
                finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
            }
            query.setCriteria(finalCriteria);
            DataObject obj = CommonUtil.getPersistence(new boolean[]{}).get(query);
            
            SelectQuery query2 = new SelectQueryImpl(Table.getTable(tableName));
            query2.addSelectColumn(Column.getColumn(tableName, "*"));
            query2.setRange(new Range(start, batchSize));
            Criteria finalCriteria2 = null;
            for(String columnName :  primaryKeys) {
                query2.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), true));
                Criteria criteria = getStartEndCriteria(startID, tableName, columnName);
                finalCriteria2 = finalCriteria2 == null ? criteria : finalCriteria2.or(criteria);
            }
            query2.setCriteria(finalCriteria2);
            DataObject obj2 = CommonUtil.getPersistence(new boolean[]{}).get(query2);
            
            Iterator itr = obj.getRows(tempTableName);
            ArrayList<UpdateQuery> updatelist = new ArrayList<>();
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                Criteria rowCriteria = null;
                for(String columnName : primaryKeys) {
                    // Equality on every key column is ANDed, so the criteria selects exactly one
                    // row.
                    Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), row.get(columnName),QueryConstants.EQUAL);
                    rowCriteria = rowCriteria == null ? criteria : rowCriteria.and(criteria);
                }
                Row oldRow = obj2.getRow(tableName, rowCriteria);
                if(oldRow != null)
                {
                    UpdateQuery upd = null;
                    for(int i=0;i<row.getColumns().size();i++) {
                        String colname = (String)row.getColumns().get(i);
                        // Only columns whose values differ are set, so a row that matches in every
                        // column produces no update. The criteria is set again for each differing
                        // column, but it is the same criteria each time.
                        if(!Objects.equals(row.get(colname), oldRow.get(colname))) {
                            if(upd == null) {
                                upd = new UpdateQueryImpl(tableName);
                            }
                            upd.setCriteria(rowCriteria);
                            upd.setUpdateColumn(colname, row.get(colname));
                        }
                    }
                    if(upd != null) {
                        updatelist.add(upd);
                    }
                }
            }
            // Paging ends on a short temp page. The start row advances 1, 201, 401 and so on.
            if(obj.size(tempTableName)<batchSize)
                hasNext = false;
            DataAccess.update(updatelist);
            start=start+batchSize;
        }
    }
    
    void dropTempTable() throws DataAccessException, SQLException, MetaDataException {
        if (MetaDataUtil.getTableDefinitionByName(tempTableName) != null) {
            PersistenceDBUtil.getPersistenceLite().dropTable(tempTableName);
        }
    }
    
    /**
     * A null main key after the left join marks a temp row with no main counterpart. A null
     * batchSize means no range, so every such row is returned. Rows are sorted by temp key
     * columns.
     */
    DataObject getDOForInserts(Integer batchSize) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTableName));
        selectQuery.addSelectColumn(Column.getColumn(tempTableName, "*"));
        Join join = new Join(tempTableName, tableName, primaryKeys.toArray(new String[0]), primaryKeys.toArray(new String[0]), Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        Criteria finalCriteria = null;
        for(String columnName :  primaryKeys) {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
            finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tempTableName, columnName),true));
        }
        selectQuery.setCriteria(finalCriteria);
        if(batchSize != null) {
            selectQuery.setRange(new Range(1, batchSize));
        }
        return CommonUtil.getPersistence(new boolean[]{}).get(selectQuery);
    }
    
    /**
     * Copies each column by name from the temp row into a new main-table row, so the temp table's
     * columns must exist in the main table.
     */
    DataObject copyAllRows(DataObject sourceDO) throws DataAccessException {
        DataObject destDO = new WritableDataObject();
        Iterator<Row> iter = sourceDO.getRows(tempTableName);
        while (iter.hasNext()) {
            Row row = iter.next();
            Row newRow = new Row(tableName);
            for(int i=0;i<row.getColumns().size();i++){
                String columnName = (String)row.getColumns().get(i);
                newRow.set(columnName,row.get(columnName));
            }
            destDO.addRow(newRow);
        }
        return destDO;
    }
    
    /**
     * Half-open range [startID, startID + 1000000000). Example: startID 2000000000 covers
     * 2000000000 through 2999999999.
     */
    static Criteria getStartEndCriteria(Long startID, String tableName, String columnName) {
        Criteria startCriteria = new Criteria(Column.getColumn(tableName, columnName),startID, QueryConstants.GREATER_EQUAL);
        Criteria endCriteria = new Criteria(Column.getColumn(tableName, columnName),startID + 1000000000L, QueryConstants.LESS_THAN);
        return startCriteria.and(endCriteria);
    }
    
    private void deleteData(String tableName) throws DataAccessException {
        DataAccess.delete(tableName, (Criteria) null);
    }
    
    /**
     * A row is deleted if any primary or foreign key column falls in the range. The persistence
     * flag is true only for tables not in DB_SYNC_TABLES_LIST.
     */
    static void deleteData(Long startID, String tableName) throws DataAccessException, MetaDataException {
        Criteria finalCriteria = null;
        for(String columnName :  DBUtil.getPrimaryKeyColumns(tableName)){
            Criteria criteria = getStartEndCriteria(startID, tableName, columnName);
            finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
        }
        for(String columnName :  DBUtil.getForeignKeyColumns(tableName)){
            Criteria criteria = getStartEndCriteria(startID, tableName, columnName);
            finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
        }
        boolean flag = !DistributedSystemSyncUtil.DB_SYNC_TABLES_LIST.contains(tableName);
        PersistenceDBUtil.getPersistence(new boolean[]{flag}).delete(finalCriteria);
    }
    
    /**
     * Walks the sync table list from last to first. For tables in the cleanable set, it deletes
     * rows whose primary key columns are all below 1000000000, the same width as one start ID
     * range.
     */
    static void clearDataWithoutStartID() throws MetaDataException, DataAccessException {
        Set<String> cleanableTableNames = new HashSet<>(Arrays.asList(DistributedSystemConstants.Lists.CLEANABLE_TABLE_NAMES));
        ArrayList<String> tablesToSyncList = DistributedSystemProperties.getInstance().getTablesToSyncList();
        for (int i = tablesToSyncList.size() - 1; i >= 0; i--) {
            String tableName = tablesToSyncList.get(i);
            if (cleanableTableNames.contains(tableName)) {
                Criteria finalCriteria = null;
                for(String columnName :  DBUtil.getPrimaryKeyColumns(tableName)){
                    Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),1000000000L, QueryConstants.LESS_THAN);
                    finalCriteria = (finalCriteria == null) ? criteria : finalCriteria.and(criteria);
                }
                PersistenceDBUtil.getPersistenceLite().delete(finalCriteria);
            }
        }
    }
}
