/*
 * Groups string constants into two nested namespaces: table names in TableName, and column names
 * plus data source type labels in ColumnName. Nothing here has behavior. Each field is a
 * compile-time constant, so Java copies its value into every class that reads it, and a changed
 * value reaches those classes only after they are recompiled.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.constants;

public class CloudSourcesDDConstant
{
    /**
     * Table name constants. Every value except SALESFORCE_CREDENTIAL_MAPPING starts with the ITS
     * prefix.
     */
    public static class TableName
    {
        public static final String CLOUD_ACCOUNTS = "ITSCloudAccounts";
        public static final String AWS_ACCOUNTS = "ITSAWSAccounts";
        public static final String CLOUD_ACCOUNTS_VS_HOSTS = "ITSCloudAccountsVsHosts";

        //S3
        public static final String S3_FILE_READER = "ITSAWSS3FileReader";
        public static final String S3_LOGFILE_TABLE = "ITSAWSS3LogFileTable";

        // CloudSources
        public static final String CLOUD_SOURCES_FILE_READER = "ITSCloudSourcesLogFileReader";
        public static final String CLOUD_SOURCES_LOGFILE_TABLE = "ITSCloudSourcesLogFileTable";

        // Salesforce
        public static final String SALESFORCE_MAPPING_TABLE = "ITSSalesforceIDMappingTable";
        public static final String SALESFORCE_CREDENTIAL_MAPPING = "SalesforceCredentialMapping";
    }

    /**
     * Holds several kinds of constant under one name: upper-case column identifiers, readable data
     * source type labels, mixed-case field names such as Id and CreatedById, and two int values.
     */
    public static class ColumnName
    {
        /**
         * UID is a single name shared across the tables rather than being defined per table.
         */
        public static final String UID = "UID";

        //ITSCloudAccounts
        public static final String AUTH_CREDENTIAL_UID = "AUTH_CREDENTIAL_UID";
        public static final String CLOUD_TYPE = "CLOUD_TYPE";
        public static final String ACCOUNT_NAME = "ACCOUNT_NAME";
        public static final String CONFIGURED_TIME = "CONFIGURED_TIME";
        public static final String CLOUD_ACCOUNT_UID = "CLOUD_ACCOUNT_UID";

        //ITSAWSAccounts
        public static final String ACCESS_KEY = "ACCESS_KEY";
        public static final String SECRET_KEY = "SECRET_KEY";
        public static final String HOME_REGION = "HOME_REGION";
        public static final String ACCOUNT_ID = "ACCOUNT_ID";

        //Common
        public static final String AWS_ACCOUNT_UID = "AWS_ACCOUNT_UID";
        public static final String S3_FILEREADER_UID = "S3_FILEREADER_UID";
        public static final String SCHEDULE_ID = "SCHEDULE_ID";
        public static final String SOURCE = "SOURCE";
        public static final String TARGET = "TARGET";
        public static final String REGION = "REGION";
        public static final String SUB_PREFIX = "SUB_PREFIX";
        public static final String PREFIX = "PREFIX";
        public static final String INTERVAL = "INTERVAL";
        public static final String HANDLER_CLASS = "HANDLER_CLASS";
        public static final String LAST_LOG_FILE = "LAST_LOG_FILE";
        public static final String LAST_READ_TIME = "LAST_READ_TIME";
        public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";

        
        // ITSAWSS3LogFileTable
        public static final String S3_REGION = "S3_REGION";
        public static final String TRAIL_ARN = "TRAIL_ARN";

        // ITSCloudSourcesLogFileReader
        public static final String FILE_READER_UID = "FILE_READER_UID";
        public static final String DATASOURCE_TYPE = "DATASOURCE_TYPE";

        // Datasource
        public static final String CT_SQS_DATA_SOURCE_TYPE = "SQS URL for Cloudtrail";
        public static final String CT_S3_DATA_SOURCE_TYPE  = "S3 Bucket for Cloudtrail";
        public static final String S3_DATA_SOURCE_TYPE     = "S3 Server Access Log";
        
        public static final String USER_ID = "USER_ID";

        // Salesforce datasoure
        public static final String EVENT_LOG_DATA_SOURCE_TYPE = "Salesforce Event Log";
        public static final String SETUP_AUDIT_TRAIL_DATA_SOURCE_TYPE = "Salesforce Setup Audit Trail";
        
        public static final String ID = "ID";
        /**
         * ID and Id differ only by case, so any case-sensitive string match needs the exact one
         * the other side uses.
         */
        public static final String ID_CAMELCASE = "Id";
        public static final String CREATED_BY_ID = "CreatedById";
        public static final String NAME = "NAME";
        public static final String REPORT_ID = "REPORT_ID";
        

        public static final String FILEREADER_UID = "FILEREADER_UID";
        public static final String LOG_FILE = "LOG_FILE";
        
        //Azure
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
        public static final String DEVICE_CONFIG_ID = "DEVICE_CONFIG_ID";
        
        //Office 365
        public static final String HOST_ID = "HOST_ID";
        public static final String USER_LAST_SCAN_TIME = "USER_LAST_SCAN_TIME";
        public static final String REPORT_LAST_SCAN_TIME = "REPORT_LAST_SCAN_TIME";
        public static final String CUSTOM_STATUS = "CUSTOM_STATUS";
        
        /**
         * These are the only non-String members: two distinct negative ints, so code using them
         * compares ints, not strings.
         */
        public static final int SQS_REALTIME = -1;
        public static final int SQS_NEAR_REALTIME = -2;

        /**
         * The four access-log labels follow the readable form of the other data source types.
         * ELB_TYPE after them is an upper-case identifier instead.
         */
        public static final String ELB_DATA_SOURCE_TYPE = "ELB Access Log";
        public static final String CLB_DATA_SOURCE_TYPE = "CLB Access Log";
        public static final String ALB_DATA_SOURCE_TYPE = "ALB Access Log";
        public static final String NLB_DATA_SOURCE_TYPE = "NLB Access Log";
    	public static final String ELB_TYPE = "ELB_TYPE";

    }

}
