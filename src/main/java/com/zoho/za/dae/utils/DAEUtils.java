package com.zoho.za.dae.utils;

import com.zoho.za.dae.elastic.Node;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Paths and kinds of the indices of the data layer.
 */
public class DAEUtils {

    private static final Logger LOGGER = Logger.getLogger(DAEUtils.class.getName());

    /** The server home (server.home), read again by reloadVariables. */
    public static String PRODUCT_FOLDER_PATH = System.getProperty("server.home", ".");

    /** Returned by an unarchive that could not run for want of disk space. */
    public static final int NOSPACE_AVAILABLE_FOR_UNARCHIVE = -1;

    /** How long a restart waits for the search service to come up. */
    public static final long ELASTICSEARCH_SERVICE_WAITING = TimeUnit.MINUTES.toMillis(5);

    public static boolean isBundled = false;

    private static String esPath = null;
    private static String sharedRepoPath = null;

    /**
     * The kinds of index. Each index is named by its prefix and the start of its period in
     * seconds, e.g. logs_1700006400; monthly kinds hold one calendar month, the others one day.
     */
    public enum IndexType {
        LOGINDEX("logs_", "Logs", false),
        ALERTINDEX("alerts_", "Alerts", false),
        CORRINDEX("corr_", "Correlation", false),
        INCIDENTINDEX("incident_", "Incidents", true),
        TECHAUDITINDEX("techaudit_", "Technician Audit", true),
        DARKWEBINDEX("darkweb_", "Dark Web", false);

        private final String prefix;
        private final String indexName;
        private final boolean monthly;

        IndexType(String prefix, String indexName, boolean monthly) {
            this.prefix = prefix;
            this.indexName = indexName;
            this.monthly = monthly;
        }

        public String defaultPrefix() {
            return prefix;
        }

        public String getIndexName() {
            return indexName;
        }

        public boolean isMonthly() {
            return monthly;
        }
    }

    static {
        reloadVariables();
    }

    /**
     * The kind whose prefix starts the given index name or prefix; logs when none does.
     */
    public static IndexType getIndexType(String indexOrPrefix) {
        if (indexOrPrefix != null) {
            for (IndexType type : IndexType.values()) {
                if (indexOrPrefix.startsWith(type.defaultPrefix())) {
                    return type;
                }
            }
        }
        return IndexType.LOGINDEX;
    }

    /**
     * Whether the period of the index meets the range. Times are seconds; values too large for
     * seconds are taken as milliseconds. An index whose name ends in no time meets every range.
     */
    public static boolean isIndexInRange(String index, long startTime, long endTime) {
        long start = toSeconds(startTime);
        long end = toSeconds(endTime);
        long indexStart;
        try {
            indexStart = Long.parseLong(index.substring(index.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(indexStart));
        cal.add(getIndexType(index).isMonthly() ? Calendar.MONTH : Calendar.DAY_OF_MONTH, 1);
        long indexEnd = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
        return indexStart <= end && indexEnd > start;
    }

    private static long toSeconds(long time) {
        return time > 100000000000L ? time / 1000 : time;
    }

    /**
     * Reads the server home, the paths and the bundled flag again from the settings.
     */
    public static synchronized void reloadVariables() {
        PRODUCT_FOLDER_PATH = System.getProperty("server.home", ".");
        Node.reloadDaeProperties();
        Properties props = Node.getDaeProperties();
        isBundled = Boolean.parseBoolean(props.getProperty("es.bundled", "false"));
        String path = props.getProperty("es.path", "elasticsearch");
        esPath = Paths.get(path).isAbsolute() ? path : PRODUCT_FOLDER_PATH + File.separator + path;
        sharedRepoPath = props.getProperty("es.shared.repo.path", "");
        LOGGER.log(Level.INFO, "ES path {0}, bundled {1}", new Object[]{esPath, isBundled});
    }

    public static String getESPath() {
        return esPath;
    }

    public static List<String> getESdataPaths() {
        List<String> paths = new ArrayList<>();
        paths.add(esPath + File.separator + "data");
        return paths;
    }

    public static String getSharedRepoPath() {
        return sharedRepoPath;
    }

    /**
     * Stops sharing the snapshot folder that was shared for the other nodes of the cluster (a
     * Windows share; other systems have none).
     */
    public static void removeSharePermissions(String shareName) {
        if (!System.getProperty("os.name", "").contains("Windows")) {
            return;
        }
        try {
            Process process = new ProcessBuilder("net", "share", shareName, "/delete", "/y").redirectErrorStream(true).start();
            LOGGER.log(Level.INFO, "Removed share {0}: exit {1}", new Object[]{shareName, process.waitFor()});
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Could not remove share " + shareName, e);
        }
    }
}
