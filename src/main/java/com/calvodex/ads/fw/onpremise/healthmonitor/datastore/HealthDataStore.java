package com.calvodex.ads.fw.onpremise.healthmonitor.datastore;

public class HealthDataStore {
}
