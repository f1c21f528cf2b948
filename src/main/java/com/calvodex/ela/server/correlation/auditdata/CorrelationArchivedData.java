/*
 * Gives the correlation-specific table names and queries to the shared ArchivedData logic through
 * one eager singleton. It counts a rule's success-history rows in an archived table within a time
 * range. It also queries an archived document table, resolved from its id by the inherited
 * getArchivedTableName, for one history id or a list of them. Both document queries select the
 * same five columns, are ordered by DOC_HISTORY_ID and are turned into nested maps by the
 * inherited getArchivedDocIDInfo.
 */
package com.calvodex.ela.server.correlation.auditdata;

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
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.util.List;
import java.util.Map;

public class CorrelationArchivedData extends ArchivedData {

    /**
     * Created when the class loads, so every call to get() returns this same instance.
     */
    private static final CorrelationArchivedData INSTANCE = new CorrelationArchivedData();

    public static CorrelationArchivedData get() {
        return INSTANCE;
    }

    @Override
    protected String getBaseTableName() {
        return "CorrRuleSuccessHistory";
    }

    @Override
    protected String getArchiveDataTableName() {
        return "CorrArchivedTablesInfo";
    }

    @Override
    public long getHistoryCount(final String customTableName, final Object ruleID,
                                final TimePack timePack) {
        // Builds a count over all rows of the given archived table, limited to the rule and to
        // CorrelationUtil's time criteria for the pack, and lets DBUtil give the count as a long.
        final SelectQuery sq = new SelectQueryImpl(Table.getTable(customTableName));
        final Column countColumn = Column.getColumn(null, "*");
        sq.addSelectColumn(countColumn.count());
        Criteria criteria = new Criteria(Column.getColumn(customTableName, "RULE_ID"), ruleID, 0);
        sq.setCriteria(criteria.and(CorrelationUtil.getTimeBasedCustomTableSuccessCriteria(customTableName, timePack)));
        return DBUtil.getTotalLongCountArchiveTable(sq);
    }

    public Map<Long, Map<Long, Map<Long, List<String>>>> getArchivedDocInfo(Long docidtable, Long historyid) throws DataAccessException {
        // The table name comes from the docidtable id, so the same query shape works against
        // whichever archived table holds the history.
        String tableName = getArchivedTableName(docidtable);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "RULE_HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "INDEX_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "DOC_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "DOC_HISTORY_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DOC_HISTORY_ID"), true));
        query.setCriteria(new Criteria(Column.getColumn(tableName, "RULE_HISTORY_ID"), historyid, 0));
        return getArchivedDocIDInfo(query);
    }

    @Override
    public Map<Long, Map<Long, Map<Long, List<String>>>> getArchivedDocInfoLimited(Long docidtable, List<Long> historyidList) throws DataAccessException {

        String tableName = getArchivedTableName(docidtable);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "ACTION_CONFIG_ID").distinct());
        query.addSelectColumn(Column.getColumn(tableName, "RULE_HISTORY_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "INDEX_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "DOC_ID"));
        query.addSelectColumn(Column.getColumn(tableName, "DOC_HISTORY_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DOC_HISTORY_ID"), true));
        query.setCriteria(new Criteria(Column.getColumn(tableName, "RULE_HISTORY_ID"), historyidList.toArray(new Long[historyidList.size()]), 8));

        return getArchivedDocIDInfo(query);
    }
}
