/*
 * Serves as the single shared entry point for indexing. indexRecord and updateIndexedRecord pass
 * single records to LogIndexer. updateDocToIndex adds batch documents to a Lucene IndexWriter that
 * opens lazily under the batch folder. The synchronized methods guard the writer, the analyzer
 * choice and the alias cache with the instance lock. Batch documents become durable only when
 * fflush or handleShutDown commits the writer; handleShutDown also closes it, and the next batch
 * opens a new one.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.store.FSDirectory;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONObject;

/**
 * Entry to the log index. Records go to the Elasticsearch indices of the data layer; batches of
 * delimited records from the log buffers go to the Lucene batch index under the index folder.
 */
public class LogIndexingAPI {

    private static final Logger LOGGER = Logger.getLogger(LogIndexingAPI.class.getName());

    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final LogIndexingAPI INSTANCE = new LogIndexingAPI();

    /** Batch fields of the Lucene batch index. */
    public static final String BATCH_FIELD = "BATCH";
    public static final String START_TIME_FIELD = "STARTTIME";
    public static final String END_TIME_FIELD = "ENDTIME";

    /**
     * These host and app fields keep their whole value as a single term instead of being split by
     * the text analyzer. So a HOSTNAME such as web-01 matches only as web-01, not as web or 01.
     */
    private static final List<String> KEYWORD_FIELDS = Arrays.asList("HOSTID", "HOSTNAME", "HOSTTYPE", "APPID", "FORMATID");

    /**
     * The field and message delimiters default to the same string; setBatchDelimiters replaces all
     * three at once.
     */
    private String fieldDelimiter = "<-->";
    private String lineDelimiter = "<__>";
    private String msgDelimiter = "<-->";
    private int analyzer = LuceneConstants.PER_FIELD_ANALYZER;
    private IndexWriter batchWriter = null;
    private HashMap<String, List<String>> aliasFieldNames = null;

    private LogIndexingAPI() {
    }

    public static LogIndexingAPI getInstance() {
        return INSTANCE;
    }

    public void setBatchDelimiters(String fieldDelimiter, String lineDelimiter, String msgDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
        this.lineDelimiter = lineDelimiter;
        this.msgDelimiter = msgDelimiter;
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public String getLineDelimiter() {
        return lineDelimiter;
    }

    public String getMsgDelimiter() {
        return msgDelimiter;
    }

    /**
     * LuceneConstants.CJK_ANALYZER or PER_FIELD_ANALYZER, for batches written from now on.
     */
    public synchronized void setAnalyzer(int analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Builds a new analyzer on each call. getBatchWriter calls it only when it opens a writer, so
     * a setAnalyzer change takes effect with the next writer that is opened.
     */
    Analyzer getAnalyzer() {
        // Any value other than CJK_ANALYZER gives StandardAnalyzer for the text fields.
        Analyzer text = analyzer == LuceneConstants.CJK_ANALYZER ? new CJKAnalyzer() : new StandardAnalyzer();
        Map<String, Analyzer> perField = new HashMap<>();
        for (String field : KEYWORD_FIELDS) {
            perField.put(field, new KeywordAnalyzer());
        }
        return new PerFieldAnalyzerWrapper(text, perField);
    }

    /**
     * Folder of the Lucene indices; the hot.properties and cold.properties of a pending migration
     * lie here.
     */
    public String getIndexDirPath() {
        return DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "index";
    }

    public String getBaseIndexDirName(String type) {
        return getIndexDirPath() + File.separator + type;
    }

    /**
     * Indexes a record. "$in$" names the index (else the log index of its TIME), "$id$" the
     * document id (else a new one). The record gets ESID, the document id, and INDEX_NAME.
     */
    public void indexRecord(JSONObject record) {
        // Removes both control keys so they are not part of the indexed JSON.
        Object indexName = record.remove("$in$");
        Object id = record.remove("$id$");
        String docId = id != null ? id.toString() : UUID.randomUUID().toString();
        String index = indexName != null ? indexName.toString() : LogIndexer.getIndexName(record.opt("TIME"));
        // ESID is added before the record is serialised, so the indexed document carries its own
        // id.
        record.put("ESID", docId);
        LogIndexer.indexRecord(index, record.toString(), docId);
        if (id != null) {
            // Only $id$ is put back after indexing; $in$ stays removed. INDEX_NAME is added after
            // the record was sent, so it is not in the indexed document but tells the caller which
            // index it went to.
            record.put("$id$", id);
        }
        record.put("INDEX_NAME", index);
    }

    public static void updateIndexedRecord(String indexName, String type, String docId, Map<String, Object> fields) throws IOException {
        LogIndexer.updateIndexedRecord(new UpdateRequest(indexName, type, docId).doc(XContentFactory.jsonBuilder().map(fields)));
    }

    /**
     * Writes one batch of delimited records, with the batch's time range and the given fields, to
     * the Lucene batch index.
     */
    public synchronized void updateDocToIndex(String batch, String startTime, String endTime, Field[] fields) throws LogSearchException {
        try {
            Document doc = new Document();
            for (Field field : fields) {
                // Null entries in fields are skipped, so callers may pass arrays with empty slots.
                if (field != null) {
                    doc.add(field);
                }
            }
            doc.add(new TextField(BATCH_FIELD, batch, Field.Store.YES));
            // A time that is not a decimal long, such as "12:00", raises NumberFormatException,
            // which is wrapped below into LogSearchException before anything is added.
            long start = Long.parseLong(startTime);
            long end = Long.parseLong(endTime);
            // LongPoint makes the time searchable by range but is not stored. So each time is
            // added again as a StoredField so it can be read back from hits.
            doc.add(new LongPoint(START_TIME_FIELD, start));
            doc.add(new StoredField(START_TIME_FIELD, start));
            doc.add(new LongPoint(END_TIME_FIELD, end));
            doc.add(new StoredField(END_TIME_FIELD, end));
            // Adds the document without committing it; it becomes durable only at the next fflush
            // or handleShutDown.
            getBatchWriter().addDocument(doc);
        } catch (IOException | NumberFormatException e) {
            throw new LogSearchException("Batch not indexed", e);
        }
    }

    private IndexWriter getBatchWriter() throws IOException {
        // Opens a writer on first use and again after handleShutDown or any close, so batches
        // written after a shutdown go to a new writer.
        if (batchWriter == null || !batchWriter.isOpen()) {
            batchWriter = new IndexWriter(FSDirectory.open(Paths.get(getBaseIndexDirName("batch"))), new IndexWriterConfig(getAnalyzer()));
        }
        return batchWriter;
    }

    /**
     * Makes what was indexed so far durable and visible.
     */
    public synchronized void fflush() {
        // Flushes the Elasticsearch side first; a failed commit of the batch index is logged, not
        // thrown.
        LogIndexer.flush();
        if (batchWriter != null && batchWriter.isOpen()) {
            try {
                batchWriter.commit();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Batch index not committed", e);
            }
        }
    }

    public synchronized void handleShutDown() {
        // Commits before closing. batchWriter is then set to null so a later batch reopens the
        // index.
        fflush();
        if (batchWriter != null) {
            try {
                batchWriter.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Batch index not closed", e);
            }
            batchWriter = null;
        }
    }

    public String getCorrIndexName(long time) {
        return LogIndexer.getIndexName(DAEUtils.IndexType.CORRINDEX, DAEUtils.IndexType.CORRINDEX.defaultPrefix(), time);
    }

    /**
     * Fields that stand for another field name in reports and searches
     * (conf/logsearch/alias-fields.properties): name to the fields that may hold its value, in
     * order.
     */
    public synchronized HashMap<String, List<String>> getAliasFieldNamesMap() {
        // Read once and cached, also when the resource is missing (which gives an empty map) or
        // fails to load, so later changes to the file are not seen. The cached map itself is
        // returned, so all callers share it.
        if (aliasFieldNames == null) {
            HashMap<String, List<String>> aliases = new HashMap<>();
            Properties props = new Properties();
            try (InputStream in = LogIndexingAPI.class.getClassLoader().getResourceAsStream("conf/logsearch/alias-fields.properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Alias fields not read", e);
            }
            for (String name : props.stringPropertyNames()) {
                List<String> fields = new ArrayList<>();
                // Each value is a comma list. Items are trimmed and empty items are dropped, so
                // "USERNAME, ACCOUNT," gives [USERNAME, ACCOUNT].
                for (String field : props.getProperty(name).split(",")) {
                    if (!field.trim().isEmpty()) {
                        fields.add(field.trim());
                    }
                }
                aliases.put(name, fields);
            }
            aliasFieldNames = aliases;
        }
        return aliasFieldNames;
    }

    public static String escapeQuery(String value) {
        // Backslash-escapes Lucene query syntax characters, so a:b becomes a\:b and the value is
        // searched literally.
        return QueryParser.escape(value);
    }
}
