/*
 * Handles requests to enable, disable and delete FIM on devices; each request carries an IDS array
 * of device IDs. Enable and disable first rewrite LAST_COLLECTION_STATUS on the devices' FIM
 * collection rows in one update. They then write an audit entry for each device and send an
 * LCModifiedData change to that device's collector. Delete sends a DISABLE change for each device
 * and gathers Linux collectors for uninstall. It then removes FIM format configuration and
 * agent-request and template-mapping rows by collection config ID. getStatus reads back the stored
 * status for one collector and device.
 */
package com.calvodex.itsf.common.settings.fim.manage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.fim.constants.FIMConstants;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMStatusManager {
        
    private static final Logger LOGGER = Logger.getLogger(FIMStatusManager.class.getName());
       
    /**
     * The status is saved before any per-device work, so if changeStatus throws, no audits or
     * collector updates are sent. Device names are fetched once for the whole batch; a device with
     * no name entry is audited with null.
     */
    public static void enableFIM(final JSONObject reqJsonObject) throws Exception {
        JSONArray deviceIds =  reqJsonObject.getJSONArray(FIMConstants.IDS);
        Long[] deviceIdStr = JSONUtil.toLongArray(deviceIds);
        
        FIMStatusManager.changeStatus(FIMConstants.ENABLE_FIM,deviceIdStr);
        Map<Long,String> deviceIDToDeviceName = DeviceUtil.getDeviceNamesFromDeviceIDs(deviceIdStr);
        for(Long deviceID : deviceIdStr){
            // The collector is looked up per device, so devices on different collectors each get
            // an update aimed at their own collector.
            Long collectorId = ITSFLogCollectorUtil.getAssociatedRLCID(deviceID);
            ImplProvider.getAuditImpl().fimEnableAudit(deviceIDToDeviceName.get(deviceID));
            LCModifiedData modifiedData = new LCModifiedData(deviceID,LCModifiedCategory.FIM,LCModifiedOperation.ENABLE);
            modifiedData.setCollectorId(collectorId);
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
        }
    }
 
    /**
     * Mirrors enableFIM, with the disabled status, the disable audit and the DISABLE operation.
     */
    public static void disableFIM(final JSONObject reqJsonObject) throws Exception {
        
        JSONArray deviceIds =  reqJsonObject.getJSONArray(FIMConstants.IDS);
        Long[] deviceIdStr = JSONUtil.toLongArray(deviceIds);
        
        FIMStatusManager.changeStatus(FIMConstants.DISABLE_FIM,deviceIdStr);
        Map<Long,String> deviceIDToDeviceName = DeviceUtil.getDeviceNamesFromDeviceIDs(deviceIdStr);
        for(Long deviceID : deviceIdStr){
            Long collectorId = ITSFLogCollectorUtil.getAssociatedRLCID(deviceID);            
            ImplProvider.getAuditImpl().fimDisableAudit(deviceIDToDeviceName.get(deviceID));
            LCModifiedData modifiedData = new LCModifiedData(deviceID,LCModifiedCategory.FIM,LCModifiedOperation.DISABLE);
            modifiedData.setCollectorId(collectorId);
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
        }
    }
    public static void deleteFIM(final JSONObject reqJsonObject) throws Exception {
        JSONArray deviceIDs = reqJsonObject.getJSONArray(FIMConstants.IDS);
        Long[] deviceIDList = JSONUtil.toLongArray(deviceIDs);
        // Config IDs and device names are resolved up front, before any row below is deleted.
        Long[] configIDStr = ITSFLogCollectorUtil.getAssociatedConfigIDs(deviceIDList);
        Map<Long,String> deviceIDToDeviceName = DeviceUtil.getDeviceNamesFromDeviceIDs(deviceIDList);  
        
        // Auto-added FIM device entries are removed once for the batch, using the device IDs as
        // strings.
        ImplProvider.getNotificationImpl().removeAutoAddedFIMDevice(JSONUtil.toStringArray(deviceIDs));
        List<LCDetails> linuxFimList = new ArrayList<>();
        for(Long deviceId : deviceIDList){
            Long collectorId = ITSFLogCollectorUtil.getAssociatedRLCID(deviceId);
            // Deletion reuses the DISABLE operation, so collectors are told to stop FIM; no
            // separate delete operation is sent.
            LCModifiedData modifiedData = new LCModifiedData(deviceId,LCModifiedCategory.FIM,LCModifiedOperation.DISABLE);
            modifiedData.setCollectorId(collectorId);
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
            
            // If the collector's platform string is null, getPlatform returns null and the
            // comparison below throws. Unknown platform names count as WINDOWS, so those
            // collectors are not uninstalled.
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorId);
            ImplProvider.getAuditImpl().fimDeleteAudit(deviceIDToDeviceName.get(deviceId));
            if(FIMPlatforms.getPlatform(lcDetails.getPlatForm()).equals(FIMPlatforms.LINUX)){
                linuxFimList.add(lcDetails);
            }
        }
        // Each deleteFrom call repeats the same FIM format delete before clearing its own table,
        // so the second call's format delete runs against rows the first call already removed.
        deleteFrom("FIM_AgentRequest", configIDStr); //delete from FIM_AgentRequest table
        deleteFrom("FIM_AgentTemplateMapping", configIDStr); //delete from FIM_AgentTemplateMapping
        // Uninstall runs once, after the table deletes, and only when a Linux collector was found.
        // A collector serving several devices appears once per device in the list.
        if(!linuxFimList.isEmpty()){
            ImplProvider.getLogCollectorHandlerImpl().uninstall(linuxFimList);
        }
    }

    /**
     * Returns the FIM collection status of the device for the given collector, or 0 if none is configured.
     */
    public static int getStatus(long collectorId, long deviceId) {
            try {
                // determining query
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
                selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
                // query joins
                selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
                selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 2));
                // query criteria
                Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "FIM", 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorId, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0));
                selectQuery.setCriteria(criteria);
                
                // execution
                Persistence persistence = PersistenceHandler.getPersistence();
                DataObject doo = persistence.get(selectQuery);
                // Returns 0 when no FIM collection is configured for this collector and device.
                if (doo.isEmpty()) return 0;
                // When several rows match, the first row's value is taken. Exceptions are logged
                // and also return 0, so 0 cannot tell "not configured" apart from "lookup failed".
                return (Integer) doo.getFirstValue("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in servlet for getting configured collectors" + e);
            }
            return 0;
    }//end of getStatus
    
    
    /**
     * Selects, in one query, the FIM-format collection rows for every given device through the two
     * joins, sets each row's status, and writes all changes with one update. If nothing matches,
     * the update runs on an empty DataObject.
     */
    private static void changeStatus(final boolean status, final Long[] deviceIdArr) throws Exception{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));

        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 2));
        // query criteria
        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "FIM", 0);
        // DEVICE_ID is compared against the whole device ID array at once rather than once per
        // device.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceIdArr, 8));
        selectQuery.setCriteria(criteria);
        
        Persistence persistence = PersistenceHandler.getPersistence();
        
        DataObject doo = persistence.get(selectQuery);
        Iterator itr = doo.getRows("ELAConfiguredLogCollection");
        while(itr.hasNext()){
            Row hRow = (Row) itr.next();
            hRow.set("LAST_COLLECTION_STATUS", (status)?LogCollectionStatus.ENABLED.getStatus():LogCollectionStatus.DISABLED.getStatus());
            doo.updateRow(hRow);
        }
        persistence.update(doo);
            
    }//end of changeStatus
    
    
    /**
     * Works in two steps. First it deletes ELAConfiguredLogFormats rows that use the FIM format
     * and whose joined collection has one of the config IDs; rows of other formats on the same
     * collection stay. Then it fetches the rows of tableName whose COLLECTION_CONFIG_ID is among
     * the IDs and deletes them one at a time.
     */
    private static void deleteFrom(final String tableName, final Long[] config_IDs)throws Exception {
        
        DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");  
        deleteQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
        // query criteria
        Criteria fimCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), 0);
        fimCriteria = fimCriteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), config_IDs, 8));
        deleteQuery.setCriteria(fimCriteria);        
        
        Persistence persistence = PersistenceHandler.getPersistence();
        persistence.delete(deleteQuery);
        
        DataObject doo = persistence.get(tableName, new Criteria(new Column(tableName, FIMConstants.COLUMN_CONFIG_ID), config_IDs, 8));
        Iterator itr = doo.getRows(tableName);
        while(itr.hasNext()){
            Row slRow = (Row) itr.next();
            persistence.delete(slRow);
        }
      
    }//end of delete
}//end of class FIMStatusManager
