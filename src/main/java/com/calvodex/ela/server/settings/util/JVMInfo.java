/*
 * Builds a heap memory table in JSON for the local JVM and, outside admin servers, for each live
 * ES node. getInfo first reads cluster stats and live node details. It then builds columnArray,
 * with one column per JVM keyed ela_jvm, es_jvm_0, es_jvm_1 and so on, and rowArray, with one row
 * per metric whose entries map those column keys to {"text": value} objects. getESValue fills a
 * row's ES columns by node name, using stringToByte to turn unit strings from the stats into byte
 * counts. Any exception is logged and whatever was built so far is returned.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.schedule.ESClusterStats;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JVMInfo implements ServerInfoInterface {
    private static final Logger LOGGER = Logger.getLogger(JVMInfo.class.getName());
    @Override
    public JSONObject getInfo() {
        // Uses the bundle's locale and non-admin mode, so ES node columns are included.
        return getInfo(ProductBundle.getInstance().getBundle().getLocale(), false);
    }

    @Override
    public Integer isIssueExists() {
        return null;
    }

    /**
     * ES stats and node details are fetched even for admin servers, though only the local column
     * is filled there. A failure in those two calls returns an empty object, since nothing has
     * been put yet.
     */
    public static JSONObject getInfo(Locale locale, boolean isAdminServer) {
        JSONObject memoryInfo = new JSONObject();
        com.adventnet.la.util.ProductBundle bundle = ProductBundle.getInstance();

        double totalMemory = Runtime.getRuntime().totalMemory();
        double freeMemory = Runtime.getRuntime().freeMemory();
        try {

        JSONObject esstats = ESClusterStats.getESStats();
 
        JSONArray liveNodeDetails = ESNodeDetails.getLiveNodeDetails();
        ArrayList < String > nodeLocation = new ArrayList < > ();
        ArrayList < String > esNodeName = new ArrayList < > ();
        
        // nodeLocation and esNodeName are appended together, so index i in both lists refers to
        // the same node and to column key es_jvm_i. A node is added only when its PATH and
        // NODENAME values are non-null.
        for (int i = 0; i < liveNodeDetails.length(); i++) {

            if (liveNodeDetails.getJSONObject(i).get("PATH") != null && liveNodeDetails.getJSONObject(i).get("PATH") != null && liveNodeDetails.getJSONObject(i).get("NODENAME") != null) {
                String serverName = liveNodeDetails.getJSONObject(i).get("DISPLAYNAME").toString();
                String path = liveNodeDetails.getJSONObject(i).get("PATH").toString();

                String networkPath = serverName + " : " + path;
                nodeLocation.add(networkPath);
                esNodeName.add(liveNodeDetails.getJSONObject(i).get("NODENAME").toString());

            }
        }
        JSONArray columnArray = new JSONArray();
        JSONArray rowArray = new JSONArray();
        memoryInfo.put("TITLE", setJSONObjectValues(bundle.getString(locale, "Server.JVMMem")));
        
        JSONObject ela_jvm = new JSONObject();
        ela_jvm.put("key", "ela_jvm");
        ela_jvm.put("text", bundle.getString(locale, "Server.ELAJVM"));
        columnArray.put(ela_jvm);
        if(!isAdminServer) {
        // fetching ES JVM
        for (int index = 0; index < esNodeName.size(); index++) {
            JSONObject es_jvm = new JSONObject();
            es_jvm.put("key", "es_jvm_" + index);
            // Labels are numbered from 1 while keys start at 0; for example, the first node has
            // key es_jvm_0 and a label ending in -1.
            es_jvm.put("text", bundle.getString(locale, "Server.ESJVM") + "-" + (index + 1));
            es_jvm.put("location", nodeLocation.get(index));
            columnArray.put(es_jvm);
        }
        }
        memoryInfo.put("columnArray", columnArray);


        JSONObject totalJVMHeap = new JSONObject();
        totalJVMHeap.put("title", setJSONObjectValues(bundle.getString(locale, "Server.TotalHeap")));
        totalJVMHeap.put("ela_jvm", setJSONObjectValues(GenericHandlerUtil.convertSizeForDisplay(totalMemory + "", "0.0 ")));        
        if(!isAdminServer) {
        totalJVMHeap = getESValue(esstats, totalJVMHeap, esNodeName, "HEAP_COMMITTED");
        }
        rowArray.put(totalJVMHeap);

        JSONObject usedJVMHeap = new JSONObject();
        usedJVMHeap.put("title", setJSONObjectValues(bundle.getString(locale, "Server.UsedHeap")));
        usedJVMHeap.put("ela_jvm", setJSONObjectValues(GenericHandlerUtil.convertSizeForDisplay(totalMemory - freeMemory + "", "0.0 ")));
        if(!isAdminServer) {
        usedJVMHeap = getESValue(esstats, usedJVMHeap, esNodeName, "HEAP_USED");
        }
        rowArray.put(usedJVMHeap);

        JSONObject freeJVMHeap = new JSONObject();
        freeJVMHeap.put("title", setJSONObjectValues(bundle.getString(locale, "Server.FreeHeap")));
        freeJVMHeap.put("ela_jvm", setJSONObjectValues(GenericHandlerUtil.convertSizeForDisplay(freeMemory + "", "0.0 ")));
        if(!isAdminServer) {
        freeJVMHeap = getESValue(esstats, freeJVMHeap, esNodeName, "FREE_HEAP");
        }
        rowArray.put(freeJVMHeap);

        JSONObject maxJVMMem = new JSONObject();
        maxJVMMem.put("title", setJSONObjectValues(bundle.getString(locale, "Server.MaxMem")));
        maxJVMMem.put("ela_jvm", setJSONObjectValues(GenericHandlerUtil.convertSizeForDisplay(Runtime.getRuntime().maxMemory() + "", "0.0 ")));
        if(!isAdminServer) {
        maxJVMMem = getESValue(esstats, maxJVMMem, esNodeName, "MAX_HEAP");
        }
        rowArray.put(maxJVMMem);

        JSONObject usedHeapPer = new JSONObject();
        usedHeapPer.put("title", setJSONObjectValues(bundle.getString(locale, "Server.UsedHeapPercentage")));
        // Truncated integer percent of the committed heap in use; for example, total 512 MB and
        // free 128 MB give 384 * 100 / 512 = 75%.
        usedHeapPer.put("ela_jvm", setJSONObjectValues((int) ((totalMemory - freeMemory) * 100 / totalMemory) + "%"));     
        if(!isAdminServer) {
        usedHeapPer = getESValue(esstats, usedHeapPer, esNodeName, "HEAP_USED_PERCENT");
        }
        rowArray.put(usedHeapPer);

        memoryInfo.put("rowArray", rowArray);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }

        return memoryInfo;
    }

    /**
     * Wraps a display string as {"text": value}, the shape used for every title and cell.
     */
    public static JSONObject setJSONObjectValues(String value) {
        JSONObject object = new JSONObject();
        object.put("text", value);
        return object;
    }

    /**
     * Writes one value per node into esDetails under es_jvm_index and returns that same object.
     * The percent type shows the raw stat plus %. FREE_HEAP has no stat of its own and is
     * committed minus used, in bytes. Other types are converted to bytes and formatted. A node
     * name missing from esStats makes getJSONObject throw, which getInfo catches.
     */
    public static JSONObject getESValue(JSONObject esStats, JSONObject esDetails, ArrayList < String > esNodeName, String type) {
        int index = 0;
        if (type.equals("HEAP_USED_PERCENT")) {
            for (index = 0; index < esNodeName.size(); index++) {
                String esName = esNodeName.get(index);
                esDetails.put("es_jvm_" + index, setJSONObjectValues(esStats.getJSONObject(esName).get(type).toString().toUpperCase() + "%"));
            }
        } else if (type.equals("FREE_HEAP")) {
            for (index = 0; index < esNodeName.size(); index++) {

                String esName = esNodeName.get(index);
                String es_total_heap = stringToByte(esStats.getJSONObject(esName).get("HEAP_COMMITTED").toString().toUpperCase());
                String es_used_heap = stringToByte(esStats.getJSONObject(esName).get("HEAP_USED").toString().toUpperCase());
                // For example, committed 1GB and used 256MB give 1073741824.0 - 268435456.0 =
                // 805306368.0 bytes before formatting.
                double free = Double.parseDouble(es_total_heap) - Double.parseDouble(es_used_heap);
                esDetails.put("es_jvm_" + index, setJSONObjectValues(GenericHandlerUtil.convertSizeForDisplay(free + "", "0.0 ")));

            }
        } else {
            for (index = 0; index < esNodeName.size(); index++) {

                String esName = esNodeName.get(index);
                esDetails.put("es_jvm_" + index, setJSONObjectValues(GenericHandlerUtil.convertSizeForDisplay(stringToByte(esStats.getJSONObject(esName).get(type).toString().toUpperCase()), "0.0")));

            }
        }
        return esDetails;
    }

    /**
     * Parses a size string such as 1.5GB into bytes, returned as a string. The text before the
     * first unit letter is the number. The first of K, M, G, T, P, checked in that order, that the
     * string contains picks the power of 1024, so 1.5GB gives 1.5 * 1024^3 = 1610612736. Only
     * uppercase letters pick a unit, which is why callers upper-case first; a plain B or no letter
     * leaves the value unchanged. The result is in Double.toString form, here 1.610612736E9.
     */
    public static String stringToByte(String str) {
        String[] str_arr = str.split("[KMGTPBkmgtpb]");
        double value = Double.parseDouble(str_arr[0]);
        double byte_value = value;
        if (str.contains("K")) {
            byte_value = value * 1024;
        } else if (str.contains("M")) {
            byte_value = value * 1024 * 1024;
        } else if (str.contains("G")) {
            byte_value = value * 1024 * 1024 * 1024;
        } else if (str.contains("T")) {
            byte_value = value * 1024 * 1024 * 1024 * 1024;
        } else if (str.contains("P")) {
            byte_value = value * 1024 * 1024 * 1024 * 1024 * 1024;
        }

        return byte_value + "";
    }
}
