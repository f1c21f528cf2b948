package com.calvodex.ela.server.importlog.protocols;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.pattern.filter.DynamicFileNameFilter;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FileSource;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for any import Protocol handler
 */

public abstract class BaseProtocolHandler {

    protected String filePath; //Normalized absolute path location of the file

    protected ImportProtocolBean importProtocolBean;

    /**
     * Stays null here; only subclasses assign it.
     */
    protected FileSource fileSource = null;

    protected LogProperties logProperties;

    /**
     * Never set by this class; subclasses decide when it becomes true.
     */
    protected boolean isFileExists = false;

    public BaseProtocolHandler(String filePath, ImportProtocolBean importProtocolBean, LogProperties logProperties) {
        this.filePath = filePath;
        this.importProtocolBean = importProtocolBean;
        this.logProperties = logProperties;
    }


    /**
     * Checks the file's existence
     *
     * @return boolean value of status
     * @throws BaseStatusCode
     * @throws IOException
     */
    public abstract boolean checkFileExistence() throws BaseStatusCode, IOException;



    /**
     * download the file that is represented by this ProtocolHandler instance
     *
     * @param location location is the temp file location to where the file has to be downloaded.
     * @return
     * @throws IOException
     * @throws BaseStatusCode
     */
    public abstract FileSource downloadFile(String location) throws IOException, BaseStatusCode;

    /**
     * download the file that is represented by this ProtocolHandler instance
     *
     * @param location location is the temp file location to where the file has to be downloaded.
     * @param skipSize Skip the file size check.
     * @return
     * @throws IOException
     * @throws BaseStatusCode
     */
    public FileSource downloadFile(String location, boolean skipSize) throws IOException, BaseStatusCode {
        // The default ignores skipSize. A handler that can skip the size check must override this.
        return downloadFile(location);
    }



    /**
     * Method can be used to get the file size of remote file.
     *
     * @return file size
     * @throws BaseStatusCode
     * @throws IOException
     */
    public abstract long getFileSize() throws BaseStatusCode, IOException;


    /**
     * Method to list-out files available in the specific location
     *
     * @param deviceName
     * @param location
     * @param returnObject
     * @return
     * @throws Exception
     */
    public ArrayList<JSONObject> listFiles(String deviceName, String location, final JSONObject returnObject) throws Exception {
        // Lists with no name filter and converts each entry to JSON in listing order. An entry
        // whose conversion throws JSONException is left out, and the rest are still returned.
        ArrayList<JSONObject> fileNameObjects = new ArrayList<>();
        ArrayList<ImportFileNameBean> importFileNames = listFiles(deviceName, location, returnObject, null);
        importFileNames.stream().forEachOrdered(importFileNameBean -> {
            try {
                fileNameObjects.add(ImportProtocolUtils.getFileJSONObject(importFileNameBean.isDirectory(), importFileNameBean.getParentDirectoryLocation(), importFileNameBean.getFileName()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        return fileNameObjects;
    }




    /**
     * List files available in the specific location
     * @param deviceName
     * @return objects contains file name and location and whether it is a directory or not
     * @throws Exception
     */
    public abstract ArrayList<ImportFileNameBean> listFiles(String deviceName, String location, final JSONObject returnObject, final DynamicFileNameFilter fileNameFilter) throws Exception;




    /**
     * close all the opened and used streams and close the parser instance.
     *
     * @throws IOException
     * @throws BaseStatusCode
     */
    public abstract void close() throws BaseStatusCode, IOException;
}
