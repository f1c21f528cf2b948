/*
 * Runs one embedded Elasticsearch node per JVM. The node is kept in a static volatile field,
 * created on demand by getClient or directly by startNode, and torn down by stopNode. Its settings
 * merge dae.properties (class-path defaults, then the server.home file on top, cached until
 * reloadDaeProperties) with the data and repository paths from DAEUtils and ArchiveManager. The
 * field is assigned only after start succeeds, so a failed start leaves it null and the next call
 * tries again. After a start the index template is pushed and a daemon recovery-watch thread is
 * launched; stopNode closes the bulk processor first and then resets recovery state.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * The Elasticsearch node that holds the log index, run inside the server and bound to this
 * machine. Its settings come from conf/dae/dae.properties; it starts at the first call for its
 * client, or when the standalone service starts.
 */
public class Node extends org.elasticsearch.node.Node {

    private static final Logger LOGGER = Logger.getLogger(Node.class.getName());

    /**
     * Path of the override file under server.home; the class-path copy at getDaeProperties is
     * looked up with '/' because resource names always use '/', whatever File.separator is.
     */
    private static final String DAE_PROPERTIES = "conf" + File.separator + "dae" + File.separator + "dae.properties";

    /**
     * Loaded by name so the painless module is optional: without it the node still starts, with
     * the two fixed plugins only.
     */
    private static final String PAINLESS_PLUGIN = "org.elasticsearch.painless.PainlessPlugin";

    /**
     * Cache of the merged settings, read and cleared only inside the two synchronized methods,
     * which share the class lock.
     */
    private static Properties daeProperties = null;
    /**
     * Volatile so getClient can read it without the lock; it is written only under the class lock,
     * in startNode and stopNode.
     */
    private static volatile Node node = null;

    private Node(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), getPlugins());
    }

    /**
     * Transport, delete/update/reindex by query, and the painless scripts of the searches when
     * their module is on the class path.
     */
    private static List<Class<? extends Plugin>> getPlugins() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the add
        // below would throw.
        List<Class<? extends Plugin>> plugins = new ArrayList<>(Arrays.<Class<? extends Plugin>>asList(Netty4Plugin.class, ReindexPlugin.class));
        try {
            plugins.add(Class.forName(PAINLESS_PLUGIN).asSubclass(Plugin.class));
        } catch (ClassNotFoundException e) {
            LOGGER.warning("Script module not on the class path: script queries will fail");
        }
        return plugins;
    }

    /**
     * The settings shipped with the server, overridden by ${server.home}/conf/dae/dae.properties.
     */
    public static synchronized Properties getDaeProperties() {
        // The lazy read runs once per cache fill; synchronization keeps two callers from reading
        // the files twice.
        if (daeProperties == null) {
            Properties props = new Properties();
            try (InputStream in = Node.class.getClassLoader().getResourceAsStream("conf/dae/dae.properties")) {
                if (in != null) {
                    props.load(in);
                }
                // Loading the second stream into the same Properties replaces any key it repeats,
                // so the file under server.home (the working directory when unset) wins over the
                // class-path defaults.
                File local = new File(System.getProperty("server.home", "."), DAE_PROPERTIES);
                if (local.isFile()) {
                    try (InputStream localIn = new FileInputStream(local)) {
                        props.load(localIn);
                    }
                }
            } catch (IOException e) {
                // Keys loaded before the error stay, and the partial result is still cached below;
                // it is read again only after reloadDaeProperties.
                LOGGER.log(Level.SEVERE, "Could not read " + DAE_PROPERTIES, e);
            }
            daeProperties = props;
        }
        return daeProperties;
    }

    /**
     * Drops the settings read so far; the next call reads them again.
     */
    public static synchronized void reloadDaeProperties() {
        // Has no effect on a node that is already running, because the settings are applied only
        // in startNode.
        daeProperties = null;
    }

    public static Client getClient() {
        // The volatile field is read once, so the null check and client() use the same instance.
        Node current = node;
        if (current == null) {
            // Lock-free fast path; startNode checks again under the lock, so concurrent first
            // calls start a single node.
            current = startNode();
        }
        return current.client();
    }

    /** The host name that the disk-usage and index diagnostics read from the node's attributes. */
    private static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Fallback host name when the local name cannot be resolved, so startup does not fail
            // on it.
            return "localhost";
        }
    }

    public static synchronized Node startNode() {
        // Second check under the lock, for callers that lost the race in getClient.
        if (node != null) {
            return node;
        }
        Properties props = getDaeProperties();
        Settings settings = Settings.builder()
                .put("path.home", DAEUtils.getESPath())
                .putArray("path.data", DAEUtils.getESdataPaths())
                .put("path.repo", ArchiveManager.getRepositoryFolder().getAbsolutePath())
                .put("cluster.name", props.getProperty("cluster.name", "logindex"))
                .put("node.name", props.getProperty("node.name", "ela-node"))
                .put("node.attr.hostname", getLocalHostName())
                .put("network.host", props.getProperty("network.host", "127.0.0.1"))
                .put("transport.tcp.port", props.getProperty("node.transport.local.port", "9300"))
                .put("http.port", props.getProperty("node.http.local.port", "9200"))
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build();
        // Only the first data path is checked.
        File dataFolder = new File(DAEUtils.getESdataPaths().get(0));
        // The flag is true when the folder is not a directory and cannot be created, or is not
        // writable; mkdirs runs only when it is missing. The node is still built either way.
        ElasticUtils.isEsDataFolderNonAccessible.set(!(dataFolder.isDirectory() || dataFolder.mkdirs()) || !dataFolder.canWrite());
        Node started = new Node(settings);
        try {
            // On failure the half-started node is closed to release what it took, any close error
            // is attached as suppressed, and the field stays null so a later call can retry.
            started.start();
        } catch (NodeValidationException | RuntimeException e) {
            try {
                started.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw new IllegalStateException("Elasticsearch node did not start", e);
        }
        // Assigned only after a successful start, so other threads never see a node that is not
        // running.
        node = started;
        LOGGER.log(Level.INFO, "Elasticsearch node started, data in {0}", DAEUtils.getESdataPaths());
        ElasticUtils.updateIndicesTemplate();
        Thread recovery = new Thread(ElasticUtils::watchRecovery, "ESRecoveryWatcher");
        // Daemon so the watcher never keeps the JVM alive on shutdown.
        recovery.setDaemon(true);
        recovery.start();
        return started;
    }

    public static synchronized void stopNode() {
        if (node == null) {
            return;
        }
        // Runs while the node is still open.
        LogIndexer.closeBulkProcessor();
        try {
            // A close failure is only logged; the field is still cleared and recovery state is
            // still reset.
            node.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Error while stopping the Elasticsearch node", e);
        }
        node = null;
        ElasticUtils.resetRecovery();
        LOGGER.info("Elasticsearch node stopped");
    }

    public static boolean isRunning() {
        Node current = node;
        // Also false for a node that was closed without going through stopNode.
        return current != null && !current.isClosed();
    }
}
