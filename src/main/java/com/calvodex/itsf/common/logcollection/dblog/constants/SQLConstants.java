/*
 * Holds the shared constants for database log collection: names of the configuration tables and
 * their columns, a templated AS400 JDBC URL, date patterns, and sentinel codes. Four enums
 * (incrementer type, database type, join type and criteria relation) pair each constant with a
 * stored numeric code. Each of the four has a getEnum lookup that falls back to a default constant
 * instead of failing. A fifth enum numbers callback stages and has no lookup. CriteriaRelation
 * also renders each relation as SQL operator text, and the class holds no state beyond these
 * static values.
 */
package com.calvodex.itsf.common.logcollection.dblog.constants;

public class SQLConstants {

    public static final String AS400_CONNECTION_STRING                          = "jdbc:as400://{0};user={1};password={2};prompt=false;errors=full;{3}";
    /**
     * Seven placeholders joined with no separators, so whatever is substituted runs together in
     * the order {0} to {6}.
     */
    public static final String AS400_DEVICE_DATE_FORMAT                         = "{0}{1}{2}{3}{4}{5}{6}";
    /**
     * The table names below are mixed case. Changing a value changes the table name used wherever
     * the constant appears, so each value has to stay equal to the real table name.
     */
    public static final String CONNECTION_TABLE_NAME                            = "DBLogConnection";                                                                                //No I18N
    public static final String CONFIGURATION_TABLE_NAME                         = "DBLogStoreConfig";                                                                               //No I18N
    public static final String MAPPER_TABLE_NAME                                = "DBQueryGroup";                                                                                   //No I18N
    public static final String QUERY_TABLE_NAME                                 = "DBQuery";                                                                                        //No I18N
    public static final String LOG_CONTENT_TABLE_NAME                           = "DBLogContent";                                                                                   //No I18N
    public static final String LOG_TABLE_JOIN_TABLE_NAME                        = "DBLogTableJoin";                                                                                 //No I18N
    public static final String LOG_CRITERIA_TABLE_NAME                          = "DBLogCriteria";                                                                                  //No I18N
    public static final String LOG_CRITERIA_VALUE_TABLE_NAME                    = "DBLogCriteriaValue";                                                                             //No I18N
    public static final String LOG_CONFIGURATION_TO_QUERYGROUP_MAPPING          = "DBLogConfigurationToQueryGroupMapping";                                                          //No I18N
    public static final String LOG_DATABASE_DETAILS                             = "DBLogDataBaseDetails";                                                                           //No I18N

    public static final String COLUMN_SERVER_NAME                               = "SERVER_NAME";                            //No I18N
    public static final String COLUMN_INSTANCE_NAME                             = "INSTANCE_NAME";                          //No I18N
    public static final String COLUMN_DATABASE_NAME                             = "DATABASE_NAME";                          //No I18N
    /**
     * The value is PORT rather than DATABASE_PORT, so searching SQL text for the constant's suffix
     * will not find this column.
     */
    public static final String COLUMN_DATABASE_PORT                             = "PORT";
    public static final String COLUMN_CREDENTIAL_ID                             = "CREDENTIAL_ID";                          //No I18N
    public static final String COLUMN_USERNAME                                  = "USERNAME";                               //No I18N
    public static final String COLUMN_PASSWORD                                  = "PASSWORD";                               //No I18N
    public static final String COLUMN_IS_SSL                                    = "IS_SSL";                                 //No I18N
    public static final String COLUMN_CONNECTION_ID                             = "CONNECTION_ID";                          //No I18N
    public static final String COLUMN_IS_SSL_VERIFY                             = "IS_SSL_VERIFY";                          //No I18N
    public static final String COLUMN_ADDITIONAL_PARAMS                         = "ADDITIONAL_PARAMS";                      //No I18N
    public static final String COLUMN_DATABASE_ID                               = "DATABASE_ID";                            //No I18N
    public static final String COLUMN_CONFIGURATION_ID                          = "CONFIGURATION_ID";                       //No I18N
    public static final String COLUMN_IS_ENABLED                                = "IS_ENABLED";                             //No I18N
    public static final String COLUMN_MONITORING_INTERVAL                       = "MONITORING_INTERVAL";                    //No I18N
    public static final String COLUMN_QUERY_LIMIT                               = "QUERY_LIMIT";                    //No I18N
    public static final String COLUMN_TIME_LIMIT                                = "TIME_LIMIT";                    //No I18N
    /**
     * The values TABLE, COLUMN and KEY here, like TYPE, VALUE and CONDITION below, differ from
     * their constant names. TABLE, COLUMN and KEY are also reserved words in standard SQL.
     */
    public static final String COLUMN_LOG_TABLE                                 = "TABLE";                                  //No I18N
    public static final String COLUMN_LOG_COLUMN                                = "COLUMN";                                 //No I18N
    public static final String COLUMN_LOG_ALIAS                                 = "ALIAS";                                  //No I18N
    public static final String COLUMN_KEY_NAME                                  = "KEY";                                    //No I18N
    public static final String COLUMN_QUERY_ID                                  = "QUERY_ID";                               //No I18N
    public static final String COLUMN_VALUE_TYPE                                = "TYPE";                                   //No I18N
    public static final String COLUMN_LEFT_COLUMN                               = "LEFT_COLUMN";                            //No I18N
    public static final String COLUMN_RIGHT_COLUMN                              = "RIGHT_COLUMN";                           //No I18N
    public static final String COLUMN_LEFT_TABLE                                = "LEFT_TABLE";                             //No I18N
    public static final String COLUMN_RIGHT_TABLE                               = "RIGHT_TABLE";                            //No I18N
    public static final String COLUMN_JOIN_TYPE                                 = "JOIN_TYPE";                              //No I18N
    public static final String COLUMN_JOIN_ID                                   = "JOIN_ID";                                //No I18N
    public static final String COLUMN_CRITERIA_ID                               = "CRITERIA_ID";                            //No I18N
    public static final String COLUMN_LOG_INCREMENTER_TYPE                      = "INCREMENTER_TYPE";                       //No I18N
    public static final String COLUMN_VALUE                                     = "VALUE";                                  //No I18N
    public static final String COLUMN_CONDITION                                 = "CONDITION";                              //No I18N
    /**
     * The value is IS_PARAMS, with a trailing S that the constant name lacks.
     */
    public static final String COLUMN_IS_PARAM                                  = "IS_PARAMS";                               //No I18N
    /**
     * The constant is named as an instrument id but holds COLLECTION_CONFIG_ID, and the value is
     * what names the column.
     */
    public static final String COLUMN_INSTRUMENT_ID                             = "COLLECTION_CONFIG_ID";                     //No I18N
    /**
     * Holds GROUP_ID, without the QUERY_ part of the constant name.
     */
    public static final String COLUMN_QUERY_GROUP_ID                            = "GROUP_ID";                           //No I18N
    public static final String COLUMN_SCHEDULE_ID                               = "SCHEDULE_ID";                        //No I18N
    public static final String COLUMN_HOST_ID                                   = "HOST_ID";                                //No I18N
    public static final String COLUMN_HOST_NAME                                 = "HOST_NAME";                              //No I18N

    /**
     * Lower-case, unlike every other string in this group. String.equals is case sensitive, so
     * OPEN or Open would not match it.
     */
    public static final String COLUMN_OPEN_VALUE                                = "open";                                   //No I18N
    public static final String LAST_MESSAGE_TIME                                = "LAST_MSG_TIME";                          //No I18N
    public static final String LAST_SCAN_TIME                                   = "LAST_SCAN_TIME";                         //No I18N
    public static final String NEXT_SCAN_TIME                                   = "NEXT_SCAN_TIME";                         //No I18N
    public static final String LOG_COLLECTION_STATUS                            = "LOG_COLLECTION_STATUS";                         //No I18N
    public static final String COLUMN_DATABASE_TYPE                             = "DATABASE_TYPE";                          //No I18N

    /**
     * A long literal of one hundred thousand: the trailing lower-case l is the long suffix, not a
     * digit. This number is separate from the COLUMN_QUERY_LIMIT column name above.
     */
    public static final long   QUERY_LIMIT                                      = 100000l;
    public static final String DRIVER_STRING                                    = "DRIVER_STRING";                          //No I18N
    public static final String TABLE_NAME                                       = "BASE_TABLE";                             //No I18N
    public static final String CALLBACK_CLASS                                   = "CALLBACK_CLASS";                             //No I18N
    public static final int SET_FETCH_SIZE_LIMIT                                = 2000; //No I18N
    public static final int    MINIMUM_LOG_COUNT_TO_CHECK_DEVICE_AVAILABLITY    = 10000;
    /**
     * All five codes from here to CUSTOM_VALUE are -1, so a -1 on its own cannot show which of
     * these meanings applies; ERROR_CODE == NEW_CONNECTION_CODE is true.
     */
    public static final long NEW_CONNECTION_CODE                                = -1;
    public static final long NEW_CONFIGURATION_CODE                             = -1;
    public static final long ERROR_CODE                                         = -1;
    public static final long NEW_QUERY_GROUP_CODE                               = -1;
    public static final long CUSTOM_VALUE                                       = -1l;
    /**
     * These four are char, not String like OPEN_BRACKET and CLOSE_BRACKET further down, so they
     * append as single characters and compare with ==.
     */
    public static final char FULL_STOP                                          = '.';                                      //No I18N
    public static final char COMMA                                              = ',';                                      //No I18N
    public static final char SPACE                                              = ' ';                                      //No I18N
    public static final char TERMINATOR                                         = 'x';                                      //No I18N

    public static final String COLUMN_CONTENT_ID                                = "CONTENT_ID";                                                                                     //No I18N
    public static final String SSL_AUTHENTICATION_TABLE                         = "DBLOG_IS_SSL_AUTHENTICATION";
    public static final String COLUMN_IS_INCREMENTER                            = "IS_INCREMENTER";                                                                                     //No I18N


    /**
     * Numeric codes 0 to 2 for incrementer kinds; getValue and getEnum convert between a constant
     * and its code.
     */
    public enum LogCollectionIncrementerType {
        NONE                    (0),
        DATE                    (1),
        INCREMENTAL_INTEGER     (2);

        private final int value;

        LogCollectionIncrementerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches.
         * Any unknown code, such as 7, yields NONE, so an unrecognised stored code reads the same
         * as 0.
         */
        public static LogCollectionIncrementerType getEnum(int value) {
            for(LogCollectionIncrementerType e : values())
                if(e.getValue() == value) return e;
            return NONE;
        }
    }

    /**
     * Codes here are long, the same type as the sentinel codes above, and NONE holds 0.
     */
    public enum DatabaseType {
        NONE                            (0),
        POSTGRESQL                      (1),
        MSSQL                           (2),
        MYSQL                           (3),
        ORACLE                          (4),
        AS400                           (5);

        private final long value;

        DatabaseType(long value) {
            this.value = value;
        }

        public long getValue() {
            return this.value;
        }

        /**
         * Same linear scan as the incrementer lookup. An int argument widens to long, so
         * getEnum(5) returns AS400 while getEnum(9) falls back to NONE.
         */
        public static DatabaseType getEnum(long value) {
            for(DatabaseType e : values())
                if(e.getValue() == value) return e;
            return NONE;
        }
    }

    /**
     * In these patterns upper-case MM is the month and yy a two-digit year; lower-case mm would
     * mean minutes. Each yields six digits with no separators, so text like 010203 parses under
     * all three orders and only the chosen pattern decides which part is the day.
     */
    public static final String YYMMDD_FORMAT                                          = "yyMMdd"; //No I18N
    public static final String DDMMYY_FORMAT                                          = "ddMMyy"; //No I18N
    public static final String MMDDYY_FORMAT                                          = "MMddyy"; //No I18N

    /**
     * There is no NONE member here: code 0 is INNER_JOIN, and it is also the fallback.
     */
    public enum JoinType {
        INNER_JOIN          (0),
        LEFT_JOIN           (1),
        RIGHT_JOIN          (2),
        OUTER_JOIN          (3);

        private final int value;

        JoinType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An unknown code, for example 9, returns INNER_JOIN, the same as a stored 0.
         */
        public static JoinType getEnum(int value) {
            for(JoinType e : values())
                if(e.getValue() == value) return e;
            return INNER_JOIN;
        }

    }

    /**
     * Codes 0 to 11. The stored code picks the constant, and toString gives the text written for
     * it.
     */
    public enum CriteriaRelation {
        EQUALS              (0),
        GREATER_THAN        (1),
        GREATER_THAN_EQUAL  (2),
        LESS_THAN           (3),
        LESS_THAN_EQUAL     (4),
        NOT_EQUALS          (5),
        IN                  (6),
        IS_NOT              (7),
        ORDERBY             (8),
        GROUPBY             (9),
        AS400_ARROW         (10),
        ON                  (11);

        private final int value;

        CriteriaRelation(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown codes fall back to EQUALS, so a code such as 12 produces an equality relation.
         */
        public static CriteriaRelation getEnum(int value) {
            for(CriteriaRelation e : values())
                if(e.getValue() == value) return e;
            return EQUALS;
        }

        /**
         * String concatenation prints the operator: GREATER_THAN_EQUAL gives >=, while name()
         * still returns the constant name and valueOf expects that name, not the symbol. ORDERBY
         * and GROUPBY print as those single words, and AS400_ARROW prints =>. Every current
         * constant has a case, so the default branch applies only to a constant without one and
         * returns its name.
         */
        public String toString() {
            switch (this) {
                case EQUALS             : return "=";   //No I18N
                case LESS_THAN          : return "<";   //No I18N
                case NOT_EQUALS         : return "!=";  //No I18N
                case GREATER_THAN       : return ">";   //No I18N
                case LESS_THAN_EQUAL    : return "<=";  //No I18N
                case GREATER_THAN_EQUAL : return ">=";  //No I18N
                case IN                 : return "IN";  //No I18N
                case IS_NOT             : return "IS NOT";  //No I18N
                case ORDERBY            : return "ORDERBY"; //No I18N
                case GROUPBY            : return "GROUPBY"; //No I18N
                case AS400_ARROW        : return "=>"; //No I18N
                case ON                 : return "ON";
                default                 : return super.toString();
            }
        }
    }

    /**
     * Numbers four callback stages from 0 to 3. Unlike the enums above, it has no getEnum lookup
     * from a number back to a constant.
     */
    public enum DBLogCommonCallBackOperation{
        PREPROCESS(0),
        INDEXINGPROCESS(1),
        POSTPROCESS(2),
        DEFAULT(3);

        /**
         * Not final, unlike the other enums' code fields, but nothing in this enum assigns it
         * after construction.
         */
        private int value;

        DBLogCommonCallBackOperation(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * These are Strings, unlike COMMA and SPACE, so they concatenate as text and cannot be
     * compared with those char constants by ==.
     */
    public static final String CLOSE_BRACKET                                    = ")";
    public static final String OPEN_BRACKET                                     = "(";

    /**
     * Date patterns and named keys for AS400 sources, grouped apart from the general constants.
     */
    public static class AS400constants {
        /**
         * The input pattern separates date and hour with a dash and writes the time with dots and
         * milliseconds. The output pattern below uses a space and colons and has no SSS, so a
         * value parsed with this pattern and formatted with the other loses its milliseconds.
         */
        public static final String HARDCODED_AS400_TIMESTAMP        = "yyyy-MM-dd-HH.mm.ss.SSS"; //No I18N
        public static final String HARDCODED_AS400_OUTPUT_TIMESTAMP = "yyyy-MM-dd HH:mm:ss"; //No I18N
        public static final String START_TIME_PARAM                 = "START_TIME";
        public static final String MESSAGE_ID                       = "MSGID"; //No I18N
        public static final String TIME                             = "TIME"; //No I18N
        public static final String TIMEZONE                         = "TIMEZONE"; //No I18N
        public static final String END_TIME_PARAM                   = "END_TIME";
        /**
         * DATE_FORMAT is the day of month only (dd), and TIME_FORMAT is 24-hour time with
         * milliseconds after a dot. The year, month and day patterns carry no separators of their
         * own.
         */
        public static final String YEAR_FORMAT                      = "yyyy";
        public static final String MONTH_FORMAT                     = "MM";
        public static final String DATE_FORMAT                      = "dd";
        public static final String TIME_FORMAT                      = "HH:mm:ss.SSS";
        public static final double ALLOWED_VERSION                  = 7.3;
    }
}
