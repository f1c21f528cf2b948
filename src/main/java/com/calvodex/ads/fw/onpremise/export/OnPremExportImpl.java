/*
 * Implements the export adapter for on-premise servers. It stores each export in two database
 * tables through the Persistence from DBHandler and mirrors part of each export in the in-memory
 * ExportHistory. addToHistory must come first: it creates the history row whose generated
 * EXPORT_ID every other method uses as its key. It also registers the ExportStatusUpdater that
 * setExportParams and updateExportedEntries later fill in. Exports run either on the caller's
 * thread or queued on one shared background thread, and lookups of an unknown id throw
 * IllegalArgumentException.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports kept in ADSExportHistory (one row an export: user, name, type, status and progress)
 * and ADSExportParams (its parameters, one KEY and VALUE text a row). The output file is the
 * FILE_NAME parameter the export run records.
 */
public class OnPremExportImpl implements ExportAdapter {

    private static final Logger LOGGER = Logger.getLogger(OnPremExportImpl.class.getName());

    private static final String HISTORY = "ADSExportHistory";
    private static final String PARAMS = "ADSExportParams";

    /**
     * A single worker runs queued exports one at a time in submission order. It is a daemon
     * thread, so pending exports do not keep the JVM alive at shutdown.
     */
    private static final ExecutorService EXPORTS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ADSExport");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public long addToHistory(Long userId, JSONObject exportDetails) throws Exception {
        Row row = new Row(HISTORY);
        row.set("USER_ID", userId);
        row.set("EXPORT_NAME", exportDetails.optString("EXPORT_NAME", null));
        // The type comes from EXPORT_TYPE, else from TYPE, else it is null.
        row.set("EXPORT_TYPE", exportDetails.optString("EXPORT_TYPE", exportDetails.optString("TYPE", null)));
        row.set("STATUS", "STARTED");
        row.set("TOTAL_ENTRIES", 0L);
        row.set("EXPORTED_ENTRIES", 0L);
        row.set("CREATED_TIME", System.currentTimeMillis());
        DataObject dataObject = persistence().constructDataObject();
        dataObject.addRow(row);
        // The returned DataObject holds the stored row, including the EXPORT_ID the database
        // generated.
        Long exportId = (Long) persistence().add(dataObject).getFirstValue(HISTORY, "EXPORT_ID");
        ExportStatusUpdater status = new ExportStatusUpdater();
        // The fields are set directly because ExportStatusUpdater has no setters for them and this
        // class is in the same package.
        status.exportId = exportId;
        status.userId = userId;
        status.exportName = (String) row.get("EXPORT_NAME");
        status.type = (String) row.get("EXPORT_TYPE");
        ExportHistory.getInstance().add(status);
        return exportId;
    }

    /**
     * Replaces the stored parameters of the export.
     */
    @Override
    public void setExportParams(long exportId, JSONObject exportParams) throws Exception {
        // The old rows are deleted first so that a key left out of the new parameters does not
        // linger. Every value is stored as text, with JSON objects and arrays in their JSON form.
        persistence().delete(byExport(PARAMS, exportId));
        DataObject dataObject = persistence().constructDataObject();
        for (String key : exportParams.keySet()) {
            Row row = new Row(PARAMS);
            row.set("EXPORT_ID", exportId);
            row.set("KEY", key);
            row.set("VALUE", String.valueOf(exportParams.get(key)));
            dataObject.addRow(row);
        }
        persistence().add(dataObject);
        ExportStatusUpdater status = ExportHistory.getInstance().get(exportId);
        // The in-memory status learns the output file only when FILE_NAME is among the parameters
        // and the export was registered during this run.
        if (status != null && exportParams.has("FILE_NAME")) {
            status.filePath = exportParams.getString("FILE_NAME");
        }
    }

    /**
     * The stored parameters: numbers and booleans, objects and arrays as they were put.
     */
    @Override
    public JSONObject getExportParams(Long exportId) throws Exception {
        JSONObject exportParams = new JSONObject();
        Iterator<?> rows = persistence().get(PARAMS, byExport(PARAMS, exportId)).getRows(PARAMS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String value = (String) row.get("VALUE");
            Object parsed;
            // The text is turned back into types: {...} becomes a JSONObject and [...] a
            // JSONArray. Other text goes through stringToValue, so 42 gives a number, true gives a
            // Boolean and abc stays a string.
            if (value.startsWith("{")) {
                parsed = new JSONObject(value);
            } else if (value.startsWith("[")) {
                parsed = new JSONArray(value);
            } else {
                parsed = JSONObject.stringToValue(value);
            }
            exportParams.put((String) row.get("KEY"), parsed);
        }
        return exportParams;
    }

    @Override
    public void scheduleExport(Long userId, long exportId, boolean isAsync) throws Exception {
        // A synchronous export runs on the caller's thread, and its exceptions reach the caller.
        if (!isAsync) {
            ExportManager.export(exportId);
            return;
        }
        // The export runs as the user who asked for it.
        Credential credential = AuthUtil.getUserCredential();
        // The credential is read on the calling thread because the worker thread has none of its
        // own. It is cleared in finally so the next queued export does not run as this user.
        // Failures of queued exports are only logged.
        EXPORTS.execute(() -> {
            AuthUtil.setUserCredential(credential);
            try {
                ExportManager.export(exportId);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Export " + exportId + " of user " + userId + " failed", e);
            } finally {
                AuthUtil.setUserCredential(null);
            }
        });
    }

    @Override
    public JSONObject getHistory(Long exportId) throws Exception {
        Row row = getHistoryRow(exportId);
        JSONObject history = new JSONObject();
        // Every column of the row is copied under its own name; an unknown id throws from
        // getHistoryRow.
        for (String column : row.getColumns()) {
            history.put(column, row.get(column));
        }
        return history;
    }

    /**
     * Null while the export has written no file.
     */
    @Override
    public String getFileName(Long exportId, boolean isFullPath) throws Exception {
        // Finds this export's FILE_NAME parameter row. With isFullPath, a relative stored path is
        // resolved against the working directory; otherwise only the last name part is returned.
        Row row = persistence().get(PARAMS, byExport(PARAMS, exportId).and(new Criteria(Column.getColumn(PARAMS, "KEY"), "FILE_NAME", QueryConstants.EQUAL))).getRow(PARAMS);
        if (row == null) {
            return null;
        }
        File file = new File((String) row.get("VALUE"));
        return isFullPath ? file.getAbsolutePath() : file.getName();
    }

    @Override
    public void updateExportStatus(Long exportId, String status) throws Exception {
        updateHistory(exportId, "STATUS", status);
    }

    @Override
    public void updateTotalEntries(Long exportId, long totalEntries) throws Exception {
        // Only the database row changes here; the in-memory status keeps its own totalEntries.
        updateHistory(exportId, "TOTAL_ENTRIES", totalEntries);
    }

    @Override
    public void updateExportedEntries(Long exportId, long exportedEntries) throws Exception {
        updateHistory(exportId, "EXPORTED_ENTRIES", exportedEntries);
        // The in-memory progress follows the stored count, so the export history can show it
        // without a query.
        ExportStatusUpdater status = ExportHistory.getInstance().get(exportId);
        if (status != null) {
            status.exportedEntries = exportedEntries;
        }
    }

    @Override
    public long getCompletedCount(Long exportId) throws Exception {
        Object exported = getHistoryRow(exportId).get("EXPORTED_ENTRIES");
        // A null column counts as 0 exported entries.
        return exported == null ? 0L : ((Number) exported).longValue();
    }

    private static Row getHistoryRow(Long exportId) throws Exception {
        Row row = persistence().get(HISTORY, byExport(HISTORY, exportId)).getRow(HISTORY);
        if (row == null) {
            throw new IllegalArgumentException("No export " + exportId);
        }
        return row;
    }

    private static void updateHistory(Long exportId, String column, Object value) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(HISTORY);
        query.setUpdateColumn(column, value);
        query.setCriteria(byExport(HISTORY, exportId));
        // Zero updated rows means no history row has this id.
        if (persistence().update(query) == 0) {
            throw new IllegalArgumentException("No export " + exportId);
        }
    }

    private static Criteria byExport(String table, Long exportId) {
        return new Criteria(Column.getColumn(table, "EXPORT_ID"), exportId, QueryConstants.EQUAL);
    }

    private static Persistence persistence() {
        // The Persistence is fetched again on each call rather than held in a field.
        return DBHandler.getPersistenceObject();
    }
}
