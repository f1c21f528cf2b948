package com.zoho.za.dae.utils;

import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.Node;

import java.io.File;

import org.json.JSONObject;

/**
 * Node identity and membership helpers of the cluster.
 */
public class ESClusterUtil {

    public static String getLocalhostNodeName() {
        return Node.getDaeProperties().getProperty("node.name", "ela-node");
    }

    /**
     * Takes the node out of the parent product's bundle: from now on it runs under this server's
     * home. The change is kept in ${server.home}/conf/dae/dae.properties.
     */
    public static void removeFromBundle() {
        String localSettings = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "dae" + File.separator + "dae.properties";
        PropertiesHandler.updateProperties(localSettings, "es.bundled", "false");
        Node.reloadDaeProperties();
    }

    public static JSONObject responseBuilder(String status, String message) {
        JSONObject response = new JSONObject();
        response.put("STATUS", status);
        response.put("MESSAGE", message);
        return response;
    }
}
