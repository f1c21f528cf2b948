package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The iOS management profile set-up: its progress (product parameter IOS_MDM_CONFIG_STEP, step1
 * to step4 when complete), whether devices are managed by an external MDM server
 * (IS_EXTERNAL_MDM_SERVER) and the profile certificates kept in conf/mdm of the server directory.
 */
public class IOSProfileConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(IOSProfileConfigHandler.class.getName());

    public static final String STEP_PARAM = "IOS_MDM_CONFIG_STEP";
    public static final String CERTIFICATE_FOLDER = "conf" + File.separator + "mdm";

    /**
     * The set-up step reached; "step1" when it has not started.
     */
    public static String getStepfromDB() {
        String step = CommonUtil.getProductParamValue(STEP_PARAM);
        return step == null || step.isEmpty() ? "step1" : step;
    }

    public static boolean isExternalMDMServerConfigured() {
        return Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_EXTERNAL_MDM_SERVER"));
    }

    /**
     * Copies the profile certificates to the cluster nodes (all other nodes for null).
     */
    public static void updateCertsInCluster(List<Address> addresses) {
        File folder = new File(System.getProperty("server.dir", "."), CERTIFICATE_FOLDER);
        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        try {
            HashMap<String, byte[]> contents = new HashMap<>();
            for (File file : files) {
                if (file.isFile()) {
                    contents.put(CERTIFICATE_FOLDER + File.separator + file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
            HashMap<String, Object> data = ClusterUtil.constructData("UPDATE_FILES");
            data.put("FILES", contents);
            ClusterManager.getInstance().sendMessage(data, addresses, -1L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MDM certificates not copied to the cluster", e);
        }
    }
}
