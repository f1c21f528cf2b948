/*
 * Drives a TempFileWriter from FileIOHandler.createFileWriter. Its QueueProcessorParams carry a
 * callback that collects the FILE_PATH of each file handed on. Rows go in as DefaultFieldProcessor
 * objects formatted by FORMAT, and finalizeWriter ends the writing. One test checks how rows are
 * split across files and what the files contain; the other checks a writer that received no rows.
 */
package com.calvodex.itsf.common.io.file.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.database.DefaultValueProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Discovered rows are written to dump files of a fixed size, each handed on once complete.
 */
public class TempFileWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tab separated, quoted values, \N for a missing value.
     */
    private static final DefaultValueProvider FORMAT = new DefaultValueProvider() {
        public String getFieldDelimiter() {
            return "\t";
        }

        public String getNullValue() {
            return "\\N";
        }

        public String getEscapedString(String value) {
            return "\"" + value + "\"";
        }

        public String getEncloseChar() {
            return "\"";
        }

        public int getBulkUploadLimit() {
            return 2;
        }
    };

    @Test(timeout = 10000)
    public void rowsAreSplitIntoFilesOfTheLimitAndEveryFileIsHandedOn() throws Exception {
        // The callback appends to this list while the test thread reads it after finalizing, so
        // the list is synchronized.
        final List<String> files = Collections.synchronizedList(new ArrayList<String>());
        QueueProcessorParams params = new QueueProcessorParams();
        // With two rows per file, five rows fill files of 2, 2 and 1 rows, which gives three
        // callbacks.
        params.setFileOverHeadLimit(FORMAT.getBulkUploadLimit());
        params.setFileProcessorCallBack(new CommonCallBack() {
            public void callBack(CallBackArguments args) {
                files.add((String) args.get(TempFileWriter.FILE_PATH));
            }
        });
        String fileName = new File(folder.getRoot(), "corp_local.txt").getPath();
        TempFileWriter writer = FileIOHandler.createFileWriter(fileName, params);
        for (int row = 1; row <= 5; row++) {
            // Row 3 gets a null address, which must come out as the bare \N with no quotes.
            writer.put(new DefaultFieldProcessor(Arrays.asList("pc" + row, row == 3 ? null : "10.0.0." + row), FORMAT));
        }
        // finalizeWriter hands on the last, partly filled file; the third callback path holds only
        // the pc5 row.
        writer.finalizeWriter();

        assertEquals(3, files.size());
        List<String> lines = new ArrayList<String>();
        for (String file : files) {
            lines.addAll(Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        // Reading the files in callback order gives the rows in put order, so files are handed on
        // in the order they were filled.
        assertEquals(Arrays.asList("\"pc1\"\t\"10.0.0.1\"", "\"pc2\"\t\"10.0.0.2\"", "\"pc3\"\t\\N",
                "\"pc4\"\t\"10.0.0.4\"", "\"pc5\"\t\"10.0.0.5\""), lines);
        // The third file holds the single leftover row: 5 rows = 2 + 2 + 1.
        assertEquals(1, Files.readAllLines(new File(files.get(2)).toPath(), StandardCharsets.UTF_8).size());
    }

    @Test(timeout = 10000)
    public void aFileLeftEmptyIsDeletedInsteadOfHandedOn() throws Exception {
        final List<String> files = new ArrayList<String>();
        QueueProcessorParams params = new QueueProcessorParams();
        params.setFileProcessorCallBack(new CommonCallBack() {
            public void callBack(CallBackArguments args) {
                files.add((String) args.get(TempFileWriter.FILE_PATH));
            }
        });
        File file = new File(folder.getRoot(), "empty.txt");
        // The writer is created and finalized with no rows put in between.
        FileIOHandler.createFileWriter(file.getPath(), params).finalizeWriter();

        assertEquals(Collections.emptyList(), files);
        // The empty file is removed from disk and never reported to the callback.
        assertFalse(file.exists());
    }
}
