/*
 * Collects the string keys, patterns and fixed values shared by the log import code: table and
 * column names grouped per table in nested holders, field lists, protocol names, path and
 * file-name regexes, and two limits read from service properties. Everything is static and final
 * except the protocol-to-credential map, which the static block fills once at class load. The
 * property-backed limits are also read only once, at class load, so later property changes are not
 * seen while the class stays loaded.
 */
package com.calvodex.itsf.common.logcollection.importlog.constants;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ImportConstants {

    public static final String FEATURE_IMPORT_LOGS = "IMPORT_LOGS";

    public static class ITSImportSourceConfigurations {
        public static final String TABLE_NAME = "ITSImportSourceConfigurations";
        public static final String FORMAT_CONFIG_ID = "FORMAT_CONFIG_ID";
        public static final String COLLECTION_CONFIG_ID = "COLLECTION_CONFIG_ID";
        public static final String SOURCE_ID = "SOURCE_ID";
    }

    public static class ITSImportProtocols {
        public static final String TABLE_NAME = "ITSImportProtocols";
        public static final String PROTOCOL_ID = "PROTOCOL_ID";
        public static final String PROTOCOL_NAME = "PROTOCOL_NAME";
        public static final String PROTOCOL_HANDLER = "PROTOCOL_HANDLER";
        public static final String SUPPORT_CUSTOM_PORT = "SUPPORT_CUSTOM_PORT";
        public static final String SUPPORT_DEFAULT_AUTH = "SUPPORT_DEFAULT_AUTH";
        public static final String DEFAULT_PORT = "DEFAULT_PORT";
    }

    public static class ITSImportLogConfigurations {
        public static final String TABLE_NAME = "ITSImportLogConfigurations";
        public static final String IMPORT_ID = "IMPORT_ID";
        public static final String SCHEDULE_ID = "SCHEDULE_ID";
        public static final String FILE_CONFIG_ID = "FILE_CONFIG_ID";
        public static final String PARSER_FORMAT_ID = "PARSER_FORMAT_ID";
        public static final String IMPORT_TYPE = "IMPORT_TYPE";
        public static final String SHORT_TERM_IMPORT = "SHORT_TERM_IMPORT";
        public static final String IMPORT_STATUS = "IMPORT_STATUS";
        public static final String CUSTOM_STATUS_MSG = "CUSTOM_STATUS_MSG";
    }

    public static class ITSImportFileConfigurations {
        public static final String TABLE_NAME = "ITSImportFileConfigurations";
        public static final String FILE_CONFIG_ID = "FILE_CONFIG_ID";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String FILE_NAME = "FILE_NAME";
        public static final String FILE_DIRECTORY = "FILE_DIRECTORY";
    }

    public static class ITSImportLogDetails {
        public static final String TABLE_NAME = "ITSImportLogDetails";
        public static final String UID = "UID";
        public static final String FILE_NAME = "FILE_NAME";
        public static final String HEADER_FIELDS = "HEADER_FIELDS";
        public static final String MATCHED_FORMAT_ID = "MATCHED_FORMAT_ID";
        public static final String IMPORT_PROGRESS = "IMPORT_PROGRESS";
    }

    public static class ITSFileMarkerDetails {
        public static final String TABLE_NAME = "ITSFileMarkerDetails";
        public static final String UID = "UID";
        public static final String CONTENT_SIZE = "CONTENT_SIZE";
        public static final String READ_SIZE = "READ_SIZE";
        /**
         * The constant is named RECORD_MARKER but holds the column name RECORD_MARKER_LINE.
         */
        public static final String RECORD_MARKER = "RECORD_MARKER_LINE";
        public static final String TOTAL_LINES_READ = "TOTAL_LINES_READ";
    }

    public static class ITSCollectionVsRemoteNodeMapping {
        public static final String TABLE_NAME = "ITSCollectionVsRemoteNodeMapping";
        public static final String NODE_INFO_ID = "NODE_INFO_ID";
    }

    public static class ITSFImportProtocolToCredentialType {
        public static final String TABLE_NAME = "ITSFImportProtocolToCredentialType";
    }

    public static class ITSImportDynamicFileNamePatternResolver {
        public static final String RESOLVER_ID = "RESOLVER_ID";
        public static final String TABLE_NAME = "ITSImportDynamicFileNamePatternResolver";
        public static final String BASE_PATTERN = "BASE_PATTERN";
        public static final String PATTERN_NAME = "PATTERN_NAME";
        public static final String PATTERN_RESOLVE_HANDLER = "PATTERN_RESOLVE_HANDLER";
    }

    public static class ITSImportDynamicFileNamePattern {
        public static final String TABLE_NAME = "ITSImportDynamicFileNamePattern";
        public static final String PATTERN_ID = "PATTERN_ID";
        public static final String RESOLVER_ID = "RESOLVER_ID";
        public static final String DYNAMIC_FILE_PATTERN = "DYNAMIC_FILE_PATTERN";
        public static final String TIME_ZONE = "TIME_ZONE";
        public static final String FILE_CONFIG_ID = "FILE_CONFIG_ID";
    }

    public static class ITSImportFileTypeFilter {
        public static final String TABLE_NAME = "ITSImportFileTypeFilter";
        public static final String FILE_EXTENSION = "FILE_EXTENSION";
    }

    public static class ITSImportFileUploadMapping {
        public static final String TABLE_NAME = "ITSImportFileUploadMapping";
        public static final String UPLOAD_ID = "UPLOAD_ID";
        public static final String SOURCE_ID = "SOURCE_ID";
    }

    public static class ITSAwsExtendedInfo {
        public static final String TABLE_NAME = "ITSAwsExtendedInfo";
        public static final String BUCKET_NAME = "BUCKET_NAME";
        public static final String BUCKET_LOCATION = "BUCKET_LOCATION";
    }

    public static class ITSImportFilterTypes {
        /**
         * This holder names its table constant IMPORT_FILTER_TYPES, not TABLE_NAME like the
         * others.
         */
        public static final String IMPORT_FILTER_TYPES = "ITSImportFilterTypes";
        public static final String FILTER_NAME = "FILTER_NAME";
        public static final String HANDLER_CLASS = "HANDLER_CLASS";
    }

    public static class ITSImportSubFormatIdentifierMapping {
        public static final String TABLE_NAME = "ITSImportSubFormatIdentifierMapping";
    }

    public static class ITSImportTimeFilter {
        public static final String TABLE_NAME = "ITSImportTimeFilter";
    }

    public static class ITSImportToWindowsLogTypeMapping {
        public static final String TABLE_NAME = "ITSImportToWindowsLogTypeMapping";
        public static final String EVT_FORMAT_ID = "EVT_FORMAT_ID";
    }

    public static class ITSImportFilterDetails {
        public static final String TABLE_NAME = "ITSImportFilterDetails";
        public static final String PRIORITY = "PRIORITY";
        public static final String FILTER_ID = "FILTER_ID";
        public static final String FILTER_TYPE = "FILTER_TYPE";
    }

    public static final String IMPORT_LOG_ADAPTER_IMPL = "IMPORT_LOG_ADAPTER_IMPL";
    public static final String LOCAL_IMPORT_ADAPTER_IMPL = "LOCAL_IMPORT_ADAPTER_IMPL";

    public static final String IMPORT_LOG_THREAD_POOL_NAME = "its.importlog.threadpoolname";

    /**
     * Arrays.asList yields a fixed-size list, so add or remove throws while set still writes
     * through; entries are upper case and List.contains matches them exactly.
     */
    public static final List<String> IMPORTED_EXCLUDED_FIELDS = Arrays.asList("APPID", "HOSTID", "DATE_STRING", "PARSER_KEY", "IMPORTED_TIME", "IS_THROWAWAY", "ISEVT", "LOGTYPE", "FORMATID", "HOSTTYPE", "TIME", "MESSAGE", "COMMON_SEVERITY", "HOSTNAME");
    /**
     * Lower case, unlike APPID in the list above, so a case-sensitive lookup treats the two as
     * different fields.
     */
    public static final List<String> INTERNAL_FIELDS = Arrays.asList("appid");

    public static final String SMB_PROTOCOL = "SMB-Windows";
    public static final String FTP_PROTOCOL = "FTP";
    public static final String SFTP_PROTOCOL = "SFTP";
    public static final String S3_PROTOCOL = "AWS-S3";
    /**
     * Group 1 takes everything through the last slash or backslash (the greedy .+ backtracks to
     * it) and group 2 the rest: logs/app/a.log gives logs/app/ and a.log, and /a.log gives / and
     * a.log; a name with no separator does not match.
     */
    public static final Pattern FILE_PATH_PATTERN = Pattern.compile("^(.+[\\/\\\\]|[\\/\\\\])(?!\\/)(.*)$");
    /**
     * Captures the text between ${ and the next } with no { inside, so app_${yyyyMMdd}.log yields
     * yyyyMMdd; the double-brace form ${{host}} never matches here because a { follows ${
     * directly. The [^{]* run is greedy, so ${a}x} yields a}x.
     */
    public static final Pattern DYNAMIC_DATE_FILE_PATTERN_REGEX = Pattern.compile("\\$\\{([^\\{]*)\\}");
    /**
     * Matches the double-brace form, so file_${{host}}.log yields host; the group may hold single
     * } characters, as in ${{a}b}} yielding a}b.
     */
    public static final Pattern DYNAMIC_KEYWORD_FILE_PATTERN_REGEX = Pattern.compile("\\$\\{\\{([^\\{]*)\\}\\}");

    public static final String SUB_DIR = ".";
    public static final String PARENT_DIR = "..";

    public static final String IMPORT_LOG_LOCATION = "imported_files";
    public static final String ADMINDRIVE = "Default Share";

    /**
     * Holds both casings of the recycle bin folder because List.contains compares
     * case-sensitively.
     */
    public static final List<String> FILE_EXCLUSION_LIST = Arrays.asList(SUB_DIR, PARENT_DIR, "Recycle.bin", "System Volume Information", "RECYCLE.BIN");
    public static final long ACCESS_DENIED_STATUS = 3221225581L;
    public static final long INVALID_LOCATION_STATUS = 3221225676L;
    /**
     * Four backslashes in source reach the regex engine as two, which match one literal backslash;
     * String.split with it turns a, b and c joined by single backslashes into those three parts.
     */
    public static final String FILE_SEPERATOR_REGEX = "\\\\";
    public static final String IMPORT_ARCHIVE_FORMAT_NAME = "eventlog_archive";
    public static final long UNSUPPORTED_FORMAT = -4L;

    public static final List<String> FILE_SEPARATORS = Arrays.asList("/", "\\");
    /**
     * Read once from the service property import.max_read_ahead_limit, defaulting to 8192; a value
     * that is not an integer makes Integer.parseInt throw during class initialization, so the
     * whole class fails to load.
     */
    public static final int READ_AHEAD_LIMIT = Integer.parseInt(ObjectFactory.getServiceProperty("import.max_read_ahead_limit", "8192"));
    /**
     * Read the same way from import.max_header_check_lines with default 5; Long.valueOf throws on
     * non-numeric text just as parseInt does above.
     */
    public static final Long MAX_CHECK_LINE = Long.valueOf(ObjectFactory.getServiceProperty("import.max_header_check_lines", "5"));

    /**
     * Matches a lower-case UUID followed by an underscore: 8 hex digits, three groups of -xxxx,
     * then a fourth -xxxx run straight into 8 more digits, giving the usual 8-4-4-4-12 layout;
     * upper-case hex does not match.
     */
    public static final String FILENAME_UUID_REGEX = "([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8}_)";
    public static final String FILENAME_IMPORT_ID_REGEX = "(IMPORT_)";
    public static final List<String> EXTENSTION_SKIP_LIST_OF_ARCHIVES = Arrays.asList(".properties", ".sgn");
    public static final String CONTENT_TYPE_ZIP = "application/zip";

    public static final String LOCAL = "LOCAL";
    public static final String REMOTE = "REMOTE";
    public static final String DEFAULT = "DEFAULT";
    public static final String DOMAIN = "DOMAIN";
    public static final String SSH = "SSH";
    public static final String SSH_PRIVATE_KEY = "SSH_PRIVATE_KEY";
    public static final String OAUTH2 = "OAUTH2";
    public static final String AWS = "AWS";

    public static final String IS_SCHEDULE_DISABLED = "IS_SCHEDULE_DISABLED";
    public static final String EVERY_MINUTES = "EVERY_MINUTES";
    public static final String FREQUENCY = "FREQUENCY";

    /**
     * Keys are the protocol names above and values the credential types: FTP and SFTP map to SSH,
     * SMB-Windows to DOMAIN and AWS-S3 to AWS; HashMap.get returns null for any other protocol.
     */
    public static final Map<String, String> PROTOCOLVSCREDENTIALTYPE_MAPPING = new HashMap<>();

    static {
        PROTOCOLVSCREDENTIALTYPE_MAPPING.put(FTP_PROTOCOL, SSH);
        PROTOCOLVSCREDENTIALTYPE_MAPPING.put(SFTP_PROTOCOL, SSH);
        PROTOCOLVSCREDENTIALTYPE_MAPPING.put(SMB_PROTOCOL, DOMAIN);
        PROTOCOLVSCREDENTIALTYPE_MAPPING.put(S3_PROTOCOL, AWS);
    }

    /**
     * Ties each operation to an integer code: ENABLE is 0 and DISABLE is 1.
     */
    public enum StatusOperations {

        ENABLE(0), DISABLE(1);
        int status;

        StatusOperations(int status) {
            this.status = status;
        }

        /**
         * Scans values() in order and returns the first match; any code other than 0 or 1 throws
         * IllegalArgumentException instead of returning null.
         */
        public static StatusOperations getOperation(int status) {
            for (StatusOperations operations : StatusOperations.values()) {
                if (operations.status == status) {
                    return operations;
                }
            }
            throw new IllegalArgumentException("Invalid status");
        }
    }
    /**
     * Splits a backslash path of at least three segments: DIR is the first segment, FILENAME the
     * last and EXTRACTEDSHAREDPATH everything between, so C$\logs\app\a.log gives C$, logs\app and
     * a.log; a path with only two segments does not match.
     */
    public static final Pattern FILE_NAME_PATTERN = Pattern.compile("^(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)\\\\(?<FILENAME>[^\\\\]+)$");
    public static final String PATTERN_HANDLER_CLASS_MAP_CACHE = "PATTERN_HANDLER_CLASS_MAP_CACHE";
    public static final String RESOLVER_ID_PATTERN_NAME_MAP_CACHE = "RESOLVER_ID_PATTERN_NAME_MAP_CACHE";
}
