/*
 * Loads the rows of one Creator report's CSV files into that report's data processor. The
 * constructor resolves the folder holding the files and fetches the report's action details, whose
 * last stored USN_NO and data processor the later steps use. processFile is the per-file entry
 * point: needToProcess compares the file's END_USN_NO with that stored USN_NO, and only a newer
 * file is read by loadDataFromCSV, which sends rows in batches of PROCESS_SIZE. The outcome is
 * written back onto the row as STATUS, IS_PROCESSED and IS_ERROR_OCCURRED.
 */
package com.calvodex.dsp.framework.component.base.creator.file.processor;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.creator.app.processor.CreatorDataProcessor;
import com.calvodex.dsp.framework.component.base.creator.app.report.CreatorReportActionDetails;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDataSync {
    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());
    /**
     * Folder under the server directory, joined with the app and report names to form
     * prefixLocation.
     */
    private static final String STANDARD_PREFIX = "conf\\creator";
    private static final String CSV_TYPE = ".csv";

    /**
     * Number of parsed rows collected before they are sent to the data processor in one call.
     */
    private static final Integer PROCESS_SIZE = 200;
    public static final String IS_NEED_TO_PARSE = "IS_NEED_TO_PARSE";
    public static final String MESSAGE = "MESSAGE";
    public static final String IS_SUCCESS = "IS_SUCCESS";

    private String prefixLocation;
    private CreatorDataProcessor creatorDataProcessor;
    private CreatorReportActionDetails creatorReportActionDetails;
    private String prefixLoggerString;

    /**
     * Private so every instance is built from report details.
     */
    private FileDataSync() {

    }

    public FileDataSync(JSONObject reportDetails) throws Exception {
        // For example, server.dir C:\srv with app MyApp and report Orders gives
        // C:\srv\conf\creator\MyApp\Orders on Windows. An unset server.dir puts the text null at
        // the front.
        prefixLocation = System.getProperty("server.dir") + File.separator + STANDARD_PREFIX + File.separator + constructLocation(reportDetails);
        creatorReportActionDetails = new CreatorReportActionDetails(reportDetails.getLong("FORM_OR_REPORT_ID"));
        creatorDataProcessor = creatorReportActionDetails.getDataProcessor();
        prefixLoggerString = "Log for ReportID: " + creatorReportActionDetails.getReportId() + " and ReportName: " + reportDetails.getString("FORM_OR_REPORT_NAME") + " ,";
    }

    public String constructLocation(JSONObject reportDetails) {
        String appName = reportDetails.getString("APP_LINK_NAME");
        String reportName = reportDetails.getString("FORM_OR_REPORT_NAME");
        return appName + File.separator + reportName;
    }

    /**
     * Reads one CSV file and returns IS_SUCCESS and MESSAGE. Rows whose USN_NO is not above the
     * last stored USN_NO are dropped, and the rest are sent in batches of PROCESS_SIZE. A path not
     * ending in .csv is never read, which leaves IS_SUCCESS false.
     */
    private JSONObject loadDataFromCSV(File file) {
        JSONObject processResult = new JSONObject();
        boolean isLoaded = false;
        boolean hasAnyDataToAdd = false;
        boolean isAnyDataLoadFailed = false;
        int loadFailedColumnCount = 0;
        String status = "";
        if (file.getAbsolutePath().endsWith(CSV_TYPE)) {
            JSONArray data = new JSONArray();
            try (FileReader fileReader = new FileReader(file);
                 CSVReader csvReader = new CSVReader(fileReader, ',');) {
                String[] headers;
                String[] values;
                int usnNoIndex = -1;
                int uniqueIdIndex = -1;

                // An empty file has no header line, so both indexes stay -1 and the USN_NO check
                // below throws.
                if ((headers = csvReader.readNext()) != null) {

                    for (int i = 0; i < headers.length; i++) {
                        if (headers[i].isEmpty()) {
                            throw new NullPointerException("Header value is null for file: " + file.getAbsolutePath());
                        }
                        // Spaces become underscores before matching, and the matches ignore case,
                        // so a header Unique Id matches UNIQUE_ID.
                        headers[i] = headers[i].replace(' ', '_');
                        if (headers[i].equalsIgnoreCase("UNIQUE_ID")) {
                            uniqueIdIndex = i;
                        } else if (headers[i].equalsIgnoreCase("USN_NO")) {
                            usnNoIndex = i;
                        }
                    }
                }

                if ( usnNoIndex == -1) {
                    throw new Exception("USN_NO header not present in file: " + file.getAbsolutePath());
                }
                if (uniqueIdIndex == -1) {
                    throw new Exception("UNIQUE_ID header not present in file: " + file.getAbsolutePath());
                }

                // Any exception inside the row try, such as a row too short to hold the USN_NO
                // column or a row with more values than headers, counts that row as failed, and
                // loading continues with the next row.
                while ((values = csvReader.readNext()) != null) {
                    try {
                        // Rows missing USN_NO or UNIQUE_ID are skipped and mark the load failed.
                        // status keeps only the latest such entry, and these rows do not raise
                        // loadFailedColumnCount.
                        if (values[usnNoIndex].isEmpty()) {
                            isAnyDataLoadFailed = true;
                            status = "usnNo is missing for entry " + Arrays.toString(values);
                            continue;
                        } else if (values[uniqueIdIndex].isEmpty()) {
                            isAnyDataLoadFailed = true;
                            status = "uniqueID is missing for entry " + Arrays.toString(values);
                            continue;
                        }

                        JSONObject object = convertToJSONObject(headers, values);
                        // Only rows newer than the last stored USN_NO are queued. Older rows are
                        // skipped without counting as failures.
                        if (creatorReportActionDetails.getLastUsnNo() < object.getLong(DSPCreatorConstants.USN_NO.getValue())) {
                            data.put(object);
                            hasAnyDataToAdd = true;
                        }
                    } catch (Exception ex) {
                        isAnyDataLoadFailed = true;
                        loadFailedColumnCount++;
                        logger.log(Level.SEVERE, "Error in following Row: " + Arrays.toString(values), ex);
                    }
                    // Flushes a full batch. For example, 450 new rows go as 200 and 200 here, then
                    // 50 after the loop. Each failed full batch adds 200 to loadFailedColumnCount.
                    if (data.length() == PROCESS_SIZE) {
                        JSONObject result = creatorDataProcessor.processData(data);
                        isLoaded = result.getBoolean(DSPCreatorConstants.DataProcessorConstants.IS_SUCCESS.getValue());
                        if (!isLoaded) {
                            isAnyDataLoadFailed = true;
                            loadFailedColumnCount += PROCESS_SIZE;
                        }
                        data = new JSONArray();
                    }
                }

            } catch (Exception ex) {
                isAnyDataLoadFailed = true;
                status = "Exception while load data from file to Table: ";
                logger.log(Level.SEVERE, prefixLoggerString + status, ex);
                status += ex.getMessage();
            }
            // Sends the last partial batch, including rows collected before a read exception. Its
            // failure sets isLoaded false but not isAnyDataLoadFailed, so MESSAGE still reads
            // SUCCESS.
            if (data.length() > 0) {
                isLoaded = creatorDataProcessor.processData(data).getBoolean(DSPCreatorConstants.DataProcessorConstants.IS_SUCCESS.getValue());
            }
            if (!hasAnyDataToAdd) {
                // No row newer than the last stored USN_NO, nothing to load
                isLoaded = true;
            }
        }
        // Any failed row or batch gives IS_SUCCESS false. For example, two rows that threw give
        // the message 2 number of column failed and followed by the last status.
        if (isAnyDataLoadFailed) {
            processResult.put(IS_SUCCESS, false);
            String msg = "";
            if (loadFailedColumnCount > 0) {
                msg = loadFailedColumnCount + " number of column failed and ";
            }
            msg += status;
            logger.log(Level.SEVERE, prefixLoggerString + msg);
            processResult.put(MESSAGE, msg);
        } else {
            processResult.put(IS_SUCCESS, isLoaded);
            processResult.put(MESSAGE, "SUCCESS");
        }
        return processResult;
    }

    /**
     * Pairs each value with the header at the same index. A row with more values than headers
     * throws, and headers beyond the row's values are left out.
     */
    public JSONObject convertToJSONObject(String[] headers, String[] values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i++) {
            object.put(headers[i], values[i]);
        }
        return object;
    }

    /**
     * needToProcess runs outside the try, so anything it throws leaves this method with the row
     * unchanged. Otherwise the row is always marked processed, even on error, so the handler's
     * query does not select it again.
     */
    public void processFile(Row row) {
        String fileName = row.getString("FILE_NAME");
        Long endUsnNO = row.getLong("END_USN_NO");
        JSONObject checkResult = needToProcess(endUsnNO, fileName);
        String status;
        boolean isErrorOccurred = false;
        try {
            if (checkResult.getBoolean(IS_NEED_TO_PARSE)) {
                String filePath = prefixLocation + File.separator + fileName;
                logger.log(Level.INFO, "Going to update file: " + filePath);
                JSONObject result = loadDataFromCSV(new File(filePath));
                status = result.getString(MESSAGE);
                if (!result.getBoolean(IS_SUCCESS)) {
                    isErrorOccurred = true;
                }
                logger.log(Level.INFO, "File process finished: " + filePath);
            } else {
                status = checkResult.getString(MESSAGE);
            }
        } catch (Exception ex) {
            isErrorOccurred = true;
            status = "Exception occurred while processing file, Exception: " + ex;
        }
        row.set("STATUS", status);
        row.set("IS_PROCESSED", true);
        row.set("IS_ERROR_OCCURRED", isErrorOccurred);
    }

    /**
     * A file is read only when its END_USN_NO is strictly greater than the last stored USN_NO. For
     * example, with 500 stored, a file ending at 500 is skipped with a message, while one ending
     * at 501 is read. MESSAGE is set only on the skip path.
     */
    public JSONObject needToProcess(Long endUsnNo, String fileName) {
        JSONObject result = new JSONObject();
        boolean isNeedToParse = false;
        if (creatorReportActionDetails.getLastUsnNo() < endUsnNo) {
            isNeedToParse = true;
        } else {
            logger.log(Level.SEVERE, prefixLoggerString + ", File : " + prefixLocation + File.separator + fileName + " is not processed due to USN_NO in file name is less than updated usn No in DB." + " DB latest USN_NO:" + creatorReportActionDetails.getLastUsnNo());
            result.put(MESSAGE, ("USN_NO in file name is less than updated usn No in DB." + " DB latest USN_NO:" + creatorReportActionDetails.getLastUsnNo()));
        }
        result.put(IS_NEED_TO_PARSE, isNeedToParse);
        return result;
    }

    public String getPrefixLocation() {
        return prefixLocation;
    }

    public CreatorDataProcessor getCreatorDataProcessor() {
        return creatorDataProcessor;
    }

    public CreatorReportActionDetails getCreatorReportActionDetails() {
        return creatorReportActionDetails;
    }

    public String getPrefixLoggerString() {
        return prefixLoggerString;
    }
}
