/*
 * Supplies rows and a row count for a table of the CAPs configured on one cluster, taking
 * "clusterID" from the client's JSON input. Rows come from ClusterManager with the sort column the
 * table reports for "DspClusterCAPConfiguration", while the count uses only the cluster ID. Both
 * methods parse the input separately, and the shared instance comes from getInstance.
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

public class ClusterConfiguredCAPTable implements DefaultEmberTable {
    /**
     * Volatile so the first check in getInstance, made without the lock, never sees a partly
     * constructed object.
     */
    private static volatile ClusterConfiguredCAPTable instance = null;
    private static Logger logger = Logger.getLogger(ClusterConfiguredCAPTable.class.getName());
    public static ClusterConfiguredCAPTable getInstance()
    {
        if(instance == null) {
            synchronized (ClusterConfiguredCAPTable.class) {
                if(instance == null) {
                    instance = new ClusterConfiguredCAPTable();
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
            // A JSONException for a missing or non-numeric ID is logged, and the method returns
            // null.
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getConfiguredCAPInfo(clusterID,emberTable.getSortColumn("DspClusterCAPConfiguration"));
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
            // This parses the input the same way as getData, but here a bad ID yields a count of 0
            // instead of null.
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getConfiguredCAPCount(clusterID);
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,"Error while getting data",e);
        }
        return 0;
    }
}
