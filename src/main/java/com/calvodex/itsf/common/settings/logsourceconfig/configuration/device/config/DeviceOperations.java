/*
 * Static helpers that change monitored devices in the persistence store and then notify the
 * collection, monitoring and sync services. Each public method takes an array of device IDs,
 * changes status, monitor interval, IP refresh, credentials or deletion rows in bulk with query
 * criteria, and then calls ImplProvider services so other components pick up the change. Most
 * methods return a JSONObject with STATUS and STATUS_MESSAGE and catch their own exceptions, so
 * callers must check STATUS rather than rely on a thrown error. Some methods treat the IDs as
 * HOST_ID values and others as NODE_INFO_ID values, and getHostId maps the second kind to the
 * first.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.devicegroup.actions.ITSFExtendedDeviceActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static device operations; the only shared state is the logger.
 */
public class DeviceOperations
{
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(DeviceOperations.class.getName());
    /**
     * @Enable / Disable Devices
     */
    public static JSONObject enableOrDisableDevice(Long[] deviceIds,int status,Locale locale,DeviceCategory category)
    {
        // Stays empty if an exception occurs before a STATUS is put, so a caller can receive an
        // object with no STATUS key at all.
        JSONObject response_data=new JSONObject();
        try
        {
            Persistence PERSISTENCE= PersistenceHandler.getPersistence();
            String successKey  = "eventlog.inheritedhost.status.message.success";
            StringBuffer response_text=new StringBuffer();


            // Every selection below starts from these host IDs plus a check of each host's current
            // collection status against the requested status.
            Criteria parentCrit=new Criteria(Column.getColumn("Hosts","HOST_ID"),deviceIds,8);
            parentCrit=parentCrit.and(new Criteria(Column.getColumn("HostDetails","LOG_COLLECTION_STATUS"),LogCollectionStatus.getStatus(status).getStatus(),1));

            // One query object is reused for four reads; only its criteria change between calls,
            // so the joins and the sort by host name apply to all four result sets.
            SelectQueryImpl deviceSql=new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
            deviceSql.addSelectColumn(Column.getColumn(null,"*"));
            deviceSql.addJoin(new Join("ELANetworkNodeInfo","Hosts",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},1));
            deviceSql.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},1));
            deviceSql.addJoin(new Join("ELANetworkNodeInfo",ADSDomainHandler.tableName,new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"},1));
            deviceSql.addSortColumn(new SortColumn("Hosts","HOST_NAME",true));

            Criteria ibmCrit=new Criteria(Column.getColumn("HostDetails","TYPE"),DeviceCategory.AS400.getCategoryName(),0);

            Criteria inheritedCrit=new Criteria(Column.getColumn("HostDetails","ISINHERITED"), 1,0);

            // Its first criterion is the same as inheritedCrit with an extra SOURCE_PRODUCT null
            // check, so every row in oldAdapRequest is also in inheritedDevice and gets both the
            // inherited and the other-device update.
            Criteria inheritedOldCrit=new Criteria(Column.getColumn("HostDetails","ISINHERITED"), 1,0);
            inheritedOldCrit=inheritedOldCrit.and(new Criteria(Column.getColumn("HostDetails","SOURCE_PRODUCT"),null,0));



            Criteria others=new Criteria(Column.getColumn("HostDetails","TYPE"),DeviceCategory.AS400.getCategoryName(),1);
            others=others.and(new Criteria(Column.getColumn("HostDetails","ISINHERITED"), 0,0));

            // All four reads run before the log store status is written at the next step, so the
            // sets reflect the hosts' state before the change.
            deviceSql.setCriteria(parentCrit.and(ibmCrit));
            DataObject imbDevice=PERSISTENCE.get(deviceSql);

            deviceSql.setCriteria(parentCrit.and(others));
            DataObject normalDevice=PERSISTENCE.get(deviceSql);

            deviceSql.setCriteria(parentCrit.and(inheritedCrit));
            DataObject inheritedDevice=PERSISTENCE.get(deviceSql);

            deviceSql.setCriteria(parentCrit.and(inheritedOldCrit));
            DataObject oldAdapRequest=PERSISTENCE.get(deviceSql);

            try
            {
                // A DataAccessException here is only logged; the per-type updates below still run,
                // so the log store and the host tables can end up out of step.
                LogStoreHandler.setLogCollectionStatus(deviceIds,category.getCategoryName(),status);
            }
            catch(DataAccessException e)
            {
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
            }
            
            if(!imbDevice.isEmpty())
            {
                DeviceAPI.updateIBMDevices(imbDevice,status);
            }

            if(!normalDevice.isEmpty())
            {
                DeviceAPI.updateOtherDevices(normalDevice,status,false);
            }

            if(!inheritedDevice.isEmpty())
            {
                // updateInheritedDevices receives response_data and can add an ERROR array of
                // resource keys, which decides the STATUS below.
                DeviceAPI.updateInheritedDevices(inheritedDevice,status,response_data);
            }

            if(!oldAdapRequest.isEmpty())
            {
                LOGGER.info("WARNING : Request processed based on Old ADAP request  enableOrDisableDevice");
                // The third argument is true only when the host database does not report a managed
                // server.
                DeviceAPI.updateOtherDevices(oldAdapRequest,status,!ImplProvider.getHostDBImpl().isManagedServer());
            }

            ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
            // Each ERROR entry is a resource key that is resolved in the caller's locale; for keys
            // a and b the message becomes text(a);text(b).
            if(response_data.length()!=0 && response_data.has("ERROR"))
            {
                response_data.put("STATUS",false);
                JSONArray array=response_data.getJSONArray("ERROR");
                for(int index=0;index<array.length();index++)
                {
                    // The ternary only decides whether a ';' separator goes before the next
                    // resolved message.
                    response_text=response_text.length()!=0 ? response_text.append(';').append(bundle.getString(array.optString(index,null))) : response_text.append(bundle.getString(array.optString(index,null)));
                }
            }
            else
            {
                response_data.put("STATUS",true);
                response_text.append(bundle.getString(successKey));
            }
            // Change notifications are sent for every requested ID whether or not an error was
            // recorded; a status other than ENABLED, DISABLED or SCANNING sends none.
            for(Long deviceId : deviceIds)
            {
               switch(LogCollectionStatus.getStatus(status))
               {
                   case ENABLED:
                       ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId,LCModifiedOperation.ENABLE,LCModifiedCategory.DEVICE);
                       break;
                   case DISABLED:
                       ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId,LCModifiedOperation.DISABLE,LCModifiedCategory.DEVICE);
                       break;
                   case SCANNING:
                       ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId,LCModifiedOperation.SCAN_NOW,LCModifiedCategory.DEVICE);
                       break;
                   default:
               }
            }
            response_data.put("STATUS_MESSAGE",response_text.toString());
            // Device allocation is synced only after the status message is stored, and it is
            // skipped if any earlier step throws.
            ImplProvider.getHostDBImpl().syncDeviceAllocation();
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return response_data;
    }

    /**
     * Forwards the DNS name to the schedule actions service; its exceptions reach the caller
     * unchanged.
     */
    public static void handleIBMScheduleDetails(String dns_name) throws Exception
    {
        ImplProvider.getScheduleActionsImpl().handleIBMScheduleDetails(dns_name);
    }

    /**
     * @check Deleting ADS based or ELA based Device
     */
    public static boolean checkisAdapDevicePresent(Object[] deviceIdArray)
    {
        // Returns true when at least one of the given IDs has a HostDetails row matching
        // ISINHERITED 1, counted through the DB util service.
        Criteria criteria=new Criteria(Column.getColumn("HostDetails","HOST_ID"),deviceIdArray,8);
        criteria=criteria.and(new Criteria(Column.getColumn("HostDetails","ISINHERITED"),1L,0));
        if(ImplProvider.getDBUtilImpl().getCountInt("HostDetails",criteria)>0)
        {
            return true;
        }
        return false;
    }

    /**
     * The optional flag's first element marks a sync request; without it, any inherited device
     * among the IDs makes the call throw a base status code before anything is deleted.
     */
    public static boolean deleteDevice(final Long[] deviceIds,final Long userID,boolean ...flag) throws Exception
    {
    	boolean isSyncRequest = flag.length>0 ? flag[0]:false;
    	if( !isSyncRequest && DeviceOperations.checkisAdapDevicePresent(deviceIds))
    	{
    		throw BaseStatusCode.getBaseStatusCode(7426);
    	}
    	else
    	{
	        // The whole flag array, not just the first element, is passed on to build the data
	        // object to delete.
	        deleteDeviceDetails(ImplProvider.getHostDBImpl().getDeleteDataObject(deviceIds,flag));
	        // LogCollectionAlert rows are removed only after the device deletion succeeds, and the
	        // access cache is cleared last so it is rebuilt without the removed hosts.
	        ITSFDBUtil.deleteExistingRows("LogCollectionAlert",new Criteria(Column.getColumn("LogCollectionAlert","HOST_ID"),deviceIds,8));
	        UserAccessResource.removeAllCache();
    	}
        return true;
    }

    /**
     * Runs the post-delete actions, then an immediate host sync labelled "Delete Device", then an
     * allocation sync; it returns true or throws.
     */
    private static boolean deleteDeviceDetails(DataObject deivceDO) throws Exception
    {
        ImplProvider.getPostActionsImpl().deleteActions(deivceDO);
        ImplProvider.getHostDBImpl().synchronizeNow("Delete Device");
        ImplProvider.getHostDBImpl().syncDeviceAllocation();
        return true;
    }

    /**
     * Marks the hosts as PING and queues their nodes for monitoring with high priority.
     */
    public static void pingDevices(Long[] hostIds)
    {
        // Exceptions are printed and swallowed, so the caller gets no sign of failure.
        try
        {
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("Hosts"));
            selectQuery.addJoin(new Join("Hosts","HostDetails",new String[] {"HOST_ID" },new String[]{ "HOST_ID" },2));

            selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails","*"));

            // The same criterion drives both the status update and the read, so only hosts whose
            // HostDetails rows were set to PING are queued.
            Criteria criteria=new Criteria(Column.getColumn("HostDetails","HOST_ID"),hostIds,8);
            selectQuery.setCriteria(criteria);

            // The status is written before the read; if the read then fails, the hosts stay PING
            // without being queued for monitoring.
            DataBaseReqestProcessor.executeUpdateQuery("HostDetails","LOG_COLLECTION_STATUS", LogCollectionStatus.PING.getStatus(),criteria);

            DataObject devices=PersistenceHandler.getPersistence().get(selectQuery);
            Iterator<?> deviceItr = devices.getRows("Hosts");
            while(deviceItr.hasNext())
            {
                Row deviceDetails = (Row)deviceItr.next();
                // The monitor queue takes node IDs, so each host is mapped to its NODE_INFO_ID
                // before it is added.
                Long nodeId=(Long)deviceDetails.get("NODE_INFO_ID");
                ImplProvider.getMonitorImpl().add(nodeId,Priority.HIGH);
            }
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }


    /**
     * Writes one MON_INTERVAL value to every listed host; STATUS_MESSAGE holds the resource key
     * itself, not localized text.
     */
    public static JSONObject updateMonitorInterval(Long[] deviceIds,long interval)
    {
        JSONObject response_data=new JSONObject();
        String successKey  = "eventlog.inheritedhost.status.message.success";
        try
        {
            try
            {
                Criteria criteria=new Criteria(Column.getColumn("HostDetails","HOST_ID"),deviceIds,8);
                DataBaseReqestProcessor.executeUpdateQuery("HostDetails", "MON_INTERVAL",interval,criteria);
                response_data.put("STATUS" ,true);
                response_data.put("STATUS_MESSAGE" ,successKey);
            }
            catch (Exception e)
            {
                // Any failure of the update, including an empty or unknown ID list rejected by the
                // store, reports the failure key instead of throwing.
                response_data.put("STATUS", false);
                response_data.put("STATUS_MESSAGE", "ember_failed");
            }
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return response_data;
    }

    /**
     * The IDs are used as NODE_INFO_ID values here, not host IDs; with refresh disabled nothing is
     * done and STATUS is still true.
     */
    public static JSONObject updateIpAddress(final Long[] deviceIds, final boolean async, final boolean isRefreshEnable) throws BaseStatusCode
    {
        final JSONObject response_data=new JSONObject();
        JSONArray devices = new JSONArray();
        String successKey  = "eventlog.inheritedhost.status.message.success";
        try
        {
            try
            {
                if(isRefreshEnable)
                {
                    // The async path only queues each node at high priority and returns no DEVICES
                    // list.
                    if(async)
                    {
                        for(Long deviceId : deviceIds)
                        {
                            ImplProvider.getMonitorImpl().add(deviceId,Priority.HIGH);
                        }
                    }
                    else
                    {
                            Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"),deviceIds,8);
                            // The sync path loads the nodes' device data, runs the IP update on
                            // it, then reports hostId and IPAddress from that same data object.
                            DataObject dobj = ImplProvider.getMonitorImpl().getUpdateIpDeviceDo(criteria);
                            ImplProvider.getMonitorImpl().updateIpAddress(dobj);
                            for(final Iterator itr = dobj.getRows("Hosts"); itr.hasNext();)
                            {
                                final Row deviceRow = (Row)itr.next();
                                // Each entry's host ID and address are read from the Hosts row
                                // that the data object returns for the iterated row.
                                final Row hostRow = dobj.getRow("Hosts",deviceRow);
                                JSONObject deviceJSON = new JSONObject();
                                deviceJSON.put("hostId", hostRow.get("HOST_ID"));
                                deviceJSON.put("IPAddress", hostRow.get("HOST_IPADDRESS"));
                                devices.put(deviceJSON);
                            }
                            response_data.put("DEVICES",devices);
                    }
                }
                response_data.put("STATUS" ,true);
                response_data.put("STATUS_MESSAGE" ,successKey);
            }
            catch (DataAccessException e)
            {
                response_data.put("STATUS", false);
                response_data.put("STATUS_MESSAGE", "ember_failed");
                LOGGER.log(Level.SEVERE,"Exception occured with e : ",e);
            }
        }
        catch (JSONException exp){
            LOGGER.log(Level.SEVERE,"Exception occured with e : ",exp);
        }
        return response_data;
    }

    /**
     * Applies either the default credential or a custom credential built from the request to every
     * listed host.
     */
    public static JSONObject updateCredential(Long[] deviceIds,JSONObject reqJsonObject)
    {
        JSONObject response_data=new JSONObject();
        String successKey  = "eventlog.inheritedhost.status.message.success";
        HostCredential crd = null;
        HostCredentialHandler hostCredentialHandler =  new HostCredentialHandler();
        try
        {
            try
            {
                // Default credential means clearing CREDENTIAL_ID to null on every listed host,
                // followed by one UPDATE notification per device.
                if(reqJsonObject.optBoolean("DEFAULT_CREDENTIAL", false))
                {
                    UpdateQuery query = new UpdateQueryImpl("HostDetails");
                    query.setCriteria(new Criteria(Column.getColumn("HostDetails","HOST_ID"),deviceIds,8));
                    query.setUpdateColumn(TableNameConstants.HostDetails.CREDENTIAL_ID,null);
                    PersistenceHandler.getPersistence().update(query);
                    for(Long deviceId : deviceIds)
                    {
                        ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceId,LCModifiedOperation.UPDATE,LCModifiedCategory.DEVICE);
                    }
                }
                else
                {
                    // The request JSON is turned into a custom credential, its domain and user
                    // name are split out, and the extended device actions store it for all IDs.
                    crd = (HostCredential)hostCredentialHandler.getCustomCredential(reqJsonObject);
                    crd.resolveDomainAndUserName();
                    ITSFExtendedDeviceActions.updateCredential(deviceIds, crd);
                }
                response_data.put("STATUS" ,true);
                response_data.put("STATUS_MESSAGE" ,successKey);
            }
            catch (Exception e)
            {
                // Any failure on either path, including a cast or parse error, ends in the failure
                // key rather than an exception.
                response_data.put("STATUS", false);
                response_data.put("STATUS_MESSAGE", "ember_failed");
            }
        }catch (JSONException exp) {
            LOGGER.log(Level.SEVERE,"Exception occured with e : ",exp);
        }
        return response_data;
    }

    /**
     * Sets IS_REFRESHENABLED for the given node IDs; errors are only logged, so the caller cannot
     * tell whether the flag changed.
     */
    public static void updateisDeviceIpRefresh(Long[] deviceIds,boolean isRefreshEnable){
        try{
            UpdateQuery query = new UpdateQueryImpl("ELANetworkNodeInfo");
            query.setCriteria(new Criteria(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"),deviceIds,8));
            query.setUpdateColumn("IS_REFRESHENABLED",isRefreshEnable);
            PersistenceHandler.getPersistence().update(query);
        }catch(Exception e){
             LOGGER.log(Level.SEVERE,"Exception occured with e : ",e);
        }
    }

    /**
     * Maps node info IDs to host IDs through the same device data lookup that updateIpAddress
     * uses.
     */
    public static Long[] getHostId(Long[] nodeInfoId){
        // Pre-sized to the input length and left full of nulls, so a failed lookup of 3 IDs
        // returns [null, null, null].
        Long[] hostId = new Long[nodeInfoId.length];
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"),nodeInfoId,8);
            DataObject dobj = ImplProvider.getMonitorImpl().getUpdateIpDeviceDo(criteria);
            // On success the array is replaced by the collected HOST_ID list, whose length follows
            // the rows found rather than the input length.
            hostId = ITSFDBUtil.collectIDListfromDO(dobj, "Hosts", "HOST_ID");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured with e : ",e);
        }
        return hostId;
    }
}
