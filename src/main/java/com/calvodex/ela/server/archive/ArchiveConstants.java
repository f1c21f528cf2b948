/*
 * Gathers the shared constants of the archive server code: time and size limits, integer and Long
 * status codes for flat files, zip files and loads, configuration keys, table column names grouped
 * in nested classes, and lists of record keys to drop. Three enums, ArchiveZipLocation,
 * EncryptionTypes and StorageTypes, pair each name with a Long code, and the last two convert in
 * both directions by a linear search. Every list, array and regex here is built once when the
 * class is initialized. BLOCKED_EXTENSIONS is filled from ZipSanitizerRule at that time, so
 * loading this class also runs that library's code.
 */
package com.calvodex.ela.server.archive;

import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/***************************** Archive constants ( DB tables and Conf parameters )  ***************************************/
public class ArchiveConstants {

	/**
	 * Held in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	public static final long FLUSH_TIME_INTERVAL=300000L; // flush flat file for every 5 mins
	
	/**
	 * The L suffix makes the product a long: 10 × 60 × 1000 = 600000 ms. The value would also fit
	 * in an int.
	 */
	public static final long FLAT_FILE_TAMPER_INTERVAL_CHECK=10*60*1000L;//10 mins
	
	/**
	 * Together with the next constant, this bounds an archive size given in megabytes to the range
	 * 0 to 50.
	 */
	public static final int ARCHIVE_SIZE_MIN_LIMIT=0;//in MB
	public static final int ARCHIVE_SIZE_MAX_LIMIT=50;//in MB

	// file size used for zip determination
	public static final int ARCHIVE_UNCOMPRESSESDSIZE_TO_TIME = 1*1024*1024;//in Bytes
	public static final int ARCHIVE_UNCOMPRESSEDSIZE_V3=40; // in bytes
	
	/**
	 * Flat-file codes take 1 to 3, and the zip-file codes below take 0 and 4 to 9. Within this
	 * group no value is used twice, so one integer field can hold either kind of status.
	 */
	public static final int FLAT_FILE_STATUS_CURRENT=1; // denotes a new flat file, previous flat file which not flushed yet
	public static final int FLAT_FILE_STATUS_COMPLETED=2; // used for archive status ( denotes the file is completed and ready to get zipped)
	public static final int FLAT_FILE_STATUS_TAMPERED=3; // tampered file by Exceptions
	
	/**
	 * Zero is the only zip-file status that means the file checked out, and it is the same value
	 * as ARCHIVE_STATUS_UNLOADED further down.
	 */
	public static final int ARCHIVE_ZIP_FILE_STATUS_VERIFIED=0;
	public static final int ARCHIVE_ZIP_FILE_STATUS_TAMPERED=4;//used for archive status ( denotes the archive file is tampered)
	public static final int ARCHIVE_ZIP_FILE_STATUS_NOT_FOUND=5; //used for archive status ( denotes the archive file is not found )
	public static final int ARCHIVE_ZIP_FILE_STATUS_DELETED=6; //used for archive status ( denotes the archive file is deleted after loading )
	public static final int ARCHIVE_ZIP_FILE_STATUS_TAMPERED_NOT_FOUND=7; //used for archive status ( denotes the archive file is tampered and not found )
	public static final int ARCHIVE_ZIP_FILE_STATUS_ACCESS_DENIED=8; //used for archive status ( denotes the archive file is not accessible)
	/**
	 * Value 9 follows the zip-file codes, but this one describes a connection failure shared by
	 * all cloud archives rather than the state of one file.
	 */
	public static final int CONNECTIVITY_FAILED=9; //used for cloud archive status ( denotes the common connectivity failure for all archives )

	/******************** Status codes for Debugging ************************/

	public static final int ARCHIVE_STATUS_UNLOADED=0;
	/**
	 * These load states leave gaps: unloading is 21 and deleting is 31, so they can't be treated
	 * as a dense 0..n range.
	 */
	public static final int ARCHIVE_STATUS_LOADING=1;
	public static final int ARCHIVE_STATUS_LOADED=2;
	public static final int ARCHIVE_LOAD_FAILED_CORRUPT_ARCHIVE=3;
	public static final int ARCHIVE_STATUS_UNLOADING=21;
	public static final int ARCHIVE_STATUS_DELETING = 31;
    /**
     * Value 8 is also used by ARCHIVE_ZIP_FILE_STATUS_ACCESS_DENIED, so the number alone doesn't
     * tell the two apart; the field it was read from decides its meaning.
     */
    public static final int ARCHIVE_STATUS_YET_TO_UPLOAD = 8;

    /**
     * The admin statuses are 0 and 10 and overlap with none of the load states above except 0.
     */
    public static final int ADMIN_ARCHIVE_STATUS_NOTYETRECIEVED = 0;
    public static final int ADMIN_ARCHIVE_STATUS_UNLOADED =10;

	public static final int ARCHIVE_UNLOADED_STATUS_NOT_LOADED=1;
	public static final int ARCHIVE_UNLOADED_STATUS_PARTIALLY_AVAILABLE=2;
	public static final int ARCHIVE_UNLOADED_STATUS_DATA_AVAILABLE=3;
	/**
	 * Plain int thresholds. Nothing in this class applies them.
	 */
	public static final int ARCHIVE_LOAD_COUNT_THRESHOLD=50;
	public static final int ARCHIVE_INDEX_CHECK_LIMIT=900;

    //Ascertain Response status
    public static final String ARCHIVE_OPERATION_LOAD_CHECK="LOADCHECK";
	
	/**
	 * These are boxed Long values that match the int codes: 0 to 3 equal ARCHIVE_STATUS_*, 4 and 5
	 * equal the zip tampered and not-found codes, and 8 equals YET_TO_UPLOAD. Compare them with
	 * equals() or after unboxing. Using == between two Long objects compares references, and it
	 * only happens to work for values inside the Long cache (-128 to 127).
	 */
	public static final Long ARCHIVE_UNLOADED=0l;
	public static final Long ARCHIVE_LOADING=1l;
	public static final Long ARCHIVE_LOADED=2l;
	public static final Long ARCHIVE_FAILED=3l;
	public static final Long ARCHIVE_TAMPERED=4l;
	public static final Long ARCHIVE_NOT_FOUND=5l;
	public static final Long YET_TO_UPLOAD = 8l;
	/**
	 * Value 6 is the same as ARCHIVE_ZIP_FILE_STATUS_DELETED, although this constant has its own
	 * meaning in the Long status group.
	 */
	public static final Long ARCHIVE_FILES_MISSING = 6l; //Files deleted in S3/Cloud but index present in DB
	/**
	 * Short labels for checksum algorithms, stored as plain strings.
	 */
	public static final String CHECKSUM_MD5="MD5";
	public static final String CHECKSUM_SHA="SHA";
	public static final String CHECKSUM_SHA256="SHA256";
	/********* Constants for List of files *********/
	
	public static final int EXISTING_FILE=1;
	public static final int NEW_FILE=2;
	public static final int FILE_TAMPERED=3;
	public static final int FILE_NOTFOUND=4;
	
	/**
	 * The load-queue states reuse the values 0 to 3 of the Long archive statuses, but here 0 means
	 * queued, not unloaded.
	 */
	public static final Long ARCHIVE_LOAD_STATUS_QUEUE=0l;
	public static final Long ARCHIVE_LOAD_STATUS_LOADING=1l;
	public static final Long ARCHIVE_LOAD_STATUS_LOADED=2l;
	public static final Long ARCHIVE_LOAD_STATUS_FAILED=3l;
	
	//  archive versions
	
	public static final int ARCHIVE_VERSION_1=1;
	/**
	 * The version numbers run 1 to 3 and match the _v2 and _v3 file-name suffixes defined further
	 * down.
	 */
	public static final int ARCHIVE_VERSION_2=2;
	public static final int ARCHIVE_VERSION_3=3;
	
	//  archive Type parameter values
	
	public static final String ARCHIVE_TYPE_V1_WIN = "win_archive";//NO I18N
	public static final String ARCHIVE_TYPE_V1_SYS = "sys_archive";//NO I18N
	public static final String ARCHIVE_TYPE_V1_IBMAS400 = "ibm_as400";//NO I18N
	
	/**
	 * Folder names with no path separator. They are only defaults for the *_LOCATION configuration
	 * keys.
	 */
	public static final String DEFAULT_ARCHIVE_LOCATION="archive";
    public static final String DEFAULT_ARCHIVE_FLATFILES_LOCATION="archiveFlatFiles";
	public static final String DEFAULT_ARCHIVE_ZIPFILES_LOCATION="archiveZipFiles";

	public static final String ARCHIVE_IDS="ARCHIVE_IDS";
	
	/**
	 * Boxed Long codes from 1 to 3. As with the statuses above, compare them with equals().
	 */
	public static final Long ARCHIVE_LOAD_TYPE_INDEX=1l;
	public static final Long ARCHIVE_LOAD_TYPE_IMPORT=2l;
	public static final Long ARCHIVE_LOAD_TYPE_DATABASE=3l;


	// archive load types
	public static final int ARCHIVE_LOAD=1;
	/**
	 * The int codes 1 to 3 line up with the LOAD, UNLOAD and DELETE operation strings that follow.
	 */
	public static final int ARCHIVE_UNLOAD=2;
	public static final int ARCHIVE_DELETE=3;

	public static final String ARCHIVE_OPERATION_LOAD="LOAD";
	public static final String ARCHIVE_OPERATION_UNLOAD="UNLOAD";
	public static final String ARCHIVE_OPERATION_DELETE="DELETE";

	public static final String ARCHIVE_METAHANDLER_OLD_LOCATION="OLD_LOCATION";
	public static final String ARCHIVE_METAHANDLER_NEW_LOCATION="NEW_LOCATION";

	// Archive Rebulid parameters
	public static final String ARCHIVE_REBUILD_START_TIME="START_TIME";
	public static final String ARCHIVE_REBUILD_END_TIME="END_TIME";
	public static final String ARCHIVE_REBUILD_SELECT_DEVICE="DEVICE_SELECTION";
	public static final String ARCHIVE_LOAD_STATUS="LOAD_STATUS";
	
	/**
	 * A retention of 7 days is the default when no value is configured; the configured value is
	 * read through the retention keys below.
	 */
	public static final int DEFAULT_ARCHIVE_RETENTION_DAYS=7;
	/**
	 * Declared as a boxed Long, so a caller that needs an int must narrow it explicitly.
	 */
	public static final Long ARCHIVE_MAX_THREAD_SIZE=10l;
	
	 /**
	  * The value is null. Any code that reads it must treat null as "no checksum".
	  */
	 public static final String DEFAULT_CHECKSUM=null;//don't use this(unexpected checksum mismatch integrity error), just for reference NO I18N

		// common key removal
		public	static final  List<String> COMMON_KEY_REMOVAL=Arrays.asList(new String[]{"INDEX_NAME","UUID","HOSTNAME","HOSTID","$id$","SECURITYID"});//NO I18N
        //app key removal
		public  static final List<String> APP_KEY_REMOVAL=Arrays.asList(new String[]{"TYPE","FORMATID","APPID"});//NO I18N
		// device key removal
		public  static final List<String> DEVICE_KEY_REMOVAL=Arrays.asList(new String[]{"HOSTTYPE"});//NO I18N
		/**
		 * Arrays.asList returns a fixed-size list backed by its array, so add or remove throws
		 * UnsupportedOperationException. This entry holds a field value ("-") rather than a key
		 * name.
		 */
		public  static final List<String> EMPTY_VALUE_REMOVAL=Arrays.asList(new String[]{"-"});//for cases like WINSTRINGS_PARAM_7, it should be skipped while creating archive to keep it equivalent
		// syslog message key removal
		public  static final  List<String> SYSLOG_MSG_KEY_REMOVAL=Arrays.asList(new String[]{"MSGFIELD"});//NO I18N
		/**
		 * Drops the RAWLOG key, which is separate from MSGFIELD in the list above.
		 */
		public  static final  List<String> SYSLOG_APPMSG_KEY_REMOVAL=Arrays.asList(new String[]{"RAWLOG"});//logextraction
		//date generator key removal
		public  static final List<String> DATE_KEY_REMOVAL=Arrays.asList(new String[]{"MONTH","DATE","HOUR","HOUROFDAY","MINUTES","SECONDS"});//NO I18N
	
		
  /************************** Common constants for Archive configuration *********************/
	
	// config parameters
	
	public static final String  ENABLE_ARCHIVING="ENABLE_ARCHIVING";//config
	/**
	 * Each string is a configuration parameter name, and its value is the same as its identifier.
	 */
	public static final String ARCHIVE_LOCATION="ARCHIVE_LOCATION";// config
	public static final String ARCHIVE_FLATFILES_LOCATION="ARCHIVE_FLATFILES_LOCATION";// config
	public static final String ARCHIVE_ZIPFILES_LOCATION="ARCHIVE_ZIPFILES_LOCATION";// config
	/**
	 * Holds the name of the parameter whose value takes one of the ArchiveZipLocation codes below.
	 */
	public static final String LOCATION_TYPE ="LOCATION_TYPE";//config for AWS and SS
	public static final String DELETE_CONFIGURED_CLOUD_ARCHIVES = "DELETE_CONFIGURED_CLOUD_ARCHIVES";//NOI18N
	public static final String ENABLE_ARCHIVE_ENCRYPTION = "ENABLE_ARCHIVE_ENCRYPTION";//config

	// archive security parameters
	public static final String ENABLE_ARCHIVE_TIMESTAMPING="ENABLE_ARCHIVE_TIMESTAMPING";//config
	public static final String ENABLE_ARCHIVE_INTEGRITY="ENABLE_ARCHIVE_INTEGRITY";//config
	/**
	 * A separate key from ENABLE_ARCHIVE_INTEGRITY, and CONFIG_PARAM_LIST lists both.
	 */
	public static final String ENABLE_INTEGRITY="ENABLE_INTEGRITY";//config
	
	
	// file archive parameters
	public static final String ZIP_CREATION_INTERVAL_TIME="ZIP_CREATION_INTERVAL_TIME";// config
	/**
	 * Each *_TIME or *_LIMIT key is paired with a *_MODE key. The mode gives the unit (the
	 * INTERVAL_MODE_* or SIZE_* strings), and the time or limit gives the amount.
	 */
	public static final String ZIP_CREATION_INTERVAL_MODE="ZIP_CREATION_INTERVAL_MODE";// config

	public static final String FILE_CREATION_INTERVAL_TIME="FILE_CREATION_INTERVAL_TIME";// config
	public static final String FILE_CREATION_INTERVAL_MODE="FILE_CREATION_INTERVAL_MODE";// config

	public static final String ARCHIVE_FILE_SIZE_LIMIT="ARCHIVE_FILE_SIZE_LIMIT";// config
	public static final String ARCHIVE_FILE_SIZE_MODE="ARCHIVE_FILE_SIZE_MODE";// config
	/**
	 * Has no matching *_MODE key, so the limit is a bare count.
	 */
	public static final String NUMBER_OF_FILES_LIMIT="NUMBER_OF_FILES_LIMIT";// config
	
	// archive Retention parameters
	
	public static final String ARCHIVE_STORE_RETENTION_TIME="ARCHIVE_STORE_RETENTION_TIME";// config
	public static final String ARCHIVE_STORE_RETENTION_MODE="ARCHIVE_STORE_RETENTION_MODE";// config

	/**
	 * Kept apart from ARCHIVE_STORE_RETENTION_TIME: one key applies to loaded archives, the other
	 * to stored ones.
	 */
	public static final String LOADED_ARCHIVE_RETENTION_TIME="LOADED_ARCHIVE_RETENTION_TIME";// config
	public static final String LOADED_ARCHIVE_RETENTION_MODE="LOADED_ARCHIVE_RETENTION_MODE";// config

	public static final String LOADING_PROCESSOR_THREADS="LOADING_PROCESSOR_THREADS";// config


	/**
	 * Equals the ending of every *_MODE key above. For example, "ZIP_CREATION_INTERVAL" +
	 * MODE_EXTN gives "ZIP_CREATION_INTERVAL_MODE".
	 */
	public static final String MODE_EXTN="_MODE";
 
	public static final String LAST_RETENTION_SCHEDULE_TIME = "LAST_RETENTION_SCHEDULE_TIME";

	public  static final String INDEX_DATA_AVAILABLE_START_TIME = "INDEX_DATA_AVAILABLE_START_TIME";
	
	
	//msp_archive_details - archive type
	
	public static final String ARCHIVE_LOG_TYPE ="ARCHIVE_LOG_TYPE";// config
	/**
	 * Exactly two values exist for ARCHIVE_LOG_TYPE: raw log only, or raw log plus fields.
	 */
	public static final String ARCHIVE_RAWLOG="RAWLOG";//  value for  ARCHIVE_LOG_TYPE
	public static final String ARCHIVE_RAWLOG_AND_FIELDS="RAWLOG_AND_FIELDS" ;//  value for  ARCHIVE_LOG_TYPE
	
	
	
	// basic notification 
	public static final String ARCHIVE_NOTIFIER_EMAIL="ARCHIVE_NOTIFIER_EMAIL";// config
	
	
	
	// CENTRALIZED ARCHIVING FEATURE 
	
	
	public static final String ENABLE_CENTRALIZED_ARCHIVING="ENABLE_CENTRALIZED_ARCHIVING";// config
	/**
	 * Unlike its neighbours, this key carries no config marker.
	 */
	public static final String IS_CENTRALIZED_ARCHIVING_ENABLED_IN_AS="IS_CENTRALIZED_ARCHIVING_ENABLED_IN_AS";
	public static final String SSH_SERVERNAME="SSH_SERVERNAME";// config
	public static final String SSH_USERNAME="SSH_USERNAME";// config
	/**
	 * Only the key name is stored here, never a credential value.
	 */
	public static final String SSH_PASSWORD="SSH_PASSWORD";// config
	public static final String SSH_PORT="SSH_PORT";// config

	
	// contants for tamper notification
	public static final int ARCHIVE_NOTIFIER_TAMPERED_CREATION=1;
	/**
	 * The tamper notifier uses codes 1 to 3, one for each stage: creation, loading and monitoring.
	 */
	public static final int ARCHIVE_NOTIFIER_TAMPERED_LOADING=2;
	public static final int ARCHIVE_NOTIFIER_TAMPERED_MONITOR=3;

	// contants for accessdenied notification
	public static final int ARCHIVE_NOTIFIER_ACCESS_DENIED_LOADING=7;
	/**
	 * The access-denied codes start at 7, so they don't collide with the tamper codes 1 to 3.
	 */
	public static final int ARCHIVE_NOTIFIER_ACCESS_DENIED_MONITOR=8;


	// constants for deleted notification
	public static final int ARCHIVE_NOTIFIER_DELETED_CREATION=1;
	/**
	 * These reuse 1 to 3, the same values as the tamper codes. The kind of notification has to be
	 * carried separately, because the number alone is ambiguous.
	 */
	public static final int ARCHIVE_NOTIFIER_NOTFOUND_LOADING=2;
	public static final int ARCHIVE_NOTIFIER_NOTFOUND_MONITOR=3;

	
	/**********Query Params********/
	public static final String ARCHIVE_TYPE="ARCHIVETYPE";//NO I18N
	public static final String LOCAL_TIME="LOCAL_TIME";
	
	/**
	 * The version suffixes are strings, so _v2 and _v3 can be appended to a file name.
	 */
	public static final String ARCHIVE_FILE_EXTENSION_V2 = "_v2"; // for v2
	public static final String ARCHIVE_FILE_EXTENSION_V3 = "_v3"; // for v3


	/**************   ARCHIVE FILE EXTENSION ***************/
	public static final String ARCHIVE_FILE_EXTENSION_ENC = "_enc"; // for encrypted file(128)
    /**
     * The 128-bit and 256-bit suffixes share the ending "_enc", so a check with endsWith("_enc")
     * matches both of them.
     */
    public static final String ARCHIVE_FILE_EXTENSION_256_ENC = "_256_enc"; // for encrypted file(256)
	public static final String ARCHIVE_FILE_EXTENSION_DYN = "_dyn";



	/**
	 * These include the leading dot, unlike the underscore suffixes above.
	 */
	public static final String ARCHIVE_ZIP_FILE_EXTENSTION_GZ = ".gz";// for compressed file
	public static final String ARCHIVE_ZIP_FILE_EXTENSTION_ZIP = ".zip";// for compressed file

	
	/**
	 * Maps each storage place to a Long code from 1 to 3. Unlike the two enums below, it has no
	 * reverse lookup.
	 */
	public enum ArchiveZipLocation {
	       LOCAL(1L),REMOTE(2L),CLOUD(3L);
	       
	       /**
	        * Set once by the constructor and never reassigned by the enum's own code.
	        */
	       private Long value;

	       public Long getValue() {
			return value;
		}
	      
	       /**
	        * Enum constructors are implicitly private, so only the three constants above create
	        * instances.
	        */
	       ArchiveZipLocation (Long value) {
			   this.value = value;
	       }
	}
	
	/**
	 * Unit names for the *_MODE keys. DAYS, WEEKS and MONTHS are the same strings as the
	 * RetentionModes fields.
	 */
	public static final String INTERVAL_MODE_HOURS="HOURS";
	public static final String INTERVAL_MODE_DAYS="DAYS";
	public static final String INTERVAL_MODE_WEEKS="WEEKS";
	public static final String INTERVAL_MODE_MONTHS="MONTHS";
	public static final String INTERVAL_MODE_YEARS="YEARS";
	
	/**
	 * Size units for ARCHIVE_FILE_SIZE_MODE, written as plain upper-case strings.
	 */
	public static final String SIZE_KB="KB";
	public static final String SIZE_MB="MB";
	public static final String SIZE_GB="GB";

	public static final int DEVICE_CHAR_COUNT=200;

	/**
	 * JSON flushes happen every 300 records, one twentieth of the 6000 used for other flushes.
	 */
	public static final int FLUSH_RECORDS_COUNT_JSON=300; //JSON record count per flush in JSON file

	public static final int FLUSH_RECORDS_COUNT=6000; //record count per flush

	/**
	 * The reason codes for suspending a load are 1 and 2; they are separate from the load status
	 * codes.
	 */
	public static final int ARCHIVE_LOAD_SUSPEND_DISKSPACE=1;
	public static final int ARCHIVE_LOAD_SUSPEND_LICENSEEXPIRY=2;
	
	//AA constants
	public static final int ARCHIVE_MAX_POLICY_LIMIT=50;
	public static final int ARCHIVE_MAX_CHAR_TOOLTIP_DISABLED_DEVICE=800;
	public static final String ARCHIVE_UNFORMATTED_APPLICATION="UnFormattedApplications";
	public static final String ARCHIVE_CUSTOM_FORMAT_FILE_NAME="custom";
	public static final Long ENTERPRISE_INCREMENT_COUNT=999999999l;
	/**
	 * A prefix string; a table name is formed by adding an identifier after it.
	 */
	public static final String ARCHIVE_TABLE_PREFIX = "ArchivedTable_";

	/**
	 * Maps an encryption choice to a Long code from 1 to 3. Name lookups depend on the constant
	 * names as written, including their mixed case.
	 */
	public enum EncryptionTypes {
	       Amazon_S3_Key(1L),AWS_KMS_Key(2L),AWS_DSSE_KMS_Key(3L);
	       /**
	        * Holds the code given to the constructor and is read back by getValue().
	        */
	       private Long value;

	       public Long getValue() {
			return value;
		}
	       /**
	        * Scans the constants in declaration order and returns the constant name, since
	        * toString() is not overridden. For example, getString(3L) returns "AWS_DSSE_KMS_Key".
	        * A null or unknown code matches nothing, so the method throws.
	        */
	       public static String getString(Long value) throws IllegalArgumentException {
				for(EncryptionTypes me : EncryptionTypes.values()) {
					if(me.getValue().equals(value)) {
						return me.toString();
					}
				}
				throw new IllegalArgumentException("Enum not found");
			}
			
	       /**
	        * Overloads the instance getValue() with a static lookup by name. The match is exact
	        * and case-sensitive, so getValue("AWS_KMS_Key") returns 2L, while "aws_kms_key" or
	        * null throws IllegalArgumentException.
	        */
	       public static Long getValue(String encryptionType) throws IllegalArgumentException {
				for(EncryptionTypes me : EncryptionTypes.values()) {
					if(me.toString().equals(encryptionType)) {
						return me.getValue();
					}
				}
				throw new IllegalArgumentException("Value not found");
	       }
	       /**
	        * Called once for each constant when the enum class is initialized.
	        */
	       EncryptionTypes (Long value) {
			   this.value = value;
	       }
	}
	
	/**
	 * Column names for archived-file rows. The ID field maps to "AFID", so the Java name and the
	 * column string differ.
	 */
	public static final class SysArchivedFiles {
		
		public static final String SIZE="SIZE";
		public static final String FILE_NAME ="FILE_NAME";
		public static final String ARCHIVED_TIME ="ARCHIVED_TIME";
		public static final String ID ="AFID";	
		public static final String STATUS ="STATUS";
		public static final String FILE_STATUS ="FILE_STATUS"; 		
		public static final String LOCATION_TYPE = "LOCATION_TYPE" ;
		public static final String CONFIG_HISTORY_ID = "CONFIG_HISTORY_ID";
		public static final String HOST_ID = "HOST_ID";
		public static final String SERVER_ID = "SERVER_ID";
		
	}

	/**
	 * The field names are shorter than the column names they hold. TABLE, for example, stands for
	 * "TABLE_NAME".
	 */
	public static final class ArchiveLoader {
		
		public static final String TABLE =  "TABLE_NAME";
		public static final String TYPE =  "LOAD_TYPE";
		public static final String STATUS =  "LOAD_STATUS";
		public static final String END_TIME =  "LOAD_END_TIME";
		public static final String ID =  "REF_ID";
	
	}
		
	/**
	 * These column names have no underscore (HOSTID, GROUPID), unlike HOST_ID and GROUP_ID
	 * elsewhere in this class.
	 */
	public static final class HostGroupMapping {
			
		public static final String HOST_ID =  "HOSTID";
		public static final String GROUP_ID =  "GROUPID";
		
	}
		/**
		 * A subset of the INTERVAL_MODE_* strings, without HOURS or YEARS.
		 */
		public static final class RetentionModes {
			public static final String DAYS = "DAYS";
			public static final String WEEKS = "WEEKS";
			public static final String MONTHS = "MONTHS";
		}
	
		/**
		 * Lists 14 configuration keys. It leaves out ARCHIVE_LOCATION, LOCATION_TYPE and every
		 * *_MODE key. Each element is a compile-time String constant, so the values are inlined
		 * and the list is complete whatever the declaration order.
		 */
		public static final List<String> CONFIG_PARAM_LIST = Arrays.asList(ENABLE_ARCHIVING, ARCHIVE_FLATFILES_LOCATION, ARCHIVE_ZIPFILES_LOCATION, ARCHIVE_LOG_TYPE,
				ENABLE_ARCHIVE_ENCRYPTION, ENABLE_ARCHIVE_TIMESTAMPING, ENABLE_ARCHIVE_INTEGRITY, ENABLE_INTEGRITY, ZIP_CREATION_INTERVAL_TIME, 
				FILE_CREATION_INTERVAL_TIME, ARCHIVE_FILE_SIZE_LIMIT, NUMBER_OF_FILES_LIMIT, ARCHIVE_STORE_RETENTION_TIME, LOADED_ARCHIVE_RETENTION_TIME);

	/**
	 * As a java.text date pattern it formats text like "Jan 05 13:04:09 ", with a trailing space
	 * and no year, so a parser using it must supply the year itself.
	 */
	public static final  String RAWLOG_TIME_FORMAT="MMM dd HH:mm:ss ";
	
	public static final String ZIP_OLD_ARCHIVE_STRUCTURE = "ZipOldArchiveStructure";

	public static final String RESPONSE_QUEUE_MSG = "QUEUE_MSG";

	public static final String IMPORT_ARCHIVE_FORMAT_NAME = "eventlog_archive";

	public static final String NATIVE_HANDLE_FOR_ARCHIVE = "NATIVE_HANDLE_FOR_ARCHIVE";
	
	/**
	 * Column names for the link between an archive configuration and a group.
	 */
	public static final class ArchiveConfigMapping {
		
		public static final String CONFIG_ID =  "ARCHIVE_CONFIG_ID";
		public static final String GROUP_ID =  "GROUP_ID";
		
	}
	
	public static final class Hosts {
		
		public static final String DISPLAY_NAME =  "DISPLAY_NAME";
		
	}
	
	/**
	 * Message texts grouped by issue kind: permission, disk space and an unreachable network path.
	 * Each array has one entry.
	 */
	public static final String[] PERMISSION_ISSUE_MESSAGES = new String[]{"Access is denied"};
	public static final String[] DISK_SPACE_ISSUE_MESSAGES = new String[]{"There is not enough space on the disk"};
	public static final String[] DRIVE_DOWN_ISSUE_MESSAGES = new String[]{"The network path was not found"};
	
	public static final  String ARCHIVE_STATUS ="STATUS";

	/**
	 * Built from the int codes 1 and 2, widened to long, so the array is {1, 2}. Loading archives
	 * are counted together with loaded ones.
	 */
	public static final long[] LOADED_STATUSES = {ArchiveConstants.ARCHIVE_STATUS_LOADING,ArchiveConstants.ARCHIVE_STATUS_LOADED};
	/**
	 * Copied into a new ArrayList when the class is initialized. If ZipSanitizerRule fails there,
	 * class initialization throws ExceptionInInitializerError, and any later use of this class
	 * gets NoClassDefFoundError.
	 */
	public static final ArrayList<String> BLOCKED_EXTENSIONS = new ArrayList<>(new ZipSanitizerRule().getBlockedExtensions());

	/**
	 * A three-way alternation. With matcher(...).matches() only one of the three whole strings
	 * passes, but find() would also accept any text that contains one of them.
	 */
	public static final java.util.regex.Pattern ALLOWED_CONTENT_TYPES = Pattern.compile("text/x-java-properties|text/plain|application/octet-stream");

	/**
	 * Calculated as 100 × 1024 × 1024 = 104857600 bytes, which is twice the 50 MB upper bound of
	 * ARCHIVE_SIZE_MAX_LIMIT.
	 */
	public static final Long MAX_ARCHIVE_SIZE = 104857600L; // bytes = 100 mb
	/**
	 * These are lower-case property names, unlike the upper-case configuration keys.
	 */
	public static final String RETENTION_PROPERTY = "archivestoreretention";
	public static final String NETWORK_SHARE = "networkentry";
	public static final String SPLITTER_PROPERTY = "archivesplit";
	public static final String SELECTED_DEVICE_LIST = "SELECTED_DEVICE_LIST";
	public static final String SELECTED_DEVICES = "selectedDevices";
	public static final String SELECTED_GROUPS = "selectedGroups";
	public static final String DISPLAY_TEXT = "DISPLAY_TEXT";


	/**
	 * Storage classes coded 1 to 7. Both lookups behave like those in EncryptionTypes and rely on
	 * the exact constant names.
	 */
	public enum StorageTypes {
		Standard(1L), ReducedRedundancy(2L), Glacier(3L), StandardInfrequentAccess(4L), OneZoneInfrequentAccess(5L), IntelligentTiering(6L), DeepArchive(7L);

		private Long value;

		/**
		 * Called once per constant, and the only place the value is set.
		 */
		StorageTypes(Long value) {
			this.value = value;
		}

		public Long getValue() {
			return value;
		}

		/**
		 * A linear scan by code. For example, getString(6L) returns "IntelligentTiering", and a
		 * null or unknown code throws.
		 */
		public static String getString(Long value) throws IllegalArgumentException {
			for (StorageTypes me : StorageTypes.values()) {
				if (me.getValue().equals(value)) {
					return me.toString();
				}
			}
			throw new IllegalArgumentException("Enum not found");
		}

		/**
		 * An exact-name lookup. For example, getValue("Glacier") returns 3L; any other spelling or
		 * case, or null, throws IllegalArgumentException.
		 */
		public static Long getValue(String storageType) throws IllegalArgumentException {
			for (StorageTypes me : StorageTypes.values()) {
				if (me.toString().equals(storageType)) {
					return me.getValue();
				}
			}
			throw new IllegalArgumentException("Value not found");
		}
	}

	/**
	 * Column names for shared-storage configuration history. PASSWORD is a column name only.
	 */
	public static final class SharedStorageArchiveConfigurationHistory {
		public static final String ID="ID";
		public static final String CONFIG_ID="CONFIG_ID";
		public static final String ADS_CREDENTIAL_ID="ADS_CREDENTIAL_ID";//NO i18N
		public static final String IS_ACTIVE="IS_ACTIVE";
		public static final String USERNAME="USERNAME";
		public static final String PASSWORD="PASSWORD";
		public static final String DOMAIN="DOMAIN";
	}

	/**
	 * Column names for cloud-storage configuration history. STORAGE_TYPE and ENCRYPTION_TYPE take
	 * the Long codes of the two enums above.
	 */
	public static final class AWSStorageArchiveConfigurationHistory {
		public static final String ID="ID";//NO i18N
		public static final String CONFIG_ID="CONFIG_ID";//NO i18N
		public static final String  HOST_ID="HOST_ID";//NO i18N
		public static final String  CLOUD_ACCOUNT_ID="CLOUD_ACCOUNT_ID";//NO i18N
		public static final String  BUCKET_NAME="BUCKET_NAME";//NO i18N
		public static final String STORAGE_TYPE="STORAGE_TYPE";//NO i18N
		public static final String ENCRYPTION_TYPE="ENCRYPTION_TYPE";//NO i18N
		public static final String  IS_ACTIVE="IS_ACTIVE";//NO i18N
		public static final String  KMS_KEY="KMS_KEY";//NO i18N
		public static final String IS_DEFAULT_ENCRYPTION="IS_DEFAULT_ENCRYPTION";
	}

	/**
	 * Column names for archive configurations. DEFAULT_NAME is a display value, not a column.
	 */
	public static final class ArchiveConfigurations {
		public static final String NAME="CONFIG_NAME";//NO i18N
		public static final String DEFAULT_NAME="Default Config";//NO i18N
		public static final String PRIORITY="CONFIG_PRIORITY";//NO i18N
		public static final String ID="ID";//NO i18N
		public static final String IS_DEFAULT="IS_DEFAULT_CONFIG";//NO i18N
		public static final String ENABLE_CONFIG="IS_ENABLED";
		public static final String SERVER_ID="SERVER_ID";//NO i18N
	}

	/**
	 * LOCATION_TYPE has the same string as the top-level configuration key of that name.
	 */
	public static final class ArchiveConfiguredServers {
		public static final String SERVER_ID="SERVER_ID";//NO i18N
		public static final String SERVER_NAME="SERVER_NAME";//NO i18N
		public static final String LAST_MODIFIED_TIME="LAST_MODIFIED_TIME";//NO i18N
		public static final String LOCATION_TYPE="LOCATION_TYPE";//NO i18N
	}

	/**
	 * Operation names for cloud accounts and buckets.
	 */
	public static final String CREATE_BUCKET="CREATE_BUCKET";//NO i18N
	public static final String LIST_CLOUD_ACCOUNTS="LIST_CLOUD_ACCOUNTS";//NO i18N
	public static final String LIST_BUCKETS="LIST_BUCKETS";//NO i18N
	public static final String IS_AUTH_REQUIRED="IS_AUTH_REQUIRED";//NO i18N
	public static final String UPDATE_PASSWORD="UPDATE_PASSWORD";//NO i18N

	public static final String CHECK_TOTAL_ARCHIVES="CHECK_TOTAL_ARCHIVES";//NO i18N
	public static final String VIEW_SETTINGS="VIEW_SETTINGS";//NO i18N

	//AA-MA constants

	public static final String LOCATION_VERIFY="LOCATION_VERIFY";//NO i18N
	/**
	 * Each operation name equals its identifier except CONFIG_TABLE_CHECK, whose value adds an
	 * "ARCHIVE_" prefix.
	 */
	public static final String ZIP_NOW="ZIP_NOW";//NO i18N
	public static final String CENTRALIZED_ARCHIVE_STATUS="CENTRALIZED_ARCHIVE_STATUS";//NO i18N
	public static final String PORT_AVAILABILTY="PORT_AVAILABILTY";
	public static final String PRIORITY_CHANGES="PRIORITY_CHANGES";

	public static final String DISABLE_CONFIG="DISABLE_CONFIG";
	public static final String ENABLE_CONFIG="ENABLE_CONFIG";
	public static final String DELETE_CONFIG="DELETE_CONFIG";
	public static final String CONFIG_TABLE_CHECK="ARCHIVE_CONFIG_TABLE_CHECK";
	public static final String SAVE_SETTINGS="SAVE_SETTINGS";
	public static final String PATH_OLD_ARCHIVES="PATH_OLD_ARCHIVES";
	public static final String MATCH_OLD_ARCHIVES="MATCH_OLD_ARCHIVES";

	public static final String UPDATE_OLD_ARCHIVES="UPDATE_OLD_ARCHIVES";

	public static final String CHANGE_STATUS_ARCHIVES="CHANGE_STATUS_ARCHIVES";

	public static final String CALCULATE_COUNT="CALCULATE_COUNT";
	public static final String ADD_ARCHIVE_ENTRY="ADD_ARCHIVE_ENTRY";
	public static final String ADD_ARCHIVE_ENTRY_VERIFY="ADD_ARCHIVE_ENTRY_VERIFY";
	public static final String CHECK_ARCHIVE_ADD_PREVIOUS_STATE="CHECK_ARCHIVE_ADD_PREVIOUS_STATE";
	public static final String LOCATION_COUNT="LOCATION_COUNT";
	public static final String REBUILD_STOP="REBUILD_STOP";
	public static final String ES_COUNT="ES_COUNT";
	public static final String REBUILD_ARCHIVE_STATS="REBUILD_ARCHIVE_STATS";
	/**
	 * The identifier and the value differ here: START_RANGE holds "STARTFROM".
	 */
	public static final String START_RANGE="STARTFROM";
	/**
	 * The identifier and the value differ here: ORDERED_CONFIG_LIST holds "ORDERED_LIST".
	 */
	public static final String ORDERED_CONFIG_LIST="ORDERED_LIST";
	public static final String CONFIG_ID_LIST="CONFIG_ID_LIST";
	/**
	 * A display word for unlimited retention, written in mixed case, unlike the mode strings.
	 */
	public static final String RETENTION_FOREVER="Forever";


	/**
	 * Display text for a configuration that covers every device.
	 */
	public static final String  DEFAULT_CONFIG_DEVICE="All Device(s)";  //Default device for config
	public static final String IS_DISABLED_CLASS = "disabledRow";
	public static final String DISABLE_ARCHIVE = "DISABLE_ARCHIVE";
	/**
	 * The same string as SysArchivedFiles.HOST_ID and
	 * AWSStorageArchiveConfigurationHistory.HOST_ID.
	 */
	public static final String HOST_ID = "HOST_ID";
	public static final String ARCHIVING_SUCCESSFULLY = "archiving_successfully";
	public  static final String ARCHIVE_REBUILD = "ARCHIVE_REBUILD";

	public static final String INDEX_PREFIX="INDEX_PREFIX";
	/**
	 * These four generic names repeat values used inside the nested column classes.
	 */
	public static final String IS_ACTIVE="IS_ACTIVE";
	public static final String CONFIG_ID="CONFIG_ID";
	public  static final String ID="ID";
}
