package com.zoho.za.dae.escluster.clusterhandler;

public class ESClusterTask {
}
