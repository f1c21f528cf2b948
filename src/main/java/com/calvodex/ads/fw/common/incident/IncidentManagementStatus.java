package com.calvodex.ads.fw.common.incident;

public class IncidentManagementStatus {
}
