package com.calvodex.ads.fw.common.incident.util;

public class IncidentDBUtil {
}
