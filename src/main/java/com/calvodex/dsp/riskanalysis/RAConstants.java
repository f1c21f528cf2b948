/*
 * Groups risk-analysis constants into nested holder classes, one per topic, such as data sources,
 * rule IDs, confidence bands and incident field positions. Most values are boxed Integer or Long
 * objects created with new. Each such constant is therefore a distinct object and must be compared
 * with equals or unboxed, not with ==. Only TempPaths holds a value computed at runtime;
 * everything else is a fixed literal.
 */
package com.calvodex.dsp.riskanalysis;

import java.io.File;

public class RAConstants {
    /**
     * Data source codes run from 1 through 5 without gaps.
     */
    public static class DataSource {
        public static final Integer FILE_SERVER_SHARE = new Integer(1);
        public static final Integer ONE_DRIVE = new Integer(2);
        public static final Integer ONLINE_SHAREPOINT = new Integer(3);
        public static final Integer ONLINE_EXCHANGE = new Integer(4);
        public static final Integer MS_SQL_SERVER = new Integer(5);
    }

    /**
     * Codes 1 through 3, boxed like DataSource, while ScanCoordinates and ScanStatus below use
     * plain int.
     */
    public static class ScanType {
        public static final Integer AUDIT_SCAN = new Integer(1);
        public static final Integer SHARE_SCAN = new Integer(2);
        public static final Integer FULL_SCAN = new Integer(3);
    }

    /**
     * GDPR holds Long 1; Rule values start at 2, so within this file no Rule value equals a Policy
     * value.
     */
    public static class Policy {
        public static final Long GDPR = new Long(1);
    }

    /**
     * Rule IDs run consecutively from 2 to 57, one per constant and 56 in all, with no gaps or
     * repeats; the next free value is 58.
     */
    public static class Rule {
        public static final Long NRIC_SINGAPORE = new Long(2);
        public static final Long PAN_NUMBER = new Long(3);
        public static final Long AADHAR_NUMBER = new Long(4);
        public static final Long ABA_NUMBER = new Long(5);
        public static final Long INSEE_FRANCE = new Long(6);
        public static final Long ID_NUMBER_BELGIUM = new Long(7);
        public static final Long BSN_NETHERLAND = new Long(8);
        public static final Long SSN_US = new Long(9);
        public static final Long PERSONENKENNZIFFER_GERMANY = new Long(10);
        public static final Long IDENTIFIKATIONSNUMMER_GERMANY = new Long(11);
        public static final Long VERSICHERUNGSNUMMER_GERMANY = new Long(12);
        public static final Long ID_NUMBER_DENMARK = new Long(13);
        public static final Long RODNE_NUMBER_CZECH = new Long(14);
        public static final Long PPS_IRELAND = new Long(15);
        public static final Long FISCAL_ITALY = new Long(16);
        public static final Long INSURENCE_ID_UK = new Long(17);
        public static final Long PASSPORT_NUMBER_UK = new Long(18);
        public static final Long ID_NUMBER_GREECE = new Long(19);
        public static final Long IP_ADDRESS = new Long(20);
        public static final Long ID_NUMBER_HUNGARY = new Long(21);
        public static final Long CALENDER_DATE = new Long(22);
        public static final Long ID_NUMBER_FINLAND = new Long(23);
        public static final Long VISA_MASTER_CARD = new Long(24);
        public static final Long VISA_CARD = new Long(25);
        public static final Long UNION_PAY_CARD = new Long(26);
        public static final Long INSTA_PAYMENT_CARD = new Long(27);
        public static final Long AMEX_CARD = new Long(28);
        public static final Long DISCOVER_CARD = new Long(29);
        public static final Long INSURENCE_ID_HUNGARY = new Long(30);
        public static final Long ID_NUMBER_CZECH = new Long(31);
        public static final Long ID_NUMBER_LATVIAN = new Long(32);
        public static final Long ID_NUMBER_LITHUNIA = new Long(33);
        public static final Long ID_NUMBER_NORWAY = new Long(34);
        public static final Long PESEL_POLAND = new Long(35);
        public static final Long ID_NUMBER_POLAND = new Long(36);
        public static final Long PASSPORT_NUMBER_POLAND = new Long(37);
        public static final Long SSN_SPAIN = new Long(38);
        public static final Long ID_NUMBER_SPAIN = new Long(39);
        public static final Long PERSONAL_ID_NUMBER_SWEDEN = new Long(40);
        public static final Long NATIONAL_ID_NUMBER_SWEDEN = new Long(41);
        public static final Long PASSPORT_NUMBER_SWEDEN = new Long(42);
        public static final Long ID_NUMBER_SWITZERLAND = new Long(43);
        public static final Long DRIVERS_LICENSE_NUMBER_UK = new Long(44);
        public static final Long HEALTH_SERVICE_NUMBER_UK = new Long(45);
        public static final Long ID_NUMBER_BULGARIA = new Long(46);
        public static final Long ID_NUMBER_ESTONIA = new Long(47);
        public static final Long ID_NUMBER_PORTUGAL = new Long(48);
        public static final Long IBAN_NUMBER = new Long(49);
        public static final Long IBAN_NUMBER_ISRAEL = new Long(50);
        public static final Long DRIVERS_LICENSE_NUMBER_ITALY = new Long(51);
        public static final Long DRIVERS_LICENSE_NUMBER_FRANCE = new Long(52);
        public static final Long DRIVERS_LICENSE_NUMBER_GERMANY = new Long(53);
        public static final Long INSURENCE_NUMBER_CANADA = new Long(54);
        public static final Long EMAIL_ADDRESS = new Long(55);
        public static final Long IP_V6 = new Long(56);
        public static final Long ITIN_US = new Long(57);
    }

    /**
     * FileServer stat field codes run 1 through 4; the extra parentheses around TOTAL_FILES's
     * argument do not change its value.
     */
    public static class MonthlyStatFields {
        public static class FileServer {
            public static final Integer TOTAL_FILES = new Integer((1));
            public static final Integer VIOLATED_FILES = new Integer(2);
            public static final Integer FORWARDED_INCIDENTS = new Integer(3);
            public static final Integer HIGH_RISKY_FILES = new Integer(4);
        }
    }

    public static class ErrorMessages{
    	public static final String EXCLUDE_TIME_INTERRUPT = "excludeTimeInterrupt";
    }

    public static class SQLServer {
        public static final String MSSQL_DUMMY_ACCOUNT_NAME = "-";
        public static final String MSSQL_DUMMY_ACCESS = "dummyAccessForMssql";
    }
    
    public static class TempPaths {
        /**
         * Computed once, when TempPaths is initialized, from the server.dir system property; if
         * that property is unset, concatenation turns null into the text "null" at the start of
         * the path. Example: with server.dir set to /opt/app on Unix it becomes
         * /opt/app/Tmp/auditTemp/SetAttachment/. The trailing separator lets a file name be
         * appended directly. Because the field is not final, it can be reassigned at runtime.
         */
        public static String whiteListPath = System.getProperty("server.dir") + File.separator+ "Tmp" + File.separator + "auditTemp" + File.separator +"SetAttachment"+ File.separator;
    }
    
    public static class FileType {
        /**
         * Each value equals its own constant name.
         */
        public static final String EXCLUSION_FILE_TYPE_IDS = "EXCLUSION_FILE_TYPE_IDS";
        public static final String EXCLUSION_FILE_TYPES = "EXCLUSION_FILE_TYPES";
    }
    
    /**
     * Plain int codes 1 to 3, so unlike the boxed constants they work directly in switch
     * statements and with ==.
     */
    public static class ScanCoordinates {
    	 public static final int START_END_TIME_NULL = 1;
         public static final int START_END_TIME_NOT_NULL = 2;
         public static final int END_TIME_NULL = 3;
    }
    
    /**
     * Status codes run from 1 through 6 as plain ints, without gaps.
     */
    public static class ScanStatus {
    	 public static final int RESCAN_INITIATED = 1;
         public static final int SHARES_UNREACHABLE = 2;
         public static final int STOPPED_MANUALLY = 3;
         public static final int PAUSED_FOR_EXCLUSION_TIME = 4;
         public static final int DISK_SPACE_ISSUE = 5;
         public static final int DE_AVAILABLITY_ISSUE = 6;
     }

    /**
     * The bands are inclusive and contiguous with no overlap: 0–65 low, 66–84 medium, 85–100 high.
     * Example: a score of 84 falls in medium, since 66 ≤ 84 ≤ 84, and 85 falls in high.
     */
    public static class ConfidenceLevel{
    	public static final Integer HIGH_END = new Integer(100);
    	public static final Integer HIGH_START = new Integer(85);
    	public static final Integer MEDIUM_END = new Integer(84);
    	public static final Integer MEDIUM_START = new Integer(66);
    	public static final Integer LOW_END = new Integer(65);
    	public static final Integer LOW_START = new Integer(0);
    }

    /**
     * Numbered consecutively from 0 through 27, 28 in all with no gaps or repeats, so they can
     * index a zero-based sequence of length 28.
     */
    public static class RaIncidents {
        public static final Integer INCIDENT_ID = new Integer(0);
        public static final Integer FILE_NAME = new Integer(1);
        public static final Integer FILE_TYPE = new Integer(2);
        public static final Integer LOCATION = new Integer(3);
        public static final Integer SERVER_NAME = new Integer(4);
        public static final Integer POLICY_ID = new Integer(5);
        public static final Integer POLICY_NAME = new Integer(6);
        public static final Integer TIME_GENERATED = new Integer(7);
        public static final Integer NO_OF_OCCURRENCES = new Integer(8);
        public static final Integer FILE_OWNER = new Integer(9);
        public static final Integer DATA_SOURCE = new Integer(10);
        public static final Integer RAISED_INCIDENT = new Integer(11);
        public static final Integer SOURCE_ID = new Integer(12);
        public static final Integer RISK_SCORE = new Integer(13);
        public static final Integer VIOLATION_SCORE = new Integer(14);
        public static final Integer POLICY_SCORE = new Integer(15);
        public static final Integer PERMISSION_SCORE = new Integer(16);
        public static final Integer AUDIT_SCORE = new Integer(17);
        public static final Integer USER_SCORE = new Integer(18);
        public static final Integer SCORE_DESCRIPTION = new Integer(19);
        public static final Integer ENTITY_ID = new Integer(20);
        public static final Integer LAST_ACCESS_TIME = new Integer(21);
        public static final Integer LAST_MODIFIED_TIME = new Integer(22);
        public static final Integer HAS_EVERYONE_ACCESS = new Integer(23);
        public static final Integer RULE_DETAILS_JSON = new Integer(24);
        public static final Integer CLASSIFICATION_LABEL = new Integer(25);
        public static final Integer CONFIDENCE_DETAILS_JSON = new Integer(26);
        public static final Integer RESPONSE_STATUS = new Integer(27);
    }

}
