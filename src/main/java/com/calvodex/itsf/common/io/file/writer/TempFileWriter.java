package com.calvodex.itsf.common.io.file.writer;

import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.CommonQueue;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queue of rows that background threads write to dump files. With rotation on, a file is closed
 * once it holds the configured number of rows and the next rows go to a new file (name_1.txt,
 * name_2.txt, ...). Every closed file that holds rows is handed to the file processor callback
 * under {@link #FILE_PATH}; an empty file is deleted.
 */
public class TempFileWriter implements CommonQueue<FileFieldsProcessor> {

    private static final Logger LOGGER = Logger.getLogger(TempFileWriter.class.getName());

    /**
     * Argument under which the file processor callback gets the path of a finished file.
     */
    public static final String FILE_PATH = "FILE_PATH";

    private final QueueProcessorParams params;
    private final ConcurrentQueue<FileFieldsProcessor> queue = new CommonQueueImpl<FileFieldsProcessor>();
    private final CommonQueueProcessor<FileFieldsProcessor> processor;
    private final String filePrefix;
    private final String fileSuffix;
    private final Object fileLock = new Object();
    private Writer writer = null;
    private String currentFile = null;
    private int rowsInFile = 0;
    private int fileIndex = 0;

    TempFileWriter(String fileName, QueueProcessorParams params) throws IOException {
        this.params = params;
        int dot = fileName.lastIndexOf('.');
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        boolean hasExtension = dot > separator;
        this.filePrefix = hasExtension ? fileName.substring(0, dot) : fileName;
        this.fileSuffix = hasExtension ? fileName.substring(dot) : "";
        openNextFile();
        processor = new ConcurrentQueueProcessor<FileFieldsProcessor>(queue, TempFileWriter.class.getSimpleName()) {
            @Override
            public void process(FileFieldsProcessor row) throws IOException {
                write(row.process());
            }
        };
        for (int count = 0; count < Math.max(1, params.getMaxProcessor()); count++) {
            processor.start();
        }
    }

    @Override
    public void add(FileFieldsProcessor row) throws Exception {
        queue.add(row);
    }

    /**
     * Waits while the queue is full.
     */
    @Override
    public void put(FileFieldsProcessor row) throws Exception {
        queue.put(row);
    }

    /**
     * Writes the rows still queued, closes and hands over the last file, then calls the writer's
     * own callback, if any.
     */
    public void finalizeWriter() throws InterruptedException {
        processor.stopIfQueueIsEmpty();
        processor.waitForCompletion();
        synchronized (fileLock) {
            closeCurrentFile();
        }
        CommonCallBack callBack = params.getCallBackInstance();
        if (callBack != null) {
            callBack.callBack(params.getCallBackArgs());
        }
    }

    private void write(String line) throws IOException {
        synchronized (fileLock) {
            writer.write(line);
            writer.write(ITSFServerDetailsBean.getLineSeparator());
            rowsInFile++;
            if (params.isFilerotationNeeded() && rowsInFile >= params.getFileOverHeadLimit()) {
                closeCurrentFile();
                openNextFile();
            }
        }
    }

    private void openNextFile() throws IOException {
        currentFile = fileIndex == 0 ? filePrefix + fileSuffix : filePrefix + "_" + fileIndex + fileSuffix;
        fileIndex++;
        rowsInFile = 0;
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile), params.getFileEncoding()), params.getBufferSize());
    }

    private void closeCurrentFile() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException exp) {
            LOGGER.log(Level.SEVERE, "Unable to close " + currentFile, exp); //No I18N
        }
        writer = null;
        if (rowsInFile == 0) {
            new File(currentFile).delete();
            return;
        }
        CommonCallBack fileProcessor = params.getFileProcessorCallBack();
        if (fileProcessor != null) {
            CallBackArguments arguments = new CallBackArguments();
            arguments.putAll(params.getFileProcessorCallBackArgs());
            arguments.put(FILE_PATH, currentFile);
            fileProcessor.callBack(arguments);
        }
    }
}
