package com.zoho.za.dae.escluster;

/**
 * Names of the cluster tables.
 */
public class ESConstants {

    private static final String ES_NODE_DETAILS_TABLE = "ESNodesDetails";

    /**
     * Table of the nodes that belong to the cluster (NODE_NAME, HOST_NAME, DATA_PATH).
     */
    public static String getEsnodeDetailsTable() {
        return ES_NODE_DETAILS_TABLE;
    }
}
