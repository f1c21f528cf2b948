/*
 * Defines the hooks a product supplies to the log import feature. These cover request and
 * configuration pre-checks, schedule details and next run times, deletion and timeout handling.
 * They also cover per-line field extraction, a post-import action, and creation of file sources
 * and readers. ImportLogAdapterHandler resolves the product's implementation, and
 * DefaultImportLogImpl supplies defaults for some of these methods.
 */
package com.calvodex.itsf.common.logcollection.importlog.adapter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.log.parser.extractor.BaseFieldExtractor;
import com.calvodex.itsf.common.logcollection.LogProcessor;
import com.calvodex.itsf.common.logcollection.importlog.datasource.GetFileSource;
import com.calvodex.itsf.common.logcollection.importlog.processor.LogBuilder;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Import Log Extension
 */
public interface ImportLogAdapter {

    /**
     * Can reject a request by throwing BaseStatusCode as well as by returning a boolean.
     */
    boolean preAction(HttpServletRequest request , JSONObject params) throws BaseStatusCode;

    /**
     * To run Product Specific InitialAction Service
     */
    void preConfigAction(final LogSourceInfo logSourceInfo) throws DataAccessException, IOException;

    /**
     * To get Import pre Status
     */
    long getPreImportStatus(long id) throws Exception;


    /**
     * DefaultImportLogImpl returns a new empty JSONObject here.
     */
    JSONObject getServerDetails();

    JSONObject getScheduleDetails(JSONObject log) throws Exception;

    void getScheduleIntervalJson(Long interval, JSONObject additionalData) throws Exception;

    Long getNextScheduleTime(Long logSourceID) throws Exception;

    public void customizeImportTableResults(JSONObject jsonObject)throws Exception;

    /**
     * DefaultImportLogImpl returns null, so callers cannot rely on getting a list.
     */
    ArrayList<String> listNativeShares(String serverHost, String loginName);

    /**
     * DefaultImportLogImpl returns false without doing anything.
     */
    boolean processProductSpecificImport(DefaultImportLogProperties logProperties) throws Exception;

    void deleteImport(DataObject dataObject) throws DataAccessException;

    /**
     * Receives the processor, the builder, the start time, the time taken, the time gap and a JSON
     * status, so an implementation can decide how a slow import proceeds.
     */
    boolean handleImportTimeout(LogProcessor processor, LogBuilder logBuilder, String processStartTime, Double timeTaken, DefaultImportLogProperties logProperties, long timeGap, JSONObject diffTimeStatus) throws Exception;

    /**
     * @return true if the log needs to be processed/sent
     * @throws Exception
     */
    boolean extractLogFields(String log, BaseFieldExtractor fieldExtractor, Hashtable<String, Object> logHash, DefaultImportLogProperties logProperties) throws Exception;

    boolean postAction(DefaultImportLogProperties logProperties);

    void createImportSchedule( Long recordId, String configMode) throws Exception;
    GetFileSource getFileSourceInstance(String logsourcetype);

    /**
     * In DefaultImportLogImpl the path is not used and the reader is wrapped in an
     * ImportBufferedReader.
     */
    BufferedReader getBufferReader(Reader reader,String logSourcePath );

    boolean isScheduleHistoryNeeded(DefaultImportLogProperties logProperties) throws Exception;

    Long updateAndGetFormatConfigId(Long formatConfigId, Long applicationId)throws Exception;

}
