/*
 * Contract for fetching an import file into a FileSource and closing whatever the fetch opened;
 * BasicImportFileFetcher implements it.
 */
package com.calvodex.itsf.common.logcollection.importlog.file;

import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;

public interface ImportFileFetchAdapter {
    FileSource fetchFile(DefaultImportLogProperties importLogProperties) throws Exception;
    void close(boolean canDeleteFile);
}
