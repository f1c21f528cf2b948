/*
 * Supplies the file-analysis categories, report groups and reports used when scheduling reports,
 * and adds file-analysis columns and mapping rows to each scheduled-report row.
 * getNewReportCategories builds one Category per category table. It loads that table's report
 * groups in priority order and asks the "fileAnalysis" report handler for each group's reports.
 * constructNewCategoryReportRow extends the superclass row and adds one mapping row per selected
 * user, group, well-known SID, folder and custom folder, all in the same DataObject.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.component.ReportHandlerFactory;
import com.calvodex.dsp.schedule.functions.CategoryHandler;
import com.calvodex.dsp.schedule.objects.params.CategoryObjectParams;
import com.calvodex.dsp.schedule.objects.reports.categories.Category;
import com.calvodex.dsp.schedule.objects.reports.categories.CategoryTable;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;
import com.calvodex.dsp.schedule.objects.reports.categories.ReportGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAnalysisScheduleCategoryHandler extends CategoryHandler {

    /**
     * Returned by getModuleID.
     */
    private final long moduleId = 2;
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");

    public FileAnalysisScheduleCategoryHandler() {
        try {
            // If the factory throws, the error is only logged and reportHandler is not assigned
            // here. getNewReportCategories relies on it to build report lists.
            this.reportHandler = ReportHandlerFactory.getInstance("fileAnalysis");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Category> getNewReportCategories(Object serverId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        List<Category> categories = new ArrayList<Category>();

        for (CategoryTable ct : getCategoryTables()) {
            Category category = new Category();
            List<ReportGroup> reportGroupList = new ArrayList<ReportGroup>();

            category.setName(ct.getSubTabDisplayName());
            category.setCategoryId(((Long) ct.getSubTabId()).toString());

            // Selects all columns of the report-category rows for this sub tab, ordered by
            // PRIORITY_ORDER so the groups keep that order.
            SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspAnalysisReportCategories"));
            configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c = new Criteria(Column.getColumn("DspAnalysisReportCategories", "SUB_TAB_ID"), ct.getSubTabId(), 0);
            SortColumn prioritySortCol = new SortColumn(Column.getColumn("DspAnalysisReportCategories", "PRIORITY_ORDER"), true);
            configuredServerQuery.setCriteria(c);
            configuredServerQuery.addSortColumn(prioritySortCol);

            DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
            Iterator rowIterator = fsObj.getRows("DspAnalysisReportCategories");
            while (rowIterator.hasNext()) {
                Row reportGroupRow = (Row) rowIterator.next();
                // Skips any group whose CATEGORY_NAME contains "reportOverview", so such groups
                // get no ReportGroup.
                if(reportGroupRow.get("CATEGORY_NAME").toString().contains("reportOverview")) {
                    continue;
                }
                ReportGroup reportGroup = new ReportGroup();
                // CATEGORY_NAME is used as a resource-bundle key, and the localized text becomes
                // the group name.
                reportGroup.setName(rb.getString((String) reportGroupRow.get("CATEGORY_NAME")));
                reportGroup.setReportGroupId((Long) reportGroupRow.get("CATEGORY_ID"));

                //To set ReportList ....
                CategoryObjectParams categoryObjectParams = new CategoryObjectParams(serverId, reportGroupRow.get("CATEGORY_ID"), null);
                reportGroup.setReportList((List) reportHandler.createObject(categoryObjectParams));

                reportGroupList.add(reportGroup);
            }
            category.setReportGroupList(reportGroupList);

            categories.add(category);
        }
        return categories;
    }

    @Override
    protected Row constructNewCategoryReportRow(Report report, DataObject dObj) {
        // EXCLUDE_NO_RIGHTS is set only when the report asks for it. Otherwise the superclass
        // row's value is left as it is.
        Row row = super.constructNewCategoryReportRow(report, dObj);
        if (report.isExcludeNoRights()) {
        row.set("EXCLUDE_NO_RIGHTS", report.isExcludeNoRights());
     }
        List<Long> usersList = report.getUsersList();
        // Each mapping row carries this row's SCHEDULE_REPORT_ID, so the superclass must have set
        // that ID before these rows are added.
        addRowsToTable(usersList,"DspScheduleUsersMapping","USER_ID", (Object)row.get("SCHEDULE_REPORT_ID"),"SCHEDULE_REPORT_ID", dObj);
        List<Long> groupsList = report.getGroupsList();
        addRowsToTable(groupsList,"DspScheduleGroupsMapping","GROUP_ID", (Object)row.get("SCHEDULE_REPORT_ID"),"SCHEDULE_REPORT_ID", dObj);
        List<Long> wellKnownSidsList = report.getWellKnownSidsList();
        addRowsToTable(wellKnownSidsList,"DspScheduleWellKnownSidsMapping","WELLKNOWN_SID_ID", (Object)row.get("SCHEDULE_REPORT_ID"),"SCHEDULE_REPORT_ID", dObj);
        List<Long> foldersList = report.getFoldersList();
        // Folders and custom folders both go into DspScheduleFoldersMapping. A row fills SHARE_ID
        // for a folder or CUSTOM_FOLDER_ID for a custom folder.
        addRowsToTable(foldersList,"DspScheduleFoldersMapping","SHARE_ID", (Object)row.get("SCHEDULE_REPORT_ID"),"SCHEDULE_REPORT_ID", dObj);
        List<Long> customFoldersList = report.getCustomFoldersList();
        addRowsToTable(customFoldersList,"DspScheduleFoldersMapping","CUSTOM_FOLDER_ID", (Object)row.get("SCHEDULE_REPORT_ID"),"SCHEDULE_REPORT_ID", dObj);
        return row;
    }
    /**
     * A null list adds nothing. Each ID in the list becomes one row, and if adding a row fails,
     * the error is logged and the loop moves on to the next ID.
     */
    private void addRowsToTable(List<Long> adObjectList,String tableName,String columnName, Object scheduleReportId,String scheduleReportIdColumnName,DataObject dObj){
        if(adObjectList != null)
        {
        for (Long ADObjectId : adObjectList) {
      Row adRow = new Row(tableName);
                adRow.set(scheduleReportIdColumnName, scheduleReportId);
      adRow.set(columnName, ADObjectId);
            try {
      dObj.addRow(adRow);
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "Exception -> {0}", e);
            }
        }
    }
    }

    @Override
    protected Long getModuleID() {
        return moduleId;
    }
}
