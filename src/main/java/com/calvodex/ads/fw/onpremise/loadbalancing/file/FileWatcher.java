package com.calvodex.ads.fw.onpremise.loadbalancing.file;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Files kept alike on every node: the product param CLUSTER_WATCHED_FILES lists them (comma
 * separated, relative to the server directory). A file changed since it was last pushed is
 * pushed again.
 */
public class FileWatcher {

    private static final Logger LOGGER = Logger.getLogger(FileWatcher.class.getName());

    /**
     * True when the file (relative to the server directory) has never been pushed, or changed
     * since.
     */
    public static boolean isModified(Path relativePath) {
        File file = new File(System.getProperty("server.dir", "."), relativePath.toString());
        Long pushed = ClusterUtil.getFileLastModifiedTime(relativePath.toString());
        return file.isFile() && (pushed == null || pushed != file.lastModified());
    }

    /**
     * Pushes the changed watched files to the named nodes.
     */
    public static void copyFiles(List<String> nodeNames) {
        try {
            String watched = CommonUtil.getProductParamValue("CLUSTER_WATCHED_FILES");
            if (watched == null || watched.trim().isEmpty()) {
                return;
            }
            HashMap<String, byte[]> files = new HashMap<>();
            HashMap<String, Long> times = new HashMap<>();
            for (String relativePath : watched.split(",")) {
                relativePath = relativePath.trim();
                File file = new File(System.getProperty("server.dir", "."), relativePath);
                if (!relativePath.isEmpty() && isModified(new File(relativePath).toPath())) {
                    files.put(relativePath, Files.readAllBytes(file.toPath()));
                    times.put(relativePath, file.lastModified());
                }
            }
            if (files.isEmpty()) {
                return;
            }
            HashMap<String, Object> data = ClusterUtil.constructData("UPDATE_FILES");
            data.put("FILES", files);
            ClusterManager.getInstance().sendMessage(data, nodeNames);
            for (String relativePath : times.keySet()) {
                ClusterUtil.setFileLastModifiedTime(relativePath, times.get(relativePath));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to push the watched files", e);
        }
    }
}
