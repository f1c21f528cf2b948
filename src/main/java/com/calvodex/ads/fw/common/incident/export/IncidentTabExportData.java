package com.calvodex.ads.fw.common.incident.export;

public class IncidentTabExportData {
}
