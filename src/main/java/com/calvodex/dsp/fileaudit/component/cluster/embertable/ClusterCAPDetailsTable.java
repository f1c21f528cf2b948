/*
 * Supplies rows and a row count for a table of one cluster's CAP details. Each method reads
 * "clusterID" from the client's JSON input and passes it, the whole input and the table's search
 * criteria to ClusterManager. Callers get the shared instance from getInstance, and each call
 * parses the input again.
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

public class ClusterCAPDetailsTable implements DefaultEmberTable {
    
    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private static volatile ClusterCAPDetailsTable instance = null;
    private static Logger logger = Logger.getLogger(ClusterCAPDetailsTable.class.getName());
    
   
    public static ClusterCAPDetailsTable getInstance() {
        if (instance == null) {
            // The second null check under the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ClusterCAPDetailsTable.class) {
                if (instance == null) {
                    instance = new ClusterCAPDetailsTable();
                }
            }
        }
        return instance;
    }
    
    private ClusterCAPDetailsTable()
   {
    }
    
    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) {
        JSONObject jsonData = emberTable.getClientInput();
        // A missing or non-numeric "clusterID" throws JSONException, which is logged and turns
        // into a null result rather than an empty list.
        try {
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getClusterCAPDetails(clusterID,jsonData,emberTable.getSearchCriteria("DspClusterNodeDetails"));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error while getting cluster node details data", e);
        }
        return null;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        // Only JSONException is caught here, so other exceptions leave through the throws clause.
        // A bad ID gives a count of 0.
        try {
            Long clusterID = jsonData.getLong("clusterID");
            return ClusterManager.getClusterCAPDetailsCount(clusterID,jsonData,emberTable.getSearchCriteria("DspClusterNodeDetails"));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error while getting data", e);
        }
        return 0;
    }

  
}
