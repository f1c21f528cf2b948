/*
 * Reads and maintains server configuration rows in DspServerConfig and the cluster node table
 * through the shared persistence service. Lookups build a Criteria, fetch a DataObject, and then
 * either test whether it is empty or pick one row from it. getDefaultFileServer first asks
 * isFileServersEnabled whether any enabled non-node server exists, and adds an enabled filter only
 * in that case. The two update methods copy the current computer NAME, matched by OBJECT_GUID,
 * into the stored server or node name, then write every change back in one update. Lookup failures
 * are logged or printed and turned into a default result, while the update methods and
 * isConfiguredGUID pass exceptions to the caller.
 */
package com.calvodex.dsp.fileaudit.component.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAuditServerManagerUtil {

    private static Logger logger = Logger.getLogger("ReportLogger");

    /**
     * Returns the FILE_SERVER_ID of one matching server row whose machine type is not a cluster
     * node type, or null when nothing matches or the query fails.
     */
    public static Long getDefaultFileServer(Object sourceID) {
        Long fileserverid = null;
        Criteria domaincriteria = null;

        // Only the boxed Integer zero takes this branch, which selects rows by machine type
        // instead of by source; any other value, including a Long zero, is matched against
        // SOURCE_ID.
        if (sourceID == Integer.valueOf(0)) {
            domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), 7, QueryConstants.EQUAL);
        } else {
            domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
        }

        // The IS_ENABLED filter is added only when at least one enabled non-node server exists, so
        // with none enabled, disabled rows can still supply a default.
        if (FileAuditServerManagerUtil.isFileServersEnabled() == true) {
            domaincriteria = domaincriteria.and(new Criteria(Column.getColumn("DspServerConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
        }
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("DspServerConfig", domaincriteria);
            if (!dataObject.isEmpty()) {
                // Rows whose machine type is a cluster node type are skipped; getRow then yields
                // one of the remaining rows, or null if none remain.
                Criteria notOnlyClusterNode = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(), QueryConstants.NOT_IN);
                Row fileserverRow = dataObject.getRow("DspServerConfig", notOnlyClusterNode);
                if (fileserverRow != null) {
                    fileserverid = (Long) fileserverRow.get("FILE_SERVER_ID");
                }
            }
        }catch(DataAccessException e){
             // After logging, the method falls through and returns null.
             logger.log(Level.SEVERE, "Get default server exception", e);
        }
        return fileserverid;

    }

    /**
     * Tells whether any enabled server row exists for the given source.
     */
    public static boolean hasFileServers(Object sourceID) {
        Criteria domaincriteria = null;
        // A String other than "0" or a nonzero Long selects that source. Every other non-null
        // value, such as "0", 0L or an Integer 5, looks for enabled rows whose SOURCE_ID is null.
        // A null sourceID matches enabled rows of any source.
        if (sourceID != null) {            
            if ((sourceID instanceof String && !"0".equals(sourceID)) || (sourceID instanceof Long && ((Long) sourceID).longValue() != 0)) {
                domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
            }else
                domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "SOURCE_ID"), null, QueryConstants.EQUAL);
            domaincriteria = domaincriteria.and(new Criteria(Column.getColumn("DspServerConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
        } else {
            domaincriteria = new Criteria(Column.getColumn("DspServerConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
        }
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspServerConfig", domaincriteria);
            if (!dataObject.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (DataAccessException e) {
            // A query failure is reported as having no servers.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps CLUSTER_NODE_NAME in step with the computer NAME that has the same OBJECT_GUID; node
     * rows with no joined computer row are left unchanged.
     */
    protected static void updateClusterNodeTable() throws Exception {
        // Create join
        Join join = new Join("DspClusterNodeDetails", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
        // Create SelectQuery
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspClusterNodeDetails"));
        // Add join in SelectQuery
        selectQuery.addJoin(join);
        // Add SelectColumns for the SelectQuery
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        //Get table object of ClusterNodeDetails from db
        DataObject dObj = CommonUtil.getPersistence().get("DspClusterNodeDetails", (Criteria) null);
        // Get updated dataobject from db
        DataObject updatedObj = CommonUtil.getPersistence().get(selectQuery);

        // If either read returns no rows, nothing is written.
        if (!dObj.isEmpty() && !updatedObj.isEmpty()) {
            Iterator rows = dObj.getRows("DspClusterNodeDetails");
            while (rows.hasNext()) {
                // loop each ClusterNode table row and get corresponding computer table NAME value
                Row row = (Row) rows.next();
                String objectGuid = (String) row.get("OBJECT_GUID");
                Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
                // compare cluster node & computer table NAME fields
                Row computerRow = updatedObj.getRow("DspComputerGeneralDetails", criteria);
                // Only rows whose stored name differs are marked as updated, so unchanged rows add
                // nothing to the final update.
                if (computerRow != null && !computerRow.get("NAME").equals(row.get("CLUSTER_NODE_NAME"))) {
                    // Update ClusterNode table row with computer table NAME value
                    row.set("CLUSTER_NODE_NAME", computerRow.get("NAME"));
                    dObj.updateRow(row);
                }
            }
            // update ClusterNode tables with changes
            CommonUtil.getPersistence().update(dObj);
        }

    }

    /**
     * Applies the same name synchronisation as updateClusterNodeTable, here to SERVER_NAME in
     * DspServerConfig.
     */
    protected static void updateAuditServerTable() throws Exception {
        // Create join
        Join join = new Join("DspServerConfig", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
        // Create SelectQuery
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspServerConfig"));
        // Add join in SelectQuery
        selectQuery.addJoin(join);
        // Add SelectColumns for the SelectQuery
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        //Get table object of ServerConfig from db
        DataObject dObj = CommonUtil.getPersistence().get("DspServerConfig", (Criteria) null);
        // Get updated dataobject from db
        DataObject updatedObj = CommonUtil.getPersistence().get(selectQuery);

        if (!dObj.isEmpty() && !updatedObj.isEmpty()) {
            Iterator rows = dObj.getRows("DspServerConfig");
            while (rows.hasNext()) {
                // loop each ServerConfig table row and get corresponding computer table NAME value
                Row row = (Row) rows.next();
                String objectGuid = (String) row.get("OBJECT_GUID");
                Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
                // compare ServerConfig & computer table NAME fields
                Row computerRow = updatedObj.getRow("DspComputerGeneralDetails", criteria);
                if (computerRow != null && !computerRow.get("NAME").equals(row.get("SERVER_NAME"))) {
                    // Update ServerConfig table row with computer table NAME value
                    row.set("SERVER_NAME", computerRow.get("NAME"));
                    dObj.updateRow(row);
                }
            }
            // update ServerConfig tables with changes
            CommonUtil.getPersistence().update(dObj);
        }

    }

    /**
     * Returns true when an enabled server row exists whose machine type is not a cluster node
     * type.
     */
    public static boolean isFileServersEnabled() {

        Criteria criteria = new Criteria(Column.getColumn("DspServerConfig", "IS_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(), QueryConstants.NOT_IN));
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("DspServerConfig", criteria);
            if (!dataObject.isEmpty()) {
                return true;
            }
        }catch(DataAccessException e){
            logger.log(Level.SEVERE, "Get file servers enable exception", e);
            // A lookup failure answers true, so getDefaultFileServer then keeps only enabled rows.
            return true;
        }
        return false;
    }
    
    /**
     * Reads through DataAccess directly rather than the CommonUtil persistence service, and lets
     * query failures reach the caller; the Boolean constants are unboxed to the primitive result.
     */
    public static boolean isConfiguredGUID(String objectGUID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DspServerConfig", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("DspServerConfig", criteria);
        if (!dataObject.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
