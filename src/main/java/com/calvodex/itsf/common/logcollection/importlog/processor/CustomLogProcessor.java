/*
 * Previews a log file during import: it reads at most 50 logical log records, extracts fields from
 * each and keeps the results for the caller to read through the getters. process opens a
 * LogBuilder, iterates its joined records, fills a reused field table per record, converts TIME to
 * display text, runs the common patterns and copies each record into extractedLogs. Matching
 * pattern ids and format details collect in formatObject, and field names collect in
 * parsedFieldKeys. All results live in instance fields, so a caller should run process once on a
 * fresh instance and read the getters afterwards.
 */
package com.calvodex.itsf.common.logcollection.importlog.processor;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.log.parser.extractor.BaseFieldExtractor;
import com.calvodex.itsf.common.log.parser.extractor.LogFieldExtractor;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.processor.sap.SAPLogBuilder;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomLogProcessor extends DefaultImportProcessor {

    private static final Logger LOGGER = Logger.getLogger(CustomLogProcessor.class.getName());

    private String fileName;
    /**
     * Field names seen across all stored records, with quote characters removed; a set, so each
     * name appears once.
     */
    private Set<String> parsedFieldKeys = new HashSet<String>();
    private JSONObject formatObject = new JSONObject();
    private JSONArray extractedLogs = new JSONArray();

    /**
     * Despite the name, each call builds a new instance, so every caller gets empty result fields.
     */
    public synchronized static CustomLogProcessor getInstance() {
        return new CustomLogProcessor();
    }

    public Void process(DefaultImportLogProperties logProperties) throws Exception {

        // Open must run before iterator(), because it primes the builder's look-ahead line and
        // sets the open flag that hasNext checks.
        LogBuilder logBuilder = getLogBuilder(logProperties);

		/*
         * This method should called and executed before getting logs for any
		 * such initializations
		 */
        logBuilder.open();
        logProperties.setScanEndTime(System.currentTimeMillis());
        Iterator iterator = logBuilder.iterator();
        fileName = logProperties.getFileName();

        // The header line is whatever open restored; it stays null unless the properties held an
        // earlier line count above zero.
        BaseFieldExtractor fieldExtractor = new LogFieldExtractor(logProperties.getLogFormatId(), logBuilder.getHeaderLine());

        // Only positive format ids look up display name and type; the stored LogType is copied
        // into every record later.
        if (logProperties.getLogFormatId() > 0){

            JSONObject formatDetails = ITSFFormatUtil.getLogFormatDetailsJson(logProperties.getLogFormatId());
            formatObject.put("formatDispName", formatDetails.getString("FORMAT_DESC"));
            String formatName = formatDetails.getString("FORMAT_NAME");
            formatObject.put("LogType", formatName);

            if("eventlog_archive".equals(formatName)) {
                throw BaseStatusCode.getBaseStatusCode(1200005L);
            }
        }

        LOGGER.fine("IMPORT: " + logProperties.getCompleteFilePath()
                + " Import Started");

        logProperties.setStatus(ImportStatus.IN_PROGRESS.getStatusCode());
        logProperties.setSize(logBuilder.getTotalFileSize());

        // One formatter serves every record's TIME value in this run.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ImplProvider.getDateFormatAdapter().getDisplayDateFormat());

        // Insertion order is kept and ids repeated across records are stored once.
        LinkedHashSet<Integer> matchingDefPatternIds = new LinkedHashSet<Integer>();
        // One table is cleared and refilled per record; insertToArray copies its entries into a
        // new JSONObject, so clearing it does not touch stored records.
        Hashtable<String, Object> extractedFields = new Hashtable<String, Object>();
        // The cap counts entries already in extractedLogs, so skipped or blank lines do not use it
        // up.
        while (iterator.hasNext() && this.extractedLogs.length() < 50) {
            List<Integer> matchingDefIds = Collections.EMPTY_LIST;
            String logLine = iterator.next().toString();
            if (StringUtil.isNullOrEmpty(logLine)) {
                continue;
            }
            extractedFields.clear();

            // Negative format ids are marked with a dash instead of a numeric id and carry no
            // LOGTYPE.
            if (logProperties.getLogFormatId() < 0L) {
                extractedFields.put("FORMATID", "-");
            } else {
                extractedFields.put("FORMATID", logProperties.getLogFormatId());
                extractedFields.put("LOGTYPE", formatObject.get("LogType"));
            }

            extractedFields.put("RAWLOG", logLine);


            fieldExtractor.extractFields(extractedFields, logLine);
            // An empty field name from the extractor is dropped before the record is stored.
            if (extractedFields.containsKey(""))
                extractedFields.remove("");

            //Used this SKIP_THIS_LOG Key in extractedFields only to identify whether to discard the log or not
            if (extractedFields.containsKey("SKIP_THIS_LOG") && extractedFields.get("SKIP_THIS_LOG").equals("1"))
                continue;

            // Instead of parsing HOUR and HOUROFDAY, making use of the TIME field alone now
            // So clearing the values from the extracted log objects
            if (extractedFields.containsKey("HOUR"))
                extractedFields.remove("HOUR");

            if (extractedFields.containsKey("HOUROFDAY"))
                extractedFields.remove("HOUROFDAY");

            // TIME is read as epoch milliseconds; NumberUtils.toLong gives 0 for text that is not
            // a number, so "abc" is shown as the epoch instant in the display format. Records with
            // no TIME get the current time instead.
            if (extractedFields.containsKey("TIME")) {
                Long timeInMillis = NumberUtils.toLong(extractedFields.get("TIME").toString());
                extractedFields.put("TIME", simpleDateFormat.format(timeInMillis));
            } else {
                extractedFields.put("TIME", simpleDateFormat.format(System.currentTimeMillis()));
            }

            // Pattern ids returned for this record are merged into the run-wide set.
            matchingDefIds = ClpApi.applyAllCommonPatterns(logLine, extractedFields);
            matchingDefPatternIds.addAll(matchingDefIds);

            insertToArray(extractedFields);
        }

        formatObject.put("MatchingDefIds", new JSONArray(matchingDefPatternIds));

        // Close is reached only when the loop ends normally; it also sets the builder's processed
        // size to the total size.
        logBuilder.close();
        return null;
    }

    @Override
    protected LogBuilder getLogBuilder(DefaultImportLogProperties logProperties)
            throws IllegalAccessException, DataAccessException,
            BaseStatusCode, IOException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        // Chooses the SAP reader when the report's name equals the SAP ERP audit format name,
        // otherwise the plain LogBuilder.
        return  ITSFFormatUtil.getReportName(
                logProperties.getReportId()).equals(LogFormats.SAP_ERP_AUDIT.getFormatName()) ? new SAPLogBuilder(logProperties)
                : new LogBuilder(logProperties);
    }

    private void insertToArray(Map<String, Object> extractedFields) throws JSONException {

        JSONObject extractedLogJSONObject = new JSONObject();
        // RAWLOG is removed from the table and stored as MESSAGE, so it is neither copied under
        // its own name nor added to parsedFieldKeys.
        extractedLogJSONObject.put("MESSAGE", extractedFields.remove("RAWLOG"));

        Set<String> keys = extractedFields.keySet();
        for (String key : keys) {
            extractedLogJSONObject.put(key, extractedFields.get(key));
        }
        // Quote characters are stripped only from the names kept in parsedFieldKeys; the stored
        // record keeps the original names, so a name "\"USER\"" is listed as USER.
        parsedFieldKeys.addAll(extractedFields.keySet().stream().map(s -> s.replaceAll("[\"']", "")).collect(Collectors.toList()));
        this.extractedLogs.put(extractedLogJSONObject);
    }



    public String getFileName() {
        return this.fileName;
    }

    public JSONArray getParsedFieldKeys() {
        // A new array is built from a HashSet on each call, so the order of names is not fixed.
        return new JSONArray(this.parsedFieldKeys);
    }

    public JSONArray getExtractedLogs() {
        // The live array is returned, so changes made by the caller show up in later reads.
        return this.extractedLogs;
    }

    public JSONObject getFormatObject() {
        return this.formatObject;
    }

}
