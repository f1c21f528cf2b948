/*
 * Reads a properties list of Lucene index folders, each with a state, and moves every folder not
 * yet marked done into the log indices, one folder at a time. migrateFolder opens a folder as a
 * Lucene index and hands each live document to migrateBatch, which splits that document into lines
 * and indexes one JSON record per non-empty line through LogIndexingAPI. The list is written back
 * after each finished folder, so a later run skips folders already moved. Progress goes to
 * LuceneToESManager in a fixed order: migrationStarted, one indexCompleted per finished folder,
 * then migrationEnded after LogIndexer.flush.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.sa.server.lc.FieldRepository;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.migration.LuceneToESManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.json.JSONObject;

/**
 * Moves the records of the Lucene batch indices into the Elasticsearch log indices. The index
 * folder's hot.properties (hot tier) and cold.properties (warm tier) list the Lucene index folders
 * under the batch folder that are to be moved, each with the state "pending" or "done"; a file
 * whose folders are all done is removed.
 */
public class MigrateIndex {

    private static final Logger LOGGER = Logger.getLogger(MigrateIndex.class.getName());

    /**
     * State value of a moved folder; any other value counts as pending.
     */
    private static final String DONE = "done";

    public static void migrateFromHot(String batchDir) {
        migrate(batchDir, "hot.properties");
    }

    public static void migrateFromWarm(String batchDir) {
        migrate(batchDir, "cold.properties");
    }

    private static void migrate(String batchDir, String propertiesName) {
        // The list lives in the index directory, while the folders it names are resolved against
        // batchDir.
        File propsFile = new File(LogIndexingAPI.getInstance().getIndexDirPath(), propertiesName);
        Properties state = new Properties();
        // An unreadable or missing list ends the run before migrationStarted, so neither
        // migrationEnded nor a delete follows.
        try (InputStream in = new FileInputStream(propsFile)) {
            state.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Migration list " + propsFile + " not read", e);
            return;
        }
        // Stays true only if every pending folder moves and its state is stored; folders already
        // done count as moved, so a list that was all done at the start is deleted.
        boolean allDone = true;
        int done = 0;
        // First pass counts finished folders for the progress report, e.g. 5 entries with 2 done
        // gives migrationStarted(5, 2).
        for (String folder : state.stringPropertyNames()) {
            if (DONE.equals(state.getProperty(folder))) {
                done++;
            }
        }
        LuceneToESManager.migrationStarted(state.size(), done);
        for (String folder : state.stringPropertyNames()) {
            if (DONE.equals(state.getProperty(folder))) {
                continue;
            }
            try {
                int records = migrateFolder(new File(batchDir, folder));
                // The state is stored right after each folder rather than once at the end, so a
                // stop midway keeps the folders finished so far.
                state.setProperty(folder, DONE);
                store(state, propsFile);
                LuceneToESManager.indexCompleted();
                LOGGER.log(Level.INFO, "Migrated {0} records of {1}", new Object[]{records, folder});
            } catch (IOException e) {
                // A failed folder stays pending and the loop goes on with the others.
                allDone = false;
                LOGGER.log(Level.SEVERE, "Migration of " + folder + " failed", e);
            }
        }
        LogIndexer.flush();
        LuceneToESManager.migrationEnded();
        // A failed delete is only logged.
        if (allDone && !propsFile.delete()) {
            LOGGER.log(Level.WARNING, "{0} could not be removed", propsFile);
        }
    }

    private static int migrateFolder(File folder) throws IOException {
        int records = 0;
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(folder.getAbsolutePath())))) {
            for (LeafReaderContext leaf : reader.leaves()) {
                LeafReader leafReader = leaf.reader();
                Bits live = leafReader.getLiveDocs();
                for (int i = 0; i < leafReader.maxDoc(); i++) {
                    // Null live bits mean the segment has no deleted documents; otherwise maxDoc
                    // also counts deleted slots, which are skipped here.
                    if (live == null || live.get(i)) {
                        records += migrateBatch(leafReader.document(i));
                    }
                }
            }
        }
        return records;
    }

    /**
     * Indexes the records of one batch document: its delimited values named by the index fields
     * of its log type, its message, and its host or application fields.
     */
    private static int migrateBatch(Document batch) {
        LogIndexingAPI api = LogIndexingAPI.getInstance();
        String type = batch.get("HOSTTYPE");
        // Names of the line's values by position, looked up by HOSTTYPE, or by FORMATID when there
        // is no HOSTTYPE.
        List fields = FieldRepository.get_instance().getIndexFields(type != null ? type : batch.get("FORMATID"));
        // Delimiters are quoted so they match literally; without a limit, trailing empty lines are
        // dropped, and empty lines in between are skipped below.
        String[] lines = batch.get(LogIndexingAPI.BATCH_FIELD).split(Pattern.quote(api.getLineDelimiter()));
        String messages = batch.get("MSGFIELD");
        // The -1 limit keeps empty trailing messages, so message i stays paired with line i.
        String[] msgs = messages == null ? new String[0] : messages.split(Pattern.quote(api.getMsgDelimiter()), -1);
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty()) {
                continue;
            }
            // The -1 limit keeps empty trailing values, so every value keeps its position against
            // the field list.
            String[] values = lines[i].split(Pattern.quote(api.getFieldDelimiter()), -1);
            JSONObject record = new JSONObject();
            // Stops at the shorter of the two lists: extra values are dropped and fields without a
            // value are left out.
            for (int f = 0; f < fields.size() && f < values.length; f++) {
                // The text "null" stands for no value, and the field is not set.
                if (!"null".equals(values[f])) {
                    record.put(fields.get(f).toString(), values[f]);
                }
            }
            // Stored fields of the batch document are copied after the line's values, so a batch
            // field of the same name replaces the line's value; fields without a string value,
            // such as numeric ones, are skipped.
            for (IndexableField field : batch.getFields()) {
                String name = field.name();
                if (!LogIndexingAPI.BATCH_FIELD.equals(name) && !"MSGFIELD".equals(name) && field.stringValue() != null
                        && !LogIndexingAPI.START_TIME_FIELD.equals(name) && !LogIndexingAPI.END_TIME_FIELD.equals(name)) {
                    record.put(name, field.stringValue());
                }
            }
            if (i < msgs.length && !msgs[i].isEmpty()) {
                record.put("MSGFIELD", msgs[i]);
            }
            // TIME from the line is turned into a long, e.g. fields [TIME, HOST] and line
            // "1700|web1" with "|" as field delimiter give {"TIME": 1700, "HOST": "web1"}; a line
            // without TIME takes the batch start time.
            if (record.has("TIME")) {
                record.put("TIME", Long.parseLong(record.get("TIME").toString()));
            } else {
                record.put("TIME", batch.getField(LogIndexingAPI.START_TIME_FIELD).numericValue().longValue());
            }
            api.indexRecord(record);
            count++;
        }
        return count;
    }

    /**
     * Rewrites the whole list each time, with the given header comment.
     */
    private static void store(Properties state, File propsFile) throws IOException {
        try (OutputStream out = new FileOutputStream(propsFile)) {
            state.store(out, "Lucene index folders to move into the log indices");
        }
    }
}
