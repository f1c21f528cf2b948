package com.calvodex.ads.fw.onpremise.healthmonitor.adapter;

public abstract class HealthDataProvider {
}
