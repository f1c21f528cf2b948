/*
 * Stores one user's enabled flag for one report category in FwReportsCategoriesVsUsers, inserting
 * a row the first time and updating it on later calls. When the product configures a
 * ReportsAdapter, its pre-management hook runs before the write and its post-management hook after
 * it, both with the same request and user.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;

import org.json.JSONObject;

/**
 * Changes which reports a user sees.
 */
public class ReportManagementHandler {

    private static final String CATEGORY_USERS = "FwReportsCategoriesVsUsers";

    /**
     * Enables (REPORT_CATEGORY_STATUS true) or disables the category REPORT_CATEGORY_ID for the
     * user, between the product's pre- and post-management hooks.
     */
    public static void enableOrDisableReportCategories(JSONObject request, long userId) throws Exception {
        // The adapter is null when nothing is configured, and then both hooks are skipped; the
        // post hook runs only if the write did not throw.
        ReportsAdapter adapter = ReportsFactory.getInstance().getReportsAdapter();
        if (adapter != null) {
            adapter.preReportsManagement(request, userId);
        }
        // getLong throws when REPORT_CATEGORY_ID is missing, and by then the pre hook has already
        // run.
        Long categoryId = request.getLong("REPORT_CATEGORY_ID");
        // A missing status, or any text other than "true" in any case, reads as false and disables
        // the category.
        boolean isEnabled = Boolean.parseBoolean(request.optString("REPORT_CATEGORY_STATUS"));
        // Matches the rows of this category and user; if several match, only the first is updated
        // below.
        Criteria criteria = new Criteria(Column.getColumn(CATEGORY_USERS, "CATEGORY_ID"), categoryId, 0).and(new Criteria(Column.getColumn(CATEGORY_USERS, "USER_ID"), userId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(CATEGORY_USERS, criteria);
        // No row yet, so one is inserted with the flag.
        if (dataObject.isEmpty()) {
            Row row = new Row(CATEGORY_USERS);
            row.set("CATEGORY_ID", categoryId);
            row.set("USER_ID", userId);
            row.set("IS_ENABLED", isEnabled);
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow(CATEGORY_USERS);
            row.set("IS_ENABLED", isEnabled);
            dataObject.updateRow(row);
            DBHandler.getPersistenceObject().update(dataObject);
        }
        if (adapter != null) {
            adapter.postReportsManagement(request, userId);
        }
    }
}
