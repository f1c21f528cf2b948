/*
 * Turns one input stream into a FileSource holding a single reader, with that reader mapped to the
 * properties' complete file path and a size of zero. Callers reach it through the shared instance
 * returned by getInstance; since it opens no files of its own, closeFiles has nothing to release.
 */
package com.calvodex.itsf.common.logcollection.importlog.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapter;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class GetDefaultFileSource implements GetFileSource {

    private static GetDefaultFileSource instance = null;

    public static GetDefaultFileSource getInstance() {
        if (instance == null) {
            instance = new GetDefaultFileSource();
        }
        return instance;
    }

    @Override
    public FileSource getBufferReaderFromInputStream(InputStream inputStream, DefaultImportLogProperties logProperties) throws IOException, BaseStatusCode {
        String localFilePath = logProperties.getCompleteFilePath();
        ArrayList<BufferedReader> bufferedReaders = new ArrayList<BufferedReader>();
        HashMap<BufferedReader, String> filePathMap = new HashMap<BufferedReader, String>();
        FileSource fileSource = new FileSource();

        ImportBufferedReader bufferedReader = null;
        // The adapter may wrap the stream in its own reader; any exception here, including a
        // ClassCastException when the adapter's reader is not an ImportBufferedReader, falls back
        // to a plain ImportBufferedReader over the same stream and encoding.
        try {
            ImportLogAdapter importLogAdapter = ImportLogAdapterHandler.getImportLogAdapter();
            bufferedReader = (ImportBufferedReader) importLogAdapter.getBufferReader(new
                            InputStreamReader(inputStream, logProperties.getEncoding()),
                    logProperties.getFileName());
        } catch (Exception e) {
            bufferedReader = new ImportBufferedReader(new
                    InputStreamReader(inputStream, logProperties.getEncoding()));
        }

        bufferedReaders.add(bufferedReader);

        filePathMap.put(bufferedReader, localFilePath);

        // The size is passed as zero; BasicImportFileFetcher records the real total size from the
        // protocol handler instead.
        updateFileSource(fileSource , 0L, bufferedReaders, filePathMap);

        return fileSource;
    }

    @Override
    public void closeFiles() throws IOException {
        // No need to close file (No filepath here)
    }


    /**
     * Stores the given references as they are; a null fileSize throws NullPointerException when
     * unboxed for setFileSize.
     */
    public void updateFileSource(FileSource fileSource , Long fileSize, ArrayList<BufferedReader> bufferedReaders, HashMap<BufferedReader , String> filePathMap) {
        fileSource.setFileSize(fileSize);
        fileSource.setBufferedReaders(bufferedReaders);
        fileSource.setFilePathMap(filePathMap);
    }
}
