/*
 * Shared constants for threat handling: table and column names, server ids, file paths built from
 * the server.home system property, store implementation class names, and TAXII settings. The
 * TAXIIType enum maps a numeric protocol version back to its constant. The ServerStatusType enum
 * turns a status name into a constant and falls back to a default for any name it does not know.
 */
package com.calvodex.ela.server.threat.constants;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ThreatConstants {

	/**
	 * reserved subnets
	 */
	public static final List<String> RESERVED_SUBNET =  Arrays.asList(
		"0.0.0.0/8",
		"10.0.0.0/8",
		"100.64.0.0/10",
		"127.0.0.0/8",
		"169.254.0.0/16",
		"172.16.0.0/12",
		"192.0.0.0/24",
		"192.0.2.0/24",
		"192.88.99.0/24",
		"192.168.0.0/16",
		"198.18.0.0/15",
		"198.51.100.0/24",
		"203.0.113.0/24",
		"224.0.0.0/4",
		"224.0.0.0/3",
		"240.0.0.0/4",
		"255.255.255.255/32"
	);
	public static final String SERVERS_TABLE_NAME = "ThreatServers";
	public static final String SERVICES_TABLE_NAME = "ThreatServices";
	public static final String FEEDS_TABLE_NAME = "ThreatFeeds";
	public static final String ADS_CUSTOM_COMPONENTS_MAPPING = "ADSCustomComponentsMapping";
	public static final String FEED_STATUS = "FEED_STATUS";
	public static final String ACTIVITIES_TABLE_NAME = "ThreatActivities";
	public static final String WHITELISTED_SOURCES_TABLE = "WhiteListedSources";
    public static final String THREAT_ANALYTICS_SERVERS_TABLE_NAME = "ThreatAnalyticsServers";
    public static final String THREAT_ANALYTICS_FEEDS_TABLE_NAME = "ThreatAnalyticsFeeds";
	public static final String THREAT_ANALYTICS_ACTIVITIES_TABLE_NAME = "ThreatAnalyticsActivities";
    public static final String SCHEDULE_ID = "SCHEDULE_ID";
	/**
	 * Ten minutes expressed in milliseconds, that is 600000.
	 */
	public static final long THREAT_SCHEDULES_INITIAL_DELAY = TimeUnit.MINUTES.toMillis(10);
	public static final String ID_COLUMN = "ID";
	public static final String SERVER_ID_COLUMN = "SERVER_ID";
	public static final Long DEFAULT_SERVER_ID = 1L;
	/**
	 * The negative ids are kept apart from the positive id used for the default server, so these
	 * rows cannot collide with it.
	 */
	public static final Long THREAT_ANALYTICS_SERVER_ID = -1L;
    public static final Long GEO_INFO_SERVER_ID = -2L;
    public static final Long THREAT_ANALYTICS_ROW_ID = 1L;

	/**
	 * Activity status codes stored as longs: 0 means completed and 1 means failed.
	 */
	public static final long ACTIVITY_STATUS_COMPLETED = 0L;
	public static final long ACTIVITY_STATUS_FAILED = 1L;
	/**
	 * The system property is read once, when the class is initialized. If server.home is not set,
	 * string concatenation puts the literal text "null" at the start of the path.
	 */
	public static final String PATH_FOR_BUNDLED_FILES = System.getProperty("server.home") + File.separator + "data" + File.separator + "za" + File.separator + "threatfeeds";
	public static final String THREAT_STORE_PROPERTIES_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EventLogAnalyzer" + File.separator + "threat" + File.separator + "threatstore.properties";
	public static final String DATA_STORE_CLASS_KEY = "THREAT_DATA_CLASS";
	public static final String THREAT_STORE_CLASS_KEY = "THREAT_STORE_CLASS";
	public static final String KRYO_BASE_DIR = PATH_FOR_BUNDLED_FILES + File.separator + "Kryo";
	/**
	 * The tree names come from MapName.toString. For example, "TA_feed_PRIMARY_TREE___URL_42"
	 * matches: the prefix TA_, one word, the tree name, three underscores, the type and a trailing
	 * number.
	 */
	public static final String PERSISTED_TA_FILE_PATTERN = "TA_\\w+_(" + MapName.PRIMARY_TREE + "|" + MapName.SECONDARY_TREE + ")___(IP|URL|!IP_RANGE)_\\d+";
	public static final int MAX_PERSIST_ATTEMPTS = 3;
	public static final String MAPDB_PREFIX = "mapDb_";
	public static final String ADS_CLASSLOADER_TABLE = "ADSClassLoader";
	public static final String MODULE_NAME_COLUMN = "MODULE_NAME";
	public static final String IMPLEMENTATION_CLASS_COLUMN = "IMPL_CLASS";
	public static final String LAST_POLL_TIME_COLUMN = "LAST_POLL_TIME";
	public static final String INITIAL_POLL_TIME_COLUMN = "INITIAL_POLL_TIME";
	public static final String ATA_CURRENT_FULL_VERSION_COLUMN = "ANALYTICS_FEED_CURRENT_FULL_VERSION";
	public static final String ATA_FEED_VERSION_COLUMN = "ANALYTICS_FEED_VERSION";


	/**
	 * Implementations are named as strings rather than as class references, so this class has no
	 * compile-time dependency on them.
	 */
	public static final String MAPDB_DATA_STORE_CLASS = "com.calvodex.ela.server.threat.data.OffHeapDataStore";
	public static final String JVM_DATA_STORE_CLASS = "com.calvodex.ela.server.threat.data.JVMDataStore";
	public static final String MAPDB_THREAT_STORE_CLASS = "com.calvodex.ela.server.threat.data.OffHeapThreatStore";
	public static final String JVM_THREAT_STORE_CLASS = "com.calvodex.ela.server.threat.data.JVMThreatStore";
	public static final String ALL_COLUMNS = "*";
	public static final String WHITELISTED_SOURCE_COLUMN = "WHITELISTED_SOURCE";
	public static final String WHITELISTED_SOURCE_TYPE_COLUMN = "WHITELISTED_SOURCE_TYPE";
	public static final String MAPDB_STORE = "disk";
	public static final String JVM_STORE = "memory";
    public static final long THREAT_ANALYTICS_POLL_SCHEDULE_DELAY = 1800L;
	public static final String STORE_SWITCH_NOTIFIER = "STORE_SWITCH_NOTIFIER";
	public static final int MASK_INDEX = 3;
    public static final int MASK_LENGTH = 10;
	/**
	 * 75 seconds.
	 */
	public static final int TAXII_CONNECTION_TIMEOUT_MILLIS = 75000;
	public static final String ALIENVAULT_DOMAIN = "otx.alienvault.com";
	public static final String IBM_DOMAIN = "api.xforce.ibmcloud.com";
	public static final String CUSTOM_NO_DATA_TEXT = "ads.dashboard.tab.threatAnalytics_malicious_events.noDataAvailable";

	public enum TAXIIType {
		TAXII1(1.0f),
		TAXII2_0(2.0f),
		TAXII2_1(2.1f);

		private float value;
		/**
		 * A static field of an enum is initialized after its constants, so values() is complete
		 * here. Each float version is autoboxed to a Float key. Collectors.toMap would throw on a
		 * duplicate version, but the three versions are distinct.
		 */
		private static final Map TAXII_TYPES = Stream.of(values()).collect(Collectors.toMap(TAXIIType::getValue, Function.identity()));

		TAXIIType(float value) {
			this.value = value;
		}

		/**
		 * Overloads the built-in valueOf(String). The float is boxed and matched with
		 * Float.equals, so only the exact float value matches; for example 2.1f returns TAXII2_1.
		 * An unknown version returns null.
		 */
		public static TAXIIType valueOf(float taxiiType) {
			return (TAXIIType) TAXII_TYPES.get(taxiiType);
		}

		public float getValue() {
			return value;
		}
	}

    public static class TAXIIConstants {

        public static final String URL_PATTERN = "url";
		public static final String DOMAIN_PATTERN = "domain-name";
		public static final String IPV4_PATTERN = "ipv4-addr";
        public static final String INDICATOR_PATTERN = "\\[(\\s)*(?<pattern>[^\\s]+?):value(\\s)*=(\\s)*'(?<value>[^\\s]+?)'(\\s)*]";

    }

	public enum ServerStatusType {
		FAILURE, BAD_MESSAGE, UNAUTHORIZED, UNSUPPORTED_MESSAGE, REQUEST_FAILURE;

		/**
		 * The match is exact and case-sensitive, and any unmatched name returns REQUEST_FAILURE. A
		 * null name makes valueOf throw NullPointerException, which is not caught here.
		 */
		public static ServerStatusType lookup(String name) {
			try {
				return valueOf(name);
			} catch (IllegalArgumentException ex) {
				return REQUEST_FAILURE;
			}
		}
	}

}
