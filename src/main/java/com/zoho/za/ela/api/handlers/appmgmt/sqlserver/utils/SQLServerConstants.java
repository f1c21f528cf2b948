/*
 * Holds the fixed text that the SQL Server auditing code shares: the jTDS driver class and URL
 * fragments, T-SQL templates for audits, triggers and catalog lookups, names of the product's own
 * tables and columns, request and response keys, operation names, UI keys and date patterns. The
 * class has no methods or state; every member is a public static final constant. The String and
 * primitive constants are compile-time constants, so Java copies their values into the classes
 * that use them, and those classes must be recompiled when a value here changes. Templates mark
 * their variable parts with tokens such as [$AUDIT] or [$TABLE], and most of those tokens are
 * spelled out again as REPLACE_* constants further down. The audit statements only work in the
 * order SQL Server expects: the audit is created before the specification that names it, and it is
 * switched off before it is dropped.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils;

/**
 * Class which gives supporting data which will be accessed by other classes in package.
 * It has attribute constants which has common data and retrieved from database.
 * It has SQL query to fetch data from database.
 */
public class SQLServerConstants 
{
	/** Driver Name to get instance of SQL Server Driver*/
	public static final String SQL_SERVER_DRIVER = "net.sourceforge.jtds.jdbc.Driver";
	/** Response message when SQL Server Version does not support queries.*/
	public static final String UNSUPPORTED_VERSION_ERROR = "is not supported in this version of SQL Server";

//To enable Event Viewer logs in SQL Server.
	public static final String EVENTLOG_FRONT = "EXEC sp_altermessage "; 
	/**
	 * The enable and disable suffixes are meant to follow EVENTLOG_FRONT plus a message id, giving
	 * text such as "EXEC sp_altermessage <id>,'WITH_LOG',TRUE;". With WITH_LOG set to TRUE, SQL
	 * Server writes that message to the Windows application log each time it is raised.
	 */
	public static final String EVENTLOG_ENABLE = ",'WITH_LOG',TRUE;";
	/**
	 * Same shape as the enable suffix; FALSE stops that message from being written to the log.
	 */
	public static final String EVENTLOG_DISABLE = ",'WITH_LOG',FALSE;";

//Server Audit creation Query.	
	public static final String SERVER_AUDIT = "CREATE SERVER AUDIT [$AUDIT] TO APPLICATION_LOG WITH ( QUEUE_DELAY = 1000);";
	/**
	 * Acts on an audit that SERVER_AUDIT must already have created under the same [$AUDIT] name. A
	 * new server audit starts in the OFF state, so this statement is needed before it records
	 * anything.
	 */
	public static final String ENABLE_AUDIT = "ALTER SERVER AUDIT [$AUDIT] WITH (STATE=ON);";
	/**
	 * SQL Server refuses to drop an audit that is still on, so this statement has to run before
	 * DELETE_AUDIT.
	 */
	public static final String DISABLE_AUDIT = "ALTER SERVER AUDIT [$AUDIT] WITH (STATE=OFF);";
	/**
	 * Binds the specification to the audit named by [$AUDIT], so the audit must exist first. Both
	 * the [$AUDITSPEC] and the [$AUDIT] tokens need replacing. WITH (STATE = ON) starts the
	 * specification at once, and it then collects logins, password changes, role membership
	 * changes, and object and schema changes and access.
	 */
	public static final String AUDIT_SPECS = "CREATE SERVER AUDIT SPECIFICATION [$AUDITSPEC] FOR SERVER AUDIT [$AUDIT] ADD(FAILED_LOGIN_GROUP),"
			+ "ADD(SUCCESSFUL_LOGIN_GROUP),ADD(DATABASE_OBJECT_CHANGE_GROUP),ADD(DATABASE_PRINCIPAL_CHANGE_GROUP),"
			+ "ADD(SCHEMA_OBJECT_CHANGE_GROUP),ADD(SERVER_PRINCIPAL_CHANGE_GROUP),ADD(LOGIN_CHANGE_PASSWORD_GROUP),"
			+ "ADD(SERVER_STATE_CHANGE_GROUP),ADD(SCHEMA_OBJECT_ACCESS_GROUP),ADD(SERVER_ROLE_MEMBER_CHANGE_GROUP),"
			+ "ADD(DATABASE_ROLE_MEMBER_CHANGE_GROUP),ADD(DATABASE_CHANGE_GROUP) WITH (STATE = ON);";
	/**
	 * Switches the specification off so that it can be dropped with DELETE_SPECIFICATION.
	 */
	public static final String DISABLE_AUDIT_SPEC = "ALTER SERVER AUDIT SPECIFICATION [$AUDITSPEC] WITH (STATE = OFF);";
	/**
	 * Unlike most statements here, this one and DELETE_SPECIFICATION have no closing semicolon.
	 */
	public static final String DELETE_AUDIT = "DROP SERVER AUDIT [$AUDIT]";
	public static final String DELETE_SPECIFICATION = "DROP SERVER AUDIT SPECIFICATION [$AUDITSPEC]";

//Other SQL Server DB Queries
	public static final String GET_ALL_COLUMNS = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='[$TABLE]' AND TABLE_SCHEMA='[$SCHEMA]';";

	public static final String TRIGGER_RESPONSE = "{\"HOSTID\":\"[$SERVERHOST_ID]\",\"APPID\":\"[$APPRESOURCE_ID]\","
			+ "\"SERVERID\":\"[$SERVER_ID]\",\"INSTANCE\":\"[$INSTANCE]\",\"DATABASE\":\"[$DATABASE]\","
			+ "\"TABLE\":\"[$TABLE]\",\"COLUMN\":\"[$COLUMN]\",\"OLD\":\"%s\",\"NEW\":\"%s\",\"DOMAIN\":\"%s\",\"USER\":\"%s\"}";
	/**
	 * Trigger body for a tracked column that is not the primary key. update() limits it to updates
	 * that touch that column. A cursor walks inserted joined to deleted on the primary key, so a
	 * statement that updates several rows raises one message per row whose value really differs.
	 * Severity 10 is informational, and WITH LOG sends the message to the SQL Server error log and
	 * the Windows application log. The column token sits inside an outer bracket pair, so
	 * replacing [$TRIGGER_COLUMN] leaves a bracket-quoted identifier such as [Price]. The table
	 * token is replaced bare, which fits the already bracketed "[schema].[name]" text that
	 * GET_ALL_TABLES returns.
	 */
	public static final String TRIGGER_QUERY = "create trigger [$TRIGGER_NAME] on [$TRIGGER_TABLE] after update as if (update([[$TRIGGER_COLUMN]])) declare @setid cursor; declare @domain varchar(100);declare @user_name varchar(100);declare @old varchar(100);declare @new varchar(100);declare @getid cursor;declare @sid varbinary(100);declare @user varchar(100);select @user = suser_sname();select @domain = SUBSTRING(@user,0,CHARINDEX('\\\\\\\\',@user));select @user_name = SUBSTRING(@user,charindex('\\\\\\\\',@user)+1,len(@user)+1);set @getid = cursor for select inserted.[[$TRIGGER_COLUMN]],deleted.[[$TRIGGER_COLUMN]] from inserted join deleted on inserted.[[$PRIMARY_KEY]]=deleted.[[$PRIMARY_KEY]] open @getid fetch next from @getid into @new,@old while @@fetch_status = 0 begin if(@new != @old)begin raiserror(N'[$TABLE_CHANGED]',10,1,@old,@new,@domain,@user_name) with log;end fetch next from @getid into @new,@old end";
	/**
	 * Variant with no cursor that compares the primary key column itself, trimmed with rtrim,
	 * between inserted and deleted. Each SELECT assignment keeps a single row's value, so one
	 * update statement raises at most one message. suser_sname() gives the caller's login. Because
	 * SUBSTRING counts from position 0, taking CHARINDEX characters returns exactly the text
	 * before the separator as the domain, and the rest after it becomes the user name. Old and new
	 * values are held as varchar(100).
	 */
	public static final String TRIGGER_QUERY_PK = "create trigger [$TRIGGER_NAME] on [$TRIGGER_TABLE] after update as if (update([[$TRIGGER_COLUMN]])) declare @domain varchar(100);declare @user_name varchar(100);declare @old varchar(100);declare @new varchar(100);declare @sid varbinary(100);declare @user varchar(100);select @user = suser_sname();select @domain = SUBSTRING(@user,0,CHARINDEX('\\\\',@user));select @user_name = SUBSTRING(@user,charindex('\\\\',@user)+1,len(@user)+1);select @new = rtrim([[$PRIMARY_KEY]]) from inserted;select @old = rtrim([[$PRIMARY_KEY]]) from deleted;if(@new != @old) raiserror(N'[$TABLE_CHANGED]',10,1,@old,@new,@domain,@user_name) with log;";
	/**
	 * The spaces on both sides let this fragment sit between other text and a trigger name without
	 * running into them.
	 */
	public static final String DROP_TRIGGER = " DROP TRIGGER ";
	/**
	 * sys.triggers only lists triggers of the current database, so this check must run in the
	 * database that owns the table. An empty result means no trigger has that name.
	 */
	public static final String IS_TRIGGER_PRESENT_QUERY = "SELECT * FROM sys.triggers WHERE name='[$TRIGGER_NAME]'";
	/**
	 * A lone statement terminator, kept apart from the templates that end without one.
	 */
	public static final String CLOSE_QUERY = ";";
	/**
	 * Returns one row per primary key column, ordered by the column's position within the key, so
	 * a composite key gives several rows. No rows means the table has no primary key.
	 */
	public static final String IS_PRIMARYKEY_PRESENT = "SELECT KU.table_name as TABLENAME,column_name as PRIMARYKEYCOLUMN FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS TC INNER JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE AS KU ON TC.CONSTRAINT_TYPE = 'PRIMARY KEY' AND TC.CONSTRAINT_NAME = KU.CONSTRAINT_NAME AND KU.TABLE_NAME='[$TABLE]' AND KU.TABLE_SCHEMA='[$SCHEMA]' ORDER BY KU.TABLE_NAME, KU.ORDINAL_POSITION;";
	/**
	 * ORDINAL_POSITION is the column's 1-based place in the table. The N prefix makes the column
	 * name a Unicode literal, so non-ASCII names still match.
	 */
	public static final String GET_PRIMARYKEY_POS = "select ORDINAL_POSITION from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='[$TABLE]' AND TABLE_SCHEMA='[$SCHEMA]' and COLUMN_NAME=N'[$COLUMN]';";
	/**
	 * Leaves out the four system databases and keeps only databases whose state is 0, which
	 * sys.databases uses for ONLINE.
	 */
	public static final String GET_ALL_DBS = "SELECT name FROM sys.databases WHERE name NOT IN ('master','tempdb','model','msdb') AND state=0;";
	/**
	 * Lists the tables of the current database as quoted names such as [dbo].[Orders]. This is the
	 * form the bare [$TRIGGER_TABLE] token expects.
	 */
	public static final String GET_ALL_TABLES = "SELECT '['+SCHEMA_NAME(schema_id)+'].['+name+']' FROM sys.tables;";
	public static final String INSTANCE_NAME_QUERY = "SELECT @@SERVICENAME;";
	public static final String VERSION_QUERY = "SELECT @@VERSION;";
	/**
	 * A single backslash, the separator in host\instance names.
	 */
	public static final String INSTANCE_NAME_SEPARATOR = "\\";
	/**
	 * Returns the server's UTC offset as text such as "+05:30".
	 */
	public static final String TIMEZONE_QUERY = "SELECT DATENAME(TZ,SYSDATETIMEOFFSET())";

	/**
	 * Runs against the product's own tables, not against a monitored server. Left joins keep
	 * servers that have no databases, so their counts come out as zero. count(distinct ...) stops
	 * the fan-out of the joins from multiplying the numbers. Columns are joined by SERVER_ID, so
	 * COLUMN_COUNT is per server, not per table. The aliases match COLUMN_DATABASE_COUNT,
	 * COLUMN_TABLE_COUNT and COLUMN_COUNT.
	 */
	public static final String QUERY_DBCOL_COUNT = "select SQLServerDetails.SERVER_ID,count(distinct(SQLServerDatabases.DATABASE_ID)) as DATABASE_COUNT,count(distinct(SQLServerTables.TABLE_ID)) as TABLE_COUNT,count(distinct(SQLServerColumns.COLUMN_ID)) AS COLUMN_COUNT from SQLServerDetails left join SQLServerDatabases on SQLServerDetails.SERVER_ID=SQLServerDatabases.SERVER_ID left join SQLServerTables on SQLServerDatabases.DATABASE_ID=SQLServerTables.DATABASE_ID left join SQLServerColumns on SQLServerDatabases.SERVER_ID=SQLServerColumns.SERVER_ID group by SQLServerDetails.SERVER_ID";

	/** Constants which map to values in Datadase*/
	public static final String SQL_DISCOVERY = "SQL_Discovery";
	/**
	 * Discovery states are stored as the strings "0", "1" and "2". The separate value 3 for an
	 * incomplete discovery, SQL_DISCOVERY_INCOMPLETE, is an int.
	 */
	public static final String SQL_DISCOVERY_NILL = "0";
	public static final String SQL_DISCOVERY_IN_PROGRESS = "1";
	public static final String SQL_DISCOVERY_COMPLETED = "2";
	/** Table Name of SQL Server Table*/
	public static final String SQL_SERVER_DETAILS = "SQLServerDetails";
	/** Table Name of SQL Server Database Table*/
	public static final String SQL_SERVER_DATABASE = "SQLServerDatabases";
	/** Column Name SERVER_AUDIT_NAME based on Server Audit.*/
	public static final String COLUMN_AUDIT_NAME = "SERVER_AUDIT_NAME";
	/** Column Name SERVER_AUDIT_SPECIFICATION_NAME based on Server Audit Specification.*/
	public static final String COLUMN_SPEC_NAME = "SERVER_AUDIT_SPECIFICATION_NAME";
	/** Column Name HOST_NAME.*/
	public static final String COLUMN_HOST_NAME = "HOST_NAME";
	/** Column Name PORT.*/
	public static final String COLUMN_PORT = "PORT";
	/** Column Name INSTANCE_NAME.*/
	public static final String COLUMN_INSTANCE_NAME = "INSTANCE_NAME";
	/** Column Name IS_ENABLED.*/
	public static final String COLUMN_IS_ENABLED = "IS_ENABLED";
	/** Column Name IS_AUDITING_ENABLED.*/
	public static final String COLUMN_IS_AUDITING_ENABLED = "IS_AUDITING_ENABLED";
	/** Column Name DOMAIN.*/
	public static final String COLUMN_DOMAIN = "DOMAIN";
	/** Column Name USERNAME.*/
	public static final String COLUMN_USERNAME = "USERNAME";
	/** Column Name USER_NAME.*/
	public static final String COLUMN_CRED_USERNAME = "USER_NAME";
	/** Column Name PASSWORD.*/
	public static final String COLUMN_PASSWORD = "PASSWORD";
	/** Column Name AUTHENTICATION.*/
	public static final String COLUMN_AUTHENTICATION = "AUTHENTICATION";
	/** Column Name SERVER_STATUS.*/
	public static final String COLUMN_SERVER_STATUS = "SERVER_STATUS";
	/** Column Name STATUS.*/
	public static final String COLUMN_STATUS = "STATUS";
	/** Column Name HOST_ID.*/
	public static final String COLUMN_HOST_ID = "HOST_ID";
	/** Column Name CREDENTIAL_TYPE.*/
	public static final String COLUMN_CREDENTIAL_TYPE = "CREDENTIAL_TYPE";
	/** Column Name CREDENTIAL_ID.*/
	public static final String COLUMN_CREDENTIAL_ID = "CREDENTIAL_ID";
	/** Column Name APPID.*/
	public static final String COLUMN_APPID = "APPID";
	/** Column Name SERVER_ID.*/
	public static final String COLUMN_SERVER_ID = "SERVER_ID";
	/** Column Name EVENT_ID.*/
	public static final String COLUMN_EVENT_ID = "EVENT_ID";

	/** Column Name IS_EVENTID_ENABLED.*/
	public static final String COLUMN_IS_EVENTID_ENABLED = "IS_EVENTID_ENABLED";
	/** Column Name TRIGGER_NAME.*/
	public static final String COLUMN_TRIGGER_NAME = "TRIGGER_NAME";
	/** Column Name DATABASE_ID.*/
	public static final String COLUMN_DATABASE_ID = "DATABASE_ID";
	/** Column Name TABLE_ID.*/
	public static final String COLUMN_TABLE_ID = "TABLE_ID";
	/** Column Name COLUMN_ID.*/
	public static final String COLUMN_ID = "COLUMN_ID";
	/** Column Name DOMAIN_NAME.*/
	public static final String COLUMN_DOMAIN_NAME = "DOMAIN_NAME";
	/** Column Name QUERY_ID.*/
	public static final String COLUMN_QUERY_ID = "QUERY_ID";
	/** Column Name LAST_REPORT_TIME.*/
	public static final String COLUMN_LAST_REPORT_TIME = "LAST_REPORT_TIME";
	/** Column Name IS_EXECUTED. */
	public static final String COLUMN_IS_EXECUTED = "IS_EXECUTED";
	/** Column Name DATABASE_COUNT.*/
	public static final String COLUMN_DATABASE_COUNT = "DATABASE_COUNT";
	/** Column Name TABLE_COUNT.*/
	public static final String COLUMN_TABLE_COUNT = "TABLE_COUNT";
	/** Column Name COLUMN_COUNT.*/
	public static final String COLUMN_COUNT = "COLUMN_COUNT";
	/** Column Name PARENT_QUERY_ID.*/
	public static final String COLUMN_PARENT_QUERY_ID = "PARENT_QUERY_ID";
	/** Column Name CONF_VALUE.*/
	public static final String COLUMN_CONF_VALUE = "CONF_VALUE";
	/** Column Name CONF_NAME.*/
	public static final String COLUMN_CONF_NAME = "CONF_NAME";

	/** Column Name HOST_NAME Joined with SQLServerDiscoveredInstances.*/
	public static final String COLUMN_DISC_HOST_NAME = "SQLServerDiscoveredInstances_HOST_NAME";
	/** Column Name PORT Joined with SQLServerDiscoveredInstances.*/
	public static final String COLUMN_DISC_PORT = "SQLServerDiscoveredInstances_PORT";
	
	/** Column Name SERVER_ID Joined with SQLServerDetails.*/
	public static final String COLUMN_DETAILS_SERVERID = "SQLServerDetails_SERVER_ID";
	/** Column Name DATABASE_COUNT Joined with SQLServerDetails.*/
	public static final String COLUMN_DETAILS_DBCOUNT = "SQLServerDetails_DATABASE_COUNT";
	/** Column Name TABLE_COUNT Joined with SQLServerDetails.*/
	public static final String COLUMN_DETAILS_TABLECOUNT = "SQLServerDetails_TABLE_COUNT";
	/** Column Name COLUMN_COUNT Joined with SQLServerDetails.*/
	public static final String COLUMN_DETAILS_COLUMNCOUNT = "SQLServerDetails_COLUMN_COUNT";
	/** Column Name IS_ENABLED Joined with SQLServerDetails.*/
	public static final String COLUMN_DETAILS_ISENABLED = "SQLServerDetails_IS_ENABLED";
	/** Column Name IS_ENABLED Joined with SQLServerDatabases.*/
	public static final String COLUMN_DBS_ENABLED = "SQLServerDatabases_IS_ENABLED";

	/** Report field column names. */
	public static final String COLUMN_REPORT_ID = "REPORT_ID";
	/**
	 * Like the other column name constants, these values must match the real column names exactly.
	 */
	public static final String COLUMN_FIELD_ID = "FIELD_ID";
	public static final String COLUMN_FIELD_INDEX_NAME = "FIELD_INDEX_NAME";
	public static final String COLUMN_REPORTNAME = "REPORTNAME";

	/** Column Name QUERY_ORDER. */
	public static final String COLUMN_QUERY_ORDER = "QUERY_ORDER";

	/** Report pointer column names. */
	public static final String COLUMN_NODE_INFO_ID = "NODE_INFO_ID";
	/**
	 * Holds the stored position from which reporting continues.
	 */
	public static final String COLUMN_LAST_REPORT_POINTER = "LAST_REPORT_POINTER";
	/**
	 * The constant's name differs from its value: it maps to the column SORT_ORDER.
	 */
	public static final String COLUMN_ORDER = "SORT_ORDER";
	
	/** Terms Used in parsing Data*/
	public static final String INSTANCE_ID = "INSTANCE_ID";
	/** Key INSTANCES. */
	public static final String INSTANCES = "INSTANCES";
	/**
	 * Keys and fixed values used when parsing or tagging data. The later values mix upper case,
	 * lower case and camel case, and they must be used exactly as written.
	 */
	public static final String APPTYPE = "APPTYPE";
	public static final String FGROUP = "FGROUP";
	public static final String FORMATNAME = "FORMATNAME";
	public static final String MSSQL = "MSSQL";
	public static final String MSSQL_AUDIT_LOGS = "mssqlauditlogs";
	public static final String ORACLE_LOGS = "oracleLogs";
	public static final String PRINTER_LOGS = "PrinterLogs";

	/** Key STATUS_CODE. */
	public static final String STATUS_CODE = "STATUS_CODE";
	/** Key DATABASE_NAME. */
	public static final String DATABASE_NAME = "DATABASE_NAME";
	/** Key TABLE_NAME. */
	public static final String TABLE_NAME = "TABLE_NAME";
	/** Key COLUMN_NAME. */
	public static final String COLUMN_NAME = "COLUMN_NAME";
	/** Key PK_COLUMN. */
	public static final String PK_COLUMN = "PK_COLUMN";
	/** Key PK_VALUE. */
	public static final String PK_VALUE = "PK_VALUE";
	/** Key UPDATE_COLUMN. */
	public static final String UPDATE_COLUMN = "UPDATE_COLUMN";
	/** Key COLUMNS. */
	public static final String COLUMNS = "COLUMNS";
	/** Key REQUEST_FROM_CLIENT. */
	public static final String REQUEST_FROM_CLIENT = "REQUEST_FROM_CLIENT";
	/** Key HOSTNAME. */
	public static final String HOSTNAME = "HOSTNAME";
	/** Key HOSTS. */
	public static final String HOSTS = "HOSTS";
	/** Key HOSTID. */
	public static final String HOSTID = "HOSTID";
	/** Key ISAUDITINGENABLED. */
	public static final String ISAUDITINGENABLED = "ISAUDITINGENABLED";
	/** Key for Credential ID. */
	public static final String CREDENTIALID = "CREDENTIALID";
	/** Key for Host Creation. */
	public static final String IS_POLICY_CREATED = "IS_POLICY_CREATED";
	/** Key for Delete Host. */
	public static final String DELETEHOSTS = "deletehosts";
	/** Key for Event Details. */
	public static final String BYLINE = "BYLINE";
	/**
	 * Paired with BYLINE above.
	 */
	public static final String BYLINE_TEXT = "BYLINE_TEXT";

	/** Replace holders for SQL Queries.*/
	public static final String REPLACE_INSTANCE = "[$INSTANCE]";
	/**
	 * Each REPLACE_* value is the exact token used in the templates. REPLACE_TABLE, for example,
	 * matches [$TABLE] in GET_ALL_COLUMNS, and a different spelling would leave the token in the
	 * query unreplaced.
	 */
	public static final String REPLACE_SERVER_ID = "[$SERVER_ID]";
	public static final String REPLACE_DATABASE = "[$DATABASE]";
	public static final String REPLACE_TABLE = "[$TABLE]";
	public static final String REPLACE_COLUMN = "[$COLUMN]";
	public static final String REPLACE_TRIGGER_NAME = "[$TRIGGER_NAME]";
	public static final String REPLACE_TRIGGER_TABLE = "[$TRIGGER_TABLE]";
	public static final String REPLACE_TRIGGER_COLUMN = "[$TRIGGER_COLUMN]";
	public static final String REPLACE_PRIMARY_KEY = "[$PRIMARY_KEY]";
	public static final String REPLACE_TABLE_CHANGED = "[$TABLE_CHANGED]";
	/**
	 * Not a bracket token. It is the opening of URL_FOR_DOMAIN, so it matches where the domain
	 * part begins in a built connection URL.
	 */
	public static final String REPLACE_DOMAIN = ";useNTLMv2";
	/**
	 * Like the tokens that follow, this one does not appear in any query text held in this class.
	 */
	public static final String REPLACE_LESS = "[$LESS]";
	public static final String REPLACE_GREAT = "[$GREAT]";
	public static final String REPLACE_LAST_REPORT_TIME = "[$LAST_REPORT_TIME]";
	public static final String REPLACE_DATABASE_FILTER = "[$DATABASEFILTER]";
	public static final String REPLACE_APPRESOURCE_ID = "[$APPRESOURCE_ID]";
	public static final String REPLACE_SERVERHOST_ID = "[$SERVERHOST_ID]";
	public static final String REPLACE_LAST_REPORT_POINTER = "[$LAST_REPORT_POINTER]";
	public static final String REPLACE_SCHEMA = "[$SCHEMA]";

	/** Keys for building URL for SQL Server. */
	public static final String URL = "URL";
	public static final String URL_FRONT = "jdbc:jtds:sqlserver://";
	/**
	 * Goes between host and port.
	 */
	public static final String URL_SEPARATOR = ":";
	/** Requests an SSL connection when the server supports it.*/
	public static final String URL_END = ";ssl=request;";
	/** Support NT Lan Manager Version 2 for Authentication.*/
	public static final String URL_FOR_DOMAIN = ";useNTLMv2=true;domain=";
	/**
	 * Goes in front of the database name.
	 */
	public static final String URL_DB_SEPARATOR = "/";

	/**Report Columns Similar to MSSQL Report Entries. */
	public static final String REPORT_REPORTNAME = "REPORTNAME";
	/**
	 * Names of report fields, all upper case.
	 */
	public static final String REPORT_HOSTTYPE = "HOSTTYPE";
	public static final String REPORT_INSTANCEID = "INSTANCEID";
	public static final String REPORT_MSGFIELD = "MSGFIELD";
	public static final String REPORT_SEVERITY = "SEVERITY";
	public static final String REPORT_TIME = "TIME";
	public static final String REPORT_INSTANCENAME = "INSTANCENAME";
	public static final String REPORT_DATABASE = "DATABASE";
	public static final String REPORT_TRANSACTID = "TRANSACTID";
	public static final String REPORT_DATABASE_FILTER = "DATABASE_FILTER";
	public static final String REPORT_EXECUTE_ONCE = "EXECUTE_ONCE";
	public static final String REPORT_SQL_STRING = "SQLSTRING";
	public static final String REPORT_BEGINTIME = "BEGINTIME";
	public static final String REPORT_ENDTIME = "ENDTIME";
	public static final String REPORT_UPDATETIME = "UPDATETIME";
	public static final String REPORT_LASTEXECUTEDTIME = "LASTEXECUTEDTIME";
	public static final String REPORT_CREATEDATE = "CREATEDATE";
	public static final String REPORT_CREATEDDATE = "CREATEDDATE";
	public static final String REPORT_CREATEDTIME = "CREATEDTIME";
	public static final String REPORT_UPDATEDATE = "UPDATEDATE";
	public static final String REPORT_MODIFIEDDATE = "MODIFIEDDATE";
	public static final String REPORT_LASTDBCCTIME = "LASTDBCCTIME";
	public static final String REPORT_LASTLOGINTIME = "LASTLOGINTIME";	
	public static final String REPORT_STARTTIME = "STARTTIME";
	public static final String REPORT_BACKUPSTARTDATE = "BACKUPSTARTDATE";
	public static final String REPORT_IS_EXECUTED = "IS_EXECUTED";
	public static final String REPORT_TABLE = "TABLE";
	/**
	 * Has the same value as FORMATID in the response keys.
	 */
	public static final String REPORT_FORMATID = "FORMATID";

	public static final String REPORT_MESSAGE = "MESSAGE";
	public static final String REPORT_SOURCE = "SOURCE";
	

	/** Terms used to process Request.*/
	public static final String OPERATION = "operation";
	/**
	 * Values expected under the OPERATION key. They are upper case except the last one, which is
	 * camel case.
	 */
	public static final String DISCOVER = "DISCOVER";
	public static final String REDISCOVER = "REDISCOVER";
	public static final String ADDINSTANCE = "ADDINSTANCE";
	public static final String ENABLEOPERATION = "ENABLEOPERATION";
	public static final String DISABLEOPERATION = "DISABLEOPERATION";
	public static final String GETINSTANCEDETAILS = "GETINSTANCEDETAILS";
	public static final String UPDATEINSTANCE = "UPDATEINSTANCE";
	public static final String DELETEINSTANCE = "DELETEINSTANCE";
	public static final String ADDCOLUMN = "ADDCOLUMN";
	public static final String DELETECOLUMN = "DELETECOLUMN";
	public static final String GETALLDATABASES = "GETALLDATABASES";
	public static final String GETALLTABLES = "GETALLTABLES";
	public static final String GETALLCOLUMNS = "GETALLCOLUMNS";
	public static final String RELOADDATABASES = "RELOADDATABASES";
	public static final String VERIFYCONNECTION= "VERIFYCONNECTION";
	public static final String GETINSTANCECOUNT = "GETINSTANCECOUNT";
	public static final String DEVICEHASSQLSERVER = "DEVICEHASSQLSERVER";
	public static final String DOMAINWORKGROUPDETAILS = "getDomainWorkgroupDetails";


	/** Response to Client.*/
	public static final String RESPONSE = "RESPONSE";
	/**
	 * The failure text is worded for deleting application servers in particular.
	 */
	public static final String RESPONSE_SUCCESS = "Success";
	public static final String RESPONSE_FAILED = "Failed to delete Application Servers";
	public static final String FORMATID = "FORMATID";

	/**
	 * Flags and a prefix; the prefix is the value of ME_LOG360_PREFIX as written.
	 */
	public static final String IS_CREATED = "IS_CREATED";
	public static final String CHECKED_AND_DISABLED = "isCheckedDisabled";
	public static final String ME_LOG360_PREFIX = "ME_LOG360";


	/**
	 * Key name only. Like the other upper-case values below, it matches the constant's name.
	 */
	public static final String USE_DB = "USE_DB";


	/**
	 * Keys for the pieces gathered while a trigger is set up: the query, whether a primary key was
	 * found, its name and position, and whether the trigger was added.
	 */
	public static final String QUERY = "QUERY";
	public static final String IS_PRIMARY_KEY_PRESENT = "IS_PRIMARY_KEY_PRESENT";
	public static final String PRIMARY_KEY = "PRIMARY_KEY";
	public static final String IS_POSITION_FOUND = "IS_POSITION_FOUND";
	public static final String PK_POSITION= "PK_POSITION";
	public static final String PK_NAME = "PK_NAME";
	public static final String IS_TRIGGER_ADDED = "IS_TRIGGER_ADDED";
	public static final String TRIGGER_NAME = "TRIGGER_NAME";

	/**
	 * Keys for building select options, in lower case. SELECT_GROUP_DBS, SELECT_GROUP_TABLE and
	 * SELECT_GROUP_COLS give group names for databases, tables and columns.
	 */
	public static final String SELECT_VALUE = "value";
	public static final String SELECT_TITLE = "title";
	public static final String SELECT_GROUP = "group";
	public static final String SELECT_GROUP_DBS = "listOfDatabases";
	public static final String SELECT_GROUP_TABLE = "listOfTables";
	public static final String SELECT_GROUP_COLS = "columnsInTable";
	public static final String SELECT_OPTION = "option";
	public static final String SELECT_SELECTED = "SELECTED";
	public static final String SELECT_SELECTEDTITLE = "SELECTEDTITLE";

	public static final String RESULT = "result";
	public static final String TOOLTIP = "TOOLTIP";
	public static final String NAME = "NAME";
	public static final String ID = "ID";
	public static final String ICON_CLASS = "ICON_CLASS";
	public static final String ICON = "icon";
	/**
	 * CSS class names, written exactly as they must appear in markup.
	 */
	public static final String ICON_CLASS_VALUE = "icn-tick-10";
	public static final String ICON_CHECKBOX = "ela-icon icn-checkbox";
	public static final String ICON_DISPLAY = "ICON_DISPLAY";
	public static final String LIST = "LIST";
	/**
	 * SimpleDateFormat patterns. Z reads and writes an RFC 822 offset such as +0530. The dot and
	 * colon patterns differ only in the character before the milliseconds.
	 */
	public static final String DATE_FORMAT_DOT = "yyyy-MM-dd HH:mm:ss.SSS Z";
	public static final String DATE_FORMAT_COLON = "yyyy-MM-dd HH:mm:ss:SSS Z";
	/**
	 * This pattern and DATE_FORMAT_NO_TZ carry no zone, so a formatter built from them uses its
	 * own time zone unless one such as TIMEZONE_GMT is set.
	 */
	public static final String DATE_FORMAT_SLASH = "yyyy/MM/dd HH:mm:ss:SSS";
	public static final String DATE_FORMAT_NO_TZ = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String TIMEZONE_GMT = "GMT";

	public static final String REPORT_ID = "REPORT_ID";
	/**
	 * COLCHANGED is the report id for a column change.
	 */
	public static final String COL_CHANGED_REPORT = "COLCHANGED";
	/**
	 * The three disabled keys differ only in case and suffix, so they are easy to mix up.
	 */
	public static final String ISDISABLED = "isDisabled";
	public static final String DISABLED = "disabled";
	public static final String DISABLEDROW = "disabledRow";

	/**
	 * These hold the names LOG360_SQL_USERNAME and LOG360_SQL_PASSWORD, not credential values.
	 */
	public static final String DEFAULT_USERNAME = "LOG360_SQL_USERNAME";
	public static final String DEFAULT_PASSWORD = "LOG360_SQL_PASSWORD";
	public static final String DEFAULT_DOMAIN = "";

	/**
	 * Host name for the local machine.
	 */
	public static final String LOCALHOST = "localhost"; 
	/**
	 * A single hyphen, not null.
	 */
	public static final String NULL_STRING = "-"; 
	/**
	 * An int, unlike the string discovery states near SQL_DISCOVERY.
	 */
	public static final int SQL_DISCOVERY_INCOMPLETE = 3;

	/**
	 * Declared as a long, so an int event id is widened when compared with it.
	 */
	public static final long ALLOWED_EVENTID = 17061;

	/**
	 * Text and class values for select controls: the text shown when nothing is chosen, the class
	 * attribute name, the hidden class, and the selected flag.
	 */
	public static final String SELECT_NOTHING_SELECTED = "Nothing Selected";
	public static final String SELECT_CLASS = "class";
	public static final String CLASS_HIDDEN = "hidden";
	public static final String SELECTED_VALUE ="selected";

	/**
	 * Eight numbered causes in one string, separated by newlines. The trailing NO I18N marker
	 * keeps the text out of translation.
	 */
	public static final String PROBABLE_CAUSES = "1. Login failed for current user.\n2. Network Error.\n3. IO Error occurred.\n"
			+ "4. Requested table or database is not found.\n5. Current user is unable to access the table or database.\n6. Unable"
			+ " to create the current object as it is a duplicate.\n7. Unable to delete as the current object is not present.\n8. Socket Closed."; //NO I18N
}
