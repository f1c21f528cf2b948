/*
 * Reads and writes the log collection alert settings: seven SystemConfigurations entries plus the
 * set of hosts stored in the LogCollectionAlert table. getAlertDetails loads both into a
 * ResponseBuilder and adds host display names and per-group host counts. storeAlertDetails
 * replaces the whole LogCollectionAlert table with rows built from the selected groups and
 * devices, then calls configureAlertDetails to add or update the configuration entries.
 * enableDisableAlert changes only the status entry. Failures are logged at INFO and rethrown as
 * BaseStatusCode errors, code 1 on the read path and 7432 on the write paths.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.SaUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.util.ServerUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogCollectionAlertManager
{
    private static final Logger LOGGER = Logger.getLogger(LogCollectionAlertManager.class.getName());
    /**
     * Shared lite persistence instance; storeAlertDetails sends its table-wide delete through it,
     * while all other reads and writes go through PersistenceDBUtil.getPersistence().
     */
    public static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

    public static void getAlertDetails(ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        try
        {
            List<Long> selectedDevices = new ArrayList<Long>();
            List<Long> selectedGroups = new ArrayList<Long>();
            // These are the same seven configuration names that configureAlertDetails writes, and
            // each is copied to its own response key below.
            String[] params = {"collectionInterval", "LAlertMail", "LAlertSubject", "LAlertStatus", "LBulkMail", "LAMode", "LRepeatMail"};
            Map<String, String> paramsDetails = CommonUtil.getSysConfigurations(params);
            responseBuilder.addKeyPair("INTERVAL", paramsDetails.get("collectionInterval"));
            responseBuilder.addKeyPair("ALERT_MAIL", paramsDetails.get("LAlertMail"));
            responseBuilder.addKeyPair("ALERT_SUBJECT", paramsDetails.get("LAlertSubject"));
            responseBuilder.addKeyPair("ALERT_STATUS", paramsDetails.get("LAlertStatus"));
            responseBuilder.addKeyPair("BULK_MAIL", paramsDetails.get("LBulkMail"));
            responseBuilder.addKeyPair("ALERT_MODE", paramsDetails.get("LAMode"));
            responseBuilder.addKeyPair("IS_REPEAT_MAIL", paramsDetails.get("LRepeatMail"));
            // No criteria is set, so every LogCollectionAlert row and column is loaded.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("LogCollectionAlert"));
            selectQuery.addSelectColumn(new Column(null,"*"));
            DataObject hostDobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            // Each row adds its HOST_ID to selectedDevices, while GROUPID is skipped when null and
            // added only once, so three hosts stored under group 4 yield SELECTED_GROUPS [4]. Rows
            // for directly chosen devices carry no GROUPID and so never appear as groups.
            for (Iterator i = hostDobj.getRows("LogCollectionAlert"); i.hasNext();)
            {
                Row row = (Row) i.next();
                selectedDevices.add((Long) row.get("HOST_ID"));
                if (row.get("GROUPID") != null && !selectedGroups.contains(row.get("GROUPID"))) {
                    selectedGroups.add((Long) row.get("GROUPID"));
                }
            }
            responseBuilder.addKeyPair("SELECTED_DEVICES", new JSONArray(selectedDevices));
            responseBuilder.addKeyPair("SELECTED_GROUPS", new JSONArray(selectedGroups));
            // The display names come from the Hosts query in its own row order, so they are not
            // matched position by position with SELECTED_DEVICES.
            responseBuilder.addKeyPair("DISPLAY_TEXT", getDisplayText(selectedDevices));
            // Group counts are computed only when at least one host is stored, so
            // DEVICE_GROUP_COUNT is absent from the response otherwise.
            if(selectedDevices != null && !selectedDevices.isEmpty()) {
                responseBuilder.addKeyPair("DEVICE_GROUP_COUNT", getSelectedDeviceGroupCount(selectedDevices));
            }
            responseBuilder.addKeyPair("MAIL_DETAILS", ServerUtil.getMailServerInfo());
		}
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            // Any failure here, including those from the two helpers, reaches the caller as status
            // code 1.
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Counts how many of the given hosts map to each group, keyed by the group id as a string. For
     * example, hosts 5 and 6 in group 2, with host 6 also in group 3, give {"2":2,"3":1}.
     */
    private static JSONObject getSelectedDeviceGroupCount(List<Long> selectedDevices) throws Exception
    {
        JSONObject groupCount = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), selectedDevices.toArray(), QueryConstants.IN);
        try
        {
            DataObject hostDO = PersistenceDBUtil.getPersistence().get("HostGroupMapping", criteria);
            Iterator<?> hostItr = hostDO.getRows("HostGroupMapping");
            while (hostItr.hasNext())
            {
                Row hostRow = (Row) hostItr.next();
                String groupID = hostRow.get("GROUPID").toString();
                if(!groupCount.has(groupID)) {
                    groupCount.put(groupID, 1);
                } else {
                    // The count was stored as an int, which JSONObject holds as an Integer, so
                    // this cast matches what was put.
                    int count = (Integer) groupCount.get(groupID);
                    groupCount.put(groupID, count + 1);
                }
            }
        }
        catch (DataAccessException e)
        {
            // The DataAccessException cause is dropped here; getAlertDetails logs only this
            // generic exception before turning it into status 1.
            throw new Exception("Failed to Get");
        }
        return groupCount;
    }
    /**
     * Expects ALERT_DETAILS with alertInterval as an integer string and a devices object holding
     * selectedDevices and selectedGroups arrays. A missing or non-numeric interval makes
     * Integer.parseInt throw, which ends as status 7432.
     */
    public static void storeAlertDetails(JSONObject reqJsonObject) throws BaseStatusCode
    {
        try
        {
            JSONObject alertDetails = (JSONObject) reqJsonObject.get("ALERT_DETAILS");
            Integer collectionInterval = Integer.parseInt(alertDetails.optString("alertInterval", null)); //NO I18N
            if (collectionInterval < 30 && collectionInterval > 142560)
            {
                throw BaseStatusCode.getBaseStatusCode(7432);
            }
            // New rows are gathered in an empty data object and written together by the single
            // update near the end.
            DataObject dobj = PersistenceDBUtil.getPersistenceLite().constructDataObject();
            DeleteQuery dq = new DeleteQueryImpl("LogCollectionAlert");
            // The delete runs before any new row is built, so the stored selection is fully
            // replaced rather than merged with the old one.
            PERSISTENCELITE.delete(dq);
            JSONObject deviceDetails = (JSONObject) alertDetails.get("devices");
            JSONArray selectedDevices = (JSONArray) deviceDetails.get("selectedDevices");
            JSONArray selectedGroups = (JSONArray) deviceDetails.get("selectedGroups");
            // Groups are expanded first: every host of every selected group gets a row with STATUS
            // 0 and that GROUPID. A host in two selected groups gets one row per group.
            for (int i = 0; i < selectedGroups.length(); i++)
            {
                Long groupId = selectedGroups.getLong(i);
                ArrayList<Long> hostIDlist = SaUtil.getHostIDs(groupId);
                for (Long hostId : hostIDlist)
                {
                    Row hidalert = new Row("LogCollectionAlert");
                    hidalert.set("HOST_ID", hostId);
                    hidalert.set("STATUS", new Integer(0));
                    hidalert.set("GROUPID", groupId);
                    dobj.addRow(hidalert);
                }
            }
            // Directly selected devices get a row only when no row for that host exists yet. So
            // group 4 containing host 10, with device 10 also selected, yields a single row with
            // GROUPID 4. Rows added here leave GROUPID unset.
            for (int i = 0; i < selectedDevices.length(); i++)
            {
                Long hostId = selectedDevices.getLong(i);
                Row row = dobj.getRow("LogCollectionAlert", new Criteria(Column.getColumn("LogCollectionAlert", "HOST_ID"), hostId, QueryConstants.EQUAL));
                if (row == null)
                {
                    Row hidalert = new Row("LogCollectionAlert");
                    hidalert.set("HOST_ID", hostId);
                    hidalert.set("STATUS", new Integer(0));
                    dobj.addRow(hidalert);
                }
            }
            // The host rows are saved before the configuration, so a failure inside
            // configureAlertDetails still surfaces as 7432 after the rows are already written.
            PersistenceDBUtil.getPersistence().update(dobj);
            configureAlertDetails(alertDetails);
		}
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            // Every exception, including a BaseStatusCode thrown above, is replaced by status
            // 7432.
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * Sets only the LAlertStatus configuration entry and records an audit entry. A request without
     * ALERT_STATUS leaves everything unchanged.
     */
    public static void enableDisableAlert(JSONObject reqJsonObject) throws BaseStatusCode
    {
        try
        {
            String status = reqJsonObject.optString("ALERT_STATUS", null);
            if(status != null)
            {
                Criteria criteria = new Criteria(new Column("SystemConfigurations","CONF_NAME"), "LAlertStatus", QueryConstants.EQUAL); //NO I18N
                DataObject obj = PersistenceDBUtil.getPersistence().get("SystemConfigurations", criteria); //No I18N
                Row statusrow = new Row("SystemConfigurations");
                statusrow.set("CONF_NAME","LAlertStatus");
                statusrow.set("CONF_VALUE",status);
                // If the lookup returned no matching row the entry is added, otherwise it is
                // updated, so the entry holds the new value in either case.
                if(obj.findRow(statusrow) == null)
                {
                    obj.addRow(statusrow);
                }
                else
                {
                    obj.updateRow(statusrow);
                }
                PersistenceDBUtil.getPersistence().update(obj);
                // A value of "1" is audited as a disable action, and any other value as an enable
                // action.
                if (status.equals("1"))
                {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.DEVICE_DOWN_ALERT, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_DEVICE_DOWN_ALERT", "Device down alert", "ads.technician_audit.success.message").commitEntry(); //NO I18N
                }
                else
                {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.DEVICE_DOWN_ALERT, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_DEVICE_DOWN_ALERT", "Device down alert", "ads.technician_audit.success.message").commitEntry(); //No I18N
                }
            }
		}
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * Collects DISPLAY_NAME for the listed hosts from Hosts. Hosts without a Hosts row add
     * nothing, so the result can be shorter than the input list.
     */
    private static JSONArray getDisplayText(List<Long> selectedDevices) throws Exception
    {
        JSONArray displayText = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), selectedDevices.toArray(), QueryConstants.IN);
        try
        {
            DataObject hostDO = PersistenceDBUtil.getPersistence().get("Hosts", criteria);
            Iterator<?> hostItr = hostDO.getRows("Hosts");
            while (hostItr.hasNext())
            {
                Row hostRow = (Row) hostItr.next();
                displayText.put((String) hostRow.get("DISPLAY_NAME"));
            }
        }
        catch (DataAccessException e)
        {
            throw new Exception("Failed to Get");
        }
        return displayText;	
	}
    /**
     * Adds or updates the seven alert configuration entries from the request in one update, then
     * commits an update audit entry.
     */
    private static void configureAlertDetails(JSONObject alertDetails) throws Exception
    {
        SelectQueryImpl query1 = new SelectQueryImpl(new Table("SystemConfigurations")); //NO I18N
        query1.addSelectColumn(new Column("SystemConfigurations", "*")); //NO I18N
        Criteria migCrit = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "collectionInterval", QueryConstants.EQUAL); //NO I18N
        Criteria migCrit1 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "LAlertMail", QueryConstants.EQUAL);
        Criteria migCrit2 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "LAlertSubject", QueryConstants.EQUAL);
        Criteria migCrit3 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "LAlertStatus", QueryConstants.EQUAL); //NO I18N
        Criteria migCrit4 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "LBulkMail", QueryConstants.EQUAL); //NO I18N
        Criteria migCrit5 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "LAMode", QueryConstants.EQUAL); //NO I18N
        Criteria migCrit6 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "LRepeatMail", QueryConstants.EQUAL);
        // Combining the seven names with OR fetches all existing entries in one query, so each
        // findRow below searches this fetched object rather than the database.
        Criteria cri = migCrit.or(migCrit1).or(migCrit2).or(migCrit3).or(migCrit4).or(migCrit5).or(migCrit6);
        query1.setCriteria(cri);
        try
        {
            String status = null;
            // LBulkMail is always written as "0", whatever the request contains.
            String bulk = "0";
            DataObject obj1 = PersistenceDBUtil.getPersistence().get(query1);
            Row intervalRow = new Row("SystemConfigurations");
            intervalRow.set("CONF_NAME", "collectionInterval");
            intervalRow.set("CONF_VALUE", alertDetails.optString("alertInterval", null));
            if (obj1.findRow(intervalRow) == null)
            {
                obj1.addRow(intervalRow);
            }
            else
            {
                obj1.updateRow(intervalRow);
            }
            // The mail address is written only when alertMail is present. The other entries are
            // written with a null value when their request key is missing.
            if (alertDetails.has("alertMail"))
            {
                Row mailRow = new Row("SystemConfigurations");
                mailRow.set("CONF_NAME", "LAlertMail");
                mailRow.set("CONF_VALUE", alertDetails.optString("alertMail", null));
                if (obj1.findRow(mailRow) == null)
                {
                    obj1.addRow(mailRow);
                }
                else
                {
                    obj1.updateRow(mailRow);
                }
            }
            Row subjectRow = new Row("SystemConfigurations");
            subjectRow.set("CONF_NAME", "LAlertSubject");
            subjectRow.set("CONF_VALUE", alertDetails.optString("alertSubject", null));
            if (obj1.findRow(subjectRow) == null)
            {
                obj1.addRow(subjectRow);
            }
            else
            {
                obj1.updateRow(subjectRow);
            }
            status = alertDetails.optString("alertStatus", null);
            Row statusRow = new Row("SystemConfigurations");
            statusRow.set("CONF_NAME", "LAlertStatus");
            statusRow.set("CONF_VALUE", status);
            // An enable audit entry is committed only when no status entry existed before. Changes
            // to an existing status are covered only by the general update entry at the end.
            if (obj1.findRow(statusRow) == null)
            {
                obj1.addRow(statusRow);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.DEVICE_DOWN_ALERT, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_DEVICE_DOWN_ALERT", "Device down alert", "ads.technician_audit.success.message").commitEntry(); //No I18N
            }
            else
            {
                obj1.updateRow(statusRow);
            }
            Row bulkRow = new Row("SystemConfigurations");
            bulkRow.set("CONF_NAME", "LBulkMail");
            bulkRow.set("CONF_VALUE", bulk);
            if (obj1.findRow(bulkRow) == null)
            {
                obj1.addRow(bulkRow);
            }
            else
            {
                obj1.updateRow(bulkRow);
            }
            Row mode = new Row("SystemConfigurations");
            mode.set("CONF_NAME", "LAMode");
            mode.set("CONF_VALUE", alertDetails.optString("alertMode", null));
            if (obj1.findRow(mode) == null)
            {
                obj1.addRow(mode);
            }
            else
            {
                obj1.updateRow(mode);
            }
            // The repeat-notify entry is fetched from the loaded object by its own criteria and
            // updated in place, rather than added when absent like the other entries.
            Row repeatMailRow = obj1.getRow("SystemConfigurations", migCrit6);
            repeatMailRow.set("CONF_VALUE", alertDetails.optString("isRepeatNotify", null));
            obj1.updateRow(repeatMailRow);
            PersistenceDBUtil.getPersistence().update(obj1);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.DEVICE_DOWN_ALERT, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_DEVICE_DOWN_ALERT", "Device down alert", "ads.technician_audit.success.message").commitEntry();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            // The original cause is logged here; storeAlertDetails sees only this generic
            // exception and reports status 7432.
            throw new Exception("Unable to update");
        }
    }
}
