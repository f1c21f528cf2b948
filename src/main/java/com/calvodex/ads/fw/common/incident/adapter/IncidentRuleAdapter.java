package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

/**
 * The product's incident rules: its criteria tables and its rule class.
 */
public interface IncidentRuleAdapter {

    /** Joins the product's criteria tables to the query of ADSIncidentRules. */
    void modifyRuleSelectQuery(SelectQuery selectQuery);

    void clearExistingRuleCriteria(Long incidentRuleId, DataObject incidentRuleDO) throws BaseStatusCode;

    IncidentRule getIncidentRuleInstance(Row incidentRulesRow, DataObject dataObject);
}
