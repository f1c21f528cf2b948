/*
 * Reads the data-move history rows with the newest migration first. It serves them either as one
 * page plus the total count, or as a module's moves that are still running. Both public methods go
 * through read, which loads every matching row into JSON before any paging is done.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history of moving backup data between repositories (RMPDataMoveHistory).
 */
public class ESRepositoryMigration {

    private static final String TABLE = "RMPDataMoveHistory";
    public static final String RUNNING = "Running";

    /**
     * A null criteria selects every row of the table, and sorting by MIGRATION_ID descending puts
     * the newest move at index 0.
     */
    private static JSONArray read(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addSelectColumn(Column.getColumn(TABLE, "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "MIGRATION_ID"), false));
        JSONArray moves = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(TABLE); rows.hasNext();) {
            moves.put(((Row) rows.next()).getAsJSON());
        }
        return moves;
    }

    /**
     * A page (pageNo, tableLimit) of the moves, newest first, of params' moduleId when given:
     * {"HISTORY", "COUNT"}.
     */
    public static JSONObject getDataMoveHistory(JSONObject params) throws Exception {
        // Without moduleId the criteria is null, so moves of all modules are paged together.
        Criteria criteria = params.has("moduleId") ? new Criteria(Column.getColumn(TABLE, "MODULE_ID"), params.getInt("moduleId"), QueryConstants.EQUAL) : null;
        JSONArray all = read(criteria);
        int limit = params.optInt("tableLimit", 10);
        // Paging happens in memory over all rows: pageNo 2 with tableLimit 10 copies indexes 20 to
        // 29. A page past the end comes back empty while COUNT still gives the full total.
        int first = params.optInt("pageNo", 0) * limit;
        JSONArray page = new JSONArray();
        for (int i = first; i < all.length() && i < first + limit; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("HISTORY", page).put("COUNT", all.length());
    }

    /**
     * The moves of the module that are in progress.
     */
    public static JSONArray getRunningMigrations(int moduleId) throws Exception {
        // Both conditions must hold, so only this module's rows whose STATUS equals Running are
        // returned.
        return read(new Criteria(Column.getColumn(TABLE, "MODULE_ID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "STATUS"), RUNNING, QueryConstants.EQUAL)));
    }
}
