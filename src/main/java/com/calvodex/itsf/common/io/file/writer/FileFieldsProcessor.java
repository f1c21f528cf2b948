package com.calvodex.itsf.common.io.file.writer;

/**
 * One row to be written to a dump file.
 */
public interface FileFieldsProcessor {

    /**
     * The row as one line of the file, without the line separator.
     */
    String process();
}
