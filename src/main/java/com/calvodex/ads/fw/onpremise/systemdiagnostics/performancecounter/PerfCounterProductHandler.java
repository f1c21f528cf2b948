package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

public interface PerfCounterProductHandler {
}
