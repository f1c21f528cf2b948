package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers;

public class PerfCounterFetch {
}
