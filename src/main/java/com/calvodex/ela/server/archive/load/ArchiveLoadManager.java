package com.calvodex.ela.server.archive.load;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ExtendedArchiveConfiguration;
import com.calvodex.ela.server.archive.formats.ArchiveFormat;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues archive loads and runs them on a small pool of loader threads.
 * <p>
 * Every load is a row: ArchiveLoader for loads from the archive list and imports of archive
 * files, ESLoader for an index rebuild. The row starts in LOAD_STATUS queue (0); the
 * {@link ArchiveLoader} moves it to loading, loaded or failed. Index and import loads go to
 * Elasticsearch ({@link ArchiveIndexLoader}); database loads (admin server) to a table
 * ({@link ArchiveDatabaseLoader}).
 * <p>
 * Loading can be suspended (reason 1 low disk space, 2 licence expiry). A suspended loader
 * stops at its next batch and leaves its row where it was; resuming, or
 * {@link #initPausedLoader()} at start-up, queues every row still queued or loading again.
 */
public class ArchiveLoadManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveLoadManager.class.getName());

    public static final String ARCHIVE_LOADER_TABLE = "ArchiveLoader";
    public static final String ES_LOADER_TABLE = "ESLoader";

    private static volatile ArchiveLoadManager instance;
    private static volatile boolean suspended = false;
    private static volatile Integer suspendedReason = null;

    private final ExecutorService executor;
    /** Rows submitted and not finished, as "table:AL_ID", so a row is never run twice at once. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    private ArchiveLoadManager() {
        int threads = 1;
        try {
            threads = (int) Math.max(1L, ExtendedArchiveConfiguration.getInstance().getLoadingProcessorThreads());
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Loading thread count not configured, using 1", e);
        }
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "ArchiveLoader-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static ArchiveLoadManager get_instance() {
        if (instance == null) {
            synchronized (ArchiveLoadManager.class) {
                if (instance == null) {
                    instance = new ArchiveLoadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Suspends (with a reason, see ArchiveConstants.ARCHIVE_LOAD_SUSPEND_*) or resumes loading.
     * Resuming queues the paused rows again.
     */
    public static void setSuspendLoadArchive(boolean suspend, Integer reason) {
        boolean wasSuspended = suspended;
        suspendedReason = suspend ? reason : null;
        suspended = suspend;
        LOGGER.log(Level.INFO, "Archive loading {0}{1}", new Object[]{suspend ? "suspended" : "resumed", suspend ? " (reason " + reason + ")" : ""});
        if (wasSuspended && !suspend && instance != null) {
            instance.initPausedLoader();
        }
    }

    public static boolean isSuspended() {
        return suspended;
    }

    /** The reason given when loading was suspended; null while running. */
    public static Integer getSuspendedReason() {
        return suspendedReason;
    }

    /**
     * Queues every ArchiveLoader and ESLoader row left queued or loading (after a restart or a
     * suspension). Import rows are not resumed, since their import has to be run again; they are
     * marked failed.
     */
    public void initPausedLoader() {
        if (suspended) {
            LOGGER.log(Level.INFO, "Archive loading is suspended; paused loads stay queued");
            return;
        }
        Long[] pending = {ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE, ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING};
        for (String table : new String[]{ARCHIVE_LOADER_TABLE, ES_LOADER_TABLE}) {
            try {
                Criteria criteria = new Criteria(Column.getColumn(table, "LOAD_STATUS"), pending, 8);
                DataObject dobj = PersistenceDBUtil.getPersistence().get(table, criteria);
                Iterator<?> rows = dobj.getRows(table);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long alId = (Long) row.get("AL_ID");
                    Long loadType = (Long) row.get("LOAD_TYPE");
                    boolean rebuild = ES_LOADER_TABLE.equals(table);
                    if (!rebuild && ArchiveConstants.ARCHIVE_LOAD_TYPE_IMPORT.equals(loadType)) {
                        if (!inFlight.contains(key(table, alId))) {
                            ArchiveUtil.updateArchiveStatus(table, alId, "LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED);
                        }
                        continue;
                    }
                    submit(alId, rebuild, loadType, null);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to resume paused loads of " + table, e);
            }
        }
    }

    /**
     * Queues the load of one archive file.
     *
     * @param hash REF_ID (the AFID), HOST_ID, FILE_NAME (local path), FORMAT_TYPE (archive format
     *             name) and LOAD_TYPE (index or database)
     * @param isRebuildIndex true for an index rebuild (ESLoader row)
     * @param startTime the archive's first log time, kept until the load knows better
     * @param endTime the archive's last log time
     * @throws Exception when the row cannot be written or the format is unknown
     */
    public void loadArchive(Hashtable<String, Object> hash, Boolean isRebuildIndex, Long startTime, Long endTime) throws Exception {
        boolean rebuild = Boolean.TRUE.equals(isRebuildIndex);
        String table = rebuild ? ES_LOADER_TABLE : ARCHIVE_LOADER_TABLE;
        Long refId = toLong(hash.get("REF_ID"));
        Long loadType = toLong(hash.get("LOAD_TYPE"));
        if (loadType == null) {
            loadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX;
        }
        ArchiveFormat format = ArchiveFormatsManager.getInstance().getArchiveFormat((String) hash.get("FORMAT_TYPE"));
        if (refId == null || format == null) {
            throw new IllegalArgumentException("Archive load needs REF_ID and a known FORMAT_TYPE: " + hash);
        }

        Row existing = findLoaderRow(table, refId, rebuild ? null : loadType);
        Long alId;
        if (existing != null) {
            alId = (Long) existing.get("AL_ID");
            Long status = (Long) existing.get("LOAD_STATUS");
            if (!rebuild && ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED.equals(status)) {
                LOGGER.log(Level.INFO, "Archive {0} is already loaded", refId);
                java.util.HashMap<String, Object> loaded = new java.util.HashMap<>();
                loaded.put("STATUS", ArchiveConstants.ARCHIVE_LOADED);
                ArchiveUtil.updateArchiveStatus("SysArchivedFiles", refId, loaded);
                return;
            }
            java.util.HashMap<String, Object> reset = new java.util.HashMap<>();
            reset.put("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE);
            reset.put("FILE_NAME", hash.get("FILE_NAME"));
            if (ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED.equals(status) || ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED.equals(status)) {
                // a finished row is read again from the start
                reset.put("READ_LINE_COUNT", 0L);
                reset.put("LOAD_PERCENTAGE", 0L);
            }
            ArchiveUtil.updateArchiveStatus(table, alId, reset);
        } else {
            Row row = new Row(table);
            row.set("REF_ID", refId);
            row.set("AFID", refId);
            row.set("HOST_ID", hash.get("HOST_ID"));
            row.set("FILE_NAME", hash.get("FILE_NAME"));
            row.set("ARCHIVE_FORMAT_ID", format.getFormatID());
            row.set("LOAD_TYPE", loadType);
            row.set("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE);
            row.set("READ_LINE_COUNT", 0L);
            row.set("LOAD_PERCENTAGE", 0L);
            row.set("MIN_LOG_TIME", startTime);
            row.set("MAX_LOG_TIME", endTime);
            if (!rebuild && !ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE.equals(loadType)) {
                row.set(ArchiveConstants.INDEX_PREFIX, ArchiveIndexLoader.getIndexPrefix(refId, loadType));
            }
            alId = addRow(table, row);
        }
        submit(alId, rebuild, loadType, null);
    }

    /**
     * Loads an archive file given to the log import ("eventlog_archive" format) into its own
     * indices. The import's status is updated by the loader; if the load cannot even be queued,
     * the import is marked failed and its builder closed.
     */
    public void importArchive(LogBuilder logBuilder) {
        LogProperties logProps = logBuilder.getLogProps();
        try {
            String file = logProps.getCompleteFilePath();
            String formatName = getArchiveFormatName(file);
            ArchiveFormat format = ArchiveFormatsManager.getInstance().getArchiveFormat(formatName);
            if (format == null) {
                throw new IllegalArgumentException("Unknown archive format " + formatName + " in " + file);
            }
            Long refId = logProps.getSourceId();
            Long loadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_IMPORT;
            Row existing = findLoaderRow(ARCHIVE_LOADER_TABLE, refId, loadType);
            Long alId;
            if (existing != null) {
                alId = (Long) existing.get("AL_ID");
                java.util.HashMap<String, Object> reset = new java.util.HashMap<>();
                reset.put("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE);
                reset.put("FILE_NAME", file);
                reset.put("READ_LINE_COUNT", 0L);
                reset.put("LOAD_PERCENTAGE", 0L);
                ArchiveUtil.updateArchiveStatus(ARCHIVE_LOADER_TABLE, alId, reset);
            } else {
                Row row = new Row(ARCHIVE_LOADER_TABLE);
                row.set("REF_ID", refId);
                row.set("HOST_ID", logProps.getLinkedDeviceId());
                row.set("FILE_NAME", file);
                row.set("ARCHIVE_FORMAT_ID", format.getFormatID());
                row.set("LOAD_TYPE", loadType);
                row.set("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE);
                row.set("READ_LINE_COUNT", 0L);
                row.set("LOAD_PERCENTAGE", 0L);
                row.set(ArchiveConstants.INDEX_PREFIX, ArchiveIndexLoader.getIndexPrefix(refId, loadType));
                alId = addRow(ARCHIVE_LOADER_TABLE, row);
            }
            submit(alId, false, loadType, logBuilder);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to import archive " + logProps.getCompleteFilePath(), e);
            logProps.setStatus(12197L);
            try {
                ImportUtils.updateDb(logProps);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to update import status", ex);
            }
            try {
                logBuilder.close();
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "Unable to close log builder", ex);
            }
        }
    }

    /**
     * The ARCHIVE_FORMAT of the zip's archivedesc.properties (older zips: "format", then "type");
     * sys_archive when none is given.
     */
    static String getArchiveFormatName(String file) throws java.io.IOException {
        Properties props = ArchiveUtil.getArchiveProperties(file);
        String name = null;
        if (props != null) {
            name = props.getProperty("ARCHIVE_FORMAT");
            if (name == null || name.trim().isEmpty()) {
                name = props.getProperty("format", props.getProperty("type"));
            }
        }
        return name == null || name.trim().isEmpty() ? "sys_archive" : name.trim();
    }

    private void submit(final Long alId, final boolean rebuild, final Long loadType, final LogBuilder logBuilder) {
        final String table = rebuild ? ES_LOADER_TABLE : ARCHIVE_LOADER_TABLE;
        final String key = key(table, alId);
        if (!inFlight.add(key)) {
            LOGGER.log(Level.FINE, "Load {0} already queued", key);
            return;
        }
        executor.execute(() -> {
            try {
                ArchiveLoaderProperties properties = new ArchiveLoaderProperties(alId, rebuild, logBuilder);
                createLoader(properties, loadType).load();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Archive load " + key + " failed", e);
                ArchiveUtil.updateArchiveStatus(table, alId, "LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED);
            } finally {
                inFlight.remove(key);
            }
        });
    }

    static ArchiveLoader createLoader(ArchiveLoaderProperties properties, Long loadType) {
        if (!Boolean.TRUE.equals(properties.getRebuildIndex()) && ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE.equals(loadType)) {
            return new ArchiveDatabaseLoader(properties);
        }
        return new ArchiveIndexLoader(properties);
    }

    private static String key(String table, Long alId) {
        return table + ":" + alId;
    }

    private static Row findLoaderRow(String table, Long refId, Long loadType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(table, "REF_ID"), refId, 0);
        if (loadType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "LOAD_TYPE"), loadType, 0));
        }
        DataObject dobj = PersistenceDBUtil.getPersistence().get(table, criteria);
        return dobj.isEmpty() ? null : dobj.getFirstRow(table);
    }

    private static Long addRow(String table, Row row) throws Exception {
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        DataObject added = PersistenceDBUtil.getPersistence().add(dobj);
        Object id = added.getFirstValue(table, "AL_ID");
        return toLong(id);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
