/*
 * Keeps the records that tie audited file servers to their shares, folders and files. Share rows
 * live in DspShareGeneralDetails, server-to-share links in DspServerFoldersMapping, and custom
 * folders in DspCustomFoldersDetail. Static methods add, reconcile and remove mapping rows, write
 * a LEVEL value onto share rows, and read share rows into lists of string-keyed maps for callers.
 * updateSharesForServer merges a freshly reported share list for a host into the stored rows,
 * reusing SHARE_IDs matched by local path and share name and flagging unreported rows as deleted.
 * getMonitorObjectID returns the row for a monitor object, or creates one, after first turning a
 * subfolder's UNC path into a local path.
 */
package com.calvodex.dsp.fileaudit.component.server.shares;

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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and all database access goes through the
 * persistence handles returned by CommonUtil.
 */
public class FAPSharesHandler {

    /**
     * Table name used by most queries here, and the target table for the UpdateQuery calls that
     * write LEVEL.
     */
    public static final String SHARE_TABLE_NAME = "DspShareGeneralDetails";

    /**
     * Shared logger; some methods log failures here while others only print the stack trace.
     */
    private static Logger logger = Logger.getLogger(FAPSharesHandler.class.getName());

    /**
     * Deletes the AUDFileMonitorServers rows selected by the MONITOR_ID criterion, going through
     * the lite persistence handle rather than the full one used elsewhere in this class; returns
     * true when the delete completes and false after printing the stack trace if it throws.
     */
    public static boolean deleteFileServerShares(Long monitorId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AUDFileMonitorServers", "MONITOR_ID"), monitorId, 0);
            CommonUtil.getPersistenceLite().delete(criteria);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Adds a DspServerFoldersMapping row for each share ID in share_array that the server does not
     * already have, so repeating a call with the same IDs adds nothing. objectArray, when given,
     * must be index-aligned with share_array. For each newly mapped share the chosen level is
     * written onto the share row at once, and all mapping rows are inserted together at the end.
     * Returns 1 on success and 0 after any exception.
     */
    public static int addServerShares(Object serverId, JSONArray share_array, JSONArray objectArray) {

        try {
            Criteria serverCriteria=new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverId, 0);
            // Loads every existing mapping of the server once, so each share can be checked in
            // memory instead of with a query per share.
            DataObject servershare_DO=CommonUtil.getPersistence().get("DspServerFoldersMapping",serverCriteria);
            DataObject serverShareAddDo = new WritableDataObject();
            JSONObject temp=null;
            int level=999;
            for (int i = 0; i < share_array.length(); i++) {
                // The lookup uses the string form of the element while the new row stores
                // getLong(i), so elements must be numbers or numeric strings; anything else makes
                // getLong throw and the method returns 0.
                Criteria shareCriteria=new Criteria(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"),share_array.get(i).toString(),0);
                Row shareRow=servershare_DO.getRow("DspServerFoldersMapping", shareCriteria);
                if(shareRow==null) {
                    shareRow = new Row("DspServerFoldersMapping");
                    shareRow.set("SERVER_ID", serverId);
                    shareRow.set("SHARE_ID", share_array.getLong(i));

                    // Only shares newly mapped here get a level written; shares that were already
                    // mapped keep their stored LEVEL even if objectArray carries a different one.
                    if (objectArray != null) {
                        temp = objectArray.getJSONObject(i);
                        JSONObject currentLevel = temp.getJSONObject("currentLevel");
                        // For example, currentLevel {"OBJECT_ID": -1} with customLevel 5 stores 5,
                        // while currentLevel {"OBJECT_ID": 2} stores 2 and ignores customLevel.
                        if (currentLevel.getInt("OBJECT_ID") == -1) {
                            level = temp.getInt("customLevel");
                        } else {
                            level = currentLevel.getInt("OBJECT_ID");
                        }

                        // The update targets the share table rows with this SHARE_ID, not the
                        // mapping row, so the level belongs to the share whichever server maps it.
                        UpdateQuery u=new UpdateQueryImpl(SHARE_TABLE_NAME);
                        Criteria shareIdCriteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"), share_array.getLong(i), 0);
                        u.setCriteria(shareIdCriteria);
                        u.setUpdateColumn("LEVEL", level);
                        CommonUtil.getPersistence().update(u);
                    }
                    serverShareAddDo.addRow(shareRow);
                }
            }
            // One batch add for all new mapping rows; the DataObject is empty when every listed
            // share was already mapped.
            CommonUtil.getPersistence().add(serverShareAddDo);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes only mapping rows of this server whose SHARE_ID falls under the list criterion; the
     * share rows themselves stay. Other servers keep their mappings to the same shares because the
     * server criterion is and-ed in. Returns 1 on success or 0 after logging the failure.
     */
    public static int deleteServerShares(Long serverId, ArrayList<Long> shareArray) {
        try {
            Criteria serverCriteria=new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverId, 0);
            Criteria shareCriteria=new Criteria(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"),shareArray.toArray(),8);
            CommonUtil.getPersistence().delete(serverCriteria.and(shareCriteria));
            return 1;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while deleting configured server share info", e);
        }
        return 0;
    }

    /**
     * Queries the server's mapping rows that satisfy the second share criterion, which uses a
     * different comparator from the delete methods, and returns false if any such row exists and
     * true if none does. Exceptions reach the caller instead of being caught.
     */
    public static Boolean isAllShareDelete(Long serverId, ArrayList<Long> shareArray) throws Exception {
        Criteria serverCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverId, 0);
        Criteria shareCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"), shareArray.toArray(), 9);
        DataObject dObj = CommonUtil.getPersistence().get("DspServerFoldersMapping", serverCriteria.and(shareCriteria));
        if (dObj.size("DspServerFoldersMapping") > 0) {
            return false;
        } else return true;
    }

    /**
     * Reads the server's mapped shares through getObjects and renames their fields into the
     * generic object shape; returns null only when that read throws DataAccessException.
     */
    public static ArrayList<HashMap<String, Object>> getShareObjectInfo(Long serverID) {
        try {
            ArrayList<HashMap<String, Object>> shareList = getObjects(serverID);
            return convertShareDetailsToObjectDetails(shareList);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "error while getting share info", e);
        }
        return null;
    }

    /**
     * Each input map yields one output map in the same order: OBJECT_ID comes from SHARE_ID,
     * OBJECT_NAME from SHARE_NAME, and OBJECT_CLASS is always "shareid". Other keys such as LEVEL
     * are dropped. If an error occurs, the maps built so far are returned.
     */
    private static ArrayList<HashMap<String, Object>> convertShareDetailsToObjectDetails(ArrayList<HashMap<String, Object>> shareDetails) {
        ArrayList<HashMap<String, Object>> objectDetails = new ArrayList<>();
        try {
            Iterator iterator = shareDetails.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> shareMap = (HashMap<String, Object>) iterator.next();
                HashMap<String, Object> objectMap = new HashMap<>();
                objectMap.put("OBJECT_ID", shareMap.get("SHARE_ID"));
                objectMap.put("OBJECT_NAME", shareMap.get("SHARE_NAME"));
                objectMap.put("OBJECT_CLASS", "shareid");
                objectDetails.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectDetails;
    }

    /**
     * Makes the server's mapping match shareListFinal: mapped shares missing from the list are
     * deleted, listed shares not yet mapped are added, and shares in both are left alone. If
     * levelList is non-null it must be index-aligned with shareListFinal and at least as long, and
     * every listed share gets its LEVEL rewritten, not only the new ones. Example: mapped {1,2,3}
     * and shareListFinal [2,3,4] leave share_array as [4] and toBeDeleted as [1]. Returns 1 on
     * success and 0 after logging.
     */
    public static int updateServerShares(Object serverId, ArrayList<Long> shareListFinal, ArrayList<Integer> levelList) {
        ArrayList<Long> share_array;
        ArrayList<Long> toBeDeleted = new ArrayList<>();
        try {
            // The clone lets matched IDs be struck from a working copy while shareListFinal stays
            // whole for the level loop below.
            share_array = (ArrayList) shareListFinal.clone();
            DataObject dataObject = CommonUtil.getPersistence().get("DspServerFoldersMapping", new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverId, 0));
            if (!dataObject.isEmpty()) {
                Iterator<Row> folderMappingIterator = dataObject.getRows("DspServerFoldersMapping");
                while (folderMappingIterator.hasNext()) {
                    Row folderMapRow = folderMappingIterator.next();
                    Long shareID = (Long) folderMapRow.get("SHARE_ID");
                    if (share_array.contains(shareID)) {
                        // shareID is a Long, so this removes by value; an int argument would
                        // remove by position instead.
                        share_array.remove(shareID);
                        continue;
                    }
                    toBeDeleted.add(shareID);
                }
            }

            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspServerFoldersMapping","SHARE_ID"), toBeDeleted.toArray(), 8));

            int sharesTobeAddedsize = share_array.size();

            DataObject updateDobj = new WritableDataObject();

            for (int i = 0; i < sharesTobeAddedsize; i++) {
                Row shareRow = new Row("DspServerFoldersMapping");
                shareRow.set("SERVER_ID", serverId);
                shareRow.set("SHARE_ID", share_array.get(i));
                updateDobj.addRow(shareRow);
            }
            // All new mapping rows are written in one call, after the deletions.
            CommonUtil.getPersistence().update(updateDobj);

            // The level loop walks shareListFinal, not the added subset, and uses the same index
            // into levelList; for example shareListFinal [2,4] with levelList [1,3] sets share 2
            // to level 1 and share 4 to level 3.
            if(levelList!=null) {
                int levelsTobeAddedsize = shareListFinal.size();
                for (int i = 0; i < levelsTobeAddedsize; i++) {
                    UpdateQuery u = new UpdateQueryImpl(SHARE_TABLE_NAME);
                    Criteria shareIdCriteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"), shareListFinal.get(i), 0);
                    u.setCriteria(shareIdCriteria);
                    u.setUpdateColumn("LEVEL", levelList.get(i));
                    CommonUtil.getPersistence().update(u);
                }
            }

        return 1;
        } catch (
                Exception e) {
            logger.log(Level.SEVERE, "Error While Updating shares for " + serverId + " Share List " + shareListFinal.toString(), e);
        }

        return 0;
    }

    /**
     * Turns each share table row into a map. OBJECT_NAME and SHARE_NAME both take SHARE_NAME when
     * it is present and OBJECT_NAME otherwise, OBJECT_TYPE falls back to "SHARE", and
     * HOST_COMPUTER is exposed as SERVER_NAME. LOCAL_PATH and LOCATION must be non-null because
     * toString is called on them.
     */
    private static ArrayList<HashMap<String, Object>> mapShareDetailsFromDObj(DataObject dObj) throws DataAccessException {
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();
        Iterator iterator = dObj.getRows(SHARE_TABLE_NAME);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            HashMap<String, Object> rowMap = new HashMap();
            rowMap.put("SHARE_ID", row.get("SHARE_ID"));
            rowMap.put("OBJECT_NAME", row.get("SHARE_NAME") != null ? row.get("SHARE_NAME") : row.get("OBJECT_NAME"));
            rowMap.put("SHARE_NAME", row.get("SHARE_NAME") != null ? row.get("SHARE_NAME") : row.get("OBJECT_NAME"));
            rowMap.put("OBJECT_TYPE", row.get("OBJECT_TYPE") != null ? row.get("OBJECT_TYPE") : "SHARE");
            String localPath = row.get("LOCAL_PATH").toString();
            // A path beginning with "*" has the "*OSDIR*" token replaced by "C:" for display, so
            // "*OSDIR*\Users" becomes "C:\Users"; other paths pass through unchanged. LOCATION
            // below gets the same treatment.
            if(localPath.startsWith("*")) {
                localPath=localPath.replace("*OSDIR*", "C:");
            }
            rowMap.put("LOCAL_PATH", localPath);
            String location = row.get("LOCATION").toString();
            if(location.startsWith("*")) {
                location=location.replace("*OSDIR*", "C:");
            }
            rowMap.put("LOCATION", location);
            rowMap.put("SERVER_NAME", row.get("HOST_COMPUTER"));
            Boolean isShare=(Boolean)row.get("IS_SHARE");
            rowMap.put("IS_SHARE",isShare);
            rowMap.put("LEVEL", row.get("LEVEL"));
            shareList.add(rowMap);
        }
        return shareList;
    }


    /**
     * Runs one query per element of the array, each matched on SHARE_ID, and appends the SHARE_ID,
     * SHARE_NAME and LOCAL_PATH of every hit in array order. Exceptions reach the caller.
     */
    public static ArrayList<HashMap<String, Object>> getShareName(JSONArray object) throws Exception {
        Table baseTable = Table.getTable(SHARE_TABLE_NAME);
        SelectQuery shareSelectQuery = new SelectQueryImpl(baseTable);
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();

        for (int i = 0; i < object.length(); i++) {

            shareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"));
            shareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_NAME"));
            shareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "LOCAL_PATH"));

            // setCriteria replaces the criterion from the previous pass, so each query sees only
            // the current ID.
            Criteria shareNameCriteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"), object.get(i), 0);
            shareSelectQuery.setCriteria(shareNameCriteria);
            DataObject name = CommonUtil.getPersistence().get(shareSelectQuery);
            Iterator iterator = name.getRows(SHARE_TABLE_NAME);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                HashMap<String, Object> rowMap = new HashMap();
                rowMap.put("SHARE_ID", row.get("SHARE_ID"));
                rowMap.put("SHARE_NAME", row.get("SHARE_NAME"));
                rowMap.put("LOCAL_PATH", row.get("LOCAL_PATH"));
                shareList.add(rowMap);
            }
        }

        return shareList;
    }


    /**
     * Returns the shares mapped to the server by joining the share table to
     * DspServerFoldersMapping on SHARE_ID and filtering on the mapping's SERVER_ID. In each map,
     * LEVEL is replaced by a nested map holding the numeric OBJECT_ID and an OBJECT_NAME resource
     * key. Throws DataAccessException.
     */
    public static ArrayList<HashMap<String, Object>> getObjects(Long serverID) throws DataAccessException {

        Table baseTable = Table.getTable(SHARE_TABLE_NAME);
        SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);

        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "IS_SHARE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "OBJECT_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "LOCAL_PATH"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "OBJECT_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "LEVEL"));

        ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();

        int level=999;

        Criteria serverIDCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverID, 0);
        Join configuredSharesJoin = new Join(SHARE_TABLE_NAME, "DspServerFoldersMapping", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 1);
        serverShareSelectQuery.addJoin(configuredSharesJoin);
        serverShareSelectQuery.setCriteria(serverIDCriteria);

        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"));

        DataObject dobj = CommonUtil.getPersistence().get(serverShareSelectQuery);

        Iterator iterator = dobj.getRows(SHARE_TABLE_NAME);

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            HashMap<String, Object> rowMap = new HashMap<>();
            rowMap.put("SHARE_ID", row.get("SHARE_ID"));
            rowMap.put("SHARE_NAME", row.get("SHARE_NAME"));
            rowMap.put("OBJECT_NAME", row.get("OBJECT_NAME"));
            rowMap.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
            rowMap.put("LOCAL_PATH", row.get("LOCAL_PATH"));
            rowMap.put("IS_SHARE", row.get("IS_SHARE"));
            // LEVEL must be non-null and parse as an int; otherwise the loop throws out of the
            // method.
            level=Integer.parseInt(row.get("LEVEL").toString());
            HashMap<String,Object> levelMap=new HashMap<>();
            // A level found in ShareProperties.LEVELS gets its mapped name. Any other value is
            // labelled with the custom level key but keeps its number: a stored 7 that is not in
            // LEVELS yields OBJECT_NAME "dsp.File_Audit.server_config.level.Custom" and OBJECT_ID
            // 7.
            if(ShareProperties.LEVELS.containsKey(level)) {
                levelMap.put("OBJECT_NAME", ShareProperties.LEVELS.get(level));
                levelMap.put("OBJECT_ID", level);
            }
            else{
                levelMap.put("OBJECT_NAME", "dsp.File_Audit.server_config.level.Custom");
                levelMap.put("OBJECT_ID", level);
            }
            rowMap.put("LEVEL",levelMap);
            shareList.add(rowMap);
        }
        return shareList;
    }

    /**
     * Removes the given shares of a server from the server folder mapping table
     *
     * @param serverid
     * @param shareJsonArray
     * @return 1 if deleted successfully or 0 if not
     */
    public static int removeServerShares(Long serverid, JSONArray shareJsonArray) {
        // Copies the JSON IDs into a Long list first; a non-numeric element makes getLong throw,
        // and the method returns 0 with nothing deleted. The delete is limited to this server by
        // the and-ed server criterion.
        List<Long> list = new ArrayList<>();
        try {
            for (int i = 0; i < shareJsonArray.length(); i++) {
                list.add(shareJsonArray.getLong(i));
            }
            Criteria serverCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverid, 0);
            Criteria shareCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"), list.toArray(), 8);
            Persistence persistence = CommonUtil.getPersistence();
            persistence.delete(shareCriteria.and(serverCriteria));
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Method to retrieve the monitor objects of a particular server
     *
     * @param serverID
     * @param configurationType 1 for configured objects, 2 for objects not yet configured, 3 for all objects of the server
     * @param searchCriteria    get only matching criterias
     * @param sortColumn        column to sort by
     * @param sharesOnly        if true it gets only shares, if false it gets all objects
     * @return list of object details
     */
    public static ArrayList<HashMap<String, Object>> getMonitorObjects(Object serverID, int configurationType, Criteria searchCriteria, SortColumn sortColumn, boolean sharesOnly) {
        // Delegates to the six-argument overload with isFileAnalysis set to false.
        return getMonitorObjects(serverID, configurationType, searchCriteria, sortColumn, sharesOnly, false);
    }


    /**
     * Builds one select on the share table whose shape depends on configurationType. Type 1 joins
     * the server's mapping rows. Type 2 joins the mappings and keeps non-deleted rows whose mapped
     * SHARE_ID is null and whose host equals the server's name or DNS name. Type 3 takes every
     * non-deleted row on those hosts, with no join. The search, shares-only and sort options are
     * then added, and rows go through mapShareDetailsFromDObj. On error the stack trace is printed
     * and an empty list is returned.
     */
    public static ArrayList<HashMap<String, Object>> getMonitorObjects(Object serverID, int configurationType, Criteria searchCriteria, SortColumn sortColumn, boolean sharesOnly, boolean isFileAnalysis) {
        Table baseTable = Table.getTable(SHARE_TABLE_NAME);
        Criteria sharesCriteria = null;
        SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);

        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "OBJECT_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "OBJECT_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "LOCAL_PATH"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "LOCATION"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "IS_SHARE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(SHARE_TABLE_NAME, "LEVEL"));
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();

        try {
            Criteria serverIDCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"), serverID, 0);
            if (configurationType == 1) {
                Join configuredSharesJoin = new Join(SHARE_TABLE_NAME, "DspServerFoldersMapping", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);
                serverShareSelectQuery.addJoin(configuredSharesJoin);
                serverShareSelectQuery.setCriteria(serverIDCriteria);
                serverShareSelectQuery.addSelectColumn(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"));
                serverShareSelectQuery.addSelectColumn(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"));
            } else if (configurationType == 2) {
                Join notconfiguredSharesJoin = new Join(SHARE_TABLE_NAME, "DspServerFoldersMapping", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 1);
                Criteria notConfiguredNullCriteria = new Criteria(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"), null, 0);
                notConfiguredNullCriteria = notConfiguredNullCriteria.and(new Criteria(Column.getColumn(SHARE_TABLE_NAME, "IS_DELETED"), false, 0));
                serverShareSelectQuery.addJoin(notconfiguredSharesJoin);

                // The server name and DNS name both come from FileServerManager, so a host stored
                // under either form counts as belonging to this server.
                HashMap<String, Object> serverDetails = FileServerManager.getInstance().getServerInfo(Long.valueOf(serverID.toString()));
                Criteria serverNameCriteria= new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("SERVER_NAME") , 0).or(new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("DNS_NAME") , 0));
                serverShareSelectQuery.setCriteria(notConfiguredNullCriteria.and(serverNameCriteria));

                serverShareSelectQuery.addSelectColumn(Column.getColumn("DspServerFoldersMapping", "SERVER_ID"));
                serverShareSelectQuery.addSelectColumn(Column.getColumn("DspServerFoldersMapping", "SHARE_ID"));
            } else if (configurationType == 3) {
                HashMap<String, Object> serverDetails = FileServerManager.getInstance().getServerInfo(Long.valueOf(serverID.toString()));
                Criteria serverNameCriteria= new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("SERVER_NAME") , 0).or(new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("DNS_NAME") , 0));
                Criteria isDeletedCriteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "IS_DELETED"), false, 0);
                serverShareSelectQuery.setCriteria(serverNameCriteria.and(isDeletedCriteria));

            }

            // The IS_SHARE filter is built here but attached only at the final setCriteria, after
            // the search criteria and sorting are in place.
            if (sharesOnly) {
                sharesCriteria= new Criteria(Column.getColumn(SHARE_TABLE_NAME, "IS_SHARE"), true, 0);
            }
            if (searchCriteria != null) {
                serverShareSelectQuery.setCriteria(serverShareSelectQuery.getCriteria().and(searchCriteria));
            }
            if (sortColumn != null) {
                // Sorting by OBJECT_NAME first sorts by SHARE_NAME in the same direction and then
                // by OBJECT_NAME. This matches mapShareDetailsFromDObj, which shows SHARE_NAME in
                // place of OBJECT_NAME whenever SHARE_NAME is present.
                if (sortColumn.getColumn().equals(Column.getColumn(SHARE_TABLE_NAME, "OBJECT_NAME"))) {
                    serverShareSelectQuery.addSortColumn(new SortColumn(Column.getColumn(SHARE_TABLE_NAME, "SHARE_NAME"), sortColumn.isAscending()));
                }
                serverShareSelectQuery.addSortColumn(sortColumn);
            }
            serverShareSelectQuery.setCriteria(serverShareSelectQuery.getCriteria().and(sharesCriteria));
            DataObject dobj = CommonUtil.getPersistence().get(serverShareSelectQuery);

            shareList = mapShareDetailsFromDObj(dobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return shareList;
    }

    /**
     * Method to retrieve share details from shares table
     *
     * @param shareIds
     * @return list of share details
     */
    public static ArrayList<HashMap<String, Object>> getSharesInfo(String[] shareIds) {
        // Fetches the share rows for the given IDs in a single query and maps them with
        // mapShareDetailsFromDObj; an exception yields an empty list.
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"), shareIds, 8);
            DataObject dobj = CommonUtil.getPersistence().get(SHARE_TABLE_NAME, criteria);
            shareList = mapShareDetailsFromDObj(dobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return shareList;
    }

    /**
     *
     * @param resolvePath
     * @param localpath
     * @return Object name
     * Returns the object name by concatenating the path filepaths[4:]
     */
    public static String getName(Object[] resolvePath,String localpath)
    {
        // Appends path segments from index 4 onward to localpath, joined by backslashes. For
        // segments ["", "", "host", "share", "a", "b"] and localpath "D:\data" the result is
        // "D:\data\a\b". With four or fewer segments localpath comes back unchanged.
        String name=localpath;
        for(int i=4;i<resolvePath.length;i++)
        {
            name+="\\"+resolvePath[i];
        }
        return name;
    }

    /**
     * Builds a row for each reported share in the "shares" property list, then merges those rows
     * with the stored rows for computerName through getDiffShareDataObject and writes the result.
     * Returns the merged DataObject, or null when shareProperties is null or empty or an error
     * occurs.
     */
    public static DataObject updateSharesForServer(Object sourceID, Properties shareProperties, String computerName) {
        DataObject shareDO = null;
        DataObject diffDO = null;
        try {
            shareDO = CommonUtil.getPersistence().constructDataObject();
            Criteria criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), computerName, 0);
            // The stored rows are loaded here, and this same DataObject is later changed and
            // written back. Rows that are not reported again therefore stay in the table, though
            // their IS_DELETED flag may change.
            DataObject dataObject = CommonUtil.getPersistence().getForPersonality(SHARE_TABLE_NAME, criteria);

            // Index of stored rows by LOCAL_PATH, then SHARE_NAME, to SHARE_ID, for example
            // {"D:\data": {"data": 12, "data$": 13}}, so several share names can point at one
            // path.
            HashMap<String, HashMap<String, Long>> shareIdMap = new HashMap<>();
            Iterator<Row> iter = dataObject.getRows(SHARE_TABLE_NAME);
            while (iter.hasNext()) {
                Row row = iter.next();
                HashMap<String, Long> shareNameMap = new HashMap<>();
                if (shareIdMap.get((String) row.get("LOCAL_PATH")) != null) {
                    shareNameMap = shareIdMap.get((String) row.get("LOCAL_PATH"));
                }
                shareNameMap.put((String) row.get("SHARE_NAME"), (Long) row.get("SHARE_ID"));
                shareIdMap.put((String) row.get("LOCAL_PATH"), shareNameMap);
            }

            if (shareProperties != null && !shareProperties.isEmpty()) {
                ArrayList shareList = (ArrayList) shareProperties.get("shares");
                for (Object object : shareList) {
                    Row shareRow = new Row(SHARE_TABLE_NAME);
                    Properties properties = (Properties) object;

                    // The three ShareProperties arrays are index-aligned: NATIVE_SHARE_PROPS[i]
                    // names the property, SHARE_PROP_COLUMNS[i] the target column, and
                    // SHARE_PROP_DATA_TYPE[i] whether the value is parsed as Long. Only the first
                    // value of each property list is used, and an absent or empty list leaves the
                    // column unset.
                    for (int i = 0; i < ShareProperties.NATIVE_SHARE_PROPS.length; i++) {
                        ArrayList arrayList = (ArrayList) properties.get(ShareProperties.NATIVE_SHARE_PROPS[i]);
                        if (arrayList == null || arrayList.isEmpty()) {
                            continue;
                        }
                        String shareProperty = (String) arrayList.get(0);
                        if (ShareProperties.SHARE_PROP_DATA_TYPE[i].equalsIgnoreCase("Long")) {
                            shareRow.set(ShareProperties.SHARE_PROP_COLUMNS[i], CommonUtil.getLong(shareProperty));
                        } else {
                            shareRow.set(ShareProperties.SHARE_PROP_COLUMNS[i], shareProperty);
                        }
                    }
                    // Every reported row is stamped with the caller's sourceID.
                    shareRow.set("SOURCE_ID", sourceID);
                    shareDO.addRow(shareRow);
                }
                // The merge is computed and written only when shares were reported; otherwise
                // diffDO stays null and nothing is written.
                diffDO = getDiffShareDataObject(shareDO, dataObject, shareIdMap);
                CommonUtil.getPersistence().update(diffDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diffDO;
    }

    /**
     * Folds newDataObject into oldDataObject. A new row whose LOCAL_PATH and SHARE_NAME are found
     * in shareIdMap takes over the stored SHARE_ID and LEVEL, is marked not deleted, and replaces
     * the stored row; any other new row is added as a fresh row. Matched entries are removed from
     * shareIdMap, so whatever remains afterwards are the stored rows that were not reported this
     * time. Both oldDataObject and shareIdMap are changed.
     */
    private static DataObject getDiffShareDataObject(DataObject newDataObject, DataObject oldDataObject, HashMap<String, HashMap<String, Long>> shareIdMap) throws Exception {
        Iterator<Row> iter = newDataObject.getRows(SHARE_TABLE_NAME);
        while (iter.hasNext()) {
            Row row = iter.next();

            HashMap<String, Long> shareNameMap = shareIdMap.get((String) row.get("LOCAL_PATH"));
            boolean condition = shareNameMap!=null && shareNameMap.get((String) row.get("SHARE_NAME")) != null;
            if (condition) {
                row.set("SHARE_ID", shareNameMap.get((String) row.get("SHARE_NAME")));
                row.set("IS_DELETED", false);

                Criteria c1= new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"), shareNameMap.get((String) row.get("SHARE_NAME")), 0);
                Row levelRow = oldDataObject.getRow(SHARE_TABLE_NAME, c1);
                // LEVEL is copied from the stored row so that the configured level survives the
                // overwrite by the reported row.
                row.set("LEVEL",levelRow.get("LEVEL"));

                // Removing the matched name is what leaves only unreported rows in shareIdMap for
                // the deletion pass below.
                shareNameMap.remove((String) row.get("SHARE_NAME"));
                oldDataObject.updateRow(row);
            } else {
                oldDataObject.addRow(row);
            }
        }

        List<Long> shareIdList = new ArrayList<>();
        for (Object key : shareIdMap.keySet()) {
            HashMap<String, Long> shareNameMap = shareIdMap.get((String) key);
            if (shareNameMap != null) {
                for (Object shareName : shareNameMap.keySet()) {
                    shareIdList.add(shareNameMap.get((String) shareName));
                }
            }
        }

        Long[] shareIdArray = new Long[shareIdList.size()];
        Criteria criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_ID"), shareIdList.toArray(shareIdArray), 8);
        // The unreported rows are read again and sorted by LOCAL_PATH ascending, so a parent path
        // is handled before the paths beneath it.
        DataObject dataObject = CommonUtil.getPersistence().get(SHARE_TABLE_NAME, criteria);
        dataObject.sortRows(SHARE_TABLE_NAME, new SortColumn[]{new SortColumn(SHARE_TABLE_NAME, "LOCAL_PATH", true)});
        ArrayList<String> deletedShares = new ArrayList<>();
        Iterator<Row> iter1 = dataObject.getRows(SHARE_TABLE_NAME);
        while (iter1.hasNext()) {
            Row row = iter1.next();
            // Folder and File rows are kept as not deleted even when they are missing from the
            // report.
            if (row.get("OBJECT_TYPE") != null && (row.get("OBJECT_TYPE").toString().equals("Folder") || row.get("OBJECT_TYPE").toString().equals("File"))) {
                row.set("IS_DELETED", false);
            } else if (row.get("OBJECT_TYPE") != null && row.get("OBJECT_TYPE").toString().equals("Subfolder")) {
                boolean isDeleted = deletedShares.stream().anyMatch(shareName -> row.get("LOCAL_PATH").toString().startsWith(shareName));
                row.set("IS_DELETED", isDeleted);
            } else {
                // Any other type, including a null OBJECT_TYPE, is treated as a vanished share: it
                // is marked deleted and its path is recorded as a prefix for later Subfolder rows.
                deletedShares.add((String) row.get("LOCAL_PATH"));
                row.set("IS_DELETED", true);
            }
            oldDataObject.updateRow(row);
        }
        return oldDataObject;
    }

    /**
     * Get monitor object ID
     * Check if monitor object is already added and if it is not then add it to DspShareGeneralDetails
     *
     * @param sourceID
     * @param serverName
     * @param monitorJSONObject
     * @return share ID of the monitor object, or null if it cannot be resolved
     */
    public static Long getMonitorObjectID(Long sourceID, String serverName, JSONObject monitorJSONObject) {

        // The bundle supplies the localized label that identifies subfolder monitor objects.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Long shareID = null;
        try {
            String type = (String) monitorJSONObject.get("Object_Type");
            String localPath = monitorJSONObject.get("Local_Path").toString();
            String sharePath = null;

            // The subfolder type is recognized by comparing it with the localized label, so the
            // incoming Object_Type must use the same text. For a subfolder, Local_Path holds a UNC
            // share path; it is kept as LOCATION and turned into a server-local path.
            if (type.equals(rb.getString("fap.monitor_object.sub_folder"))) {
                sharePath = localPath;
                localPath = resolveLocalPath(serverName, sharePath);
            }

            // A null here means the subfolder's share could not be matched, and the method returns
            // null without creating anything.
            if (localPath != null) {
                shareID = checkLocalPathAndObjectType(serverName, localPath, type);

                // Null also covers a matching row that is a share marked deleted; in that case a
                // new non-share row is created for the same path.
                if (shareID == null) {
                    Row shareGeneralRow = new Row(SHARE_TABLE_NAME);
                    String name = (String) monitorJSONObject.get("Name");
                    shareGeneralRow.set("SHARE_NAME", name);
                    shareGeneralRow.set("OBJECT_NAME", name);
                    shareGeneralRow.set("OBJECT_TYPE", type);
                    shareGeneralRow.set("HOST_COMPUTER", serverName);
                    shareGeneralRow.set("SOURCE_ID", sourceID);
                    if (sharePath != null) {
                        shareGeneralRow.set("LOCATION", sharePath);
                    } else {
                        shareGeneralRow.set("LOCATION", localPath);
                    }
                    shareGeneralRow.set("LOCAL_PATH", localPath);
                    shareGeneralRow.set("IS_SHARE", Boolean.FALSE);
                    shareGeneralRow.set("IS_DELETED", Boolean.FALSE);

                    DataObject dataObject = new WritableDataObject();
                    dataObject.addRow(shareGeneralRow);
                    CommonUtil.getPersistence().update(dataObject);

                    // SHARE_ID is read back from the row after the write; this method never sets
                    // it.
                    shareID = (Long) shareGeneralRow.get("SHARE_ID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Monitor object cannot be retrieved or created " + monitorJSONObject.toString(), e);
        }

        return shareID;
    }

    /**
     * For Subfolders get the local path so that it can be used to search for local path in DspShareGeneralDetails
     *
     * @param serverName
     * @param sharePath
     * @return Returns full path
     * @throws Exception
     */
    private static String resolveLocalPath(String serverName, String sharePath) throws Exception {

        // Splits the UNC path on backslashes, so "\\fs01\data\a\b" gives ["", "", "fs01", "data",
        // "a", "b"]. It then looks for a share row matching host segment 2 and share name segment
        // 3, and appends segments 4 onward to that share's LOCAL_PATH. Returns null when no share
        // row matches. A path with fewer than four segments throws an index exception.
        Table base = Table.getTable(SHARE_TABLE_NAME);
        SelectQuery sq = new SelectQueryImpl(base);
        sq.addSelectColumn(Column.getColumn(null, "*"));

        Row match = null;

        Object[] sharePathSplit = sharePath.split("\\\\"); //split by backward slash will give the array

        // Both the lower-cased serverName and the lower-cased host segment are applied to
        // HOST_COMPUTER and combined with and, so the path's host and the given server must agree.
        Criteria server_criteria1 = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), serverName.toLowerCase(), 0);
        Criteria server_criteria2 = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), sharePathSplit[2].toString().toLowerCase(), 0);
        Criteria share_name_criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "SHARE_NAME"), sharePathSplit[3], 2);
        Criteria share_criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "IS_SHARE"), true, 0);
        sq.setCriteria(server_criteria1.and(server_criteria2.and(share_name_criteria).and(share_criteria)));

        DataObject dobj = CommonUtil.getPersistence().get(sq);
        // Only one matching row is used, even if the query returns several.
        match = dobj.getRow(SHARE_TABLE_NAME);

        String name = null;
        if (match != null) {
                name = (String) match.get("LOCAL_PATH");
                for (int i = 4; i < sharePathSplit.length; i++) {
                    name += "\\" + sharePathSplit[i];
                }
        }

        return name;
    }

    /**
     * Looks up a row on this host with exactly this LOCAL_PATH. A share that is not deleted
     * returns its ID, and a deleted share returns null. A non-share row gets its OBJECT_TYPE
     * overwritten with type, is saved, and returns its ID. No match also returns null. IS_SHARE
     * and IS_DELETED must be non-null because they are unboxed.
     */
    private static Long checkLocalPathAndObjectType(String serverName, String localPath, String type) throws DataAccessException {
        Long shareID = null;
        Table base = Table.getTable(SHARE_TABLE_NAME);
        SelectQuery sq = new SelectQueryImpl(base);
        sq.addSelectColumn(Column.getColumn(null, "*"));

        Row match = null;

        Criteria server_criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), serverName.toLowerCase(), 2);
        Criteria criteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "LOCAL_PATH"), localPath, 0);

        sq.setCriteria(criteria.and(server_criteria));

        DataObject dobj = CommonUtil.getPersistence().get(sq);
        match = dobj.getRow(SHARE_TABLE_NAME);

        if (match != null) {
            if ((Boolean) match.get("IS_SHARE") && (Boolean) match.get("IS_DELETED")) {
                shareID = null;
            } else if ((Boolean) match.get("IS_SHARE") && !(Boolean) match.get("IS_DELETED")) {
                shareID = (Long) match.get("SHARE_ID");
            } else {
                match.set("OBJECT_TYPE", type);
                shareID = (Long) match.get("SHARE_ID");
                dobj.updateRow(match);
                CommonUtil.getPersistence().update(dobj);
            }
        }

        return shareID;
    }

    /**
     * Returns every column of each DspCustomFoldersDetail row for the server as a map keyed by
     * column name. The optional search criteria are and-ed to the server filter, and the optional
     * sort is applied. On error, the rows collected so far are returned.
     */
    public static ArrayList<HashMap<String, Object>> getCustomFolderObjects(Long serverID, Criteria searchCriteria, SortColumn tableConfigSort) {

        ArrayList<HashMap<String, Object>> customFolderObjects = new ArrayList<>();
        Criteria serverIdCriteria = new Criteria(Column.getColumn("DspCustomFoldersDetail", "SERVER_ID"), serverID, 0);
        if (searchCriteria != null) {
            serverIdCriteria = serverIdCriteria.and(searchCriteria);
        }

        Table base = Table.getTable("DspCustomFoldersDetail");
        SelectQuery selectQuery = new SelectQueryImpl(base);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(serverIdCriteria);
        if (tableConfigSort != null) {
            selectQuery.addSortColumn(tableConfigSort);
        }

        try {
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iter = dObj.getRows("DspCustomFoldersDetail");
            while (iter.hasNext()) {
                Row row = iter.next();

                HashMap<String, Object> folderObjectMap = new HashMap<>();
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    folderObjectMap.put(column, row.get(column));
                }
                customFolderObjects.add(folderObjectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customFolderObjects;
    }

    /**
     * Inserts one custom folder row whose LOCAL_PATH and FOLDER_NAME come from the JSON object. A
     * missing key makes JSONObject.get throw, so the method returns false; it returns true only
     * when the add completes.
     */
    public static boolean addCustomFolders(Long serverID, String hostName, JSONObject addFolderObj) {
        boolean status = false;
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("DspCustomFoldersDetail");
            row.set("SERVER_ID", serverID);
            row.set("HOST_COMPUTER", hostName);
            row.set("LOCAL_PATH", addFolderObj.get("LOCAL_PATH"));
            row.set("FOLDER_NAME", addFolderObj.get("FOLDER_NAME"));
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Collects the distinct first characters of LOCAL_PATH across the share rows on the server's
     * audit host name; for example "C:\a", "C:\b" and "D:\x" give {"C", "D"}. A stored "*OSDIR*"
     * path yields "*", since no substitution happens here. LOCAL_PATH is expected to be non-empty
     * on every row.
     */
    public static HashSet<String> getShareDrives(Long serverID) {
        HashSet<String> shareDrives = new HashSet<>();
        AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
        Criteria hostComputerCriteria = new Criteria(Column.getColumn(SHARE_TABLE_NAME, "HOST_COMPUTER"), auditServerObj.getAuditServerName(), 0);

        try {
            DataObject dObj = CommonUtil.getPersistence().get(SHARE_TABLE_NAME, hostComputerCriteria);

            if (!dObj.isEmpty()) {

                Iterator<Row> shareDetailsIterator = dObj.getRows(SHARE_TABLE_NAME);
                while (shareDetailsIterator.hasNext()) {
                    Row shareRow = shareDetailsIterator.next();
                    String shareLocalPath = (String) shareRow.get("LOCAL_PATH");
                    String driveLetter = shareLocalPath.substring(0, 1);
                    shareDrives.add(driveLetter);
                }
            }

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "error while getting server shares for serverID " + serverID, e);
        }

        return shareDrives;
    }

}
