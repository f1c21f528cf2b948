package com.calvodex.ads.fw.common.incident.adapter;

public interface IncidentRuleCriteriaFieldAdapter {
}
