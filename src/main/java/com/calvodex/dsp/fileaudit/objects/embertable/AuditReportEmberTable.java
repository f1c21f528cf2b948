/*
 * Supplies audit report rows and their total count to a table view. getData and getCount build the
 * same AuditReportSearchQuery from the table's client input and pass it to
 * FileAuditReportViewManager, so a page of rows and the total come from identical filters. One
 * shared instance is created lazily through getInstance.
 */
package com.calvodex.dsp.fileaudit.objects.embertable;

import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditReportSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditReportSearchType;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuditReportEmberTable implements DefaultEmberTable {
    private static volatile AuditReportEmberTable instance = null;

	private static Logger logger = Logger.getLogger(AuditReportEmberTable.class.getName());

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static AuditReportEmberTable getInstance() {
        if(instance == null) {
            synchronized (AuditReportEmberTable.class) {
                if(instance == null){
                    instance = new AuditReportEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {

        return FileAuditReportViewManager.getInstance().getAssociatedReports(getSearchObject(emberTable));

    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        return FileAuditReportViewManager.getInstance().getAssociatedReportCount(getSearchObject(emberTable));
    }

    private AuditReportSearchQuery getSearchObject(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();

		// A missing SERVER_ID or USER_ID stays null and is handed to the builder as is.
		Long serverID = jsonData.has("SERVER_ID") ? jsonData.getLong("SERVER_ID") : null;
        Long userID = jsonData.has("USER_ID") ? jsonData.getLong("USER_ID") : null;

        // A missing flag counts as false.
        Boolean isCustomReport = jsonData.has("IS_CUSTOM") ? jsonData.getBoolean("IS_CUSTOM") : Boolean.FALSE;
        Boolean isServerBasedReport = jsonData.has("IS_SERVER_REPORT") ? jsonData.getBoolean("IS_SERVER_REPORT") : Boolean.FALSE;


        // IS_SERVER_REPORT takes priority over IS_CUSTOM. With both true the type is
        // SERVER_BASED_CUSTOM_REPORT; with only IS_CUSTOM true it is CUSTOM_GLOBAL_REPORT; with
        // neither it is DEFAULT_GLOBAL_AUDIT_REPORT. The search criteria and sort column are
        // resolved against "DspReports".
        AuditReportSearchQuery searchQuery = AuditReportSearchQuery.builder(isServerBasedReport ? AuditReportSearchType.SERVER_BASED_CUSTOM_REPORT : isCustomReport ? AuditReportSearchType.CUSTOM_GLOBAL_REPORT : AuditReportSearchType.DEFAULT_GLOBAL_AUDIT_REPORT )
                .userID(userID)
                .serverID(serverID)
                .criteria( emberTable.getSearchCriteria("DspReports"))
                .range(emberTable.getRange())
                .sortColumn(emberTable.getSortColumn("DspReports"))
                .build();

        return searchQuery;
    }
}
