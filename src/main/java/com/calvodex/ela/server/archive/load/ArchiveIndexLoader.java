package com.calvodex.ela.server.archive.load;

import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Loads an archive into Elasticsearch.
 * <p>
 * A load from the archive list or an import writes to its own indices, named
 * {@code archive_<REF_ID>_<day>} or {@code archive_import_<REF_ID>_<day>}; the prefix is stored
 * in the row's INDEX_PREFIX so that unloading can delete exactly those indices. An index rebuild
 * (ESLoader row) writes the records back to the ordinary log indices.
 * <p>
 * The "temp file" of this loader is an in-memory batch of records that {@link #dump(boolean)}
 * hands to the bulk indexer.
 */
public class ArchiveIndexLoader extends ArchiveLoader {

    private static final Logger LOGGER = Logger.getLogger(ArchiveIndexLoader.class.getName());

    public static final String ARCHIVE_INDEX_PREFIX = "archive_";

    private final boolean rebuild;
    private String indexPrefix;
    private List<JSONObject> batch;

    public ArchiveIndexLoader(ArchiveLoaderProperties properties) {
        super(properties);
        this.rebuild = Boolean.TRUE.equals(properties.getRebuildIndex());
    }

    /** Index prefix of a non-rebuild load, e.g. archive_42_ or archive_import_42_. */
    public static String getIndexPrefix(Long refId, Long loadType) {
        if (ArchiveConstants.ARCHIVE_LOAD_TYPE_IMPORT.equals(loadType)) {
            return ARCHIVE_INDEX_PREFIX + "import_" + refId + "_";
        }
        return ARCHIVE_INDEX_PREFIX + refId + "_";
    }

    @Override
    protected void initLoader() {
        if (rebuild) {
            indexPrefix = DAEUtils.IndexType.LOGINDEX.defaultPrefix();
            return;
        }
        java.util.Hashtable row = ArchiveUtil.getProperties(getLoaderRow());
        Object stored = row.get(ArchiveConstants.INDEX_PREFIX);
        indexPrefix = stored != null ? stored.toString() : null;
        if (indexPrefix == null || indexPrefix.isEmpty()) {
            Object loadType = row.get("LOAD_TYPE");
            indexPrefix = getIndexPrefix(ref_id, loadType instanceof Long ? (Long) loadType : null);
            ArchiveUtil.updateArchiveStatus("ArchiveLoader", al_id, ArchiveConstants.INDEX_PREFIX, indexPrefix);
        }
    }

    private com.adventnet.persistence.Row getLoaderRow() {
        try {
            return ArchiveUtil.getArchiveTableDO("ArchiveLoader", al_id).getRow("ArchiveLoader");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read loader row " + al_id, e);
            return new com.adventnet.persistence.Row("ArchiveLoader");
        }
    }

    @Override
    protected void addEvtToFile(JSONObject jsonObject) {
        add(jsonObject);
    }

    @Override
    protected void addSysToFile(JSONObject jsonObject) {
        add(jsonObject);
    }

    private void add(JSONObject record) {
        if (batch == null) {
            batch = new ArrayList<>();
        }
        batch.add(record);
    }

    @Override
    protected void dump(boolean isLastDump) {
        if (batch != null && !batch.isEmpty()) {
            for (JSONObject record : batch) {
                String index = LogIndexer.getIndexName(DAEUtils.IndexType.LOGINDEX, indexPrefix, record.opt("TIME"));
                LogIndexer.indexRecord(index, record.toString());
            }
            LOGGER.log(Level.FINE, "Indexed {0} archived records with prefix {1}", new Object[]{batch.size(), indexPrefix});
            batch.clear();
        }
        if (isLastDump) {
            LogIndexer.flush();
        }
    }

    @Override
    protected void initTempFile() {
        batch = new ArrayList<>();
    }

    @Override
    protected void deleteTempFile() {
        batch = null;
    }

    @Override
    protected void closeTempFile() {
        // records stay in memory until dump
    }

    @Override
    protected void closeStatement() {
        // nothing held open
    }
}
