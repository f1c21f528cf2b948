package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Settings and small helpers shared by the backup module: the build's product properties, the
 * SystemParams table, the integration mode and text formatting.
 */
public class GeneralUtil {

    public static final String ADMP_PRODUCT_NAME = "CalvoDex ADManager Plus";

    /**
     * A property of conf/product.conf (product.name, product.version, ...); an absent key gives
     * an empty text.
     */
    public static String getBuildProperty(String key) {
        String value = CommonUtil.getProductDetails().getProperty(key);
        return value == null ? "" : value;
    }

    public static String getProductName() {
        return getBuildProperty("product.name");
    }

    /**
     * The PARAM_VALUE of the SystemParams row with this name; null when there is none.
     */
    public static String getSystemParamsValue(String paramName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            if (!dataObject.isEmpty()) {
                Object value = dataObject.getFirstRow("SystemParams").get("PARAM_VALUE");
                return value == null ? null : value.toString();
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in GeneralUtil.getSystemParamsValue(" + paramName + "): " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Set at start by the integration service from the product name.
     */
    public static boolean isRMPIntegratedToOMP() {
        return Boolean.parseBoolean(System.getProperty("IS_RMP_INTEGRATED_TO_OMP"));
    }

    public static boolean isRMPIntegratedToADMP() {
        return ADMP_PRODUCT_NAME.equalsIgnoreCase(getProductName());
    }

    /**
     * A setting of the integration, kept in the product's parameters.
     */
    public static String getIntegrationParam(String paramName, String defaultValue) {
        return CommonUtil.getProductParamValue(paramName, defaultValue);
    }

    public static boolean displayDeprecatedTabs() {
        return Boolean.parseBoolean(getSystemParamsValue("DISPLAY_DEPRECATED_TABS"));
    }

    /**
     * The version recorded at installation, else the running build's version.
     */
    public static String firstInstalledVersion() {
        String version = getSystemParamsValue("FIRST_INSTALLED_VERSION");
        return version != null ? version : getBuildProperty("product.version");
    }

    public static boolean isGDPREnabled() {
        return Boolean.parseBoolean(getSystemParamsValue("IS_GDPR_ENABLED"));
    }

    /**
     * True when the request does not come from this machine.
     */
    public static boolean isRemoteRequest(HttpServletRequest request) {
        try {
            InetAddress address = InetAddress.getByName(request.getRemoteAddr());
            return !(address.isLoopbackAddress() || address.isAnyLocalAddress() || InetAddress.getLocalHost().equals(address));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The value of the key with '+' kept as a plus sign, ready for URLDecoder.decode.
     */
    public static String replaceChar(JSONObject params, String key) {
        return params.get(key).toString().replace("+", "%2B");
    }

    /**
     * URL-decodes, in place, the values of the listed keys that the object holds.
     */
    public static void decodeJsonValues(JSONObject params, List<String> keys) throws Exception {
        for (String key : keys) {
            if (params.has(key) && !params.isNull(key)) {
                params.put(key, URLDecoder.decode(replaceChar(params, key), "UTF-8"));
            }
        }
    }

    /**
     * The text with {0}, {1}... replaced by the values.
     */
    public static String getI18NValueWithParams(String text, String... values) {
        return MessageFormat.format(text.replace("'", "''"), (Object[]) values);
    }

    /**
     * A byte count as text, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(size) + " " + units[unit];
    }

    /**
     * A duration in milliseconds as text, e.g. 3723000 gives "1 hr 2 min 3 sec".
     */
    public static String formatTimeUnit(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(" hr ");
        }
        if (minutes > 0) {
            text.append(minutes).append(" min ");
        }
        if (seconds > 0 || text.length() == 0) {
            text.append(seconds > 0 ? seconds + " sec" : (millis % 1000) + " ms");
        }
        return text.toString().trim();
    }

    /**
     * Creates the directory when absent. Returns the resource key of the error, or null when the
     * directory exists afterwards.
     */
    public static String createDirectory(File directory) {
        if (directory.isDirectory()) {
            return null;
        }
        if (directory.exists()) {
            return "rmp.common.error.not_a_directory";
        }
        return directory.mkdirs() ? null : "rmp.common.error.unable_to_create_directory";
    }

    /**
     * True when a file can be written to and removed from the directory.
     */
    public static boolean checkPermissions(File directory) {
        try {
            File probe = File.createTempFile("rmp", ".tmp", directory);
            Files.delete(probe.toPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
