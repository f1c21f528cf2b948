package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.la.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * Helpers of the log part: the data a user may see (access map), hosts, groups, applications
 * and hours.
 * <p>
 * An access map holds the sets HOSTID and GROUPID of the hosts and host groups the user may see
 * (all of them for a user with full data access), APPID (AppResources of those hosts),
 * FORMAT_CONFIG_ID (ELAConfiguredLogFormats of those hosts) and INSTANCEID.
 */
public class LaUtil {

    private static final Logger LOGGER = Logger.getLogger(LaUtil.class.getName());

    private static final LaUtil INSTANCE = new LaUtil();

    public static LaUtil getInstance() {
        return INSTANCE;
    }

    public static Map<String, Collection<?>> getAccessMap(HttpSession session) {
        Object viewId = session.getAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
        return getAccessMap(toLong(session.getAttribute("USER_ID")), viewId instanceof Long ? (Long) viewId : null);
    }

    public static Map<String, Collection<?>> getAccessMap(Long userId) {
        return getAccessMap(userId, null);
    }

    public static Map<String, Collection<?>> getAccessMap(long userId, long viewId) {
        return getAccessMap(Long.valueOf(userId), viewId > 0 ? Long.valueOf(viewId) : null);
    }

    /**
     * When the user's access cannot be read, every set of the map is empty: the user sees no
     * data.
     */
    private static Map<String, Collection<?>> getAccessMap(Long userId, Long viewId) {
        Map<String, Collection<?>> accessMap = new HashMap<String, Collection<?>>();
        try {
            UserAccessResource resource = viewId == null ? UserAccessResource.getUserAccessResource(userId)
                    : UserAccessResource.getUserAccessResource(userId, viewId);
            boolean fullAccess = resource.checkItHasFullDataAccess();
            Set<Long> hostIds = fullAccess ? getAll("Hosts", "HOST_ID") : new HashSet<Long>(resource.getAllAllowedDevices());
            Set<Long> appIds = getDistinctAppIDsFor(hostIds);
            accessMap.put("HOSTID", hostIds);
            accessMap.put("GROUPID", fullAccess ? getAll("HostGroup", "ID") : new HashSet<Long>(resource.getAllAllowedGroups()));
            accessMap.put("APPID", appIds);
            accessMap.put("FORMAT_CONFIG_ID", getLongs("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "DEVICE_ID", hostIds));
            accessMap.put("INSTANCEID", getInstanceIDs(appIds));
        } catch (BaseStatusCode | DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Data access of user " + userId + " could not be read", e);
            for (String key : new String[] {"HOSTID", "GROUPID", "APPID", "FORMAT_CONFIG_ID", "INSTANCEID"}) {
                accessMap.put(key, new HashSet<Long>());
            }
        }
        return accessMap;
    }

    /**
     * The applications (AppResources.APPID) of the hosts.
     */
    public static Set<Long> getDistinctAppIDsFor(Set<Long> hostIds) throws DataAccessException {
        return getLongs("AppResources", "APPID", "HOSTID", hostIds);
    }

    /**
     * The configured log sources (ELAConfiguredLogFormats.FORMAT_CONFIG_ID) of the applications:
     * those of the same device and log format.
     */
    public static Set<Long> getInstanceIDs(Set<Long> appIds) throws DataAccessException {
        Set<Long> instanceIds = new HashSet<Long>();
        if (appIds == null || appIds.isEmpty()) {
            return instanceIds;
        }
        DataObject apps = PersistenceDBUtil.getPersistence().get("AppResources",
                new Criteria(Column.getColumn("AppResources", "APPID"), appIds.toArray(), QueryConstants.IN));
        Iterator<?> rows = apps.getRows("AppResources");
        while (rows.hasNext()) {
            Row app = (Row) rows.next();
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), app.get("HOSTID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), app.get("FORMATID"), QueryConstants.EQUAL));
            Iterator<?> configured = PersistenceDBUtil.getPersistence().get("ELAConfiguredLogFormats", criteria).getRows("ELAConfiguredLogFormats");
            while (configured.hasNext()) {
                instanceIds.add((Long) ((Row) configured.next()).get("FORMAT_CONFIG_ID"));
            }
        }
        return instanceIds;
    }

    /**
     * The given host ids that are hosts of this server.
     */
    public static Set<Long> getDualHostIds(Set<Long> hostIds) throws DataAccessException {
        return getLongs("Hosts", "HOST_ID", "HOST_ID", hostIds);
    }

    /**
     * The HOST_ID of the host of the name, null when there is none.
     */
    public static Long getHostID(String hostName) throws DataAccessException {
        DataObject hosts = PersistenceDBUtil.getPersistence().get("Hosts",
                new Criteria(Column.getColumn("Hosts", "HOST_NAME"), hostName, QueryConstants.EQUAL, false));
        return hosts.isEmpty() ? null : (Long) hosts.getFirstValue("Hosts", "HOST_ID");
    }

    /**
     * The ID of the host group of the name, null when there is none.
     */
    public static Long getHostGroupID(String groupName) throws DataAccessException {
        DataObject groups = PersistenceDBUtil.getPersistence().get("HostGroup",
                new Criteria(Column.getColumn("HostGroup", "NAME"), groupName, QueryConstants.EQUAL));
        return groups.isEmpty() ? null : (Long) groups.getFirstValue("HostGroup", "ID");
    }

    /**
     * The FORMATID of the log format of the name as text, "0" when there is none.
     */
    public static String getappHostFormatId(String formatName) {
        try {
            DataObject formats = PersistenceDBUtil.getPersistence().get("FormatDetails",
                    new Criteria(Column.getColumn("FormatDetails", "FORMATNAME"), formatName, QueryConstants.EQUAL));
            if (!formats.isEmpty()) {
                return String.valueOf(formats.getFirstValue("FormatDetails", "FORMATID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Format " + formatName + " could not be read", e);
        }
        return "0";
    }

    /**
     * The Windows log types of LogTypeMapping: their names as winType and their values as
     * winValue.
     */
    public static HashMap getWindowsLogTypes() throws DataAccessException {
        ArrayList<Object> types = new ArrayList<Object>();
        ArrayList<Object> values = new ArrayList<Object>();
        Iterator<?> rows = PersistenceDBUtil.getPersistence().get("LogTypeMapping", (Criteria) null).getRows("LogTypeMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            types.add(row.get("LTYPE"));
            values.add(row.get("LVALUE"));
        }
        HashMap<String, Object> logTypes = new HashMap<String, Object>();
        logTypes.put("winType", types);
        logTypes.put("winValue", values);
        return logTypes;
    }

    /**
     * The hours from start to end, both included, going past midnight when end is before
     * start: 22 to 2 gives 22, 23, 0, 1, 2.
     */
    public static ArrayList<Integer> getHoursFromStartEnd(Integer start, Integer end) {
        ArrayList<Integer> hours = new ArrayList<Integer>();
        int hour = start;
        while (true) {
            hours.add(hour);
            if (hour == end) {
                break;
            }
            hour = (hour + 1) % 24;
        }
        return hours;
    }

    /**
     * The hours as ranges of consecutive hours, e.g. [0..8, 19..23] gives "(0 - 8 Hr, 19 - 23 Hr)".
     */
    public static String getRanges(List<Integer> hours) {
        StringBuilder ranges = new StringBuilder("(");
        int i = 0;
        while (hours != null && i < hours.size()) {
            int from = hours.get(i);
            int to = from;
            while (i + 1 < hours.size() && hours.get(i + 1) == to + 1) {
                to = hours.get(++i);
            }
            if (ranges.length() > 1) {
                ranges.append(", ");
            }
            ranges.append(from).append(" - ").append(to).append(" Hr");
            i++;
        }
        return ranges.append(")").toString();
    }

    /**
     * The free space, in GB, of the disk the server is installed on.
     */
    public static String getFreeDiskSpace() {
        File home = new File(System.getProperty("server.home", "."));
        return String.format(java.util.Locale.ENGLISH, "%.2f", home.getUsableSpace() / (1024.0 * 1024 * 1024));
    }

    /**
     * The least free disk space, in GB, the server is set to keep (setting minDiskSpace); "0"
     * when none is set.
     */
    public static String getMinDiscSpace() {
        Object value = CommonUtil.getSysConfiguration("minDiskSpace");
        return value != null ? value.toString() : "0";
    }

    /**
     * The first and last ID of the ID range of the collector; null when it cannot be read.
     */
    public Long[] getIDRangeForCollectors(Long collectorId) {
        try {
            return AdminServerUtil.getInstance().getIDRangeForCollector(collectorId);
        } catch (EnterpriseException e) {
            LOGGER.log(Level.SEVERE, "ID range of collector " + collectorId + " could not be read", e);
            return null;
        }
    }

    /**
     * The mail address of the user, null when the user has none or it cannot be read.
     */
    public String getUserMailId(Long userId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        try {
            DataObject contact = PersistenceDBUtil.getPersistence().get(query);
            return contact.isEmpty() ? null : (String) contact.getFirstValue("AaaContactInfo", "EMAILID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Mail address of user " + userId + " could not be read", e);
            return null;
        }
    }

    private static Set<Long> getLongs(String table, String column, String keyColumn, Set<Long> keys) throws DataAccessException {
        Set<Long> values = new HashSet<Long>();
        if (keys == null || keys.isEmpty()) {
            return values;
        }
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(table,
                new Criteria(Column.getColumn(table, keyColumn), keys.toArray(), QueryConstants.IN));
        Iterator<?> rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            values.add((Long) ((Row) rows.next()).get(column));
        }
        return values;
    }

    private static Set<Long> getAll(String table, String column) throws DataAccessException {
        Set<Long> values = new HashSet<Long>();
        Iterator<?> rows = PersistenceDBUtil.getPersistence().get(table, (Criteria) null).getRows(table);
        while (rows.hasNext()) {
            values.add((Long) ((Row) rows.next()).get(column));
        }
        return values;
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }
}
