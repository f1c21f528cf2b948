/*
 * Wraps the search node's client for the data layer's index work. Index lists come from
 * cluster-state metadata filtered by prefix. The template JSON resource is read once and cached;
 * it is then put onto the node as one template per index kind and parsed for field types. Recovery
 * is a shared flag: watchRecovery sets it once the cluster reaches yellow status and then calls
 * the configured notifier, and resetRecovery clears it so a later watch waits and notifies again.
 * Bulk settings come from the node's settings, and month starts from local time.
 */
package com.zoho.za.dae.utils;

import com.zoho.za.dae.elastic.ESRecoveryNotifier;
import com.zoho.za.dae.elastic.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONObject;

/**
 * Index helpers of the data layer: index lists, the index template, recovery and bulk settings.
 */
public class ElasticUtils {

    private static final Logger LOGGER = Logger.getLogger(ElasticUtils.class.getName());

    private static final String TEMPLATE_PREFIX = "dae_";
    private static final String TEMPLATE_RESOURCE = "conf/dae/index-template.json";

    /** Fields that hold the message of a record, in the order they are looked at. */
    public static final String[] DEFAULT_MESSAGE_FIELDS = {"MSGFIELD", "RAWLOG"};

    public static final AtomicBoolean isEsDataFolderNonAccessible = new AtomicBoolean(false);

    /**
     * Shared by every caller. Once it is set, watchRecovery returns at once and isESRecoveryDone
     * reports true until resetRecovery clears it.
     */
    private static final AtomicBoolean RECOVERY_DONE = new AtomicBoolean(false);

    /**
     * Cached template text. It stays null after a failed read, so the next getTemplate call tries
     * again.
     */
    private static String template = null;

    /**
     * Names of concrete indices that start with the prefix; aliases are not listed. An empty
     * prefix gives every index, and a prefix that matches nothing gives an empty set rather than
     * null.
     */
    public static HashSet<String> getIndicesSet(Client client, String prefix) {
        HashSet<String> indices = new HashSet<>();
        // Clearing the state request and asking only for metadata limits the response to index
        // metadata instead of the whole cluster state.
        String[] all = client.admin().cluster().prepareState().clear().setMetaData(true).get()
                .getState().metaData().getConcreteAllIndices();
        for (String index : all) {
            if (index.startsWith(prefix)) {
                indices.add(index);
            }
        }
        return indices;
    }

    /**
     * Puts the template that gives every index of the data layer its settings and mappings.
     * Returns false when the node did not take it.
     */
    public static boolean updateIndicesTemplate() {
        try {
            byte[] source = getTemplate().getBytes(StandardCharsets.UTF_8);
            boolean acknowledged = true;
            // Each kind gets its own template with the same source, e.g. dae_logs_ applied to
            // logs_*.
            for (DAEUtils.IndexType type : DAEUtils.IndexType.values()) {
                // The &= does not stop the loop after a refusal, so every kind is still put, and a
                // single refusal makes the result false. An exception stops the remaining puts and
                // returns false.
                acknowledged &= Node.getClient().admin().indices().preparePutTemplate(TEMPLATE_PREFIX + type.defaultPrefix())
                        .setSource(source, XContentType.JSON).setTemplate(type.defaultPrefix() + "*").get().isAcknowledged();
            }
            return acknowledged;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Index template not updated: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * The index template (settings and mappings) shipped with the server.
     */
    public static synchronized String getTemplate() throws IOException {
        // The check is synchronized, so concurrent first callers load the resource only once.
        if (template == null) {
            // The resource is looked up on the class path from its root, not from the working
            // directory.
            try (InputStream in = ElasticUtils.class.getClassLoader().getResourceAsStream(TEMPLATE_RESOURCE)) {
                if (in == null) {
                    throw new IOException(TEMPLATE_RESOURCE + " not found");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream. It cannot return 0 here, because the
                // buffer is never empty.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                template = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return template;
    }

    /**
     * The mapped properties of the "logs" type in the template: field name to field type.
     */
    public static Map<String, String> getTemplateFieldTypes() {
        Map<String, String> types = new HashMap<>();
        try {
            // Expects mappings.logs.properties with a type string on each field. When the template
            // cannot be read, the IOException is logged and the map comes back empty.
            JSONObject properties = new JSONObject(getTemplate()).getJSONObject("mappings").getJSONObject("logs").getJSONObject("properties");
            for (String field : properties.keySet()) {
                types.put(field, properties.getJSONObject(field).getString("type"));
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Index template not readable", e);
        }
        return types;
    }

    /**
     * Fields indexed as analysed text, searched by word rather than by whole value.
     */
    public static List<String> getTextFields() {
        List<String> textFields = new ArrayList<>();
        for (Map.Entry<String, String> field : getTemplateFieldTypes().entrySet()) {
            // Only the exact type text counts, so keyword and other types are left out. The order
            // follows the HashMap and is not fixed.
            if ("text".equals(field.getValue())) {
                textFields.add(field.getKey());
            }
        }
        return textFields;
    }

    public static boolean isESRecoveryDone() {
        return RECOVERY_DONE.get();
    }

    /**
     * Blocks until every primary shard of the node is active, then tells the recovery notifier.
     */
    public static void waitForESRecovery() {
        Node.getClient();
        watchRecovery();
    }

    /**
     * Waits for the recovery of the running node; returns early when the node stops.
     */
    public static void watchRecovery() {
        // Ends when recovery is seen or the node stops. A health wait that times out loops
        // straight back without a pause, because the call itself has already waited.
        while (!RECOVERY_DONE.get() && Node.isRunning()) {
            try {
                // Yellow status means every primary shard is active while replicas may still be
                // missing. Each call waits up to 30 seconds.
                ClusterHealthResponse health = Node.getClient().admin().cluster().prepareHealth()
                        .setWaitForYellowStatus().setTimeout(TimeValue.timeValueSeconds(30)).get();
                if (!health.isTimedOut()) {
                    // The flag is set before the notice is sent, so this loop ends after a single
                    // notice.
                    RECOVERY_DONE.set(true);
                    LOGGER.log(Level.INFO, "Elasticsearch recovery done, status {0}", health.getStatus());
                    notifyRecovery();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Waiting for Elasticsearch recovery: {0}", e.getMessage());
                try {
                    // The pause after a failed call keeps the loop from spinning while the node
                    // cannot be reached.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and gives up without marking
                    // recovery done.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Lets a later watchRecovery wait for recovery and send the notice again.
     */
    public static void resetRecovery() {
        RECOVERY_DONE.set(false);
    }

    private static void notifyRecovery() {
        // Class name of the notifier from the settings. If none is set, no notice is sent.
        String notifier = Node.getDaeProperties().getProperty("notifier.esrecovery");
        if (notifier == null || notifier.isEmpty()) {
            return;
        }
        // Each notice creates a new instance through the public no-argument constructor. Throwable
        // is caught, so a missing class, a wrong type or a failing send is only logged and
        // recovery stays marked done.
        try {
            ((ESRecoveryNotifier) Class.forName(notifier).newInstance()).sendPushNotification();
        } catch (Throwable e) {
            LOGGER.log(Level.INFO, "Recovery notice not sent: {0}", e.toString());
        }
    }

    public static boolean isESUsingTransportClient() {
        // Any client that is not a NodeClient counts as a transport client.
        return !(Node.getClient() instanceof NodeClient);
    }

    /**
     * Start of the month (local time) of the given time, the start of a monthly index.
     */
    public static long getMonthlyIndexStartDateInMillis(long time) {
        // Uses the JVM's default time zone and locale. Any time in a month gives midnight of that
        // month's first day, so two times in the same month give the same value.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Bulk indexing settings: actions, size_mb, flush_interval (seconds), concurrent_requests.
     */
    public static Map<String, Integer> getBulkProcessorSettings() {
        Properties props = Node.getDaeProperties();
        Map<String, Integer> settings = new HashMap<>();
        // Values missing from the settings take the defaults shown. A value that is not an integer
        // throws NumberFormatException to the caller.
        settings.put("actions", Integer.parseInt(props.getProperty("bulk.actions", "1000")));
        settings.put("size_mb", Integer.parseInt(props.getProperty("bulk.size.mb", "5")));
        settings.put("flush_interval", Integer.parseInt(props.getProperty("bulk.flush_interval", "5")));
        settings.put("concurrent_requests", Integer.parseInt(props.getProperty("bulk.concurrent_requests", "1")));
        return settings;
    }
}
