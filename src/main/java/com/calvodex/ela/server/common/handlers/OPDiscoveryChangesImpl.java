/*
 * Records discovery changes for an object type by appending rows to a shared DataObject and
 * flushing it. The flush uses the itsf DiscoveryChangesUtil, while rows are built with this
 * package's DiscoveryChangesUtil. Inserts are recorded with change type 1 and updates with type 2,
 * each through its three-argument overload; the two-argument overloads only flush. Deletes are
 * recorded with type 3, by reading every object-table row that matches a temp table and the given
 * criteria, in pages.
 */
package com.calvodex.ela.server.common.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class OPDiscoveryChangesImpl implements DiscoveryChangesAdapter{

    @Override
    public void handleDeletes(int objectType, DataObject discoveryChangesDO, Criteria finalCriteria, long tempTableId) throws DataAccessException {
        if (DistributedSystemProperties.getInstance().isManagedServer()) {
            String objectTable = com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil.getTableForObjectType(objectType);
            ArrayList<String> pkey = com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil.getPKList(objectType);
            // For example, object table "Host" with id 7 gives the temp table "Hostdtemp7".
            String temptable = com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil.getTableForObjectType(objectType) + "dtemp" + String.valueOf(tempTableId);
            // The two tables are joined on each primary-key column, using the same column names on
            // both sides.
            Join join = new Join(objectTable, temptable, pkey.toArray(new String[0]), pkey.toArray(new String[0]), 1);
            boolean hasNext = true;
            // Paging starts at row 1 and advances by 500 each time: 1, 501, 1001, and so on.
            int start = 1;
            // rows are fetched in pages of 500
            while (hasNext) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(objectTable));
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn(objectTable, "*"));
                selectQuery.setCriteria(finalCriteria);
                // Sorting on the key columns keeps the row order the same between queries, so
                // pages neither overlap nor skip rows.
                for (String columnName : pkey) {
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn(temptable, columnName), true));
                }
                selectQuery.setRange(new Range(start, 500));
                DataObject deleterows = CommonUtil.getPersistence().get(selectQuery);
                Iterator iter = deleterows.getRows(objectTable);
                while(iter.hasNext()) {
                    Row row = (Row) iter.next();
                    DiscoveryChangesUtil.addToDiscoveryChangesTable(discoveryChangesDO, row.getAsJSON(), 3, objectType);
                }
                // A page with fewer than 500 rows is the last one. With exactly 1000 matching
                // rows, the query starting at 1001 returns none and paging stops.
                if (deleterows.size(objectTable) < 500) {
                    hasNext = false;
                }
                start = start + 500;
            }
        }
        // This flush runs even on servers that are not managed, and whenever size reports a value
        // above -1, including zero rows.
        if (discoveryChangesDO.size("DiscoveryChanges") > -1) {
            com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil.flushDO(discoveryChangesDO);
        }
    }

    @Override
    public void handleInserts(int objectType, DataObject discoveryChangesDO) {
        // Rows for inserts are appended by the three-argument overload; this one only flushes
        // them.
        if (discoveryChangesDO.size("DiscoveryChanges") > -1) {
            com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil.flushDO(discoveryChangesDO);
            }
    }

    @Override
    public void handleUpdates(int objectType, DataObject discoveryChangesDO) {
        // Rows for updates are appended by the three-argument overload; this one only flushes
        // them.
        if (discoveryChangesDO.size("DiscoveryChanges") > -1) {
            com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil.flushDO(discoveryChangesDO);
            }
    }

    @Override
    public void handleInserts(int objectType, DataObject discoveryChangesDO, Row discoveryChangeNewRow) {
        if (DistributedSystemProperties.getInstance().isManagedServer()) {
            // The new row is recorded as an insert but not flushed; the two-argument handleInserts
            // flushes it.
            DiscoveryChangesUtil.addToDiscoveryChangesTable(discoveryChangesDO, discoveryChangeNewRow.getAsJSON(), 1, objectType);
            }
    }

    @Override
    public void handleUpdates(int objectType, DataObject discoveryChangesDO, Row discoveryChangeOldRow) {
        if (DistributedSystemProperties.getInstance().isManagedServer()) {
            // The row passed as the old row is recorded as an update and is flushed later by the
            // two-argument handleUpdates.
            DiscoveryChangesUtil.addToDiscoveryChangesTable(discoveryChangesDO, discoveryChangeOldRow.getAsJSON(), 2, objectType);
            }
    }
    
}
