/*
 * Builds and runs queries over the report-category tables through the persistence object from
 * DBHandler. getCategoryVsUserSQ gives a base query of category-vs-user rows joined to their
 * categories, and isCategoryEnabled extends it with a join to the device-type mapping to test one
 * log type. getCategoryIdForLogType looks up the category through the same mapping table. The two
 * select helpers add host-group or host mapping columns to a query the caller builds and runs.
 */
package com.calvodex.itsf.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

public class ITSFReportsUtil {

    /**
     * Joins the mapping on CATEGORY_ID, so only categories that have a log-type mapping can match,
     * and then requires both the log type and the user's IS_ENABLED flag.
     */
    public static boolean isCategoryEnabled(String logType, long userID) throws DataAccessException {
        SelectQuery query = getCategoryVsUserSQ(userID);
        query.addJoin(
            new Join(
                "FwReportsCategories", ITSFReportsConstants.REPORTS_CATEGORIES_DEVICE_MAPPING, new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN
            )
        );
        query.setCriteria(new Criteria(new Column(ITSFReportsConstants.REPORTS_CATEGORIES_DEVICE_MAPPING, ITSFReportsConstants.LOG_TYPE), logType, 0).and(new Criteria(new Column("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, 0)));
        // True when at least one row matches; a category disabled for this user, or a log type
        // with no mapping, gives false.
        return !DBHandler.getPersistenceObject().get(query).isEmpty();
    }

    /**
     * Any number of user ids may be passed, and the result is not run, so callers can add joins
     * and criteria before fetching.
     */
    public static SelectQuery getCategoryVsUserSQ(long... userID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategoriesVsUsers"));
        // Selects every column, so the fetched DataObject holds rows for both joined tables.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(
            new Join("FwReportsCategoriesVsUsers", "FwReportsCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN)
        );
        // With no ids the query has no criteria and covers every user's category rows.
        if (userID.length > 0) {
            query.setCriteria(new Criteria(new Column("FwReportsCategoriesVsUsers", "USER_ID"), userID, 8));
        }
        return query;
    }

    public static Long getCategoryIdForLogType(String logType) throws Exception {
        // 0 is the value returned when nothing matches; ITSFReportsAPI turns that 0 into a null
        // CATEGORY_ID.
        Long categoryId = 0L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_CATEGORIES_DEVICE_MAPPING, "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_CATEGORIES_DEVICE_MAPPING, ITSFReportsConstants.LOG_TYPE));
        selectQuery.addJoin(new Join("FwReportsCategories", ITSFReportsConstants.REPORTS_CATEGORIES_DEVICE_MAPPING, new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column(ITSFReportsConstants.REPORTS_CATEGORIES_DEVICE_MAPPING, ITSFReportsConstants.LOG_TYPE), logType, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            // Only the row getRow returns for the category table is read, so a single id is
            // returned even if several categories map to the same log type.
            Row row = dataObject.getRow("FwReportsCategories");
            categoryId = (Long) row.get("CATEGORY_ID");
        }
        return categoryId;
    }

    /**
     * Only adds select columns; the caller's query must already include the host-group mapping
     * table.
     */
    public static void selectReportsVsHostGroupColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_HOST_GROUP_MAPPING, "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_HOST_GROUP_MAPPING, "REPORT_ID"));
        query.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_HOST_GROUP_MAPPING, "GROUP_ID"));
    }

    /**
     * Same as the host-group helper, but for the per-host mapping table and its HOST_ID column.
     */
    public static void selectReportsVsHostsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_HOSTS_MAPPING, "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_HOSTS_MAPPING, "REPORT_ID"));
        query.addSelectColumn(Column.getColumn(ITSFReportsConstants.REPORTS_HOSTS_MAPPING, ITSFReportsConstants.HOST_ID));
    }
}
