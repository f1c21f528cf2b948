/*
 * Builds query criteria that filter device (host) listing tables from the parameters of a table
 * request. getDeviceFilterCriteria starts from a base that drops CASB hosts and applies the
 * cloud-source filter, then merges in optional filters read from the request: dashboard status,
 * local-only, skipping unknown or threat types, and an OS/category filter. The Windows domain or
 * workgroup case queries a detail table so that devices can also be pulled in by name. Other
 * helpers limit device ids to what the caller's delegation allows, and turn a JSON list of state
 * codes into an OR of host and log collector status conditions. Every method is static and the
 * only shared field is the logger.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBasedFilters {
    
    private static final Logger LOGGER = Logger.getLogger(DeviceBasedFilters.class.getName());
    
    /**
     * Search and default sort both use Hosts.DISPLAY_NAME, so the column a user searches on is
     * also the column the list is ordered by.
     */
    public static Column getDefaultSearchColumn(){
        return Column.getColumn("Hosts", "DISPLAY_NAME");
    }

    
    public static SortColumn getDefaultSortColumn(){
        return new SortColumn (Column.getColumn("Hosts", "DISPLAY_NAME"), true);
    }
    
    /**
     * Conditions are merged in a fixed order; each optional one is added only when its request key
     * is present (or, for SKIP_ATA_SOURCE, true), so with no optional keys the result is just the
     * CASB exclusion plus the cloud-source filter. The clientRequestHandler parameter is not read
     * here.
     */
    public static Criteria getDeviceFilterCriteria(ClientRequestHandler clientRequestHandler,
            ClientTableDBRequestHandler requestHandler) {

        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"),
                DeviceCategory.CASB.getCategoryName(), QueryConstants.NOT_EQUAL);

        criteria = criteria.and(CommonFunctions.getCloudSourceFilterCriteria(false));

        // Despite the key name, this value is a dashboard status word (ENABLED, DISABLED, ACTIVE,
        // INACTIVE); any other word makes dashBoardFilterBasedonStatus return null, and that null
        // is what gets passed on for merging.
        Object deviceStatus = requestHandler.getOptObject("DEVICE_TYPE", null);

        if (deviceStatus != null) {
            criteria = ITSFCommonUtil.getCombinedCriteria(criteria, dashBoardFilterBasedonStatus(deviceStatus.toString()));
        }

        Object localDeviceFlag = requestHandler.getOptObject("GET_LOCAL_DEVICE", null);

        // Boolean.valueOf on the string is true only for "true" in any letter case, so "1" or
        // "yes" leave the local-only filter off.
        if (localDeviceFlag != null && Boolean.valueOf(localDeviceFlag.toString())) {
            criteria = ITSFCommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 0, QueryConstants.EQUAL));
        }
        
        Object unknonwDevice = requestHandler.getOptObject("SKIP_UNKNOWN_DEVICE", null);
        
        // Unknown hosts are stored under two separate category names, so both must be excluded to
        // skip them.
        if (unknonwDevice != null && Boolean.valueOf(unknonwDevice.toString())) {
            criteria = ITSFCommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWN.getCategoryName(), QueryConstants.NOT_EQUAL));
            criteria = ITSFCommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.UNKNOWNCATEGORY.getCategoryName(), QueryConstants.NOT_EQUAL));
        }

        // The default "false" keeps toString from being called on null when the key is absent.
        if(Boolean.parseBoolean(requestHandler.getOptObject("SKIP_ATA_SOURCE", "false").toString())) {
            criteria = ITSFCommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.THREAT.getCategoryName(), QueryConstants.NOT_EQUAL));
        }

            Object osType = requestHandler.getOptObject("OS_TYPE", null);
            Object subType = requestHandler.getOptObject("CATEGORY_TYPE", null);
            Object categoryID = requestHandler.getOptObject("CATEGORY_ID", null);

        // Category type and id are used only when OS_TYPE is present; on their own they have no
        // effect.
        if(osType != null){
            criteria = ITSFCommonUtil.getCombinedCriteria(criteria, deviceManagementFilterBasedOnCategory(categoryID, osType.toString(), subType));
        }

        return criteria;
    }

    /**
     * Non-Windows values return shared criteria from DeviceUtil: SYSLOG gets the syslog criteria
     * and any other string gets the other-devices criteria. Windows always filters on the WINDOWS
     * type and adds a domain or workgroup condition only when both subType and id are given and
     * the id is positive. osType must be non-null, as getDeviceFilterCriteria guarantees.
     */
    private static Criteria deviceManagementFilterBasedOnCategory(Object id, String osType, Object subType) {

        if(osType != null && osType.toString().equalsIgnoreCase("WINDOWS")){

            Criteria crit = new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), QueryConstants.EQUAL);
            if(subType != null && id != null) {

                String subtypeString = subType.toString();
                // The id may arrive as a Long or as any object whose text is a number; text that
                // is not a number makes Long.valueOf throw NumberFormatException.
                Long categoryID = id instanceof Long ? (Long) id : Long.valueOf(id.toString());

                // A zero or negative id leaves just the WINDOWS type condition, listing every
                // Windows device.
                if(categoryID > 0) {

                    // Any subtype other than DOMAIN (in any letter case) is handled as a
                    // workgroup.
                    if (subtypeString.equalsIgnoreCase("DOMAIN")){

                        Criteria domainCrit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), categoryID, QueryConstants.EQUAL);
                        domainCrit = domainOrWgDeviceCriteria(categoryID, "ELADomainComputerDetails", "DOMAIN_ID", domainCrit);
                        crit = crit.and(domainCrit);

                    } else {

                        Criteria wgCrit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), categoryID, QueryConstants.EQUAL);
                        wgCrit = domainOrWgDeviceCriteria(categoryID, "ELAWorkgroupComputerDetails", "WORKGROUP_ID", wgCrit);
                        crit = crit.and(wgCrit);

                    }
                }
            }
            return crit;

        } else {

            if (osType.equalsIgnoreCase("SYSLOG")) {
                return DeviceUtil.getSyslogCriteria();
            } else {
                return DeviceUtil.getOtherDevicesCriteria();
            }
        }
    }

    /**
     * Widens the given criteria to also match devices with no id in ELANetworkNodeInfo whose NAME
     * appears in the detail table for this category. Example: category 5 with detail rows named
     * "pc1" and "pc2" yields (ELANetworkNodeInfo.DOMAIN_ID = 5) OR (ELANetworkNodeInfo.DOMAIN_ID
     * is null AND NAME IN ("pc1","pc2")). If no detail rows match or the lookup throws, the input
     * criteria comes back unchanged.
     */
    private static Criteria domainOrWgDeviceCriteria(Long categoryID,String tableName,String columnName, Criteria criteria) {
                Criteria idCriteria = new Criteria(Column.getColumn(tableName, columnName), categoryID, QueryConstants.EQUAL);

                try {

                    DataObject dobj = PersistenceHandler.getPersistence().get(tableName, idCriteria);

                    if (!dobj.isEmpty()) {
                        Iterator<?> iterator = dobj.getRows(tableName);
                        // The set drops duplicate names and rows with a null NAME are skipped, so
                        // the IN list holds each non-null name once.
                        HashSet<String> domainWGDevices = new HashSet<>();

                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            if (row.get("NAME") != null) {
                                domainWGDevices.add(row.get("NAME").toString());
                            }
                        }

                        // The null test limits the name match to nodes not already linked by id,
                        // so the OR only adds devices the id condition cannot reach.
                        Criteria existInDomainAlready = new Criteria(Column.getColumn("ELANetworkNodeInfo", columnName), null, QueryConstants.EQUAL);
                        existInDomainAlready = existInDomainAlready.and(Column.getColumn("ELANetworkNodeInfo", "NAME"),
                                domainWGDevices.toArray(new String[domainWGDevices.size()]), QueryConstants.IN, false);
                        criteria = criteria.or(existInDomainAlready);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception at domainOrWgDeviceCriteria: ", e);
                }
                return criteria;
    }
    
    /**
     * When the request carries the key, the requested ids are used, narrowed to the caller's
     * allowed devices unless the caller has full data access. If none survive, the IN list is
     * empty. Without the key, building the criteria is left to the user-access implementation from
     * ImplProvider.
     */
    public static Criteria getDeviceCriteriaFromUserResource(ClientRequestHandler clientRequestHandler,
            ClientTableDBRequestHandler requestHandler,String tableName, String columnName, String requestkey) throws BaseStatusCode {

        Criteria criteria = null;

        if(requestHandler.containsParameter(requestkey)) {
            // Copying into a HashSet drops repeated ids and gives retainAll a mutable set to trim.
            HashSet<Object> set = new HashSet<>(requestHandler.getCustomValues(requestkey, tableName, columnName, true));
            if(!DelegationUtil.checkItHasFullDataAccess(clientRequestHandler)) {
                Set<Long> allowedDevice = DelegationUtil.getAllAllowedDevices(clientRequestHandler);
                set.retainAll(allowedDevice);
            }
            criteria = new Criteria(Column.getColumn(tableName,columnName), set.toArray(new Object[set.size()]), QueryConstants.IN);
        } else {
            criteria = ImplProvider.getUserAccessImpl().getDeviceOrGroupCriteria(clientRequestHandler, requestHandler, tableName, columnName, requestkey);
        }
        return criteria;

    }
    
    /**
     * Maps a dashboard status word to criteria; the string must be non-null because switch on a
     * String calls its hashCode.
     */
    private static Criteria dashBoardFilterBasedonStatus(String deviceStatus) {

        switch (deviceStatus) {

            case "ENABLED":
                return new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"),LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL);

            case "DISABLED":
                return new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"),LogCollectionStatus.DISABLED.getStatus(), QueryConstants.EQUAL);


            // ACTIVE needs log collection not disabled, a collector status outside every listed
            // failure, stop or manual state, and a host status equal to the organisation code of
            // base status 0.
            case "ACTIVE":
                Criteria active = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL);
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.INSTALLFAILED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.CRASHED.getStatus(), QueryConstants.NOT_EQUAL));                 
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.UPGRADEFAILED.getStatus(), QueryConstants.NOT_EQUAL));                                  
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.UPGRADEFAILEDACESSDENIED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.UPGRADEFAILEDNETWORKERROR.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.INSTALLFAILEDACCESSDENIED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.INSTALLFAILEDRPCFAILED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.STOPSCHEDULED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.STOPACTIONSTARTED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.START_MANUAL.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.RESTART_MANUAL.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.STOPPED.getStatus(), QueryConstants.NOT_EQUAL)); 
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.STOP_MANUAL.getStatus(), QueryConstants.NOT_EQUAL)); 
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.AGENT_ALREADY_INSTALLED.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.AUDIT_SERVICE_UNAVAILABLE.getStatus(), QueryConstants.NOT_EQUAL)); 
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.ACL_PACKAGE_UNAVAILABLE.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.ACCESS_RESTRICTION_SELINUX.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.SSH_CONNECTION_FAILURE.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.MANUAL_INSTALL.getStatus(), QueryConstants.NOT_EQUAL));
                active = active.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.PLATFORM_NOT_SUPPORTED.getStatus(), QueryConstants.NOT_EQUAL));
                return active.and(new Criteria(Column.getColumn("HostDetails", "STATUS"), BaseStatusCode.getBaseStatusCode(0).getOrgStatusCode(), QueryConstants.EQUAL));

            // INACTIVE matches disabled collection OR a host status other than that code. A host
            // with enabled collection and a matching host status but a failed collector matches
            // neither ACTIVE nor INACTIVE.
            case "INACTIVE":
                Criteria inactive = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), QueryConstants.EQUAL);
                return inactive.or(new Criteria(Column.getColumn("HostDetails", "STATUS"), BaseStatusCode.getBaseStatusCode(0).getOrgStatusCode(), QueryConstants.NOT_EQUAL));
            default:
                return null;
        }
    }

    /**
     * Returns true when the request has no id under the key. Otherwise the result depends on
     * DelegationUtil.isDeviceDelegated for that id.
     */
    public static boolean checkISAllowedDeviceList(ClientRequestHandler clientRequestHandler,
            ClientTableDBRequestHandler requestHandler, String requestKey) throws BaseStatusCode{

        Object deviceID = requestHandler.getOptLong(requestKey, null);

        if (deviceID != null && !DelegationUtil.isDeviceDelegated(clientRequestHandler, (Long) deviceID)) {       
            return false;
        }

        return true;
    }
    
    /**
     * Reads the JSON array under groupId as integer state codes, builds one condition per code,
     * ORs them together and merges the result into the given criteria. Example: [0, 1017970]
     * yields (healthy-host condition) OR (LOG_COLLECTION_STATUS = 1017970). With no such key, the
     * input comes back unchanged. Any exception, such as a non-integer element, is logged, and the
     * criteria as it was before this call is returned, since it is reassigned only after the loop.
     */
    public static Criteria addDeviceStateCriteria(JSONObject filters, String groupId, Criteria criteria) {
        try {
            if(filters.has(groupId)) {
                Criteria filterCriteria = null;
                JSONArray groupFilter = filters.getJSONArray(groupId);
                Criteria temp;
                for(int i=0; i<groupFilter.length();i++) {
                    temp=null;
                    switch(groupFilter.getInt(i)) {
                        case 0:
                            // Code 0 requires host status 0 and a collector status in neither the
                            // INSTALL_FAILED nor the OTHER_FAILURE group.
                            temp = new Criteria(Column.getColumn("HostDetails", "STATUS"), 0, QueryConstants.EQUAL)
                                    .and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.INSTALL_FAILED), QueryConstants.NOT_IN))
                                    .and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.OTHER_FAILURE), QueryConstants.NOT_IN));
                            break;
                        case 1:
                            // Chained calls apply left to right, so this reads ((host status not 0
                            // OR install failed OR other failure) AND host status not 1017970).
                            // Hosts with that status are left to their own code below.
                            temp = new Criteria(Column.getColumn("HostDetails", "STATUS"), 0, QueryConstants.NOT_EQUAL)
                                    .or(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.INSTALL_FAILED), QueryConstants.IN))
                                    .or(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.getStatusArray(LCStatus.StatusGroup.OTHER_FAILURE), QueryConstants.IN))
                                    .and(new Criteria(Column.getColumn("HostDetails","STATUS"),1017970,QueryConstants.NOT_EQUAL));
                            break;
                        case 1017970:
                            temp = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 1017970, QueryConstants.EQUAL);
                            break;
                        default:
                            temp = null;
                            break;
                    }
                    // The first recognised code seeds the filter and each later one is ORed on, so
                    // any listed state is enough for a device to match.
                    if(filterCriteria != null) {
                        filterCriteria = filterCriteria.or(temp);
                    } else {
                        filterCriteria = temp;
                    }
                }
                criteria = ITSFCommonUtil.getCombinedCriteria(criteria, filterCriteria);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
        
        return criteria;
    }
    
}
