package com.calvodex.itsf.common.device.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.device.adapter.DeviceSummaryAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the device summary view. The only state is the logger, so every call builds
 * its own queries.
 */
public class DeviceSummaryDataHandler {

    private static final Logger LOGGER = Logger.getLogger(DeviceSummaryDataHandler.class.getName());

    /**
     * Constructs and returns a {@code SelectQuery} that retrieves device-related information
     * by joining the {@code Hosts}, {@code ELANetworkNodeInfo}, {@code HostDetails},
     * and {@code ELALogCollectors} tables.
     *
     * <p>The query joins the tables via {@code NODE_INFO_ID}, {@code HOST_ID} and {@code MACHINE_IDENTITY}
     * and selects the following columns:
     * <ul>
     *     <li>NODE_INFO_ID and HOST_ID from {@code Hosts}</li>
     *     <li>NODE_INFO_ID from {@code ELANetworkNodeInfo}</li>
     *     <li>HOST_ID from {@code HostDetails}</li>
     *     <li>MACHINE_IDENTITY and COLLECTOR_ID from {@code ELALogCollectors}</li>
     * </ul>
     *
     * @return a configured {@code SelectQuery} object for retrieving device data
     */
    private static SelectQuery getDeviceSelectQuery() {
        // A new query object is built on each call, so the adapter can change it without affecting
        // later calls.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 1));
        // ELALogCollectors is joined by matching its MACHINE_IDENTITY to the node's NODE_INFO_ID,
        // not on a column of the same name.
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[] {"NODE_INFO_ID"}, new String[] {"MACHINE_IDENTITY"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));

        return selectQuery;
    }

    /**
     * Retrieves device data for all devices or filters by display name or host name.
     *
     * @param allowedDevices a set of allowed device IDs to limit results
     * @param displayName    optional display name to filter devices
     * @return a JSONArray of device details
     * @throws Exception if any error occurs during data retrieval
     */
    public static JSONArray getAllDeviceData(Set<Long> allowedDevices, String displayName) throws Exception {
        // One name is matched against either DISPLAY_NAME or HOST_NAME. With a null displayName no
        // criteria is built and null is passed on.
        Criteria displayNameCriteria = displayName != null ?
                    new Criteria(Column.getColumn("Hosts", "DISPLAY_NAME"),displayName, 0).or(new Criteria(Column.getColumn("Hosts","HOST_NAME"),displayName,0))
                : null;
        return DeviceUtil.getAllDeviceData(allowedDevices, displayNameCriteria);
    }

    /**
     * Retrieves the layout tab details for a specific device based on its associated log types.
     * It checks for matching layout tabs for the device and falls back to default tabs if none match.
     *
     * @param selectedHostId the ID of the host for which tab details are fetched
     * @return a {@link JSONArray} of tab details (tab ID and tab name)
     * @throws Exception if data access or processing fails
     */
    public static JSONArray getLayoutTabDetails(Long selectedHostId) throws Exception {
        JSONArray tabDetails = new JSONArray();
        // Log types are fetched outside the try, so a failure here propagates as thrown and is not
        // logged or mapped to a status code.
        ArrayList<String> logTypes = getAllLogTypesOfDevice(selectedHostId);

        try {
            ADSResourceBundle i18n = I18N.getInstance().getBundle();

            // With no log types, including when no adapter is registered, the result is an empty
            // array and even the default tabs are not looked up.
            if (!logTypes.isEmpty()) {
                SelectQuery layoutTabSelectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabToDeviceTypeMapping"));
                layoutTabSelectQuery.addJoin(new Join("ADSLayoutTabToDeviceTypeMapping", "ADSLayoutTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
                layoutTabSelectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabToDeviceTypeMapping", "*"));
                layoutTabSelectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TAB_ID"));
                layoutTabSelectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TAB_NAME"));

                // One query fetches both the device-specific mappings and the default ones, and
                // the two groups are then split in memory from the same DataObject.
                Criteria logTypeCriteria = new Criteria(Column.getColumn("ADSLayoutTabToDeviceTypeMapping", "LOG_TYPE"), logTypes.toArray(), 8);
                logTypeCriteria = logTypeCriteria.or(new Criteria(Column.getColumn("ADSLayoutTabToDeviceTypeMapping", "IS_DEFAULT_TAB"), true, 0));
                layoutTabSelectQuery.setCriteria(logTypeCriteria);
                // Rows are ordered by PRIORITY, and tabs are appended to the result in the order
                // the rows are read.
                layoutTabSelectQuery.addSortColumn(new SortColumn("ADSLayoutTabToDeviceTypeMapping", "PRIORITY", Boolean.TRUE));
                DataObject layoutTabDO = DBHandler.getPersistenceObject().get(layoutTabSelectQuery);

                // The LOG_TYPE criteria is applied again in memory so that rows fetched only
                // because they are default tabs are left out of this first pass.
                Iterator<Row> layoutTabToLogTypeRows = layoutTabDO.getRows("ADSLayoutTabToDeviceTypeMapping", new Criteria(Column.getColumn("ADSLayoutTabToDeviceTypeMapping", "LOG_TYPE"), logTypes.toArray(), 8));
                addTabDetails(layoutTabToLogTypeRows, layoutTabDO, tabDetails, i18n);

                // Default tabs are used only when no device-specific mapping matched, so the two
                // groups never appear together in one result.
                if (tabDetails.length() == 0) {
                    Iterator<Row> defaultRows = layoutTabDO.getRows("ADSLayoutTabToDeviceTypeMapping", new Criteria(Column.getColumn("ADSLayoutTabToDeviceTypeMapping", "IS_DEFAULT_TAB"), true, 0));
                    addTabDetails(defaultRows, layoutTabDO, tabDetails, i18n);
                }
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while getting Layout tabs : ", dae);
            // Only DataAccessException is logged and turned into status code 7429; any other
            // exception passes through unchanged.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return tabDetails;
    }
    
    /**
     * Adds tab details (tab ID and tab name) to the provided {@link JSONArray} from the given layout rows,
     * ensuring that duplicate tab IDs are not added.
     *
     * @param layoutTabToLogTypeRows an iterator of rows containing layout-to-device-type mapping data
     * @param layoutTabDO            the {@link DataObject} containing the layout tab data
     * @param tabDetails             the {@link JSONArray} where valid tab details will be added
     * @param i18n                   the {@link ADSResourceBundle} used to fetch localized strings for tab names
     * @throws Exception if any error occurs while accessing or processing the tab data
     */
    private static void addTabDetails(Iterator<Row> layoutTabToLogTypeRows, DataObject layoutTabDO, JSONArray tabDetails, ADSResourceBundle i18n) throws Exception {
        // Duplicate tracking is local to one call, so tab IDs are deduplicated within a single
        // iterator only. The fallback pass runs only when the array is still empty, so it cannot
        // repeat a tab.
        ArrayList<Long> tabIds = new ArrayList<>();
        while (layoutTabToLogTypeRows.hasNext()) {
            JSONObject tabObject = new JSONObject();
            Row layoutTabToLogTypeRow = layoutTabToLogTypeRows.next();
            // Each mapping row is resolved to its joined ADSLayoutTabs row. A tab mapped to
            // several matching log types is added once, at its first row's position.
            Row layoutTabRow = layoutTabDO.getRow("ADSLayoutTabs", layoutTabToLogTypeRow);

            // TAB_ID is cast to Long, so a value stored as another type would throw
            // ClassCastException here.
            if (!tabIds.contains((Long) layoutTabRow.get("TAB_ID"))) {
                tabObject.put("TAB_ID", layoutTabRow.get("TAB_ID"));
                // TAB_NAME is treated as a resource bundle key and replaced by its localized text.
                tabObject.put("TAB_NAME", i18n.getString(layoutTabRow.get("TAB_NAME").toString()));
                tabIds.add((Long) layoutTabRow.get("TAB_ID"));
                tabDetails.put(tabObject);
            }
        }
    }

    /**
     * Retrieves a list of all log types associated with a given device (host) identified by {@code selectedHostId}.
     * If the device summary adapter implementation is available, it delegates the retrieval to the adapter.
     * Otherwise, it returns an empty list.
     *
     * @param selectedHostId the identifier of the device whose log types are to be fetched
     * @return a list of log type strings associated with the device; empty list if no adapter is available
     * @throws Exception if an error occurs during retrieval from the adapter
     */
    private static ArrayList<String> getAllLogTypesOfDevice(Long selectedHostId) throws Exception {
        // When no adapter implementation is registered, an empty list is returned, which makes
        // getLayoutTabDetails return an empty array.
        DeviceSummaryAdapter deviceSummaryAdapter = (DeviceSummaryAdapter) ObjectFactory.getInstance().getImpl("DEVICE_SUMMARY_DATA_ADAPTER_IMPL", true);
        SelectQuery deviceSelectQuery = getDeviceSelectQuery();
        return deviceSummaryAdapter != null ? deviceSummaryAdapter.getAllLogTypesOfDevice(deviceSelectQuery, selectedHostId) : new ArrayList<>();
    }
}
