/*
 * Bundles the readers opened for an import with their file paths, total size and deferred close
 * tasks, and tears them down together. close runs each registered close task, then deletes any
 * mapped file lying under FileUtils.location or under the temporary evt_ path prefix, and finally
 * closes streams through the stream closer. Setters and addFutureTasks therefore take effect only
 * if called before close.
 */
package com.calvodex.ela.server.importlog.datasource;

import com.calvodex.ela.server.common.future.FutureCloseStream;
import com.calvodex.ela.server.common.io.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

public class FileSource
{
    private long fileSize = 0;
    private HashMap<BufferedReader, String> filePathMap = new HashMap<>();
    private ArrayList<BufferedReader> bufferedReaders;
    private static final Logger LOGGER = Logger.getLogger(FileSource.class.getName());

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public void setBufferedReaders(ArrayList<BufferedReader> bufferedReaders)
    {
        this.bufferedReaders = bufferedReaders;
    }

    public long getFileSize() {
        return fileSize;
    }

    public HashMap<BufferedReader, String> getFilePathMap() {
        return filePathMap;
    }

    public void setFilePathMap(HashMap<BufferedReader, String> filePathMap) {
        this.filePathMap = filePathMap;
    }

    public ArrayList<BufferedReader> getBufferedReaders() {
        return bufferedReaders;
    }

    private ArrayList<FutureTask> futureTasks = new ArrayList<>();

    public FutureCloseStream getStreamCloser() {
        return streamCloser;
    }

    public void setStreamCloser(FutureCloseStream streamCloser) {
        this.streamCloser = streamCloser;
    }

    private FutureCloseStream streamCloser = new FutureCloseStream();

    /**
     * Null tasks are ignored, so close never has to check entries.
     */
    public void addFutureTasks(FutureTask closeTask) {
        if(closeTask !=null){
            futureTasks.add(closeTask);
        }
    }

    public void close() {
        if (futureTasks != null && futureTasks.size() > 0) {
            // Each task runs inside its own try, so one failing close does not stop the rest.
            futureTasks.forEach(futureTask -> {
                try {
                    futureTask.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.info("IMPLOG : Unable to close the stream or the stream is already closed");
                }
            });
            LOGGER.info("IMPLOG : Future Task Execute, File Closed");
        }
        // Builds the prefix server.dir/bin/server.home/bin/evt_ from system properties. A mapped
        // path starting with it, or with FileUtils.location, is deleted; other files are left in
        // place.
        StringBuffer tempBuf = new StringBuffer();
        tempBuf.append(System.getProperty("server.dir"));
        tempBuf.append(File.separator);
        tempBuf.append("bin");
        tempBuf.append(File.separator);
        tempBuf.append(System.getProperty("server.home"));
        tempBuf.append(File.separator);
        tempBuf.append("bin");
        tempBuf.append(File.separator);
        tempBuf.append("evt_");
        filePathMap.forEach((bufferedReader, filePath) -> {
            if(filePath.startsWith(FileUtils.location) || filePath.startsWith(tempBuf.toString())){
                File file = new File(filePath);
                if(file.exists()){
                    file.delete();
                }
            }
        });
        getStreamCloser().closeStream();
    }
}
