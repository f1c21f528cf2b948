/*
 * Rebuilds the per-server table of files by creation year. runCrunch deletes the server's existing
 * FileCreationDistribution rows and finds the report views mapped to this crunch in
 * CrunchViewMapping. The base year view creates one in-memory row per YEAR_CREATED, holding the
 * total count and size. The stale, non-business and duplicate views then fill extra count and size
 * columns on those same rows, matched by year. Everything is written in a single add at the end,
 * and constructCriteria builds the JSON request sent to each view.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DataCruncher whose output is the FileCreationDistribution table; runCrunch does the work and
 * checkCrunchPrerequisites supplies its prerequisite check.
 */
public class FileCreationDistributionCrunch extends DataCruncher
{

    Long duplicateFilesCvId = 1000L;
    Long staleCvId = 10001L;
    Long nonBusinessCvId = 10001L;

    /**
     * Setup is left to DataCruncher, from which serverID, crunchID, logger and getGroupBySumCol
     * used below are inherited.
     */
    public FileCreationDistributionCrunch(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper)
    {
        super(serverId, collectorRow, crunchWrapper);
    }

    public FileCreationDistributionCrunch(Long serverId, Long crunchId)
    {
        super(serverId, crunchId);
    }

    /**
     * Builds the request for one mapped view. VIEW_ID is copied from the mapping row's
     * REPORT_VIEW_ID, SERVER_ID is this cruncher's server, and the literal ${SUM_REPLACE_CRITERIA}
     * key carries getGroupBySumCol(). A JSONException from put reaches runCrunch's catch and
     * becomes status 2.
     */
    private JSONObject constructCriteria(Row row) throws JSONException
    {
        JSONObject JObj = new JSONObject();
        JObj.put("VIEW_ID", row.get("REPORT_VIEW_ID"));
        JObj.put("SERVER_ID", serverID);
        JObj.put("${SUM_REPLACE_CRITERIA}", getGroupBySumCol());
        return JObj;
    }

    /**
     * Returns 3 when every step finishes and 2 when any exception is caught. Being synchronized,
     * two runs on the same instance cannot interleave their delete and add.
     */
    @Override
    public synchronized Long runCrunch()
    {
        Long status = 3L;
        logger.info("Running crunch for FileCreationDistributionCrunch serverID " + serverID);
        JSONObject fileTypeDistributionViewResult = new JSONObject();

        // The mapping query is limited to this crunch's rows, and deleteCriteria limits the delete
        // to the current server, so rows of other servers are kept.
        Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), this.crunchID, QueryConstants.EQUAL);
        Criteria deleteCriteria = new Criteria(Column.getColumn("FileCreationDistribution", "SERVER_ID"), serverID, QueryConstants.EQUAL);

        // One timestamp per run, stored on every row this run creates, so all rows of one
        // generation share the same REPORT_GENERATION_ID.
        Long reportGenerationID = System.currentTimeMillis();

        try
        {
            // delete previous crunch
            CommonUtil.getPersistenceLite().delete(deleteCriteria);

            // Rows collect here in memory and are persisted only by the add at the end; the stale,
            // non-business and duplicate sections look rows up in this object, not in the
            // database.
            WritableDataObject newDObj = new WritableDataObject();

            DataObject dObj = CommonUtil.getPersistence().get("CrunchViewMapping", criteria);
            HashSet viewNameSet = new HashSet();

            // Each slot keeps the last mapping row whose REPORT_VIEW_NAME matches. A view with no
            // mapping row leaves its slot null, and its section is skipped.
            Row FileCreationDistributionCrunchRow = null, FileTypeDistributionStaleCrunchRow = null, FileTypeDistributionNonBusinessCrunchRow = null, FileTypeDistributionDuplicateCrunchRow = null;

            if (!dObj.isEmpty())
            {
                Iterator<Row> iter = dObj.getRows("CrunchViewMapping");
                while (iter.hasNext())
                {
                    Row row = iter.next();

                    // A null REPORT_VIEW_NAME throws here, and the run ends with status 2.
                    if (row.get("REPORT_VIEW_NAME").equals("YearBasedCrunchView"))
                    {
                        FileCreationDistributionCrunchRow = row;
                    }
                    else if (row.get("REPORT_VIEW_NAME").equals("YearBasedStaleCrunchView"))
                    {
                        FileTypeDistributionStaleCrunchRow = row;
                    }
                    else if (row.get("REPORT_VIEW_NAME").equals("YearBasedNonBusinessCrunchView"))
                    {
                        FileTypeDistributionNonBusinessCrunchRow = row;
                    }
                    else if (row.get("REPORT_VIEW_NAME").equals("YearBasedDuplicateCrunchView"))
                    {
                        FileTypeDistributionDuplicateCrunchRow = row;
                    }
                }
            }

            // The base view decides which years exist, because the later sections only update rows
            // created here. Without it, the final add writes no rows.
            if (FileCreationDistributionCrunchRow != null)
            {
                Long viewId = (Long) FileCreationDistributionCrunchRow.get("REPORT_VIEW_ID");
                JSONObject jsonData = constructCriteria(FileCreationDistributionCrunchRow);
                logger.info("FileCreationDistributionCrunchRow " + jsonData.toString());
                AnalysisReportView reportView = (AnalysisReportView) AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                // Raw TABLE_VIEW data comes back with its entries under reportList, and each entry
                // is read as a HashMap keyed by column name.
                fileTypeDistributionViewResult = ((AnalysisReportView) reportView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);

                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));
                for (Object reportObject : reportList)
                {
                    HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                    Row newRow = new Row("FileCreationDistribution");

                    // Server name and source ID are looked up again for every row, from the
                    // FileAnalysisServerManager computer object for serverID.
                    newRow.set("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                    newRow.set("SERVER_ID", serverID);
                    newRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                    // The entry's TOTAL_COUNT and TOTAL_SIZE become this year's totals. The stale,
                    // non-business and duplicate columns stay unset unless a later section reports
                    // the same year.
                    newRow.set("YEAR_CREATED", ((HashMap<String, Object>) report).get("YEAR_CREATED"));
                    newRow.set("TOTAL_FILE_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                    newRow.set("TOTAL_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));

                    newRow.set("REPORT_GENERATION_ID", reportGenerationID);

                    newDObj.addRow(newRow);
                }
            }
            // stale

            if (FileCreationDistributionCrunchRow != null && FileTypeDistributionStaleCrunchRow != null)
            {
                // Stale figures are merged by year: getRow searches newDObj for the row whose
                // YEAR_CREATED equals the entry's year. For example, a stale entry for year Y with
                // TOTAL_COUNT 40 sets STALE_COUNT 40 on the row for Y, while a year absent from
                // the base view is dropped.
                Long viewId = (Long) FileTypeDistributionStaleCrunchRow.get("REPORT_VIEW_ID");
                JSONObject jsonData = constructCriteria(FileTypeDistributionStaleCrunchRow);
                logger.info("FileTypeDistributionStaleCrunchRow " + jsonData.toString());
                AnalysisReportView reportView = (AnalysisReportView) AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                fileTypeDistributionViewResult = ((AnalysisReportView) reportView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));
                for (Object reportObject : reportList)
                {
                    HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                    Criteria fileTypeCriteria = new Criteria(Column.getColumn("FileCreationDistribution", "YEAR_CREATED"), ((HashMap<String, Object>) report).get("YEAR_CREATED"), QueryConstants.EQUAL);
                    Row newRow = newDObj.getRow("FileCreationDistribution", fileTypeCriteria);
                    if (newRow != null)
                    {
                        newRow.set("STALE_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                        newRow.set("STALE_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));
                    }

                }
            }

            //Non Business           

            if (FileCreationDistributionCrunchRow != null && FileTypeDistributionNonBusinessCrunchRow != null)
            {
                // This is the same year-matched merge as the stale section, writing
                // NON_BUSINESS_COUNT and NON_BUSINESS_SIZE. A second entry for the same year
                // overwrites the first.
                Long viewId = (Long) FileTypeDistributionNonBusinessCrunchRow.get("REPORT_VIEW_ID");
                JSONObject jsonData = constructCriteria(FileTypeDistributionNonBusinessCrunchRow);
                logger.info("FileTypeDistributionNonBusinessCrunchRow " + jsonData.toString());
                AnalysisReportView reportView = (AnalysisReportView) AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                fileTypeDistributionViewResult = ((AnalysisReportView) reportView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));

                for (Object reportObject : reportList)
                {
                    HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                    Criteria fileTypeCriteria = new Criteria(Column.getColumn("FileCreationDistribution", "YEAR_CREATED"), ((HashMap<String, Object>) report).get("YEAR_CREATED"), QueryConstants.EQUAL);
                    Row newRow = newDObj.getRow("FileCreationDistribution", fileTypeCriteria);

                    if (newRow != null)
                    {
                        newRow.set("NON_BUSINESS_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                        newRow.set("NON_BUSINESS_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));
                    }

                }
            }

            //Duplicate
            if (FileCreationDistributionCrunchRow != null && FileTypeDistributionDuplicateCrunchRow != null)
            {
                // The same year-matched merge for duplicates fills DUPLICATE_COUNT and
                // DUPLICATE_SIZE, and a year with no base row is ignored.
                Long viewId = (Long) FileTypeDistributionDuplicateCrunchRow.get("REPORT_VIEW_ID");
                JSONObject jsonData = constructCriteria(FileTypeDistributionDuplicateCrunchRow);
                logger.info("FileTypeDistributionNonBusinessCrunchRow " + jsonData.toString());
                AnalysisReportView reportView = (AnalysisReportView) AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                fileTypeDistributionViewResult = ((AnalysisReportView) reportView).getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileTypeDistributionViewResult.get("reportList"));

                for (Object reportObject : reportList)
                {
                    HashMap<String, Object> report = (HashMap<String, Object>) reportObject;
                    Criteria fileTypeCriteria = new Criteria(Column.getColumn("FileCreationDistribution", "YEAR_CREATED"), ((HashMap<String, Object>) report).get("YEAR_CREATED"), QueryConstants.EQUAL);
                    Row newRow = newDObj.getRow("FileCreationDistribution", fileTypeCriteria);

                    if (newRow != null)
                    {
                        newRow.set("DUPLICATE_COUNT", ((HashMap<String, Object>) report).get("TOTAL_COUNT"));
                        newRow.set("DUPLICATE_SIZE", ((HashMap<String, Object>) report).get("TOTAL_SIZE"));
                    }
                }
            }

            // Single write of all rows built above. If anything earlier threw, this add is skipped
            // while the delete at the top has already been issued, so the run adds no new rows.
            CommonUtil.getPersistence().add(newDObj);
        }
        catch (Exception e)
        {
            // Any failure in the try ends here, such as a missing reportList key, which org.json
            // get reports by throwing. It is reported only through status 2 and the printed stack
            // trace.
            status = 2L;
            e.printStackTrace();
        }

        return status;
    }

    /**
     * The prerequisite result is CrunchUtil.checkDEAvailability() returned unchanged;
     * FileTypeDistributionCrunch uses the same check.
     */
    @Override
    boolean checkCrunchPrerequisites()
    {
        return CrunchUtil.checkDEAvailability();
    }

}
