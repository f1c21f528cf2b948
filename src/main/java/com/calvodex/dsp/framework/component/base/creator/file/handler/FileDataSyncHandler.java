/*
 * Drives the import of Creator report files. It loads every configured report, finds that report's
 * unprocessed rows in DSPFILEDATASYNCLIST, and hands them one by one to a FileDataSync built for
 * the report. FileDataSync.processFile writes STATUS, IS_PROCESSED and IS_ERROR_OCCURRED onto each
 * row, and processFiles then saves the changed rows in a single update. A failure with one report
 * is logged, and the loop moves on to the next.
 */
package com.calvodex.dsp.framework.component.base.creator.file.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.creator.db.DSPCreatorV2Details;
import com.calvodex.dsp.framework.component.base.creator.file.processor.FileDataSync;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileDataSyncHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());

    public static void processFileDataSync(){
        ArrayList<JSONObject> reportList;
        try {
            // If the report list cannot be read, the whole run ends at once with nothing logged.
            reportList = getCreatorReportList();
        } catch (DataAccessException e) {
            return;
        }
        for (JSONObject reportDetails : reportList) {
            try {
                // Built before the query, so a report whose action details cannot be set up fails
                // here and lands in the catch below.
                FileDataSync fileDataSync = new FileDataSync(reportDetails);

                DataObject unSyncedFilesDo = getUnSyncedFilesDO(reportDetails.getLong("FORM_OR_REPORT_ID"));
                // Reports with no pending files are skipped without any log entry.
                if (!unSyncedFilesDo.isEmpty()) {
                    logger.log(Level.INFO,"FileDataSync Initiated for report : "+reportDetails.getString("FORM_OR_REPORT_NAME"));
                    processFiles(fileDataSync, unSyncedFilesDo);
                    logger.log(Level.INFO,"FileDataSync Finished for report : "+reportDetails.getString("FORM_OR_REPORT_NAME"));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while processing report: "+reportDetails,e);
            }
        }
    }

    public static ArrayList<JSONObject> getCreatorReportList() throws DataAccessException {
        return DSPCreatorV2Details.getCreatorReportList();
    }

    /**
     * Selects all columns of this report's rows whose IS_PROCESSED is false, sorted ascending by
     * END_USN_NO, so files are handed over from the lowest end USN upward.
     */
    public static DataObject getUnSyncedFilesDO(Long reportId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("DSPFILEDATASYNCLIST", "REPORT_ID"), reportId, 0);
        Criteria criteria1 = new Criteria(new Column("DSPFILEDATASYNCLIST", "IS_PROCESSED"), false, 0);
        criteria = criteria.and(criteria1);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DSPFILEDATASYNCLIST"));
        selectQuery.addSelectColumn(new Column("DSPFILEDATASYNCLIST", "*"));
        selectQuery.setCriteria(criteria);
        SortColumn sortColumn = new SortColumn(new Column("DSPFILEDATASYNCLIST", "END_USN_NO"), true);
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        return dataObject;
    }

    public static void processFiles(FileDataSync fileDataSync, DataObject dataObject) throws DataAccessException {
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("DSPFILEDATASYNCLIST");
            rows.forEachRemaining(row -> {
                // processFile only changes the row's values. updateRow records that change in this
                // DataObject, and a failure here is logged for that row without stopping the
                // others.
                fileDataSync.processFile(row);
                try {
                    dataObject.updateRow(row);
                } catch (DataAccessException e) {
                    logger.log(Level.SEVERE,"Exception occurred while processing file row" + row,e);
                }
            });
            try {
                // One persistence call writes back every row marked above, after all files of the
                // report have been handled.
                CommonUtil.getPersistenceLite().update(dataObject);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
