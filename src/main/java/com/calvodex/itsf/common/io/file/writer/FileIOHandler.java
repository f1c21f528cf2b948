package com.calvodex.itsf.common.io.file.writer;

import java.io.IOException;

/**
 * Creates the queued writers of dump files.
 */
public class FileIOHandler {

    private FileIOHandler() {
    }

    /**
     * A writer whose threads are already running; see {@link TempFileWriter}.
     */
    public static TempFileWriter createFileWriter(String fileName, QueueProcessorParams params) throws IOException {
        return new TempFileWriter(fileName, params);
    }
}
