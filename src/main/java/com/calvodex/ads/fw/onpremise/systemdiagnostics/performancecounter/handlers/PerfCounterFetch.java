/*
 * Turns the category tables into a list of counters and reads them in one of two ways: as the
 * current value of one attribute with totals and system figures, or as one chart series per
 * counter over a time span. getCounters joins each mapping row to its category row and to that
 * category's row for the asked attribute. It then asks the product handler whether the mapping may
 * run. It instantiates the implementation through a reflection helper that is given the
 * CATEGORY_IMPLEMENTATION names of the category table. Both fetch methods start from that list, so
 * a mapping skipped or failing there is absent from their results.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandlerImpl;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.categories.PerfCounterBase;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util.PerfCounterUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Reads the performance counters of every category that runs here. The categories are the
 * FwPerfCounterConfigCategoryMapping rows (CONFIG_CATEGORY_ID, CONFIG_ID, CATEGORY_ID) of
 * FwPerfCounterCategories (CATEGORY_ID, CATEGORY_NAME, CATEGORY_DESCRIPTION,
 * CATEGORY_IMPLEMENTATION) that the product handler allows.
 */
public class PerfCounterFetch {

    private static final Logger LOGGER = Logger.getLogger(PerfCounterFetch.class.getName());

    public static final String CATEGORY_TABLE = "FwPerfCounterCategories";
    public static final String CONFIG_CATEGORY_TABLE = "FwPerfCounterConfigCategoryMapping";

    static final String[] COLORS = { "#189F80", "#7E7FF0", "#F46F8F", "#02B8C9", "#ED3DBB", "#08AC3F", "#DB3E45", "#FFA412" };

    /** One category attribute to read. */
    static final class Counter {
        /**
         * This is the key of the mapping row, passed to the product handler and to every read or
         * store of this counter.
         */
        long configCategoryId;
        /**
         * CATEGORY_ATTRIBUTE_ID of the attribute row that matches both this category and the asked
         * attribute name.
         */
        long categoryAttributeId;
        String categoryName;
        String description;
        PerfCounterBase implementation;
    }

    public static PerfCounterProductHandler getProductHandler() {
        // Falls back to the default handler when the factory gives something that is not a
        // PerfCounterProductHandler, including nothing at all.
        Object handler = ObjectFactory.getInstance().getImpl("PERFCOUNTER_PRODUCT_HANDLER_IMPL");
        return handler instanceof PerfCounterProductHandler ? (PerfCounterProductHandler) handler : new PerfCounterProductHandlerImpl();
    }

    /**
     * The attribute now: measured and stored when isToday, else the last stored readings.
     * {ATTRIBUTE_NAME, "CATEGORY_NAME": {CATEGORY_PARTITION: [category info with ATTR_INFO]},
     * CATEGORIES, TOTAL_USAGE, TOOLTIP (product percent), SYSTEM_USAGE and SYSTEM_TOOLTIP}. For
     * CPU_USAGE SYSTEM_USAGE is the system percent ("23.0 %"); for MEMORY_USAGE it is "used/total
     * GB" ("7.52/15.87 GB") with the percent in SYSTEM_TOOLTIP.
     */
    public static JSONObject fetchCurrentAttribute(String attrName, boolean isToday) {
        JSONObject result = new JSONObject();
        result.put("ATTRIBUTE_NAME", attrName);
        JSONArray categories = new JSONArray();
        long total = 0;
        for (Counter counter : getCounters(attrName)) {
            JSONObject info;
            // Today's view measures now through fetchCurrent. Any other day only reads the last
            // stored reading and builds the category info without measuring.
            if (isToday) {
                info = counter.implementation.fetchCurrent(counter.categoryAttributeId, counter.configCategoryId);
            } else {
                info = counter.implementation.getCategoryInfo();
                info.put("ATTR_INFO", PerfCounterUtil.getLastReading(counter.categoryAttributeId, counter.configCategoryId));
            }
            info.put("CATEGORY_NAME", counter.categoryName);
            // The implementation's own description wins, and the table's CATEGORY_DESCRIPTION
            // fills in only when that is missing or empty.
            if (!info.has("CATEGORY_DESCRIPTION") || info.optString("CATEGORY_DESCRIPTION").isEmpty()) {
                info.put("CATEGORY_DESCRIPTION", counter.description);
            }
            JSONObject attrInfo = info.optJSONObject("ATTR_INFO");
            if (attrInfo != null) {
                // VALUE is summed across all counters for TOTAL_USAGE and TOOLTIP, and a reading
                // without VALUE adds 0.
                total += attrInfo.optLong("VALUE", 0L);
            }
            // Counters sharing a CATEGORY_NAME are grouped in one CATEGORY_PARTITION array under
            // that name. The same info object is also put into CATEGORIES, so it appears in both
            // places.
            JSONObject partition = result.optJSONObject(counter.categoryName);
            if (partition == null) {
                partition = new JSONObject().put("CATEGORY_PARTITION", new JSONArray());
                result.put(counter.categoryName, partition);
            }
            partition.getJSONArray("CATEGORY_PARTITION").put(info);
            categories.put(info);
        }
        result.put("CATEGORIES", categories);
        // Going by the formatting below, index 0 is system CPU in hundredths of a percent, and
        // indexes 1 and 2 are used and total memory in bytes.
        long[] system = PerfCounterUtil.getSystemUsage();
        result.put("TOTAL_USAGE", PerfCounterUtil.formatValue(attrName, total));
        if (PerfCounterUtil.CPU_USAGE.equals(attrName)) {
            // Locale.ENGLISH fixes the decimal point. E.g. system[0] = 2300 gives "23.0 %", and
            // the product total is read in the same hundredths for TOOLTIP.
            String systemPercent = String.format(Locale.ENGLISH, "%.1f %%", system[0] / 100.0);
            result.put("SYSTEM_USAGE", systemPercent);
            result.put("SYSTEM_TOOLTIP", systemPercent);
            result.put("TOOLTIP", String.format(Locale.ENGLISH, "%.1f %%", total / 100.0));
        } else {
            double gb = 1024.0 * 1024.0 * 1024.0;
            // E.g. 8589934592 used of 17179869184 bytes gives "8.00/16.00 GB", and SYSTEM_TOOLTIP
            // "50.0 %".
            result.put("SYSTEM_USAGE", String.format(Locale.ENGLISH, "%.2f/%.2f GB", system[1] / gb, system[2] / gb));
            // A system total of 0 gives "0.0 %" for both percents instead of dividing by zero.
            result.put("SYSTEM_TOOLTIP", String.format(Locale.ENGLISH, "%.1f %%", system[2] == 0 ? 0.0 : system[1] * 100.0 / system[2]));
            // This is product memory as a share of system total. E.g. a total of 4294967296 bytes
            // of 17179869184 gives "25.0 %".
            result.put("TOOLTIP", String.format(Locale.ENGLISH, "%.1f %%", system[2] == 0 ? 0.0 : total * 100.0 / system[2]));
        }
        return result;
    }

    /**
     * One series per category: {name, color, CATEGORY_NAME, data: points}.
     */
    public static JSONArray fetchAttributeTrend(String attrName, long[] startAndEndTime) {
        JSONArray trend = new JSONArray();
        int color = 0;
        for (Counter counter : getCounters(attrName)) {
            JSONObject series = new JSONObject();
            series.put("name", counter.description);
            series.put("CATEGORY_NAME", counter.categoryName);
            // Colours follow counter order and wrap after eight, so the ninth series reuses the
            // first colour.
            series.put("color", COLORS[color++ % COLORS.length]);
            // The start and end times are handed to each implementation unchanged.
            series.put("data", counter.implementation.fetchTrend(counter.categoryAttributeId, counter.configCategoryId, startAndEndTime));
            trend.put(series);
        }
        return trend;
    }

    static List<Counter> getCounters(String attrName) {
        List<Counter> counters = new ArrayList<>();
        try {
            PerfCounterProductHandler handler = getProductHandler();
            // These are the CATEGORY_IMPLEMENTATION names of the same table, passed to the
            // reflection helper below. The set is empty if that read fails.
            HashSet<String> safeList = GenericHandlerUtil.getCategoriesImplList(CATEGORY_TABLE);
            DataObject categoryDO = CommonUtil.getPersistence().get(CATEGORY_TABLE, (Criteria) null);
            DataObject mappingDO = CommonUtil.getPersistence().get(CONFIG_CATEGORY_TABLE, (Criteria) null);
            // Only attribute rows of the asked name are loaded, so the per-mapping lookup below
            // finds this category's row for that attribute alone.
            DataObject attributeDO = CommonUtil.getPersistence().get(PerfCounterUtil.ATTRIBUTE_TABLE,
                    new Criteria(Column.getColumn(PerfCounterUtil.ATTRIBUTE_TABLE, "ATTRIBUTE_NAME"), attrName, QueryConstants.EQUAL));
            Iterator<?> mappings = mappingDO.getRows(CONFIG_CATEGORY_TABLE);
            while (mappings.hasNext()) {
                Row mapping = (Row) mappings.next();
                long configCategoryId = ((Number) mapping.get("CONFIG_CATEGORY_ID")).longValue();
                Object categoryId = mapping.get("CATEGORY_ID");
                Row category = categoryDO.getRow(CATEGORY_TABLE, new Criteria(Column.getColumn(CATEGORY_TABLE, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                Row attribute = attributeDO.getRow(PerfCounterUtil.ATTRIBUTE_TABLE,
                        new Criteria(Column.getColumn(PerfCounterUtil.ATTRIBUTE_TABLE, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                // A mapping whose category row or attribute row is missing, or which the handler
                // refuses, is skipped without logging.
                if (category == null || attribute == null || !handler.checkIfScheduleAllowed(configCategoryId)) {
                    continue;
                }
                String implementation = (String) category.get("CATEGORY_IMPLEMENTATION");
                // Failures inside this block are caught per mapping, so one bad class or row is
                // logged and the other mappings still load. A failure outside it, such as reading
                // the tables, returns the counters gathered so far.
                try {
                    Counter counter = new Counter();
                    counter.configCategoryId = configCategoryId;
                    counter.categoryAttributeId = ((Number) attribute.get("CATEGORY_ATTRIBUTE_ID")).longValue();
                    counter.categoryName = (String) category.get("CATEGORY_NAME");
                    counter.description = (String) category.get("CATEGORY_DESCRIPTION");
                    // A fresh implementation instance is made on every call of getCounters.
                    counter.implementation = (PerfCounterBase) new WhitelistedReflectionHandler().forName(implementation, safeList).newInstance();
                    counters.add(counter);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Performance counter category " + implementation + " not loaded", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Performance counter categories not read", e);
        }
        return counters;
    }
}
