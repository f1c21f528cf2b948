package com.calvodex.ads.fw.onpremise.systemdiagnostics;

public class GenericHandlerUtil {
}
