/*
 * Contract for a cloud log file reader: set it up with init, check status, bracket each object
 * with preAction and postAction around process, then record results with updateLogStoreDB and
 * report errors through handleException.
 */
package com.calvodex.itsf.common.logcollection;

import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;

import org.json.JSONObject;

public interface CloudSourcesFileReaderAdapter {

    boolean validateAndUpdateStatus() throws Exception;

    void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception;

    boolean preAction(String resourceId);

    Long process(String key) throws Exception;

    boolean postAction();

    void updateLogStoreDB(Integer collectionStatus, Object lastScanTime, Object lastDocumentTime) throws Exception;

    void handleException(String errorCode);

    boolean isFlushed();
}
