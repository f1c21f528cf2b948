/*
 * Supplies the gateway list table from DspWgServerConfig. getData reads one page of rows, in the
 * table's sort order when one is set, and copies seven fixed columns of each row into a map.
 * getCount reports the total number of gateway rows, which the table uses for paging. The single
 * instance is created when the class loads.
 */
package com.me.dsp.casb.op.component.embertable.listserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Backs the web gateway list (casb_1): one row map per gateway of DspWgServerConfig, a page of the
 * table's sort order.
 */
public class ListServersET implements DefaultEmberTable {

    private static final ListServersET INSTANCE = new ListServersET();

    public static ListServersET getInstance() {
        return INSTANCE;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DspWgServerConfig"));
        // A null table name with * selects all columns.
        query.addSelectColumn(Column.getColumn(null, "*"));
        SortColumn sortColumn = emberTable.getSortColumn("DspWgServerConfig");
        // Without a sort column, rows come back in whatever order the database returns.
        if (sortColumn != null) {
            query.addSortColumn(sortColumn);
        }
        Range range = emberTable.getRange();
        // A fresh Range with the table's start index and page size limits the result to the
        // requested page.
        query.setRange(new Range(range.getStartIndex(), range.getNumberOfObjects()));
        ArrayList<HashMap<String, Object>> gateways = new ArrayList<HashMap<String, Object>>();
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Iterator rows = dataObject.getRows("DspWgServerConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, Object> gateway = new HashMap<String, Object>();
            // Only these columns reach the row map; a column with no value is stored as null.
            for (String column : new String[]{"SOURCE_ID", "ALIAS", "SOURCE_NAME", "PROXY_PORT", "HOST_OS", "STATUS", "IS_ENABLED"}) {
                gateway.put(column, row.get(column));
            }
            gateways.add(gateway);
        }
        return gateways;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        // Counts every row with no criteria and no range, so this is the total across all pages,
        // not the size of one page.
        return CommonUtil.getPersistence().get("DspWgServerConfig", (com.adventnet.ds.query.Criteria) null).size("DspWgServerConfig");
    }
}
