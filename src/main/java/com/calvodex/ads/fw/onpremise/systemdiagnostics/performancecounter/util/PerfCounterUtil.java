package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util;

public class PerfCounterUtil {
}
