package com.calvodex.ads.fw.onpremise.loadbalancing;

/**
 * A product's check before a cluster is created; it throws a ClusterException to refuse.
 */
public interface LoadBalancerPreCheck {

    boolean createClusterPreCheck() throws Exception;
}
