/*
 * Takes the record batches the gateways send and writes each one to a raw file before any
 * processing. A single background thread then stores it. The worker reads the file and turns its
 * records into rows of the gateway's audit table, creating that table from a template when it is
 * missing. It then widens the time span recorded for the table in DspMetaTable. A stored batch's
 * file moves to the processed folder; a batch whose processing throws is logged and its file moved
 * to the error folder.
 */
package com.me.dsp.casb.op.component.eventcollection;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.fap.common.server.TemplateTableHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the records the gateways send. Each batch is first kept in Tmp/casb_temp/raw, then its
 * records become rows of the gateway's audit table (DspWgAuditData_SOURCEID, made from the
 * template table DspWgAuditData): the fields whose names are columns, with SOURCE_ID, LOG_TYPE and
 * TIME_GENERATED (the record's, else the time it arrived, in milliseconds). The table is listed in
 * DspMetaTable with the span of its data (seconds). Stored batches move to processed, failed ones
 * to errDumpProcessed.
 */
public class CasbDataCollector {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * One daemon thread handles batches one at a time in submission order, so this class never
     * writes to an audit table or its DspMetaTable row from two threads at once; as a daemon it
     * does not keep the JVM running.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CasbDataCollector");
        thread.setDaemon(true);
        return thread;
    });

    /** Keeps the batch (LOG_TYPE, locationData with serverid, Report_Data records) and stores it in the background. */
    public static void addToQueue(Map<String, Object> data) {
        // The batch is on disk before it is queued; when writing fails, null comes back and the
        // batch is not processed.
        final String file = CasbDumpToFile.write(CasbPath.rawData, data);
        if (file != null) {
            // Returns at once; storing happens later on the worker thread.
            WORKER.submit(() -> process(new File(file)));
        }
    }

    static void process(File raw) {
        try {
            // A file that is not valid JSON, or lacks locationData.serverid or Report_Data, throws
            // and sends the file to the error folder.
            JSONObject batch = new JSONObject(new String(Files.readAllBytes(raw.toPath()), StandardCharsets.UTF_8));
            Long sourceId = batch.getJSONObject("locationData").getLong("serverid");
            // LOG_TYPE defaults to casbraw. The file's modification time serves as the arrival
            // time for records without TIME_GENERATED.
            store(sourceId, batch.optString("LOG_TYPE", "casbraw"), batch.getJSONArray("Report_Data"), raw.lastModified());
            move(raw, CasbPath.processedData);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb_Op - gateway data in " + raw.getName() + " not stored", ex);
            move(raw, CasbPath.errDumpProcessedData);
        }
    }

    static void store(Long sourceId, String logType, JSONArray records, long received) throws Exception {
        // There is one audit table per gateway, named from the prefix and the source id.
        String table = WebGateway.REPOSITORY_PREFIX + "_" + sourceId;
        // The table is created from the template only when it is not yet defined; if creation
        // fails, the whole batch is aborted.
        if (MetaDataUtil.getTableDefinitionByName(table) == null
                && !TemplateTableHandler.createTemplateTable(WebGateway.REPOSITORY_PREFIX, table, new WritableDataObject(), sourceId)) {
            throw new Exception("Audit table " + table + " not created");
        }
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
        DataObject rows = new WritableDataObject();
        // These sentinels let the first record set both ends of the span.
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            Row row = new Row(definition.getTableName());
            for (String key : record.keySet()) {
                // Keys are matched to columns by upper-casing, so alias fills ALIAS; keys with no
                // such column and null values are dropped.
                String column = key.toUpperCase(Locale.ENGLISH);
                if (definition.hasColumn(column) && !record.isNull(key)) {
                    // Every copied field is stored in its string form.
                    row.set(column, record.get(key).toString());
                }
            }
            // These three are set after the copied fields, so they overwrite any record fields of
            // the same name.
            long time = record.has("TIME_GENERATED") ? record.getLong("TIME_GENERATED") : received;
            row.set("TIME_GENERATED", time);
            row.set("SOURCE_ID", sourceId);
            row.set("LOG_TYPE", logType);
            rows.addRow(row);
            first = Math.min(first, time);
            last = Math.max(last, time);
        }
        // An empty Report_Data adds no rows and leaves DspMetaTable unchanged.
        if (rows.isEmpty()) {
            return;
        }
        Persistence persistence = DBUtils.getPersistence();
        persistence.add(rows);
        DataObject meta = persistence.get("DspMetaTable", new Criteria(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"), table, QueryConstants.EQUAL));
        Row metaRow = meta.getRow("DspMetaTable");
        if (metaRow == null) {
            metaRow = new Row("DspMetaTable");
            metaRow.set("TABLE_NAME", table);
            metaRow.set("LOOKUP_TABLENAME", table);
            // The span is kept in whole seconds: integer division turns 5999 ms into 5.
            metaRow.set("START_TIME", first / 1000L);
            metaRow.set("END_TIME", last / 1000L);
            metaRow.set("ACTIVE_TABLE", Boolean.TRUE);
            meta.addRow(metaRow);
            persistence.add(meta);
        } else {
            // An existing entry can only widen: it keeps the earlier START_TIME and the later
            // END_TIME.
            metaRow.set("START_TIME", Math.min((Long) metaRow.get("START_TIME"), first / 1000L));
            metaRow.set("END_TIME", Math.max((Long) metaRow.get("END_TIME"), last / 1000L));
            meta.updateRow(metaRow);
            persistence.update(meta);
        }
    }

    private static void move(File file, String folder) {
        try {
            new File(folder).mkdirs();
            // Replaces any file of the same name in the target folder; a failed move is only
            // logged.
            Files.move(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb_Op - " + file.getName() + " not moved", ex);
        }
    }
}
