/*
 * Collects the inputs for resource recommendations: a seven-day trend window, per-source
 * multipliers, log-flow thresholds, map keys, two CSS class names and fixed hardware specs.
 * ManagedServerSpecs gives one display string per level, LOW_FLOW, NORMAL_FLOW and HIGH_FLOW, and
 * ESNodeSpecs gives MINIMUM and RECOMMENDED strings. Every value is a compile-time constant that
 * Java inlines into the classes reading it, so a change reaches them only on recompilation.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.constants;

public class SystemResourceRecommendationConstants {
    /**
     * ES_COMPRESSION_VALUE is a double, so any product with it is floating-point and must be
     * rounded or cast where a whole number is needed.
     */
    public static final int TREND_DAYS = 7;
    public static final double ES_COMPRESSION_VALUE = 1.445;
    public static final String RETENTION_PERIOD = "RETENTION_PERIOD";
    public static final String ZIP_INTERVAL = "ZIP_INTERVAL";
    public static final String INDEX_LOG = "INDEX_LOG";
    public static final String LOG_FLOW = "LOG_FLOW";
    public static final String WINDOWS = "WINDOWS";
    public static final String SYSLOGS = "SYSLOGS";
    public static final String OTHER_LOGS = "OTHER_LOGS";
    public static final String ICON_NAME = "ICON_NAME";
    public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    public static final String AVAILABLE = "AVAILABLE";
    public static final String RECOMMENDED = "RECOMMENDED";
    public static final String ARCHIVE_RETENTION_PERIOD = "ARCHIVE_RETENTION_PERIOD";
    public static final String ARCHIVE_LOG = "ARCHIVE_LOG";
    /**
     * BLUE and RED hold class names, "ela-linkcolor" and "text-danger", not colour values, so they
     * go into a class attribute rather than a colour style.
     */
    public static final String BLUE = "ela-linkcolor";
    public static final String RED = "text-danger";
    public static final String COLOR = "COLOR"; 
    /**
     * Integer multipliers: Windows 6, syslog types 1 to 4 each equal to its type number, and other
     * logs 4, the same as type 4 syslog.
     */
    public static final int WINDOWS_MULTIPLIER = 6;
    public static final int TYPE1_SYSLOG_MULTIPLIER = 1;
    public static final int TYPE2_SYSLOG_MULTIPLIER = 2;
    public static final int TYPE3_SYSLOG_MULTIPLIER = 3;
    public static final int TYPE4_SYSLOG_MULTIPLIER = 4;
    public static final int OTHERLOGS_MULTIPLIER = 4;
    /**
     * HIGH_LOGFLOW at 12 is above NORMAL_LOGFLOW at 5.
     */
    public static final int HIGH_LOGFLOW = 12;
    public static final int NORMAL_LOGFLOW = 5;
    public static final String IOPS = "IOPS";
    public static final String CPU = "CPU";
    public static final String RAM = "RAM";
    public static final String DISK = "DISK";
    public static final String INDEX = "INDEX";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String NAME = "NAME";
    public static final String DNS_NAME = "DNS_NAME";
    public static final String OPERATINGSYSTEM = "OPERATINGSYSTEM";
    public static final String DISTINGUISHEDNAME = "DISTINGUISHEDNAME";
    public static final String OBJECTROOT_DN = "OBJECTROOT_DN";
    public static final String EPS = "EPS";
    public static final String OS_TYPE = "OS_TYPE";
    public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
    public static final String DOMAIN_EPS_ID = "DOMAIN_EPS_ID";
    public static final String OU_FILTER = "OU_FILTER";
    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String FOREST_ID = "FOREST_ID";
    public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
    public static final String DEVICE_EPS_ID = "DEVICE_EPS_ID";
    public static final String GENERATED_TIME = "GENERATED_TIME";
    public static final String ESTIMATED_EPS = "ESTIMATED_EPS";
    /**
     * Unlike the uppercase keys around them, INDEXCONFIGURATIONS holds "IndexConfigurations" and
     * ARCHIVETIME holds "archiveTime", so their case must be matched exactly.
     */
    public static final String INDEXCONFIGURATIONS = "IndexConfigurations";
    public static final String CONF_NAME = "CONF_NAME";
    public static final String CONF_VALUE = "CONF_VALUE";
    public static final String ARCHIVETIME = "archiveTime";

    public static final int SUCCESS_CODE = 0;
    /**
     * The value exceeds the int maximum of 2147483647, hence the long type; without the L suffix
     * the literal would not compile.
     */
    public static final long DEFAULT_DISK_RECOMMENDED = 161061273600L;
    /**
     * Each value is a constant expression, so "16"+" "+"GB" is folded to "16 GB" at compile time;
     * CPU counts and IOPS are also strings and need parsing before arithmetic.
     */
    public static class ManagedServerSpecs {
        public static final String CPU_ARCHITECTURE = "64-bit";
        public static class CPU{
            public static final String LOW_FLOW = "6";
            public static final String NORMAL_FLOW = "12";
            public static final String HIGH_FLOW = "24";
        }
        public static class RAM{
            public static final String LOW_FLOW = "16"+" "+"GB";
            public static final String NORMAL_FLOW = "32"+" "+"GB";
            public static final String HIGH_FLOW = "64"+" "+"GB";
            /**
             * HIGH_FLOW_RECOMMENDED is the bare "64" while HIGH_FLOW is "64 GB", so only the
             * former parses directly as a number.
             */
            public static final String HIGH_FLOW_RECOMMENDED =  "64";
        }
        public static class IOPS{
            public static final String LOW_FLOW = "150";
            public static final String NORMAL_FLOW = "750";
            public static final String HIGH_FLOW = "1500";
        }
        public static class DiskSpace{
            public static final String LOW_FLOW = "1.2"+" "+"TB";
            public static final String NORMAL_FLOW = "3"+" "+"TB";
            public static final String HIGH_FLOW = "4"+" "+"TB";
        }
        /**
         * LOW_FLOW and NORMAL_FLOW both read "1 GB/s"; only HIGH_FLOW differs, at "10 GB/s".
         */
        public static class NetworkCardCapacity{
            public static final String LOW_FLOW = "1"+" "+"GB/s";
            public static final String NORMAL_FLOW = "1"+" "+"GB/s";
            public static final String HIGH_FLOW = "10"+" "+"GB/s";
        }
    }

    /**
     * RAM at 64 GB and IOPS at 1500 are the same for MINIMUM and RECOMMENDED, so only base speed,
     * core count and disk space differ between the two levels.
     */
    public static class ESNodeSpecs {
        public static class BaseSpeed {
            public static final String MINIMUM = "2.4" + " " + "GHz";
            public static final String RECOMMENDED = "3" + " " + "GHz";
        }
        public static class CPUCore {
            public static final String MINIMUM = "12";
            public static final String RECOMMENDED = "16";
        }
        public static class RAM{
            public static final String MINIMUM = "64"+" "+"GB";
            public static final String RECOMMENDED = "64"+" "+"GB";
        }
        public static class DiskSpace {
            public static final String MINIMUM = "1.2"+" "+"TB";
            public static final String RECOMMENDED = "1.5"+" "+"TB";
        }
        public static class IOPS {
            public static final String MINIMUM = "1500";
            public static final String RECOMMENDED = "1500";
        }
    }
}
