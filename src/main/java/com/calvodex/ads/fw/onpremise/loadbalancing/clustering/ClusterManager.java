package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

public class ClusterManager {
}
