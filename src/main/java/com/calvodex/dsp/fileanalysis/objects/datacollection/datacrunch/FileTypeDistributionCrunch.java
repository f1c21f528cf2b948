/*
 * Rebuilds the per-server table of file types. runCrunch deletes the server's FileTypeDistribution
 * rows and resolves the AnalysisReportView objects mapped to this crunch. It pages through the
 * base view 10000 entries at a time and writes one row per extension in batches. Stale and
 * duplicate figures are then applied directly in the database with one UpdateQuery per extension
 * and server, so the base rows must be persisted before those updates run. constructCriteria
 * builds each view request, adding paging keys when the offset is non-zero.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.FileTypeManager;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A DataCruncher whose output is the FileTypeDistribution table, filled by runCrunch.
 */
public class FileTypeDistributionCrunch extends DataCruncher
{
    Long duplicateFilesCvId = 1000L;
    Long staleCvId = 10001L;
    Long nonBusinessCvId = 10001L;

    /**
     * Setup is left to DataCruncher, from which serverID, crunchID, logger and getGroupBySumCol
     * are inherited.
     */
    public FileTypeDistributionCrunch(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper)
    {
        super(serverId, collectorRow, crunchWrapper);

    }

    public FileTypeDistributionCrunch(Long serverId, Long crunchId)
    {
        super(serverId, crunchId);
    }

    /**
     * Paging goes into a nested PAGE_CRITERIA object holding rangeValue, startValue and
     * totalCount. An offset of 0 leaves it out, and the request carries only
     * ${SUM_REPLACE_CRITERIA}.
     */
    private JSONObject constructCriteria(Long rangeValue, Long startOffset, Long totalCount)
    {
        JSONObject jObj = new JSONObject();
        jObj.put("${SUM_REPLACE_CRITERIA}", getGroupBySumCol());

        JSONObject pageCriteria = new JSONObject();
        try
        {
            // Comparing the Long with 0L unboxes it, so a null offset throws inside this try, is
            // printed, and jObj is returned without PAGE_CRITERIA. Every call in this class passes
            // 1 or more.
            if (startOffset != 0L)
            {
                pageCriteria.put("rangeValue", rangeValue);
                pageCriteria.put("startValue", startOffset);
                pageCriteria.put("totalCount", totalCount);
                jObj.put("PAGE_CRITERIA", pageCriteria);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * Returns 3 after all sections finish and 2 when any exception is caught. Batches added before
     * a failure are not undone in this method.
     */
    @Override
    public synchronized Long runCrunch()
    {
        Long status = 3L;
        logger.info("Running crunch for FileTypeDistributionCrunch serverID " + serverID);
        JSONObject fileTypeDistributionViewResult = new JSONObject();

        Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), this.crunchID, QueryConstants.EQUAL);
        Criteria deleteCriteria = new Criteria(Column.getColumn("FileTypeDistribution", "SERVER_ID"), serverID, QueryConstants.EQUAL);

        Long reportGenerationID = System.currentTimeMillis();

        try
        {
            // delete previous crunch
            CommonUtil.getPersistenceLite().delete(deleteCriteria);

            // Views are resolved while the mappings are read, so each later section holds a ready
            // AnalysisReportView. A repeated REPORT_VIEW_NAME keeps the last one.
            DataObject dObj = CommonUtil.getPersistence().get("CrunchViewMapping", criteria);
            HashSet<String> nonBusinessFileTypes = new HashSet<>();

            AnalysisReportView FileTypeDistributionCrunchView = null, FileTypeDistributionStaleCrunchView = null, FileTypeDistributionDuplicateCrunchView = null;

            if (!dObj.isEmpty())
            {
                Iterator<Row> iter = dObj.getRows("CrunchViewMapping");
                while (iter.hasNext())
                {
                    Row row = iter.next();

                    Long viewId = (Long) row.get("REPORT_VIEW_ID");

                    if (row.get("REPORT_VIEW_NAME").equals("FileTypeDistributionCrunchView"))
                    {
                        FileTypeDistributionCrunchView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }
                    else if (row.get("REPORT_VIEW_NAME").equals("FileTypeDistributionStaleCrunchView"))
                    {
                        FileTypeDistributionStaleCrunchView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }
                    else if (row.get("REPORT_VIEW_NAME").equals("FileTypeDistributionDuplicateCrunchView"))
                    {
                        FileTypeDistributionDuplicateCrunchView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }
                }
            }

            if (FileTypeDistributionCrunchView != null)
            {
                JSONObject jsonData;
                // Buffer for the current batch. It is replaced after each flush, so the same rows
                // are never added twice.
                WritableDataObject newDObj = new WritableDataObject();

                // Offsets start at 1 and advance by 10000 per request. totalCount is 0 for the
                // first request and afterwards the TotalCount the view last returned.
                Long totalCount = 0L;
                Long startOffset = 1L;
                Long rangeValue = 10000L;

                do
                {
                    jsonData = constructCriteria(rangeValue, startOffset, totalCount);

                    logger.info("FileTypeDistributionCrunchView " + jsonData.toString());
                    fileTypeDistributionViewResult = ((AnalysisReportView) FileTypeDistributionCrunchView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);

                    List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));

                    // TotalCount is read on every page, so the loop bound follows the view's
                    // latest answer. A missing key throws and ends the run with status 2.
                    totalCount = fileTypeDistributionViewResult.getLong("TotalCount");
                    logger.info("fileDistributionCount" + totalCount.toString());

                    // The offset advances before the entries are handled. With TotalCount 25000,
                    // requests start at 1, 10001 and 20001. After the third request the offset is
                    // 30001, which is not below 25000, so the loop stops.
                    startOffset += rangeValue;
                    for (Object reportObject : reportList)
                    {
                        HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                        Row newRow = new Row("FileTypeDistribution");

                        // Entries whose extension is null or the text "null" are skipped, so they
                        // get no row in the table.
                        if(report.get("FILETYPE_EXTENSION") == null || report.get("FILETYPE_EXTENSION").toString().equals("null")){
                            continue;
                        }
                        newRow.set("SERVERNAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                        newRow.set("SERVER_ID", serverID);
                        newRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                        String extension = (String) ((HashMap<String, Object>) report).get("FILETYPE_EXTENSION");
                        newRow.set("FILETYPE_EXTENSION", extension);
                        newRow.set("FILETYPE_CATEGORY", FileTypeManager.getInstance().getCategoryMap(extension));
                        newRow.set("FILE_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                        newRow.set("FILE_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));
                        newRow.set("REPORT_GENERATION_ID", reportGenerationID);
                        newRow.set("NON_BUSINESS_FILE", nonBusinessFileTypes.contains((String) ((HashMap<String, Object>) report).get("FILETYPE_EXTENSION")));

                        newDObj.addRow(newRow);
                    }
                    // A flush happens once the buffer holds more than 1000 rows. The check runs
                    // only after a whole page, so one add can carry a full page plus up to 1000
                    // rows left from earlier pages.
                    if (newDObj.size("FileTypeDistribution") > 1000)
                    {
                        CommonUtil.getPersistence().add(newDObj);
                        newDObj = new WritableDataObject();
                    }
                }
                while (totalCount > startOffset);

                // Writes the last batch, which may be empty, so that every base row is in the
                // database before the stale and duplicate updates below look for it.
                CommonUtil.getPersistence().add(newDObj);
            }

            // stale

            if (FileTypeDistributionCrunchView != null && FileTypeDistributionStaleCrunchView != null)
            {
                // One request is made here, at offset 1 with range 10. TotalCount is only logged,
                // and the entries from that single call are all that get applied.
                Long totalCount = 0L;
                Long offset = 1L;
                Long rangeValue = 10L;
                JSONObject jsonData;
                jsonData = constructCriteria(rangeValue, offset, totalCount);

                logger.info("FileTypeDistributionStaleCrunchView " + jsonData);
                fileTypeDistributionViewResult = ((AnalysisReportView) FileTypeDistributionStaleCrunchView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));

                totalCount = fileTypeDistributionViewResult.getLong("TotalCount");
                logger.info("staleCount" + totalCount);

                for (Object reportObject : reportList)
                {
                    HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                    // Updates target persisted rows by extension and server, not the in-memory
                    // buffer. An extension with no base row matches nothing, and its update
                    // changes no rows.
                    Criteria fileTypeCriteria = new Criteria(Column.getColumn("FileTypeDistribution", "FILETYPE_EXTENSION"), ((HashMap<String, Object>) report).get("FILETYPE_EXTENSION"), QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("FileTypeDistribution", "SERVER_ID"), serverID, QueryConstants.EQUAL));
                    UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("FileTypeDistribution");
                    updateQuery.setCriteria(fileTypeCriteria);
                    updateQuery.setUpdateColumn("STALE_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                    updateQuery.setUpdateColumn("STALE_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));
                    // One update per report entry, each sent to persistence separately.
                    CommonUtil.getPersistence().update(updateQuery);
                }
            }

            if (FileTypeDistributionCrunchView != null && FileTypeDistributionDuplicateCrunchView != null)
            {
                // Same single request and per-extension update as the stale section, here filling
                // DUPLICATE_COUNT and DUPLICATE_SIZE.
                Long totalCount = 0L;
                Long startOffset = 1L;
                Long rangeValue = 10L;
                JSONObject jsonData;
                jsonData = constructCriteria(rangeValue, startOffset, totalCount);
                logger.info("FileTypeDistributionDuplicateCrunchView " + jsonData);
                fileTypeDistributionViewResult = ((AnalysisReportView) FileTypeDistributionDuplicateCrunchView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));

                totalCount = fileTypeDistributionViewResult.getLong("TotalCount");
                logger.info("FileTypeDistributionDuplicate Count" + totalCount);

                for (Object reportObject : reportList)
                {
                    HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                    Criteria fileTypeCriteria = new Criteria(Column.getColumn("FileTypeDistribution", "FILETYPE_EXTENSION"), ((HashMap<String, Object>) report).get("FILETYPE_EXTENSION"), QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("FileTypeDistribution", "SERVER_ID"), serverID, QueryConstants.EQUAL));
                    UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("FileTypeDistribution");
                    updateQuery.setCriteria(fileTypeCriteria);
                    updateQuery.setUpdateColumn("DUPLICATE_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                    updateQuery.setUpdateColumn("DUPLICATE_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));
                    CommonUtil.getPersistence().update(updateQuery);
                }

            }
        }
        catch (Exception e)
        {
            // Failures from any section end here with status 2 and a printed stack trace,
            // including an update that fails after the base rows were added.
            status = 2L;
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The prerequisite result is CrunchUtil.checkDEAvailability() returned unchanged, as in
     * FileCreationDistributionCrunch.
     */
    @Override
    boolean checkCrunchPrerequisites()
    {
        return CrunchUtil.checkDEAvailability();
    }

}
