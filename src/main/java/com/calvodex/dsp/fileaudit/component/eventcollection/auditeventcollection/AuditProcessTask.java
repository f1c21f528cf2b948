/*
 * Turns one batch of audit events into database rows for the file server that sent them.
 * processData builds a Row per event in the table chosen by the event's profile type, updates the
 * server's last event time, collects alert rows and forwards matching rows to the SIEM log
 * forwarder. processRows then either buffers the rows in the collector's file writer or, for
 * report generation requests, writes them to a file at once and ties that file to a DumpFileToDB
 * callback. Alert rows go to AlertNotificationManager after all events are handled.
 */
package com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.dsp.fileaudit.component.alert.AlertNotificationManager;
import com.calvodex.dsp.fileaudit.component.dumptodb.DumpFileToDB;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.eventvariables.EventVariablesProcessorManager;
import com.calvodex.dsp.framework.component.siem.SIEMManager;
import com.calvodex.fap.auditing.server.util.UpdateServerEventTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditProcessTask implements Runnable {

    private boolean shutDown = false;
    /**
     * Supplies the file writer that receives the built rows.
     */
    protected AuditEventCollector auditEventCollector;
    protected Logger logger = Logger.getLogger(AuditProcessTask.class.getName());
    /**
     * Event batch with the keys locationData, Report_Data and Meta_Data, read by processData.
     */
    HashMap dataMap = null;

    /**
     * Constructor
     *
     * @param dataMap
     * @param audit_EventCollector
     */
    public AuditProcessTask(HashMap dataMap, AuditEventCollector audit_EventCollector) {
        this.dataMap = dataMap;
        this.auditEventCollector = audit_EventCollector;
    }

    @Override
    public void run() {
        try {
            // A failure outside the per-event handling, such as a missing key in the batch map,
            // drops the whole batch after printing the error.
            processData(dataMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processData(HashMap dataMap) throws Exception {
        ArrayList<Row> processedList = new ArrayList();
        HashMap locationDataMap = (HashMap) dataMap.get("locationData");
        JSONArray jsonArray = (JSONArray) dataMap.get("Report_Data");
        ArrayList<HashMap> mailAlertList = new ArrayList<>();
        Long serverId = (Long) locationDataMap.get("serverid");
        JSONObject metaData = (JSONObject) dataMap.get("Meta_Data");
        // A SERVER_ID in the metadata overrides the serverid from locationData. The server object
        // is looked up once and shared by every event in the batch.
        if (metaData.length() > 0 && metaData.has("SERVER_ID")) {
            serverId = metaData.getLong("SERVER_ID");
        }
        int reportDataLength = jsonArray.length();
        Long profileType = null;
        AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverId);
        for (int i = 0; i < reportDataLength; i++) {
            AuditServerObject selectedComputerObject = auditServerObj;
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            try {
                String serverName = (String) locationDataMap.get("servername");
                // The lower-cased name from locationData is used only in the log line for an
                // unconfigured server; otherwise the configured server name is written.
                serverName = serverName.toLowerCase();
                profileType = jsonObject.getLong("ProfileType");
                String tableName = null;
                Long sourceID = null;
                if (selectedComputerObject != null) {
                    serverName = selectedComputerObject.getAuditServerName();
                    sourceID = selectedComputerObject.getSourceID();
                    // The profile type picks the report table. Null means this server has no table
                    // for it, so the event is only logged.
                    tableName = selectedComputerObject.getReportTableName(profileType);
                    if (tableName != null) {
                        Row dataRow = new Row(tableName);

                        // The three identifying columns are set first. Then every column of the
                        // table is passed, with the event and metadata, to the event variable
                        // processors.
                        dataRow.set("SERVER_ID", selectedComputerObject.getAuditServerID());
                        dataRow.set("SOURCE_ID", sourceID);
                        dataRow.set("SERVERNAME", serverName);
                        ArrayList<String> columnList = (ArrayList<String>) dataRow.getColumns();
                        for (String columnName : columnList) {
                            EventVariablesProcessorManager.processEventVariables(dataRow, columnName, jsonObject, metaData);
                        }
                        // The server's event time comes from the event's OriginatingTime, or from
                        // the current time in milliseconds when the event has none.
                        if (jsonObject.has("OriginatingTime")) {
                            UpdateServerEventTime.getInstance().updateEventTime(selectedComputerObject.getAuditServerID().toString(), jsonObject.getLong("OriginatingTime"));
                        } else {
                            UpdateServerEventTime.getInstance().updateEventTime(selectedComputerObject.getAuditServerID().toString(), new Long(System.currentTimeMillis()));
                        }
                        // Rows for incident report tables are not written, but they still go
                        // through the alert check below.
                        if (!tableName.contains("DSP_INCIDENT_REPORTS")) {
                            processedList.add(dataRow);
                        }
                        // Only profile type 2 events flagged AlertDisplay become mail alerts, each
                        // carrying the row and the ProfileID.
                        if (jsonObject.has("ProfileType") && jsonObject.getInt("ProfileType") == 2) {
                            if (jsonObject.has("AlertDisplay") && jsonObject.getBoolean("AlertDisplay")) {
                                HashMap<String, Object> mailMap = new HashMap<>();
                                mailMap.put("ALERT_ROW", dataRow);
                                mailMap.put("PROFILE_ID", jsonObject.getLong("ProfileID"));
                                mailAlertList.add(mailMap);
                            }
                        }
                        if (SIEMManager.getInstance().hasSEIMConfiguration() && tableName.contains("FapAuditReport")) {
                            processDataForSIEM(dataRow);
                        }
                    } else {
                        logger.log(Level.INFO, "No table found for serverid : " + selectedComputerObject.getAuditServerID() + "serverName : " + selectedComputerObject.getAuditServerName());
                    }
                } else {
                    logger.log(Level.INFO, "Not configured file server : " + serverName);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception -> {0}", ex);
                logger.log(Level.SEVERE, "Exception Event Data -> " + jsonObject);
            }
        }
        // Rows and alerts are handed over once per batch, even when the lists are empty.
        processRows(processedList, metaData);
        AlertNotificationManager.getInstance().addAlertRow(mailAlertList);
    }

    private void processDataForSIEM(Row dataRow) throws Exception {
        // Copies the configured SIEM columns from the row into a JSON object. When TIME_GENERATED
        // is present it is multiplied by 1000 and sent as the message time, so 5 becomes 5000;
        // otherwise the message is sent without a time.
        ArrayList<String> columnNames = SIEMManager.getInstance().getColumnNames();
        Long time=null;
        JSONObject eventObj = new JSONObject();
        for (String name : columnNames) {
            eventObj.put(name, dataRow.get(name));
        }
         if (eventObj.has("TIME_GENERATED")) {
            time = eventObj.getLong("TIME_GENERATED");
        }
        if (eventObj != null && time != null) {
            time=time*1000;
            LogForwarderAPI.getInstance().sendMessage(eventObj,time);
        }
        else if(time==null){
            LogForwarderAPI.getInstance().sendMessage(eventObj);
        }
    }

    public void shutDown() {
        shutDown = true;
    }

    /**
     * A ReportGenerationID in the metadata routes the rows through the forced path. Otherwise they
     * are buffered in the collector's file writer and null is returned.
     */
    public String processRows(ArrayList<Row> processList, JSONObject metaData) {
        String fileName = null;
        if (metaData.has("ReportGenerationID")) {
            fileName = forcedProcessRowsForDB(processList, metaData);
        } else {
            auditEventCollector.getFileWriterObject().addRows(processList);
        }
        return fileName;
    }

    public String forcedProcessRowsForDB(ArrayList<Row> processList, JSONObject metaData) {
        String fileName = null;
        try {
            // Status 3 with a nonzero data_count writes the rows to a file at once and registers
            // it with DumpFileToDB under the report id, so the callback follows its load. If no
            // file comes back, the report is marked completed. A data_count of 0 calls back right
            // away, and any other status buffers the rows as usual. A missing status, id or count
            // key throws, is printed, and null is returned.
            int status = metaData.getInt("status");
            Long reportGenerationId = metaData.getLong("ReportGenerationID");
            if (status == 3) {
                Long count = metaData.getLong("data_count");
                if (count != 0) {
                    fileName = auditEventCollector.getFileWriterObject().forcedProcess(processList);
                    if (fileName != null) {
                        logger.log(Level.INFO, "adding file to callback list " + fileName);
                        DumpFileToDB.getInstance().addtoFileListMap(fileName, reportGenerationId);
                    } else {
                        DumpFileToDB.getInstance().reportCompleted(reportGenerationId);
                    }
                } else {
                    DumpFileToDB.getInstance().callBack(reportGenerationId);
                }
            } else {
                auditEventCollector.getFileWriterObject().addRows(processList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Blocks on this task's monitor for up to t milliseconds, where 0 waits until notified, and
     * returns early on notify. An interrupt is printed and swallowed.
     */
    public synchronized void waitForUpdate(long t) {
        try {
            super.wait(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
