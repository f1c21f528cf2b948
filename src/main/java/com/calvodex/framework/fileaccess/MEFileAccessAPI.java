package com.calvodex.framework.fileaccess;

/**
 * File access of the agent framework. The implementation is named by ME_FILE_CLASSNAME of
 * conf/MEProductLoaderProperties/MEProductLoader.properties.
 */
public interface MEFileAccessAPI {

    /** Writes the bytes to the file, creating its folders, replacing what it held. */
    void writeFile(String filePath, byte[] content) throws Exception;

    void copyFile(String sourceFilePath, String targetFilePath) throws Exception;

    /** Deletes the folder with its contents; true when it is gone. */
    boolean deleteDirectory(String folderPath) throws Exception;
}
