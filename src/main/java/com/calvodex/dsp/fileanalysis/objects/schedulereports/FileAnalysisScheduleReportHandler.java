/*
 * Builds the report list and per-schedule filters for file analysis scheduled reports from
 * database mapping tables. createObject picks the reports configured for a category on one server
 * and gives each a localized name. getReportFromRow extends the base report with the folders,
 * custom folders, users, groups and well-known SIDs mapped to its schedule report id. It also sets
 * the permission and sublevel inputs read from the same row. The two private helpers do the
 * mapping lookups and return null when nothing is mapped, so callers treat null as "leave this
 * list unset".
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.reports.view.inputs.PermissionViewInput;
import com.calvodex.dsp.framework.objects.reports.view.inputs.SublevelViewInput;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.functions.ReportHandler;
import com.calvodex.dsp.schedule.objects.params.CategoryObjectParams;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAnalysisScheduleReportHandler extends ReportHandler
{

    protected static Logger logger = Logger.getLogger("ScheduleReportLogger");

    /**
     * Returns the category's reports for the server in categoryParamsObj, which must be a
     * CategoryObjectParams, in ascending PRIORITY_ORDER. Each report's display name key is looked
     * up in DspReports and translated through the resource bundle.
     */
    @Override
    public Object createObject(Object categoryParamsObj) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        CategoryObjectParams categoryParams = (CategoryObjectParams) categoryParamsObj;
        List<Report> reportsList = new ArrayList();
        SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspAnalysisReportCategoryMapping"));
        Criteria criteria = new Criteria(Column.getColumn("DspAnalysisReportCategoryMapping", "CATEGORY_ID"), categoryParams.getCategory_id(), QueryConstants.EQUAL);
        // Boolean.TRUE sorts ascending, so lower PRIORITY_ORDER values come first in the returned
        // list.
        SortColumn prioritySortColumn = new SortColumn(Column.getColumn("DspAnalysisReportCategoryMapping", "PRIORITY_ORDER"), Boolean.TRUE);
        configuredServerQuery.setCriteria(criteria);
        configuredServerQuery.addSortColumn(prioritySortColumn);
        configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
        Iterator rowIterator = fsObj.getRows("DspAnalysisReportCategoryMapping");
        while (rowIterator.hasNext())
        {
            Row categoryRow = (Row) rowIterator.next();
            // A row with a null SERVER_ID applies to every server; a row bound to another server,
            // or flagged IS_EXCLUDED_FOR_SCHEDULE, is skipped. For example, with server id 5, rows
            // with SERVER_ID null, 5 and 7 keep the first two, unless either is excluded.
            if ((categoryRow.get("SERVER_ID") != null && ((Long) categoryRow.get("SERVER_ID")).longValue() != ((Long) categoryParams.getServer_id()).longValue()) || ((Boolean) categoryRow.get("IS_EXCLUDED_FOR_SCHEDULE")).booleanValue())
            {
                continue;
            }
            Report report = new Report();
            report.setReportId((Long) categoryRow.get("REPORT_ID"));
            // Runs one DspReports query per kept row to fetch that report's display name key.
            SelectQuery reportQuery = new SelectQueryImpl(Table.getTable("DspReports"));
            Criteria reportCriteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), Long.valueOf(report.getReportId()), QueryConstants.EQUAL);
            reportQuery.setCriteria(reportCriteria);
            reportQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject reportObj = CommonUtil.getPersistence().get(reportQuery);
            // REPORT_DISPLAY_NAME holds a resource bundle key, so the name set on the report is
            // the translated text.
            report.setName(rb.getString((String) reportObj.getFirstRow("DspReports").get("REPORT_DISPLAY_NAME")));
            reportsList.add(report);
        }

        return reportsList;
    }

    /**
     * Starts from the base report for the row and adds the file analysis filters keyed by
     * SCHEDULE_REPORT_ID. A list is set on the report only when its mapping has rows, so an
     * unmapped category keeps whatever value the base report gave it.
     */
    @Override
    protected Report getReportFromRow(Row row)
    {
        Report report = super.getReportFromRow(row);

        Long dspScheduleId = (Long) row.get("SCHEDULE_REPORT_ID");
        List<Long> usersList = new ArrayList(), groupsList = new ArrayList(), wellKnownSidsList = new ArrayList(), customFoldersList = new ArrayList();

        HashMap<String, List<Long>> foldersMap = getMappedFolderList(dspScheduleId);

        if (foldersMap != null)
        {
            List<Long> foldersList = foldersMap.get("FOLDERS");
            // Both keys are always present once the map is non-null, though either list may be
            // empty.
            customFoldersList = foldersMap.get("CUSTOMFOLDERS");
            report.setFoldersList(foldersList);
            report.setCustomFoldersList(customFoldersList);
        }

        // Users, groups and well-known SIDs use the same helper with different mapping tables and
        // id columns; a null result means no rows were mapped.
        usersList = getMappedAdObjects(dspScheduleId, "DspScheduleUsersMapping", "USER_ID", "SCHEDULE_REPORT_ID");
        if (usersList != null)
        {
            report.setUsersList(usersList);
        }

        groupsList = getMappedAdObjects(dspScheduleId, "DspScheduleGroupsMapping", "GROUP_ID", "SCHEDULE_REPORT_ID");
        if (groupsList != null)
        {
            report.setGroupsList(groupsList);
        }

        wellKnownSidsList = getMappedAdObjects(dspScheduleId, "DspScheduleWellKnownSidsMapping", "WELLKNOWN_SID_ID", "SCHEDULE_REPORT_ID");
        if (wellKnownSidsList != null)
        {
            report.setWellKnownSidsList(wellKnownSidsList);
        }

        report.setPermission(PermissionViewInput.getPermissionInput(row));
        report.setSublevel(SublevelViewInput.getSublevelInput(row));
        return report;
    }

    /**
     * Splits the schedule's folder mapping rows into share folders and custom folders. For
     * example, rows (SHARE_ID 3) and (SHARE_ID null, CUSTOM_FOLDER_ID 9) give FOLDERS [3] and
     * CUSTOMFOLDERS [9]. Returns null when there are no rows or the lookup throws a
     * DataAccessException, which is logged.
     */
    private HashMap<String, List<Long>> getMappedFolderList(Long scheduleId)
    {
        HashMap<String, List<Long>> returnMap = null;
        List<Long> foldersList = new ArrayList(), customFoldersList = new ArrayList();
        try
        {
            Criteria foldersCriteria = new Criteria(Column.getColumn("DspScheduleFoldersMapping", "SCHEDULE_REPORT_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("DspScheduleFoldersMapping", foldersCriteria);
            if (!dobj.isEmpty())
            {
                returnMap = new HashMap();
                Iterator<Row> iter = dobj.getRows("DspScheduleFoldersMapping");
                while (iter.hasNext())
                {
                    Row row = iter.next();
                    // A row counts as a share folder when SHARE_ID is set; any other row is read
                    // as a custom folder.
                    if (row.get("SHARE_ID") != null)
                    {
                        foldersList.add((Long) row.get("SHARE_ID"));
                    }
                    else
                    {
                        customFoldersList.add((Long) row.get("CUSTOM_FOLDER_ID"));
                    }

                }
                returnMap.put("FOLDERS", foldersList);
                returnMap.put("CUSTOMFOLDERS", customFoldersList);
            }

        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }
        return returnMap;
    }

    /**
     * Collects idColumnName from every row of tableName whose scheduleReportIdColumnName equals
     * scheduleId.
     */
    private List<Long> getMappedAdObjects(Long scheduleId, String tableName, String idColumnName, String scheduleReportIdColumnName)
    {
        List<Long> returnList = new ArrayList();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(tableName, scheduleReportIdColumnName), scheduleId, QueryConstants.EQUAL);
            DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, criteria);
            if (!dobj.isEmpty())
            {
                Iterator<Row> iter = dobj.getRows(tableName);
                iter.forEachRemaining(row
                        ->
                {
                    returnList.add(row.getLong(idColumnName));
                });
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }
        // An empty result is returned as null, which callers use to leave the report list unset. A
        // failed lookup is logged and, with nothing added, also gives null.
        return returnList.isEmpty() ? null : returnList;
    }
}
