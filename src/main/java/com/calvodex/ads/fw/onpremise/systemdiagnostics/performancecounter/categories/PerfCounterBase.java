package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.categories;

public interface PerfCounterBase {
}
