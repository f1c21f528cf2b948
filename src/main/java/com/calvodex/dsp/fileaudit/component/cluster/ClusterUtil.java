/*
 * Keeps the database record of clusters for file auditing: each cluster's details row, the nodes
 * and client access points (CAPs) discovered in it, and the configuration rows that tie each of
 * them to an audited file server. Writing goes in stages: addClusterDetails yields the CLUSTER_ID,
 * updateClusterNodes and updateClusterResources record discovered members under it, and
 * configureClusterRow marks the cluster configured. configureClusterNode and configureClusterCAP
 * then create server rows, link them through the configuration tables and set up the agent or the
 * audit server object. The read methods join these tables to return server IDs, counts, display
 * maps and JSON for review, mixing stored rows with live state from the file server and agent
 * managers. All state lives in the database reached through CommonUtil's persistence; the class
 * itself holds only its logger.
 */
package com.calvodex.dsp.fileaudit.component.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObjectUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.ModuleIDConstants;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.AgentStatus;
import com.calvodex.dsp.framework.objects.source.DomainSource;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. The two synchronized methods lock on the class, which serializes their
 * read-then-insert steps against each other. The other writers here take no lock.
 */
public class ClusterUtil
{
    private static Logger logger = Logger.getLogger(ClusterUtil.class.getName());

    /**
     * Reports whether a cluster of this name under the source has a DspClusterConfiguration row.
     * The query starts from that table and joins DspClusterDetails on CLUSTER_ID, with the name
     * and source filters on the details side. A cluster that has a details row but no
     * configuration row therefore gives an empty result and false.
     */
    protected static boolean isClusterConfigured(String clusterName, Long sourceID)
    {
        Boolean isConfigured = true;

        SelectQuery clusterquery = new SelectQueryImpl(Table.getTable("DspClusterConfiguration"));
        clusterquery.addSelectColumn(Column.getColumn(null, "*"));
        Join clusterConfigJoin = new Join("DspClusterConfiguration", "DspClusterDetails", new String[] { "CLUSTER_ID" }, new String[] { "CLUSTER_ID" }, 2);
        clusterquery.addJoin(clusterConfigJoin);
        Criteria domainCriteria = new Criteria(Column.getColumn("DspClusterDetails", "SOURCE_ID"), sourceID, 0);
        Criteria clusterNameCriteria = new Criteria(Column.getColumn("DspClusterDetails", "CLUSTER_NAME"), clusterName, 0);
        clusterquery.setCriteria(domainCriteria.and(clusterNameCriteria));
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get(clusterquery);
            if (dataObject.isEmpty())
            {
                logger.log(Level.INFO, "No data found for ClusteName:" + clusterName + " of source : " + sourceID);
                isConfigured = false;
            }
            else
            {
                isConfigured = true;
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "error getting cluster config", e);
        }
        return isConfigured;
    }

    /**
     * Returns the CLUSTER_ID for the source and name, creating the DspClusterDetails row on the
     * first call. A later call with the same source and name finds the existing row and returns
     * its ID, so no duplicate is inserted. Both the lookup and the new row take the name from the
     * "Name" entry of clusterNameProps. Being synchronized keeps two concurrent calls from both
     * seeing an empty result and both inserting.
     */
    public static synchronized Long addClusterDetails(Long sourceID, String clusterName, Properties clusterNameProps) throws Exception
    {
        Long clusterId = null;

        Criteria domainCriteria = new Criteria(Column.getColumn("DspClusterDetails", "SOURCE_ID"), sourceID, 0);
        Criteria criteria = domainCriteria.and(new Criteria(Column.getColumn("DspClusterDetails", "CLUSTER_NAME"), clusterNameProps.get("Name"), 0));
        DataObject clusterNameDO = CommonUtil.getPersistence().get("DspClusterDetails", criteria);

        Row clusterNameRow = null;

        if (clusterNameDO.isEmpty())
        {
            clusterNameDO = CommonUtil.getPersistence().constructDataObject();
            clusterNameRow = new Row("DspClusterDetails");

            clusterNameRow.set("CLUSTER_NAME", clusterNameProps.get("Name"));
            clusterNameRow.set("SOURCE_ID", sourceID);
            clusterNameRow.set("MESSAGE", "success");
            clusterNameDO.addRow(clusterNameRow);
            CommonUtil.getPersistence().add(clusterNameDO);
            // CLUSTER_ID is never set on this row here, so it is read only after add has persisted
            // the row; moving this line above the add would read it from the unsaved row.
            clusterId = (Long) clusterNameRow.get("CLUSTER_ID");
        }
        else
        {
            // If several rows matched the source and name, only the ID of the row getRow yields is
            // returned.
            clusterNameRow = clusterNameDO.getRow("DspClusterDetails");
            clusterId = (Long) clusterNameRow.get("CLUSTER_ID");
        }
        return clusterId;
    }

    /**
     * Maps a CAP's file server ID back to its cluster through DspClusterCAPConfiguration. Both "no
     * row links that server" and "the query failed" return null, so callers cannot tell the two
     * apart. When several rows match, the first row's cluster is used.
     */
    public static Long getClusterIDFromCAPServerID(Long computerID)
    {
        SelectQuery capConfigSelectQuery = new SelectQueryImpl(Table.getTable("DspClusterCAPConfiguration"));
        Criteria nodeCriteria = new Criteria(Column.getColumn("DspClusterCAPConfiguration", "CAP_SERVER_ID"), computerID, 0);
        capConfigSelectQuery.setCriteria(nodeCriteria);
        capConfigSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        try
        {
            DataObject dObj = CommonUtil.getPersistence().get(capConfigSelectQuery);
            if (dObj.isEmpty())
            {
                return null;
            }
            Row nodeConfigRow = dObj.getFirstRow("DspClusterCAPConfiguration");
            return (Long) nodeConfigRow.get("CLUSTER_ID");
        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "Error in getting cluster id", e);
            return null;
        }
    }

    /**
     * Takes a node's file server ID, finds every cluster that node is configured in, and returns
     * the CAP server IDs configured for those clusters by joining the node configuration to the
     * CAP configuration on CLUSTER_ID. Example: node server 7 in cluster 2, whose CAPs run on
     * servers 11 and 12, gives [11, 12]. A node that is not configured gives an empty list.
     */
    public static ArrayList<Long> getClusterCAPsFromNodeServerID(Long nodeServerID)
    {
        SelectQuery nodeConfigSelectQuery = new SelectQueryImpl(Table.getTable("DspClusterNodeConfiguration"));

        Join nodeConfigJoin = new Join(Table.getTable("DspClusterNodeConfiguration"), Table.getTable("DspClusterCAPConfiguration"), new String[] { "CLUSTER_ID" }, new String[] { "CLUSTER_ID" }, 1);

        nodeConfigSelectQuery.addJoin(nodeConfigJoin);

        Criteria nodeCriteria = new Criteria(Column.getColumn("DspClusterNodeConfiguration", "NODE_SERVER_ID"), nodeServerID, 0);
        nodeConfigSelectQuery.setCriteria(nodeCriteria);
        nodeConfigSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList<Long> clusterCAPList = null;
        try
        {
            DataObject dObj = CommonUtil.getPersistence().get(nodeConfigSelectQuery);
            // The list is created only after the query succeeds, so a DataAccessException leaves
            // it null and null is returned. An empty list means the query ran and found nothing.
            clusterCAPList = new ArrayList<>();
            if (!dObj.isEmpty())
            {
                // Rows are read from the joined CAP table rather than the node table, because
                // CAP_SERVER_ID lives there.
                Iterator<Row> nodeConfigRowIterator = dObj.getRows("DspClusterCAPConfiguration");
                while (nodeConfigRowIterator.hasNext())
                {
                    Row nodeConfigRow = nodeConfigRowIterator.next();
                    clusterCAPList.add((Long) nodeConfigRow.get("CAP_SERVER_ID"));
                }
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "Error in getting cluster Cap server id", e);
        }
        return clusterCAPList;
    }

    /**
     * Records discovered cluster members under clusterID in DspClusterNodeDetails, keyed by
     * OBJECT_GUID. Each entry of clusterNodeList supplies OBJECT_GUID and CLUSTER_NODE_NAME, and
     * an entry whose GUID already has a row leaves that row, including its stored name, unchanged.
     * Returns the data object of the cluster's node rows with any added ones, or null if the first
     * fetch failed. Exceptions are logged, not thrown, so a failure partway keeps the rows already
     * written.
     */
    public static synchronized DataObject updateClusterNodes(Long domainID, Long clusterID, ArrayList<Properties> clusterNodeList)
    {
        DataObject clusterNodeDO = null;
        try
        {
            Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterNodeDetails", "CLUSTER_ID"), clusterID, 0);
            // All of the cluster's rows are fetched once, so each entry is matched in memory
            // rather than by a query per node.
            clusterNodeDO = CommonUtil.getPersistence().get("DspClusterNodeDetails", clusterIDCriteria);

            ArrayList<Long> clusterNodeListIDs = new ArrayList<Long>();

            // With a null clusterID or a null or empty list nothing is written, and the fetched
            // data object is returned as it is.
            if (clusterID != null && (clusterNodeList != null) && !clusterNodeList.isEmpty() && clusterNodeList.size() > 0)
            {
                Row clusterNodeRow = null;
                for (Properties object : clusterNodeList)
                {
                    String clusterNodeGUID = (String) object.get("OBJECT_GUID");
                    Criteria clusterNodeGUIDCriteria = new Criteria(Column.getColumn("DspClusterNodeDetails", "OBJECT_GUID"), clusterNodeGUID, 0);
                    // New rows are added to this same data object, so a GUID that appears twice in
                    // the input is matched on its second occurrence and not inserted again.
                    clusterNodeRow = clusterNodeDO.getRow("DspClusterNodeDetails", clusterNodeGUIDCriteria);
                    if (clusterNodeRow == null)
                    {
                        clusterNodeRow = new Row("DspClusterNodeDetails");
                        clusterNodeRow.set("CLUSTER_ID", clusterID);
                        clusterNodeRow.set("CLUSTER_NODE_NAME", object.get("CLUSTER_NODE_NAME"));
                        clusterNodeRow.set("OBJECT_GUID", object.get("OBJECT_GUID"));
                        clusterNodeDO.addRow(clusterNodeRow);
                        // Each new node is written at once, inside the loop, by updating the whole
                        // data object. CLUSTER_NODE_ID is read only after this update.
                        CommonUtil.getPersistence().update(clusterNodeDO);
                    }
                    clusterNodeListIDs.add((Long) clusterNodeRow.get("CLUSTER_NODE_ID"));
                }
                logger.info(clusterNodeListIDs.toArray().toString());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "error while refreshing cluster node cannot add to db", e);
        }
        return clusterNodeDO;
    }

    /**
     * Deletes every DspClusterNodeConfiguration row whose NODE_SERVER_ID equals the argument, in
     * any cluster. The value passed is therefore compared as a node's file server ID, not as a
     * CLUSTER_NODE_ID. Returns true whenever the delete does not throw, including when no row
     * matched; an error is logged and gives false.
     */
    public static boolean deleteClusterNodeConfigurationForCluster(Long clusterNodeID)
    {
        boolean isDeleted = false;
        try
        {
            Criteria criteria1 = new Criteria(Column.getColumn("DspClusterNodeConfiguration", "NODE_SERVER_ID"), clusterNodeID, 0);
            CommonUtil.getPersistenceLite().delete(criteria1);
            isDeleted = true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "error while deleting cluster node details", e);
        }
        return isDeleted;
    }

    /**
     * Finds a computer of the source whose NAME or DNS_NAME equals name, and returns its name,
     * GUID and operating system under the keys nodeName, nodeGUID and osName. The criteria are
     * built as (NAME or DNS_NAME) and SOURCE_ID, so a match under another source is excluded. With
     * no match it logs and returns null; with several matches, getRow yields one row.
     */
    protected static Properties getNodeGuid(Long domainID, String name) throws Exception
    {
        Properties nodeProps = null;
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), name, 0);
        Criteria criteria1 = criteria.or(new Criteria(Column.getColumn("DspComputerGeneralDetails", "DNS_NAME"), name, 0));
        Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), domainID, 0));
        DataObject dataObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria2);
        if (dataObj.isEmpty())
        {
            logger.log(Level.INFO, "No data found for  Name:" + name);
            return null;
        }
        else
        {
            nodeProps = new Properties();
            Row guidRow = dataObj.getRow("DspComputerGeneralDetails");
            // Properties.setProperty rejects null values, so a matched row with NAME, OBJECT_GUID
            // or OPERATING_SYSTEM null makes this method throw NullPointerException instead of
            // returning.
            nodeProps.setProperty("nodeName", (String) guidRow.get("NAME"));
            nodeProps.setProperty("nodeGUID", (String) guidRow.get("OBJECT_GUID"));
            nodeProps.setProperty("osName", (String) guidRow.get("OPERATING_SYSTEM"));
        }
        return nodeProps;
    }

    /**
     * Records a cluster's discovered CAPs in DspClusterCAPDetails the way updateClusterNodes
     * records nodes, but keyed by name. Each entry's NetBiosName is matched against
     * CLUSTER_CAP_NAME within the cluster and added only when absent, and a name repeated in the
     * input is matched to the row added earlier. Nothing is returned, and errors go to the stack
     * trace rather than the logger, so the caller gets no signal of failure.
     */
    public static void updateClusterResources(Long domainID, Long clusterID, ArrayList<Properties> clusterResourceList)
    {
        DataObject clusterResourceDO = null;
        try
        {
            Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_ID"), clusterID, 0);
            clusterResourceDO = CommonUtil.getPersistence().get("DspClusterCAPDetails", clusterIDCriteria);

            ArrayList<Long> clusterCAPListIDs = new ArrayList<Long>();
            if ((clusterResourceList != null) && !clusterResourceList.isEmpty())
            {
                Row clusterCAPRow = null;
                for (Properties clusterCAP : clusterResourceList)
                {
                    String clusterResourceNAme = (String) clusterCAP.get("NetBiosName");
                    Criteria clusterResourceNameCriteria = new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_CAP_NAME"), clusterResourceNAme, 0);
                    clusterCAPRow = clusterResourceDO.getRow("DspClusterCAPDetails", clusterResourceNameCriteria);
                    if (clusterCAPRow == null)
                    {
                        clusterCAPRow = new Row("DspClusterCAPDetails");
                        clusterCAPRow.set("CLUSTER_ID", clusterID);
                        clusterCAPRow.set("CLUSTER_CAP_NAME", clusterResourceNAme);
                        clusterResourceDO.addRow(clusterCAPRow);
                        // The update runs once per new name, so rows added before an exception
                        // stay in the database.
                        CommonUtil.getPersistence().update(clusterResourceDO);
                    }
                    clusterCAPListIDs.add((Long) clusterCAPRow.get("CLUSTER_CAP_ID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ensures the cluster has a DspClusterConfiguration row, which is what isClusterConfigured,
     * getClusterDetails and getClusterInfo look for. Calling it again for the same cluster finds
     * the row and writes nothing.
     */
    protected static void configureClusterRow(Long clusterID) throws DataAccessException
    {
        Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterConfiguration", "CLUSTER_ID"), clusterID, 0);
        DataObject clusterConfDobj = CommonUtil.getPersistence().get("DspClusterConfiguration", clusterIDCriteria);

        Row clusterconfRow = null;
        if (!clusterConfDobj.isEmpty())
        {
            clusterconfRow = clusterConfDobj.getFirstRow("DspClusterConfiguration");
        }
        else
        {
            clusterconfRow = new Row("DspClusterConfiguration");
            clusterconfRow.set("CLUSTER_ID", clusterID);
            clusterconfRow.set("MESSAGE", "conifgured success");
            clusterConfDobj.addRow(clusterconfRow);
            CommonUtil.getPersistence().update(clusterConfDobj);
        }
    }

    /**
     * Configures one CAP of the cluster. capInfo must hold clusterCAPID, and also clusterCAPShares
     * when the CAP is already configured. The CAP's details row is looked up first, and a missing
     * row throws with the key fap.cluster.invalid_cap. Otherwise a DspClusterCAPConfiguration row
     * links the cluster, the FILE_SERVER_ID from getClusterCAPServerRow and the CAP. Its MESSAGE
     * is the resource key that getConfiguredCAPInfo later resolves, and the new row is returned.
     */
    protected static Row configureClusterCAP(Long sourceID, Long clusterID, JSONObject capInfo) throws Exception
    {
        // getLong throws JSONException when the key is missing, which happens before any database
        // work.
        Long clusterCAPID = capInfo.getLong("clusterCAPID");

        DataObject clusterCAPdobj = CommonUtil.getPersistence().get("DspClusterCAPDetails", new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_CAP_ID"), clusterCAPID, 0));

        Row capConfigRow = null;
        if (!clusterCAPdobj.isEmpty())
        {

            Row capInfoDetailsRow = clusterCAPdobj.getFirstRow("DspClusterCAPDetails");
            // This runs before the already-configured check, so the server rows are requested even
            // when the method then rejects the CAP.
            Row capServerRow = getClusterCAPServerRow(sourceID, capInfoDetailsRow);
            Long fileServerID = (Long) capServerRow.get("FILE_SERVER_ID");

            // An already configured CAP is not linked twice. Its server's shares are updated from
            // clusterCAPShares, and then fap.cluster.cap_already_configured is thrown, so the
            // caller gets an exception after the shares update has run.
            if (isClusterCAPConfigured(clusterID, clusterCAPID))
            {
                FAPSharesHandler.updateServerShares(fileServerID, ServerUtil.getInstance().jsonArrayToLongArrayList(capInfo.getJSONArray("clusterCAPShares")), null);
                throw new Exception("fap.cluster.cap_already_configured");
            }
            capConfigRow = new Row("DspClusterCAPConfiguration");
            capConfigRow.set("CLUSTER_ID", clusterID);
            capConfigRow.set("CAP_SERVER_ID", capServerRow.get("FILE_SERVER_ID"));
            capConfigRow.set("CLUSTER_CAP_ID", clusterCAPID);
            capConfigRow.set("MESSAGE", "dsp.FileAudit.cluster.cap_config_success");
            clusterCAPdobj.addRow(capConfigRow);

            CommonUtil.getPersistence().update(clusterCAPdobj);
            // The file server manager is initialized after the update and only then asked for the
            // object of fileServerID, whose rows were just written. That object is then
            // initialized with capInfo and the same code 5 that getClusterCAPServerRow passes.
            FileServerManager.getInstance().initialize();
            AuditServerObject serverObject = FileServerManager.getInstance().getAuditComputerObject(fileServerID);
            serverObject.initializeServer(capInfo, 5);

        }
        else
        {
            throw new Exception("fap.cluster.invalid_cap");
        }
        return capConfigRow;

    }

    /**
     * True when a DspClusterCAPConfiguration row exists for this exact cluster and CAP pair; the
     * CAP ID alone does not count if the cluster differs.
     */
    private static boolean isClusterCAPConfigured(Long clusterID, Long clusterCAPID) throws DataAccessException
    {
        Criteria ClusterIDCriteria = new Criteria(Column.getColumn("DspClusterCAPConfiguration", "CLUSTER_ID"), clusterID, 0);
        DataObject clusterCAPdobj = CommonUtil.getPersistence().get("DspClusterCAPConfiguration", ClusterIDCriteria.and(new Criteria(Column.getColumn("DspClusterCAPConfiguration", "CLUSTER_CAP_ID"), clusterCAPID, 0)));
        return !clusterCAPdobj.isEmpty();
    }

    /**
     * The same pair test for nodes on DspClusterNodeConfiguration. The Boolean result is unboxed
     * by the if in configureClusterNode.
     */
    private static Boolean isClusterNodeConfigured(Long clusterID, Long nodeID) throws DataAccessException
    {
        Criteria ClusterIDCriteria = new Criteria(Column.getColumn("DspClusterNodeConfiguration", "CLUSTER_ID"), clusterID, 0);
        DataObject clusterNodedobj = CommonUtil.getPersistence().get("DspClusterNodeConfiguration", ClusterIDCriteria.and(new Criteria(Column.getColumn("DspClusterNodeConfiguration", "CLUSTER_NODE_ID"), nodeID, 0)));
        return !clusterNodedobj.isEmpty();
    }

    /**
     * Links a discovered node to a file server. The node's details row must exist, or
     * fap.cluster.invalid_node is thrown. The server rows come from getClusterNodeRow, a
     * DspClusterNodeConfiguration row ties the cluster, node and NODE_SERVER_ID, and the agent is
     * then configured for the server row's OBJECT_GUID. Unlike configureClusterCAP, an already
     * configured node is not an error: the method returns null and configures no agent.
     */
    protected static Row configureClusterNode(Long sourceID, Long clusterID, Long clusterNodeID) throws Exception
    {
        DataObject clusterNodedobj = CommonUtil.getPersistence().get("DspClusterNodeDetails", new Criteria(Column.getColumn("DspClusterNodeDetails", "CLUSTER_NODE_ID"), clusterNodeID, 0));

        Row nodeConfigRow = null;
        if (!clusterNodedobj.isEmpty())
        {
            Row nodeInfoDetailsRow = clusterNodedobj.getFirstRow("DspClusterNodeDetails");
            // As in configureClusterCAP, the server rows are requested before the configured
            // check, so they are requested even on the null return.
            Row nodeServerRow = getClusterNodeRow(sourceID, nodeInfoDetailsRow);
            if (isClusterNodeConfigured(clusterID, clusterNodeID))
            {
                return null;
            }
            nodeConfigRow = new Row("DspClusterNodeConfiguration");
            nodeConfigRow.set("CLUSTER_ID", clusterID);
            nodeConfigRow.set("CLUSTER_NODE_ID", clusterNodeID);
            nodeConfigRow.set("NODE_SERVER_ID", nodeServerRow.get("FILE_SERVER_ID"));
            nodeConfigRow.set("MESSAGE", "dsp.FileAudit.cluster.node_config_success");
            clusterNodedobj.addRow(nodeConfigRow);

            CommonUtil.getPersistence().update(clusterNodedobj);
            // The agent is configured only after the configuration row has been written, so an
            // update that throws leaves the agent untouched.
            AgentManager.getInstance().configureAgent((String) nodeServerRow.get("OBJECT_GUID"), 1L, Boolean.FALSE);
        }
        else
        {
            throw new Exception("fap.cluster.invalid_node");
        }
        return nodeConfigRow;
    }

    /**
     * Gets the server rows for a CAP. It calls addDspServerRow with the GUID built from the name,
     * then addFAPServerConfigRow with the CAP name, code 5 and the source. configureClusterCAP
     * stores the returned row's FILE_SERVER_ID as CAP_SERVER_ID.
     */
    protected static Row getClusterCAPServerRow(Long sourceID, Row capDetailsRow) throws Exception
    {
        // A client access point has no directory object of its own, so its GUID is derived from its name
        String objectGuid = "Cluster" + capDetailsRow.get("CLUSTER_CAP_NAME");
        Row fapServersRow = AuditServerObjectUtil.addDspServerRow(objectGuid);
        Row fsConfigRow = AuditServerObjectUtil.addFAPServerConfigRow(fapServersRow, (String) capDetailsRow.get("CLUSTER_CAP_NAME"), 5, sourceID);
        return fsConfigRow;
    }

    /**
     * Node counterpart of getClusterCAPServerRow, using the GUID stored in DspClusterNodeDetails,
     * the node name and code 3. The returned row's FILE_SERVER_ID becomes the node's
     * NODE_SERVER_ID.
     */
    protected static Row getClusterNodeRow(Long sourceID, Row nodeInfoDetailsRow) throws Exception
    {
        String objectGuid = (String) nodeInfoDetailsRow.get("OBJECT_GUID");
        Row fapServersRow = AuditServerObjectUtil.addDspServerRow(objectGuid);
        Row fsConfigRow = AuditServerObjectUtil.addFAPServerConfigRow(fapServersRow, (String) nodeInfoDetailsRow.get("CLUSTER_NODE_NAME"), 3, sourceID);
        return fsConfigRow;
    }

    /**
     * Returns the file server IDs of every node configured in the cluster. The result is empty if
     * there are none, and null if the query fails, because the list is created only after the
     * query returns.
     */
    public static ArrayList<Long> getNodeServersFromClusterID(Long clusterID)
    {
        SelectQuery nodeConfigSelectQuery = new SelectQueryImpl(Table.getTable("DspClusterNodeConfiguration"));
        Criteria nodeCriteria = new Criteria(Column.getColumn("DspClusterNodeConfiguration", "CLUSTER_ID"), clusterID, 0);
        nodeConfigSelectQuery.setCriteria(nodeCriteria);
        nodeConfigSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList<Long> nodeServerList = null;
        try
        {
            DataObject dObj = CommonUtil.getPersistence().get(nodeConfigSelectQuery);
            nodeServerList = new ArrayList<>();
            if (!dObj.isEmpty())
            {
                Iterator<Row> nodeConfigRowIterator = dObj.getRows("DspClusterNodeConfiguration");
                while (nodeConfigRowIterator.hasNext())
                {
                    Row nodeConfigRow = nodeConfigRowIterator.next();
                    nodeServerList.add((Long) nodeConfigRow.get("NODE_SERVER_ID"));
                }
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "Error in getting cluster node server id", e);
        }
        return nodeServerList;
    }

    /**
     * CAP counterpart of getNodeServersFromClusterID. It reads CAP_SERVER_ID from
     * DspClusterCAPConfiguration and follows the same rule: empty when nothing matches, null on a
     * failed query.
     */
    public static ArrayList<Long> getCAPServersFromClusterID(Long clusterID)
    {
        SelectQuery capConfigSelectQuery = new SelectQueryImpl(Table.getTable("DspClusterCAPConfiguration"));
        Criteria capCriteria = new Criteria(Column.getColumn("DspClusterCAPConfiguration", "CLUSTER_ID"), clusterID, 0);
        capConfigSelectQuery.setCriteria(capCriteria);
        capConfigSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList<Long> capServerList = null;
        try
        {
            DataObject dObj = CommonUtil.getPersistence().get(capConfigSelectQuery);
            capServerList = new ArrayList<>();
            if (!dObj.isEmpty())
            {
                Iterator<Row> capConfigRowIterator = dObj.getRows("DspClusterCAPConfiguration");
                while (capConfigRowIterator.hasNext())
                {
                    Row capConfigRow = capConfigRowIterator.next();
                    capServerList.add((Long) capConfigRow.get("CAP_SERVER_ID"));
                }
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.SEVERE, "Error in getting cluster cap server id", e);
        }
        return capServerList;
    }

    /**
     * Counts the rows of tableName that match searchCriteria by selecting a count over
     * selectColumnName and passing the query to QueryUtil.getCount. The four count helpers below
     * differ only in table, column and criteria.
     */
    private static int getCount(String tableName, String selectColumnName, Criteria searchCriteria)
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.setCriteria(searchCriteria);

        Column c2 = new Column(tableName, selectColumnName).count();
        sq.addSelectColumn(c2);
        int count = QueryUtil.getCount(sq);
        return count;
    }

    /**
     * Counts the CAPs configured for the cluster, over CLUSTER_CAP_ID of the configuration table.
     * getClusterCAPDetailsCount counts discovered CAPs instead.
     */
    protected static int getConfiguredCAPCount(Long clusterID)
    {
        Criteria clusterCriteria = new Criteria(Column.getColumn("DspClusterCAPConfiguration", "CLUSTER_ID"), clusterID, 0);
        return getCount("DspClusterCAPConfiguration", "CLUSTER_CAP_ID", clusterCriteria);
    }

    /**
     * Counts the nodes configured for the cluster. getClusterNodeDetailsCount counts discovered
     * ones instead.
     */
    protected static int getConfiguredNodeCount(Long clusterID)
    {
        Criteria clusterCriteria = new Criteria(Column.getColumn("DspClusterNodeConfiguration", "CLUSTER_ID"), clusterID, 0);
        return getCount("DspClusterNodeConfiguration", "CLUSTER_NODE_ID", clusterCriteria);
    }

    /**
     * Counts the cluster's discovered nodes, optionally narrowed by extra criteria ANDed to the
     * cluster filter; null means no narrowing. Given the same criteria as getClusterNodeDetails,
     * it counts the same rows that method lists.
     */
    protected static int getClusterNodeDetailsCount(Long clusterID, Criteria criteria)
    {
        Criteria clusterCriteria = new Criteria(Column.getColumn("DspClusterNodeDetails", "CLUSTER_ID"), clusterID, 0);
        if (criteria != null)
        {
            clusterCriteria = clusterCriteria.and(criteria);
        }
        return getCount("DspClusterNodeDetails", "CLUSTER_NODE_ID", clusterCriteria);
    }

    /**
     * CAP counterpart of getClusterNodeDetailsCount, over DspClusterCAPDetails.
     */
    protected static int getClusterCAPDetailsCount(Long clusterID, Criteria criteria)
    {
        Criteria clusterCriteria = new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_ID"), clusterID, 0);
        if (criteria != null)
        {
            clusterCriteria = clusterCriteria.and(criteria);
        }
        return getCount("DspClusterCAPDetails", "CLUSTER_CAP_ID", clusterCriteria);
    }

    /**
     * Builds one display map per configured node of the cluster. The query starts at
     * DspServerConfig, joins the node configuration on FILE_SERVER_ID = NODE_SERVER_ID, then joins
     * the node details. The cluster filter on the configuration table keeps only servers
     * configured as nodes of this cluster. Each map combines the stored row with live values from
     * the file server manager and the agent manager.
     */
    protected static ArrayList<HashMap<String, Object>> getConfiguredNodeInfo(Long clusterID, SortColumn sortColumn) throws Exception
    {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        Criteria clusterCriteria = new Criteria(Column.getColumn("DspClusterNodeConfiguration", "CLUSTER_ID"), clusterID, 0);
        ArrayList<HashMap<String, Object>> clusterNodeConfigdetails = new ArrayList<>();

        Join mainjoin = new Join("DspServerConfig", "DspClusterNodeConfiguration", new String[] { "FILE_SERVER_ID" }, new String[] { "NODE_SERVER_ID" }, 1);

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspServerConfig"));
        Join clusterNodeJoin = new Join("DspClusterNodeConfiguration", "DspClusterNodeDetails", new String[] { "CLUSTER_NODE_ID" }, new String[] { "CLUSTER_NODE_ID" }, 1);
        sq.addJoin(mainjoin);
        sq.addJoin(clusterNodeJoin);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(clusterCriteria);
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        AuditServerObject cObj = null;
        if (!dobj.isEmpty())
        {
            Iterator<Row> clusterNodeitr = dobj.getRows("DspClusterNodeConfiguration");
            while (clusterNodeitr.hasNext())
            {
                HashMap<String, Object> nodeDetail = new HashMap<>();
                Row clusterNodeRow = clusterNodeitr.next();
                Long fileServerID = (Long) clusterNodeRow.get("NODE_SERVER_ID");
                cObj = FileServerManager.getInstance().getAuditComputerObject(fileServerID);
                nodeDetail.put("FILE_SERVER_ID", fileServerID);
                nodeDetail.put("SERVER_NAME", cObj.getAuditServerName());
                nodeDetail.put("EVENT_FETCH_TIME", cObj.getLastEventTime());
                // MESSAGE holds a resource key, such as the one configureClusterNode writes, and
                // is turned into display text here. A row whose MESSAGE is null makes toString
                // throw.
                nodeDetail.put("MESSAGE", RB.getString(clusterNodeRow.get("MESSAGE").toString()));
                nodeDetail.put("CLUSTER_NODE_ID", (Long) clusterNodeRow.get("CLUSTER_NODE_ID"));
                nodeDetail.put("IS_ENABLED", cObj.isEnabled());
                // AGENT_ID is the file server ID itself, and the agent manager is looked up by
                // that same ID below.
                nodeDetail.put("AGENT_ID", fileServerID);
                AgentObject agentObject = AgentManager.getInstance().getAgentObject(fileServerID);
                // The status and severity shown are those of the agent's file audit module.
                AgentStatus agentStatus = agentObject.getStatus(ModuleIDConstants.FILE_AUDIT);
                nodeDetail.put("AGENT_INFO", agentStatus.getStatus());
                nodeDetail.put("SEVERITY", agentStatus.getSeverity());
                // The map is handed to setServerStatusTableAction before it is added to the list,
                // with the same code 3 that getClusterNodeRow passes for nodes.
                FileServerManager.getInstance().setServerStatusTableAction(nodeDetail, agentObject, 3);
                clusterNodeConfigdetails.add(nodeDetail);
            }
        }
        return clusterNodeConfigdetails;

    }

    /**
     * CAP counterpart of getConfiguredNodeInfo with fewer fields. Each DspClusterCAPConfiguration
     * row of the cluster gives the CAP server's ID, the CAP ID, and the last event time and name
     * from the file server manager. It also gives the MESSAGE key written by configureClusterCAP,
     * resolved through the resource bundle.
     */
    protected static ArrayList<HashMap<String, Object>> getConfiguredCAPInfo(Long clusterID, SortColumn sortColumn) throws DataAccessException
    {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        Criteria clusterCriteria = new Criteria(Column.getColumn("DspClusterCAPConfiguration", "CLUSTER_ID"), clusterID, 0);
        ArrayList<HashMap<String, Object>> clusterCAPConfigdetails = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspClusterCAPConfiguration"));
        Join clusterNodeJoin = new Join("DspClusterCAPConfiguration", "DspClusterCAPDetails", new String[] { "CLUSTER_CAP_ID" }, new String[] { "CLUSTER_CAP_ID" }, 1);
        sq.addJoin(clusterNodeJoin);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(clusterCriteria);
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        AuditServerObject cobj = null;
        if (!dobj.isEmpty())
        {
            Iterator<Row> clusterNodeitr = dobj.getRows("DspClusterCAPConfiguration");
            while (clusterNodeitr.hasNext())
            {
                HashMap<String, Object> configCAPInfo = new HashMap<>();
                Row clusteCAPConfigRow = clusterNodeitr.next();
                Long fileServerID = (Long) clusteCAPConfigRow.get("CAP_SERVER_ID");
                cobj = FileServerManager.getInstance().getAuditComputerObject(fileServerID);
                configCAPInfo.put("FILE_SERVER_ID", fileServerID);
                configCAPInfo.put("CLUSTER_CAP_ID", (Long) clusteCAPConfigRow.get("CLUSTER_CAP_ID"));
                configCAPInfo.put("EVENT_FETCH_TIME", cobj.getLastEventTime());
                configCAPInfo.put("SERVER_NAME", cobj.getAuditServerName());
                configCAPInfo.put("MESSAGE", RB.getString(clusteCAPConfigRow.get("MESSAGE").toString()));
                clusterCAPConfigdetails.add(configCAPInfo);
            }
        }
        return clusterCAPConfigdetails;

    }

    /**
     * Lists the cluster's discovered nodes as stored, ANDing the extra criteria when they are not
     * null. MESSAGE is returned raw here, unlike getConfiguredNodeInfo, which resolves it. No
     * match gives an empty list.
     */
    protected static ArrayList<HashMap<String, Object>> getClusterNodeDetails(Long clusterID, Criteria criteria) throws DataAccessException
    {
        ArrayList<HashMap<String, Object>> clusterNodedetails = new ArrayList<>();
        DataObject dobj = null;
        Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterNodeDetails", "CLUSTER_ID"), clusterID, 0);
        if (criteria != null)
        {
            dobj = CommonUtil.getPersistence().get("DspClusterNodeDetails", clusterIDCriteria.and(criteria));
        }
        else
        {
            dobj = CommonUtil.getPersistence().get("DspClusterNodeDetails", clusterIDCriteria);
        }
        if (!dobj.isEmpty())
        {
            Iterator<Row> clusterNodeitr = dobj.getRows("DspClusterNodeDetails");
            while (clusterNodeitr.hasNext())
            {
                HashMap<String, Object> nodeDetail = new HashMap<>();
                Row clusteNodeRow = clusterNodeitr.next();
                nodeDetail.put("CLUSTER_NODE_ID", clusteNodeRow.get("CLUSTER_NODE_ID"));
                nodeDetail.put("CLUSTER_NODE_NAME", clusteNodeRow.get("CLUSTER_NODE_NAME"));
                nodeDetail.put("OBJECT_GUID", clusteNodeRow.get("OBJECT_GUID"));
                nodeDetail.put("MESSAGE", clusteNodeRow.get("MESSAGE"));
                clusterNodedetails.add(nodeDetail);
            }
        }
        return clusterNodedetails;
    }

    /**
     * CAP counterpart of getClusterNodeDetails over DspClusterCAPDetails, returning ID, name and
     * raw MESSAGE per row, or an empty list when nothing matches.
     */
    protected static ArrayList<HashMap<String, Object>> getClusterCAPDetails(Long clusterID, Criteria criteria) throws DataAccessException
    {
        ArrayList<HashMap<String, Object>> clusterNodedetails = new ArrayList<>();
        DataObject dobj = null;
        Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_ID"), clusterID, 0);
        if (criteria != null)
        {
            dobj = CommonUtil.getPersistence().get("DspClusterCAPDetails", clusterIDCriteria.and(criteria));
        }
        else
        {
            dobj = CommonUtil.getPersistence().get("DspClusterCAPDetails", clusterIDCriteria);
        }
        if (!dobj.isEmpty())
        {
            Iterator<Row> clusterNodeitr = dobj.getRows("DspClusterCAPDetails");
            while (clusterNodeitr.hasNext())
            {
                HashMap<String, Object> nodeDetail = new HashMap<>();
                Row clusteNodeRow = clusterNodeitr.next();
                nodeDetail.put("CLUSTER_CAP_ID", clusteNodeRow.get("CLUSTER_CAP_ID"));
                nodeDetail.put("CLUSTER_CAP_NAME", clusteNodeRow.get("CLUSTER_CAP_NAME"));
                nodeDetail.put("MESSAGE", clusteNodeRow.get("MESSAGE"));
                clusterNodedetails.add(nodeDetail);
            }
        }
        return clusterNodedetails;
    }

    /**
     * Lists the source's clusters that have a DspClusterConfiguration row: the query starts from
     * that table, joins the details, and filters on the details' SOURCE_ID. Each map adds
     * DOMAIN_ID, the domain ID of the source taken from DspSourceManager. The cast throws
     * ClassCastException when that source is not a DomainSource.
     */
    protected static ArrayList<HashMap<String, Object>> getClusterDetails(Long sourceID) throws Exception
    {
        Criteria clusterdomainCriteria = new Criteria(Column.getColumn("DspClusterDetails", "SOURCE_ID"), sourceID, 0);
        ArrayList<HashMap<String, Object>> clusterConfigdetails = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspClusterConfiguration"));
        Join clusterDetailsJoin = new Join("DspClusterConfiguration", "DspClusterDetails", new String[] { "CLUSTER_ID" }, new String[] { "CLUSTER_ID" }, 1);
        sq.addJoin(clusterDetailsJoin);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(clusterdomainCriteria);
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        if (!dobj.isEmpty())
        {
            Iterator<Row> clusterDetailsIterator = dobj.getRows("DspClusterDetails");
            while (clusterDetailsIterator.hasNext())
            {
                HashMap<String, Object> clusterDetail = new HashMap<>();
                Row clusteInfoRow = clusterDetailsIterator.next();
                clusterDetail.put("CLUSTER_ID", clusteInfoRow.get("CLUSTER_ID"));
                clusterDetail.put("CLUSTER_NAME", clusteInfoRow.get("CLUSTER_NAME"));
                clusterDetail.put("SOURCE_ID", clusteInfoRow.get("SOURCE_ID"));
                DomainSource source = (DomainSource) DspSourceManager.getInstance().getSource(sourceID);
                clusterDetail.put("DOMAIN_ID", source.getDomainID());
                clusterConfigdetails.add(clusterDetail);
            }
        }
        return clusterConfigdetails;
    }

    /**
     * Returns the cluster's ID, name and source under the keys shown, or null when the cluster has
     * no DspClusterConfiguration row. Here DOMAIN_ID carries the stored SOURCE_ID, while
     * getClusterDetails puts the source's domain ID under the same key.
     */
    protected static HashMap<String, Object> getClusterInfo(Long clusterID) throws DataAccessException
    {
        Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterConfiguration", "CLUSTER_ID"), clusterID, 0);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspClusterConfiguration"));
        Join clusterDetailsJoin = new Join("DspClusterConfiguration", "DspClusterDetails", new String[] { "CLUSTER_ID" }, new String[] { "CLUSTER_ID" }, 1);
        sq.addJoin(clusterDetailsJoin);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(clusterIDCriteria);
        DataObject dobj = CommonUtil.getPersistence().get(sq);
        HashMap<String, Object> clusterDetail = null;
        if (!dobj.isEmpty())
        {
            clusterDetail = new HashMap<>();
            Row clusteInfoRow = dobj.getFirstRow("DspClusterDetails");
            clusterDetail.put("clusterID", clusteInfoRow.get("CLUSTER_ID"));
            clusterDetail.put("clusterName", clusteInfoRow.get("CLUSTER_NAME"));
            clusterDetail.put("DOMAIN_ID", clusteInfoRow.get("SOURCE_ID"));
        }
        return clusterDetail;
    }

    /**
     * Returns the ID and name of each of the cluster's nodes whose CLUSTER_NODE_ID is in
     * nodeListArray. IDs that do not belong to the cluster are dropped without notice, so the
     * result can be shorter than the input, and no match gives an empty array.
     */
    protected static JSONArray reviewClusterNodeInfo(Long clustereID, Long[] nodeListArray) throws Exception
    {
        Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterNodeDetails", "CLUSTER_ID"), clustereID, 0);
        Criteria clusternodearrayCriteria = new Criteria(Column.getColumn("DspClusterNodeDetails", "CLUSTER_NODE_ID"), nodeListArray, 8);
        DataObject dobj = CommonUtil.getPersistence().get("DspClusterNodeDetails", clusterIDCriteria.and(clusternodearrayCriteria));
        JSONArray clusterNodedetails = new JSONArray();
        if (!dobj.isEmpty())
        {
            Iterator<Row> clusterNodeitr = dobj.getRows("DspClusterNodeDetails");
            while (clusterNodeitr.hasNext())
            {
                JSONObject nodeDetail = new JSONObject();
                Row clusteNodeRow = clusterNodeitr.next();
                nodeDetail.put("CLUSTER_NODE_ID", clusteNodeRow.get("CLUSTER_NODE_ID"));
                nodeDetail.put("CLUSTER_NODE_NAME", clusteNodeRow.get("CLUSTER_NODE_NAME"));
                clusterNodedetails.put(nodeDetail);
            }
        }
        return clusterNodedetails;
    }

    /**
     * Returns the ID and name of one CAP when it belongs to the cluster. A CAP of another cluster,
     * or an unknown ID, gives an empty JSON object rather than null, so a caller has to check for
     * the keys.
     */
    protected static JSONObject reviewClusterCAPInfo(Long clustereID, Long clusterCAPID) throws Exception
    {
        Criteria clusterIDCriteria = new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_ID"), clustereID, 0);
        Criteria clusterCAPCriteria = new Criteria(Column.getColumn("DspClusterCAPDetails", "CLUSTER_CAP_ID"), clusterCAPID, 0);
        DataObject dobj = CommonUtil.getPersistence().get("DspClusterCAPDetails", clusterIDCriteria.and(clusterCAPCriteria));
        JSONObject clusterCAPdetails = new JSONObject();
        if (!dobj.isEmpty())
        {
            Row clusteNodeRow = dobj.getFirstRow("DspClusterCAPDetails");
            clusterCAPdetails.put("CLUSTER_CAP_ID", clusteNodeRow.get("CLUSTER_CAP_ID"));
            clusterCAPdetails.put("CLUSTER_CAP_NAME", clusteNodeRow.get("CLUSTER_CAP_NAME"));
        }
        return clusterCAPdetails;
    }
}
