/*
 * Singleton ArchivedData for session activity. It names the base table and the archive info table
 * that the inherited ArchivedData logic works with, and it runs two queries against archived
 * tables. getHistoryCount counts the rows of one archive table for a provider, limited by the
 * time-based success criteria from ActivityUtil. getArchivedDocInfoLimited resolves the archived
 * doc table for a table ID, selects every column for a list of history IDs, and passes the query
 * to the inherited getArchivedDocIDInfo, which builds the nested map.
 */
package com.calvodex.ela.server.correlation.session.auditdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.correlation.common.archive.ArchivedData;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.List;
import java.util.Map;

/**
 * The archived session activity tables: activity histories with their initiator and end docs,
 * logon links and statuses.
 */
public class ActivityArchivedData extends ArchivedData {

    /**
     * Created eagerly at class load; the private constructor leaves get as the only way to reach
     * it.
     */
    private static final ActivityArchivedData INSTANCE = new ActivityArchivedData();

    private ActivityArchivedData() {
    }

    public static ActivityArchivedData get() {
        return INSTANCE;
    }

    /**
     * Table names handed to the inherited ArchivedData logic, which resolves the archived tables
     * from them.
     */
    @Override
    protected String getBaseTableName() {
        return "ActivityHistory";
    }

    @Override
    protected String getArchiveDataTableName() {
        return "ActivityArchivedTablesInfo";
    }

    /**
     * The archived histories of a provider that started in the time range.
     */
    @Override
    public long getHistoryCount(String customTableName, Object providerID, TimePack timePack) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(customTableName));
        // A count over all columns, so the query returns one number rather than rows.
        query.addSelectColumn(Column.getColumn(null, "*").count());
        Criteria criteria = new Criteria(Column.getColumn(customTableName, "PROVIDER_ID"), providerID, 0);
        // The provider condition is ANDed with the time-based condition, so a row counts only when
        // both hold.
        query.setCriteria(criteria.and(ActivityUtil.getTimeBasedCustomTableSuccessCriteria(customTableName, timePack)));
        return DBUtil.getTotalLongCountArchiveTable(query);
    }

    @Override
    public Map<Long, Map<Long, Map<Long, List<String>>>> getArchivedDocInfoLimited(Long docidtable, List<Long> historyidList) throws DataAccessException {
        String tableName = getArchivedTableName(docidtable);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        // Rows are ordered on DOC_HISTORY_ID before getArchivedDocIDInfo groups them.
        query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DOC_HISTORY_ID"), true));
        // The whole history ID list goes into one criterion as an array; the list must not be
        // null, since toArray is called on it.
        query.setCriteria(new Criteria(Column.getColumn(tableName, "RULE_HISTORY_ID"), historyidList.toArray(new Long[historyidList.size()]), 8));
        return getArchivedDocIDInfo(query);
    }
}
