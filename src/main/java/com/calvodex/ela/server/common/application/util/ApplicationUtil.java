/*
 * Looks up and adds applications, which are rows of ELAConfiguredLogFormats pairing a device with
 * a log format, and queries them by ID, by criteria or by the devices that host them. Adding an
 * application starts a fixed chain. The row is stored and its generated ID is read back. The
 * device then joins its format's alert profiles, a collection row is linked when the device has a
 * collector, and the format's call back may be told. Failures in the profile step and in the call
 * back are logged and skipped, so the application ID is still returned.
 */
package com.calvodex.ela.server.common.application.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ela.server.common.application.ApplicationConstants;
import com.calvodex.ela.server.common.application.callback.ApplicationOperationCallBack;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Applications: log formats configured on devices (ELAConfiguredLogFormats). The application ID is
 * the FORMAT_CONFIG_ID of the row.
 */
public class ApplicationUtil {

    private static final Logger LOGGER = Logger.getLogger(ApplicationUtil.class.getName());
    private static final String TABLE = "ELAConfiguredLogFormats";

    private ApplicationUtil() {
    }

    /**
     * Shorthand for a PRIMARY application that is not an import, so the collector link is tried.
     */
    public static Long addAndGetAppId(Long deviceID, Long formatID, boolean invokeCallBack) throws DataAccessException {
        return addAndGetAppId(deviceID, formatID, ApplicationConstants.ApplicationType.PRIMARY, false, invokeCallBack);
    }

    /**
     * The application of the format on the device, added when missing. A new application joins
     * the alert profiles of its format, and unless it comes from an import it is linked to the
     * collector of the device. With invokeCallBack, the format's call back hears of the addition.
     */
    public static synchronized Long addAndGetAppId(Long deviceID, Long formatID, ApplicationConstants.ApplicationType type, boolean isImport, boolean invokeCallBack) throws DataAccessException {
        // The method is static synchronized, so callers in this JVM cannot both miss the lookup
        // below and insert the same device and format pair twice. The type only goes to the log
        // message; isImport alone decides the collector link.
        Persistence persistence = PersistenceDBUtil.getPersistence();
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "DEVICE_ID"), deviceID, 0).and(new Criteria(Column.getColumn(TABLE, "FORMAT_ID"), formatID, 0));
        DataObject dobj = persistence.get(TABLE, criteria);
        // An existing application returns at once, so the profile, collector and call back steps
        // run only on the first add, even when invokeCallBack is true.
        if (!dobj.isEmpty()) {
            return (Long) dobj.getFirstValue(TABLE, "FORMAT_CONFIG_ID");
        }
        Row row = new Row(TABLE);
        row.set("DEVICE_ID", deviceID);
        row.set("FORMAT_ID", formatID);
        dobj.addRow(row);
        // FORMAT_CONFIG_ID is never set on the row, so the ID comes from the data object that add
        // returns.
        dobj = persistence.add(dobj);
        Long appID = (Long) dobj.getFirstValue(TABLE, "FORMAT_CONFIG_ID");
        LOGGER.log(Level.FINE, "Application {0} of type {1} added for device {2} and format {3}", new Object[]{appID, type, deviceID, formatID});
        try {
            // A failure here is only logged; the application row stays and its ID is still
            // returned.
            NotificationManager.getInstance().addHostToProfileBasedOnFormatId(formatID, deviceID);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Unable to add device " + deviceID + " to the profiles of format " + formatID, exp);
        }
        if (!isImport) {
            // A device without a collector gets no ELAConfiguredLogCollection row.
            Long collectorID = AgentUtil.getCollectorID(deviceID);
            if (collectorID != null) {
                DataObject collection = persistence.constructDataObject();
                Row collectionRow = new Row("ELAConfiguredLogCollection");
                collectionRow.set("FORMAT_CONFIG_ID", appID);
                collectionRow.set("COLLECTOR_ID", collectorID);
                collection.addRow(collectionRow);
                // If this add throws, the exception leaves the method after the application row
                // was added; that row is not removed here.
                persistence.add(collection);
            }
        }
        if (invokeCallBack) {
            try {
                // A null call back means the format has none; any exception from the call back is
                // logged and not passed on.
                CommonCallBack callBack = FormatUtil.getCallBackClass(formatID);
                if (callBack != null) {
                    CallBackArguments args = new CallBackArguments();
                    args.put(ApplicationOperationCallBack.OPERATION, ApplicationOperationCallBack.ADD);
                    args.put("APP_ID", appID);
                    args.put("HOST_ID", deviceID);
                    callBack.callBack(args);
                }
            } catch (Exception exp) {
                LOGGER.log(Level.WARNING, "Application call back failed for format " + formatID, exp);
            }
        }
        return appID;
    }

    /**
     * The device of the application, or -1 when there is no such application.
     */
    public static Long getDeviceIDFromAPPID(Long appID) throws DataAccessException {
        DataObject dobj = PersistenceDBUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "FORMAT_CONFIG_ID"), appID, 0));
        // Callers must compare with -1 rather than null to detect a missing application.
        return dobj.isEmpty() ? -1L : (Long) dobj.getFirstValue(TABLE, "DEVICE_ID");
    }

    /**
     * The IDs of the applications matching the criteria (over the application, its format and the
     * groups of its device), as JSON array text.
     */
    public static String getAppIds(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addJoin(new Join(TABLE, "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
        // A left join keeps devices in no group, so criteria that do not touch HostGroupMapping
        // still match them.
        query.addJoin(new Join(TABLE, "HostGroupMapping", new String[]{"DEVICE_ID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(TABLE, "FORMAT_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(TABLE, "DEVICE_ID"));
        query.addSelectColumn(Column.getColumn(TABLE, "FORMAT_ID"));
        query.setCriteria(criteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
        // A set keeps each ID once, even where a device in several groups repeats a row. The JSON
        // array has no set order, and no match gives "[]".
        Set<Long> ids = new HashSet<>();
        Iterator<?> rows = dobj.getRows(TABLE);
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("FORMAT_CONFIG_ID"));
        }
        return new JSONArray(ids).toString();
    }

    /**
     * Splits devices into those hosting applications ("apps", absent when there are none) and the
     * others ("device").
     */
    public static Map<String, List<Long>> splitAppsFromDevices(Long[] deviceIDs) throws DataAccessException {
        Set<Long> appHosts = new HashSet<>();
        DataObject dobj = PersistenceDBUtil.getPersistence().get("AppResources", new Criteria(Column.getColumn("AppResources", "HOSTID"), deviceIDs, 8));
        Iterator<?> rows = dobj.getRows("AppResources");
        while (rows.hasNext()) {
            appHosts.add((Long) ((Row) rows.next()).get("HOSTID"));
        }
        List<Long> devices = new ArrayList<>();
        List<Long> apps = new ArrayList<>();
        // Each list keeps the order of deviceIDs, and a repeated ID appears twice. "device" is
        // always present, even if empty.
        for (Long deviceID : deviceIDs) {
            if (appHosts.contains(deviceID)) {
                apps.add(deviceID);
            } else {
                devices.add(deviceID);
            }
        }
        Map<String, List<Long>> split = new HashMap<>();
        split.put("device", devices);
        if (!apps.isEmpty()) {
            split.put("apps", apps);
        }
        return split;
    }
}
