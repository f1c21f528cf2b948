package com.calvodex.ads.fw.common.incident.data.provider;

public class IncidentRuleDataProvider {
}
