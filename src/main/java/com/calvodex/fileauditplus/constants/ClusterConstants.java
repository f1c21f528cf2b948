package com.calvodex.fileauditplus.constants;

/**
 * Keys of the cluster configuration answers.
 */
public final class ClusterConstants {

    public static final String CLUSTER_INFO = "CLUSTER_INFO";
    public static final String SUCCESS_MSG = "SUCCESS_MSG";

    private ClusterConstants() {
    }
}
