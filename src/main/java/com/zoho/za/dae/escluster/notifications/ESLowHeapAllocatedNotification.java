/*
 * Shows a notification when the smallest maximum heap among the nodes in ESClusterStats is below
 * the configured minimum.
 */
package com.zoho.za.dae.escluster.notifications;

import com.adventnet.la.util.ProductBundle;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ESClusterStats;

import java.text.MessageFormat;
import java.util.Iterator;

import org.elasticsearch.common.unit.ByteSizeValue;
import org.json.JSONObject;

/**
 * Warns when a node has less heap than the search needs (es.heap.min.mb in dae.properties).
 */
public class ESLowHeapAllocatedNotification {

    public static boolean isNotificationAvailable() {
        return getLowestHeap() < getMinimumHeap();
    }

    public static String buildAndGetNotificationMessage() {
        String text = ProductBundle.getInstance().getBundle().getString("ela.notification_center.es_low_heap_allocated");
        return MessageFormat.format(text, new ByteSizeValue(getLowestHeap()).toString(), new ByteSizeValue(getMinimumHeap()).toString());
    }

    private static long getMinimumHeap() {
        // Megabytes to bytes: the default 2048 gives 2147483648.
        return Long.parseLong(Node.getDaeProperties().getProperty("es.heap.min.mb", "2048").trim()) * 1024 * 1024;
    }

    private static long getLowestHeap() {
        // With no stats entries it stays Long.MAX_VALUE, so no notification shows.
        long lowest = Long.MAX_VALUE;
        JSONObject stats = ESClusterStats.getESStats();
        for (Iterator<String> nodes = stats.keys(); nodes.hasNext(); ) {
            String maxHeap = stats.getJSONObject(nodes.next()).getString("MAX_HEAP");
            // MAX_HEAP is a size text such as "1gb"; text that does not parse throws.
            lowest = Math.min(lowest, ByteSizeValue.parseBytesSizeValue(maxHeap, "MAX_HEAP").getBytes());
        }
        return lowest;
    }
}
