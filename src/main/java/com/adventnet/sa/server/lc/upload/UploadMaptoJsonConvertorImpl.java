/*
 * Converts one log record map into a JSON object for upload. SEVERITY is turned into text by
 * LogSearchUtils, with a Windows flag taken from HOSTTYPE, and TIME is copied to "_zl_timestamp".
 * Other non-empty fields are lowercased, and one of the message fields is copied under MESSAGE.
 * The class keeps no state beyond its constants.
 */
package com.adventnet.sa.server.lc.upload;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.log360.agent.upload.filter.UploadMaptoJsonConvertor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UploadMaptoJsonConvertorImpl implements UploadMaptoJsonConvertor {
    private static final Logger LOGGER = Logger.getLogger(UploadMaptoJsonConvertorImpl.class.getName());
    private static final String LOGTYPE_FIELDNAME = "HOSTTYPE";
    /**
     * These fields are either written in their own form above or not uploaded at all.
     */
    private static final HashSet<String> UNWANTED_UPLOAD_FIELDS = new HashSet(Arrays.asList("TIME", "SEVERITY", "INDEX_NAME", "UUID"));
    private static final String DEFAULT_MESSAGE_FIELD_NAME = "MESSAGE";
    /**
     * The loop below lets later entries overwrite earlier ones, so MSGFIELD wins over MESSAGE, and
     * MESSAGE wins over RAWLOG; message values are copied without lowercasing.
     */
    private static final LinkedHashSet<String> MESSAGE_FIELDS = new LinkedHashSet(Arrays.asList("RAWLOG", "MESSAGE", "MSGFIELD"));

    public JSONObject jsonConvertor(Map log) {
        try{
        JSONObject jsonObject = new JSONObject();
        if (log.containsKey("SEVERITY")) {
            Object logType = log.get(LOGTYPE_FIELDNAME);
            // The Windows check matches "windows" anywhere in HOSTTYPE, in any case.
            boolean isWindows = logType != null && logType.toString().toLowerCase().contains("windows");
            Object severityValue = log.get("SEVERITY");
            Object severityString = LogSearchUtils.convertToSeverityString(severityValue, isWindows);
            if (severityString != null) {
                jsonObject.put("SEVERITY", severityString);
            }
        }
        if (log.containsKey("TIME")) {
            jsonObject.put("_zl_timestamp", log.get("TIME"));
        }
        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) log.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Skips null values, the literal "-", and the reserved and message fields, so the
            // translated SEVERITY is not overwritten; a value such as "Srv01" is uploaded as
            // "srv01", with its key unchanged.
            if (value != null && !"-".equals(value) && !UNWANTED_UPLOAD_FIELDS.contains(key) && !MESSAGE_FIELDS.contains(key)) {
                jsonObject.put(entry.getKey(), value.toString().toLowerCase());
            }
        }
        for (String messageField : MESSAGE_FIELDS) {
            if(log.containsKey(messageField)){
                jsonObject.put(DEFAULT_MESSAGE_FIELD_NAME, log.get(messageField));
            }
        }
        return jsonObject;
        } catch (Exception e) {
            // Any exception logs the whole map and leads to a null return, so callers must handle
            // null.
            LOGGER.log(Level.SEVERE, "exception while converting the log map format to json " + log + " while uploading", e);
        }
        return null;
    }

}
