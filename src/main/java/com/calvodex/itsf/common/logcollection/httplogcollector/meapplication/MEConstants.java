/*
 * Groups the string keys and numeric codes shared by the HTTP log collection handler into nested
 * holder classes. They cover request parameter names, operation names, response field names, HTTP
 * status numbers, response messages, internal upper-case keys, and a map from incoming data field
 * names to log field names. The handler reads the mTCall parameter and switches on the OPERATION
 * values. It fills RESPONSE_FIELD keys with RESPONSE_CODE and RESPONSE_MESSAGE values, and
 * sendJSONResponse turns the responseCode entry into the HTTP status.
 */
package com.calvodex.itsf.common.logcollection.httplogcollector.meapplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MEConstants {

    /**
     * These upper-case keys are kept apart from the camel-case names in PARAMS. For example,
     * INTERNAL.DEVICE_NAME is "DEVICE_NAME" while PARAMS.DEVICE_NAME is "deviceName", so the two
     * cannot be swapped.
     */
    public static class INTERNAL {

        public static final String DEVICE_NAME = "DEVICE_NAME";
        public static final String COMMON_PARAMS = "COMMON_PARAMS";
        public static final String ACCESS_PARAMS = "ACCESS_PARAMS";
        public static final String FORMAT_NAME = "FORMAT_NAME";
        public static final String APP_ID = "APP_ID";
        public static final String FORMAT_ID = "FORMAT_ID";
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String REMOTE_DEVICE = "REMOTE_DEVICE";
        public static final String USERID = "USERID";
        public static final String FORMAT_CONFIG_ID = "FORMAT_CONFIG_ID";
    }

    public static class EXECUTOR {

        public static final long UEM_ACTION_ID = 101;
    }

    public static class PARAMS {

        /**
         * For POST requests, getRequestBodyAsJson writes the resolved host name under this key,
         * replacing any value the client sent in the body.
         */
        public static final String DEVICE_NAME = "deviceName";
        public static final String PRODUCT_NAME = "productName";
        public static final String DATA = "data";
        public static final String APPLICATION_KEY = "applicationKey";
        public static final String FORMAT_NAME = "formatName";
        public static final String FORMAT_ID = "formatId";
        public static final String LOGCOLLECTOR_CLASS = "logcollectorClass";
        public static final String HOST_ID = "hostId";
        /**
         * This is read with getParameter, not from the JSON body. When it is absent, the handler
         * sends an empty object, which gets status 500 because it has no responseCode.
         */
        public static final String MTCALL = "mTCall";
        public static final String FORMAT_CONFIG_ID = "formatConfigId";
    }

    /**
     * The handler's switch compares these values case-sensitively. "Integrate" would fall to the
     * default branch, raise code 1002 and answer 404.
     */
    public static class OPERATION {

        public static final String INTEGRATE = "integrate";
        public static final String PROCESS = "process";
        public static final String DISINTEGRATE = "disintegrate";
    }

    public static class FIELD_MAPPING {

        /**
         * Keys are incoming data field names and values are log field names, for example
         * "priority" maps to "SEVERITY". The map is public and mutable and is filled once in the
         * static block below.
         */
        public static final Map<String, String> DATA_FIELDS_VS_LOG_FIELDS = new HashMap<>();
        private static Set<String> dataFieldsSet;

        static {
            DATA_FIELDS_VS_LOG_FIELDS.put("eventTime", "TIME");
            DATA_FIELDS_VS_LOG_FIELDS.put("module", "MODULE");
            DATA_FIELDS_VS_LOG_FIELDS.put("remarks", "COMMENTS");
            DATA_FIELDS_VS_LOG_FIELDS.put("username", "USERNAME");
            DATA_FIELDS_VS_LOG_FIELDS.put("eventId", "EVENTID");
            DATA_FIELDS_VS_LOG_FIELDS.put("priority", "SEVERITY");
            DATA_FIELDS_VS_LOG_FIELDS.put("userIp", "SOURCE_IP");
            DATA_FIELDS_VS_LOG_FIELDS.put("viewerIp", "CLIENTIP");
            DATA_FIELDS_VS_LOG_FIELDS.put("timeDuration", "DURATION");
            DATA_FIELDS_VS_LOG_FIELDS.put("domainName", "DOMAINNAME");
            DATA_FIELDS_VS_LOG_FIELDS.put("computerName", "DEVICENAME");
            DATA_FIELDS_VS_LOG_FIELDS.put("startTimeISO", "STARTTIME");
            DATA_FIELDS_VS_LOG_FIELDS.put("endTimeISO", "ENDTIME");
        }

        /**
         * Lazily caches the key set on first call. That set is a live view of the map, so later
         * map changes show through it, and removing an element from it removes the map entry.
         */
        public static Set<String> getDataFields() {
            if (dataFieldsSet == null) {
                dataFieldsSet = DATA_FIELDS_VS_LOG_FIELDS.keySet();
            }
            return dataFieldsSet;
        }
    }

    public static class LOG_FIELDS {

        public static final String APP_ID = "APPID";
        public static final String FORMAT_ID = "FORMATID";
        public static final String HOST_NAME = "HOSTNAME";
        public static final String HOST_TYPE = "HOSTTYPE";
        public static final String MESSAGE = "MESSAGE";
        public static final String HOST_ID = "HOSTID";
        public static final String SOURCE = "SOURCE";
        public static final String TYPE = "TYPE";
        public static final String UEM = "Unified Endpoint Management";
        public static final String APPLICATION = "Application";
    }

    public static class APPLICATION_KEY {

        /**
         * Together with CHARACTERS, this describes a key of 10 characters drawn from 36 symbols:
         * 26 upper-case letters and 10 digits.
         */
        public static final Integer LENGTH = 10;
        public static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    }

    public static class RESPONSE_MESSAGE {

        public static final String DEVICE_NAME_EMPTY = "Device name field can't be empty";
        public static final String PRODUCT_NAME_EMPTY = "Product name field can't be empty";
        public static final String DATA_EMPTY = "Data field can't be empty";
        public static final String OPERATION_EMPTY = "Operation field can't be empty";
        public static final String APPLICATION_KEY_EMPTY = "Application key field can't be empty";
        public static final String RECEIVED = "Data received successfully";
        public static final String INTEGRATION_SUCCESS = "Integration success";
        public static final String DISINTEGRATION_SUCCESS = "Dis-Integration success";
        public static final String INTERNAL_SERVER_ERROR = "Internal server error";
        public static final String DUPLICATE_ENTRY = "Entry with the same field exists";
        public static final String NOT_FOUND = "Request can't be processed";
        public static final String INVALID_APPLICATION_KEY = "Invalid Application Key";
        public static final String APPLICATION_DISABLED = "Application disabled in EventLogAnalyzer";
    }

    /**
     * sendJSONResponse removes RESPONSE_CODE before writing the body and uses it only as the HTTP
     * status, while STATUS stays in the body.
     */
    public static class RESPONSE_FIELD {

        public static final String STATUS = "status";
        public static final String MESSAGE = "message";
        public static final String APPLICATION_KEY = "applicationKey";
        public static final String RESPONSE_CODE = "responseCode";
    }

    /**
     * These are boxed Integers, so they are put into the JSON as numbers. sendJSONResponse falls
     * back to INTERNAL_SERVER_ERROR when no code was set.
     */
    public static class RESPONSE_CODE {

        public static final Integer SUCCESS = 200;
        public static final Integer ACCEPTED = 202;
        public static final Integer BAD_REQUEST = 400;
        public static final Integer NOT_FOUND = 404;
        public static final Integer INTERNAL_SERVER_ERROR = 500;
    }

}
