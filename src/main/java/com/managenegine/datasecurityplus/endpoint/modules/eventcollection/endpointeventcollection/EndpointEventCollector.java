/*
 * Turns the event batches that endpoint agents send into database rows, either at once or after a
 * wait on disk. Incoming events reach processEvent, which queues a task on the inherited thread
 * pool. Each task converts the batch with toRows and gives the rows to the base class's file
 * writer. Events kept as files by dumpEventToFile are read back one at a time by the daemon feeder
 * thread, which deletes each file and sends its event through the same processEvent path. The
 * single instance must exist before the feeder can do anything, because the pool is set up in
 * getInstance.
 */
package com.managenegine.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.eventcollection.EventCollector;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
import com.managenegine.datasecurityplus.endpoint.dumptode.EndpointDumpFileToDE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the events that endpoint agents send: Report_Data holds the ProfileType, the events
 * under Data (one object of column values each) and, optionally, the TableName they belong in
 * (DspEndpointAuditReport unless given); Meta_Data may carry the agent's ENDPOINT_ID. Each event
 * becomes a row of its table, written by the endpoint file writer for EndpointDumpFileToDE. Under
 * load, events wait in Tmp/endpoint_event_temp as JSON files.
 */
public class EndpointEventCollector extends EventCollector {

    private static final Logger LOGGER = Logger.getLogger(EndpointEventCollector.class.getName());
    private static final Object LOCK = new Object();
    private static volatile EndpointEventCollector instance;
    /**
     * Daemon thread running feed(); it is made in the constructor and handed to
     * initializeThreadPool together with LOCK.
     */
    private final Thread feeder;

    public static EndpointEventCollector getInstance() {
        if (instance == null) {
            synchronized (EndpointEventCollector.class) {
                if (instance == null) {
                    try {
                        // If the constructor or the pool setup throws, the error is logged and
                        // instance stays null, so this call returns null and the next call tries
                        // again.
                        EndpointEventCollector collector = new EndpointEventCollector();
                        collector.initializeThreadPool("EndpointEvent", LOCK, collector.feeder, THREAD_POOL_SIZE);
                        instance = collector;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ENDPOINT :: event collector not started", ex);
                    }
                }
            }
        }
        return instance;
    }

    private EndpointEventCollector() throws Exception {
        // The temp folder is resolved under the server.home system property; the writer name, the
        // temp prefix and EndpointDumpFileToDE as the dump target go to the base class.
        super(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "endpoint_event_temp", "EndpointFileWriter", "enpTemp",
                EndpointDumpFileToDE.getInstance(), 2000);
        feeder = new Thread("EndpointEventFeeder") {
            @Override
            public void run() {
                feed();
            }
        };
        // As a daemon, the feeder's endless loop does not keep the JVM from exiting.
        feeder.setDaemon(true);
    }

    /** Hands the events waiting in files to the pool as it has room. */
    private void feed() {
        while (true) {
            try {
                // A waiting file is polled only when canExecuteTask allows it, so events stay on
                // disk while the pool has no room.
                String file = canExecuteTask() ? pollDataList() : null;
                if (file == null) {
                    // Nothing to do or no room: wait one second before checking again, so the loop
                    // does not spin.
                    Thread.sleep(1000L);
                    continue;
                }
                File eventFile = new File(file);
                // The file holds one JSON object in UTF-8; toMap turns every nested object into a
                // plain Map.
                HashMap<String, Object> event = new HashMap<String, Object>(new JSONObject(new String(Files.readAllBytes(eventFile.toPath()), StandardCharsets.UTF_8)).toMap());
                // The file is removed once it has been read, so the same event is not polled
                // again; if a later step fails, the event is not read from disk a second time.
                eventFile.delete();
                // Report_Data and Meta_Data are wrapped back into JSONObject because toRows casts
                // both entries to JSONObject.
                event.put("Report_Data", new JSONObject((java.util.Map<?, ?>) event.get("Report_Data")));
                event.put("Meta_Data", new JSONObject((java.util.Map<?, ?>) event.get("Meta_Data")));
                processEvent(event);
            } catch (InterruptedException e) {
                return;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ENDPOINT :: waiting event not read", ex);
            }
        }
    }

    @Override
    public String dumpEventToFile(HashMap event) {
        try {
            // The name joins the wall-clock milliseconds with System.nanoTime, so two events
            // written in the same millisecond still get different names.
            File file = new File(tmpFolder, System.currentTimeMillis() + "size" + System.nanoTime() + "temp.txt");
            JSONObject json = new JSONObject();
            json.put("Report_Data", event.get("Report_Data"));
            json.put("Meta_Data", event.get("Meta_Data"));
            json.put("ProfileType", event.get("ProfileType"));
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return file.getAbsolutePath();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: event not kept", ex);
            // A null path means the event was not kept; the failure is only logged here.
            return null;
        }
    }

    @Override
    public void processEvent(final HashMap data) {
        executeTask(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; if toRows fails, the writer gets the rows built before
                // the failure, or none.
                getFileWriterObject().addRows(toRows(data));
            }
        });
    }

    /** The event's rows: the columns of its table that the event has, with ENDPOINT_ID and PROFILE_TYPE. */
    static ArrayList<Row> toRows(HashMap<?, ?> data) {
        ArrayList<Row> rows = new ArrayList<Row>();
        try {
            JSONObject report = (JSONObject) data.get("Report_Data");
            JSONObject meta = (JSONObject) data.get("Meta_Data");
            // An event names its table through TableName; when that key is missing, the rows go to
            // the table named by AUDIT_REPOSITORY_PREFIX.
            String table = report.optString("TableName", EndpointConstants.AUDIT_REPOSITORY_PREFIX);
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
            // Events for a table without metadata produce no rows at all instead of failing later
            // on unknown columns.
            if (definition == null) {
                LOGGER.log(Level.WARNING, "ENDPOINT :: events for unknown table {0} dropped", table);
                return rows;
            }
            JSONArray events = report.optJSONArray("Data");
            // A missing Data array gives an empty row list.
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                Row row = new Row(definition.getTableName());
                for (String key : event.keySet()) {
                    // Keys are matched in upper case with Locale.ENGLISH, so the mapping does not
                    // change with the server's default locale; for example the key file_name fills
                    // the column FILE_NAME.
                    String column = key.toUpperCase(Locale.ENGLISH);
                    // Keys with no matching column, and keys whose value is JSON null, are
                    // skipped; every other value is stored as its string form.
                    if (definition.hasColumn(column) && !event.isNull(key)) {
                        row.set(column, event.get(key).toString());
                    }
                }
                // Set after the event's own columns, so the agent's ENDPOINT_ID from Meta_Data
                // replaces any ENDPOINT_ID the event carried.
                if (definition.hasColumn("ENDPOINT_ID") && meta != null && meta.has("ENDPOINT_ID")) {
                    row.set("ENDPOINT_ID", meta.getLong("ENDPOINT_ID"));
                }
                // ProfileType is read from Report_Data, not from the top-level event entry, and
                // likewise replaces any PROFILE_TYPE in the event.
                if (definition.hasColumn("PROFILE_TYPE") && report.has("ProfileType")) {
                    row.set("PROFILE_TYPE", report.get("ProfileType").toString());
                }
                rows.add(row);
            }
        } catch (Exception ex) {
            // A failure partway through a batch keeps the rows already built; they are still
            // returned below.
            LOGGER.log(Level.SEVERE, "ENDPOINT :: event not read", ex);
        }
        return rows;
    }
}
