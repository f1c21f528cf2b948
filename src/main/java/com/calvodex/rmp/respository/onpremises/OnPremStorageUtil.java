/*
 * Reads the data-path rows of Elasticsearch nodes and returns them as JSON through a shared
 * toJSON. Paths are looked up by repository through a join with the node table, by node for its
 * service path, or by path id. Only getDataPathsDetails swallows database failures and returns
 * what it has; the other two throw. No method writes or caches anything.
 */
package com.calvodex.rmp.respository.onpremises;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data paths of the Elasticsearch nodes (RMPESDataPaths) that repositories store into.
 */
public class OnPremStorageUtil {

    private static final String PATHS = "RMPESDataPaths";
    private static final String NODES = "RMPESNodesDetails";

    private static JSONObject toJSON(Row row) {
        JSONObject path = new JSONObject();
        path.put("PATH_ID", row.get("PATH_ID"));
        path.put("NODE_ID", row.get("NODE_ID"));
        path.put("DATA_PATH", row.get("DATA_PATH"));
        path.putOpt("CAPACITY", row.get("CAPACITY"));
        path.putOpt("FREE_SPACE", row.get("FREE_SPACE"));
        path.putOpt("USAGE", row.get("USAGE"));
        path.putOpt("STATUS", row.get("STATUS"));
        // A null IS_SERVICE_PATH becomes false, so the flag is always present.
        path.put("IS_SERVICE_PATH", Boolean.TRUE.equals(row.get("IS_SERVICE_PATH")));
        return path;
    }

    /**
     * The data paths of the node of the repository, the service path first; empty when they
     * cannot be read.
     */
    public static JSONArray getDataPathsDetails(Long repositoryId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(PATHS));
        // The inner join on NODE_ID = UNIQUE_ID ties paths to a repository through the node's
        // REPOSITORY_ID. Paths whose node row is missing are dropped.
        query.addJoin(new Join(PATHS, NODES, new String[] {"NODE_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(PATHS, "*"));
        query.setCriteria(new Criteria(Column.getColumn(NODES, "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
        // Sorting IS_SERVICE_PATH descending puts service paths before the others, and PATH_ID
        // then orders the paths within each group.
        query.addSortColumn(new SortColumn(Column.getColumn(PATHS, "IS_SERVICE_PATH"), false));
        query.addSortColumn(new SortColumn(Column.getColumn(PATHS, "PATH_ID"), true));
        JSONArray paths = new JSONArray();
        try {
            for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(PATHS); rows.hasNext();) {
                paths.put(toJSON((Row) rows.next()));
            }
        } catch (Exception e) {
            // After a failure the array holds only the rows added before it, often none, so
            // callers cannot tell an error from a node without paths.
            LogWriter.general.severe("Data paths of repository " + repositoryId + " not read: " + LogWriter.getStackTrace(e));
        }
        return paths;
    }

    /**
     * The node's service data path; throws when the node has none.
     */
    public static JSONObject getServicePathDetails(long nodeId) throws Exception {
        // Both conditions must hold. If several service paths match, the first row is used.
        DataObject dataObject = CommonUtil.getPersistence().get(PATHS, new Criteria(Column.getColumn(PATHS, "NODE_ID"), nodeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(PATHS, "IS_SERVICE_PATH"), true, QueryConstants.EQUAL)));
        if (dataObject.isEmpty()) {
            throw new Exception("No service data path for node " + nodeId);
        }
        return toJSON(dataObject.getFirstRow(PATHS));
    }

    /**
     * The data path with this id; null when there is none.
     */
    public static JSONObject getPathDetails(long pathId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(PATHS, new Criteria(Column.getColumn(PATHS, "PATH_ID"), pathId, QueryConstants.EQUAL));
        // Unlike getServicePathDetails, a missing path yields null rather than an exception.
        return dataObject.isEmpty() ? null : toJSON(dataObject.getFirstRow(PATHS));
    }
}
