/*
 * Records measured event rates per device and per domain in the DeviceLogFlowRate and
 * DomainLogFlowRate tables. addDomainLogFlowData first creates a pending domain row (STATUS_CODE
 * -1, EPS 0) and returns details holding its key. Each device result then goes through
 * updateDeviceEPS, which stores a device row, counts the device in the shared static maps keyed by
 * domain id, and calls updateDomainEPS to add its EPS to the domain row. When every expected
 * device has reported, the domain row is marked complete with an estimated EPS. updateDomainStatus
 * removes domains still pending together with their device rows.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowRateDataHandler {
    
    private static final Logger LOGGER = Logger.getLogger(FlowRateDataHandler.class.getName());
    /**
     * Maps a domain id string to the number of device results received so far. inactiveDevice
     * counts, per domain, those whose STATUS_CODE was non-zero.
     */
    public static JSONObject collectedDevice = new JSONObject();
    public static JSONObject inactiveDevice = new JSONObject();

    /**
     * Static synchronized methods share the class lock, so concurrent workers cannot interleave
     * the counter updates or the read-add-write of the domain row; the nested updateDomainEPS call
     * re-enters the same lock.
     */
    public synchronized static void updateDeviceEPS(DomainDeviceDetails deviceDetails, JSONObject jsonObj) throws DataAccessException {
        Row deviceEpsFlowRow = new Row("DeviceLogFlowRate");
        deviceEpsFlowRow.set("OBJECT_GUID", deviceDetails.getGuid());
        deviceEpsFlowRow.set("EPS", jsonObj.getLong("EPS_COUNT"));
        deviceEpsFlowRow.set("STATUS_CODE", jsonObj.getLong("STATUS_CODE"));
        deviceEpsFlowRow.set("DOMAIN_EPS_ID", deviceDetails.getDomainEpsId());
        ITSFDBUtil.createNewRowGETDO(deviceEpsFlowRow);

        String domainId = deviceDetails.getDomainId().toString();
        // The first result for a domain stores 1; later ones read the stored value back as text,
        // parse it and store it plus one.
        if (collectedDevice.has(domainId)) {
            collectedDevice.put(domainId, Integer.parseInt(collectedDevice.get(domainId).toString()) + 1);
        }
        else {
            collectedDevice.put(domainId, 1);
        }

        // A non-zero status counts the device as inactive, but its EPS_COUNT is still added to the
        // domain total below.
        if (jsonObj.getLong("STATUS_CODE") != 0) {
            if (inactiveDevice.has(domainId)) {
                inactiveDevice.put(domainId, Integer.parseInt(inactiveDevice.get(domainId).toString()) + 1);
            }
            else {
                inactiveDevice.put(domainId, 1);
            }
        }

        // Must come after the counters are updated, because updateDomainEPS compares
        // collectedDevice with the expected device count.
        updateDomainEPS(deviceDetails, jsonObj);
    }

    public synchronized static void updateDomainEPS(DomainDeviceDetails deviceDetails, JSONObject jsonObj) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
            sql.addSelectColumn(Column.getColumn("DomainLogFlowRate", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("DomainLogFlowRate", "DOMAIN_EPS_ID"), deviceDetails.getDomainEpsId(), QueryConstants.EQUAL));

            DataObject obj = PersistenceHandler.getPersistence().get(sql);
            Row domainLogFlowRow = obj.getRow("DomainLogFlowRate");
            // Running total: the stored EPS plus this device's count, e.g. 300 + 100 = 400.
            long eps = (Long) domainLogFlowRow.get("EPS") + jsonObj.getLong("EPS_COUNT");
            domainLogFlowRow.set("EPS", eps);

            int totalDevice = deviceDetails.getDomainDeviceCount();
            String domainId = deviceDetails.getDomainId().toString();
            long collectedDeviceCount = Long.parseLong(collectedDevice.get(domainId).toString());
            // The row stays pending (STATUS_CODE -1 from creation) until the count of results
            // equals the domain's device count.
            if (totalDevice == collectedDeviceCount) {
                long estimatedEps = eps;
                domainLogFlowRow.set("STATUS_CODE", 0l);
                domainLogFlowRow.set("GENERATED_TIME", new Date().getTime());
                
                // Scales the total up to stand in for inactive devices: with 10 devices, 2
                // inactive and 400 EPS, the estimate is 400 * 10 / 8 = 500, using long division.
                // When every device is inactive the divisor would be zero, so the estimate stays
                // equal to the raw total.
                if (inactiveDevice.has(domainId) && totalDevice - inactiveDevice.getLong(domainId) != 0) {
                    estimatedEps = eps * totalDevice / (totalDevice - inactiveDevice.getLong(domainId));
                }
                domainLogFlowRow.set("ESTIMATED_EPS", estimatedEps);
            }
        
            obj.updateRow(domainLogFlowRow);
            PersistenceHandler.getPersistence().update(obj);
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Creates the domain row in the pending state with EPS 0, so device results can be added to
     * it. The returned details hold only the generated key; the caller must set the other fields
     * before queuing devices.
     */
    public static DomainDeviceDetails addDomainLogFlowData(Long domainId, String ouFilter) throws DataAccessException {
        DomainDeviceDetails deviceDetails = new DomainDeviceDetails();
        Row domainEpsFlowRow = new Row("DomainLogFlowRate");
        domainEpsFlowRow.set("DOMAIN_ID", domainId);
        domainEpsFlowRow.set("OU_FILTER", ouFilter);
        domainEpsFlowRow.set("EPS", 0);
        domainEpsFlowRow.set("STATUS_CODE", -1l);
        domainEpsFlowRow.set("GENERATED_TIME", new Date().getTime());
        domainEpsFlowRow.set("ESTIMATED_EPS", 0);
        
        DataObject obj = ITSFDBUtil.createNewRowGETDO(domainEpsFlowRow);

        // The key is generated on insert and read back from the DataObject that the insert
        // returns.
        deviceDetails.setDomainEpsId((Long)obj.getRow("DomainLogFlowRate").get("DOMAIN_EPS_ID"));
        return deviceDetails;
    }

    /**
     * Counts device rows whose OBJECT_GUID joins to a computer of the given domain in
     * ELADomainComputerDetails and whose STATUS_CODE is 0.
     */
    public static long getCollectedDevice(long domainId) throws SQLException, QueryConstructionException {
        return DBUtil.getCount("DeviceLogFlowRate", "DEVICE_EPS_ID",
             new Join("DeviceLogFlowRate", "ELADomainComputerDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1),
                 new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL).and(Column.getColumn("DeviceLogFlowRate", "STATUS_CODE"), 0, QueryConstants.EQUAL));
    }

    /**
     * Finds domain rows still at STATUS_CODE -1, joined with their device rows, and deletes both
     * in one update.
     */
    public static void updateDomainStatus() {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
            sql.addSelectColumn(Column.getColumn("DomainLogFlowRate","DOMAIN_EPS_ID"));
            sql.addSelectColumn(Column.getColumn("DomainLogFlowRate","STATUS_CODE"));
            sql.addSelectColumn(Column.getColumn("DeviceLogFlowRate","DOMAIN_EPS_ID"));
            
            sql.addJoin(new Join("DomainLogFlowRate", "DeviceLogFlowRate", new String[]{"DOMAIN_EPS_ID"}, new String[]{"DOMAIN_EPS_ID"}, 1));

            sql.setCriteria(new Criteria(Column.getColumn("DomainLogFlowRate","STATUS_CODE"),-1l,QueryConstants.EQUAL));

            DataObject doo = DataAccess.get(sql);

            // With no pending domain rows, nothing is deleted.
            if(!doo.isEmpty()) {
                Iterator itr = doo.getRows("DomainLogFlowRate");
                JSONArray domainEpsId = new JSONArray();
                while(itr.hasNext()) {
                    Row domainRow = (Row)itr.next();
                    domainEpsId.put(domainRow.get("DOMAIN_EPS_ID"));
                }

                // Rows are deleted from the fetched DataObject first; the single DataAccess.update
                // call then persists both deletions.
                doo.deleteRows("DomainLogFlowRate", new Criteria(Column.getColumn("DomainLogFlowRate","DOMAIN_EPS_ID"),JSONUtil.toLongArray(domainEpsId),QueryConstants.IN));
                doo.deleteRows("DeviceLogFlowRate", new Criteria(Column.getColumn("DeviceLogFlowRate","DOMAIN_EPS_ID"),JSONUtil.toLongArray(domainEpsId),QueryConstants.IN));
                DataAccess.update(doo);
            }
        }
        catch(DataAccessException exp) {
            LOGGER.log(Level.INFO,"Exception in updateDomainStatus()",exp);
        }
    }
}
