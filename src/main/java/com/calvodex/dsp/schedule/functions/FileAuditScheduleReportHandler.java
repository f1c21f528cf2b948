/*
 * Builds the list of reports that can be scheduled for one file-audit category. It reads the
 * category, user and server ids from CategoryObjectParams, asks FileAuditReportViewManager for the
 * reports mapped to that category, and turns each result row into a Report holding the report id
 * and a localized display name.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditReportSearchQuery;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.schedule.objects.params.CategoryObjectParams;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileAuditScheduleReportHandler extends ReportHandler {
    @Override
    public Object createObject(Object categoryParamsObj) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        CategoryObjectParams params = (CategoryObjectParams) categoryParamsObj;
        List<Report> reports = new ArrayList<>();
        // Restricts the category-to-report mapping table to the requested category id.
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "CATEGORY_ID"), params.getCategory_id(), QueryConstants.EQUAL);
        // The search type is derived from the category id, and the ids are cast to Long, so params
        // holding ids of another type fail here with a ClassCastException.
        AuditReportSearchQuery searchQuery = AuditReportSearchQuery.builder(FileAuditReportViewManager.getInstance().getSearchTypeForCategoryID((Long) params.getCategory_id())).criteria(criteria).userID((Long) params.getUser_id()).serverID((Long) params.getServer_id()).build();
        ArrayList<HashMap<String, Object>> reportList = FileAuditReportViewManager.getInstance().getAssociatedReports(searchQuery);
        for (HashMap<String, Object> reportDetail : reportList) {
            Report report = new Report();
            report.setReportId((Long) reportDetail.get("REPORT_ID"));
            // REPORT_DISPLAY_NAME holds a resource key, which is resolved through the bundle
            // rather than shown as stored.
            report.setName(rb.getString((String) reportDetail.get("REPORT_DISPLAY_NAME")));
            reports.add(report);
        }
        // An empty list is returned when no reports are mapped to the category.
        return reports;
    }
}
