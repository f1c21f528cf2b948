/*
 * Holds what a file source yields for one import: the list of readers to parse, a map from each
 * reader back to the file path it reads, and a size value, all filled through the setters by
 * GetDefaultFileSource.updateFileSource.
 */
package com.calvodex.itsf.common.logcollection.importlog.datasource;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSource {

    private long fileSize = 0L;
    private HashMap<BufferedReader , String> filePathMap = new HashMap();
    /**
     * Stays null until setBufferedReaders is called.
     */
    private ArrayList<BufferedReader> bufferedReaders ;

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setBufferedReaders(ArrayList<BufferedReader> bufferedReaders) {
        this.bufferedReaders = bufferedReaders;
    }

    public long getFileSize() {
        return fileSize;
    }

    public HashMap<BufferedReader , String> getFilePathMap() {
        return filePathMap;
    }

    public void setFilePathMap(HashMap<BufferedReader , String> filePathMap) {
        this.filePathMap = filePathMap;
    }

    public ArrayList<BufferedReader> getBufferedReaders() {
        return bufferedReaders;
    }
}
