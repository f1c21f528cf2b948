package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

/**
 * One field an incident rule's criteria can test: its stored criteria, its editing and its
 * choices.
 */
public interface IncidentRuleCriteriaFieldAdapter {

    void getEditRuleCriteria(Long userId, Long incidentRuleId, String fieldKey, DataObject incidentRuleDO, JSONObject incidentRuleCriteriaJson) throws BaseStatusCode;

    boolean saveRuleCriteria(Long userId, Long incidentRuleId, DataObject incidentRuleDO, JSONObject ruleCriteriaObject, int criteriaOrder) throws BaseStatusCode;

    void fillFieldValueOptions(Long userId, JSONObject ruleCriteriaOptions) throws BaseStatusCode;
}
