/*
 * Static helpers for database access, holding no state of their own. Most methods ask ImplSwitcher
 * for the AdapterDbBase instance and pass the call straight to it. The two query helpers build on
 * the persistence getters. getTableValues reads matching rows through getPersistence and copies
 * each into a map keyed by column name. getTableRowCount builds a one-column select and runs it
 * through getPersistenceLite.
 */
package com.calvodex.dsp.framework.zcp.impl.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterDbBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtils
{

    private static final Logger LOGGER = Logger.getLogger(DBUtils.class.getName());

    /**
     * Each delegating method looks the adapter up again on every call instead of caching it, so
     * whatever ImplSwitcher returns at call time is used.
     */
    public static Persistence getPersistenceLite() {
        return ImplSwitcher.getInstance(AdapterDbBase.class).getPersistenceLite();
    }
    
     public static Persistence getPersistence() {
        return ImplSwitcher.getInstance(AdapterDbBase.class).getPersistence();
    }
     
    public static RelationalAPI getRelationAPI() throws Exception
    {
        return ImplSwitcher.getInstance(AdapterDbBase.class).getRelationAPI();
    }
        
    public static boolean isTableExists(String tableName) throws Exception
        {
            return ImplSwitcher.getInstance(AdapterDbBase.class).isTableExists(tableName);
        }
        
    /**
     * Runs the given update query against the supplied Persistence through the adapter; nothing
     * here catches, so any exception from the adapter reaches the caller.
     */
    public static void PersistenceUpdate(Persistence pers,UpdateQuery uq) throws Exception
    {
        ImplSwitcher.getInstance(AdapterDbBase.class).PersistenceUpdate(pers,uq);
    }
    
    public static void PersistenceDelete(Persistence pers,DeleteQuery dq) throws Exception
    {
        ImplSwitcher.getInstance(AdapterDbBase.class).PersistenceDelete(pers,dq);
    }

    
        
        
    public static Persistence getCommonDBPersistence() throws Exception
    {
        return ImplSwitcher.getInstance(AdapterDbBase.class).getCommonDBPersistence();
    }

    /**
     * Returns one map per matching row, each mapping column name to value; when nothing matches
     * the result is an empty list rather than null.
     */
    public static ArrayList<HashMap<String, Object>> getTableValues(String tableName, Criteria criteria)
            throws DataAccessException {
        ArrayList<HashMap<String, Object>> allTableRowsData = new ArrayList<>();
        HashMap<String, Object> tableRowData = null;
        DataObject dataObject = getPersistence().get(tableName, criteria);
        // The two empty cases log differently: an empty DataObject logs at FINE, while a non-empty
        // one with no rows for this table logs at INFO together with the criteria.
        if (!dataObject.isEmpty()) {
            Iterator rows = dataObject.getRows(tableName);
            if (!rows.hasNext()) {
                LOGGER.log(Level.INFO, "{0} table is empty for the applied criteria {1}",
                        new Object[] { tableName, criteria.toString() });
            }
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // A fresh map per row keeps rows from sharing entries; reusing one map would make
                // every list element the same object holding only the last row's values.
                tableRowData = new HashMap<>();
                List tableColumns = row.getColumns();
                Iterator tableColumnNames = tableColumns.iterator();
                while (tableColumnNames.hasNext()) {
                    // Keys come from each column entry's toString, so a row with columns ID and
                    // NAME yields a map with keys ID and NAME.
                    String columnName = tableColumnNames.next().toString();
                    tableRowData.put(columnName, row.get(columnName));
                }
                allTableRowsData.add(tableRowData);
            }
        } else {
            LOGGER.log(Level.FINE, "{0} table is empty", tableName);
        }
        return allTableRowsData;
    }

    /**
     * Only primCol is selected, so rows are counted without fetching their other columns; a null
     * criteria counts every row. Example: three matching rows give 3.
     */
    public static long getTableRowCount(String tableName, String primCol, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, primCol));
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        DataObject dObj = getPersistenceLite().get(sq);
        // An empty DataObject returns 0 directly instead of asking it for the table's size.
        if (dObj.isEmpty()) {
            return 0;
        }
        return dObj.size(tableName);
    }

}
