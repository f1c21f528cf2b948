/*
 * Gathers the fixed values the MySQL discovery and monitoring code shares: request codes,
 * defaults, Windows registry names, option-file locations, commands and regex patterns for finding
 * a running server, option key names, discovery states, column names and two query criteria.
 * Nothing here holds state, and every field is a public static final value built when the class
 * loads. Options that MySQL accepts in both hyphen and underscore spelling are kept as arrays, so
 * a reader can try each spelling in turn.
 */
package com.calvodex.ela.server.application.mysqlserver.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.regex.Pattern;

/**
 * Class to handle various constants for MySQL Server and its discovery
 */
public class MySQLServerConstants {

	/**
	 * Request codes 0 through 14, each distinct within this group, so changing one must not make
	 * it equal another.
	 */
	public static final int TRY_DISCOVER = 0;
	public static final int CANCEL_DISCOVERY = 1;
	public static final int GET_DISCOVERY_STATUS = 2;
	public static final int GET_DISCOVERED_SERVER_INFO = 3;
	public static final int ADD_SERVER = 4;
	public static final int UPDATE_SERVER = 5;
	public static final int DELETE_SERVER = 6;
	public static final int GET_MONITORING_INTERVAL = 7;
	public static final int SET_MONITORING_INTERVAL = 8;
	public static final int ENABLE_DISABLE_SERVER = 9;
	public static final int GET_CONFIGURED_SERVER_INFO = 10;
	public static final int SCAN_NOW = 11;
	public static final int VERIFY_LOGIN = 12;
	public static final int LINUX_MYSQL_DISCOVERY = 13;
	public static final int WIN_MANUAL_MYSQL_DISCOVERY = 14;

	/**
	 * 3306 is the well-known MySQL default port, and MySQLProperties parses it when the discovered
	 * options carry no port key; DEFAULT_MON_INT is a plain number with no unit stated here.
	 */
	public static final int DEFAULT_MON_INT = 10;
	public static final int DEFAULT_PORT = 3306;

	/**
	 * A key name under which a timeout is looked up, not a timeout value itself.
	 */
	public static final String DISCOVERY_TIMEOUT = "MYSQL_DISCOVERY_TIMEOUT";

	/**
	 * Four version strings, listed from newest to oldest.
	 */
	public static final String[] VERSIONS = { "8.0", "5.7", "5.6", "5.5" };

	// Windows Registry Paths for Discovery
	public static final String REGISTRY_PATH = "SOFTWARE\\WOW6432Node\\MySQL AB";
	/**
	 * Value names read under the MySQL registry key; WOW6432Node is the registry view Windows
	 * gives 32-bit software on 64-bit systems.
	 */
	public static final String MYSQL_SERVER = "MySQL Server";
	public static final String REGISTRY_INSTALL_DIR = "Location";
	public static final String REGISTRY_DATA_DIR = "DataLocation";
	public static final String REGISTRY_VERSION = "Version";
	/**
	 * For my.ini or my.cnf
	 */
	public static final String[] GLOBAL_OPTION_FILE_PATHS_WINDOWS = { "C:/Windows/my.ini", "C:/Windows/my.cnf", "C:/my.ini", "C:/my.cnf" };

	/**
	 * Fixed option-file locations on Linux, in the same role as the Windows list above.
	 */
	public static final String[] GLOBAL_OPTION_FILE_PATHS_LINUX = { "/etc/my.cnf", "/etc/mysql/my.cnf" };

	/**
	 * ImagePath is the registry value in which Windows stores a service's executable command line,
	 * and registry value names are case-insensitive.
	 */
	public static final String REGISTRY_KEY = "imagepath";

	/**
	 * ps prints only the full argument list of the process given by -p, with no header line; %PID%
	 * marks where the process id goes.
	 */
	public static final String GET_PROCESS_COMMANDLINE_LINUX = "ps -p %PID% -o args --no-headers";
	/**
	 * pidof prints the ids of all running processes named mysqld, separated by spaces, or nothing
	 * if none runs.
	 */
	public static final String GET_PROCESSID_LINUX = "pidof mysqld";

	/**
	 * Because .* is greedy, group 1 captures everything from the start of the scanned text through
	 * the last match of the executable name, which includes any directory prefix.
	 */
	public static final Pattern MYSQL_EXEC_PATTERN_WINDOWS = Pattern.compile("(.*mysqld.exe)");
	public static final Pattern MYSQL_EXEC_PATTERN_LINUX = Pattern.compile("(.*mysqld)");
	/**
	 * Defaults-file patterns accept names ending in .cnf or .ini on Windows but only .cnf on
	 * Linux, and the plain and extra variants in each pair are identical.
	 */
	public static final Pattern DEFAULTS_FILE_PATTERN_WIN = Pattern.compile("(.*\\.cnf|.*\\.ini)");
	public static final Pattern DEFAULTS_EXTRA_FILE_PATTERN_WIN = Pattern.compile("(.*\\.cnf|.*\\.ini)");
	public static final Pattern DEFAULTS_FILE_PATTERN_LINUX = Pattern.compile("(.*\\.cnf)");
	public static final Pattern DEFAULTS_EXTRA_FILE_PATTERN_LINUX = Pattern.compile("(.*\\.cnf)");
	/**
	 * Group 1 is an option name of letters and hyphens, and group 2 lazily takes the value up to
	 * the next whitespace followed by -- or the end; for "--datadir=C:/data --port=3306" the
	 * matches are (datadir, C:/data) and (port, 3306), and a bare "--no-defaults" yields an empty
	 * group 2.
	 */
	public static final Pattern COMMANDLINE_ARGUMENT_PATTERN = Pattern.compile("--([a-zA-Z-]+)=*(.*?(?=\\s--|$))");

	public static final String MYSQL_PROCESS_NAME_WINDOWS = "mysqld.exe";

	public static final String DATA_DIR = "datadir";
	public static final String PID_FILE = "pid-file";
	public static final String BASE_DIR = "basedir";

	/**
	 * MySQLProperties tries the alternative spellings in array order: for file names the first
	 * non-empty value wins, while for on/off status keys the first key present decides.
	 */
	public static final String[] ERROR_LOG = { "log-error", "log_error" };
	public static final String[] SLOW_QUERY_LOGFILE = { "slow_query_log_file", "log_slow_queries" };
	public static final String GENERAL_QUERY_LOGFILE = "general_log_file";

	public static final String[] GENERAL_LOG_STATUS = { "general-log", "general_log" };
	public static final String[] SLOW_LOG_STATUS = { "slow-query-log", "slow_query_log" };

	/**
	 * Audit-log arrays hold the two spellings of each option, but the order differs: hyphen first
	 * for status and file, underscore first for the rest, which matters to any first-match lookup.
	 */
	public static final String[] AUDIT_LOG_STATUS = { "audit-log", "audit_log" };
	public static final String[] AUDIT_LOG_FILE = { "audit-log-file", "audit_log_file" };
	public static final String[] AUDIT_LOG_COMPRESSION = { "audit_log_compression", "audit-log-compression" };
	public static final String[] AUDIT_LOG_ENCRYPTION = { "audit_log_encryption", "audit-log-encryption" };
	public static final String[] AUDIT_LOG_FORMAT = { "audit_log_format", "audit-log-format" };
	public static final String[] AUDIT_LOG_POLICY = { "audit_log_policy", "audit-log-policy" };
	public static final String[] AUDIT_LOG_ROTATION_SIZE = { "audit_log_rotate_on_size", "audit-log-rotate-on-size" };


	/**
	 * Option names as written after -- on the server command line or in option files; log-output
	 * decides whether MySQLProperties falls back to default log file names.
	 */
	public static final String NO_DEFAULTS = "no-defaults";
	public static final String DEFAULTS_EXTRA_FILE = "defaults-extra-file";
	public static final String DEFAULTS_FILE = "defaults-file";
	public static final String LOG_OUTPUT = "log-output";

	/**
	 * key name for port in key=value in my.cnf/my.ini
	 */
	public static final String PORT = "port";


	/**
	 * key name for expire_logs_days
	 */
	public static final String LOG_EXPIRE_DAYS = "expire_logs_days";
	public static final String MYSQL_DISCOVERY = "MySQL_Discovery";

	/**
	 * Discovery state codes 0 to 3, each distinct.
	 */
	public static final int DISCOVERY_COMPLETED = 0;
	public static final int DISCOVERY_IN_PROGRESS = 1;
	public static final int DISCOVERY_CANCELLED = 2;
	public static final int DISCOVERY_IDLE = 3;

	// Discovery map keys
	public static final String DISCOVERYINPUT_KEY = "DISCOVERY_INPUT";
	public static final String COMMANDLINE_KEY = "COMMAND_LINE";
	public static final String CONFIGS_KEY = "CONFIGURATIONS";

	// MySQL Log formats ELA
	public static final String MYSQL_ERROR_FORMAT = "mysql_error_log";
	public static final String MYSQL_GENERAL_FORMAT = "mysql_general_log";
	public static final String MYSQL_FORMAT = "mysql_logs";

	// Persist related Constants
	public static final String MYSQLDISCOVEREDSERVERS_SERVER_ID = "SERVER_ID";
	public static final String MYSQLDISCOVEREDSERVERS_SERVER_NAME = "SERVER_NAME";
	public static final String MYSQLDISCOVEREDSERVERS_PORT = "PORT";
	public static final String MYSQLDISCOVEREDSERVERS_DEVICE_TYPE = "DEVICE_TYPE";
	public static final String MYSQLDISCOVEREDSERVERS_DOMAIN_ID = "DOMAIN_ID";
	public static final String MYSQLDISCOVEREDSERVERS_WORKGROUP_ID = "WORKGROUP_ID";
	public static final String MYSQLDISCOVEREDSERVERS_HOST_ID = "HOST_ID";
	public static final String MYSQLDISCOVEREDSERVERS_ERROR_LOG_ID = "ERROR_LOG_ID";
	public static final String MYSQLDISCOVEREDSERVERS_GENERAL_LOG_ID = "GENERAL_LOG_ID";

	// Persist related Constants
	public static final String MYSQLSERVERS_SERVER_ID = "SERVER_ID";
	public static final String MYSQLSERVERS_APP_ID = "APP_ID";
	public static final String MYSQLSERVERS_PORT = "PORT";
	public static final String MYSQLSERVERS_SCHEDULE_ID = "SCHEDULE_ID";
	public static final String MYSQLSERVERS_DEVICE_TYPE = "DEVICE_TYPE";
	public static final String MYSQLSERVERS_MONITORING_INTERVAL = "MONITORING_INTERVAL";
	public static final String MYSQLSERVERS_TIME_ZONE = "TIME_ZONE";
	public static final String MYSQLSERVERS_FILE_ENCODING = "FILE_ENCODING";
	public static final String MYSQLSERVERS_ERROR_LOG_ID = "ERROR_LOG_ID";
	public static final String MYSQLSERVERS_GENERAL_LOG_ID = "GENERAL_LOG_ID";

	// Persist related Constants
	public static final String MYSQLLOGINFO_LOG_ID = "LOG_ID";
	public static final String MYSQLLOGINFO_LOG_TYPE = "LOG_TYPE";
	public static final String MYSQLLOGINFO_STATUS = "STATUS";
	public static final String MYSQLLOGINFO_READ_FROM = "READ_FROM";
	public static final String MYSQLLOGINFO_FILE_PATH = "FILE_PATH";

	// Persist related Constants
	public static final String MYSQLCREDENTIALCONFIGINFO_CONFIG_ID = "CONFIG_ID";
	public static final String MYSQLCREDENTIALCONFIGINFO_CONFIGURED_SERVER_ID = "CONFIGURED_SERVER_ID";
	public static final String MYSQLCREDENTIALCONFIGINFO_PROTOCOL_ID = "PROTOCOL_ID";
	public static final String MYSQLCREDENTIALCONFIGINFO_PROTOCOL_PORT = "PROTOCOL_PORT";
	public static final String MYSQLCREDENTIALCONFIGINFO_IS_DEFAULT_AUTH = "IS_DEFAULT_AUTH";
	public static final String MYSQLCREDENTIALCONFIGINFO_CREDENTIAL_ID = "CREDENTIAL_ID";
	// Persist related Constants
	public static final String MYSQLLOGAUDITDETAILS_AUDIT_ID = "AUDIT_ID";
	public static final String MYSQLLOGAUDITDETAILS_SERVER_ID = "SERVER_ID";
	public static final String MYSQLLOGAUDITDETAILS_LOG_ID = "LOG_ID";
	public static final String MYSQLLOGAUDITDETAILS_FILE_NAME = "FILE_NAME";
	public static final String MYSQLLOGAUDITDETAILS_STATUS = "STATUS";
	public static final String MYSQLLOGAUDITDETAILS_START_TIME = "START_TIME";
	public static final String MYSQLLOGAUDITDETAILS_END_TIME = "END_TIME";
	public static final String MYSQLLOGAUDITDETAILS_LAST_READ_COUNT = "LAST_READ_COUNT";
	public static final String MYSQLLOGAUDITDETAILS_CUMULATIVE_COUNT = "CUMULATIVE_COUNT";
	public static final String MYSQLLOGAUDITDETAILS_LAST_READ_LINE = "LAST_READ_LINE";
	public static final String MYSQLLOGAUDITDETAILS_HEADER_FIELDS = "HEADER_FIELDS";
	public static final String MYSQLLOGAUDITDETAILS_ALREADY_READ_SIZE = "ALREADY_READ_SIZE";

	// comparator 0: equal
	public static final Criteria ERROR_LOG_CRITERIA = new Criteria(Column.getColumn("MySQLLogInfo", "LOG_TYPE"), MySQLLogType.ERROR_LOG.getValue(), 0);
	public static final Criteria GENERAL_LOG_CRITERIA = new Criteria(Column.getColumn("MySQLLogInfo", "LOG_TYPE"), MySQLLogType.GENERAL_LOG.getValue(), 0);


	/**
	 * The names of the current and parent directory entries.
	 */
	public static final String SUB_DIR = ".";
	public static final String PARENT_DIR = "..";
}
