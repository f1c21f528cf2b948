/*
 * Reads group membership from the DspGroupMembers table and refreshes group data by running
 * directory reports. The two query methods join DspGroupMembers to a detail table, run the query
 * through CommonUtil.getPersistence(), and copy chosen columns out of the returned rows.
 * updateGroups runs updateGroupDetails and then updateGroupUsers; both start one report per SID
 * and poll its listener every 200 ms, so they block the caller. Exceptions are printed and
 * swallowed, so callers get an empty or partial result instead of an error.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.fap.common.server.model.ObjectClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GroupHandler {

    /**
     * Returns the GROUP_MEMBER_OBJECTGUID of each member row whose joined group row has a GROUP_ID
     * from groupIdList. Nothing is de-duplicated, so a GUID appears once per matching membership
     * row. A null groupIdList fails inside the try and yields an empty list.
     */
    public static ArrayList<Object> getMemberUserGUID(ArrayList<Object> groupIdList) {

        ArrayList<Object> objectsList = new ArrayList<Object>();
        try {
            String baseTableName = "DspGroupMembers";
            String childTableName = "DspGroupGeneralDetails";
            // Joining member rows to group detail rows on OBJECT_GUID lets the GROUP_ID filter
            // below act on members.
            Join join = new Join(baseTableName, childTableName, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
            Criteria criteria = new Criteria(Column.getColumn(childTableName, "GROUP_ID"), groupIdList.toArray(), 8);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("DspGroupMembers", "MEMBER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DspGroupMembers", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("DspGroupMembers", "GROUP_MEMBER_OBJECTGUID"));
            selectQuery.addSelectColumn(Column.getColumn("DspGroupGeneralDetails", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DspGroupGeneralDetails", "OBJECT_GUID"));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(baseTableName);
            Row row = null;
            while (iterator.hasNext()) {

                row = iterator.next();
                objectsList.add(row.get("GROUP_MEMBER_OBJECTGUID"));
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        return objectsList;

    }


    /**
     * Returns one map per member of the given class in the group whose OBJECT_GUID is guid,
     * holding OBJECT_GUID and SID_STRING, plus SAM_ACCOUNT_NAME when childObjectClass is "user" in
     * any letter case. If the object class lookup fails, the caught exception leaves the list
     * empty.
     */
    public static ArrayList getChildObjects(Long sourceID, String childObjectClass, String guid) {

        ArrayList objectsList = new ArrayList();
        try {
            String baseTableName = "DspGroupMembers";
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(childObjectClass);
            String childTableName = objectClass.getBaseTable();
            // Member rows point at their child object through GROUP_MEMBER_OBJECTGUID, matched
            // here to the child table's OBJECT_GUID.
            Join join = new Join(baseTableName, childTableName, new String[] { "GROUP_MEMBER_OBJECTGUID" }, new String[] { "OBJECT_GUID" }, 1);
            Criteria criteria = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), guid, 0);

            Table baseTable = Table.getTable(baseTableName);
            SelectQuery selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "MEMBER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(childTableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(childTableName, "SID_STRING"));
            if (childObjectClass.equalsIgnoreCase("user")) {
                selectQuery.addSelectColumn(Column.getColumn(childTableName, "SAM_ACCOUNT_NAME"));
            }
            selectQuery.addSelectColumn(Column.getColumn(childTableName, "SID_STRING"));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Iterating the child table's rows makes OBJECT_GUID below the member's own GUID, not
            // the group's.
            Iterator iterator = dataObject.getRows(childTableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                HashMap objectMap = new HashMap();
                objectMap.put("OBJECT_GUID", row.get("OBJECT_GUID"));
                objectMap.put("SID_STRING", row.get("SID_STRING"));
                if (childObjectClass.equalsIgnoreCase("user")) {
                    objectMap.put("SAM_ACCOUNT_NAME", row.get("SAM_ACCOUNT_NAME"));
                }
                objectsList.add(objectMap);
            }

        }
        catch (Exception e) {

            e.printStackTrace();
        }
        return objectsList;

    }
    /**
     * Details come before users; if updateGroupDetails throws, this catch skips updateGroupUsers.
     */
    public static void updateGroups(Long sourceID, String[] groupSIDs) {

        try {
            updateGroupDetails(sourceID, groupSIDs);
            updateGroupUsers(sourceID, groupSIDs);
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }
    }


    /**
     * Starts a report for each SID with a GroupFromSIDListener and waits for it before the next,
     * so the reports run one after another. An exception from runReport is not caught here and
     * stops the remaining SIDs.
     */
    public static void updateGroupDetails(Long sourceID, String[] groupSIDs) {

        for (String groupSID : groupSIDs) {
            GroupFromSIDListener listener = new GroupFromSIDListener(groupSID);
            ObjectUpdateHandler.runReport(sourceID, listener, 110);
            while (!listener.isListenerCompleted()) {
                try {
                    // An exception during the sleep is only printed; polling continues until the
                    // listener completes.
                    Thread.sleep(200);
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }


    public static void updateGroupUsers(Long sourceID, String[] groupSIDs) {

        for (String groupSID : groupSIDs) {
            try {

                // When no group row comes back, no report is started for this SID.
                Row row = DirectoryObjectAPI.getInstance().getObjectRow(sourceID, "SID_STRING", "group");
                if (row != null) {
                    String dn = (String) row.get("DISTINGUISHED_NAME");
                    // The listener is given the group's distinguished name from the row, not the
                    // SID.
                    GroupBasedUsersListener listener = new GroupBasedUsersListener(dn);
                    ObjectUpdateHandler.runReport(sourceID, listener, 17);
                    while (!listener.isListenerCompleted()) {
                        try {
                            Thread.sleep(200);
                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }

            }
            catch (Exception ex) {

                // This try covers one SID, so a failure for one group still lets the loop move on
                // to the next.
                ex.printStackTrace();
            }

        }
    }


}
