/*
 * Rebuilds one server's per-drive junk summary in the JunkFiles table. runCrunch reads the report
 * views mapped to this crunch ID and runs each one with a group-by-sum criteria object. It folds
 * every returned drive row into an in-memory WritableDataObject keyed by the upper-cased drive
 * letter, so the stale, non-business, folder, file and duplicate figures for one drive end up in a
 * single row. calculateJunk then derives junk totals and percentages on those rows, the server's
 * old rows are deleted, and the new set is added. Both constructors read the stale threshold from
 * configuration, and only the stale view's input uses it.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JunkFilesCrunch extends DataCruncher {

    Long duplicateFilesCvId = 1000L;
    Long staleCvId = 10001L;
    Long nonBusinessCvId = 10001L;

    /**
     * Stale age in days, parsed from the STALE_CONFIG setting when the object is built and passed
     * to the stale view as REPORT_INPUT.DAYS.VALUE.
     */
    Long staleThreshold = null;

    public JunkFilesCrunch(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper) {
        super(serverId, collectorRow, crunchWrapper);
        this.staleThreshold = setThresholdValue();
    }

    public JunkFilesCrunch(Long serverId, Long crunchId) {
        super(serverId, crunchId);
        this.staleThreshold = setThresholdValue();
    }

    /**
     * Long.parseLong throws NumberFormatException when the configured value is null or not a whole
     * number, so a bad setting makes either constructor throw instead of leaving the threshold
     * null.
     */
    private Long setThresholdValue() {
        String configParam = (String) FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.STALE_CONFIG.reportNameId);

        return Long.parseLong(configParam);
    }

    /**
     * Base input shared by all five views: the inherited group-by-sum column value stored under
     * the placeholder key ${SUM_REPLACE_CRITERIA}. Each view call gets a fresh object built here,
     * so additions for one view never leak into another.
     */
    private JSONObject constructCriteria() throws JSONException {
        JSONObject JObj = new JSONObject();
        JObj.put("${SUM_REPLACE_CRITERIA}", getGroupBySumCol());
        return JObj;
    }

    /**
     * Extends the base criteria with {"REPORT_INPUT": {"DAYS": {"VALUE": staleThreshold}}}; with a
     * threshold of 365 the stale view receives DAYS.VALUE 365.
     */
    private JSONObject constructStaleFilesCriteria(Row row) throws JSONException {
        JSONObject JObj = constructCriteria();

        JSONObject daysObject = new JSONObject();
        daysObject.put("VALUE", staleThreshold);

        JSONObject reportInput = new JSONObject();
        reportInput.put("DAYS", daysObject);

        JObj.put("REPORT_INPUT", reportInput);

        return JObj;
    }

    /**
     * Synchronized on the instance, so two calls on the same cruncher cannot interleave their
     * delete, merge and add steps. Returns 3 when the run completes, including when no views are
     * mapped to the crunch. Returns 2 when any exception escapes.
     */
    @Override
    public synchronized Long runCrunch() {
        Long status = 3L;
        logger.info("Running crunch for JUnkFIlesCrunch serverID " + serverID);
        JSONObject staleViewResult = new JSONObject();
        JSONObject nonBusinessViewResult = new JSONObject();
        JSONObject totalFoldersViewResult = new JSONObject();
        JSONObject totalFilesViewResult = new JSONObject();
        JSONObject duplicateViewResult = new JSONObject();
        // One timestamp is shared by every row written in this run, so all drives of a run carry
        // the same REPORT_GENERATION_ID.
        Long reportGenerationID = System.currentTimeMillis();
        Criteria criteria = new Criteria(
                Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), crunchID,
                QueryConstants.EQUAL);
        Criteria updateCriteria = new Criteria(
                Column.getColumn("JunkFiles", "SERVER_ID"), serverID,
                QueryConstants.EQUAL);
        try {
            // Clears this server's previous JunkFiles rows before any view is queried. If the
            // crunch has no mapped views, the method ends with the server having no rows at all.
            CommonUtil.getPersistenceLite().delete(updateCriteria);
            DataObject dObj;
            WritableDataObject newDObj = new WritableDataObject();
            // Each CrunchViewMapping row for this crunch names one report view. A view whose name
            // matches none of the five branches below is skipped.
            dObj = CommonUtil.getPersistence().get("CrunchViewMapping", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("CrunchViewMapping");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long viewId = (Long) row.get("REPORT_VIEW_ID");

                    // Every branch follows the same pattern. It runs the view for this server and
                    // converts its reportList to maps. For each drive it either updates the row
                    // already in newDObj or creates one with server name, server ID, source ID,
                    // drive letter and generation ID. A drive reported by a later view updates the
                    // row an earlier view created. A drive absent from a view keeps that view's
                    // columns unset.
                    if (row.get("REPORT_VIEW_NAME").equals("JunkFilesStaleCrunchView")) {
                        JSONObject jsonData = constructStaleFilesCriteria(row);
                        logger.info("JunkFilesStaleCrunchView " + jsonData.toString());
                        AnalysisReportView reportView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                        staleViewResult = reportView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                        // JSONObject.get throws JSONException when the result has no reportList
                        // key, and the cast fails when the key holds something other than an
                        // array; either ends the run with status 2.
                        List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) staleViewResult.get("reportList"));

                        for (Object reportObject : reportList) {
                            HashMap<String, Object> report = (HashMap) reportObject;
                            // Upper-casing makes "c" and "C" from different views merge into one
                            // JunkFiles row; a null DRIVE_LETTER throws here and fails the whole
                            // run.
                            String driveLetter = report.get("DRIVE_LETTER").toString().toUpperCase();
                            Row driveLetterRow = null;
                            Criteria driveLetterCriteria = new Criteria(Column.getColumn("JunkFiles", "DRIVE_LETTER"), driveLetter, QueryConstants.EQUAL);
                            // The lookup searches only the rows built in this run, all of which
                            // belong to this server, so matching on drive letter alone is enough.
                            Row newRow = newDObj.getRow("JunkFiles", driveLetterCriteria);
                            if (newRow != null) {
                                newRow.set("STALE_COUNT", report.get("TOTAL_COUNT"));
                                newRow.set("STALE_SIZE", report.get("TOTAL_SIZE"));
                                newDObj.updateRow(newRow);
                            }
                            // driveLetterRow is reset to null on every iteration, so a row is
                            // added exactly when no row for this drive exists yet.
                            if (newRow == null && driveLetterRow == null) {
                                driveLetterRow = new Row("JunkFiles");
                                driveLetterRow.set("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                                driveLetterRow.set("SERVER_ID", serverID);
                                driveLetterRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                                driveLetterRow.set("DRIVE_LETTER", driveLetter);
                                driveLetterRow.set("STALE_COUNT", report.get("TOTAL_COUNT"));
                                driveLetterRow.set("STALE_SIZE", report.get("TOTAL_SIZE"));
                                driveLetterRow.set("REPORT_GENERATION_ID", reportGenerationID);
                                newDObj.addRow(driveLetterRow);
                            }
                        }
                        logger.log(Level.INFO, "staleViewResult " + staleViewResult.toString());
                    } else if (row.get("REPORT_VIEW_NAME").equals("JunkFilesNonBusinessCrunchView")) {
                        JSONObject jsonData = constructCriteria();
                        logger.info("JunkFilesNonBusinessCrunchView " + jsonData.toString());
                        AnalysisReportView reportView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                        nonBusinessViewResult = reportView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                        List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) nonBusinessViewResult.get("reportList"));

                        for (Object reportObject : reportList) {
                            HashMap<String, Object> report = (HashMap) reportObject;
                            String driveLetter = report.get("DRIVE_LETTER").toString().toUpperCase();
                            Row driveLetterRow = null;
                            Criteria driveLetterCriteria = new Criteria(Column.getColumn("JunkFiles", "DRIVE_LETTER"), driveLetter, QueryConstants.EQUAL);
                            Row newRow = newDObj.getRow("JunkFiles", driveLetterCriteria);
                            if (newRow != null) {
                                newRow.set("NON_BUSINESS_COUNT", report.get("TOTAL_COUNT"));
                                newRow.set("NON_BUSINESS_SIZE", report.get("TOTAL_SIZE"));
                                newDObj.updateRow(newRow);
                            }
                            if (newRow == null && driveLetterRow == null) {
                                driveLetterRow = new Row("JunkFiles");
                                driveLetterRow.set("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                                driveLetterRow.set("SERVER_ID", serverID);
                                driveLetterRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                                driveLetterRow.set("DRIVE_LETTER", driveLetter);
                                driveLetterRow.set("NON_BUSINESS_COUNT", report.get("TOTAL_COUNT"));
                                driveLetterRow.set("NON_BUSINESS_SIZE", report.get("TOTAL_SIZE"));
                                driveLetterRow.set("REPORT_GENERATION_ID", reportGenerationID);
                                newDObj.addRow(driveLetterRow);
                            }
                        }
                        logger.log(Level.INFO, "nonBusinessViewResult " + nonBusinessViewResult.toString());
                    } else if (row.get("REPORT_VIEW_NAME").equals("TotalFoldersCrunchView")) {
                        JSONObject jsonData = constructCriteria();
                        logger.info("TotalFoldersCrunchView " + jsonData.toString());

                        AnalysisReportView reportView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                        totalFoldersViewResult = reportView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                        List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) totalFoldersViewResult.get("reportList"));
                        for (Object reportObject : reportList) {
                            HashMap<String, Object> report = (HashMap) reportObject;
                            String driveLetter = report.get("DRIVE_LETTER").toString().toUpperCase();
                            Row driveLetterRow = null;
                            Criteria driveLetterCriteria = new Criteria(Column.getColumn("JunkFiles", "DRIVE_LETTER"), driveLetter, QueryConstants.EQUAL);
                            Row newRow = newDObj.getRow("JunkFiles", driveLetterCriteria);
                            if (newRow != null) {
                                newRow.set("TOTAL_FOLDER_COUNT", report.get("TOTAL_COUNT"));
                                newDObj.updateRow(newRow);
                            }
                            if (newRow == null && driveLetterRow == null) {
                                driveLetterRow = new Row("JunkFiles");
                                driveLetterRow.set("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                                driveLetterRow.set("SERVER_ID", serverID);
                                driveLetterRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                                driveLetterRow.set("DRIVE_LETTER", driveLetter);
                                driveLetterRow.set("TOTAL_FOLDER_COUNT", report.get("TOTAL_COUNT"));
                                driveLetterRow.set("REPORT_GENERATION_ID", reportGenerationID);
                                newDObj.addRow(driveLetterRow);
                            }
                        }
                        logger.log(Level.INFO, "totalFoldersViewResult " + totalFoldersViewResult.toString());
                    } else if (row.get("REPORT_VIEW_NAME").equals("TotalFilesCrunchView")) {
                        JSONObject jsonData = constructCriteria();
                        logger.info("TotalFilesCrunchView " + jsonData.toString());

                        AnalysisReportView reportView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                        totalFilesViewResult = reportView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                        List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) totalFilesViewResult.get("reportList"));
                        for (Object reportObject : reportList) {
                            HashMap<String, Object> report = (HashMap) reportObject;
                            String driveLetter = report.get("DRIVE_LETTER").toString().toUpperCase();
                            Row driveLetterRow = null;
                            Criteria driveLetterCriteria = new Criteria(Column.getColumn("JunkFiles", "DRIVE_LETTER"), driveLetter, QueryConstants.EQUAL);
                            Row newRow = newDObj.getRow("JunkFiles", driveLetterCriteria);
                            if (newRow != null) {
                                newRow.set("TOTAL_FILE_COUNT", report.get("TOTAL_COUNT"));
                                newRow.set("USED_SPACE", report.get("TOTAL_SIZE"));
                                newDObj.updateRow(newRow);
                            }
                            if (newRow == null && driveLetterRow == null) {
                                driveLetterRow = new Row("JunkFiles");
                                driveLetterRow.set("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                                driveLetterRow.set("SERVER_ID", serverID);
                                driveLetterRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                                driveLetterRow.set("DRIVE_LETTER", driveLetter);
                                driveLetterRow.set("TOTAL_FILE_COUNT", report.get("TOTAL_COUNT"));
                                driveLetterRow.set("USED_SPACE", report.get("TOTAL_SIZE"));
                                driveLetterRow.set("REPORT_GENERATION_ID", reportGenerationID);
                                newDObj.addRow(driveLetterRow);
                            }
                        }
                        logger.log(Level.INFO, "totalFoltotalFilesViewResultdersViewResult " + totalFilesViewResult.toString());
                    } else if (row.get("REPORT_VIEW_NAME").equals("JunkFilesDuplicateCrunchView")) {
                        JSONObject jsonData = constructCriteria();
                        logger.info("JunkFilesDuplicateCrunchView " + jsonData.toString());
                        AnalysisReportView reportView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                        duplicateViewResult = reportView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                        List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) duplicateViewResult.get("reportList"));
                        for (Object reportObject : reportList) {
                            HashMap<String, Object> report = (HashMap) reportObject;
                            String driveLetter = report.get("DRIVE_LETTER").toString().toUpperCase();
                            Row driveLetterRow = null;
                            Criteria driveLetterCriteria = new Criteria(Column.getColumn("JunkFiles", "DRIVE_LETTER"), driveLetter, QueryConstants.EQUAL);
                            Row newRow = newDObj.getRow("JunkFiles", driveLetterCriteria);
                            if (newRow != null) {
                                newRow.set("DUPLICATE_COUNT", report.get("TOTAL_COUNT"));
                                newRow.set("DUPLICATE_SIZE", report.get("TOTAL_SIZE"));
                                newDObj.updateRow(newRow);
                            }
                            if (newRow == null && driveLetterRow == null) {
                                driveLetterRow = new Row("JunkFiles");
                                driveLetterRow.set("SERVER_NAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
                                driveLetterRow.set("SERVER_ID", serverID);
                                driveLetterRow.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                                driveLetterRow.set("DRIVE_LETTER", driveLetter);
                                driveLetterRow.set("DUPLICATE_COUNT", report.get("TOTAL_COUNT"));
                                driveLetterRow.set("DUPLICATE_SIZE", report.get("TOTAL_SIZE"));
                                driveLetterRow.set("REPORT_GENERATION_ID", reportGenerationID);
                                newDObj.addRow(driveLetterRow);
                            }
                        }
                        logger.log(Level.INFO, "duplicateViewResult " + duplicateViewResult.toString());
                    }
                }
                // Derived columns are computed on the collected rows before anything is written,
                // so the add below stores them together with the per-view figures.
                calculateJunk(newDObj);
                // Deletes again right before the add, removing any rows for this server that exist
                // at this point so the new set is the only one.
                CommonUtil.getPersistenceLite().delete(updateCriteria);
                CommonUtil.getPersistence().add(newDObj);
            }
        } catch (Exception e) {
            status = 2L;
            e.printStackTrace();
        }

        return status;
    }

    /**
     * The crunch may run only when CrunchUtil.checkDEAvailability reports true.
     */
    @Override
    boolean checkCrunchPrerequisites() {
        boolean flag = CrunchUtil.checkDEAvailability();
        return flag;
    }

    /**
     * Computes junk figures drive by drive, so a failure on one row does not stop the others.
     * Percentages use integer division and truncate. Worked example with stale 10, non-business 5,
     * duplicate 15 and 200 files: JUNK_COUNT is 30 and JUNK_PERCENT is 3000/200 = 15.
     * STALE_PERCENT is 1000/200 = 5, NON_BUSINESS_PERCENT is 500/200 = 2, and DUPLICATE_PERCENT is
     * 1500/200 = 7.
     */
    private void calculateJunk(DataObject junkFilesObj) throws DataAccessException {
        Iterator<Row> rows = (Iterator<Row>) junkFilesObj.getRows("JunkFiles");
        while (rows.hasNext()) {
            Row row = rows.next();
            try {
                // Counts are read through toString and Long.valueOf, so any numeric type stored in
                // the row parses the same way; a non-numeric value throws NumberFormatException,
                // handled by the generic catch below.
                Long staleCount = Long.valueOf(row.get("STALE_COUNT").toString());
                Long nonBusinessCount = Long.valueOf(row.get("NON_BUSINESS_COUNT").toString());
                Long duplicatCount = Long.valueOf(row.get("DUPLICATE_COUNT").toString());
                Long junkCount = staleCount + nonBusinessCount + duplicatCount;
                Long total = Long.valueOf(row.get("TOTAL_FILE_COUNT").toString());
                row.set("JUNK_COUNT", junkCount);
                row.set("JUNK_SIZE", Long.valueOf(row.get("STALE_SIZE").toString()) + Long.valueOf(row.get("NON_BUSINESS_SIZE").toString()) + Long.valueOf(row.get("DUPLICATE_SIZE").toString()));
                // JUNK_COUNT and JUNK_SIZE are already set when this first division runs, so a
                // drive with zero files keeps its junk totals and only the percentages go to the
                // zero branch.
                row.set("JUNK_PERCENT", Long.valueOf((junkCount * 100L) / total));
                row.set("STALE_PERCENT", Long.valueOf((staleCount * 100L) / total));
                row.set("NON_BUSINESS_PERCENT", Long.valueOf((nonBusinessCount * 100L) / total));
                row.set("DUPLICATE_PERCENT", Long.valueOf((duplicatCount * 100L) / total));
            } catch (ArithmeticException e) {
                logger.info(e.getMessage());
                row.set("JUNK_PERCENT", Long.valueOf(0));
                row.set("STALE_PERCENT", Long.valueOf(0));
                row.set("NON_BUSINESS_PERCENT", Long.valueOf(0));
                row.set("DUPLICATE_PERCENT", Long.valueOf(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
