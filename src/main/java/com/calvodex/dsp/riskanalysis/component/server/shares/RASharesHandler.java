/*
 * Keeps the file-share records for risk analysis in step with the database: share and folder
 * details on each host, and the mapping rows that tie shares to audited servers along with their
 * size, counts, disabled flag and message. Share discovery enters through updateSharesForServer,
 * which merges reported shares into the detail rows via getDiffShareDataObject. Configuration
 * flows through addServerShares, updateServerShares and removeServerShares, each of which then
 * asks RALicenseNotifier to refresh license data. Readers such as getConfiguredServerDetails and
 * getMonitorObjects join the two tables and return lists of maps keyed by column name. A static
 * list serves as an in-memory cache of disabled share paths.
 */
package com.calvodex.dsp.riskanalysis.component.server.shares;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.riskanalysis.RALicenseHandler;
import com.calvodex.dsp.riskanalysis.component.base.RALicenseNotifier;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;
import com.calvodex.dsp.riskanalysis.component.server.riskanalysis.RAFileServerHandler;
import com.calvodex.dsp.riskanalysis.objects.server.RAServerObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RASharesHandler {

    /**
     * Share property names as they appear in the reported share Properties. Index i lines up with
     * sharePropColumns[i] and sharePropDataType[i], so all three arrays must keep the same length
     * and order; for example, index 4 maps "Current User Count" to CURRENT_USER_COUNT, stored as a
     * Long.
     */
    private static String[] nativeShareProps = {"Name", "Location", "Host Computer", "Local Path", "Current User Count", "Description", "Max User Count"};

    /**
     * Target columns in DspShareGeneralDetails, in the same order as nativeShareProps.
     */
    private static String[] sharePropColumns = {"SHARE_NAME", "LOCATION", "HOST_COMPUTER", "LOCAL_PATH", "CURRENT_USER_COUNT", "DESCRIPTION", "MAX_USER_COUNT"};

    /**
     * Tells updateSharesForServer which values to convert with CommonUtil.getLong ("Long") and
     * which to store as the raw string.
     */
    private static String[] sharePropDataType = {"String", "String", "String", "String", "Long", "String", "Long"};

    public final static String SHARE_TABLE_NAME = "DspShareGeneralDetails";

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    /**
     * Cache of disabled share paths, filled only through addDisabledSharePath and cleared by
     * reInitializeDisableShareList; nothing here reads it from the database.
     */
    private static ArrayList<String> disabledSharesList = new ArrayList<>();

    /**
     * Maps each share ID in share_array to serverId and returns 1, or 0 if any step throws. The
     * existing mappings for the server are loaded once, and an ID that already has a row there is
     * skipped, so calling again with the same IDs adds nothing new. The license refresh runs only
     * after the insert succeeds.
     */
    public static int addServerShares(Object serverId, JSONArray share_array) {
        try {
            Criteria serverCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"), serverId, 0);
            // Loaded once so that each share ID can be checked in memory instead of by one query
            // per ID.
            DataObject servershare_DO = CommonUtil.getPersistence().get("RASERVERFOLDERSMAPPING", serverCriteria);
            DataObject serverShareAddDo = new WritableDataObject();
            for (int i = 0; i < share_array.length(); i++) {
                Criteria shareCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), share_array.get(i).toString(), 0);
                Row shareRow = servershare_DO.getRow("RASERVERFOLDERSMAPPING", shareCriteria);
                if (shareRow == null) {
                    shareRow = new Row("RASERVERFOLDERSMAPPING");
                    shareRow.set("SERVER_ID", serverId);
                    shareRow.set("SHARE_ID", share_array.getLong(i));
                    serverShareAddDo.addRow(shareRow);
                }
            }
            // All new rows go in one add call; if it throws, none of the license refresh below
            // runs and 0 is returned.
            CommonUtil.getPersistence().add(serverShareAddDo);
            // Notify License handler to update the license info
            RALicenseNotifier.updateRALicense();

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the server's shares in the generic OBJECT_ID / OBJECT_NAME / OBJECT_CLASS shape; a
     * database failure is logged and yields null rather than an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getShareObjectInfo(Long serverID) {
        try {
            ArrayList<HashMap<String, Object>> shareList = (ArrayList<HashMap<String, Object>>) getObjects(serverID);
            return convertShareDetailsToObjectDetails(shareList);
        } catch (DataAccessException e) {

            logger.log(Level.SEVERE, "error while getting share info", e);
            return null;
        }
    }

    /**
     * Renames SHARE_ID and SHARE_NAME to OBJECT_ID and OBJECT_NAME, and tags every entry with the
     * class "shareid".
     */
    private static ArrayList<HashMap<String, Object>> convertShareDetailsToObjectDetails(ArrayList<HashMap<String, Object>> shareDetails) {
        ArrayList<HashMap<String, Object>> objectDetails = new ArrayList<>();

        try {
            for (HashMap<String, Object> shareMap : shareDetails) {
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
     * Makes the server's mapping rows match shareListFinal. Example: the server maps shares {1, 2}
     * and the final list is [2, 3]; 2 is found and struck from the working copy, 1 goes to
     * toBeDeleted, and 3 is left over and added. Returns 1 on success and 0 after logging a
     * failure.
     */
    public static int updateServerShares(Object serverId, ArrayList<Long> shareListFinal) {

        ArrayList<Long> toBeDeleted = new ArrayList();

        try {
            // Works on a clone, so striking matched IDs does not change the caller's list, which
            // is still logged whole on failure.
            ArrayList<Long> share_array = (ArrayList) shareListFinal.clone();
            DataObject dataObject = CommonUtil.getPersistence().get("RASERVERFOLDERSMAPPING", new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"), serverId, 0));
            if (!dataObject.isEmpty()) {
                Iterator<Row> folderMappingIterator = dataObject.getRows("RASERVERFOLDERSMAPPING");
                while (folderMappingIterator.hasNext()) {
                    Row folderMapRow = folderMappingIterator.next();
                    Long shareID = (Long) folderMapRow.get("SHARE_ID");
                    if (share_array.contains(shareID)) {
                        // shareID is a Long, so this calls remove(Object) and drops the matching
                        // value, not the element at that index.
                        share_array.remove(shareID);
                    } else {
                        toBeDeleted.add(shareID);
                    }
                }
            }

            // delete not updated shares;
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), toBeDeleted.toArray(), 8));

            // After the loop only IDs with no existing mapping remain, and each becomes a new row.
            int sharesTobeAddedsize = share_array.size();
            DataObject updateDobj = new WritableDataObject();
            for (int i = 0; i < sharesTobeAddedsize; i++) {
                Row shareRow = new Row("RASERVERFOLDERSMAPPING");
                shareRow.set("SERVER_ID", serverId);
                shareRow.set("SHARE_ID", share_array.get(i));
                updateDobj.addRow(shareRow);
            }

            // Written through update rather than add; the license refresh follows only when this
            // succeeds.
            CommonUtil.getPersistence().update(updateDobj);
            // Notify License handler to update the license info
            RALicenseNotifier.updateRALicense();
            return 1;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error While Updating shares for " + serverId + " Share List " + shareListFinal.toString(), e);
            return 0;
        }
    }

    /**
     * Turns detail rows into maps for display. SHARE_NAME falls back to OBJECT_NAME when null and
     * fills both name keys, OBJECT_TYPE defaults to "SHARE", and HOST_COMPUTER is exposed under
     * the key SERVER_NAME.
     */
    private static ArrayList<HashMap<String, Object>> mapShareDetailsFromDObj(DataObject dObj) throws DataAccessException {
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();
        Iterator iterator = dObj.getRows("DspShareGeneralDetails");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            HashMap<String, Object> rowMap = new HashMap<>();
            rowMap.put("SHARE_ID", row.get("SHARE_ID"));
            rowMap.put("OBJECT_NAME", (row.get("SHARE_NAME") != null) ? row.get("SHARE_NAME") : row.get("OBJECT_NAME"));
            rowMap.put("SHARE_NAME", (row.get("SHARE_NAME") != null) ? row.get("SHARE_NAME") : row.get("OBJECT_NAME"));
            rowMap.put("OBJECT_TYPE", row.get("OBJECT_TYPE") != null ? row.get("OBJECT_TYPE") : "SHARE");
            rowMap.put("LOCAL_PATH", row.get("LOCAL_PATH"));
            rowMap.put("LOCATION", row.get("LOCATION"));
            rowMap.put("SERVER_NAME", row.get("HOST_COMPUTER"));
            Boolean isShare = ((Boolean) row.get("IS_SHARE"));
            rowMap.put("IS_SHARE", isShare);
            shareList.add(rowMap);
        }
        return shareList;

    }

    /**
     * To get share names for display
     *
     * @param object An array of shareID is the argument.
     * @return All Shares name for the given shareID's.
     */
    public static ArrayList<HashMap<String, Object>> getShareName(JSONArray object) throws Exception {

        // One query object is reused for every ID; each pass replaces its criteria with the next
        // SHARE_ID and runs it, so results come back in the order of the input array.
        Table baseTable = Table.getTable("DspShareGeneralDetails");
        SelectQuery shareSelectQuery = new SelectQueryImpl(baseTable);
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();

        for (int i = 0; i < object.length(); i++) {

            shareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"));
            shareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"));
            shareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCAL_PATH"));
            Criteria shareNameCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), object.get(i), 0);
            shareSelectQuery.setCriteria(shareNameCriteria);
            DataObject name = CommonUtil.getPersistence().get(shareSelectQuery);
            Iterator iterator = name.getRows("DspShareGeneralDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                HashMap<String, Object> rowMap = new HashMap<>();
                rowMap.put("SHARE_ID", row.get("SHARE_ID"));
                rowMap.put("SHARE_NAME", row.get("SHARE_NAME"));
                rowMap.put("LOCAL_PATH", row.get("LOCAL_PATH"));
                shareList.add(rowMap);
            }
        }
        return shareList;

    }

    /**
     * Returns detail columns for shares joined to the mapping table, limited to one server when
     * serverID is given and covering every server when it is null. The mapping columns are
     * selected, but only detail-table values are copied into each map.
     */
    public static ArrayList<HashMap<String, Object>> getObjects(Long serverID) throws DataAccessException {
        Table baseTable = Table.getTable("DspShareGeneralDetails");
        SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);

        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCATION"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCAL_PATH"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_NAME"));

        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();

        if (serverID != null) {
            Criteria serverIDCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"), serverID, 0);
            serverShareSelectQuery.setCriteria(serverIDCriteria);
        }

        Join configuredSharesJoin = new Join("DspShareGeneralDetails", "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 1);
        serverShareSelectQuery.addJoin(configuredSharesJoin);

        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_SIZE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "IS_DISABLED"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "MESSAGE_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "MESSAGE"));

        DataObject dobj = CommonUtil.getPersistence().get(serverShareSelectQuery);
        Iterator iterator = dobj.getRows("DspShareGeneralDetails");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            HashMap<String, Object> rowMap = new HashMap<>();
            rowMap.put("SHARE_ID", row.get("SHARE_ID"));
            rowMap.put("SHARE_NAME", row.get("SHARE_NAME"));
            rowMap.put("OBJECT_NAME", row.get("OBJECT_NAME"));
            rowMap.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
            rowMap.put("LOCATION", row.get("LOCATION"));
            rowMap.put("SOURCE_ID", row.get("SOURCE_ID"));
            rowMap.put("LOCAL_PATH", row.get("LOCAL_PATH"));
            rowMap.put("IS_SHARE", row.get("IS_SHARE"));
            shareList.add(rowMap);
        }
        return shareList;
    }

    /**
     * Builds the configured-shares table for a server, sorted by SHARE_NAME ascending. Each detail
     * row is paired with its mapping row from the same result to add size, counts, disabled state
     * and remarks. The running total of known sizes feeds the license-limit remark.
     */
    public static ArrayList<HashMap<String, Object>> getConfiguredServerDetails(Long serverID) throws DataAccessException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Table baseTable = Table.getTable(RASharesHandler.SHARE_TABLE_NAME);
        SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "IS_SHARE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "OBJECT_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCATION"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SOURCE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCAL_PATH"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "OBJECT_NAME"));
        serverShareSelectQuery.addSortColumn(new SortColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_NAME"), true));

        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();

        if (serverID != null) {
            Criteria serverIDCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"), serverID, 0);
            serverShareSelectQuery.setCriteria(serverIDCriteria);
        }

        Join configuredSharesJoin = new Join(RASharesHandler.SHARE_TABLE_NAME, "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);
        serverShareSelectQuery.addJoin(configuredSharesJoin);

        // Get All Configured Server Shares 
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_SIZE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "FILES_COUNT"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "FOLDER_COUNT"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "REPARSE_POINT_COUNT"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "IS_DISABLED"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "MESSAGE_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "MESSAGE"));
        //DspShareGeneralDetails's join query ends here ...

        DataObject dobj = CommonUtil.getPersistence().get(serverShareSelectQuery);
        // Limit read before the loop; it is used only after the loop, to work out how far the
        // summed size goes past it.
        Long licenseLimit = RALicenseHandler.getInstance().getLicenseSizeLimit();
        // This single buffer is handed to getFormattedShareMsg for every row, and a row whose
        // message is "license_limit_exceeded" stores this same object as its REMARKS. It is filled
        // in after the loop, once the total is known, so those remarks show the final text.
        StringBuffer totalSize = new StringBuffer();
        Long total = 0L;

        Iterator iterator = dobj.getRows(RASharesHandler.SHARE_TABLE_NAME);
        while (iterator.hasNext()) {

            Row row = (Row) iterator.next();
            HashMap<String, Object> rowMap = new HashMap<>();
            rowMap.put("SHARE_ID", row.get("SHARE_ID"));
            rowMap.put("SHARE_NAME", row.get("SHARE_NAME"));
            rowMap.put("OBJECT_NAME", row.get("OBJECT_NAME"));
            rowMap.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
            rowMap.put("LOCATION", row.get("LOCATION"));
            rowMap.put("SOURCE_ID", row.get("SOURCE_ID"));
            rowMap.put("LOCAL_PATH", row.get("LOCAL_PATH"));
            rowMap.put("IS_SHARE", row.get("IS_SHARE"));

            Long shareId = (Long) row.get("SHARE_ID");
            // The mapping row is looked up by SHARE_ID within the joined result already fetched,
            // with no extra query.
            Row mappingRow = dobj.getRow("RASERVERFOLDERSMAPPING", new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), shareId, 0));

            // A null size means the share has no measured size yet: SHARE_SIZE shows "-",
            // SHARE_SIZE_LONG is 0, IS_DISABLED shows "-", and nothing is added to the total.
            Long shareSize = (Long) mappingRow.get("SHARE_SIZE");
            if (shareSize != null) {
                // FileUtils.byteCountToDisplaySize rounds down to whole units, so 1536 bytes shows
                // as "1 KB" while SHARE_SIZE_LONG keeps 1536 for sorting or math.
                rowMap.put("SHARE_SIZE", FileUtils.byteCountToDisplaySize(shareSize));
                rowMap.put("SHARE_SIZE_LONG", shareSize);
                rowMap.put("IS_DISABLED", (Boolean) mappingRow.get("IS_DISABLED") ? "YES" : "NO");
                total = total + shareSize;
            } else {
                rowMap.put("SHARE_SIZE", "-");
                rowMap.put("SHARE_SIZE_LONG", 0L);
                rowMap.put("IS_DISABLED", "-");
            }
            rowMap.put("FILES_COUNT", mappingRow.get("FILES_COUNT"));
            rowMap.put("FOLDER_COUNT", mappingRow.get("FOLDER_COUNT"));
            rowMap.put("REPARSE_POINT_COUNT", mappingRow.get("REPARSE_POINT_COUNT"));
            rowMap.put("MESSAGE_TYPE", mappingRow.get("MESSAGE_TYPE"));

            // The raw message key is kept under UNFORMATTED_MESSAGE; getServerStatusMessage
            // compares against it.
            rowMap.put("UNFORMATTED_MESSAGE", (String) mappingRow.get("MESSAGE"));

            // With a server-based license REMARKS is always empty; otherwise the key is turned
            // into display text.
            if (LicenseUtil.isRiskAnalysisServerBased()) {
                rowMap.put("REMARKS", "");
            } else {
                rowMap.put("REMARKS", getFormattedShareMsg((String) mappingRow.get("MESSAGE"), totalSize));
            }
            rowMap.put("SHARE_ID", shareId);

            shareList.add(rowMap);

        }

        // Fills the shared buffer with the excess and the limit. Example: shares totalling 150 GB
        // against a 100 GB limit give "50 GB" and "100 GB" as the two message arguments.
        totalSize.append(rb.handleGetObject("dsp.risk_analysis.license_limit_exceeded", new String[]{FileUtils.byteCountToDisplaySize(total.longValue() - licenseLimit.longValue()), FileUtils.byteCountToDisplaySize(licenseLimit.longValue())}));

        return shareList;
    }

    /**
     * Deletes the mappings for the listed share IDs, but only those on this server, because both
     * criteria are combined. Returns 1 on success and 0 if parsing or the delete throws.
     */
    public static int removeServerShares(Long serverid, JSONArray shareJsonArray) {
        List<Long> list = new ArrayList<>();
        try {
            for (int i = 0; i < shareJsonArray.length(); i++) {
                // getLong fails on an entry that is not a number, which ends in the catch and
                // returns 0 before anything is deleted.
                list.add(shareJsonArray.getLong(i));
            }
            Criteria serverCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"), serverid, 0);
            Criteria shareCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), list.toArray(), 8);
            Persistence pers = CommonUtil.getPersistence();
            pers.delete(shareCriteria.and(serverCriteria));
            // Notify License handler to update the license info
            RALicenseNotifier.updateRALicense();

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    //GET MONITOR OBJECTS 
    /*
     * CONFIGURATION TYPE 1 -- CONFIGURED SHARES
     *                    2 -- Not Configured shares
     *                    3 -- All Audited Objects of server
     *                    
     * SHARE_ONLY FLAG - TO GET only SHARES (Not Folders)            
     */
    public static ArrayList<HashMap<String, Object>> getMonitorObjects(Object serverID, int configurationType, Criteria searchCriteria, SortColumn sortColumn, boolean sharesOnly) {
        // The base query always selects the detail columns that mapShareDetailsFromDObj reads;
        // each configuration type then adds its own join and criteria.
        Table baseTable = Table.getTable(RASharesHandler.SHARE_TABLE_NAME);
        Criteria sharesCriteria = null;

        SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);

        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "OBJECT_NAME"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "OBJECT_TYPE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCAL_PATH"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCATION"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "IS_SHARE"));
        serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"));

        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();
        try {
            // Used only by type 1, which returns shares already mapped to this server.
            Criteria serverIDCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"), serverID, 0);

            if (configurationType == 1) {
                Join configuredSharesJoin = new Join(RASharesHandler.SHARE_TABLE_NAME, "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);

                serverShareSelectQuery.addJoin(configuredSharesJoin);
                serverShareSelectQuery.setCriteria(serverIDCriteria);
                serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"));
                serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"));
            } else if (configurationType == 2) {

                // Together with the null SHARE_ID criterion, this join keeps detail rows that have
                // no mapping row, which leaves shares not yet configured.
                Join notconfiguredSharesJoin = new Join(RASharesHandler.SHARE_TABLE_NAME, "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 1);
                Criteria notConfiguredNullCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), null, 0);
                notConfiguredNullCriteria = notConfiguredNullCriteria.and(new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "IS_DELETED"), Boolean.FALSE, 0));
                serverShareSelectQuery.addJoin(notconfiguredSharesJoin);

                // The host is matched on either the stored server name or its DNS name, so a share
                // recorded under either form is found.
                HashMap<String, Object> serverDetails = RAFileServerHandler.getServerInfo(Long.valueOf(serverID.toString()));
                Criteria serverNameCriteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("SERVER_NAME"), 0).or(new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("DNS_NAME"), 0));

                serverShareSelectQuery.setCriteria(notConfiguredNullCriteria.and(serverNameCriteria));
                serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"));
                serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"));
            } else if (configurationType == 3) {

                HashMap<String, Object> serverDetails = RAFileServerHandler.getServerInfo(Long.valueOf(serverID.toString()));
                Criteria serverNameCriteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("SERVER_NAME"), 0).or(new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"), serverDetails.get("DNS_NAME"), 0));
                // Type 3 returns every non-deleted object on the host, whether configured or not.
                Criteria isDeletedCriteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "IS_DELETED"), Boolean.FALSE, 0);
                serverShareSelectQuery.setCriteria(serverNameCriteria.and(isDeletedCriteria));
            }

            if (sharesOnly) {
                sharesCriteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "IS_SHARE"), Boolean.TRUE, 0);
            }

            // The caller's search filter is ANDed onto whatever criteria the configuration type
            // set.
            if (searchCriteria != null) {
                serverShareSelectQuery.setCriteria(serverShareSelectQuery.getCriteria().and(searchCriteria));
            }

            if (sortColumn != null) {
                // sorting by object name sorts by share name first
                if (sortColumn.getColumn().equals(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "OBJECT_NAME"))) {
                    // Sorting by OBJECT_NAME first sorts by SHARE_NAME in the same direction and
                    // then by the requested column.
                    serverShareSelectQuery.addSortColumn(new SortColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_NAME"), sortColumn.isAscending()));
                }
                serverShareSelectQuery.addSortColumn(sortColumn);
            }

            // The shares-only filter is applied last, after search and sort have been set up.
            serverShareSelectQuery.setCriteria(serverShareSelectQuery.getCriteria().and(sharesCriteria));
            DataObject dobj = CommonUtil.getPersistence().get(serverShareSelectQuery);
            // Any exception, for example from looking up server info, is printed and an empty list
            // is returned.
            shareList = mapShareDetailsFromDObj(dobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return shareList;

    }

    /**
     * Loads detail rows for the given IDs in one query and maps them like getMonitorObjects;
     * failures give an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getSharesInfo(String[] shareIds) {
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareIds, 8);
            DataObject dobj = CommonUtil.getPersistence().get(RASharesHandler.SHARE_TABLE_NAME, criteria);
            shareList = mapShareDetailsFromDObj(dobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return shareList;
    }

    /**
     * Appends the path parts from index 4 onward to localpath. With resolvePath taken from
     * splitting \\srv\data\a\b on backslashes, giving ["", "", "srv", "data", "a", "b"], and
     * localpath D:\data, the result is D:\data\a\b.
     */
    public static String getName(Object resolvePath[], String localpath) {
        String name = localpath;
        for (int i = 4; i < resolvePath.length; i++) {
            name = name + "\\" + resolvePath[i];
        }
        return name;
    }

    /**
     * Syncs the share list reported for one computer into DspShareGeneralDetails. Existing rows
     * for that host are indexed, each reported share becomes a new row, and getDiffShareDataObject
     * merges the two before a single update. Returns that merged DataObject, or null when no
     * properties were given or a step failed.
     */
    public static DataObject updateSharesForServer(Object domainId, Properties shareProperties, String computerName) {
        DataObject diffDO = null;

        try {
            DataObject shareDO = CommonUtil.getPersistence().constructDataObject();
            Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), computerName, 0);
            DataObject dataObject = CommonUtil.getPersistence().getForPersonality("DSPSHAREGENERALDETAILS", criteria);

            // Index of existing rows: LOCAL_PATH, then SHARE_NAME, gives SHARE_ID. Two shares on
            // the same path with different names sit under one path key.
            HashMap<String, HashMap<String, Long>> shareIdMap = new HashMap();

            Iterator<Row> iter = dataObject.getRows("DspShareGeneralDetails");
            while (iter.hasNext()) {
                Row row = iter.next();
                HashMap<String, Long> shareNameMap = new HashMap();
                if (shareIdMap.get((String) row.get("LOCAL_PATH")) != null) {
                    shareNameMap = (HashMap<String, Long>) shareIdMap.get((String) row.get("LOCAL_PATH"));
                }
                shareNameMap.put((String) row.get("SHARE_NAME"), (Long) row.get("SHARE_ID"));
                shareIdMap.put((String) row.get("LOCAL_PATH"), shareNameMap);
            }

            if (shareProperties != null && !shareProperties.isEmpty()) {
                // Expects "shares" to hold a list of Properties, one per share, where each
                // property value is a list and only its first element is used.
                ArrayList shareList = (ArrayList) shareProperties.get("shares");
                for (Object object : shareList) {
                    Row shareRow = new Row("DspShareGeneralDetails");
                    Properties properties = (Properties) object;
                    for (int i = 0; i < nativeShareProps.length; i++) {
                        ArrayList arrayList = (ArrayList) properties.get(nativeShareProps[i]);
                        // A missing or empty property leaves that column unset on the new row.
                        if (arrayList != null && !arrayList.isEmpty()) {
                            String shareProperty = (String) arrayList.get(0);
                            if (sharePropDataType[i].equalsIgnoreCase("Long")) {
                                shareRow.set(sharePropColumns[i], CommonUtil.getLong(shareProperty));
                            } else {
                                shareRow.set(sharePropColumns[i], shareProperty);
                            }
                        }
                    }

                    // A JSONObject in place of an ID stores no SOURCE_ID; any other value is
                    // stored as given.
                    if (domainId instanceof JSONObject) {
                        shareRow.set("SOURCE_ID", null);
                    } else {
                        shareRow.set("SOURCE_ID", domainId);
                    }

                    shareDO.addRow(shareRow);
                }
                diffDO = getDiffShareDataObject(shareDO, dataObject, shareIdMap);
                CommonUtil.getPersistence().update(diffDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diffDO;
    }

    /**
     * Merges newly reported rows into oldDataObject and returns it. A reported row that matches an
     * existing path and name takes over that SHARE_ID, is marked not deleted, and is struck from
     * shareIdMap; any other reported row is added as new. The IDs still left in the map are
     * existing rows that were not reported this time.
     */
    private static DataObject getDiffShareDataObject(DataObject newDataObject, DataObject oldDataObject, HashMap<String, HashMap<String, Long>> shareIdMap) throws Exception {
        Iterator<Row> iter = newDataObject.getRows("DspShareGeneralDetails");
        while (iter.hasNext()) {
            Row row = iter.next();
            HashMap<String, Long> shareNameMap = shareIdMap.get((String) row.get("LOCAL_PATH"));
            boolean condition = shareNameMap != null && shareNameMap.get((String) row.get("SHARE_NAME")) != null;
            if (condition) {
                row.set("SHARE_ID", shareNameMap.get((String) row.get("SHARE_NAME")));
                row.set("IS_DELETED", false);
                // Removing the matched name is what makes the leftovers in shareIdMap mean "not
                // reported"; without it every existing row would be treated as missing.
                shareNameMap.remove((String) row.get("SHARE_NAME"));
                oldDataObject.updateRow(row);
            } else {
                oldDataObject.addRow(row);
            }
        }
        // Collects the leftover IDs across all paths. Example: existing (D:\data, data)=5 and
        // (D:\tmp, tmp)=7, with only data reported, leaves [7].
        List<Long> shareIdList = new ArrayList();
        for (Object key : shareIdMap.keySet()) {
            HashMap<String, Long> shareNameMap = shareIdMap.get((String) key);
            if (shareNameMap != null) {
                for (Object shareName : shareNameMap.keySet()) {
                    shareIdList.add(shareNameMap.get((String) shareName));
                }
            }
        }
        Long[] shareIdArray = new Long[shareIdList.size()];
        Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareIdList.toArray(shareIdArray), 8);
        // Leftover rows are reloaded by ID so their OBJECT_TYPE can be checked.
        DataObject dataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
        Iterator<Row> iter1 = dataObject.getRows("DspShareGeneralDetails");
        while (iter1.hasNext()) {
            Row row = iter1.next();
            // Folder and File objects that were not reported stay live, since a share report does
            // not list them; every other type is marked deleted.
            if (row.get("OBJECT_TYPE") != null && (row.get("OBJECT_TYPE").toString().equals("Folder") || row.get("OBJECT_TYPE").toString().equals("File"))) {
                row.set("IS_DELETED", false);
            } else {// other object types
                row.set("IS_DELETED", true);
            }
            oldDataObject.updateRow(row);
        }
        return oldDataObject;
    }

    /**
     * Finds or creates the detail row for a monitored object and returns its SHARE_ID. A
     * Sub-Folder arrives as a UNC path and is first turned into a local path on its share. If no
     * local path can be resolved, nothing is created and null is returned. Failures are logged and
     * also give null.
     */
    public static Long getMonitorObjectID(Long domainID, String serverName, JSONObject monitorJSONObject) {
        Long shareID = null;
        try {
            String type = (String) monitorJSONObject.get("Object_Type");
            String localPath = monitorJSONObject.get("Local_Path").toString();
            String sharePath = null;
            if (type.equals("Sub-Folder")) {
                sharePath = localPath;
                localPath = resolveLocalPath(sharePath);
            }

            if (localPath != null) {
                shareID = checkLocalPathAndObjectType(serverName, localPath, type);
                if (shareID == null) {
                    // New objects are stored as non-share, non-deleted rows, with name and object
                    // name both set from "Name".
                    Row shareGeneralRow = new Row("DspShareGeneralDetails");
                    String name = (String) monitorJSONObject.get("Name");
                    shareGeneralRow.set("SHARE_NAME", name);
                    shareGeneralRow.set("OBJECT_NAME", name);
                    shareGeneralRow.set("OBJECT_TYPE", type);
                    shareGeneralRow.set("HOST_COMPUTER", serverName);
                    shareGeneralRow.set("SOURCE_ID", domainID);
                    // For a sub-folder LOCATION keeps the UNC path given; otherwise it is the
                    // local path.
                    if (sharePath != null) {
                        shareGeneralRow.set("LOCATION", sharePath);
                    } else {
                        shareGeneralRow.set("LOCATION", localPath);
                    }
                    shareGeneralRow.set("LOCAL_PATH", localPath);
                    shareGeneralRow.set("IS_SHARE", false);
                    shareGeneralRow.set("IS_DELETED", false);
                    DataObject dataObject = new WritableDataObject();
                    dataObject.addRow(shareGeneralRow);
                    CommonUtil.getPersistence().update(dataObject);
                    // The ID is read back from the row after the update call, so it reflects what
                    // the persistence layer assigned.
                    shareID = (Long) shareGeneralRow.get("SHARE_ID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Monitor object cannot be retrieved or created " + monitorJSONObject.toString(), e);
        }
        return shareID;
    }

    /**
     * Turns a UNC path into a local path using the share that owns it. Example:
     * \\srv\data\sub\leaf splits into ["", "", "srv", "data", "sub", "leaf"]; index 2 is matched
     * against HOST_COMPUTER (lowercased) and index 3 against SHARE_NAME among IS_SHARE rows, and
     * if that share's LOCAL_PATH is D:\data the result is D:\data\sub\leaf. If no share matches,
     * the result is null.
     */
    private static String resolveLocalPath(String sharePath) throws Exception {
        Table base = Table.getTable(RASharesHandler.SHARE_TABLE_NAME);
        SelectQuery sq = new SelectQueryImpl(base);
        sq.addSelectColumn(Column.getColumn(null, "*"));

        Row match = null;
        String name;
        Object[] sharePathSplit = sharePath.split("\\\\");

        // The path needs at least four parts, with the host at index 2 and the share name at index
        // 3; a shorter path throws here.
        Criteria server_criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"), sharePathSplit[2].toString().toLowerCase(), 2);
        Criteria share_name_criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_NAME"), sharePathSplit[3], 2);
        Criteria share_criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "IS_SHARE"), Boolean.TRUE, 0);

        sq.setCriteria(server_criteria.and(share_name_criteria).and(share_criteria));
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        // Only the first matching share row is used.
        match = dobj.getRow(RASharesHandler.SHARE_TABLE_NAME);
        name = null;
        if (match != null) {
            name = (String) match.get("LOCAL_PATH");
            for (int i = 4; i < sharePathSplit.length; i++) {
                name = name + "\\" + sharePathSplit[i];
            }
        }
        return name;
    }

    /**
     * Looks up the object on serverName with exactly this LOCAL_PATH. A deleted share yields null
     * so the caller creates a new row; a live share returns its ID unchanged; any other object
     * gets OBJECT_TYPE set to the requested type on the fetched row before its ID is returned. No
     * match also gives null.
     */
    private static Long checkLocalPathAndObjectType(String serverName, String localPath, String type) throws DataAccessException {
        Long shareID = null;
        Table base = Table.getTable(RASharesHandler.SHARE_TABLE_NAME);
        SelectQuery sq = new SelectQueryImpl(base);
        sq.addSelectColumn(Column.getColumn(null, "*"));

        Row match = null;
        Criteria server_criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "HOST_COMPUTER"), serverName.toLowerCase(), 2);
        Criteria criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCAL_PATH"), localPath, 0);
        sq.setCriteria(criteria.and(server_criteria));
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        match = dobj.getRow(RASharesHandler.SHARE_TABLE_NAME);
        if (match != null) {
            // IS_SHARE and IS_DELETED are unboxed here, so a row with either column null throws,
            // and the caller logs it.
            if ((Boolean) match.get("IS_SHARE") && (Boolean) match.get("IS_DELETED")) {
                shareID = null;
            } else if (((Boolean) match.get("IS_SHARE")) && !((Boolean) match.get("IS_DELETED"))) {
                shareID = (Long) match.get("SHARE_ID");
            } else {
                match.set("OBJECT_TYPE", type);
                shareID = (Long) match.get("SHARE_ID");
                dobj.updateRow(match);
            }
        }
        return shareID;

    }

    /**
     * Returns every column of the server's custom folder rows as maps keyed by column name, with
     * an optional extra filter and sort; a query failure gives whatever was collected, usually an
     * empty list.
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
     * Collects the drive letters that hold this server's shares, taking the first character of
     * each LOCAL_PATH, so D:\data and D:\logs both give "D" and the set keeps it once. The host
     * name comes from the audit server object, which is looked up before the query runs.
     */
    public static HashSet<String> getShareDrives(Long serverID) {
        HashSet<String> shareDrives = new HashSet<>();
        RAServerObject auditServerObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
        Criteria hostComputerCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), auditServerObj.getAuditServerName(), 0);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspShareGeneralDetails", hostComputerCriteria);
            if (dObj.isEmpty() == false) {
                Iterator<Row> shareDetailsIterator = dObj.getRows("DspShareGeneralDetails");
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

    /**
     * Writes the latest scan results for a share's mapping row. Size, disabled flag, message type
     * and message are always overwritten; a count of -1 keeps the stored value. Returns true
     * whether or not a row was found and whether or not the write succeeded.
     */
    public static boolean updateShareProps(Long shareId, Long size, int filesCount, long folderCount, long reparsePointCount, boolean isDisabled, String messageType, String msg) {
        try {
            Criteria shareCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"), shareId, 0);
            DataObject shareDO = CommonUtil.getPersistence().get("RASERVERFOLDERSMAPPING", shareCriteria);
            Row shareRow = shareDO.getFirstRow("RASERVERFOLDERSMAPPING");
            if (shareRow != null) {
                shareRow.set("SHARE_SIZE", size);
                if (filesCount != -1) {//-1 leaves the column unchanged
                    shareRow.set("FILES_COUNT", filesCount);
                }

                if (folderCount != -1) {//-1 leaves the column unchanged
                    shareRow.set("FOLDER_COUNT", folderCount);
                }

                if (reparsePointCount != -1) {//-1 leaves the column unchanged
                    shareRow.set("REPARSE_POINT_COUNT", reparsePointCount);
                }

                shareRow.set("IS_DISABLED", isDisabled);
                shareRow.set("MESSAGE_TYPE", messageType);
                shareRow.set("MESSAGE", msg);
                shareDO.updateRow(shareRow);
                CommonUtil.getPersistence().update(shareDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //Updates the configured shares whose location lies under the given share location
    public static boolean updateChildShareProps(String shareLocation, boolean isDisabled, String msg) {
        try {
            // Example: C:\data becomes C:\data\ and then C:\\data\\. The trailing separator keeps
            // a sibling such as C:\data2 from matching, and every backslash is doubled before it
            // is used in the LOCATION criterion.
            shareLocation = shareLocation + "\\";
            shareLocation = shareLocation.replace("\\", "\\\\");
            Table baseTable = Table.getTable(RASharesHandler.SHARE_TABLE_NAME);
            Criteria sharesCriteria = null;

            SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);
            serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"));

            // The join limits the match to shares that are mapped to a server; only their mapping
            // rows are changed.
            Join configuredSharesJoin = new Join(RASharesHandler.SHARE_TABLE_NAME, "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);
            serverShareSelectQuery.addJoin(configuredSharesJoin);

            Criteria shareCriteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCATION"), shareLocation, 10);
            serverShareSelectQuery.setCriteria(shareCriteria);
            serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SERVER_ID"));
            serverShareSelectQuery.addSelectColumn(Column.getColumn("RASERVERFOLDERSMAPPING", "SHARE_ID"));

            DataObject shareDO = CommonUtil.getPersistence().get(serverShareSelectQuery);
            if (!shareDO.isEmpty()) {
                Iterator<Row> folderMappingIterator = shareDO.getRows("RASERVERFOLDERSMAPPING");
                while (folderMappingIterator.hasNext()) {
                    Row folderMapRow = folderMappingIterator.next();
                    // Only IS_DISABLED and MESSAGE are changed; size, counts and MESSAGE_TYPE keep
                    // their stored values.
                    folderMapRow.set("IS_DISABLED", isDisabled);
                    folderMapRow.set("MESSAGE", msg);
                    shareDO.updateRow(folderMapRow);
                }
                CommonUtil.getPersistence().update(shareDO);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Applies a server-count license: the first noOfServers servers in result order have their
     * shares enabled with an empty message, and every later server has its shares disabled with
     * "license_limit_exceeded". Example: with 2 allowed and servers A, B and C, A and B are
     * enabled and C is disabled.
     */
    public static void updateForServersCountLicense(Integer noOfServers) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("RAServerConfig", (Criteria) null);
            Iterator iter = dataObj.getRows("RAServerConfig");
            ArrayList<Long> resettedServersList = new ArrayList();
            while (iter.hasNext()) {
                Row serverRow = (Row) iter.next();
                Long serverId = (Long) serverRow.get("FILE_SERVER_ID");
                if (noOfServers != 0) {
                    updateDisableForServerShares(serverId, false, "");
                    noOfServers--;
                } else {
                    updateDisableForServerShares(serverId, true, "license_limit_exceeded");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the disabled flag on every mapping row of the server in one update. A null message
     * leaves MESSAGE unchanged, while an empty string clears it.
     */
    private static void updateDisableForServerShares(Long serverId, boolean isDisabled, String message) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("RAServerFoldersMapping", new Criteria(Column.getColumn("RAServerFoldersMapping", "SERVER_ID"), serverId, 0));
            Iterator iter = dataObj.getRows("RAServerFoldersMapping");
            while (iter.hasNext()) {
                Row shareRow = (Row) iter.next();
                shareRow.set("IS_DISABLED", isDisabled);
                if (message != null) {
                    shareRow.set("MESSAGE", message);
                }
                dataObj.updateRow(shareRow);
            }
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reduces the server's share messages to one status line. A license-limit message returns at
     * once, with wording chosen by license type; an access-issue message is kept while the scan
     * goes on, so a later license message still takes priority. With no known message the result
     * is an empty string.
     */
    public static String getServerStatusMessage(Long serverId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String returnMsg = "";
        try {
            ArrayList<HashMap<String, Object>> serverSharesList = getConfiguredServerDetails(serverId);
            for (HashMap<String, Object> eachShare : serverSharesList) {
                String msg = (String) eachShare.get("UNFORMATTED_MESSAGE");
                if (msg == null) {
                    continue;
                } else if (msg.equals("license_limit_exceeded")) {
                    if (LicenseUtil.isRiskAnalysisServerBased()) {
                        return rb.getString("fap.risk_analysis.file_server.remarks.license_limit_exceeded");
                    } else {
                        return rb.getString("fap.risk_analysis.file_server.remarks.license_limit");
                    }
                } else if (msg.equals("0_files_might_be_a_access_issue")) {
                    returnMsg = rb.getString("fap.risk_analysis.file_server.remarks.shares_dont_access_permissions");
                }
            }
            return returnMsg;
        } catch (Exception e) {
            e.printStackTrace();
            return returnMsg;
        }
    }

    /**
     * Maps a stored message key to display text: null gives an empty buffer, the known keys give
     * resource-bundle strings, "license_limit_exceeded" gives the shared buffer passed in (filled
     * later by the caller), and any other text is returned as it is.
     */
    private static StringBuffer getFormattedShareMsg(String text, StringBuffer licenseLimit) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (text == null) {
            return new StringBuffer();
        } else if (text.equals("max_files_count_per_share")) {
            return new StringBuffer(rb.getString("fap.risk_analysis.file_server.remarks.more_than_one_million"));
        } else if (text.equals("0_files_might_be_a_access_issue")) {
            return new StringBuffer(rb.getString("fap.risk_analysis.file_server.remarks.insufficient_privileges"));
        } else if (text.equals("license_limit_exceeded")) {
            return licenseLimit;
        } else {
            return new StringBuffer(text);
        }
    }

    /**
     * Returns the share's LOCATION, not SHARE_NAME, or null when the ID is unknown or the query
     * fails.
     */
    public static String getShareName(long shareId) {
        String shareName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"), shareId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(RASharesHandler.SHARE_TABLE_NAME, criteria);
            if (dataObj.isEmpty() == false) {
                Row r = dataObj.getFirstRow(RASharesHandler.SHARE_TABLE_NAME);
                shareName = (String) r.get("LOCATION");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareName;
    }

    /**
     * Reads IS_DISABLED from the share's first mapping row; false when no mapping exists or on
     * failure.
     */
    public static boolean isShareDisabled(long shareId) {
        boolean isDisabled = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RAServerFoldersMapping", "SHARE_ID"), shareId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("RAServerFoldersMapping", criteria);
            if (dataObj.isEmpty() == false) {
                Row r = dataObj.getFirstRow("RAServerFoldersMapping");
                isDisabled = (Boolean) r.get("IS_DISABLED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDisabled;
    }

    /**
     * Returns SOURCE_ID, or 0 when the share is not found; a row with a null SOURCE_ID throws on
     * unboxing and also ends up as 0.
     */
    public static long getDomainId(long shareId) {
        long domainId = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"), shareId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(RASharesHandler.SHARE_TABLE_NAME, criteria);
            if (dataObj.isEmpty() == false) {
                Row r = dataObj.getFirstRow(RASharesHandler.SHARE_TABLE_NAME);
                domainId = (Long) r.get("SOURCE_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainId;
    }
    
    /**
     * Returns HOST_COMPUTER for the share, or null when it is missing or the query fails.
     */
    public static String getHostComputer(long shareId) {
        String hostComputer = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"), shareId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(RASharesHandler.SHARE_TABLE_NAME, criteria);
            if (dataObj.isEmpty() == false) {
                Row r = dataObj.getFirstRow(RASharesHandler.SHARE_TABLE_NAME);
                hostComputer = (String) r.get("HOST_COMPUTER");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostComputer;
    }

    /**
     * Reads from the database, not from the cache list: the LOCATION of each mapped share whose
     * IS_DISABLED is true.
     */
    public static ArrayList<String> getDisabledShares() {
        ArrayList<String> disabledList = new ArrayList<>();
        try {
            Table baseTable = Table.getTable(RASharesHandler.SHARE_TABLE_NAME);
            SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);
            serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "SHARE_ID"));

            // The join keeps only shares that have a mapping row, since IS_DISABLED exists only
            // there.
            Join configuredSharesJoin = new Join(RASharesHandler.SHARE_TABLE_NAME, "RASERVERFOLDERSMAPPING", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 2);
            serverShareSelectQuery.addJoin(configuredSharesJoin);

            Criteria shareCriteria = new Criteria(Column.getColumn("RASERVERFOLDERSMAPPING", "IS_DISABLED"), true, 0);
            serverShareSelectQuery.setCriteria(shareCriteria);

            serverShareSelectQuery.addSelectColumn(Column.getColumn(RASharesHandler.SHARE_TABLE_NAME, "LOCATION"));

            DataObject shareDO = CommonUtil.getPersistence().get(serverShareSelectQuery);
            if (!shareDO.isEmpty()) {
                Iterator<Row> folderMappingIterator = shareDO.getRows(RASharesHandler.SHARE_TABLE_NAME);
                while (folderMappingIterator.hasNext()) {
                    Row folderMapRow = folderMappingIterator.next();
                    String shareName = (String) folderMapRow.get("LOCATION");
                    disabledList.add(shareName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return disabledList;
    }

    public static void addDisabledSharePath(String sharePath) {
        disabledSharesList.add(sharePath);
    }

    /**
     * Replaces the list rather than clearing it, so a list handed out earlier by
     * getDisabledSharesListFromCache keeps its old contents.
     */
    public static void reInitializeDisableShareList() {
        disabledSharesList = new ArrayList<>();
    }

    /**
     * Returns the cache list itself, not a copy, so the caller sees later additions until the next
     * reinitialization.
     */
    public static ArrayList<String> getDisabledSharesListFromCache() {
        return disabledSharesList;
    }
}
