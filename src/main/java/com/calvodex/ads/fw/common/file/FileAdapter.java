package com.calvodex.ads.fw.common.file;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept where all servers of the installation reach them, configured as FILE_ADAPTER.
 */
public interface FileAdapter {

    InputStream readCommonFile(String path) throws Exception;

    OutputStream writeCommonFile(String path) throws Exception;

    boolean isCommonFileExists(String path) throws Exception;
}
