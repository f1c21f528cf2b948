/*
 * String keys shared by the ticketing API code: the top-level map keys for request data,
 * identifiers and results, the four places an API value can be sent (property, header, query, URL
 * parameter), and the attribute names of one pagination entry.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool;

public class APFAPIConstants {
    public static final String REQUEST_DATA = "REQUEST_DATA";
    public static final String UNIQUE_IDENTIFIER = "UNIQUE_IDENTIFIER";
    public static final String IS_SUCCESS = "IS_SUCCESS";
    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String RESULT = "RESULT";
    /**
     * Status codes are kept as strings, so compare them with equals against string values, not
     * numbers.
     */
    public static final String UNABLE_TO_PROCESS = "422";
    public static final String NOT_FOUND = "404";

    public static final String ERROR_STATUS = "ERROR_STATUS";

    public static final class APIProps {
        public static final String PROPERTY = "PROPERTY";
        public static final String HEADER = "HEADER";
        public static final String QUERY = "QUERY";
        public static final String URL_PARAM = "URL_PARAM";
    }

    /**
     * Keys read from each pagination entry by setActionPagination: TYPE picks the target map,
     * ATTRIBUTE_NAME the key, and INITIAL_VALUE or EXECUTION_VALUE the value.
     */
    public static final class PageDetails {
        public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
        public static final String EXECUTION_VALUE = "EXECUTION_VALUE";
        public static final String TYPE = "TYPE";
        public static final String INITIAL_VALUE = "INITIAL_VALUE";
        public static final String INCREMENT_VALUE = "INCREMENT_VALUE";
    }

}
