/*
 * Supplies rows and a row count for a table of the nodes configured on one cluster, taking
 * "clusterID" from the client's JSON input. Rows are fetched from ClusterManager with the sort
 * column the table reports for "CLUSTER_NODE_NAME", and the count depends only on the cluster ID.
 * The instance is obtained through getInstance.
 */
package com.calvodex.dsp.fileaudit.component.cluster.embertable;

import com.calvodex.dsp.fileaudit.component.cluster.ClusterManager;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClusteredConfiguredNodeTable implements DefaultEmberTable {
    /**
     * Volatile so threads that skip the lock in getInstance see a fully built instance.
     */
    private static volatile ClusteredConfiguredNodeTable instance = null;
    private static Logger logger = Logger.getLogger(ClusteredConfiguredNodeTable.class.getName());

    public static ClusteredConfiguredNodeTable getInstance() {
        if(instance == null) {
            synchronized (ClusteredConfiguredNodeTable.class) {
                if(instance == null) {
                    instance = new ClusteredConfiguredNodeTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) {
        JSONObject jsonData = emberTable.getClientInput();
        try
        {
            // A missing or non-numeric ID raises JSONException, which is logged below, and the
            // method returns null.
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getConfiguredNodeInfo(clusterID,emberTable.getSortColumn("CLUSTER_NODE_NAME"));
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,"Error while getting data",e);
        }
        return null;
    }

    @Override
    public int getCount(EmberTable emberTable) {
        JSONObject jsonData = emberTable.getClientInput();
        try
        {
            // Here the same failure gives a count of 0 rather than an exception reaching the
            // caller.
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getConfiguredNodeCount(clusterID);
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,"Error while getting data",e);
        }
        return 0;
    }
}
