/*
 * Holds the names, keys and numeric codes shared by the distributed server code, grouped by use
 * into nested classes: limits, servlet parameter keys and operation codes, status and response
 * codes, file and directory paths, and database table and column names. The string and primitive
 * members are fixed values, while the Directories and Files paths are built from the server.home
 * and user.dir system properties when those classes initialize. DataCollectionStatus takes its int
 * codes from the declaration order of DataCollectionStatusImage, and two enums, ERROR_TYPE and
 * DataTypeConversion, map a stored number back to a constant. Members without public are visible
 * only inside this package.
 */
package com.calvodex.ela.server.distributed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * The outer class declares no members of its own, so callers reach every value through a two- or
 * three-level name such as Tables.Collectors.CID.
 */
public class DistributedSystemConstants {
	/**
	 * Plain numbers and a date pattern; apart from TIMEUNIT, no unit is attached to any of these
	 * numbers here, so each number's unit is set by the code that reads it.
	 */
	public static class Limits {
		public static final long ENTERPRISE_START_COUNT = 1000000000L;
		public static final long ENTERPRISE_INCREMENT_COUNT = 999999999L;
		
		public static final int SCHEDULE_TIME_INTERVAL = 300;
		
		static final long RE_SYNC_DELAY = 30L;
		public static final TimeUnit TIMEUNIT = TimeUnit.SECONDS;
		static final long CRUNCHER_POINTER_INITIAL_VALUE = 0L;
		/**
		 * Pattern is year-month-day followed by 24-hour time; no locale or time zone is given to
		 * the formatter, so it uses the JVM defaults for both.
		 */
		static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	// NO I18N
		public static final int PPM_TRANSFER_RETRY_MAX = 3;
		
		public static final long INITIAL_DELAY = 120;
	}
	
	/**
	 * Declaration order matters: DataCollectionStatus reads each constant's ordinal, so inserting,
	 * removing or reordering a constant here renumbers those status codes, and numbers kept from
	 * before would then name different statuses.
	 */
	enum DataCollectionStatusImage {
		DATA_COLLECTION_RED_COLOR_CLOSE,
		DATA_COLLECTION_STATUS_GREEN_COLOR_CHECKMARK,
		DATA_COLLECTION_STATUS_STOPPED,
		DATA_COLLECTION_STATUS_GREEN_COLOR_PROGRESS_BAR,
		DATA_COLLECTION_STATUS_ARROW_DOWN,
		DATA_COLLECTION_STATUS_RED_COLOR_PROGRESS_BAR,
		DATA_COLLECTION_STATUS_ARROW_DOWN_2,
		DATA_COLLECTION_STATUS_ARROW_DOWN_3,
		DATA_COLLECTION_STATUS_ARROW_DOWN_4,
		DATA_COLLECTION_RED_COLOR_CLOSE_1
	}
	
	/**
	 * Worked values from the order above: FAILED 0, SUCCESS 1, STOPPED 2, IN_PROGRESS 3,
	 * BUILD_MISMATCH 4, PATCH_IN_PROGRESS 5, MS_PPM_COPY_FAILED 6, PPM_NOT_AVAILABLE 7,
	 * MS_UPGRADE_FAILED 8, MS_CONNECTION_FAILURE 9. Because they come from ordinal() calls they
	 * are not compile-time constants, so they are computed when this class initializes and cannot
	 * serve as switch case labels.
	 */
	public static class DataCollectionStatus {
		public static final int FAILED =                   DataCollectionStatusImage.DATA_COLLECTION_RED_COLOR_CLOSE.ordinal();
		public static final int SUCCESS =                  DataCollectionStatusImage.DATA_COLLECTION_STATUS_GREEN_COLOR_CHECKMARK.ordinal();
		public static final int STOPPED =                  DataCollectionStatusImage.DATA_COLLECTION_STATUS_STOPPED.ordinal();
		public static final int IN_PROGRESS =              DataCollectionStatusImage.DATA_COLLECTION_STATUS_GREEN_COLOR_PROGRESS_BAR.ordinal();
		/**
		 * Same name as StatusCode.BUILD_MISMATCH but a different type and value (int 4 here, short
		 * 0x08 there), so the two cannot stand in for each other.
		 */
		public static final int BUILD_MISMATCH =           DataCollectionStatusImage.DATA_COLLECTION_STATUS_ARROW_DOWN.ordinal();
		public static final int PATCH_IN_PROGRESS =        DataCollectionStatusImage.DATA_COLLECTION_STATUS_RED_COLOR_PROGRESS_BAR.ordinal();
		public static final int MS_PPM_COPY_FAILED =       DataCollectionStatusImage.DATA_COLLECTION_STATUS_ARROW_DOWN_2.ordinal();
		public static final int PPM_NOT_AVAILABLE =        DataCollectionStatusImage.DATA_COLLECTION_STATUS_ARROW_DOWN_3.ordinal();
		public static final int MS_UPGRADE_FAILED =        DataCollectionStatusImage.DATA_COLLECTION_STATUS_ARROW_DOWN_4.ordinal();
		public static final int MS_CONNECTION_FAILURE =    DataCollectionStatusImage.DATA_COLLECTION_RED_COLOR_CLOSE_1.ordinal();
	}
	
	public static class Strings {
		static final String DUPLICATE_KEY_STRING = "duplicate key";							// NO I18N
		static final String FOREIGN_KEY_STRING = "foreign key";									// NO I18N
		public static final String DISTRIBUTED_LOGGER_NAME = "Distributed";	// NO I18N
		/**
		 * The two servlet paths differ only by the /excluded segment; the constant names mark the
		 * second as the unauthenticated one.
		 */
		static final String DISTRIBUTED_SERVLET_URL = "/servlet/distributed";					// NO I18N
		static final String UNAUTHENTICATED_DISTRIBUTED_SERVLET_URL = "/servlet/excluded/distributed";// NO I18N
		static final String GET_VERSION_NUMBER_SERVLET_URL = "/servlet/GetVersionNumber";	// NO I18N
	}
	
	/**
	 * Each value is read once when Directories initializes, so changing server.home or user.dir
	 * afterwards has no effect on them. The derived paths rely on SERVER_HOME being declared
	 * first, because static fields initialize in textual order.
	 */
	public static class Directories {
		/**
		 * If server.home is unset this is null, and string concatenation then turns each derived
		 * path into text starting with null, for example null/Patch where the separator is /.
		 */
		public static final String SERVER_HOME = System.getProperty("server.home");								// NO I18N
		/**
		 * With server.home set to H and a separator of /, this is H/server/tmp; on Windows the
		 * separator is a backslash instead.
		 */
		static final String SERVER_TMP = Directories.SERVER_HOME + File.separator + "server" + File.separator + "tmp"; 		// NO I18N
		static final String SERVER_TROUBLESHOOTING = Directories.SERVER_HOME + File.separator + "troubleshooting";		// NO I18N
		public static final String PATCH_FOLDER = Directories.SERVER_HOME + File.separator + "Patch";					// NO I18N
		/**
		 * Comes from user.dir, the JVM working directory, not from server.home, so it need not lie
		 * under SERVER_HOME.
		 */
		public static final String SERVER_BIN = System.getProperty("user.dir");									// NO I18N
	}
	
	public static class Files {		
		public static final class Enterprise {
			/**
			 * Reading this path initializes Directories, because SERVER_HOME is not a compile-time
			 * constant; the other members of this class are key names and codes, not paths.
			 */
			public static final String PATH = Directories.SERVER_HOME + File.separator + "enterprise.txt";	// NO I18N
			/**
			 * Same text as Tables.SeqGenState.SERVER_START_ID_RANGE, and SERVER_TYPE below has the
			 * same text as Tables.SystemConfigurations.SERVER_TYPE; these are separate constants,
			 * so editing one leaves the other unchanged.
			 */
			public static final String START_ID = "server.startidrange";									// NO I18N
			public static final String SERVER_TYPE = "server.type";											// NO I18N
			public static final String ADMIN_SERVER_CODE = "AS";											// NO I18N
			static final String MANAGED_SERVER_CODE = "DS";													// NO I18N

			static final String ADMIN_SERVER_PROTOCOL = "adminserver.webserver.protocol";					// NO I18N
			public static final String ADMIN_SERVER_HOSTNAME = "adminserver.hostname";						// NO I18N
			static final String ADMIN_SERVER_PORT = "adminserver.webserver.port";							// NO I18N
			/**
			 * Spelled webserver.port, unlike Servlet.WEB_SERVER_PORT (webServer.port); string
			 * comparison is case-sensitive, so the two keys do not match each other.
			 */
			static final String WEB_SERVER_PORT = "webserver.port";											// NO I18N
			static final String IS_CONVERTED = "isConverted";												// NO I18N
			static final String PROXY_CONFIG = "proxy.host";											 	// NO I18N
			static final String WEB_SERVER_PROTOCOL = "webserver.protocol";									// NO I18N
			
			static final String COLLECTOR_IP = "CollectorIP";												// NO I18N
			
			static final String CONTEXT = "context";														// NO I18N
		}
		
		public static final class Build {
			/**
			 * Sits under Directories.SERVER_TROUBLESHOOTING, so with server.home H and separator /
			 * the path is H/troubleshooting/build.properties.
			 */
			public static final String PATH = Directories.SERVER_TROUBLESHOOTING + File.separator + "build.properties";	// NO I18N
			static final String STARTED_AT = "Started_At";														// NO I18N
			public static final String BUILD_VERSION = "buildversion";													// NO I18N
			public static final String BUILD_NUMBER = "buildnumber";													// NO I18N
		}
		
	}
	
	public static final class AdminServerConfigurations {
		public static final String ADMIN_SERVER_LOG360_INTEGRATION_STATUS = "ADMIN_SERVER_LOG360_INTEGRATION_STATUS";
	}

	/**
	 * Holds seven table names; final fixes only the array reference, not the elements it holds.
	 */
	static class Lists {
		static final String CLEANABLE_TABLE_NAMES[] = { "HostGroup", "Hosts", "AppResources", "SyslogServers", "IISConfiguredSites", "ELAImportLogConfigurations", "SQLServerDetails" };	// NO I18N	
	}
	
	/**
	 * Parameter key names followed by two groups of short codes. The codes are distinct within
	 * each group (operations 0x01 to 0x0C, sync types 0x01 and 0x02) but overlap across groups, so
	 * a code has meaning only together with the key it is read under.
	 */
	public static class Servlet {
		static final String PROCESS = "process";		// NO I18N
		
		static final String BUILD_NUMBER = "buildNumber"; // NO I18N
		static final String SYNC_TOO = "syncToo"; // NO I18N
		
		static final String SEQUENCE_ID = "sequenceID"; // NO I18N
		/**
		 * A text marker rather than a key name, unlike the constants around it.
		 */
		public static final String NON_EXISTENT_SEQUENCE_ID = "ELA_SEQUENCE_ID_DOES_NOT_EXIST_YET"; // NO I18N
		public static final String START_ID = "startID"; // NO I18N
		static final String SYNC_TYPE = "syncType"; // NO I18N
		static final String WEB_SERVER_PORT = "webServer.port"; // NO I18N
		static final String IS_CONVERTED = "isConverted"; // NO I18N
		/**
		 * Text is proxyConfig, which differs from Files.Enterprise.PROXY_CONFIG (proxy.host),
		 * while IS_CONVERTED above matches its Enterprise counterpart exactly.
		 */
		static final String PROXY_CONFIG = "proxyConfig"; // NO I18N
		static final String USE_HTTPS = "useHttps"; // NO I18N
		static final String HOST_NAME = "hostName"; // NO I18N
		public static final String COLLECTOR_TIMEZONE_ID = "collTimeZoneID";	// NO I18N
		
		static final String USERNAME = "username"; // NO I18N
		static final String IS_ADMIN_USER = "isAdminUser"; // NO I18N
		static final String IS_VALID_USERNAME = "isValidUsername"; // NO I18N
		
		static final String LICENSE_DATA = "license"; //NO I18N
		
		/**
		 * Its text equals its own constant name, unlike most keys in this class, whose text is
		 * camelCase.
		 */
		public static final String IS_COLLECTOR_AUTO_UPDATE = "IS_COLLECTOR_AUTO_UPDATE"; //No18N
		
		/**
		 * Operation codes in hexadecimal; 0x0A to 0x0C are decimal 10 to 12.
		 */
		static final short PROCESS_SYNC_DATA = 0x01;
		static final short SYNC_NOW = 0x02;
		static final short REMOVE_SCHEDULE = 0x03;
		static final short RESET_SYNCED_STATE = 0x04;
		static final short RESET_SESSION = 0x05;
		
		static final short REGISTER_SERVLET = 0x06; 
		static final short DELETE = 0x07;
		static final short CHECK_MS_USER_ROLE = 0x08; // NO I18N
		static final short FETCH_KEYSTORE = 0x09;	// NO I18N
		static final short APPLY_LICENSE = 0x0A;	// NO I18N
		static final short FETCH_DATA = 0x0B;	// NO I18N
		static final short MANAGED_SERVER_UPDATE_FAILED = 0x0C;
		
		/**
		 * Sync type codes reuse 0x01 and 0x02, the same numbers as PROCESS_SYNC_DATA and SYNC_NOW
		 * above.
		 */
		static final short SYNC_TYPE_INCREMENTAL = 0x01;
		static final short SYNC_TYPE_FULL = 0x02;
	}
	
	/**
	 * STATUS_CODE and EXCEPTION_MESSAGE are key names and NO_EXCEPTION is a default text; the
	 * short codes that follow run from 0x00 to 0x0B, each value used once.
	 */
	static class StatusCode {
		static final String STATUS_CODE = "STATUS_CODE";						// NO I18N
		static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";			// NO I18N
		static final String NO_EXCEPTION_MESSAGE = "NO_EXCEPTION";		// NO I18N 
		
		static final short NO_STATUS_MESSAGE = 0x00;
		static final short SYNC_SUCCEEDED = 0x01;
		static final short SYNC_FAILED = 0x02;
		static final short ANOTHER_MANAGED_SERVER_SYNC_IN_PROCESS = 0x03;
		static final short SAME_MANAGED_SERVER_SYNC_IN_PROCESS = 0x04;
		static final short MANAGED_SERVER_NOT_FOUND = 0x05;
		static final short DUPLICATE_KEY_ERROR = 0x06;				
		static final short FOREIGN_KEY_ERROR = 0x07;
		static final short BUILD_MISMATCH = 0x08;
		static final short HANDSHAKE_KEY_MISMATCH = 0x09;
		static final short MANAGED_SERVER_NOT_REACHEABLE = 0x0A;
		
		static final short UNKNOWN_MANAGED_SERVER = 0x0B;
	}
	
	/**
	 * Holds one constant. Its code is passed as a boxed Short, so the (short) cast is what lets
	 * the literal 1 box to Short; an int literal cannot be narrowed and boxed in one step.
	 */
	public static enum OfflineControllerFlag {
		AUTO_UPDATE((short)1);
		
		private final short flagCode;
		
		/**
		 * A null code would throw NullPointerException when unboxed into the primitive field; only
		 * the constant above calls this constructor.
		 */
		OfflineControllerFlag(final Short code) {
			flagCode = code;
		}
		
		short getFlagCode() {
			return flagCode;
		}
	}
	
	public static class AutoUpdateStatusCode {
		static final String ERROR_TYPE_KEY = "ERROR_TYPE";
		
		static enum ERROR_TYPE {
			
			/**
			 * Codes 1 to 3, one per constant; UNKNOWN also serves as the fallback in getErrorType.
			 */
			UNKNOWN((short) 1), UNABLE_TO_UPDATE((short) 2), SERVER_SHUTDOWN_DELAYED((short)3);
			
			private final short statusCode;
			
			/**
			 * Unboxes the Short into the primitive field, so a null argument would throw
			 * NullPointerException.
			 */
			private ERROR_TYPE(final Short statusCode) {
				this.statusCode = statusCode;
			}
			
			/**
			 * Scans values() in declaration order comparing primitive shorts and returns the first
			 * match, or UNKNOWN when nothing matches, so it never returns null or throws. For
			 * example 2 gives UNABLE_TO_UPDATE, 3 gives SERVER_SHUTDOWN_DELAYED, 1 gives UNKNOWN
			 * by direct match, and 0 or 9 give UNKNOWN as the fallback.
			 */
			public static ERROR_TYPE getErrorType(final short statusCode) {
				for(final ERROR_TYPE type : ERROR_TYPE.values()) {
					if(type.statusCode == statusCode) {
						return type;
					}
				}
				return UNKNOWN;
			}
			
			short getStatusCode() {
				return statusCode;
			}
		}
		
	}
	
	/**
	 * SUCCESS 0x01 and FAILURE 0x02, the same pair ScheduleResponse and ResetResponse use;
	 * RegisterResponse below uses different values.
	 */
	public static class ServletResponse {
		static final String SERVLET_RESPONSE = "SERVLET_RESPONSE";			// NO I18N
		public static final String SERVER_TYPE = "SERVER_TYPE";			// NO I18N
		public static final short SUCCESS = 0x01;	
		public static final short FAILURE = 0x02;
	}
	
	static class ScheduleResponse {
		static final String SCHEDULE_RESPONSE = "SCHEDULE_RESPONSE";			// NO I18N
		static final short SUCCESS = 0x01;	
		static final short FAILURE = 0x02;
	}
	
	static class ResetResponse{
		static final String RESET_RESPONSE = "RESET_RESPONSE"; 				// NO I18N
		static final short SUCCESS = 0x01; 
		static final short FAILURE = 0x02;
	}
	
	/**
	 * Standard HTTP status numbers: 200 OK and 408 Request Timeout.
	 */
	static class HttpResponseCodes {
		static final int OK = 200;
		static final int REQUEST_TIMEOUT = 408;
	}
	
	static class RegisterResponse {
		static final String REGISTER_RESPONSE = "REGISTER_RESPONSE"; 				// NO I18N
		static final short SUCCESS = 0x01;
		/**
		 * FAILURE is 0x00 here, unlike the 0x02 in the other response classes, so a failure check
		 * written against those constants would not match this one.
		 */
		static final short FAILURE = 0x00;
	}
	
	static class RegistrationError {
		static final String DUPLICATE_START_ID = "Unable to Register with Admin Server .......... 1) Due to duplicate StartID, Contact Support"; // NO I18N
		static final String NOT_ADMIN_SERVER = "Registration failed as server contacted is not an Admin Server"; // NO I18N
	}
	
	/**
	 * The constants carry no explicit codes, so anything that relies on ordinal() or name()
	 * changes if a constant is reordered or renamed.
	 */
	public static enum RequestFrom {
		DISTRIBUTED_STARTUP, 
		DISTRIBUTED_SERVLET,
		DISTRIBUTED_SYNC_RUNNER,
		DISTRIBUTED_MS_DELETION,
		DISTRIBUTED_MS_RPTR,
		DEVICE_ALLOCATION,
		DOMAIN_REDISCOVERY, 
	}
	
	/**
	 * LONG maps to 0 and STRING to 1, both held as boxed Long values.
	 */
	public static enum DataTypeConversion {
		LONG(0L),
		STRING(1L);
		Long dataType;
		DataTypeConversion(final Long type) {
			dataType = type;
		}
		Long getDataType(){
			return dataType;
		}
		/**
		 * Compares with Long.equals, which is true only for a Long of the same value: 1L returns
		 * STRING, 0L returns LONG, and null or 2L throws IllegalArgumentException. Unlike
		 * ERROR_TYPE.getErrorType there is no fallback constant, so callers must be ready for the
		 * exception.
		 */
		public static DataTypeConversion getDataTypeConversion(final Long type) {
			for(final DataTypeConversion dataTypeConversion : DataTypeConversion.values()) {
				if(dataTypeConversion.getDataType().equals(type)) {
					return dataTypeConversion;
				}
			}
			throw new IllegalArgumentException("Invalid data type");
		}
	}
	
	public static class ObjectType {
		public static final int COMPUTER = 3;
		public static final int DOMAIN_ORGANIZATIONALUNITS = 5;
		public static final int DOMAIN_OUCONTAINER = 7;
		public static final int WORKGROUP_COMPUTER = 9;
		public static final int WORKGROUP = 11;
	}
	
	/**
	 * DELETE is 3 here while Tables.DeleteUpdateQueries.TYPE_DELETE is 2; the two sets of numbers
	 * are separate and do not line up.
	 */
	public static class ChangeType {
		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;

	}
	
	/**
	 * Key texts are upper case except WHEN_CHANGED and WHEN_CREATED, which are camelCase;
	 * DISTINGUISHED_NAME and OPERATING_SYSTEM drop the underscore in their text.
	 */
	public static class DomainDiscoveryProperties {
		public static final String OBJECT_GUID = "OBJECT_GUID";
		public static final String OBJECT_SID = "OBJECT_SID";
		public static final String NAME = "NAME";
		public static final String DNS_NAME = "DNS_NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHEDNAME";
		public static final String OBJECTROOT_DN = "OBJECTROOT_DN";
		public static final String OPERATING_SYSTEM = "OPERATINGSYSTEM";
		public static final String DOMAIN_ID = "DOMAIN_ID";
		public static final String OS_TYPE = "OS_TYPE";
		public static final String WHEN_CHANGED = "whenChanged";
		public static final String WHEN_CREATED = "whenCreated";
		public static final String USER_ACCOUNT_CONTROL = "USERACCOUNTCONTROL";
	}
	
	
	public static class ServerType {
		public static final short STANDALONE_SERVER = 1;
		public static final short ADMIN_SERVER = 2;
		public static final short MANAGED_SERVER = 3;
	}
	
	public static class AutoUpgrade {
		public static final String WINDOWS_SUM_SCRIPT = "sum.bat";
		public static final String LINUX_SUM_SCRIPT = "sum.sh";
	}
	
	/**
	 * Each nested class gives its table name in its first constant and lists column names after
	 * it; column texts such as CID are repeated per table rather than shared.
	 */
	public static class Tables {
		/**
		 * The SQL wildcard for all columns, not a table or column name.
		 */
		public static final String ALL_COLUMNS = "*";													// NO I18N
		
		public static class Collectors {
			public static final String COLLECTORS = "Collectors";										// NO I18N
			public static final String START_ID = "START_ID";											// NO I18N
			public static final String CID = "CID";                     								// NO I18N
			public static final String COLLECTOR_STATUS = "COLLECTOR_STATUS";							// NO I18N
			
			public static final String USERNAME = "USERNAME";											// NO I18N
			public static final String ACCESS_KEY = "ACCESS_KEY";										// NO I18N
		
			public static final String HOSTNAME = "HOSTNAME";											// NO I18N
			public static final String DISPLAY_NAME = "DISPLAYNAME"; 									// NO I18N
			public static final String USE_HTTPS = "USEHTTPS"; //NO I18N
			public static final String WEB_SERVER_PORT = "WEBSERVERPORT"; //NO I18N
			public static final String SEQUENCE_ID = "SEQUENCE_ID";  				// NO I18N
		}
		
		/**
		 * Shares its simple name with the outer DataCollectionStatus; inside Tables this nested
		 * class hides the other, so code there that needs the status codes must qualify the outer
		 * class.
		 */
		public static class DataCollectionStatus {
			public static final String DATA_COLLECTION_STATUS = "DataCollectionStatus"; 				// NO I18N
			public static final String CID = "CID";																// NO I18N
			public static final String COLLECTION_TIME = "COLLECTION_TIME";										// NO I18N
			public static final String COLLECTION_STATUS = "COLLECTION_STATUS";									// NO I18N
			public static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";									// NO I18N
			static final int ERROR_DESCRIPTION_MAX_SIZE = 250; 
		}
		
		public static class CollectorToURVMapping {
			public static final String COLLECTOR_TO_URV_MAPPING = "CollectorToURVMapping";		// NO I18N
			public static final String CID = "CID";												// NO I18N
			public static final String DISPLAY_NAME = "DISPLAYNAME";							// NO I18N
		}
		
		public static class ELANetworkNodeInfo {
			public static final String TABLE_NAME = "ELANetworkNodeInfo";		// NO I18N
			public static final String NODE_INFO_ID = "NODE_INFO_ID";			// NO I18N
			public static final String NAME = "NAME";							// NO I18N
			public static final String DISPLAYNAME = "DISPLAYNAME";				// NO I18N
			public static final String IPADDRESS = "IPADDRESS";					// NO I18N
			public static final String FQDN = "FQDN";							// NO I18N
			public static final String DOMAIN_ID = "DOMAIN_ID";					// NO I18N	
			public static final String WORKGROUP_ID = "WORKGROUP_ID";						// NO I18N
			public static final String OS = "OS";								// NO I18N
			
   		}
		
		public static class Hosts {
			public static final String TABLE_NAME = "Hosts";
			public static final String HOST_ID = "HOST_ID";
			public static final String NODE_INFO_ID = "NODE_INFO_ID";
		}
		
		public static class HostDetails {
			public static final String TABLE_NAME = "HostDetails";
			public static final String HOST_ID = "HOST_ID";
			public static final String IS_SYNCED = "ISSYNCED";
			public static final String TYPE = "TYPE";
			public static final String LOG_COLLECTION_STATUS = "LOG_COLLECTION_STATUS";
			public static final String DEVICE_SOURCE_ID = "DEVICE_SOURCE_ID";
			public static final String ISINHERITED = "ISINHERITED";
			public static final String SUBTYPE = "SUBTYPE";
			public static final String STATUS = "STATUS";
		}
		
		public static class DeleteUpdateQueries {
			static final String DELETE_UPDATE_QUERIES = "DeleteUpdateQueries"; 	// NO I18N
			static final String ID = "ID";								// NO I18N
			static final String TYPE = "TYPE";							// NO I18N
			static final String QUERY = "QUERY";						// NO I18N
			
			public static final int TYPE_UPDATE = 1;					// NO I18N										
			public static final int TYPE_DELETE = 2;					// NO I18N
			static final int TYPE_UPDATE_DELETE = 3;					// NO I18N	
		}
		
		public static class ASTableSyncInfo {
			static final String AS_TABLE_SYNC_INFO = "ASTableSyncInfo";			// NO I18N
			static final String TABLE_NAME = "TABLE_NAME";						// NO I18N
			static final String COLUMN_NAME = "COLUMN_NAME";					// NO I18N
			static final String START_ID_COLUMN = "START_ID_COLUMN";			// NO I18N
			static final String SYNC_ORDER = "SYNC_ORDER";						// NO I18N
			static final String CRUNCHER_POINTER = "CRUNCHER_POINTER";			// NO I18N
		}
		
		public static class SysArchivedFiles {
			static final String SYS_ARCHIVED_FILES = "SysArchivedFiles";		// NO I18N
		}
		
		public static class SystemConfigurations {
			static final String SYSTEM_CONFIGURATIONS = "SystemConfigurations";		// NO I18N
			static final String CONF_NAME = "CONF_NAME";							// NO I18N
			static final String CONF_VALUE = "CONF_VALUE";							// NO I18N
			
			static final String CENTRAL_ARCHIVE_STATUS = "centralArchiveStatus";// NO I18N
			static final String SERVER_TYPE = "server.type";						// NO I18N
		}
		
		public static class SeqGenState {
			public static final String SEQ_GEN_STATE = "SeqGenState";					// NO I18N
			public static final String SEQ_NAME = "SEQNAME";							// NO I18N
			public static final String CURRENT_BATCH_END = "CURRENTBATCHEND";			// NO I18N
			public static final String SERVER_START_ID_RANGE = "server.startidrange"; 	// NO I18N
			}
		
		public static class CollectorsPPMList {
			/**
			 * The table text is ManagedServerPPMList, which differs from the class and constant
			 * names; the string, not the Java name, is the value in use.
			 */
			public static final String COLLECTORS_PPM_LIST = "ManagedServerPPMList";	// NO I18N
			public static final String CID = "CID";										// NO I18N
			public static final String PPM_NAME = "PPM_NAME";							// NO I18N
			public static final String DATE_SENT = "DATE_SENT";							// NO I18N
			}
		
		public static class TablesToConvert {
			public static final String TABLES_TO_CONVERT = "TablesToConvert";			// NO I18N
			public static final String TABLE_NAME = "TABLE_NAME";						// NO I18N
			public static final String COLUMN_NAME = "COLUMN_NAME";						// NO I18N
			public static final String DATA_TYPE = "DATA_TYPE";							// NO I18N
		}
		public static class DiscoveryChanges {
			public static final String DISCOVERY_SYNC_CHANGES = "DiscoveryChanges";			// NO I18N
			public static final String SYNC_TIME = "SYNC_TIME";							// NO I18N
			public static final String ID = "ID";										// NO I18N
			/**
			 * Column text is CHANGES_TYPE, with an S that the constant name lacks.
			 */
			public static final String CHANGE_TYPE = "CHANGES_TYPE";					// NO I18N
			public static final String CHANGES = "CHANGES";								// NO I18N
			public static final String OBJECT_TYPE = "OBJECT_TYPE";						// NO I18N

		}
		
		public static class WorkGroupConfig {
			public static final String TABLE_NAME = "ELAWorkgroupConfiguration";					// NO I18N
			public static final String WORKGROUP_ID = "WORKGROUP_ID";							// NO I18N
			public static final String CID = "CID";												// NO I18N
			public static final String WORKGROUP_NAME = "WORKGROUP_NAME";						// NO I18N
			public static final String WORKGROUP_PATH = "WORKGROUP_PATH";						// NO I18N
			public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";//NO I18N
			public static final String IS_DEFAULT_WORKGROUP = "IS_DEFAULT_WORKGROUP";			// NO I18N
			public static final String STATUS_MESSAGE = "STATUS_MESSAGE";						// NO I18N
			public static final String CREDENTIAL_ID = "CREDENTIAL_ID";							// NO I18N
		}
		public static class AdSyncInfo {
			public static final String ADSYNC_INFO = "ADSyncInfo";					// NO I18N
			public static final String CID = "CID";									// NO I18N
			public static final String DOMAIN_NAME = "DOMAIN_NAME";					// NO I18N
			public static final String OBJECT_TYPE = "OBJECT_TYPE";					// NO I18N
			/**
			 * The constant named TIME holds SYNC_TIME, the same text as
			 * DiscoveryChanges.SYNC_TIME.
			 */
			public static final String TIME = "SYNC_TIME";							// NO I18N
			public static final String ID = "ID";									// NO I18N
		}
		
		public static class DomainComputerDetails {
			public static final String TABLE_NAME = "ELADomainComputerDetails";		// NO I18N
			public static final String DOMAIN_ID = "DOMAIN_ID";						// NO I18N
			public static final String NAME = "NAME";								// NO I18N
			public static final String OBJECT_GUID = "OBJECT_GUID";					// NO I18N	
		}
		
		public static class DomainOUDetails {
			public static final String DOMAIN_OU_DETAILS = "ELAOuContainerGeneralDetails";	// NO I18N
		}
		
		public static class WorkGroupComputers {
			public static final String TABLE_NAME = "ELAWorkgroupComputerDetails";	// NO I18N
			public static final String NAME = "NAME";								// NO I18N
			public static final String IPADDRESS = "IPADDRESS";						// NO I18N
			public static final String OPERATINGSYSTEM = "OPERATINGSYSTEM";			// NO I18N
			public static final String OS_TYPE = "OS_TYPE";							// NO I18N   
			public static final String WORKGROUP_ID = "WORKGROUP_ID";				// NO I18N
			public static final String CID = "CID";									// NO I18N
		}
		
		public static class DeviceStatus {
			public static final String TABLE_NAME = "DeviceStatus";					// NO I18N
			public static final String STATUS_ID = "STATUS_ID";						// NO I18N
			public static final String DEVICE_ID = "DEVICE_ID";						// NO I18N
			public static final String CATEGORY_ID = "CATEGORY_ID";					// NO I18N
			public static final String CATEGORY_NAME = "CATEGORY_NAME";				// NO I18N
			public static final String OBJECT_GUID = "OBJECT_GUID";					// NO I18N	
			public static final String NAME = "NAME";								// NO I18N
			public static final String DEVICE_STATUS = "DEVICE_STATUS";				// NO I18N
			public static final String SOURCE_ID = "SOURCE_ID";						// NO I18N
			public static final String CID = "CID";	                         		// NO I18N
			public static final String STATUS_CODE = "STATUS_CODE";					// NO I18N
			/**
			 * A long 0 rather than a column name like the other members of this class.
			 */
			public static final long ALLOCATED = 0L;								// NO I18N
		}
		
		public static class ADSDomainConfiguration {
			public static final String TABLE_NAME = "ADSDomainConfiguration";				// NO I18N
			public static final String DOMAIN_ID = "DOMAIN_ID";								// NO I18N
			public static final String DOMAIN_NAME = "DOMAIN_NAME";							// NO I18N
			public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";					// NO I18N
			public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";				// NO I18N
			public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";	// NO I18N
		}
		public static class ASCollectorDomainMapping {
			public static final String TABLE_NAME = "ASCollectorDomainMapping";				// NO I18N
			public static final String CID = "CID";												// NO I18N
			public static final String DOMAIN_ID = "DOMAIN_ID";									// NO I18N
			public static final String SYNCED_DOMAIN_ID = "SYNCED_DOMAIN_ID";					// NO I18N
			public static final String DOMAIN_NAME = "DOMAIN_NAME";								// NO I18N	
			public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";					// NO I18N
			public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";						// NO I18N
			public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";		// NO I18N	
		}
	}
}
