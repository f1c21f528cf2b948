/*
 * Builds the views of the performance counter pages from readings. A trend becomes a line chart
 * over the x labels of all its series. A current reading is copied into a view whose categories
 * are reordered and reshaped, with an alert added when system usage is high. Ordering, width and
 * alert content come from the hooks getCategoryOrder, getCategoryWidth and getAlertJson. This
 * class leaves those hooks empty, so a product subclass shapes the view by overriding them.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util.PerfCounterUtil;

/**
 * The default product handler: every category runs, in stored order, and readings are shown as
 * they are. The current view is {ATTRIBUTE_NAME, SYSTEM_USAGE, SYSTEM_TOOLTIP, TOOLTIP,
 * TOTAL_USAGE, ALERT, CATEGORIES: [{name, CATEGORY_DESCRIPTION, USAGE, WIDTH}]}.
 */
public class PerfCounterProductHandlerImpl implements PerfCounterProductHandler {

    /** Percentage of system usage from which an alert is shown. */
    public static final int ALERT_THRESHOLD = 90;

    @Override
    public JSONObject convertTrendAttrToGraphJSON(JSONArray trend, String attrName) {
        JSONArray categories = GenericHandlerUtil.getChartCategories(trend, true);
        // Any attribute other than CPU_USAGE, such as MEMORY_USAGE, gets MB as its y-axis title.
        String yAxisTitle = PerfCounterUtil.CPU_USAGE.equals(attrName) ? "%" : "MB";
        return new JSONObject().put("chartData", GenericHandlerUtil.getGraphData(trend, categories, "line", yAxisTitle));
    }

    @Override
    public JSONObject getCurrentAttrGraphJSON(JSONObject currentAttribute) {
        JSONObject view = new JSONObject();
        // Only these keys are copied, and only when present. The reading's other keys, such as the
        // per-name CATEGORY_PARTITION groups, stay out of the view.
        for (String key : new String[] { "ATTRIBUTE_NAME", "SYSTEM_USAGE", "SYSTEM_TOOLTIP", "TOOLTIP", "TOTAL_USAGE" }) {
            if (currentAttribute.has(key)) {
                view.put(key, currentAttribute.get(key));
            }
        }
        JSONArray categories = currentAttribute.optJSONArray("CATEGORIES");
        JSONArray shown = new JSONArray();
        if (categories != null) {
            List<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; i < categories.length(); i++) {
                ordered.add(categories.getJSONObject(i));
            }
            String[] order = getCategoryOrder();
            if (order != null) {
                final List<String> orderList = Arrays.asList(order);
                // List.sort is stable, so entries with equal position keep their stored order.
                // That includes every description missing from the order list (position
                // Integer.MAX_VALUE), which sorts after the listed ones. E.g. order [B, A] on
                // stored [A, C, B] gives [B, A, C].
                ordered.sort((a, b) -> Integer.compare(position(orderList, a), position(orderList, b)));
            }
            for (JSONObject category : ordered) {
                JSONObject entry = new JSONObject();
                String description = category.optString("CATEGORY_DESCRIPTION");
                entry.put("name", description);
                entry.put("CATEGORY_DESCRIPTION", description);
                // A category with no ATTR_INFO object shows an empty usage instead of failing.
                entry.put("USAGE", category.optJSONObject("ATTR_INFO") == null ? "" : category.getJSONObject("ATTR_INFO").optString("USAGE"));
                entry.put("WIDTH", getCategoryWidth(description));
                shown.put(entry);
            }
        }
        view.put("CATEGORIES", shown);
        // For CPU the system percent is in SYSTEM_USAGE. For memory, SYSTEM_USAGE holds used/total
        // GB, so the percent is taken from SYSTEM_TOOLTIP instead. A missing key counts as "0".
        String systemPercent = currentAttribute.optString(PerfCounterUtil.CPU_USAGE.equals(currentAttribute.optString("ATTRIBUTE_NAME")) ? "SYSTEM_USAGE" : "SYSTEM_TOOLTIP", "0");
        if (PerfCounterUtil.leadingInt(systemPercent) >= ALERT_THRESHOLD) {
            view.put("ALERT", getAlertJson(currentAttribute.optString("ATTRIBUTE_NAME")));
        }
        return view;
    }

    private static int position(List<String> order, JSONObject category) {
        int index = order.indexOf(category.optString("CATEGORY_DESCRIPTION"));
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    @Override
    public boolean checkIfScheduleAllowed(long configCategoryId) {
        // Every mapping is allowed, so getCounters keeps each mapping that has both a category row
        // and an attribute row.
        return true;
    }

    @Override
    public String[] getCategoryOrder() {
        return null;
    }

    @Override
    public String getCategoryWidth(String displayName) {
        return "";
    }

    @Override
    public JSONObject getAlertJson(String attrName) {
        return new JSONObject();
    }
}
