/*
 * Defines how an import obtains readers from a downloaded stream and later releases them, with
 * getInstance asking the configured import log adapter for the implementation that matches a file
 * type, which BasicImportFileFetcher passes as the file extension.
 */
package com.calvodex.itsf.common.logcollection.importlog.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public interface GetFileSource {
    Logger LOGGER = Logger.getLogger(GetFileSource.class.getName());

    FileSource getBufferReaderFromInputStream(InputStream inputStream, DefaultImportLogProperties logProperties) throws IOException, BaseStatusCode;

    void closeFiles() throws IOException;

    static GetFileSource getInstance(String fileType) throws BaseStatusCode {
        return ImportLogAdapterHandler.getImportLogAdapter().getFileSourceInstance(fileType);
    }
}
