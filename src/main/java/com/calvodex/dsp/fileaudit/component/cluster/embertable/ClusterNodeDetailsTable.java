/*
 * Supplies rows and a row count for a table of one cluster's node details. Both methods read
 * "clusterID" from the client's JSON input and pass it, the full input and the same search
 * criteria to ClusterManager, so the count is taken under the criteria used for the rows.
 * getInstance creates the single instance lazily.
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

public class ClusterNodeDetailsTable implements DefaultEmberTable {
    
    /**
     * Volatile publication lets the unlocked check in getInstance read a completed instance.
     */
    private static volatile ClusterNodeDetailsTable instance = null;
    private static Logger logger = Logger.getLogger(ClusterNodeDetailsTable.class.getName());
    
   
    public static ClusterNodeDetailsTable getInstance() {
        if (instance == null) {
            // The lock is taken only while the instance is null, so later calls run without
            // locking. The inner check prevents a second creation.
            synchronized (ClusterNodeDetailsTable.class) {
                if (instance == null) {
                    instance = new ClusterNodeDetailsTable();
                }
            }
        }
        return instance;
    }
    
    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) {
        JSONObject jsonData = emberTable.getClientInput();
        try {
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getClusterNodeDetails(clusterID,jsonData,emberTable.getSearchCriteria("DspClusterNodeDetails"));
        } catch (JSONException e) {
            // This is reached when "clusterID" is missing or not numeric, and the caller then
            // receives null.
            logger.log(Level.SEVERE, "Error while getting cluster node details data", e);
        }
        return null;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        try {
            Long clusterID = jsonData.getLong("clusterID");
            // Only JSONException is caught, so other failures from ClusterManager propagate to the
            // caller.
            return ClusterManager.getClusterNodeDetailsCount(clusterID,jsonData,emberTable.getSearchCriteria("DspClusterNodeDetails"));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error while getting data", e);
        }
        return 0;
    }

  
}
