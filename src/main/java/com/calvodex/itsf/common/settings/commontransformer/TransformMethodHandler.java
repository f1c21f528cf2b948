/*
 * Converts raw row values into display values for table columns. Epoch milliseconds become
 * formatted dates, device category codes and host-type keys become localized text, and
 * distinguished names become their first value. Status cells become status links and group IDs
 * become JSON action flags. Each converter receives the cell value, the whole row keyed by Column,
 * and additionalArgs, from which it reads conversionLocale and the DEFAULT_ARGS column array
 * locating the other cells it needs. Date formatting goes to TransformerUtil, and status and
 * category decoding goes to DeviceUtil, which the protected helpers wrap.
 */
package com.calvodex.itsf.common.settings.commontransformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Transform methods used by table column converters.
 */
public class TransformMethodHandler {

    private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

    /**
     * A null value gives null; a value that does not parse as a long, e.g. "abc", leaves the
     * millis at 0, which TransformerUtil renders as "-", while "1700000000000" is formatted with
     * the client format and zone.
     */
    public static String convertToDate(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        if (obj == null) {
            return null;
        }
        long dateInMilliSec = 0L;
        try {
            dateInMilliSec = Long.parseLong(obj.toString());
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception in convertToDate" + e);
        }
        return TransformerUtil.getDateFromMilliSec(dateInMilliSec, additionalArgs);
    }

    /**
     * DEFAULT_ARGS must hold at least three columns: index 0 is the status cell, 1 the
     * live-collection cell and 2 the category cell.
     */
    public Object convertToErrorStatusWithLink(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        boolean isLiveCollection = false;
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object status = row.get(defaultArgs[0]);
        DeviceCategory category = getDeviceCategory(row, defaultArgs[2]);
        isLiveCollection = isLiveLogcollection(row, defaultArgs[1]);
        LCStatus logCollectorStatus = null;
        // UNIX devices take the local collector's status and always count as live collection;
        // other devices read the collector status from the row's ELALogCollectors.STATUS cell.
        if (DeviceCategory.UNIX == category) {
            logCollectorStatus = DeviceUtil.getLocalCollectorStatus();
            isLiveCollection = true;
        } else {
            logCollectorStatus = LCStatus.getLogCollectorStatus(row, new Column("ELALogCollectors", "STATUS"));
        }
        return DeviceUtil.convertToErrorStatusWithLink(obj, status, logCollectorStatus, category, isLiveCollection, locale);
    }

    /**
     * The group ID comes from the row cell at DEFAULT_ARGS[0] and must parse as a long. The two
     * default groups allow no edit, delete or rename, and the built-in OS and cloud groups allow
     * editing only. Any other ID enables all three flags, and the result is returned as JSON.
     */
    public Object findDeviceGroupAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        ResponseBuilder builder = new ResponseBuilder();
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        long groupID = Long.parseLong(row.get(defaultArgs[0]).toString());
        if (groupID == DeviceGroupUtil.getDefaultGroupID() || groupID == DeviceGroupUtil.getDefaultThreatGroupID()) {
            builder.addKeyPair("EDIT_ENABLED", Boolean.FALSE);
            builder.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
            builder.addKeyPair("NAME_ENABLED", Boolean.FALSE);
        } else if (groupID == DeviceGroupUtil.getWindowsGroupID() || groupID == DeviceGroupUtil.getUnixGroupID() || groupID == DeviceGroupUtil.getWindowsWKSGroupID() || groupID == DeviceGroupUtil.getDefaultCloudAccountGroupID() || groupID == DeviceGroupUtil.getCloudProtectionGroupID() || groupID == DeviceGroupUtil.getDefaultThreatGroupID()) {
            builder.addKeyPair("EDIT_ENABLED", Boolean.TRUE);
            builder.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
            builder.addKeyPair("NAME_ENABLED", Boolean.FALSE);
        } else {
            builder.addKeyPair("EDIT_ENABLED", Boolean.TRUE);
            builder.addKeyPair("NAME_ENABLED", Boolean.TRUE);
            builder.addKeyPair("DELETE_ENABLED", Boolean.TRUE);
        }
        return builder.getResponseJson();
    }

    public Object convertDeviceType(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        if (obj == null) {
            return null;
        }
        // Extended Windows and syslog application categories display as plain Windows and Syslog,
        // and UNKNOWN uses the UNKNOWNCATEGORY name; the chosen name is looked up in the bundle
        // obtained without a locale, and any failure is logged and yields null.
        DeviceCategory category = DeviceCategory.getCategory(obj.toString());
        try {
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
            String categoryName;
            if (category.equals(DeviceCategory.UNKNOWN)) {
                categoryName = DeviceCategory.UNKNOWNCATEGORY.getCategoryName();
            } else if (category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) {
                categoryName = DeviceCategory.WINDOWS.getCategoryName();
            } else if (category.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) {
                categoryName = DeviceCategory.SYSLOG.getCategoryName();
            } else {
                categoryName = category.getCategoryName();
            }
            return adsResourceBundle.getString(categoryName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", e);
        }
        return null;
    }

    /**
     * Get given name from DN name without prefix
     */
    public String getNameFromDN(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        // Takes the text between the first "=" and the first ",", so "CN=Admins,OU=Groups" gives
        // "Admins"; with no comma, substring throws, which is logged and the whole string is
        // returned, and with no "=" the text from the start up to the comma is kept.
        String distndName = obj.toString();
        try {
            return distndName.substring(distndName.indexOf("=") + 1, distndName.indexOf(","));
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception in DN 2 Name conversion");
        }
        return distndName;
    }

    protected static String resolveI18N(String key, Locale locale) {
        ADSResourceBundle resourceBundle = null;
        try {
            // Loads the bundle for the caller's locale; a load failure is only logged here.
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return resourceBundle.getString(key);
    }

    /**
     * A row that is not live by its own key value still counts as live when
     * ELALogFormatDetails.FORMAT_IDENTITY names a format that is not an extended application;
     * without that cell, the key's result stands.
     */
    protected boolean isLiveLogcollection(Map<Column, Object> row, Column key) {
        boolean isLiveLogCollection = DeviceUtil.isLiveLogCollection(row.get(key));
        if (!isLiveLogCollection) {
            Object applicationType = row.get(new Column("ELALogFormatDetails", "FORMAT_IDENTITY"));
            if (applicationType != null) {
                return !LogFormats.getFormat((String) applicationType).isExtendedApplication();
            }
        }
        return isLiveLogCollection;
    }

    /**
     * These helpers read the cell for the given column and hand it to DeviceUtil for decoding.
     */
    protected DeviceCategory getDeviceCategory(Map<Column, Object> row, Column key) {
        return DeviceUtil.getDeviceCategory(row.get(key));
    }

    protected LogCollectionStatus getLogcollectionStatus(Map<Column, Object> row, Column key) {
        return DeviceUtil.getLogCollectionStatus(row.get(key));
    }

    public String resolveHostTypeI18N(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        // The row cell at DEFAULT_ARGS[0] serves as the resource key, resolved in
        // conversionLocale.
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        String key = row.get(defaultArgs[0]).toString();
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        return resolveI18N(key, locale);
    }
}
