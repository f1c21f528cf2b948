/*
 * Parses the start of one log file into a preview: up to 50 records with extracted fields, the
 * names of the fields seen, the matching common-pattern ids and the log type description. process
 * must run before the getters. It opens a LogBuilder in custom-field-extraction mode and takes a
 * line iterator either from a class named for the log format or from the builder. Each non-empty
 * line goes through the format's field extractor and the common patterns, and insertToArray turns
 * each surviving record into a JSON object keyed by display names. The result fields are never
 * reset, so a second process call on the same instance adds to what the first left.
 */
package com.calvodex.ela.server.importlog.processors;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomLogProcessor {

    private static final Logger LOGGER = Logger.getLogger(CustomLogProcessor.class.getName());

    private String fileName;

    /**
     * Internal field names, with quote characters removed, gathered from every record; these are
     * not display names.
     */
    private Set<String> parsedFieldKeys = new HashSet<>();

    private JSONObject formatObject = new JSONObject();

    /**
     * Preview records; process stops reading once this holds 50 entries.
     */
    private JSONArray extractedLogs = new JSONArray();

    /**
     * Maps internal custom field names to display names; names absent from it are used as they
     * are.
     */
    private final Map<String, String> customADSFieldsNameMap;

    public CustomLogProcessor() throws Exception {
        customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
    }

    public void process(LogProperties logProperties) throws Exception {
        LogBuilder logBuilder = new LogBuilder(logProperties);
        logBuilder.setIsCustomFieldExtraction(true);
        logBuilder.open();
        logProperties.setLastImport(System.currentTimeMillis());

        // A non-null result names an iterator class in the first element and the method to call on
        // it in the second. The class is built reflectively with the LogProperties and LogBuilder,
        // and its iterator replaces the builder's own.
        String[] iteratorClass = ImportUtils.getIterator(logProperties.getLogFormatId());
        Iterator<?> iterator;
        WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
        if (iteratorClass != null) {
            dynamicClass.forName(iteratorClass[0], "com.calvodex.ela.server.importlog.LogBuilder");
            Class[] int_args_class = {LogProperties.class, LogBuilder.class};
            Constructor constructor = dynamicClass.getConstructor(int_args_class);
            Object[] int_args = {logProperties, logBuilder};
            Object object = null;
            object = constructor.newInstance(int_args);
            Method dynamicConMethod = dynamicClass.getDeclaredMethod(iteratorClass[1], "iterator");
            iterator = (Iterator) dynamicConMethod.invoke(object);
        } else {
            iterator = logBuilder.iterator();
        }

        fileName = logProperties.getFileName();

        BaseFieldExtractor fieldExtractor = ExtractedResultListener.getFieldExtractor(logProperties.getLogFormatId(), logBuilder);

        // Only positive format ids have a description stored here. A format named eventlog_archive
        // is rejected with a status code instead of being previewed.
        if (logProperties.getLogFormatId() > 0) {
            formatObject.put("LogType", FormatUtil.getFormatDesc(logProperties.getLogFormatId()));
            if ("eventlog_archive".equals(FormatUtil.getFormatName(logProperties.getLogFormatId()))) {
                throw BaseStatusCode.getBaseStatusCode(11060);
            }
        }

        LOGGER.info("IMPLOG : " + logProperties.getCompleteFilePath() + " Import Started");
        logProperties.setStatus(12195L);
        logProperties.setSize(logBuilder.getTotalFileSize());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        LinkedHashSet<Integer> matchingDefPatternIds = new LinkedHashSet<>();
        Hashtable<String, Object> extractedFields = new Hashtable<>();

        // Blank lines and lines flagged SKIP_THIS_LOG are passed over without counting, so the
        // file may be read past its first 50 lines to fill the preview.
        while (iterator.hasNext() && extractedLogs.length() < 50) {
            List<Integer> matchingDefIds = Collections.EMPTY_LIST;
            String logLine = iterator.next().toString();
            if (Strings.isNullOrEmpty(logLine)) {
                continue;
            }
            // The same Hashtable is reused for every line. insertToArray copies its values into a
            // new JSON object, so clearing here does not affect earlier records. Being a
            // Hashtable, it rejects null keys and values.
            extractedFields.clear();
            // A negative format id marks the record with "-". Any other id records the id itself
            // and the LogType entry from formatObject.
            if (logProperties.getLogFormatId() < 0) {
                extractedFields.put("FORMATID", "-");
            } else {
                extractedFields.put("FORMATID", logProperties.getLogFormatId());
                extractedFields.put("LOGTYPE", formatObject.get("LogType"));
            }

            extractedFields.put("RAWLOG", logLine);
            fieldExtractor.extractFields(extractedFields, logLine);

            if (extractedFields.containsKey("")) {
                extractedFields.remove("");
            }

            // An extractor can drop a line by setting SKIP_THIS_LOG to the string "1"; any other
            // value keeps it.
            if (extractedFields.containsKey("SKIP_THIS_LOG") && extractedFields.get("SKIP_THIS_LOG").equals("1")) {
                continue;
            }
            // Hour values are removed here so they never appear among the preview fields.
            if (extractedFields.containsKey("HOUR")) {
                extractedFields.remove("HOUR");
            }
            if (extractedFields.containsKey("HOUROFDAY")) {
                extractedFields.remove("HOUROFDAY");
            }

            // TIME is taken as epoch milliseconds and shown in the display date format. A
            // non-numeric value parses to 0 and so shows the epoch start, and a missing TIME shows
            // the current time.
            if (extractedFields.containsKey("TIME")) {
                Long timeInMillis = NumberUtils.toLong(extractedFields.get("TIME").toString());
                extractedFields.put("TIME", simpleDateFormat.format(timeInMillis));
            } else {
                extractedFields.put("TIME", simpleDateFormat.format(System.currentTimeMillis()));
            }

            matchingDefIds = ClpApi.applyAllCommonPatterns(logLine, extractedFields);

            // The linked set keeps each id once, in first-seen order: ids [3, 5] followed by [5,
            // 7] give [3, 5, 7].
            matchingDefPatternIds.addAll(matchingDefIds);

            insertToArray(extractedFields);
        }

        formatObject.put("MatchingDefIds", new JSONArray(matchingDefPatternIds));
        logBuilder.close();
    }

    private void insertToArray(final Map<String, Object> extractedFields) throws JSONException {
        JSONObject extractedLogJSONObject = new JSONObject();
        // RAWLOG is moved to MESSAGE and SKIP_OTHER_PRIMARY_RULES is dropped, so neither reaches
        // parsedFieldKeys. These removals change the shared table, which process clears before the
        // next line.
        extractedLogJSONObject.put("MESSAGE", extractedFields.remove("RAWLOG"));
        extractedFields.remove("SKIP_OTHER_PRIMARY_RULES");
        Set<String> keys = extractedFields.keySet();
        for (String key : keys) {
            extractedLogJSONObject.put(customADSFieldsNameMap.getOrDefault(key, key), extractedFields.get(key));
        }
        // Records the internal names, not the display names written above, after removing single
        // and double quotes.
        parsedFieldKeys.addAll(extractedFields.keySet().stream().map(s -> s.replaceAll("[\"\']","")).collect(Collectors.toList()));
        extractedLogs.put(extractedLogJSONObject);
    }

    /**
     * Returns the parsed field names minus the given list. The list must use the same internal,
     * quote-free names to remove anything, and every occurrence of a listed name is removed.
     */
    public JSONArray getDefaultFields(List<String> customfields) {
        JSONArray defaultFields = getParsedFieldKeys();
        List<String> defaultFieldsList = new ArrayList<>();
        for (Object defaultField : defaultFields) {
            defaultFieldsList.add(defaultField.toString());
        }
        defaultFieldsList.removeAll(customfields);
        defaultFields = new JSONArray(defaultFieldsList);
        return defaultFields;
    }

    /**
     * Field names come from ClpApi for the format and are converted to display names where the map
     * has one.
     */
    public JSONArray getCustomFields(final String formatName) {
        JSONArray customADSFields = new JSONArray();
        List<String> customFields = ClpApi.getFieldsAndOpenAttributes(formatName);
        for (String field: customFields) {
            customADSFields.put(customADSFieldsNameMap.getOrDefault(field, field));
        }
        return customADSFields;
    }

    public String getFileName() {
        return fileName;
    }

    public JSONArray getParsedFieldKeys() {
        // Built fresh on each call from a HashSet, so the order of names is unspecified.
        return new JSONArray(parsedFieldKeys);
    }

    public JSONArray getExtractedLogs() {
        // Returns the live array, so changes made by a caller are seen by this instance.
        return extractedLogs;
    }

    public JSONObject getFormatObject() {
        return formatObject;
    }
}
