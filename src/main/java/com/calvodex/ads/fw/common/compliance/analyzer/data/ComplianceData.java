package com.calvodex.ads.fw.common.compliance.analyzer.data;

import org.json.JSONArray;

/**
 * What a compliance result is asked for: the policy, the sources to look at (all when none are
 * selected) and whether only its predefined part counts.
 */
public class ComplianceData {

    private final Long policyId;
    private final boolean isPredefinedOnly;
    private JSONArray selectedSourceFilter = new JSONArray();

    public ComplianceData(Long policyId, boolean isPredefinedOnly) {
        this.policyId = policyId;
        this.isPredefinedOnly = isPredefinedOnly;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public boolean isPredefinedOnly() {
        return isPredefinedOnly;
    }

    public JSONArray getSelectedSourceFilter() {
        return selectedSourceFilter;
    }

    public void setSelectedSourceFilter(JSONArray selectedSourceFilter) {
        this.selectedSourceFilter = selectedSourceFilter == null ? new JSONArray() : selectedSourceFilter;
    }
}
