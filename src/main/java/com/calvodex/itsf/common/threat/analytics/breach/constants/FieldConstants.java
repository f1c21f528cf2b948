/*
 * String keys for fields of breach records, plus a nested set of display values for breach
 * categories and sources.
 */
package com.calvodex.itsf.common.threat.analytics.breach.constants;

public class FieldConstants {

    /**
     * Only this key is lower case with a leading underscore. All other keys here are upper case.
     */
    public static final String ZLOGS_TIMESTAMP = "_zl_timestamp";

    public static final String SOURCE_REGION = "SOURCE_REGION";

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String KEY = "KEY";

    public static final String SOURCETYPE = "SOURCETYPE";

    public static final String DOMAIN = "DOMAIN";

    public static final String EMAIL = "EMAIL";

    public static final String USERNAME = "USERNAME";

    public static final String PASSWORD = "PASSWORD";

    public static final String SOURCE = "SOURCE";

    public static final String SEVERITYLEVEL = "SEVERITYLEVEL";

    public static final String CONFIDENCE_LEVEL = "CONFIDENCE_LEVEL";

    public static final String ENCRYPTIONTYPE = "ENCRYPTIONTYPE";

    public static final String TYPE = "TYPE";

    public static final String REQUEST_URI = "REQUEST_URI";

    /**
     * The singular and plural forms are separate keys and cannot be swapped for each other.
     */
    public static final String RECOMMENDATION = "RECOMMENDATION";

    public static final String RECOMMENDATIONS = "RECOMMENDATIONS";

    public static final String IPADDRESS = "IPADDRESS";

    public static final String SERIALNUMBER = "SERIALNUMBER";

    public static final String CARD_NUMBER = "CARD_NUMBER";

    public static final String INFORMATION = "INFORMATION";

    public static final String NAME = "NAME";

    public static final String SCORES = "SCORES";

    /**
     * Contains spaces rather than underscores, so it must be matched exactly as written.
     */
    public static final String BREACH_RECORD_EXPOSURE_SCORE = "BREACH RECORD EXPOSURE SCORE";

    public static final String VALUE = "VALUE";

    public static final String VALIDATED = "VALIDATED";

    public static final String PASSWORD_INFO = "PASSWORD_INFO";

    public static final String PASSWORD_ENCRYPTION_METHOD = "PASSWORD_ENCRYPTION_METHOD";

    public static final String PASSWORD_LAST_CHARS = "PASSWORD_LAST_CHARS";

    public static final String BREACH_TYPE = "BREACH_TYPE";

    public static final String URL = "URL";

    public static final String NETWORK_IPV4_NUMBER = "NETWORK_IPV4_NUMBER";

    /**
     * DEVICE_SERIALNUMBER and SERIALNUMBER are separate keys with different strings.
     */
    public static final String DEVICE_SERIALNUMBER="DEVICE_SERIALNUMBER";

    public static final String CREDIT_CARD = "CREDIT_CARD";

    public static final String CATEGORY="CATEGORY";

    public static final String DATE = "DATE";

    public static final String LOGTYPE = "LOGTYPE";

    public static final String SUBTYPE = "SUBTYPE";


    /**
     * These constants are human-readable values with spaces and mixed case, not field keys, so
     * compare them exactly.
     */
    public static class FieldValueConstants{

        public static final String PERSONAL_INFO_LEAKS = "Personal Info Leaks";
        public static final String CREDENTIAL_LEAKS = "Credential Leaks";
        public static final String UNKNOWN_SOURCE = "Unknown Source";
        public static final String SUPPLY_CHAIN_BREACH = "Supply Chain Breach";
        public static final String SELF_BREACH = "Self Breach";

    }
}
