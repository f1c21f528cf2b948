/*
 * Turns one batch of file-analysis report events into table rows, stores them, and then runs a
 * completion callable. runTask calls processData. processData reads "locationData", "Report_Data"
 * and "Meta_Data" from the shared dataMap, resolves the server and its collector's table, and
 * builds one Row per event whose columns are filled by the event-variable processors. It also
 * builds alert rows for incident events. processRows routes the rows by storage type: PGSQL goes
 * to an AuditProcessTask built on the same dataMap, and anything else goes to processRowsForDE.
 * processRowsForDE either buffers the rows in the collector's file writer or, for status 3, forces
 * out a file and notifies DumpFileToDE.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.dumptode.DumpFileToDE;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.DataCollector;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.objects.server.UpdateFileAnalysisServerEventTime;
import com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection.AuditEventCollector;
import com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection.AuditProcessTask;
import com.calvodex.dsp.framework.component.datatable.StorageType;
import com.calvodex.dsp.framework.component.eventvariables.EventVariablesProcessorManager;
import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.framework.component.incidents.response.DspIncidentResponseManager;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisProcessTask extends FaRunnableWrapper
{

    private boolean shutDown = false;
    /**
     * Supplies the file writer that buffers or force-writes rows on the non-PGSQL path.
     */
    protected AnalysisEventCollector auditEventCollector;
    /**
     * Hides the base class logger, so this class logs to FileAnalysisLogger while the inherited
     * timing message still goes to FaDebugLogger.
     */
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
    /**
     * Holds the batch: "locationData" is a map with serverid and servername, "Report_Data" is a
     * JSON array of events, and "Meta_Data" is a JSON object. The PGSQL path also hands this whole
     * map to AuditProcessTask.
     */
    HashMap dataMap = null;
    /**
     * Called once per run, after processing, whatever the outcome of processData.
     */
    Callable callable = null;

    public AnalysisProcessTask(HashMap object, AnalysisEventCollector eventCollector, Callable callable1)
    {
        super("AnalysisProcessTask");
        dataMap = object;
        callable = callable1;
        auditEventCollector = eventCollector;
    }

    @Override
    public void runTask()
    {
        try
        {
            // processData catches and logs its own exceptions, so this catch is only a second
            // guard.
            this.processData();
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }

        // This is a separate try so the callable still runs when processing failed, and a failure
        // in the callable is logged on its own.
        try
        {
            this.callable.call();
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while executing the callable.", e);
        }
    }

    /**
     * Forwards each element of "Report_Data" unchanged and in array order as one LogForwarderAPI
     * message. A missing array makes length() throw, and that exception reaches the caller.
     */
    private void processDataForSIEM(HashMap dataMap) throws Exception
    {

        JSONArray jsonArray = (JSONArray) dataMap.get("Report_Data");
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject temp = jsonArray.getJSONObject(i);
            LogForwarderAPI.getInstance().sendMessage(temp);
        }
    }

    /**
     * Reads the batch, builds and stores the rows, and logs every failure instead of rethrowing
     * it. An early return or an exception leaves nothing stored, and runTask still calls the
     * callable.
     */
    private void processData() throws Exception
    {
        JSONObject metaData = null;
        try
        {
            ArrayList<Row> processedList = new ArrayList<Row>();
            ArrayList<Row> processedAlertsList = new ArrayList<Row>();
            HashMap<?, ?> locationDataMap = (HashMap) dataMap.get("locationData");
            JSONArray jsonArray = (JSONArray) dataMap.get("Report_Data");
            ArrayList reportIdList = new ArrayList();
            // The agent id comes from locationData serverid unless Meta_Data has SERVER_ID: with
            // serverid 7 and SERVER_ID 12, the lookup uses 12.
            Long agentId = (Long) locationDataMap.get("serverid");
            metaData = (JSONObject) dataMap.get("Meta_Data");
            if (metaData.length() > 0 && metaData.has("SERVER_ID"))
            {
                agentId = metaData.getLong("SERVER_ID");
            }
            int reportDataLength = jsonArray.length();
            // CollectorId is required, because getLong throws when it is missing and the outer
            // catch then drops the whole batch.
            Long collectorId = Long.valueOf(metaData.getLong("CollectorId"));
            FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisServerObjectFromAgentId(agentId);
            // An agent id with no known server ends processing silently, without any rows or a
            // collector update.
            if (cObj == null)
            {
                return;
            }
            Long serverId = cObj.getServerID();
            String tableName = null;
            // The collector is chosen from the metadata and server. Its table name shapes every
            // row, and its storage type picks the storage path.
            DataCollector dataCollector = CollectorManager.getInstance().getCollector(metaData, serverId);

            tableName = dataCollector.getTableName();

            if (tableName == null)
            {
                logger.log(Level.INFO, "No table found for serverid : " + serverId);
                return;
            }
            // Each event has its own try, so a bad event is logged with its JSON and skipped while
            // the rest of the batch continues.
            for (int i = 0; i < reportDataLength; i++)
            {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                try
                {
                    // servername is lowercased for each event. If it is null, every event fails
                    // here, but updateCollector still runs with an empty list.
                    String serverName = (String) locationDataMap.get("servername");
                    serverName = serverName.toLowerCase();
                    Long sourceID = cObj.getDomainID();

                    Row dataRow = new Row(tableName);
                    dataRow.set("SERVER_ID", serverId);
                    dataRow.set("SOURCE_ID", sourceID);
                    dataRow.set("SERVERNAME", serverName);
                    // Each table column is offered to the event-variable processors with the event
                    // and metadata, after the three fixed columns above are set.
                    ArrayList<String> columnList = (ArrayList) dataRow.getColumns();
                    for (String columnName : columnList)
                    {
                        EventVariablesProcessorManager.processEventVariables(dataRow, columnName, jsonObject, metaData);
                    }
                    // The data row is added before incident handling, so a failure in alerts or
                    // responses does not drop it.
                    processedList.add(dataRow);
                    // An event with IsDelete true produces neither alert rows nor incident
                    // responses.
                    boolean processIncidents = true;
                    if (jsonObject.has("IsDelete") && jsonObject.getBoolean("IsDelete"))
                    {
                        processIncidents = false;
                    }
                    if (processIncidents)
                    {
                        processIncidentList(jsonObject, dataRow, processedAlertsList);
                        if (jsonObject.has("IncidentResults"))
                        {
                            // Responses run for every id in IncidentResults, whether or not
                            // IsIncident is set.
                            ArrayList<Long> incidentsList = ServerUtil.getInstance().jsonArrayToLongArrayList(jsonObject.getJSONArray("IncidentResults"));
                            for (Long incident : incidentsList)
                            {
                                DspIncidentResponseManager.getInstance().runResponsesForIncident(incident, dataRow, 2L, cObj.getDomainID());
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    logger.log(Level.SEVERE, "Exception -> {0}", ex);
                    logger.log(Level.SEVERE, "Exception Event Data -> " + jsonObject);
                }
            }
            // The collector update and the event-time stamp with the current millis happen before
            // the rows are stored, even if every event failed.
            CollectorManager.getInstance().updateCollector(processedList, metaData, serverId);
            UpdateFileAnalysisServerEventTime.getInstance().updateEventTime(serverId.toString(), new Long(System.currentTimeMillis()));
            this.processRows(processedList, metaData, dataCollector.getStorageType());
            // Alert rows always go to DATAENGINE, whatever the collector's storage type, and only
            // when at least one was built.
            if (!processedAlertsList.isEmpty())
            {
                this.processRows(processedAlertsList, metaData, StorageType.DATAENGINE);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
            logger.log(Level.SEVERE, "Exception Event Data -> " + metaData);
        }
    }
    
    public void shutDown()
    {
        shutDown = true;
    }
    
    /**
     * Returns the file name the storage path produced. It returns null when no file was written or
     * when an exception occurred, and the exception is logged, not thrown.
     */
    public String processRows(ArrayList<Row> processList, JSONObject metaData, StorageType storageType)
    {
        String fileName = null;
        try
        {
            if (storageType.equals(StorageType.PGSQL))
            {
                // Each PGSQL call builds a fresh AuditProcessTask on this batch's dataMap and lets
                // it store the rows.
                AuditProcessTask auditProcessTask = new AuditProcessTask(this.dataMap, AuditEventCollector.getInstance());
                fileName = auditProcessTask.processRows(processList, metaData);
                logger.log(Level.INFO, " the File WriterObject is   ProcessedRows ");
            }
            else
            {
                fileName = this.processRowsForDE(processList, metaData);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }
        return fileName;
    }
    
    public String processRowsForDE(ArrayList<Row> processList, JSONObject metaData)
    {
        String fileName = null;
        try
        {
            // Both status and ReportGenerationID are required. If either is missing, the rows are
            // not stored and null is returned.
            int status = metaData.getInt("status");
            Long reportGenerationId = metaData.getLong("ReportGenerationID");
            // For status 3 (logged as the end packet), the worker thread sleeps 30 s before
            // finishing the report. For any other status, the rows are only buffered and null is
            // returned.
            if ((long) status == 3)
            {
                logger.log(Level.INFO, "End packet arrived for for - " + reportGenerationId + ". Waiting 30s.");
                Thread.sleep(30000L);
                Long count = metaData.getLong("data_count");
                logger.log(Level.INFO, "OndemandReport_Count:{0} for report gen ID:{1}", new Object[]
                        {
                            count, reportGenerationId
                        });
                // If data_count is non-zero, these rows go to forcedProcess. A returned file name
                // is registered with DumpFileToDE under the report id, and a null name marks the
                // report completed. If the count is zero, DumpFileToDE.callBack runs and
                // processList is not written.
                if (count != 0)
                {
                    fileName = this.auditEventCollector.getFileWriterObject().forcedProcess(processList);

                    if (fileName != null)
                    {
                        logger.log(Level.INFO, "adding file to callback list " + fileName);
                        DumpFileToDE.getInstance().addtoFileListMap(fileName, reportGenerationId);
                    }
                    else
                    {
                        logger.log(Level.INFO, "reportCompleted for report gen ID:" + reportGenerationId);
                        DumpFileToDE.getInstance().reportCompleted(reportGenerationId);
                    }
                }
                else
                {
                    logger.log(Level.INFO, "DumpFileToDE callBack for report gen ID:" + reportGenerationId);
                    DumpFileToDE.getInstance().callBack(reportGenerationId);
                }
            }
            else
            {
                this.auditEventCollector.getFileWriterObject().addRows(processList);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }
        return fileName;
    }

    /**
     * synchronized is required because Object.wait needs this object's monitor. It waits up to t
     * ms or until notified, where t = 0 waits until notified, and an interruption is logged and
     * swallowed.
     */
    public synchronized void waitForUpdate(long t)
    {
        try
        {
            super.wait(t);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception -> {0}", e);
        }
    }

    /**
     * Builds alert rows only when IsIncident is true, one per incident id that has a cached name;
     * ids without a name are skipped. DspFANDiskUsageReport takes its drive letter from the event.
     * Tables whose first 20 characters match DspFANMetadataReport copy the drive, path and name
     * from the data row. Any other table yields no alerts. An exception stops the remaining ids of
     * this event, keeps alerts already added, and is only logged.
     */
    private void processIncidentList(JSONObject jsonObject, Row dataRow, ArrayList<Row> processedAlertsList)
    {
        try
        {
            String tableName = dataRow.getTableName();
            if (jsonObject.has("IsIncident"))
            {

                UniqueValueHolder incidentId;
                boolean isIncident = jsonObject.getBoolean("IsIncident");
                if (isIncident)
                {
                    ArrayList<Long> incidentResults = ServerUtil.getInstance().jsonArrayToLongArrayList((JSONArray) jsonObject.get("IncidentResults"));
                    for (Long id : incidentResults)
                    {
                        String incidentName = DspIncidentsHandler.getInstance().getIncidentName(id);
                        if (incidentName == null)
                        {
                            logger.info("Incident profile name missing in cache for incident id - " + id.toString());
                            continue;
                        }
                        if (tableName.equalsIgnoreCase("DspFANDiskUsageReport"))
                        {

                            Row alertRow = new Row("DspFileAnalysisAlerts");
                            incidentId = (UniqueValueHolder) alertRow.get("INCIDENT_ID");
                            alertRow.set("INCIDENT_ID", incidentId);
                            alertRow.set("VIOLATED_PROFILE", DspIncidentsHandler.getInstance().getIncidentName(id));
                            alertRow.set("SERVER_ID", dataRow.get("SERVER_ID"));
                            // DriveLetter and OriginatingTime must be present in the event,
                            // because get throws otherwise and alert building for the event stops.
                            alertRow.set("DRIVE_LETTER", jsonObject.get("DriveLetter").toString());
                            alertRow.set("TIME_GENERATED", jsonObject.get("OriginatingTime").toString());
                            alertRow.set("SOURCE_ID", dataRow.get("SOURCE_ID"));
                            alertRow.set("SERVERNAME", dataRow.get("SERVERNAME"));
                            alertRow.set("REPORT_GENERATION_ID", dataRow.get("REPORT_GENERATION_ID"));
                            processedAlertsList.add(alertRow);

                        }
                        else if (tableName.substring(0, 20).equalsIgnoreCase("DspFANMetadataReport"))
                        {
                            Row alertRow = new Row("DspFileAnalysisAlerts");
                            incidentId = (UniqueValueHolder) alertRow.get("INCIDENT_ID");
                            alertRow.set("INCIDENT_ID", incidentId);
                            alertRow.set("VIOLATED_PROFILE", DspIncidentsHandler.getInstance().getIncidentName(id));
                            alertRow.set("SERVER_ID", dataRow.get("SERVER_ID"));
                            alertRow.set("DRIVE_LETTER", dataRow.get("DRIVE_LETTER"));
                            alertRow.set("TIME_GENERATED", jsonObject.get("OriginatingTime").toString());
                            alertRow.set("LOCAL_PATH", dataRow.get("LOCAL_PATH"));
                            alertRow.set("FILE_FOLDER_NAME", dataRow.get("FILE_FOLDER_NAME"));
                            alertRow.set("SOURCE_ID", dataRow.get("SOURCE_ID"));
                            alertRow.set("SERVERNAME", dataRow.get("SERVERNAME"));
                            alertRow.set("REPORT_GENERATION_ID", dataRow.get("REPORT_GENERATION_ID"));
                            processedAlertsList.add(alertRow);

                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while processing incident -", e);

        }
    }
    
}
