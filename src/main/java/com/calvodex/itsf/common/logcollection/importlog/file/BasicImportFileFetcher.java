/*
 * Fetches an import file over the protocol chosen from the import properties and returns a
 * FileSource of readers for it. fetchFile resolves the protocol handler, downloads the stream,
 * picks a GetFileSource by file extension and records the total file size. The handler and the
 * file source are kept in fields, so close only has work to do after fetchFile has run.
 */
package com.calvodex.itsf.common.logcollection.importlog.file;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.datasource.GetFileSource;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

public class BasicImportFileFetcher implements ImportFileFetchAdapter{
    private static final Logger LOGGER = Logger.getLogger(BasicImportFileFetcher.class.getName());
    /**
     * Assigned in fetchFile, even when the lookup returns null, and closed in close.
     */
    BaseProtocolHandler protocolHandler = null;
    GetFileSource getFileSource = null;

    @Override
    public FileSource fetchFile(DefaultImportLogProperties importLogProperties) throws BaseStatusCode, IOException, ClassNotFoundException, DataAccessException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException, JSONException {
        this.protocolHandler = ImportProtocolUtils.resolveProtocolHandler(importLogProperties);
        // Every failure on this path, whether no handler, no stream, no file source or an empty
        // reader list, throws the same status code.
        if(this.protocolHandler == null) {
            throw BaseStatusCode.getBaseStatusCode(5000);
        }
        InputStream inputStream = protocolHandler.downloadFile("imported_files");
        if(inputStream == null) {
            throw BaseStatusCode.getBaseStatusCode(5000);
        }

        FileSource fileSource = this.getBufferReaderList(inputStream, importLogProperties);
        if(fileSource == null) {
            throw BaseStatusCode.getBaseStatusCode(5000);
        }
        else if(fileSource.getBufferedReaders() != null && fileSource.getBufferedReaders().size() != 0) {
            // The total size comes from the protocol handler, not from the FileSource, whose size
            // GetDefaultFileSource leaves at zero.
            importLogProperties.setTotalFileSize(protocolHandler.getFileSize());
            return fileSource;
        }
        throw BaseStatusCode.getBaseStatusCode(5000);
    }

    private FileSource getBufferReaderList(InputStream inputStream, DefaultImportLogProperties logProperties) throws IOException, BaseStatusCode {
        // The file type is the extension of the complete file path, without the dot.
        this.getFileSource = GetFileSource.getInstance(FilenameUtils.getExtension(logProperties.getCompleteFilePath()));
        return this.getFileSource.getBufferReaderFromInputStream(inputStream, logProperties);
    }

    @Override
    public void close(boolean canDeleteFile) {
        try {
            LOGGER.log(Level.INFO, "IMPORT: closing remote connections");
            // The handler is closed before the file source; an exception from the handler's close
            // is logged and skips closeFiles.
            if(this.protocolHandler != null) {
                this.protocolHandler.close();
            }
            if(this.getFileSource != null) {
                this.getFileSource.closeFiles();
            }
        } catch (BaseStatusCode | IOException e) {
            LOGGER.log(Level.SEVERE, "Exception : Unable to close the file", e);
        }
    }
}
