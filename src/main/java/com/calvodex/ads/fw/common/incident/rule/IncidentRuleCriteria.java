package com.calvodex.ads.fw.common.incident.rule;

public class IncidentRuleCriteria {
}
