/*
 * Builds a localized resource-utilization table as JSON, with a fixed header of four columns and
 * one row each for CPU, RAM, the product disk, optionally the index disk, and the archive disk.
 * Every row object uses the column keys as its field names, so the columns and rows must stay in
 * step. CPU and RAM rows read live counters from PerfCounterFetch, and disk rows read ELADUUtil
 * usage data. Utilization percentages are reduced to whole numbers through stringToInt or divide,
 * then mapped to a status color by getStatusColor.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers.PerfCounterFetch;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUtilInfo implements ServerInfoInterface {

    private static final Logger LOGGER = Logger.getLogger(ResourceUtilInfo.class.getName());
    /**
     * Shared by every static method here for label lookups; each lookup passes an explicit locale.
     */
    public static ProductBundle bundle = ProductBundle.getInstance();

    @Override
    public JSONObject getInfo() {
        // Passes false, so the index disk row is included when called through the interface.
        return getInfo(ProductBundle.getInstance().getBundle().getLocale(), false);
    }

    /**
     * Builds the resource utilization table (columns and rows).
     *
     * @param locale locale used for the labels
     * @param isAdminServer when true, the index disk row is left out
     * @return the table as JSON
     */
    public static JSONObject getInfo(Locale locale, boolean isAdminServer) {
        JSONObject resourceInfo = new JSONObject();
        try {
            JSONArray columnArray = new JSONArray();
            JSONArray rowArray = new JSONArray();

            JSONObject title = new JSONObject();
            title.put("text", bundle.getString(locale, "Server.ResourceUtilization"));

            resourceInfo.put("TITLE", title);

            //Table header
            JSONObject col_title = new JSONObject();
            // These keys are the field names every row builder writes ("title", "available",
            // "sysUtil", "productUtil"). Renaming one here needs the same change in getCPUDetail,
            // getRAMDetail and getDiskDetail.
            col_title.put("key", "title");
            // The row-label column has an empty header.
            col_title.put("text", "");
            columnArray.put(col_title);

            JSONObject available = new JSONObject();
            available.put("key", "available");
            available.put("text", bundle.getString(locale, "Server.Available"));
            columnArray.put(available);

            JSONObject sys_util = new JSONObject();
            sys_util.put("key", "sysUtil");
            sys_util.put("text", bundle.getString(locale, "Server.SystemUtilization"));
            columnArray.put(sys_util);

            JSONObject prod_util = new JSONObject();
            prod_util.put("key", "productUtil");
            prod_util.put("text", bundle.getString(locale, "Server.ProductUtilization"));
            columnArray.put(prod_util);

            resourceInfo.put("columnArray", columnArray);

            //row : 1 for CPU utilization
            JSONObject cpu = getCPUDetail(locale);
            rowArray.put(cpu);
            //row : 2 for RAM utilization
            JSONObject ram = getRAMDetail(locale);
            rowArray.put(ram);
            //row : 3 for product disk utilization
            JSONObject product = getDiskDetail("PRODUCT", bundle.getString(locale, "Server.ProductDisk"));
            rowArray.put(product);

            //row : 4 for index disk utilization
            if (!isAdminServer) {
                JSONObject es = getDiskDetail("INDEX", bundle.getString(locale, "Server.ESDisk"));
                rowArray.put(es);
            }
            //row : 5 for archive disk utilization
            JSONObject archive = getDiskDetail("ARCHIVE", bundle.getString(locale, "Server.Archive"));
            rowArray.put(archive);

            resourceInfo.put("rowArray", rowArray);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return resourceInfo;

    }

    /**
     * fetch the RAM utilization
     *
     * @param locale locale used for the labels
     * @return the RAM row
     */
    public static JSONObject getRAMDetail(Locale locale) {
        JSONObject ram_detail = new JSONObject();
        JSONObject result = PerfCounterFetch.fetchCurrentAttribute("MEMORY_USAGE", true);
        // SYSTEM_USAGE is split on "/", and the parts are used as [first, second]. A value with no
        // "/" makes ram[1] throw ArrayIndexOutOfBoundsException.
        String str_ram_available = result.get("SYSTEM_USAGE").toString();
        String[] ram = str_ram_available.split("/");

        JSONObject ram_title = new JSONObject();
        ram_title.put("text", bundle.getString(locale, "Server.RAM"));
        // The status uses the integer part of SYSTEM_TOOLTIP, e.g. "85.3 %" becomes 85, which
        // gives "circle-yellow-sm".
        ram_title.put("status", getStatusColor(stringToInt(result.get("SYSTEM_TOOLTIP").toString())));

        ram_detail.put("title", ram_title);

        JSONObject ram_available = new JSONObject();
        ram_available.put("text", ram[1]);
        ram_detail.put("available", ram_available);

        JSONObject ram_sys_util = new JSONObject();
        // The tooltip text is kept as is, and the first "/" part is appended with " GB". For
        // example, tooltip "85.3 %" and SYSTEM_USAGE "6.2/16" give "85.3 %(6.2 GB)".
        ram_sys_util.put("text", result.get("SYSTEM_TOOLTIP").toString() + "(" + ram[0] + " GB)");
        ram_detail.put("sysUtil", ram_sys_util);

        JSONObject ram_prod_util = new JSONObject();
        // The product percentage is truncated, not rounded: "12.7 %" shows as "12%(...)".
        long prod_per = stringToInt(result.get("TOOLTIP").toString());
        ram_prod_util.put("text", prod_per + "%(" + result.get("TOTAL_USAGE").toString() + ")");
        ram_detail.put("productUtil", ram_prod_util);

        return ram_detail;
    }

    /**
     * fetch the CPU utilization
     *
     * @param locale locale used for the labels
     * @return the CPU row
     */
    public static JSONObject getCPUDetail(Locale locale) {
        JSONObject cpu_detail = new JSONObject();
        JSONObject result = PerfCounterFetch.fetchCurrentAttribute("CPU_USAGE", true);

        JSONObject cpu_title = new JSONObject();
        cpu_title.put("text", bundle.getString(locale, "Server.CPU"));
        // Unlike the RAM row, the CPU status comes from SYSTEM_USAGE, which must parse through
        // stringToInt.
        cpu_title.put("status", getStatusColor(stringToInt(result.get("SYSTEM_USAGE").toString())));

        cpu_detail.put("title", cpu_title);

        JSONObject cpu_available = new JSONObject();
        // Counts processors visible to this JVM, not a value from the counter result.
        cpu_available.put("text", Runtime.getRuntime().availableProcessors() + " " + bundle.getString(locale, "Server.Processors"));
        cpu_detail.put("available", cpu_available);

        JSONObject cpu_sys_util = new JSONObject();
        // The raw counter values are stored without string conversion, unlike the RAM row.
        cpu_sys_util.put("text", result.get("SYSTEM_USAGE"));
        cpu_detail.put("sysUtil", cpu_sys_util);

        JSONObject cpu_prod_util = new JSONObject();
        cpu_prod_util.put("text", result.get("TOTAL_USAGE"));
        cpu_detail.put("productUtil", cpu_prod_util);
        return cpu_detail;
    }

    /**
     * fetch the disk utilization
     *
     * @param type disk category (PRODUCT, INDEX or ARCHIVE)
     * @param titleName label shown for the row
     * @return the disk row
     */
    public static JSONObject getDiskDetail(String type, String titleName) {
        JSONObject row = new JSONObject();
        // Called once per disk row, so a full getInfo fetches the usage data three or four times.
        JSONObject result = ELADUUtil.fetchDUMethodInvoker(false);
        // Only the first entry of CATEGORY_PARTITION is read. An empty array or non-numeric text
        // throws.
        long per_prod = Long.parseLong(result.getJSONObject(type).getJSONArray("CATEGORY_PARTITION")
                .getJSONObject(0).getJSONObject("ATTR_INFO").get("LOCATION_SPACE").toString());
        long per_sys = Long.parseLong(result.getJSONObject(type).getJSONArray("CATEGORY_PARTITION")
                .getJSONObject(0).getJSONObject("ATTR_INFO").get("OTHER_USED_SPACE").toString());
        long total_space = Long.parseLong(result.getJSONObject(type).getJSONArray("CATEGORY_PARTITION")
                .getJSONObject(0).getJSONObject("ATTR_INFO").get("TOTAL_SPACE").toString());
        // Multiplying before dividing keeps whole-percent precision. For example, 450 used of 1000
        // total gives 45000 / 1000 = 45. A zero total gives 0 through divide.
        per_sys = divide(per_sys * 100, total_space);
        per_prod = divide(per_prod * 100, total_space);
        JSONObject title = new JSONObject();
        title.put("text", titleName);
        // The color reflects only the OTHER_USED_SPACE share, not the product's own share.
        title.put("status", getStatusColor(per_sys));
        row.put("title", title);
        JSONObject available = new JSONObject();
        available.put("text", GenericHandlerUtil.convertSizeForDisplay(result.getJSONObject(type).getJSONArray("CATEGORY_PARTITION").getJSONObject(0).getJSONObject("ATTR_INFO").get("TOTAL_SPACE").toString(), "0.0"));
        row.put("available", available);
        JSONObject sys_util = new JSONObject();
        sys_util.put("text", per_sys + "%(" + GenericHandlerUtil.convertSizeForDisplay(result.getJSONObject(type).getJSONArray("CATEGORY_PARTITION").getJSONObject(0).getJSONObject("ATTR_INFO").get("OTHER_USED_SPACE").toString(), "0.0") + ")");
        row.put("sysUtil", sys_util);
        JSONObject prod_util = new JSONObject();
        prod_util.put("text", per_prod + "%(" + GenericHandlerUtil.convertSizeForDisplay(result.getJSONObject(type).getJSONArray("CATEGORY_PARTITION").getJSONObject(0).getJSONObject("ATTR_INFO").get("LOCATION_SPACE").toString(), "0.0") + ")");
        row.put("productUtil", prod_util);
        return row;
    }

    /**
     * convert a byte count to a readable size (B, KB, MB, GB, TB or PB)
     *
     * @param number size in bytes
     * @return the formatted size
     */
    public static String byteToGB(double number) {
        String unit = "";
        if (number == 0) {
            unit = "0 B";
        }
        // For 0 this branch overwrites the line above, giving "0.0 B". Negative values also land
        // here.
        if (number < 1024) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            unit = String.format("%.1f", number) + " B";
        } else if (((number) / 1024) < 1024) {
            unit = String.format("%.1f", ((number) / 1024)) + " KB";
        } else if (((number) / (1024 * 1024)) < 1024) {
            unit = String.format("%.1f", ((number) / (1024 * 1024))) + " MB";
        } else if (((number) / (1024 * 1024 * 1024)) < 1024) {
            unit = String.format("%.1f", ((number) / (1024 * 1024 * 1024))) + " GB";
        } else if (((number) / (1024L * 1024 * 1024 * 1024)) < 1024) {
            unit = String.format("%.1f", ((number) / (1024L * 1024 * 1024 * 1024))) + " TB";
        } else if (((number) / (1024L * 1024 * 1024 * 1024 * 1024)) < 1024) {
            unit = String.format("%.1f", ((number) / (1024L * 1024 * 1024 * 1024 * 1024))) + " PB";
        }
        return unit;
    }

    /**
     * get the status color based on the utilization percent
     *
     * @param sys_util utilization percent
     * @return color name
     */
    public static String getStatusColor(long sys_util) {
        String color = "";
        // Thresholds are below 80 for green, 80 to 89 for yellow, and 90 or more for red. For
        // example, 85 gives "circle-yellow-sm".
        if (sys_util < 80) {
            color = "dot-green";
        } else if (sys_util < 90) {
            color = "circle-yellow-sm";
        } else {
            color = "dot-red";
        }
        return color;
    }

    /**
     * convert the leading integer part of a percent string to a number
     *
     * @param str percent string such as "12.5 %"
     * @return the integer part
     */
    public static long stringToInt(String str) {

        // Splits on '.', space or '%' and keeps the first piece: "12.5 %" gives ["12", "5"], so
        // the result is 12. A string starting with one of these characters gives an empty first
        // piece, and parseInt then throws NumberFormatException.
        String[] str_array = str.split("[\\. %]");
        str = str_array[0];
        // Values outside the int range throw even though the return type is long.
        int num = Integer.parseInt(str);
        return num;
    }

    /**
     * Integer division that returns 0 when the denominator is 0.
     */
    public static long divide(long num, long den) {
        if (den == 0) {
            return 0;
        } else {
            // Truncates toward zero. A zero denominator returns 0 instead of throwing
            // ArithmeticException.
            return num / den;
        }
    }

    @Override
    public Integer isIssueExists() {
        // No issue count is computed for this utility.
        return null;
    }
}
