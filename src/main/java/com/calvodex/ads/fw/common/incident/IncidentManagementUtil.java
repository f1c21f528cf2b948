package com.calvodex.ads.fw.common.incident;

public class IncidentManagementUtil {
}
