/*
 * Wraps a FileSearchTask to decide whether its file should be parsed, passing the task's MIME type
 * and size to FileScanValidator.hasToParse. It also offers static MIME detection of a path or File
 * through Apache Tika.
 */
package com.calvodex.dsp.riskanalysis.scan;

import com.calvodex.dsp.riskanalysis.scan.validator.FileScanValidator;
import com.calvodex.fap.common.server.datasearch.FileSearchTask;
import com.calvodex.fap.common.server.dlp.ExclusionSatisfiedException;

import java.io.File;
import java.io.IOException;

import org.apache.tika.Tika;

public class RATika {

    private FileSearchTask fileSearchTask;

    public RATika(FileSearchTask fileSearchTask) {
        this.fileSearchTask = fileSearchTask;
    }

    public boolean parse() throws ExclusionSatisfiedException {
        return FileScanValidator.hasToParse(fileSearchTask.getFileMimeType(), fileSearchTask.getFileSize());
    }

    public static String detect(String file) throws IOException {
        return detect(new File(file));
    }

    public static String detect(File file) throws IOException {
        // Creates a new Tika facade on each call.
        return new Tika().detect(file);
    }

}
