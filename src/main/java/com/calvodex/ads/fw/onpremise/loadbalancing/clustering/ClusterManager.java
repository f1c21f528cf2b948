package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.util.Buffer;

/**
 * The channel between the nodes of the cluster (JGroups, joined only when clustering is on). A
 * message is a map whose OPERATION names its type. UPDATE_FILES writes the FILES it carries
 * (path to content; a path outside the server directory is taken relative to it) under the
 * server directory; any other type goes to the product's listener, named by the product param
 * CLUSTER_MESSAGE_LISTENER, and its result goes back as RESPONSE_DATA.
 */
public class ClusterManager implements RequestHandler {

    private static final Logger LOGGER = Logger.getLogger(ClusterManager.class.getName());
    private static final ClusterManager INSTANCE = new ClusterManager();
    private static final long DEFAULT_TIMEOUT = 60000L;

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    private JChannel channel = null;
    private MessageDispatcher dispatcher = null;

    private ClusterManager() {
    }

    public static ClusterManager getInstance() {
        return INSTANCE;
    }

    private synchronized MessageDispatcher getDispatcher() throws Exception {
        if (dispatcher == null) {
            if (!ClusterUtil.isClusteringEnabled()) {
                throw new IllegalStateException("Clustering is not enabled");
            }
            String clusterName = CommonUtil.getProductParamValue("CLUSTER_NAME");
            channel = new JChannel();
            channel.setName(ClusterUtil.getCurrNodeName());
            dispatcher = new MessageDispatcher(channel, this);
            channel.connect(clusterName != null ? clusterName : CommonUtil.getProductName() + "-cluster");
        }
        return dispatcher;
    }

    /**
     * Nodes currently connected, this one included; 0 when not connected.
     */
    public int getMemberCount() {
        JChannel current = channel;
        return current == null || current.getView() == null ? 0 : current.getView().size();
    }

    /**
     * The connected node of that name, or null.
     */
    public Address getAddress(String nodeName) throws Exception {
        getDispatcher();
        for (Address member : channel.getView().getMembers()) {
            if (String.valueOf(member).equalsIgnoreCase(nodeName)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Sends to the named nodes without waiting for them.
     */
    public void sendMessage(HashMap<String, Object> data, List<String> nodeNames) throws Exception {
        List<Address> addresses = new ArrayList<>();
        for (String nodeName : nodeNames) {
            Address address = getAddress(nodeName);
            if (address != null && !address.equals(channel.getAddress())) {
                addresses.add(address);
            }
        }
        if (!addresses.isEmpty()) {
            getDispatcher().castMessage(addresses, new Buffer(SerializationUtil.serialize(data)), RequestOptions.ASYNC());
        }
    }

    /**
     * Sends to the given nodes (all other nodes for null) and waits up to timeout ms for them
     * (-1 for the default); returns null.
     */
    public Message sendMessage(HashMap data, List addresses, long timeout) throws Exception {
        MessageDispatcher current = getDispatcher();
        Collection<Address> targets = new ArrayList<>();
        for (Address member : channel.getView().getMembers()) {
            if (!member.equals(channel.getAddress()) && (addresses == null || addresses.contains(member))) {
                targets.add(member);
            }
        }
        if (!targets.isEmpty()) {
            current.castMessage(targets, new Buffer(SerializationUtil.serialize(data)), RequestOptions.SYNC().timeout(timeout < 0 ? DEFAULT_TIMEOUT : timeout));
        }
        return null;
    }

    /**
     * Sends to one node and waits for its answer: a message whose buffer is the serialised
     * answer map.
     */
    public Message sendMessage(HashMap data, Object address, long timeout) throws Exception {
        if (address == null) {
            return sendMessage(data, (List) null, timeout);
        }
        byte[] response = getDispatcher().sendMessage((Address) address, new Buffer(SerializationUtil.serialize(data)), RequestOptions.SYNC().timeout(timeout < 0 ? DEFAULT_TIMEOUT : timeout));
        return new Message(channel.getAddress(), response);
    }

    /**
     * Named lock of this node, held around pushes from it.
     */
    public void lock(String name) {
        locks.computeIfAbsent(name, key -> new ReentrantLock()).lock();
    }

    public void unlock(String name) {
        ReentrantLock lock = locks.get(name);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public Object handle(Message message) throws Exception {
        Map<String, Object> data = SerializationUtil.deserailize(message.getBuffer());
        String operation = (String) data.get("OPERATION");
        Object result = null;
        if ("UPDATE_FILES".equals(operation)) {
            writeFiles((Map<String, byte[]>) data.get("FILES"));
        } else {
            ClusterMessageListener listener = getListener();
            if (listener != null) {
                result = listener.onMessage(operation, data);
            }
        }
        HashMap<String, Object> response = new HashMap<>();
        response.put("RESPONSE_DATA", result instanceof java.io.Serializable ? result : null);
        return SerializationUtil.serialize(response);
    }

    private static ClusterMessageListener getListener() {
        try {
            String className = CommonUtil.getProductParamValue("CLUSTER_MESSAGE_LISTENER");
            return className == null ? null : (ClusterMessageListener) Class.forName(className).newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to create the cluster message listener", e);
            return null;
        }
    }

    static void writeFiles(Map<String, byte[]> files) throws Exception {
        if (files == null) {
            return;
        }
        File serverDir = new File(System.getProperty("server.dir", ".")).getCanonicalFile();
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            String path = entry.getKey();
            File target = new File(path).isAbsolute() && new File(path).getCanonicalPath().startsWith(serverDir.getPath() + File.separator) ? new File(path) : new File(serverDir, path);
            target = target.getCanonicalFile();
            if (!target.getPath().startsWith(serverDir.getPath() + File.separator)) {
                LOGGER.log(Level.SEVERE, "Refused to write {0} outside the server directory", path);
                continue;
            }
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), entry.getValue());
        }
    }
}
