/*
 * Reads one device's settings with a single joined query and returns them as a JSON object keyed
 * by column name, plus derived flags. The caller either picks the columns or takes a default set.
 * The caller also says whether the result is for a client, which drops the ID columns, the option
 * lists and all credential lookups. After the query, the first row's category decides which fields
 * are added, credentials are resolved through the credential handler, and each selected column is
 * copied into the JSON. When no row matches, a status-code exception is thrown.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.clientapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONObject;

public class DeviceDataSource {
    /**
     * Shorthand for the non-client form, so ID columns, option lists and credential details are
     * all included.
     */
    public static JSONObject getDeviceDetails(Long deviceID, ArrayList<Column> columnArrayList) throws Exception {
        return getDeviceDetails(deviceID, columnArrayList, false);
    }

    public static JSONObject getDeviceDetails(Long deviceID, ArrayList<Column> columnArrayList,boolean isDataForClient) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        // The inner joins to Hosts, HostDetails and ELALogCollectors drop any device lacking those
        // rows. The left joins keep a device that has no domain mapping or no configured log
        // formats.
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ITSFNetworkNodeDomainMap", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID, QueryConstants.EQUAL);
        Criteria avoidFIMLogStore = new Criteria(Column.getColumn("ELAEventLogStoreConfig", "ISDEFAULT"), new Boolean[]{Boolean.TRUE, null}, QueryConstants.IN);
        selectQuery.setCriteria(criteria.and(avoidFIMLogStore));

        ArrayList<Column> columnList = new ArrayList<>();
        // Key and ID columns are selected only for non-client data. Aliases such as HOST_ID_1 give
        // each duplicated column name its own select alias.
        if (!isDataForClient) {
            columnList.add(Column.getColumn("HostDetails", "HOST_ID"));
            columnList.add(Column.getColumn("HostDetails", "SLID"));
            columnList.add(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS", "HOST_DETAILS_LC_STATUS"));
            columnList.add(Column.getColumn("Hosts", "HOST_ID", "HOST_ID_1"));
            columnList.add(Column.getColumn("Hosts", "NODE_INFO_ID"));
            columnList.add(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID_1"));
            columnList.add(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID", "DOMAIN_MAP_GUID"));
            columnList.add(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID", "DOMAIN_MAP_NODE_INFO_ID"));
            columnList.add(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
            columnList.add(Column.getColumn("ELALogCollectors", "TYPE_ID"));
            columnList.add(Column.getColumn("ELAEventLogStoreConfig", "EVT_COLL_MODE"));
        }
        // With no caller list, a default column set is used. A caller list is appended as given
        // and must include HostDetails.TYPE, because its value is read with toString below and a
        // missing entry throws NullPointerException.
        if (columnArrayList == null) {
            columnList.add(Column.getColumn("HostDetails", "TYPE"));
            columnList.add(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"));
            columnList.add(Column.getColumn("Hosts", "DISPLAY_NAME"));
            columnList.add(Column.getColumn("HostDetails", "MON_INTERVAL"));
            columnList.add(Column.getColumn("HostDetails", "SYSLOG_PORT"));
            columnList.add(Column.getColumn("HostDetails", "ENCODING"));
            columnList.add(Column.getColumn("HostDetails", "TIMEZONE"));
            // Status and GUID columns join the default set only when the domain utility reports
            // GUIDs as editable.
            if (ImplProvider.getDomainUtilImpl().isGUIDEditable()) {
                columnList.add(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));
                columnList.add(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"));
            }
            if (!isDataForClient) {
                columnList.add(Column.getColumn("ELANetworkNodeInfo", "NAME"));
                columnList.add(Column.getColumn("HostDetails", "ISINHERITED"));
                columnList.add(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
                columnList.add(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
                columnList.add(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"));
                columnList.add(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"));
                columnList.add(Column.getColumn("HostDetails", TableNameConstants.HostDetails.CREDENTIAL_ID));
                columnList.add(Column.getColumn("HostDetails", "IMAGE"));
            }
        } else {
            columnList.addAll(columnArrayList);
        }

        selectQuery.addSortColumn(new SortColumn(Column.getColumn("HostDetails", "HOST_ID"), true));
        selectQuery.addSelectColumns(columnList);

        // Only the first row of the result is read below, so any further joined rows for the same
        // device, such as one per configured log format, are ignored.
        LinkedList<HashMap<Column, Object>> result = DBDataSource.getRows(selectQuery, 0, 1);

        JSONObject deviceDetails = new JSONObject();
        if (result.size() > 0) {
            HashMap<Column, Object> hashMap = result.getFirst();
            Column type_colName = Column.getColumn("HostDetails", "TYPE");
            DeviceCategory category = DeviceCategory.getCategory(hashMap.get(type_colName).toString());
            Object domainID = hashMap.get(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
            Object workgroupID = hashMap.get(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"));
            Object credetialID = hashMap.get(Column.getColumn("HostDetails", TableNameConstants.HostDetails.CREDENTIAL_ID));

            // Only the TYPE value in the row map is replaced with the generic unknown-category
            // name. The local category keeps the real value, so the later checks can still tell
            // EXTENDED_APPL_WINDOWS apart. For example, a device typed EXTENDED_APPL_SYSLOG is
            // output with the unknown-category name but still gets ENCODING and TIMEZONE.
            if (category.equals(DeviceCategory.UNKNOWN) || category.equals(DeviceCategory.EXTENDED_APPL_SYSLOG) || category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) {
                hashMap.put(type_colName, DeviceCategory.UNKNOWNCATEGORY.getCategoryName());
            }

            // EXTENDED_APPL_WINDOWS devices get no encoding or time-zone fields. The
            // supported-encoding and time-zone lists are added only for non-client data.
            if (!category.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) {
                if (!isDataForClient) {
                    deviceDetails.put("SUPPORTED_ENCODINGS", FileEncodingUtil.getAllSupportedFileEncodings());
                    deviceDetails.put("TIME_ZONE_LIST", TimeZoneUtil.getTimeZoneListJsonArray());
                }
                deviceDetails.put("ENCODING", hashMap.get(Column.getColumn("HostDetails", "ENCODING")));
                deviceDetails.put("TIMEZONE", hashMap.get(Column.getColumn("HostDetails", "TIMEZONE")));
            }
            if (!isDataForClient) {
                // Any exception from the credential lookups is printed and swallowed, so the
                // details are still returned without whichever credential fields had not yet been
                // set.
                try {
                    if (credetialID != null) {
                        HostCredential crd = HostCredentialHandler.getADSCredential((Long) credetialID);
                        crd.resolveDomainAndUserName();
                        // Stored in the row map rather than the JSON, so the copy loop below emits
                        // it under the column name USER_NAME.
                        hashMap.put(Column.getColumn("ADSCredentials", "USER_NAME"), crd.getUserNameWithDomain());
                        deviceDetails.put("IS_DEFAULT_AUTHENTICATION", Boolean.TRUE);
                    } else {
                        deviceDetails.put("IS_DEFAULT_AUTHENTICATION", Boolean.FALSE);
                    }
                    // AS400 devices skip the domain and workgroup lookups. Otherwise a domain ID
                    // takes precedence, and a workgroup ID is used only when no domain ID is set.
                    if (!category.equals(DeviceCategory.AS400)) {
                        if (domainID != null) {
                            HostCredential crd = HostCredentialHandler.getCredentialFromDomainID((Long) domainID);
                            crd.resolveDomainAndUserName();
                            deviceDetails.put("DOMAIN_DETAILS", new JSONObject().put("USER_NAME", crd.getUserNameWithDomain()));
                            Object nodeInfoId = hashMap.get(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID"));
                            Object status = hashMap.get(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));
                            // Decommissioned requires a domain-map node ID and a status equal to
                            // 1017970. The status is unboxed only when that node ID is non-null,
                            // and a null status there throws NullPointerException, which the catch
                            // below absorbs.
                            deviceDetails.put("IS_DECOMMISSIONED", (nodeInfoId != null) && ((int) status == 1017970));
                        } else if (workgroupID != null) {
                            HostCredential crd = HostCredentialHandler.getCredentialFromWrkGrupID((Long) workgroupID);
                            crd.resolveDomainAndUserName();
                            // Workgroup details carry the plain user name, while domain details
                            // carry the name with its domain.
                            deviceDetails.put("WORKGROUP_DETAILS", new JSONObject().put("USER_NAME", crd.getUserName()));
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            // Each selected column is written under its bare column name, so same-named columns
            // from different tables overwrite one another in HashMap iteration order. Because
            // org.json's put removes the key for a null value, null columns are absent from the
            // output.
            Set<Column> keySet = hashMap.keySet();
            for (Column column : keySet) {
                deviceDetails.put(column.getColumnName(), hashMap.get(column));
            }
            // Written after the loop so the ELANetworkNodeInfo value wins over the same-named
            // Hosts column.
            deviceDetails.put("NODE_INFO_ID", hashMap.get(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID")));
            Long collectorID = (Long) hashMap.get(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
            // TYPE_ID must be selected whenever COLLECTOR_ID is, since equals is called on it
            // without a null check.
            if (collectorID != null) {
                Long typeID = (Long) hashMap.get(Column.getColumn("ELALogCollectors", "TYPE_ID"));
                if (typeID.equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID())) {
                    deviceDetails.put("IS_AGENT", true);
                } else {
                    deviceDetails.put("IS_AGENT", false);
                }
                // Only Windows categories with a collector get the real-time limit check, which is
                // run for this single device ID.
                if (category == DeviceCategory.EXTENDED_APPL_WINDOWS || category == DeviceCategory.WINDOWS) {
                    boolean isRealTimeCollectionAllowed = DeviceUtil.IsNumOfRealTimeDevicesInLimit(new Long[]{deviceID});
                    deviceDetails.put("IS_REALTIME_LC_ALLOWED", isRealTimeCollectionAllowed);
                }
            } else {
                deviceDetails.put("IS_AGENT", false);
            }
            // The mode comes from the left-joined store row and may be null, in which case
            // LOGCOLLECTIONMODE is left out.
            Integer eventCollectionMode = (Integer) hashMap.get(Column.getColumn("ELAEventLogStoreConfig", "EVT_COLL_MODE"));
            if (eventCollectionMode != null) {
                deviceDetails.put("LOGCOLLECTIONMODE", LCCommonDataProvider.EventCollectionMode.getName(eventCollectionMode));
            }
            return deviceDetails;
        }
        // Reached when the query returns no row, for example for an unknown ID or for a device
        // filtered out by the inner joins or the store criteria.
        throw BaseStatusCode.getBaseStatusCode(7940);
    }
}
