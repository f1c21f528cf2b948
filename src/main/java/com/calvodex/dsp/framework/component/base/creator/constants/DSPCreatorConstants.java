/*
 * Holds string constants for calls to the Creator v2 API, such as HTTP methods, query keys and URL
 * templates. Nested enums cover response classification, keys for data-processor results, sync
 * types and modes, and record states. CreatorAPIResponseConstants maps each listed pair of HTTP
 * status and Creator response code to three flags that drive the fetch loop: whether the reply is
 * valid, whether it carries data, and whether the request should be made again. Any pair that is
 * not listed maps to OTHER_CODE.
 */
package com.calvodex.dsp.framework.component.base.creator.constants;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public enum DSPCreatorConstants {
    POST("POST"),
    PATCH("PATCH"),
    DELETE("DELETE"),
    GET("GET"),
    CODE("code"),
    MESSAGE("message"),
    /**
     * Templates filled by MessageFormat with the owner name, the app link name and the form or
     * report link name.
     */
    CREATOR_FORM_URL("https://creator.zoho.in/publishapi/v2/{0}/{1}/form/{2}"),
    CREATOR_REPORT_URL("https://creator.zoho.in/publishapi/v2/{0}/{1}/report/{2}"),
    PRIVATELINK("privatelink"),
    CRITERIA("criteria"),
    /**
     * Appended, with a comparison and an offset, to a caller criteria when CreatorReport pages
     * through results.
     */
    FROM("from"),
    REPORT("REPORT"),
    FORM("FORM"),
    /**
     * Criteria field that is compared against the last stored USN in incremental fetches.
     */
    USN_NO("USN_NO"),
    UNIQUE_ID("UNIQUE_ID"),
    PK_ID("PK_ID"),
    DATA("data");


    private String value;

    public String getValue() {
        return value;
    }

    DSPCreatorConstants(String value) {
        this.value = value;
    }

    /**
     * Constructor flags come in the order isValid, hasData, makeRequest; message is a
     * MessageFormat pattern that takes the Creator code as {0} and the response text as {1}.
     */
    public enum CreatorAPIResponseConstants {
        VALID_AND_HAS_DATA_CODE(200, 3000, true, true, true, ""),
        API_LIMIT_REACHED_FOR_ACCOUNT(200, 4000, true, false, false, "API Limit reached for an account code={0} message={1}"),
        NO_RECORD_FOUND_IN_REPORT(200, 3930, true, false, false, "No record found in report code= {0} message = {1}"),
        /**
         * Counted as valid with no data and no retry, so a fetch that gets it ends as a success.
         */
        NO_RECORD_FOUND_IN_REPORT_FOR_CRITERIA(404, 3100, true, false, false, "No records matched with given criteria: code= {0} message= {1}"),
        /**
         * The only entry with makeRequest set, so it is the only reply on which a fetch retries.
         */
        TOO_MANY_REQUESTS(429, 2955, true, false, true, "Too Many Requests error : code= {0} message= {1}"),
        AUTHORIZATION_ERROR_CODE(401, 2945, false, false, false, "Authorization Failed error: code= {0} message= {1}"),
        INVALID_API_URL_FORMAT(404, 1000, false, false, false, "Invalid Api Url error: code= {0} message= {1}"),
        FORBIDDEN(403, 2898, false, false, false, "Forbidden error: code= {0} message= {1}"),
        /**
         * Fallback for any unlisted pair; its own key, -1_-1, is also stored in the map.
         */
        OTHER_CODE(-1, -1, false, false, false, "HTTP request failed: code= {0} , message= {1}");

        private final int httpCode;
        private final int creatorCode;
        private final boolean isValid;
        private final boolean hasData;
        private final boolean makeRequest;
        private String message;

        /**
         * Keys have the form httpCode_creatorCode, so entries that share a status, such as 404
         * with 3100 and 404 with 1000, stay distinct.
         */
        private static HashMap<String, CreatorAPIResponseConstants> enumMap = new HashMap<>();

        private static final String SEPARATOR = "_";

        static {
            // Filled once when the class loads; if two constants had the same key, the later one
            // would win.
            Arrays.stream(CreatorAPIResponseConstants.values()).iterator().forEachRemaining(object -> enumMap.put(object.getHttpCode() + SEPARATOR + object.getCreatorCode(), object));
        }

        CreatorAPIResponseConstants(int httpCode, int creatorCode, boolean isValid, boolean hasData, boolean makeRequest, String message) {
            this.httpCode = httpCode;
            this.creatorCode = creatorCode;
            this.isValid = isValid;
            this.hasData = hasData;
            this.makeRequest = makeRequest;
            this.message = message;
        }


        /**
         * Reads the body's code field, which must be present, and looks up the pair; for example,
         * status 429 with code 2955 gives TOO_MANY_REQUESTS, while status 500 with any code gives
         * OTHER_CODE.
         */
        public static CreatorAPIResponseConstants validateResponse(int responseCode, JSONObject response) throws InterruptedException {
            int code = response.getInt(DSPCreatorConstants.CODE.getValue());
            CreatorAPIResponseConstants result = enumMap.getOrDefault(responseCode + SEPARATOR + code, OTHER_CODE);
            return result;
        }

        /**
         * Formats this constant's pattern with the body's code and the text chosen by
         * fetchMessageFromResponse.
         */
        public String getMessage(JSONObject response) {
            int code = response.getInt(DSPCreatorConstants.CODE.getValue());
            return MessageFormat.format(message, code, fetchMessageFromResponse(response));
        }

        /**
         * Takes message if present, otherwise description, otherwise an empty string.
         */
        private static String fetchMessageFromResponse(JSONObject response) {
            String message = "";
            if (response.has(DataProcessorConstants.MESSAGE.getValue())) {
                message = response.getString(DataProcessorConstants.MESSAGE.getValue());
            } else if (response.has(DataProcessorConstants.DESCRIPTION.getValue())) {
                message = response.getString(DataProcessorConstants.DESCRIPTION.getValue());
            }
            return message;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public int getCreatorCode() {
            return creatorCode;
        }

        public boolean isValid() {
            return isValid;
        }

        public boolean isHasData() {
            return hasData;
        }

        public boolean isMakeRequest() {
            return makeRequest;
        }
    }

    public enum SLEEPTIME {
        SLEEP_TIME(60000L); //which means 60 seconds

        private final long value;

        SLEEPTIME(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Keys of the JSON objects exchanged with data processors and returned by viewAllRecords.
     */
    public enum DataProcessorConstants {
        IS_VALID("isValid"), MESSAGE("message"), DESCRIPTION("description"), HAS_DATA("has_data"), MAKE_REQUEST("makeRequest"), IS_SUCCESS("isSuccess");
        private final String value;

        DataProcessorConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stored as SYNC_TYPE; DROP_AND_ADD_SYNC makes CreatorReportActionDetails start from USN 0.
     */
    public enum SyncType {
        RESULTANT_SYNC(1L), ACTUAL_SYNC(2L), DROP_AND_ADD_SYNC(3L);
        private final Long value;

        SyncType(Long value) {
            this.value = value;
        }
        public Long getValue() {
            return value;
        }
    }

    public enum SyncMode {
        FILE_MODE(1l), API_MODE(2l);
        private final long value;

        SyncMode(Long value) {
            this.value = value;
        }
        public long getValue() {
            return value;
        }
    }

    public enum DataState {
        STATE("STATE"), ADDED("ADDED"), UPDATED("UPDATED"), DELETED("DELETED");
        private final String value;

        DataState(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }
}
