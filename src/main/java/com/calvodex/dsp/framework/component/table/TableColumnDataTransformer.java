/*
 * Turns raw table cell values into display values along two paths. Export methods take a column
 * name and a string value and return a typed or text value. Ember-prefixed methods take a column
 * heading map, the row map and an output cell map, and write display keys into the output map. A
 * static block reads the DspTableColumnTransformer rows once at class load and records, for each
 * lower-cased data type, the reflective Method for both paths, so callers can pick a transformer
 * by data type through getColumnTransformerMap. The ember methods read the prepared cell value
 * either from the output map's column_value key or from the row, through the key the heading
 * stores under column_value; several of them call one another and then override a flag, and each
 * returns true when it returns normally.
 */
package com.calvodex.dsp.framework.component.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.dsp.framework.component.archive.RestoreArchivedEventTable;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.PermissionConstants;
import com.calvodex.dsp.framework.constants.StatusSeverityStage;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All public transformers are static and found by reflection, so their parameter lists matter:
 * export methods must take (String, String) and ember methods (HashMap, HashMap, HashMap), or the
 * static block's getMethod lookup fails for that row.
 */
public class TableColumnDataTransformer {

    /**
     * Keyed by the DATA_TYPE column in lower case; each value holds the DATA_TYPE as read plus the
     * two resolved Method objects under the keys EXPORT_METHOD_NAME and EMBER_METHOD_NAME,
     * although those keys name columns that hold method names. Two rows whose data types differ
     * only in case share one key, and the later row wins.
     */
    private static final HashMap<String, HashMap<String, Object>> DATA_TYPE_METHOD_MAPPAING = new HashMap<>();

    private static Logger logger = Logger.getLogger(TableColumnDataTransformer.class.getName());

    static {

        logger.info("Event Variable initialising started");

        try {
            // A null Criteria fetches every row of the table; this runs once, when the class is
            // first loaded, so rows added to the table later are not picked up by this map.
            DataObject dObj = CommonUtil.getPersistence().get("DspTableColumnTransformer", (Criteria) null);
            Iterator<Row> iterator = dObj.getRows("DspTableColumnTransformer");

            while (iterator.hasNext()) {
                Row row = iterator.next();
                HashMap<String, Object> mappingInfo = new HashMap<>();
                // getMethod finds only public methods, so a transformer named in the table must be
                // public in the class named by TRANSFORMER_CLASS.
                Class<?> caller = Class.forName((String) row.get("TRANSFORMER_CLASS"));
                Class<?>[] argTypes = new Class[]{};

                // The ember lookup needs exactly three HashMap parameters and the export lookup
                // exactly two String parameters; a method declared with other parameter types,
                // such as Map, would not be found.
                argTypes = new Class[]{HashMap.class, HashMap.class, HashMap.class};
                Method emberColumnTranformer = caller.getMethod((String) row.get("EMBER_METHOD_NAME"), argTypes);

                argTypes = new Class[]{String.class, String.class};
                Method exportColumnTranformer = caller.getMethod((String) row.get("EXPORT_METHOD_NAME"), argTypes);

                mappingInfo.put("DATA_TYPE", row.get("DATA_TYPE"));
                mappingInfo.put("EXPORT_METHOD_NAME", exportColumnTranformer);
                mappingInfo.put("EMBER_METHOD_NAME", emberColumnTranformer);
                // A failure on any row, such as an unknown class, a missing method or a null
                // DATA_TYPE, throws out of the loop into the catch below, so later rows are
                // skipped while rows already stored stay in the map.
                DATA_TYPE_METHOD_MAPPAING.put(((String) row.get("DATA_TYPE")).toLowerCase(), mappingInfo);
            }
            logger.fine("Column data transformer initialised" + DATA_TYPE_METHOD_MAPPAING);
        } catch (Exception ex) {
            // The error is only logged, so class loading still succeeds and callers see a partly
            // filled or empty map instead of an exception.
            logger.log(Level.SEVERE, "Error initialising Column data transformer", ex);
        }
    }

    /**
     * Returns the map the static block filled, not a copy, so any change a caller makes to it is
     * seen by every later caller.
     */
    public static HashMap<String, HashMap<String, Object>> getColumnTransformerMap() {
        return DATA_TYPE_METHOD_MAPPAING;
    }

    public static JSONObject exportPermissionsJson(String columnName, String value) {
        try {
            // Null, the empty string and the literal text "null" all mean no permissions and give
            // null; any other text is parsed as a JSON object.
            if (value == null || value.equals("") || value.equals("null")) {
                return null;
            }

            // Text that is not a JSON object, such as a JSON array, makes the constructor throw
            // JSONException, which is logged below and yields null.
            JSONObject jobj = new JSONObject(value);

            return jobj;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception : " + e);
        } catch (NullPointerException e) {
            logger.log(Level.SEVERE, "Value is null for column " + columnName);
        }

        return null;
    }

    public static ZonedDateTime exportTime(String columnName, String value) {
        try {
            // Gives null for null or zero input; non-numeric text already fails inside this first
            // parseLong and lands in the NumberFormatException handler, which also yields null.
            if (value == null || Long.parseLong(value) == 0) {
                return null;
            }

            long timeInMillis = Long.parseLong(value);
            // Values with fewer than 13 characters are taken as seconds and scaled to
            // milliseconds: "1700000000" has 10 characters and becomes 1700000000000, while a
            // 13-digit value is used as milliseconds unchanged.
            if (value.length() < 13) {
                timeInMillis = timeInMillis * 1000;
            }

            // The instant is placed in the zone from TimeUtil.getTimeZone, so the same value
            // exports as different wall-clock times under different configured zones.
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), TimeUtil.getTimeZone().toZoneId());
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Exception From exportTime : " + e);
        }
        return null;
    }

    public static LocalDateTime exportFileTime(String columnName, String value) {
        try {

            // Same null, zero and non-numeric handling as exportTime, but the value goes through
            // TimeUtil.getUnixTimeFromFileTime, whose result is treated as seconds and multiplied
            // by 1000; the result is a LocalDateTime with no zone attached.
            if (value == null || Long.parseLong(value.toString()) == 0) {
                return null;
            }

            Long fileTimeInMillis = Long.parseLong(value.toString());
            long unixTimeStamp = TimeUtil.getUnixTimeFromFileTime(fileTimeInMillis) * 1000;
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(unixTimeStamp), TimeUtil.getTimeZone().toZoneId());
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Error in exportFileTime", e);
        }
        return null;
    }

    public static String exportI18nString(String columnName, String value) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        // A non-null value is used as the resource key itself; null exports as "-".
        if (value != null) {
            return rb.getString(value);
        }
        return "-";
    }

    public static String exportText(String columnName, String value) {
        return value;
    }

    /**
     * Returns the raw status code, whereas emberCrunchStatus maps the same code to a localized
     * label.
     */
    public static String exportCrunchStatus(String columnName, String value) {
        return value;
    }

    public static String exportFileSize(String columnName, String value) {
        // With matches, the whole value must fit one alternative: digits, a dot and digits
        // ("12.5"), or digits only ("42"); signs, exponents, "12." and ".5" all export as "-".
        if (value == null || !value.matches("^[0-9]+?(\\.)[0-9]+$|[0-9]+$")) {
            return "-";
        }

        // Any fraction is dropped by longValue, so "1536.9" becomes 1536 bytes and exports as
        // "1.50 KB".
        Double fileSizeDou = Double.parseDouble(value.toString());
        Long fileSize = fileSizeDou.longValue();

        try {
            return getFileSizeConvertedValue(fileSize);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : " + e);
        }

        return "-";
    }

    public static String exportAccessMask(String columnName, String value) {
        // The value must be a decimal integer; null or other text throws NumberFormatException to
        // the caller. The exported text is whatever AccessMask's toString gives for a file object
        // type.
        Integer accessRights = Integer.parseInt(value);
        AccessMask accessMask = new AccessMask(accessRights, AccessMask.ObjectType.File);
        return accessMask.toString();
    }

    public static String exportAceAppliesTo(String columnName, String value) {
        // As with exportAccessMask, non-numeric input throws instead of giving "-".
        Integer valueInt = Integer.parseInt(value.toString());
        return getAppliesTo(valueInt);
    }

    public static String exportAceType(String columnName, String value) {
        String returnString = null;
        AdapterI18NBase rb = I18NUtils.getInstance();
        Integer valueInt = Integer.parseInt(value);

        // Zero maps to the allow label and every other integer, including negatives, to the deny
        // label; non-numeric input throws before this check.
        if (valueInt == 0) {
            returnString = rb.getString("dsp.fileanalysis.allow");
        } else {
            returnString = rb.getString("dsp.fileanalysis.deny");
        }

        return returnString;
    }

    private static String getAppliesTo(Integer valueInt) {
        // Splits the packed flags: the low two bits are the inheritance flags and the next two are
        // the propagation flags, so 7 gives iF = 7 & 3 = 3 and pF = (7 >> 2) & 3 = 1; higher bits
        // are ignored.
        Integer iF = (valueInt & 0x3);
        Integer pF = ((valueInt >> 2) & 0x3);
        // Labels here come from ResourceBundleMgr's bundle, not from the I18NUtils adapter that
        // most other methods use.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String appliesTo = "-";

        // Combinations not listed under a matched propagation value keep the "-" default; any
        // propagation value other than the two compared here gives the not-inherited label,
        // whatever the inheritance bits are.
        if (pF == PermissionConstants.PropagationFlags.NONE) {
            if (iF == PermissionConstants.InheritanceFlags.NONE) {
                appliesTo = rb.getString("dsp.fileanalysis.this_folder_only");
            } else if (iF == PermissionConstants.InheritanceFlags.CONTAINER_INHERIT) {
                appliesTo = rb.getString("dsp.fileanalysis.this_folder_and_subfolders");
            } else if (iF == PermissionConstants.InheritanceFlags.OBJECT_INHERIT) {
                appliesTo = rb.getString("dsp.fileanalysis.this_folders_and_files");
            } else if (iF == (PermissionConstants.InheritanceFlags.CONTAINER_INHERIT | PermissionConstants.InheritanceFlags.OBJECT_INHERIT)) {
                appliesTo = rb.getString("dsp.fileanalysis.this_folder_subfolders_and_files");
            }
        } else if (pF == PermissionConstants.PropagationFlags.INHERIT_ONLY) {
            if (iF == PermissionConstants.InheritanceFlags.CONTAINER_INHERIT) {
                appliesTo = rb.getString("dsp.fileanalysis.subfolders_only");
            } else if (iF == PermissionConstants.InheritanceFlags.OBJECT_INHERIT) {
                appliesTo = rb.getString("dsp.fileanalysis.files_only");
            } else if (iF == (PermissionConstants.InheritanceFlags.CONTAINER_INHERIT | PermissionConstants.InheritanceFlags.OBJECT_INHERIT)) {
                appliesTo = rb.getString("dsp.fileanalysis.subfolders_and_files_only");
            }
        } else {
            appliesTo = rb.getString("dsp.fileanalysis.not_inherited");
        }

        return appliesTo;
    }

    /**
     * Marks the cell as HTML and localizes the heading's default_text (the key that
     * "DEFAULT_TEXT".toLowerCase() yields) as the display name; the row value is not used, and a
     * heading without default_text throws NullPointerException.
     */
    public static boolean emberDefaultTextHtml(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_html", Boolean.TRUE);
        emberColumnFormatValue.put("column_display_name", rb.getString(columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString()));

        return Boolean.TRUE;
    }

    /**
     * is_odjson is set before parsing, so it stays true even when parsing fails and column_value
     * falls back to "-". The raw value is read from the row through the key the heading stores
     * under column_value, not from the cell's column_value.
     */
    public static boolean emberOdUserPermission(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {
            emberColumnFormatValue.put("is_odjson", Boolean.TRUE);

            JSONObject jobj = new JSONObject(value.get(columnHeading.get("COLUMN_VALUE".toLowerCase())).toString());
            emberColumnFormatValue.put("column_value", jobj);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : " + e);
            emberColumnFormatValue.put("column_value", "-");
        }
        return Boolean.TRUE;
    }

    /**
     * Only converts a present column_value to its string form; null stays null and no default text
     * is applied, unlike emberInteger and emberString.
     */
    public static boolean emberText(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        if (emberColumnFormatValue.get("column_value") != null) {
            emberColumnFormatValue.put("column_value", emberColumnFormatValue.get("column_value").toString());
        }
        return Boolean.TRUE;
    }

    public static boolean emberTime(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        // column_value must already hold the raw timestamp. Null or zero shows the heading's
        // default_text as it is, not localized, and non-numeric text throws NumberFormatException
        // out of the method.
        if (emberColumnFormatValue.get("column_value") != null && Long.parseLong(emberColumnFormatValue.get("column_value").toString()) != 0) {
            Long timeInMillis = Long.parseLong(emberColumnFormatValue.get("column_value").toString());
            // Fewer than 13 characters means seconds, as in exportTime, so the value is scaled by
            // 1000 before TimeUtil.formatDate.
            if (emberColumnFormatValue.get("column_value").toString().length() < 13) {
                timeInMillis = Long.parseLong(emberColumnFormatValue.get("column_value").toString()) * 1000;
            }
            emberColumnFormatValue.put("column_value", TimeUtil.formatDate(timeInMillis));
        } else {
            emberColumnFormatValue.put("column_value", columnHeading.get("DEFAULT_TEXT".toLowerCase()));
        }

        return Boolean.TRUE;
    }

    /**
     * Works like emberTime, but the stored value goes through TimeUtil.getUnixTimeFromFileTime,
     * whose result is scaled from seconds to milliseconds; there is no digit-count check here.
     */
    public static boolean emberFileTime(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        if (emberColumnFormatValue.get("column_value") != null && Long.parseLong(emberColumnFormatValue.get("column_value").toString()) != 0) {
            Long fileTimeInMillis = Long.parseLong(emberColumnFormatValue.get("column_value").toString());
            emberColumnFormatValue.put("column_value", TimeUtil.formatDate(TimeUtil.getUnixTimeFromFileTime(fileTimeInMillis) * 1000));
        } else {
            emberColumnFormatValue.put("column_value", columnHeading.get("DEFAULT_TEXT".toLowerCase()));
        }

        return Boolean.TRUE;
    }

    /**
     * Sets flags only and leaves column_value untouched; emberSeverity below does the same with
     * its own flags.
     */
    public static boolean emberArrayList(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_array_list_type", Boolean.TRUE);
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        return Boolean.TRUE;
    }

    public static boolean emberSeverity(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);
        emberColumnFormatValue.put("severity", Boolean.TRUE);
        return Boolean.TRUE;
    }

    public static boolean emberInteger(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        // Both a null value and the string "null" fall back to the unlocalized default_text; any
        // other value, numeric or not, is kept as it is.
        if ((emberColumnFormatValue.get("column_value") == null) || (emberColumnFormatValue.get("column_value").toString().equals("null"))) {
            emberColumnFormatValue.put("column_value", columnHeading.get("DEFAULT_TEXT".toLowerCase()));
        }

        return Boolean.TRUE;
    }

    /**
     * is_data is set false and is_severity_with_status true, and then at most one level flag is
     * added.
     */
    public static boolean emberSeverityWithStatus(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        // maintaining linear execution .. we don't return anywhere
        emberColumnFormatValue.put("is_data", Boolean.FALSE);
        emberColumnFormatValue.put("is_severity_with_status", Boolean.TRUE);

        // A null row or a row without SEVERITY is shown as critical. Otherwise SEVERITY is
        // compared in turn with the CRITICAL, ATTENTION, NORMAL and NO_COLOR values, and a value
        // that matches none of them sets no level flag.
        if (value == null || !(value.containsKey("SEVERITY")) || value.get("SEVERITY") == StatusSeverityStage.CRITICAL.getValue()) {
            emberColumnFormatValue.put("is_critical", Boolean.TRUE);
        } else if (value.get("SEVERITY") == StatusSeverityStage.ATTENTION.getValue()) {
            emberColumnFormatValue.put("is_attention", Boolean.TRUE);
        } else if (value.get("SEVERITY") == StatusSeverityStage.NORMAL.getValue()) {
            emberColumnFormatValue.put("is_normal", Boolean.TRUE);
        } else if (value.get("SEVERITY") == StatusSeverityStage.NO_COLOR.getValue()) {
            emberColumnFormatValue.put("is_no_color", Boolean.TRUE);
        }

        return Boolean.TRUE;
    }

    public static boolean emberCrunchStatus(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_crunch_status", Boolean.TRUE);

        AdventNetResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        // status starts as the heading's raw default_text, which is what shows when column_value
        // is null. A present value is parsed as a long and matched against the CrunchStatus
        // constants; each match sets one is_ flag and a localized label.
        String status = columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString();

        if (emberColumnFormatValue.get("column_value") != null) {
            Long statusValue = Long.parseLong(emberColumnFormatValue.get("column_value").toString());
            if (statusValue.equals(CrunchConstants.CrunchStatus.SUCCESS)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.success");
                emberColumnFormatValue.put("is_success", Boolean.TRUE);

            } else if (statusValue.equals(CrunchConstants.CrunchStatus.ERROR_OCCURRED)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.error_occured");
                emberColumnFormatValue.put("is_error", Boolean.TRUE);

            } else if (statusValue.equals(CrunchConstants.CrunchStatus.RUNNING)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.running");
                emberColumnFormatValue.put("is_running", Boolean.TRUE);

            } else if (statusValue.equals(CrunchConstants.CrunchStatus.PAUSED)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.paused");
                emberColumnFormatValue.put("is_paused", Boolean.TRUE);

            } else if (statusValue.equals(CrunchConstants.CrunchStatus.CRUNCH_DEPENDENCY_FAILED)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.error_de_unavailable");
                emberColumnFormatValue.put("is_de_unavailable", Boolean.TRUE);

            } else if (statusValue.equals(CrunchConstants.CrunchStatus.WAITING)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.waiting");
                emberColumnFormatValue.put("is_waiting", Boolean.TRUE);

            } else if (statusValue.equals(CrunchConstants.CrunchStatus.SCHEDULED)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.scheduled");
                emberColumnFormatValue.put("is_scheduled", Boolean.TRUE);
            } else if (statusValue.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE)) {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.not_run");
                emberColumnFormatValue.put("is_not_run", Boolean.TRUE);
            } else {
                status = resourceBundle.getString("dsp.fileanalysis.crunchstatus.unknown_status");
            }
        }
        // column_value is always overwritten with text, so the numeric code is gone once this
        // method returns.
        emberColumnFormatValue.put("column_value", status);
        return Boolean.TRUE;
    }

    /**
     * Uses the same number pattern as exportFileSize, but a non-matching value shows default_text
     * instead of "-". getFileSizeConvertedValue declares Exception, hence the throws clause.
     */
    public static boolean emberFileSize(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        if ((emberColumnFormatValue.get("column_value") == null) || (!emberColumnFormatValue.get("column_value").toString().matches("^[0-9]+?(\\.)[0-9]+$|[0-9]+$"))) {
            emberColumnFormatValue.put("column_value", columnHeading.get("DEFAULT_TEXT".toLowerCase()));
        } else {
            Double fileSizeDou = Double.parseDouble(emberColumnFormatValue.get("column_value").toString());
            Long fileSize = fileSizeDou.longValue();

            emberColumnFormatValue.put("column_value", getFileSizeConvertedValue(fileSize));
        }

        return Boolean.TRUE;
    }

    public static boolean emberI18nString(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase RB = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        // For columns whose name contains usb_status, block_value must be present in the cell map:
        // a value containing "only" sets block_action to 2 and anything else sets it to 1. A
        // missing column_name or block_value throws NullPointerException.
        if (emberColumnFormatValue.get("column_name").toString().contains("usb_status")) {
            String blockColumnValue = emberColumnFormatValue.get("block_value").toString();
            if (blockColumnValue.contains("only")) {
                emberColumnFormatValue.put("block_action", 2);
            } else {
                emberColumnFormatValue.put("block_action", 1);
            }
        }
        // The value itself is used as the resource key; null or the text "null" localizes the
        // heading's default_text instead.
        if ((emberColumnFormatValue.get("column_value") == null) || (emberColumnFormatValue.get("column_value").toString().equals("null"))) {
            emberColumnFormatValue.put("column_value", RB.getString(columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString()));
        } else {
            emberColumnFormatValue.put("column_value", RB.getString(emberColumnFormatValue.get("column_value").toString()));
        }

        return Boolean.TRUE;
    }

    /**
     * Same as emberOdUserPermission, except that it sets the is_json flag and does not log parse
     * failures.
     */
    public static boolean emberPermissionsJson(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {
            emberColumnFormatValue.put("is_json", Boolean.TRUE);

            JSONObject jobj = new JSONObject(value.get(columnHeading.get("COLUMN_VALUE".toLowerCase())).toString());

            emberColumnFormatValue.put("column_value", jobj);

        } catch (Exception e) {
            emberColumnFormatValue.put("column_value", "-");
        }

        return Boolean.TRUE;
    }

    public static boolean emberString(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_data", Boolean.TRUE);
        // Only null or "null" is replaced, with the localized default_text; a present value is
        // left as it is and not localized.
        if ((emberColumnFormatValue.get("column_value") == null) || (emberColumnFormatValue.get("column_value").toString().equals("null"))) {
            emberColumnFormatValue.put("column_value", rb.getString(columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString()));
        }

        return Boolean.TRUE;
    }

    public static boolean emberServerNameWithIcon(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_data", Boolean.TRUE);
        if ((emberColumnFormatValue.get("column_value") == null) || (emberColumnFormatValue.get("column_value").toString().equals("null"))) {
            emberColumnFormatValue.put("column_value", rb.getString(columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString()));
        }
        // IS_DELETED is copied from the row as it is, so it is null when the row lacks it.
        emberColumnFormatValue.put("isServerDeleted", (value).get("IS_DELETED"));

        return Boolean.TRUE;
    }

    public static boolean emberPercentage(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        // Scans every row key. A key containing _SIZE supplies the part and one containing
        // USED_SPACE supplies the whole; if several keys match, the last one in the HashMap's
        // unspecified iteration order wins.
        Set<String> keys = value.keySet();
        Long size = 0L;
        Long total = 0L;
        boolean processed = false;

        for (String key : keys) {

            if (key.contains("_SIZE")) {
                size = Long.parseLong(value.get(key).toString());
                processed = true;
            }

            if (key.contains("USED_SPACE")) {
                total = Long.parseLong(value.get(key).toString());
            }
        }

        // The percentage is integer division, computed only when total is positive and not below
        // size: size 250 and total 1000 give 25000 / 1000 = 25, and 333 of 1000 gives 33. In every
        // other case the result is 0.
        Long percent = 0L;
        if (total > 0 && total >= size) {
            percent = (size * 100) / total;
        }

        // processed tracks only the _SIZE key, so a row with a size but no USED_SPACE shows "0%",
        // while a row with no size key falls back to the raw row value with a percent sign.
        if (processed) {
            emberColumnFormatValue.put("column_value", percent.toString() + "%");
        } else {

            emberColumnFormatValue.put("column_value", value.get(columnHeading.get("COLUMN_VALUE".toLowerCase())).toString() + "%");
        }

        return Boolean.TRUE;
    }

    public static boolean emberServerName(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        try {
            String tableName = (String) value.get(columnHeading.get("COLUMN_VALUE".toLowerCase()));
            // The row value is split on underscores and the second token is the server id, so
            // "Table_42" queries server 42. A value without an underscore skips the query and
            // leaves column_value null, and a null value is caught below as "-".
            String[] tokenizedName = tableName.split("_");
            String serverName = null;

            if (tokenizedName.length > 1) {
                String serverID = tokenizedName[1];

                Table base = new Table("DspServers");
                SelectQuery sQuery = new SelectQueryImpl(base);

                // DspServers is joined to DspComputerGeneralDetails on OBJECT_GUID, so the general
                // details' COMMON_NAME is available in the same result set.
                Join serverNameJoin = new Join("DspServers", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                Criteria serverIDCriteria = new Criteria(Column.getColumn("DspServers", "SERVER_ID"), serverID, 0);

                sQuery.addJoin(serverNameJoin);
                sQuery.addSelectColumn(Column.getColumn(null, "*"));
                sQuery.setCriteria(serverIDCriteria);
                RelationalAPI relapi = RelationalAPI.getInstance();
                // try-with-resources closes the connection even when the query fails. A query
                // error is only logged here, and the name keeps whatever was last read, or null if
                // no row was read.
                try (Connection conn = relapi.getConnection()) {
                    DataSet dataSet = relapi.executeQuery(sQuery, conn);
                    // If several rows match, the last row read decides the name.
                    while (dataSet.next()) {
                        if (dataSet.getValue("COMMON_NAME") != null) {
                            serverName = dataSet.getValue("COMMON_NAME").toString();
                        } else {
                            String sname = dataSet.getValue("OBJECT_GUID").toString();
                            // Without a COMMON_NAME the OBJECT_GUID is shown, with a leading
                            // "Cluster" dropped by cutting its seven characters.
                            if (sname.startsWith("Cluster")) {
                                serverName = sname.substring(7);
                            } else {
                                serverName = sname;
                            }
                        }
                    }
                    dataSet.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception : " + e);
                }
            }

            // is_data is set only here, after the lookup, so the outer failure path stores "-"
            // without it.
            emberColumnFormatValue.put("is_data", Boolean.TRUE);
            emberColumnFormatValue.put("column_value", serverName);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : " + e);
            emberColumnFormatValue.put("column_value", "-");
        }

        return Boolean.TRUE;
    }

    public static boolean emberStringDefaultTextHtml(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_data_html", Boolean.TRUE);
        // column_value_param is taken from the row through the heading's selectcolumn key, not
        // column_value, and the display name is the localized default_text.
        emberColumnFormatValue.put("column_value_param", (value).get(columnHeading.get("selectcolumn")));
        emberColumnFormatValue.put("column_display_name", rb.getString(columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString()));

        return Boolean.TRUE;
    }

    public static boolean emberProgressBar(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {

        AdapterI18NBase rb = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_progress_bar", Boolean.TRUE);

        // column_value_param carries the formatted size, using the same number pattern as
        // emberFileSize, or else the raw default_text.
        if ((emberColumnFormatValue.get("column_value") == null) || (!emberColumnFormatValue.get("column_value").toString().matches("^[0-9]+?(\\.)[0-9]+$|[0-9]+$"))) {
            emberColumnFormatValue.put("column_value_param", columnHeading.get("DEFAULT_TEXT".toLowerCase()));
        } else {
            Double fileSizeDou = Double.parseDouble(emberColumnFormatValue.get("column_value").toString());
            Long fileSize = fileSizeDou.longValue();
            emberColumnFormatValue.put("column_value_param", getFileSizeConvertedValue(fileSize));
        }

        // PERCENTAGE must be present in the row, or this throws. The bar shows the remainder, so
        // PERCENTAGE 30 gives 70, which is below 75 and takes the orange class.
        Long percentValue = 100 - Long.parseLong(value.get("PERCENTAGE").toString());

        // Under 50 is green, 50 to 74 is orange and 75 to 100 is red; a remainder above 100, which
        // comes from a negative PERCENTAGE, sets no colour.
        if (percentValue < 50) {
            emberColumnFormatValue.put("column_colour", "progress progress-green");
        } else if (percentValue < 75) {
            emberColumnFormatValue.put("column_colour", "progress progress-orange");
        } else if (percentValue <= 100) {
            emberColumnFormatValue.put("column_colour", "progress progress-red");
        }

        // column_value ends up as a width style fragment such as "width:70%", not as data.
        emberColumnFormatValue.put("column_value", "width:" + percentValue.toString() + "%");
        emberColumnFormatValue.put("column_display_name", rb.getString(columnHeading.get("DEFAULT_TEXT".toLowerCase()).toString()));

        return Boolean.TRUE;
    }

    public static boolean emberBoolean(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.FALSE);
        emberColumnFormatValue.put("is_boolean", Boolean.TRUE);
        emberColumnFormatValue.put("is_success", Boolean.FALSE);

        // column_value must already be a Boolean; null or any other type throws. is_success starts
        // false and turns true only for a true value.
        if (((Boolean) emberColumnFormatValue.get("column_value")).booleanValue()) {
            emberColumnFormatValue.put("is_success", Boolean.TRUE);
        }

        return Boolean.TRUE;
    }

    public static boolean emberHyperlink(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();

        emberColumnFormatValue.put("is_html", Boolean.TRUE);

        // The column name is checked by substring in a fixed order and the first match wins, so a
        // name containing both "health" and "crunch_status" takes the health branch. The "AGENT"
        // and "agent" checks are separate because contains is case-sensitive.
        if (emberColumnFormatValue.get("column_name").toString().contains("configure_email")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.common.configure_email"));

            emberColumnFormatValue.put("email_div", Boolean.TRUE);
            emberColumnFormatValue.put("link_value", "configure_email");

        } else if (emberColumnFormatValue.get("column_name").toString().contains("AGENT")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.config.manage_agent"));
            emberColumnFormatValue.put("link_value", "Agent");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("execution")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.config.view_history"));
            emberColumnFormatValue.put("link_value", "Execution");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("fap.domain.technician_report")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.auditng.view_log"));
            emberColumnFormatValue.put("link_value", "log");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("fap.reports.configured_devices")) {
            // For configured devices, the current column_value becomes the link text and
            // column_value is replaced by the row's selectcolumn value.
            emberColumnFormatValue.put("column_display_name", emberColumnFormatValue.get("column_value"));
            emberColumnFormatValue.put("column_value", value.get(columnHeading.get("selectcolumn")));
            emberColumnFormatValue.put("link_value", "Configured Devices");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("agent")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.config.manage_agent"));
            emberColumnFormatValue.put("link_value", "Agent");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("health")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.common.text.manage_div_link.manage"));
            emberColumnFormatValue.put("link_value", "Manage");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("crunch_status")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("dsp.fileanalysis.view_crunch_status"));
            emberColumnFormatValue.put("link_value", "crunch status");
        } else if ((emberColumnFormatValue.get("column_name").toString().contains("response_action"))) {
            // A response_action value containing neither "true" nor "false" leaves no display
            // name, only the is_html flag.
            if (emberColumnFormatValue.get("column_value").toString().contains("true")) {
                emberColumnFormatValue.put("column_display_name", rb.getString("dsp.endpoint.response.un_block"));
                emberColumnFormatValue.put("link_value", "Response");
                emberColumnFormatValue.put("usb_response_action", "true");
            } else if (emberColumnFormatValue.get("column_value").toString().contains("false")) {
                emberColumnFormatValue.put("column_display_name", rb.getString("dsp.endpoint.response.un_blocked"));
                emberColumnFormatValue.put("is_link_dynamic", "true");
            }

        } else if (emberColumnFormatValue.get("column_name").toString().contains("fap.scan.run_scan")) {
            // STATUS must be a Long in the row. 4L shows the resume label and any other value
            // shows the run-now label; neither branch sets a link_value.
            if (((Long) value.get("STATUS")).equals(4L)) {
                emberColumnFormatValue.put("column_display_name", rb.getString("fap.scan.resume"));
            } else {
                emberColumnFormatValue.put("column_display_name", rb.getString("fap.scan.run_now"));
            }
        } else if (emberColumnFormatValue.get("column_name").toString().contains("fap.common.text.action")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.config.manage_agent.test_now"));
            emberColumnFormatValue.put("link_value", "testNow");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("attachment_no")) {
            emberColumnFormatValue.put("column_display_name", emberColumnFormatValue.get("column_value").toString());
            emberColumnFormatValue.put("link_value", "Attachment");
        } else if (emberColumnFormatValue.get("column_name").toString().contains("fap.common.access_reports")) {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.common.access_reports"));
            emberColumnFormatValue.put("link_value", "Reports");
        } else {
            emberColumnFormatValue.put("column_display_name", rb.getString("fap.common.view_reports"));
            emberColumnFormatValue.put("link_value", "Reports");
        }

        return Boolean.TRUE;
    }

    public static boolean emberRunningStatus(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {
            AdapterI18NBase rb = I18NUtils.getInstance();
            // STATUS and IS_REGENERATE_DATA are read from the row. A missing STATUS, or a missing
            // IS_REGENERATE_DATA on the exception path, throws NullPointerException, which the
            // catch turns into "-".
            String status = (String) value.get("STATUS");
            Boolean isRegeneratedData = (Boolean) value.get("IS_REGENERATE_DATA");

            if (!status.contains("Exception")) {
                // A row still marked loading while the restore task is not alive is relabelled
                // unloaded. That status is passed to
                // RestoreArchivedEventTable.updateDumpEventTableLogMessage with the row's
                // FILE_NAME, so rendering this cell also calls into the restore code.
                if (status.equals("fap.RestoreArchivedEventTable.Loading")) {
                    if (!RestoreArchivedEventTable.isAlive) {
                        status = "fap.RestoreArchivedEventTable.Unloaded";
                        RestoreArchivedEventTable.updateDumpEventTableLogMessage(status, (String) value.get("FILE_NAME"));
                    }
                }
                emberColumnFormatValue.put("is_normal", Boolean.TRUE);
            } else {
                if (isRegeneratedData) {
                    // When data is being regenerated, an exception saying that a relation already
                    // exists is shown as a normal loaded state.
                    if (status.matches(".*relation.*already.*exist.*")) {
                        emberColumnFormatValue.put("is_normal", Boolean.TRUE);
                        emberColumnFormatValue.put("is_critical", Boolean.FALSE);
                        status = rb.getString("fap.RestoreArchivedEventTable.Loaded");
                    } else {
                        emberColumnFormatValue.put("is_critical", Boolean.TRUE);
                        // Otherwise the message is cut at the first "at"; if that part contains
                        // STACKTRACE, only the text after the first STACKTRACE is kept. The result
                        // is then prefixed with the localized loaded label.
                        String[] ExceptionData = status.split("at");
                        if (ExceptionData[0].contains("STACKTRACE")) {
                            String[] Exception = ExceptionData[0].split("STACKTRACE");
                            status = Exception[1];
                        } else {
                            status = ExceptionData[0];
                        }
                        status = rb.getString("fap.RestoreArchivedEventTable.Loaded") + " :: " + status;
                    }

                } else {
                    // Without regeneration, the exception text is prefixed with the localized
                    // unloaded label.
                    status = rb.getString("fap.RestoreArchivedEventTable.Unloaded") + " :: " + status;
                }
            }
            emberColumnFormatValue.put("is_severity_with_status", Boolean.TRUE);
            // The final status is looked up once more as a resource key before it is stored.
            emberColumnFormatValue.put("column_value", rb.getString(status));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception From emberRunningStatus : " + e);
            emberColumnFormatValue.put("column_value", "-");
        }

        return Boolean.TRUE;
    }

    public static boolean emberDEArchiveStatus(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {
            AdapterI18NBase rb = I18NUtils.getInstance();
            // ARCHIVE_STATE is upper-cased and resolved with Transformer.valueOf; a name with no
            // matching constant throws IllegalArgumentException and the cell shows "-". A row
            // without ARCHIVE_STATE leaves the cell unchanged.
            if (value.containsKey("ARCHIVE_STATE")) {
                String archiveState = ((String) value.get("ARCHIVE_STATE")).toUpperCase();
                Transformer transformer = Transformer.valueOf(archiveState);
                transformer.render(rb, columnHeading, value, emberColumnFormatValue);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception From emberEndpointArchiveStatus : ", e);
            emberColumnFormatValue.put("column_value", "-");
        }

        return Boolean.TRUE;
    }

    public static boolean emberPlainHTML(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        // column_value is set to "-" first, so it stays "-" unless the row has LEVEL and the
        // heading's display name equals the edit_folder4 key, ignoring case. LEVEL must be a Long,
        // and the plain number is kept under original_value.
        emberColumnFormatValue.put("column_value", "-");
        try {
            emberColumnFormatValue.put("is_plainHTML", true);
            if (value.containsKey("LEVEL")) {
                String columnDisName = (String) columnHeading.get("column_display_name");
                if (columnDisName.equalsIgnoreCase("dsp.endpoint.configuration.edit_folder4")) {
                    Integer level = ((Long) value.get("LEVEL")).intValue();
                    emberColumnFormatValue.put("column_value", getHTMLForLevel(level));
                    emberColumnFormatValue.put("original_value", level);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception From emberPlainHTML : ", e);
        }
        return Boolean.TRUE;
    }

    public static boolean emberFolderPath(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {
            // Rows without LOCATION leave the cell unchanged.
            if (value.containsKey("LOCATION")) {
                String LOCATION = (String) value.get("LOCATION");
                // The no-location marker turns the cell into an HTML link: is_data is removed and
                // link_value is set to NO_FOLDER_FILE.
                if (LOCATION.equalsIgnoreCase("dsp.framework.archive.no_location")) {
                    AdapterI18NBase rb = I18NUtils.getInstance();
                    emberColumnFormatValue.remove("is_data");
                    emberColumnFormatValue.put("is_html", Boolean.TRUE);
                    emberColumnFormatValue.put("column_display_name", rb.getString("dsp.framework.archive.no_location"));
                    emberColumnFormatValue.put("link_value", "NO_FOLDER_FILE");
                } else {
                    emberColumnFormatValue.put("is_location", Boolean.TRUE);
                    emberColumnFormatValue.put("column_value", getShortLocation(LOCATION));
                    // full_location pads each backslash with spaces, so "C:\a\b" becomes "C: \ a \
                    // b", while column_value gets the shortened form.
                    emberColumnFormatValue.put("full_location", LOCATION.replace("\\", " \\ "));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in emberFolderPath : " + e);
            emberColumnFormatValue.put("column_value", "-");
        }
        return Boolean.TRUE;
    }

    /**
     * Gathers action flags from optional row keys. is_enabled starts false, ENABLED_STATUS
     * overrides it, and IS_ENABLED, checked later, overrides both.
     */
    public static boolean emberAction(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_actions", Boolean.TRUE);
        emberColumnFormatValue.put("is_enabled", false);

        if (value.containsKey("ENABLED_STATUS")) {
            emberColumnFormatValue.put("is_enabled", value.get("ENABLED_STATUS"));
        }

        if (value.containsKey("FILE_SERVER_ID")) {
            emberColumnFormatValue.put("file_server_id", value.get("FILE_SERVER_ID"));
            emberColumnFormatValue.put("file_server_name", value.get("SERVER_NAME"));
        }

        if (value.containsKey("INSTALL_STATUS")) {
            emberColumnFormatValue.put("is_installed", value.get("INSTALL_STATUS"));
        }

        // An AGENT_STATUS containing "running" or "start" marks the agent running; null or any
        // other text marks it not running.
        if (value.containsKey("AGENT_STATUS")) {
            if (value.get("AGENT_STATUS") != null && (value.get("AGENT_STATUS").toString().contains("running") || value.get("AGENT_STATUS").toString().contains("start"))) {
                emberColumnFormatValue.put("is_running", Boolean.TRUE);
            } else {
                emberColumnFormatValue.put("is_running", Boolean.FALSE);
            }
        }

        if (value.containsKey("IS_ENABLED")) {
            emberColumnFormatValue.put("is_enabled", Boolean.valueOf((value).get("IS_ENABLED").toString()));
        }

        if (value.containsKey("IS_DEFAULT_DOMAIN")) {
            emberColumnFormatValue.put("is_default", Boolean.valueOf((value).get("IS_DEFAULT_DOMAIN").toString()));
        }

        emberColumnFormatValue.put("column_value", value.get(columnHeading.get("selectcolumn")));
        // ARCHIVE_STATE is compared ignoring case. DEFROST is loaded, FROZEN is not loaded, and
        // FROZEN__TO_DEFROST is not loaded and also disabled; other states set neither key.
        if (value.containsKey("ARCHIVE_STATE")) {
            String ARCHIVE_STATE = (String) value.get("ARCHIVE_STATE");
            if (ARCHIVE_STATE.equalsIgnoreCase("DEFROST")) {
                emberColumnFormatValue.put("loaded", true);
            } else if (ARCHIVE_STATE.equalsIgnoreCase("FROZEN")) {
                emberColumnFormatValue.put("loaded", false);
            } else if (ARCHIVE_STATE.equalsIgnoreCase("FROZEN__TO_DEFROST")) {
                emberColumnFormatValue.put("loaded", false);
                emberColumnFormatValue.put("disabled", true);
            }
        }
        // ENP_IS_DEFAULT must be a non-null Boolean when present, and only true adds hidden.
        if (value.containsKey("ENP_IS_DEFAULT")) {
            boolean isDefault = (Boolean) value.get("ENP_IS_DEFAULT");
            if (isDefault) {
                emberColumnFormatValue.put("hidden", true);
            }
        }

        return Boolean.TRUE;
    }

    public static boolean emberCheckBox(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        // Every checkbox starts unchecked; the row value is not consulted.
        emberColumnFormatValue.put("is_checkbox", Boolean.TRUE);
        emberColumnFormatValue.put("is_checked", Boolean.FALSE);

        return Boolean.TRUE;
    }

    public static boolean emberRadioButton(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_radiobutton", Boolean.TRUE);

        return Boolean.TRUE;
    }

    public static boolean emberNeedI18N(HashMap<String, Object> columnHeading, HashMap<String, Object> tableData, HashMap<String, Object> emberColumnFormatValue) {
        // The heading's column_value key names both the row field to read and the column passed to
        // FAPObjectCacheAPI.getNameFromId. A null row value is passed as null, and the raw value
        // is kept as column_original_value.
        Object value = tableData.get(columnHeading.get("COLUMN_VALUE".toLowerCase()));

        Object columnName = columnHeading.get("COLUMN_VALUE".toLowerCase());
        String displayName = FAPObjectCacheAPI.getInstance().getNameFromId(columnName.toString(), value != null ? value.toString() : null);

        emberColumnFormatValue.put("column_value", displayName);
        emberColumnFormatValue.put("column_original_value", value);
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        return Boolean.TRUE;
    }

    public static boolean emberStringValueLink(HashMap<String, Object> columnHeading, HashMap<String, Object> tableData, HashMap<String, Object> emberColumnFormatValue) {

        emberColumnFormatValue.put("is_data_link", Boolean.TRUE);
        // yColumn and yColumnValue are copied from the heading, not the row, so every row of the
        // column gets the same pair.
        emberColumnFormatValue.put("yColumn", columnHeading.get("yColumn"));
        emberColumnFormatValue.put("yColumnValue", columnHeading.get("yColumnValue"));

        return Boolean.TRUE;
    }

    public static boolean emberAccessEnabled(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        emberColumnFormatValue.put("is_access_enabled", Boolean.TRUE);
        return Boolean.TRUE;
    }

    public static boolean emberOrginName(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {
            // A null column_value throws before any key is set, so the method logs the error and
            // leaves the cell without is_orgin_name.
            String orgin = emberColumnFormatValue.get("column_value").toString();
            emberColumnFormatValue.put("is_orgin_name", Boolean.TRUE);
            emberColumnFormatValue.put("column_name_value", orgin);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : " + e);
        }

        return Boolean.TRUE;
    }

    public static boolean emberSourceType(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        try {
            String source = emberColumnFormatValue.get("column_value").toString();
            String sourceType = null;
            // Source codes are compared as strings. "1" and "5" get localized labels and "2" to
            // "4" get fixed English labels; any other code leaves column_name_value null while
            // still setting is_source_type. A null column_value is caught and logged without
            // setting either key.
            if (source.equals("1")) {
                sourceType = rb.getString("fap.risk_analysis.config.file_server");
            } else if (source.equals("2")) {
                sourceType = "OneDrive";
            } else if (source.equals("3")) {
                sourceType = "SharePoint Online";
            } else if (source.equals("4")) {
                sourceType = "Exchange Online";

            } else if (source.equals("5")) {
                sourceType = rb.getString("fap.risk_analysis.configuration.left_tree.Mssql");
            }

            emberColumnFormatValue.put("is_source_type", Boolean.TRUE);
            emberColumnFormatValue.put("column_name_value", sourceType);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : " + e);
        }

        return Boolean.TRUE;
    }

    /**
     * Only codes "1" and "5" are translated; every other code, "2" to "4" included, exports as the
     * raw code. A null source throws NullPointerException.
     */
    public static String exportSourceType(String columnName, String source) {
        AdapterI18NBase rb = I18NUtils.getInstance();

        if (source.equals("1")) {
            return rb.getString("fap.risk_analysis.config.file_server");
        } else if (source.equals("5")) {
            return rb.getString("fap.risk_analysis.configuration.left_tree.Mssql");
        }

        return source;
    }

    public static boolean emberStringAndLink(HashMap<String, Object> columnHeading, HashMap<String, Object> tableDataRow, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        emberColumnFormatValue.put("is_string_and_link", Boolean.TRUE);
        emberColumnFormatValue.put("is_link_available", Boolean.FALSE);

        String executionStatus = (String) tableDataRow.get("LAST_SCHEDULE_STATUS");
        emberColumnFormatValue.put("string_text", executionStatus);
        // The row's LAST_SCHEDULE_STATUS is compared with the localized under-process text, so the
        // link appears only when the stored status equals that text in the current locale.
        if (rb.getString("fap.risk_analysis.configuration.schedule.under_process").equals(executionStatus)) {
            emberColumnFormatValue.put("is_link_available", Boolean.TRUE);
            // The more-info text is wrapped in square brackets, and the row's
            // EXECUTION_SCHEDULE_ID is copied into the cell with it.
            emberColumnFormatValue.put("link_text", "[" + rb.getString("fap.risk_analysis.configuration.schedule.more_info") + "]");
            emberColumnFormatValue.put("execution_schedule_id", tableDataRow.get("EXECUTION_SCHEDULE_ID"));
        }

        return Boolean.TRUE;
    }

    public static boolean emberTrimText(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        String columnValue = (emberColumnFormatValue.get("column_value")).toString();
        emberColumnFormatValue.put("column_hover", columnValue);
        // The full text goes to column_hover. Text longer than 50 characters is cut to its first
        // 50 plus "...", so 60 characters become 53. A null column_value throws
        // NullPointerException.
        if (String.valueOf(columnValue)
                .length() > 50) {
            columnValue = String.valueOf(columnValue)
                    .substring(0, 50) + "...";
        }
        emberColumnFormatValue.put("column_value", columnValue);
        emberColumnFormatValue.put("is_trim_data", Boolean.TRUE);

        return Boolean.TRUE;
    }

    public static boolean emberAccessMask(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);
        // Unlike most ember methods, this reads the raw value from the row through the heading's
        // column_value key; non-numeric or missing values throw.
        Integer accessRights = Integer.parseInt(value.get(columnHeading.get("COLUMN_VALUE".toLowerCase())).toString());
        AccessMask accessMask = new AccessMask(accessRights, AccessMask.ObjectType.File);
        emberColumnFormatValue.put("column_value", accessMask.toString());
        return Boolean.TRUE;
    }

    public static boolean emberAceAppliesTo(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);
        // Same decoding as exportAceAppliesTo, with the number read from the row through the
        // heading's column_value key; non-numeric or missing values throw.
        Integer valueInt = Integer.parseInt(((value).get(columnHeading.get("COLUMN_VALUE".toLowerCase()))).toString());
        emberColumnFormatValue.put("column_value", getAppliesTo(valueInt));
        return Boolean.TRUE;
    }

    public static boolean emberAceType(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        // 0 is allow and anything else is deny, as in exportAceType.
        Integer valueInt = Integer.parseInt(((value).get(columnHeading.get("COLUMN_VALUE".toLowerCase()))).toString());
        if (valueInt == 0) {
            emberColumnFormatValue.put("column_value", rb.getString("dsp.fileanalysis.allow"));
        } else {
            emberColumnFormatValue.put("column_value", rb.getString("dsp.fileanalysis.deny"));
        }
        return Boolean.TRUE;
    }

    /**
     * Works like emberTime, with the same seconds rule and default_text fallback, but formats with
     * the fixed pattern "MMM dd,yyyy", so the time of day is dropped.
     */
    public static boolean emberDate(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.TRUE);
        String datePattern = "MMM dd,yyyy";

        if (emberColumnFormatValue.get("column_value") != null && Long.parseLong(emberColumnFormatValue.get("column_value").toString()) != 0) {
            Long timeInMillis = Long.parseLong(emberColumnFormatValue.get("column_value").toString());
            if (emberColumnFormatValue.get("column_value").toString().length() < 13) {
                timeInMillis = Long.parseLong(emberColumnFormatValue.get("column_value").toString()) * 1000;
            }
            emberColumnFormatValue.put("column_value", TimeUtil.formatDateByPattern(timeInMillis, datePattern));
        } else {
            emberColumnFormatValue.put("column_value", columnHeading.get("DEFAULT_TEXT".toLowerCase()));
        }
        return Boolean.TRUE;
    }

    /**
     * Same null, zero and seconds rules as exportTime. The instant is converted in the configured
     * zone before the time of day is dropped, so the zone can move the calendar day.
     */
    public static LocalDate exportDate(String columnName, String value) {
        try {
            if (value == null || Long.parseLong(value) == 0) {
                return null;
            }

            long timeInMillis = Long.parseLong(value);

            if (value.length() < 13) {
                timeInMillis = timeInMillis * 1000;
            }

            return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), TimeUtil.getTimeZone().toZoneId()).toLocalDate();
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Error while exporting date column.", e);
        }
        return null;
    }

    /**
     * Picks the largest unit whose integer quotient is at least one and formats it with two
     * decimals: 5368709120 is 5 GB and gives "5.00 GB", and 512 gives "512 Bytes". Rounding can
     * reach the next unit's size, so 1048575 bytes, just under 1 MB, gives "1024.00 KB". A null
     * size throws.
     */
    public static String getFileSizeConvertedValue(Long fileSize) throws Exception {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0";
        long oneMb = 1024 * 1024;
        long oneKb = 1024;
        long oneGb = oneMb * 1024;

        String append = null;
        if ((fileSize / oneGb) > 0) {
            double value = (double) fileSize / oneGb;
            fileSizeString = df.format(value);

            append = " GB";
        } else if ((fileSize / oneMb) > 0) {
            double value = (double) fileSize / oneMb;
            fileSizeString = df.format(value);

            append = " MB";
        } else if ((fileSize / oneKb) > 0) {
            double value = (double) fileSize / oneKb;
            fileSizeString = df.format(value);

            append = " KB";
        } else {
            // Zero and negative sizes also end here, for example "-5 Bytes", because integer
            // division leaves each quotient at zero or below.
            fileSizeString = fileSize + "";
            append = " Bytes";
        }

        return fileSizeString + append;
    }

    /**
     * Only text that NumberUtils.isNumber accepts is looked up, and always against SHARE_ID
     * whatever the column, unlike emberNeedI18N, which uses the heading's column. Any other value
     * exports as "-".
     */
    public static String exportNeedI18n(String columnName, String value) {
        if (value != null && NumberUtils.isNumber(value)) {
            return FAPObjectCacheAPI.getInstance().getNameFromId("SHARE_ID", value);
        }

        return "-";
    }

    public static boolean emberStatusWithSeverityAndLink(HashMap<String, Object> columnHeading, HashMap<String, Object> tableDataRow, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        emberColumnFormatValue.put("status_with_severity_and_link", Boolean.TRUE);
        emberColumnFormatValue.put("is_link_available", Boolean.FALSE);

        // Reuses emberSeverityWithStatus for the level flags, then switches off the
        // is_severity_with_status flag it sets, so that only status_with_severity_and_link drives
        // the cell; the order matters, because the call sets that flag to true.
        emberSeverityWithStatus(columnHeading, tableDataRow, emberColumnFormatValue);
        emberColumnFormatValue.put("is_severity_with_status", Boolean.FALSE);

        String column_hover = "";
        // column_value must already be present; a null value throws NullPointerException.
        String columnValue = (emberColumnFormatValue.get("column_value")).toString();
        if (tableDataRow.containsKey("STATUS_CODE")) {
            String status_code = tableDataRow.get("STATUS_CODE").toString();
            // When STATUS_CODE is present, SEVERITY must be an Integer. 0 adds the error-code
            // label to the hover text, 1 adds the status-code label, and any other value shows the
            // text alone.
            int severity = (Integer) tableDataRow.get("SEVERITY");

            if (severity == 0) {
                column_hover = columnValue + " [ " + rb.getString("fap.NativeError.Error_Code") + " : " + status_code + " ]";
            } else if (severity == 1) {
                column_hover = columnValue + " [ " + rb.getString("dsp.webgateway.server.config.listserver.status_code") + " : " + status_code + " ]";
            } else {
                column_hover = columnValue;
            }

            // Only rows with STATUS_CODE are cut, to 30 characters plus "..."; without it,
            // column_hover stays empty and column_value is kept whole.
            if (String.valueOf(columnValue)
                    .length() > 30) {
                columnValue = String.valueOf(columnValue)
                        .substring(0, 30) + "...";
            }
        }

        emberColumnFormatValue.put("column_hover", column_hover);
        emberColumnFormatValue.put("column_value", columnValue);

        String link_text = (String) tableDataRow.get("link_text");
        String link_type = (String) tableDataRow.get("link_type");
        String link_value = (String) tableDataRow.get("link_value");

        // The link is enabled only when link_text and link_type are both non-null. link_value may
        // still be null, and AGENT_ID and isLoadingNeeded are copied only when present.
        if (link_text != null && link_type != null) {
            emberColumnFormatValue.put("is_link_available", Boolean.TRUE);
            emberColumnFormatValue.put("link_text", link_text);
            emberColumnFormatValue.put("link_type", link_type);
            emberColumnFormatValue.put("link_value", link_value);
            emberColumnFormatValue.put("source_id", tableDataRow.get("SOURCE_ID"));
            if (tableDataRow.containsKey("AGENT_ID")) {
                emberColumnFormatValue.put("AGENT_ID", tableDataRow.get("AGENT_ID"));
            }
            if (tableDataRow.containsKey("isLoadingNeeded")) {
                emberColumnFormatValue.put("isLoadingNeeded", tableDataRow.get("isLoadingNeeded"));
            }
        }
        if (tableDataRow.containsKey("extra_details")) {
            // extra_details is passed through as it is.
            HashMap extra_Details = (HashMap<Object, Object>) tableDataRow.get("extra_details");
            emberColumnFormatValue.put("extra_details", extra_Details);
        }
        return Boolean.TRUE;
    }

    private static String getShortLocation(String location) {
        // Gives the shortened location for the cell; emberFolderPath stores the uncut path under
        // full_location.
        if (location.length() > 20) {
            return location.substring(0, 21) + "...";
        }
        return location;
    }

    public static boolean emberI18nBoolean(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        emberColumnFormatValue.put("is_data", Boolean.TRUE);

        // column_value must be a String here. "true" in any case gives the localized true label
        // and any other text gives the false label, while a missing or null value shows "-".
        if (emberColumnFormatValue.containsKey("column_value") && emberColumnFormatValue.get("column_value") != null) {
            if (((String) emberColumnFormatValue.get("column_value")).equalsIgnoreCase("true")) {
                emberColumnFormatValue.put("column_value", rb.getString("dsp.common.true"));
            } else {
                emberColumnFormatValue.put("column_value", rb.getString("dsp.common.false"));
            }
        } else {
            emberColumnFormatValue.put("column_value", "-");
        }

        return Boolean.TRUE;
    }

    /**
     * Export counterpart of emberI18nBoolean, with the same true, false and "-" rule.
     */
    public static String exportI18nBoolean(String columnName, String value) {

        AdapterI18NBase rb = I18NUtils.getInstance();
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                return rb.getString("dsp.common.true");
            } else {
                return rb.getString("dsp.common.false");
            }

        }
        return "-";
    }

    public static boolean emberRaResponseActionJsonTransformer(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {

        try {

            emberColumnFormatValue.put("is_data", true);
            // The row value must be a JSON object with a numeric Time field. Time is replaced by
            // its formatted text and the object is stored as a JSON string; any failure, including
            // a missing Time, gives "-".
            JSONObject jobj = new JSONObject(value.get(columnHeading.get("COLUMN_VALUE".toLowerCase())).toString());
            String formattedDate = TimeUtil.formatDate(jobj.getLong("Time"));
            jobj.put("Time", formattedDate);

            emberColumnFormatValue.put("column_value", jobj.toString());

        } catch (Exception e) {

            emberColumnFormatValue.put("column_value", "-");
        }
        return Boolean.TRUE;

    }

    public static boolean emberTextWithIcon(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_data", Boolean.FALSE);
        emberColumnFormatValue.put("is_text_with_icon", Boolean.TRUE);

        // is_success is true only when IS_SUCCESS is present and true, and an absent or false
        // value sets it false. When present, IS_SUCCESS must be a non-null Boolean.
        if (value != null && (value.containsKey("IS_SUCCESS")) && (Boolean) value.get("IS_SUCCESS")) {
            if ((Boolean) value.get("IS_SUCCESS")) {
                emberColumnFormatValue.put("is_success", Boolean.TRUE);
            }
        } else {
            emberColumnFormatValue.put("is_success", Boolean.FALSE);
        }
        return true;
    }

    public static boolean emberTextWithIconAndDropdown(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_text_with_icon_and_dropdown", Boolean.TRUE);
        // Reuses emberTextWithIcon for is_success, then clears the is_text_with_icon flag that
        // call sets, so only the dropdown variant's flag stays on.
        emberTextWithIcon(columnHeading, value, emberColumnFormatValue);

        emberColumnFormatValue.put("is_text_with_icon", Boolean.FALSE);

        // dropdown_needed follows the same present-and-true rule, using DROPDOWN.
        if (value != null && (value.containsKey("DROPDOWN")) && (Boolean) value.get("DROPDOWN")) {
            if ((Boolean) value.get("DROPDOWN")) {
                emberColumnFormatValue.put("dropdown_needed", Boolean.TRUE);
            }
        } else {
            emberColumnFormatValue.put("dropdown_needed", Boolean.FALSE);
        }
        return true;
    }

    public static boolean emberTextWithIconAndBracketLink(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
        emberColumnFormatValue.put("is_text_with_icon_and_bracket_link", Boolean.TRUE);

        emberTextWithIcon(columnHeading, value, emberColumnFormatValue);

        emberColumnFormatValue.put("is_text_with_icon", Boolean.FALSE);

        // bracketlink_needed is true only when BRACKETLINK is true and TEXT is present, in which
        // case TEXT, which must be a String, is copied; otherwise it is false. As above, the plain
        // icon flag is cleared after the shared call.
        if (value != null && (value.containsKey("BRACKETLINK")) && (Boolean) value.get("BRACKETLINK") && (value.containsKey("TEXT"))) {
            if ((Boolean) value.get("BRACKETLINK")) {
                emberColumnFormatValue.put("bracketlink_needed", Boolean.TRUE);
                emberColumnFormatValue.put("TEXT", (String) value.get("TEXT"));
            }
        } else {
            emberColumnFormatValue.put("bracketlink_needed", Boolean.FALSE);
        }
        return true;
    }

    private static String getHTMLForLevel(Integer level) {
        // Negative levels fail isValidEnpLevel and give "-".
        if (isValidEnpLevel(level)) {
            String finalHTML = "<div><p><b>";
            AdapterI18NBase rb = I18NUtils.getInstance();

            // Levels 999, 0, 1, 2 and 3 map to fixed label keys shown in bold. Any other
            // non-negative level, such as 7, gets the custom label and a disabled input showing
            // the number.
            HashMap<Integer, String> LEVELS = new HashMap<>();
            LEVELS.put(999, "dsp.File_Audit.server_config.level.ALL");
            LEVELS.put(0, "dsp.File_Audit.server_config.level.None");
            LEVELS.put(1, "dsp.File_Audit.server_config.level.One");
            LEVELS.put(2, "dsp.File_Audit.server_config.level.Two");
            LEVELS.put(3, "dsp.File_Audit.server_config.level.Three");

            if (LEVELS.containsKey(level)) {
                finalHTML = finalHTML + rb.getString(LEVELS.get(level)) + "</b></p></div>";
            } else {
                finalHTML = "<div class='pull-left'><p class='dsp-light-gray-text'>";
                finalHTML = finalHTML + rb.getString("dsp.File_Audit.server_config.level.Custom") + "</p></div>";
                finalHTML = finalHTML + "<input class='td-input dsp-thin-bold dsp-w-35 pull-left dsp-ml-10' disabled=true value='" + level + "'/>";
            }
            return finalHTML;
        }

        return "-";
    }

    /**
     * The Integer argument is unboxed and widened to long. String.valueOf of a long is digits only
     * unless the value is negative, so the pattern fails only for values below zero.
     */
    private static boolean isValidEnpLevel(long level) {
        String strLevel = String.valueOf(level);
        String regex = "^\\d+$";
        return Pattern.matches(regex, strLevel);
    }
}
